package com.zoho.onprem.fw.pc.core.components.redis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.DMLAction;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeConfigValidator;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNodeDetails;
import com.zoho.onprem.fw.pc.core.components.redis.errorcode.RedisErrorCodes;

/**
 * The {@code RedisNodeConfigValidator} class is responsible for validating Redis node configuration.
 */
class RedisNodeConfigValidator extends NodeConfigValidator<RedisNode> {

    /**
     * The singleton instance of this class.
     */
    private static final RedisNodeConfigValidator INSTANCE = create();

    /**
     * Validates a Redis node based on the provided DML action.
     *
     * @param node The Redis node to be validated.
     * @param action The DML action; only CREATE and DELETE are checked.
     * @return always true; an error is thrown if the validation fails.
     */
    @Override
    protected boolean validate(RedisNode node, DMLAction action) throws Exception {
        // The two checks are independent; UPDATE and any other action pass without checks.
        if (action.equals(DMLAction.CREATE)) {
            validateAdd(node);
        }
        if (action.equals(DMLAction.DELETE)) {
            validateDelete(node);
        }
        // Always true; a rejected node is reported only by the exception thrown from the checks
        // above.
        return true;
    }

    /**
     * Validates the addition of a Redis node.
     * If the node is set as the default and another default already exists, an error is thrown.
     *
     * @param redisNode The Redis node to be validated.
     */
    private void validateAdd(final RedisNode redisNode) throws Exception{
        if (redisNode.isDefaultNode()) {
            // At most one node may be the default: a new default is rejected if any stored node
            // already has the default node type. Non-default nodes are never checked here.
            final boolean isDefaultExists = redisNodeManager().isExists(() -> new Criteria(Column.getColumn("PCRedisNodeDetails", "NODE_TYPE"), RedisNodeDetails.NodeType.DEFAULT.getType(), QueryConstants.EQUAL));
            if (isDefaultExists) {
                throw RedisErrorCodes.DEFAULT_NODE_IS_ALREADY_CONFIGURED.getError("Default Node is already configured");
            }
        }
    }

    /**
     * Validates the deletion of a Redis node.
     * If the node is the default and additional nodes exist, the deletion is prevented.
     *
     * @param node The Redis node to be validated.
     * @throws Exception if deletion is not allowed.
     */
    private static void validateDelete(final RedisNode node) throws Exception {
        if (node.isDefaultNode()) {
            // A default node may be deleted only once no additional node remains, so additional
            // nodes are never left without a default. Deleting a non-default node is always
            // allowed.
            final boolean isDeletable = !redisNodeManager().isExists(() -> new Criteria(Column.getColumn("PCRedisNodeDetails", "NODE_TYPE"), RedisNodeDetails.NodeType.ADDITIONAL.getType(), QueryConstants.EQUAL));
            if (!isDeletable) {
                throw RedisErrorCodes.DEFAULT_NODE_DELETION_FAILED.getError("Default Node can't be deleted while having additional nodes");
            }
        }
    }

    /**
     * Retrieves the entity manager responsible for Redis node configurations.
     *
     * @return The {@code EntityManager} instance for Redis nodes.
     */
    private static EntityManager<Long, RedisNode> redisNodeManager() {
        // Resolved through PCRedisAPI on each call rather than held in a field.
        return PCRedisAPI.INSTANCE().getRedisNodeService().getNodeConfigManager();
    }

    /**
     * Private constructor to enforce the singleton pattern.
     */
    private RedisNodeConfigValidator() {
    }

    /**
     * Factory method to create an instance of {@code RedisNodeConfigValidator}.
     *
     * @return A new instance of {@code RedisNodeConfigValidator}.
     */
    private static RedisNodeConfigValidator create() {
        return new RedisNodeConfigValidator();
    }

    /**
     * Returns the singleton instance of {@code RedisNodeConfigValidator}.
     *
     * @return The singleton instance of {@code RedisNodeConfigValidator}.
     */
    public static RedisNodeConfigValidator INSTANCE() {
        return INSTANCE;
    }
}
