// Stand-in for the outside toolkit's gRPC publish/subscribe (com.zoho.toolkit.messaging.grpc.PublisherSubscriberGrpc):
// a subscriber registers its name with the publishing node (pub/sub service); a publish goes, for each subscriber of
// the topic, into that subscriber's durable inbox - on this node, or pushed over the channel its name resolves to
// (push service) - and each subscriber drains its own inbox; the pull service hands a remote caller its inbox.
package com.zoho.toolkit.messaging.grpc;

import com.zoho.toolkit.cache.remote.RemoteCalls;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.marshaller.BinaryMarshaller;
import com.zoho.toolkit.rocksdb.RocksStorePool;

import io.grpc.BindableService;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PublisherSubscriberGrpc {

    private static final Logger LOGGER = Logger.getLogger(PublisherSubscriberGrpc.class.getName());
    private static final String PUBSUB = "toolkit.messaging.PublisherSubscriber.PubSub";
    private static final String PUSH = "toolkit.messaging.PublisherSubscriber.Push";
    private static final String PULL = "toolkit.messaging.PublisherSubscriber.Pull";

    private final Topics topics;
    private final Topics inboxes;
    private final Admin admin;
    private final PublisherSubscriberOptions options;
    private final Map<String, GrpcChannel> channels = new ConcurrentHashMap<>();
    /** topic -> subscriber name -> true when the subscriber is on this node. */
    private final Map<String, Map<String, Boolean>> subscribers = new ConcurrentHashMap<>();

    public PublisherSubscriberGrpc(RocksStorePool pool, Function<Runnable, ScheduledFuture<?>> scheduler, PublisherSubscriberOptions options) {
        this.topics = new Topics(pool, "pubsub");
        this.inboxes = new Topics(pool, "pubsub-inbox");
        this.admin = new Admin(topics);
        this.options = options;
    }

    private static String inbox(String topic, String subscriberName) {
        return topic + "#" + subscriberName;
    }

    public Admin admin() {
        return admin;
    }

    public void attachGrpcChannel(String channelName, GrpcChannel channel) {
        channels.put(channelName, channel);
    }

    public void removeGrpcChannel(String channelName) {
        channels.remove(channelName);
    }

    public BindableService pubSubService() {
        return RemoteCalls.service(PUBSUB, call -> {
            subscribers.computeIfAbsent((String) call[0], t -> new ConcurrentHashMap<>()).putIfAbsent((String) call[1], Boolean.FALSE);
            return null;
        });
    }

    public BindableService pushService() {
        return RemoteCalls.service(PUSH, call -> {
            inboxes.append(inbox((String) call[0], (String) call[1]), (byte[]) call[2]);
            return null;
        });
    }

    public BindableService pullService() {
        return RemoteCalls.service(PULL, call -> {
            ArrayList<byte[]> messages = new ArrayList<>();
            inboxes.drain(inbox((String) call[0], (String) call[1]), (name, message) -> messages.add(message));
            return messages;
        });
    }

    public <T> Publisher<T> newPublisherWithPush(String topic, BinaryMarshaller<T> marshaller) {
        return (name, message) -> {
            byte[] bytes = marshaller.toBytes(message);
            for (Map.Entry<String, Boolean> subscriber : subscribers.getOrDefault(name, Map.of()).entrySet()) {
                if (subscriber.getValue()) {
                    inboxes.append(inbox(name, subscriber.getKey()), bytes);
                    continue;
                }
                GrpcChannel channel = channels.get(options.endpointResolutionStrategy().resolve(subscriber.getKey()));
                if (channel == null) {
                    LOGGER.log(Level.WARNING, "No channel reaches subscriber {0} of topic {1}", new Object[]{subscriber.getKey(), name});
                    continue;
                }
                try {
                    RemoteCalls.call(channel, PUSH, name, subscriber.getKey(), bytes);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.WARNING, "Push to subscriber " + subscriber.getKey() + " failed", e);
                }
            }
        };
    }

    public <T> Subscriber<T> newSubscriberWithoutPull(String topic, BinaryMarshaller<T> marshaller, String subscriberName, GrpcChannel publisher) {
        if (publisher == null) {
            subscribers.computeIfAbsent(topic, t -> new ConcurrentHashMap<>()).put(subscriberName, Boolean.TRUE);
        } else {
            RemoteCalls.call(publisher, PUBSUB, topic, subscriberName);
        }
        String inbox = inbox(topic, subscriberName);
        return (handler, scheduler) -> scheduler.apply(() -> inboxes.drain(inbox, (name, bytes) -> handler.accept(topic, marshaller.parseBytes(bytes))));
    }

}
