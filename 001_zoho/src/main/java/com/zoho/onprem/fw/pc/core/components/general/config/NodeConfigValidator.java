/*
 * Validates node configurations before they are saved by the entity layer. Created or updated
 * nodes must answer a ping unless the system is cold starting, and each node is then passed to a
 * per-node hook that subclasses override to add their own checks.
 */
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.entity.DMLAction;
import com.zoho.onprem.fw.entity.validator.EntityValidator;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class NodeConfigValidator<N extends PCDefaultNode> implements EntityValidator<Long, N> {

    public final boolean validate(@Nonnull Supplier<Collection<N>> nodes, @Nonnull DMLAction action) throws Exception {

        for (N node : nodes.get()) {
            // Only CREATE and UPDATE trigger the ping; any other action goes straight to the
            // per-node hook.
            if (action.equals(DMLAction.CREATE) || action.equals(DMLAction.UPDATE)) {
                if (!PCUtil.isColdStart() && !node.ping()) {
                    throw PCCommonErrorCodes.NODE_UNABLE_TO_CONNECT.getError("Unable to connect to node, check port.");
                }
            }
            // Validation stops at the first node the hook rejects, and an empty collection yields
            // true.
            if (!validate(node, action)) {
                return false;
            }
        }
        return true;
    }

    protected boolean validate(N node, DMLAction action) throws Exception {
        return true;
    }
}
