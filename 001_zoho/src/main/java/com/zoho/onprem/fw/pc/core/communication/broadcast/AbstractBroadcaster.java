/*
 * Keeps the local subscribers for each channel name and delivers each published message to them.
 * It also sends the message to other nodes through the subclass hook broadcastToOtherApplications.
 * The map is changed under the write lock and read as a copy under the read lock. Each local
 * delivery is submitted as a separate task to the subclass's executor rather than called inline.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast;

import com.adventnet.taskengine.inmemory.TaskExecutor;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.util.DistExecutor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.LockUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public abstract class AbstractBroadcaster<ID extends Number, M> implements Broadcaster<ID, M> {
    /**
     * Sets are synchronized and are created on the first subscribe. An entry is dropped once its
     * set empties, so a channel with no subscribers has no key.
     */
    private final Map<String, Set<Subscriber<ID, M>>> channelNameVsSubscribers = new ConcurrentHashMap<>();
    private final ReadWriteLock bcLock = new ReentrantReadWriteLock();

    private final Supplier<ID> nodeIdGetter;

    public AbstractBroadcaster(@Nonnull Supplier<ID> nodeIdGetter) {
        this.nodeIdGetter = nodeIdGetter;
    }

    @Override
    public void publish(@Nonnull String channelName, @Nonnull MessageSupplier<M> supplier) {
        // The snapshot is taken before the message is built, so a subscriber added while the
        // supplier runs is not served by this publish.
        Set<Subscriber<ID, M>> subscribers = getSubscribers(channelName);
        // The supplier is called on every publish, since other nodes may have subscribers even
        // when this node has none.
        M actualMessage = supplier.getMessage();

        // The same message object goes to other nodes and to every local subscriber, with the
        // current value of nodeIdGetter as the sender id.
        DistExecutor.runSilentlyIfDistributed(()-> CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) ()-> broadcastToOtherApplications(channelName, nodeIdGetter.get(), actualMessage)));
        if (!subscribers.isEmpty()){
            // The parallel stream only spreads the task submissions, so delivery order across
            // subscribers is not fixed.
            subscribers.stream().parallel().forEach(subscriber -> publishAsync(subscriber,nodeIdGetter.get(), actualMessage));
        }
    }

    /**
    * Subscribes the subscriber to the channel.
    * If subscriber is already subscribed for the channel it throws an exception
    * @param channelName corresponding channel name of the subscriber.
    * @param subscriber implementation of Subscriber.
    * @throws {@link com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes}
     */
    @Override
    public final void subscribe(@Nonnull String channelName, @Nonnull Subscriber<ID, M> subscriber) {
        // The hook runs before the lock is taken and before the duplicate check, so it also runs
        // for a subscription that is then refused.
        beforeSubscribe(channelName);
        LockUtils.putWriteLockAndExecuteSilently(bcLock, () -> {
            Set<Subscriber<ID, M>> subscribers = channelNameVsSubscribers.computeIfAbsent(channelName, (key) -> {
                return Collections.synchronizedSet(new HashSet<>());
            });
            // Duplicates are judged by the subscriber's equals and hashCode, so two separate
            // lambda instances with the same body count as different subscribers.
            if (subscribers.contains(subscriber)) {
                throw  PCCommonErrorCodes.MESSAGING_LISTENER_IS_ALREADY_CONFIGURED.getRuntimeError("subscriber is already subscribed to the channel name. Channel Name :: " + channelName);
            }
            subscribers.add(subscriber);
        });
    }

    protected void beforeSubscribe(String channelName) {}

    @Override
    public final void unsubscribe(@Nonnull String channelName, @Nonnull Subscriber<ID, M> subscriber) {
        LockUtils.putWriteLockAndExecuteSilently(bcLock, () -> {
            // For an unknown channel this makes an empty set only to drop it again below, so the
            // map ends unchanged.
            Set<Subscriber<ID, M>> subscribers = channelNameVsSubscribers.computeIfAbsent(channelName, (key) -> {
                return Collections.synchronizedSet(new HashSet<>());
            });
            subscribers.remove(subscriber);
            if (subscribers.isEmpty()) {
                channelNameVsSubscribers.remove(channelName);
            }
        });
        afterUnsubscribe(channelName);
    }

    protected void afterUnsubscribe(String channelName) {}

    protected final void publishAsync(Subscriber<ID, M> subscriber, ID senderId, M message) {
        // getExecutor may throw a checked exception, hence the unchecked wrapper around the
        // submit.
        CodeBlockExecutor.runAsUnchecked(() -> this.getExecutor().submit(() -> subscriber.onMessage(senderId, message)));
    }

    protected final void forEachSubscriber(@Nonnull String channelName, @Nonnull Consumer<Subscriber<ID, M>> consumer){
        getSubscribers(channelName).stream().parallel().forEach(consumer);
    }

    protected abstract void broadcastToOtherApplications(String channelName, ID senderId, M message) throws Exception;

    protected abstract TaskExecutor getExecutor() throws Exception;

    protected int getDefaultThreadPoolSize() {
        // Read from configuration each time a broadcaster is built. Without the keys, each pool
        // gets 15 threads and a queue of 150.
        return PCUtil.getConfig().getInt("bc.executor.thread.pool.size", 15);
    }

    protected int getDefaultQueueSize() {
        return PCUtil.getConfig().getInt("bc.executor.queue.size", 150);
    }

    protected final Set<Subscriber<ID, M>> getSubscribers(@Nonnull String channelName) {
        return LockUtils.putReadLockAndExecuteSilently(bcLock, () -> {
            // A read-only snapshot taken under the read lock, so later subscribes do not show
            // through it.
            return Collections.unmodifiableSet(new HashSet<>(channelNameVsSubscribers.getOrDefault(channelName, Collections.emptySet())));
        });
    }

    protected Supplier<ID> getNodeIdGetter() {
        return nodeIdGetter;
    }
}
