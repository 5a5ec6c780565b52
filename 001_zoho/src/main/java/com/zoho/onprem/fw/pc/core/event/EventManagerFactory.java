/*
 * Builds PCEventManager instances by plugging a caller-supplied EventConsumer into the abstract
 * manager's notify hook, so callers get broadcaster-backed listener handling without writing a
 * subclass.
 */
package com.zoho.onprem.fw.pc.core.event;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;

import javax.annotation.Nonnull;

public class EventManagerFactory {

    public static <ID extends Number, M, L extends PCEventListener> PCEventManager<M, L> createEventManager(
            @Nonnull Broadcaster<ID, M> broadcaster, @Nonnull EventConsumer<ID, M, L> consumer) {

        return EventManagerFactory.create(broadcaster, consumer);
    }

    private static <ID extends Number , M, L extends PCEventListener> PCEventManager<M, L> create(
            Broadcaster<ID, M> broadcaster, EventConsumer<ID, M, L> consumer) {

        // The anonymous subclass forwards every delivery to the captured consumer. Each call
        // yields a new manager with its own listener map.
        return new AbstractEventManager<ID, M, L>(broadcaster) {
            @Override
            protected void notify(ID sentBy, M message, L listener) {
                consumer.processAndNotify(sentBy, message, listener);
            }
        };

    }

}
