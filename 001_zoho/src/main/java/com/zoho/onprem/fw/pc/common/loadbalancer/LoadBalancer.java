package com.zoho.onprem.fw.pc.common.loadbalancer;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Load balancer used to distribute data among multiple load holders (which are represented by <b>T</b>).
 * <p>
 * Implementation is required to be thread safe.
 */
public interface LoadBalancer<T> {

	void addEl(@Nonnull T el);

	void addAllEl(@Nonnull Collection<T> elements);

	void removeEl(@Nonnull T el);

	/**
	 * Never returns null. Behaviour with no elements is left to the implementation.
	 */
	@Nonnull
	T getNextEl();

	@Nonnull
	List<T> getAllElements();

	void clear();

	boolean isEmpty();

	int size();
}
