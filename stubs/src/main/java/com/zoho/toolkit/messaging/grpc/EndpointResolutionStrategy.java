// Stand-in for the outside toolkit's endpoint resolution (com.zoho.toolkit.messaging.grpc.EndpointResolutionStrategy):
// the name of the gRPC channel that reaches a subscriber's endpoint.
package com.zoho.toolkit.messaging.grpc;

@FunctionalInterface
public interface EndpointResolutionStrategy {

    String resolve(String endpointName);

    /** The endpoint's name is the channel's name. */
    static EndpointResolutionStrategy defaultStrategy() {
        return endpointName -> endpointName;
    }
}
