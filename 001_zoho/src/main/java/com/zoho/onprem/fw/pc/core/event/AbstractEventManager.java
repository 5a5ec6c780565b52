/*
 * Turns a Broadcaster into a listener registry. Each added listener is wrapped in a Subscriber on
 * one fixed channel. Every published message reaches every subscriber, which passes it to the
 * subclass's notify along with the sender's ID.
 */
package com.zoho.onprem.fw.pc.core.event;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.communication.broadcast.Subscriber;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

abstract class AbstractEventManager<ID extends Number, M, L extends PCEventListener> implements PCEventManager<M, L> {

    private static final String CHANNEL_NAME = "DEFAULT";
    private final Broadcaster<ID, M> broadcaster;
    /**
     * Keyed by the listener itself. If the same listener is added twice, only the latest
     * subscriber is kept here, so removeListener can reach only that one.
     */
    private final Map<PCEventListener, Subscriber<ID, M>> listenerSubscriberMap;

    AbstractEventManager(@Nonnull Broadcaster<ID, M> broadcaster) {
        this.listenerSubscriberMap = new ConcurrentHashMap<>();
        this.broadcaster = broadcaster;
    }


    @Override
    public final void addListener(@Nonnull L listener) {
        Subscriber<ID, M> subscriber = (sentBy, message) -> notify(sentBy, message, listener);
        // Remember the subscriber so that removeListener can unsubscribe it
        listenerSubscriberMap.put(listener, subscriber);
        broadcaster.subscribe(CHANNEL_NAME, subscriber);
    }

    @Override
    public final void removeListener(@Nonnull L listener) {
        // remove both drops the entry and yields the subscriber to unsubscribe, so a second call
        // for the same listener finds none.
        NullSafeExecutor.acceptIfPresent(listenerSubscriberMap.remove(listener),
                subscriber -> broadcaster.unsubscribe(CHANNEL_NAME, subscriber));
    }

    @Override
    public void notifyListeners(@Nonnull M message) {
        // All listeners share CHANNEL_NAME, so a message cannot be aimed at a single listener.
        broadcaster.publish(CHANNEL_NAME, () -> message);
    }

    protected abstract void notify(ID sentBy, M message, L listener) ;

}
