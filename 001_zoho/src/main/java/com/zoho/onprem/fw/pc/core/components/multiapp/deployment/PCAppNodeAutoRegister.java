/*
 * Base for auto-registering an app node from its deployment. It plugs the shared app-node entity
 * manager, the auto-register context and an addition handler into the generic auto-register flow.
 * Once the node is added, the handler records the new node id and registration flags in the
 * distribution config, removes this deployment's entry and its serialized node file, and then
 * calls the register handler. A restart is requested after registration.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.deployment;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.PCDistribution;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.deployment.AbstractAutoRegisterNode;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;
import com.zoho.onprem.fw.pc.deployment.entity.PCAppNodeDeploymentConfigManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Set;

public abstract class PCAppNodeAutoRegister extends AbstractAutoRegisterNode<Long, PCAppNode> implements PCDistributionConstants{
	@Override
	protected PCAppNode convertAndGetParsedEntity(PCAppNode entity) throws Exception {
		// The entity read for registration is already a PCAppNode, so it is used unchanged.
		return entity;
	}

	@Override
	protected RegisterContext getRegisterContext() {
		return PCAppNodeAutoRegisterContext.getInstance();
	}

	@Override
	public Class<PCAppNode> getNodeClass() {
		return PCAppNode.class;
	}

	@Override
	protected EntityManager<Long, PCAppNode> getEntityManager() {
		return PCAppNodeService.INSTANCE().getNodeConfigManager();
	}

	@Override
	protected EntityAdditionHandler<Long, PCAppNode> getDefaultAdditionHandler() {
		return new EntityAdditionHandler<Long, PCAppNode>() {
			@Override
			public void beforeAdd(Collection<PCAppNode> entities) throws Exception {
				// Only the first entity is passed on; an empty collection makes get() throw
				// NoSuchElementException.
				getRegisterHandler().beforeRegister(entities.stream().findFirst().get());
			}

			@Override
			public void afterAdd(Set<Long> ids) throws Exception {
				try{
					// The node id is written first. Then the deployment entry is deleted, the
					// flags are set and the serialized file is removed under the server home. The
					// register handler runs last, only after all of these succeed.
					PCAppDistribution.INSTANCE().updateDistributionConfig("/node/node_id",
							String.valueOf(ids.stream().findFirst().get()));
					PCAppNodeDeploymentConfigManager.getInstance().getEntityManager().delete(PCAppDistribution.INSTANCE().getDeployId());
					PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_registered", "true");
					PCAppDistribution.INSTANCE().updateDistributionConfig("/node/deployment/is_distributed", "true");
					Files.deleteIfExists(Paths.get(PCDistribution.getServerHome().toString(), getRegisterContext().getSerializedFileRelativePath()));
					getRegisterHandler().afterRegister(ids.stream().findFirst().get());
				}
				catch(Exception e){
					// Any failure in these steps, including one from the register handler, is
					// rethrown as this error code, built from the caught exception.
					throw PCCommonErrorCodes.NODE_AUTO_REGISTER_AFTER_ACTION_FAILED.getRuntimeError(e, "App Node auto register after action failed");
				}
			}

			@Override
			public void onSuccess(Set<Long> ids) {

			}

			@Override
			public void onFail(Exception exception) throws Exception {

			}
		};
	}

	@Override
	protected boolean isRestartNeededAfterRegister() {
		return true;
	}
}
