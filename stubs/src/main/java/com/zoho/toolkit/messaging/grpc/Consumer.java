// Stand-in for the outside toolkit's message consumer (com.zoho.toolkit.messaging.grpc.Consumer).
package com.zoho.toolkit.messaging.grpc;

import java.util.concurrent.ScheduledFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

public interface Consumer<T> {

    /** The scheduler runs the returned drain again and again; each run hands every queued message to the handler. */
    ScheduledFuture<?> autoConsume(BiConsumer<String, T> handler, Function<Runnable, ScheduledFuture<?>> scheduler);
}
