/*
 * Hands out elements in rotation from a list guarded by a read-write lock. Add, remove and clear
 * take the write lock, while getNextEl and the queries share the read lock. Concurrent getNextEl
 * callers each advance an atomic cursor once, so they need no exclusive lock.
 */
package com.zoho.onprem.fw.pc.common.loadbalancer.app;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.common.loadbalancer.LoadBalancer;
import com.zoho.onprem.fw.util.LockUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
class RoundRobinLoadBalancer<T> implements LoadBalancer<T> {

	private final List<T> elements = new ArrayList<>();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final AtomicInteger currentIdx = new AtomicInteger(0);

	@Override
	public void addEl(@Nonnull T el) {
		LockUtils.putWriteLockAndExecuteSilently(lock, () -> elements.add(el));
	}

	@Override
	public void addAllEl(@Nonnull Collection<T> elements) {
		LockUtils.putWriteLockAndExecuteSilently(lock, () -> this.elements.addAll(elements));
	}

	@Override
	public void removeEl(@Nonnull T el) {
		LockUtils.putWriteLockAndExecuteSilently(lock, () -> {
			final var isEleRemoved = elements.remove(el);
			if (isEleRemoved) {
				// Clamps the cursor into the shrunk list: with three elements and cursor 2,
				// removing one leaves size 2 and cursor 1; emptying the list gives min(cursor, -1)
				// = -1, which is raised to 0.
				currentIdx.set(Math.max(0, Math.min(currentIdx.get(), elements.size() - 1)));
			}
		});
	}

	@Override
	public void clear() {
		LockUtils.putWriteLockAndExecuteSilently(lock, () -> {
			elements.clear();
			currentIdx.set(0);
		});
	}

	@Override
	public boolean isEmpty() {
		return LockUtils.putReadLockAndExecuteSilently(lock, elements::isEmpty);
	}

	@Override
	public int size() {
		return LockUtils.putReadLockAndExecuteSilently(lock, elements::size);
	}

	@Nonnull
	@Override
	public T getNextEl() {
		return LockUtils.putReadLockAndExecuteSilently(lock, () -> {
			if (elements.isEmpty()) {
				throw PCCommonErrorCodes.LB_ELEMENT_IS_NOT_ADDED_YET.getRuntimeError("Load balancer must have at least one element");
			}

			// getAndUpdate returns the old value, which is in range because every write keeps the
			// cursor below size; with size 3 the cursor goes 0, 1, 2, 0.
			final var idx = currentIdx.getAndUpdate(index -> (index + 1) % elements.size());
			return elements.get(idx);
		});
	}

	@Nonnull
	@Override
	public List<T> getAllElements() {
		// A copy taken under the lock, so later adds and removes never show through it.
		return LockUtils.putReadLockAndExecuteSilently(lock, () -> Collections.unmodifiableList(new ArrayList<>(elements)));
	}

	static <T> RoundRobinLoadBalancer<T> create() {
		return new RoundRobinLoadBalancer<>();
	}

	private RoundRobinLoadBalancer() {
		// Disable default constructor
	}
}
