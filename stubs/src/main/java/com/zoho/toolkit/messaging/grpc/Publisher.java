// Stand-in for the outside toolkit's topic publisher (com.zoho.toolkit.messaging.grpc.Publisher).
package com.zoho.toolkit.messaging.grpc;

public interface Publisher<T> {

    void publish(String topic, T message);
}
