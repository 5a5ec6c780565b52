// Stand-in for the outside toolkit's publish/subscribe options (com.zoho.toolkit.messaging.grpc.PublisherSubscriberOptions).
package com.zoho.toolkit.messaging.grpc;

public final class PublisherSubscriberOptions {

    private EndpointResolutionStrategy endpointResolutionStrategy = EndpointResolutionStrategy.defaultStrategy();

    private PublisherSubscriberOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    EndpointResolutionStrategy endpointResolutionStrategy() {
        return endpointResolutionStrategy;
    }

    public static final class Builder {
        private final PublisherSubscriberOptions options = new PublisherSubscriberOptions();

        public Builder endpointResolutionStrategy(EndpointResolutionStrategy strategy) {
            options.endpointResolutionStrategy = strategy;
            return this;
        }

        public PublisherSubscriberOptions build() {
            return options;
        }
    }
}
