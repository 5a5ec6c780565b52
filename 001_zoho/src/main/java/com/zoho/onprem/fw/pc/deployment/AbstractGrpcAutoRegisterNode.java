/*
 * Registers the node by sending a request through the PC request dispatcher to a receiver id,
 * replacing the inherited file-based registerNode. The final registerNode gates on
 * isNodeRegisteredNeeded, which defaults to true, sends getPCRequest and passes the response to
 * processResponse. Any exception is wrapped in a plain RuntimeException. The addition handler
 * supplied here writes the new node id and the is_registered flag into the distribution config,
 * then deletes the serialized file.
 */
package com.zoho.onprem.fw.pc.deployment;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractGrpcAutoRegisterNode<ID, E extends Entity<ID>> extends AbstractAutoRegisterNode<ID, E> {

    @Override
    public final void registerNode() {
        try {
            // The gate is isNodeRegisteredNeeded, not the inherited isNodeRegisterNeeded
            // overridden below.
            if (isNodeRegisteredNeeded()) {
                PCResponse response = PCRequestDispatcher.INSTANCE().sendReq(getReceiverId(), getPCRequest());
                processResponse(response);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected final Boolean isNodeRegisterNeeded() {
        // Registration counts as needed while the node id still equals the default node id;
        // Objects.equals tolerates null on either side.
        return Objects.equals(PCAppDistribution.INSTANCE().getNodeId(), PCDistributionConstants.DEFAULT_NODE_ID);
    }

    protected abstract Long getReceiverId();

    protected abstract PCRequest getPCRequest();

    public abstract String getRequestDisPatcherServiceName();

    protected abstract void processResponse(PCResponse response);

    protected boolean isNodeRegisteredNeeded() {
        return true;
    }

    @Override
    protected EntityAdditionHandler<ID, E> getDefaultAdditionHandler() {
        return new EntityAdditionHandler<ID, E>() {
            @Override
            public void beforeAdd(Collection<E> entities) throws Exception {}

            @Override
            public void afterAdd(Set<ID> ids) throws Exception {
                // The steps run in order: the first new id is stored, then the flag is set, then
                // the file is deleted. If either config update throws, the serialized file stays
                // on disk.
                PCAppDistribution.INSTANCE().updateDistributionConfig("/node/node_id", String.valueOf(ids.stream().findFirst().get()));
                PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_registered", "true");
                // The path matches the one the parent class reads: server home joined with the
                // context's relative path.
                Files.deleteIfExists(Paths.get(AbstractAutoRegisterNode.SERVER_HOME.toString(), getRegisterContext().getSerializedFileRelativePath()));
            }

            @Override
            public void onSuccess(Set<ID> ids) {}

            @Override
            public void onFail(Exception exception) throws Exception {}
        };
    }
}
