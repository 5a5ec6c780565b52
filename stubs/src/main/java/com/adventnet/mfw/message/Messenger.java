// Stand-in for the outside framework's in-process messenger (com.adventnet.mfw.message.Messenger): topics by name,
// listeners subscribe, a publish hands the message to each listener of the topic (on a thread of its own when the
// listener asked for asynchronous delivery).
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Messenger {

    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
    private static final Map<String, List<Subscription>> TOPICS = new ConcurrentHashMap<>();

    private Messenger() {
    }

    public static void subscribe(String topic, MessageListener listener, boolean asynchronous, MessageFilter filter) {
        TOPICS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(new Subscription(listener, asynchronous, filter));
    }

    public static void publish(String topic, Object message) {
        for (Subscription subscription : TOPICS.getOrDefault(topic, List.of())) {
            if (subscription.filter != null && !subscription.filter.matches(message)) {
                continue;
            }
            Runnable delivery = () -> {
                try {
                    subscription.listener.onMessage(message);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Listener of topic " + topic + " failed", e);
                }
            };
            if (subscription.asynchronous) {
                new Thread(delivery, "messenger-" + topic).start();
            } else {
                delivery.run();
            }
        }
    }

    private static final class Subscription {
        private final MessageListener listener;
        private final boolean asynchronous;
        private final MessageFilter filter;

        private Subscription(MessageListener listener, boolean asynchronous, MessageFilter filter) {
            this.listener = listener;
            this.asynchronous = asynchronous;
            this.filter = filter;
        }
    }
}
