package com.zoho.onprem.fw.pc.core.components.general.event;

import com.zoho.onprem.fw.pc.core.communication.broadcast.Broadcaster;
import com.zoho.onprem.fw.pc.core.event.EventConsumer;
import com.zoho.onprem.fw.pc.core.event.EventManagerFactory;
import com.zoho.onprem.fw.pc.core.event.PCEventListener;
import com.zoho.onprem.fw.pc.core.event.PCEventManager;

import javax.annotation.Nonnull;

/**
 * Fixes one ID type for both the broadcaster and the consumer so they agree; subclasses supply the
 * two parts and this class wires them together.
 */
public abstract class AbstractEventManagerProvider<ID extends Number, M, L extends PCEventListener> implements EventManagerProvider<M, L> {
    protected static final Long DEFAULT_ID = -1L;

    /**
     * Create Event Manager
     *
     * @return {@link PCEventManager} instance.
     */
    @Override
    public PCEventManager<M, L> createEventManager() {
        // The broadcaster is requested before the consumer on every call; neither is cached here,
        // so whether managers share them is up to the subclass.
        Broadcaster<ID, M> broadcaster = createBroadcaster();
        return EventManagerFactory.createEventManager(broadcaster, getEventConsumer());
    }

    /**
     * The returned {@link Broadcaster} will be used as the broadcaster for the Event Manager.
     *
     * @return the broadcaster for the Event Manager. Return value must not be null.
     */
    @Nonnull
    protected abstract Broadcaster<ID, M> createBroadcaster();

    /**
     * The returned {@link EventConsumer} will be used as the consumer of the Event Manager.
     *
     * @return the consumer of the Event Manager. Return value must not be null.
     */
    @Nonnull
    protected abstract EventConsumer<ID, M, L> getEventConsumer();
}
