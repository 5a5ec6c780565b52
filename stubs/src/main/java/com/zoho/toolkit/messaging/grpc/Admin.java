// Stand-in for the outside toolkit's messaging topic administration (com.zoho.toolkit.messaging.grpc).
package com.zoho.toolkit.messaging.grpc;

public final class Admin {

    private final Topics topics;

    Admin(Topics topics) {
        this.topics = topics;
    }

    public boolean containsTopic(String topic) {
        return topics.contains(topic);
    }

    public void createTopic(String topic) {
        topics.create(topic);
    }
}
