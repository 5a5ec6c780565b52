/*
 * Publish-subscribe contract keyed by channel name, with a node id type for senders and a message
 * type.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast;

import javax.annotation.Nonnull;

public interface Broadcaster<ID extends Number, M> {
    void publish(@Nonnull String channelName, @Nonnull MessageSupplier<M> supplier);

    void subscribe(@Nonnull String channelName, @Nonnull Subscriber<ID, M> subscriber);

    void unsubscribe(@Nonnull String channelName, @Nonnull Subscriber<ID, M> subscriber);
}
