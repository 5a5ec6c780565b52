/*
 * Redis node entity that adds Redis details to PCDefaultNode and fills in its node hooks.
 * Reachability goes through RedisUtil.isReachable with the inherited host and connection details,
 * and metrics come from RedisMetricsService. The node type held in RedisNodeDetails decides both
 * isDefaultNode and getPriority.
 */
package com.zoho.onprem.fw.pc.core.components.redis.config.node;

import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import com.zoho.onprem.fw.pc.core.components.redis.RedisUtil;
import com.zoho.onprem.fw.pc.core.components.redis.metrics.RedisMetricsService;

import java.util.Optional;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

import org.json.JSONObject;

@SuperBuilder
public class RedisNode extends PCDefaultNode {

    /**
     * One-to-one with the details row whose NODE_ID equals this node's ID, cascaded on all
     * operations and serialized under the redisDetails key.
     */
    @JsonKey(key = RedisNodeJsonKeys.REDIS_DETAILS)
    @Join(joinType = JoinType.ONE_TO_ONE, cascades = Cascade.ALL,
            joinTables = @JoinTable(joinColumns = @JoinColumn(localColumn = "ID", refColumn = "NODE_ID"),
                    entityClass = RedisNodeDetails.class))
    private RedisNodeDetails nodeDetails;

    private static final Logger LOGGER = Logger.getLogger(RedisNode.class.getName());

    /**
     * Delegates to nodeDetails, so the details must be loaded before the type, priority or default
     * check is used.
     */
    public RedisNodeDetails.NodeType getNodeType() {
        return nodeDetails.getNodeType();
    }

    @Override
    public boolean ping() {
        String host = getHost();
        return RedisUtil.isReachable(host, getNodeConnDetails());
    }

    public boolean isDefaultNode() {
        return getNodeType() == RedisNodeDetails.NodeType.DEFAULT;
    }

    @Override
    @Nonnull
    public Optional<JSONObject> fetchMetrics() {
        return RedisMetricsService.INSTANCE().fetchMetrics(this);
    }

    @Override
    @Nonnull
    public Integer getPriority() {
        // DEFAULT gives 10 and ADDITIONAL gives 5. The fallback of 1 is reached only if another
        // NodeType constant is added, since the enum now has these two.
        switch (getNodeType()) {
            case DEFAULT: {
                return 10;
            }
            case ADDITIONAL: {
                return 5;
            }
            default: {
                return 1;
            }
        }
    }

    @Override
    @Nonnull
    protected ServerType getType() {
        return ServerType.REDIS;
    }
}
