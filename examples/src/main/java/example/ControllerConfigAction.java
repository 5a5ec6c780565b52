package example;

import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.deployment.ControllerDeployer;
import com.zoho.onprem.fw.deployment.ControllerType;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;

import javax.annotation.Nonnull;

/**
 * The product's config action over the controller nodes ({@link ControllerNode}, the node's fields as JSON in the
 * parameter "data"). Its "deploy" names the project's strategy: {@link ControllerDeployer}, a bundled or a remote
 * controller as the node's details say, through the node agent listening on the node's gRPC port.
 */
public class ControllerConfigAction extends NodeConfigAction<ControllerNode> {

    @Override
    protected DeployStrategy getDeployStrategy(ControllerNode node) {
        return new ControllerDeployer(node, Boolean.TRUE.equals(node.getControllerNodeDetails().isBundled()) ? ControllerType.BUNDLED : ControllerType.REMOTE);
    }

    @Nonnull
    @Override
    protected Class<ControllerNode> getEntityClass() {
        return ControllerNode.class;
    }

    @Nonnull
    @Override
    protected EntityManager<Long, ControllerNode> entityManager() {
        return ControllerNodeService.INSTANCE().getNodeConfigManager();
    }
}
