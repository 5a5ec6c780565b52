// Stand-in for the outside toolkit's topic subscriber (com.zoho.toolkit.messaging.grpc.Subscriber).
package com.zoho.toolkit.messaging.grpc;

public interface Subscriber<T> extends Consumer<T> {
}
