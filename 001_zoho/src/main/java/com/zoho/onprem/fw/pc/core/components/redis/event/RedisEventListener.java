/*
 * Callbacks that RedisEventConsumer invokes, each receiving the sender id plus the node or
 * pool-name set from the message.
 */
package com.zoho.onprem.fw.pc.core.components.redis.event;

import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.event.PCEventListener;

import java.util.Set;

public interface RedisEventListener extends PCEventListener {

    void onNodeDeleted(long sentBy, RedisNode redisNode);

    void onNodeAdded(long sentBy, RedisNode redisNode);

    void onPoolNamesDeleted(long sentBy, Set<String> poolNames);

}
