/*
 * JSON key names for Redis node fields, adding the details object and the node type to the shared
 * node keys.
 */
package com.zoho.onprem.fw.pc.core.components.redis.config.node;

import com.zoho.onprem.fw.pc.common.component.config.entity.NodeJsonKeys;

public interface RedisNodeJsonKeys extends NodeJsonKeys {
    String REDIS_DETAILS = "redisDetails";
    String REDIS_NODE_TYPE = "nodeType";
}
