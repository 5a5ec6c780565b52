/*
 * Row of PCRedisNodeDetails keyed by NODE_ID that stores a node's type as an integer code, read
 * back through the NodeType enum.
 */
package com.zoho.onprem.fw.pc.core.components.redis.config.node;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Table(name = "PCRedisNodeDetails")
public class RedisNodeDetails implements Entity<Long> {

    @JsonKey(key = "nodeId")
    @Column(name = "NODE_ID", isIdentifier = true)
    private Long id;

    /**
     * Raw stored code: 1 means DEFAULT, and any other value reads as ADDITIONAL.
     */
    @JsonKey(key = RedisNodeJsonKeys.REDIS_NODE_TYPE)
    @Column(name = "NODE_TYPE")
    private Integer nodeType;

    public final NodeType getNodeType() {
        return NodeType.getNodeType(nodeType);
    }

    public final boolean isDefaultNode() {
        return NodeType.DEFAULT.type == nodeType;
    }

    @Getter
    public enum NodeType{
        DEFAULT(1), ADDITIONAL(2);

        private final int type;

        NodeType(int type) {
            this.type = type;
        }

        /**
         * Only 1 maps to DEFAULT. Every other code, such as 2 or 7, falls to ADDITIONAL, so an
         * unknown code never fails here.
         */
        public static NodeType getNodeType(int type){
            if (type == DEFAULT.type) {
                return DEFAULT;
            } else return ADDITIONAL;
        }
    }
}
