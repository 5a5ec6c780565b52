// Stand-in for the outside toolkit's message producer (com.zoho.toolkit.messaging.grpc.Producer).
package com.zoho.toolkit.messaging.grpc;

public interface Producer<T> {

    void send(String topic, T message);
}
