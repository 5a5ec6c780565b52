/*
 * Prepares a node-backed service before its main initialization and evaluates license and
 * deployment after it. preInit runs from the inherited init before initialize. On a cold start it
 * adds a version compatibility rule; on other starts it moves the node into the leader or follower
 * role. It then merges modified details into the stored node record, stops the process on a
 * version mismatch, and hands connection retrievers and self-metrics collectors to their shared
 * task managers. postInit then calls evaluateLicense and evaluateDeployment, which do nothing
 * unless overridden.
 */
package com.zoho.onprem.fw.pc.core.components.general.service;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.converter.ConverterFactory;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;
import com.zoho.onprem.fw.pc.core.components.general.PCExitCode;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultAppNode;
import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;
import com.zoho.onprem.fw.pc.core.components.general.tasks.ConnectionRetrieverTask;
import com.zoho.onprem.fw.pc.core.components.general.version.ServerCompatibilityRule;
import com.zoho.onprem.fw.pc.core.components.general.version.ServerVersionCompatibilityManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.ConnectionRetriever;
import com.zoho.onprem.fw.pc.core.components.multiapp.SelfMetricsCollector;
import com.zoho.onprem.fw.pc.core.components.multiapp.metrics.SelfMetricsCollectorTask;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderConfig;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderElectionAPI;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.WrapperUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.conf.Config;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public abstract class AutoNodeUpdatableService<N extends PCDefaultAppNode, ME extends MetricEntity> extends InstrumentedService<N, ME> {
	
	private static final Logger LOGGER = Logger.getLogger(AutoNodeUpdatableService.class.getName());

	/**
	 * Final, so subclasses customize startup only through the hooks it calls. The compatibility
	 * rule is added before the node check, so on a cold start checkVersionCompatibility can
	 * already use it.
	 */
	@Override
	protected final void preInit(Config config) {
		if(PCUtil.isColdStart()) {
			getServerVersionCompatibilityRule().ifPresent(rule -> CodeBlockExecutor.runAsUnchecked(()-> ServerVersionCompatibilityManager.getInstance().addRule(rule)));
		}
		transitionRole();
		updateNodeDetailsAndValidateVersion();
		getConnectionRetrievers().forEach(crTask -> ConnectionRetrieverTask.getExecutableManager().addExecutable(crTask));
		getSelfMetricsCollectors().forEach(collector -> SelfMetricsCollectorTask.getExecutableManager().addExecutable(collector));
	}

	protected Optional<LeaderConfig> getLeaderConfig(){ return Optional.empty(); }

	/**
	 * Acts only when this is not a cold start and a leader config is present. It returns without
	 * change if the node is not registered or no leader exists. Otherwise it promotes the node
	 * when it is the current leader and demotes it when it is not. getLeaderConfig is called
	 * several times, so an override should return the same config on each call.
	 */
	protected final void transitionRole(){
		if(!PCUtil.isColdStart() && getLeaderConfig().isPresent()) {
			LeaderConfig leaderConfig = getLeaderConfig().get();
			if (!leaderConfig.nodeIdentityProvider.isNodeRegistered()) {
				LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Current node with id {0} is not registered in leader election service. Hence skipping role transition.", leaderConfig.nodeIdentityProvider.getCurrentNodeId());
				return;
			}
			if (!LeaderElectionAPI.getINSTANCE().isLeaderExists()) {
				return; // Skipping the role transition if there is no leader
			}
			if (LeaderElectionAPI.getINSTANCE().isCurrentNodeLeader(leaderConfig.nodeIdentityProvider.getCurrentNodeId(), leaderConfig.nodeIdentityProvider.getNodeType())) {
				getLeaderConfig().get().getLeaderEventListener().promoteNode();
			} else {
				getLeaderConfig().get().getLeaderEventListener().demoteNode();
			}
		}
	}

	/**
	 * Only ids greater than zero are handled; for 0 or a negative id both the update and the
	 * version check are skipped. getOrThrow fails when no node has that id. Errors are rethrown
	 * unchecked, so they propagate out of preInit.
	 */
	protected void updateNodeDetailsAndValidateVersion(){
		Long id = getNodeId();
		if (0L < id) {

			CodeBlockExecutor.runAsUnchecked(()-> {
				EntityManager<Long, N> nodeManager = getNodeService().getNodeConfigManager();
				N node = nodeManager.getOrThrow(id);
				Optional<JSONObject> modifiedNodeDetails = getModifiedNodeDetails();
				if (modifiedNodeDetails.isPresent()) {
					// Converting entity to jsonObject and overriding with modified details and converting it to entity and updating the node
					JSONObject updatedNodeDetails = new JSONObject();
					
					// Turns the stored node into JSON, merges the modified details over it, and
					// writes the result back into the same node object. Fields absent from the
					// modified details therefore keep their stored values.
					ConverterFactory.INSTANCE().getEntityToJsonConverter().convert(node, updatedNodeDetails);
					overrideJsonObject(modifiedNodeDetails.get(), updatedNodeDetails);
					ConverterFactory.INSTANCE().getJsonToEntityConverter().convert(node, updatedNodeDetails);

					nodeManager.update(node, getEntityUpdateHandler());
					LOGGER.log(Level.INFO, "[PC] Modified details of the node with nodeId -> {0} updated successfully", new Object[] {id});
				} else {
					LOGGER.log(Level.INFO, "[PC] No modified details found for the node with nodeId -> {0}", new Object[] {id});
				}
				// Runs whether or not details changed, against the node as it stands after any
				// update.
				checkVersionCompatibility(node);
			});

		}
	}

    /**
     * When the node's version is incompatible for its server type, it reads the required version
     * from that type's rule for the log and message, then stops the process with the
     * VERSION_MISMATCH exit code.
     */
    protected void checkVersionCompatibility(N node) throws Exception {
		String installedVersion = node.getVersion();
		if (!ServerVersionCompatibilityManager.getInstance().isCompatible(node.getServerType(), node.getVersion())) {
			ServerCompatibilityRule rule = ServerVersionCompatibilityManager.getInstance().getRule(node.getServerType());
			String requiredVersion = rule.getRequiredVersion();
			LOGGER.log(Level.SEVERE, "[PC] The server version {0} is not compatible with the required version {1}", new Object[] { installedVersion, requiredVersion });
			WrapperUtils.stopWithFatalError("The server version " + installedVersion + " is not compatible with the required version " + requiredVersion, PCExitCode.VERSION_MISMATCH);
		}
	}

    /**
     * Merges source into target recursively. Nested objects are merged only when both sides hold
     * an object under the key; any other value replaces the target's. Example: source
     * {"a":{"x":1}} over target {"a":{"x":0,"y":2},"b":3} yields {"a":{"x":1,"y":2},"b":3}.
     */
    private static void overrideJsonObject(JSONObject source, JSONObject target) {
        for (String key : source.keySet()) {
            Object value = source.get(key);
            if (value instanceof JSONObject) {
                if (target.has(key) && target.get(key) instanceof JSONObject) {
                    overrideJsonObject((JSONObject)value, target.getJSONObject(key));
                } else {
                    target.put(key, value);
                }
            } else {
                target.put(key, value);
            }
        }
    }

	@Override
	protected void postInit(Config config) throws Exception {
		evaluateLicense();
		evaluateDeployment();
    }
	
	/**
	 * Empty by default; preInit adds each returned retriever to ConnectionRetrieverTask's shared
	 * manager.
	 */
	@Nonnull
	protected Set<ConnectionRetriever<N>> getConnectionRetrievers() {
		return Collections.emptySet();
	}
	
	@Nonnull
	protected Set<SelfMetricsCollector<N,ME>> getSelfMetricsCollectors(){
		return Collections.emptySet();
	}
	
	/**
	 * Passed to nodeManager.update when modified details are saved.
	 */
	protected EntityUpdateHandler<Long, N> getEntityUpdateHandler() {
		return EntityUpdateHandler.getDummyHandler();
	}

	protected void evaluateLicense() {
		return;
	}

	protected void evaluateDeployment() {
		return;
	}

	protected Optional<ServerCompatibilityRule> getServerVersionCompatibilityRule() {
		return Optional.empty();
	}

	@Nonnull
	protected abstract PCNodeService<N> getNodeService();
	
	/**
	 * An empty result means the stored node is left as is and only the version check runs.
	 */
	@Nonnull
	protected abstract Optional<JSONObject> getModifiedNodeDetails();

	@Nonnull
	protected abstract Long getNodeId();

}
