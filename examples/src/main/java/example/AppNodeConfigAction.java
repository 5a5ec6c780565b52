package example;

import com.zoho.onprem.agent.tasks.impl.EntityRegisterTaskContext;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.deployment.PCAppNodeAutoRegisterContext;
import com.zoho.onprem.fw.pc.core.components.multiapp.deployment.PCAppNodeDeployStrategy;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.nio.file.Paths;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The product's config action over the platform's app nodes ({@link PCAppNode}, the node's fields as JSON in the
 * parameter "data"). Its "deploy" names the project's strategy: {@link PCAppNodeDeployStrategy} adds the node as a
 * child app node through the node agent listening on the node's gRPC port; the agent writes the node for its
 * auto-register (the node's register context names the file) and the database settings go with the migration archive.
 */
public class AppNodeConfigAction extends NodeConfigAction<PCAppNode> {

    @Override
    protected DeployStrategy getDeployStrategy(PCAppNode node) {
        EntityRegisterTaskContext register = EntityRegisterTaskContext.builder().entity(node)
            .serializedFileRelativePath(PCAppNodeAutoRegisterContext.getInstance().getSerializedFileRelativePath()).build();
        return new PCAppNodeDeployStrategy(node, List.of(register), List.of(Paths.get("conf", "database_params.conf").toString()),
            PCUtil.getServerHome().resolve("PCAppMigration"), Paths.get("PCAppMigration.7z"));
    }

    @Nonnull
    @Override
    protected Class<PCAppNode> getEntityClass() {
        return PCAppNode.class;
    }

    @Nonnull
    @Override
    protected EntityManager<Long, PCAppNode> entityManager() {
        return PCAppNodeService.INSTANCE().getNodeConfigManager();
    }
}
