/*
 * Serves leader-election requests by the action named in the request body. A ping answers true. A
 * promote claims leadership for this node, extends the lease if the node is then leader, and asks
 * the service wrapper to restart the process. Once the action is read, the response carries the
 * boolean outcome under "status".
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.adventnet.tools.prevalent.ConsoleOut;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeNonCacheableService;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Request processor for leader election operations. Handles: ping, promote.
 */
public class LEReqProcessor implements RequestProcessor<PCRequest, PCResponse> {

	private static final Logger LOGGER = Logger.getLogger(LEReqProcessor.class.getName());

	/**
	 * This single shared instance is returned by getINSTANCE, and the class keeps no per-request
	 * state.
	 */
	private static final LEReqProcessor INSTANCE = new LEReqProcessor();

	@Override
	public PCResponse processRequest(PCRequest request) throws Exception {
		// This runs outside the try, so a request without an action entry throws to the caller
		// instead of returning a false status.
		String action = GrpcUtil.unpackAny(request.getReqBodyOrThrow("action"), String.class);
		LOGGER.info("[PC][LEADERELECTION] Processing request for action: " + action);
		boolean status = false;
		try {
			// Matching ignores case, and an unknown action leaves status false.
			switch (action.toLowerCase()) {
				case "ping":
					status = true;
					break;
				case "promote":
					status = promoteNode();
					ConsoleOut.println("Restarting node to apply leadership change...");
					// The restart is requested whatever promoteNode returned. An exception here is
					// caught below, and status keeps the value already set.
					WrapperManager.restartAndReturn();
					break;
				default:
					LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Unknown action: {0}", action);
			}
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Error while processing request for action: {0}, EX: {1}",
					new Object[]{action, ex.getMessage()});
		}
		return PCResponse.newBuilder()
				.putRespBody("status", GrpcUtil.packAsAny(status))
				.build();
	}

	/**
	 * Attempts to promote the current node to leader.
	 */
	public boolean promoteNode() {
		try {
			PCAppNode pcAppNode = PCAppNodeNonCacheableService.INSTANCE().getEntityManager()
					.get(PCAppDistribution.INSTANCE().getNodeId()).orElseThrow();

			// The node and server ids come from this node's stored record. When no record exists,
			// orElseThrow throws and the method returns false.
			ElectionCoordinator.getINSTANCE().attemptLeadershipClaim(pcAppNode.getId(),
					pcAppNode.getServerType().getServerId(), -1L, LeaderStatus.RESTARTING, true ); // assume node restart
			// The lease is extended only when this node is leader after the claim, yet the method
			// returns true either way.
			if (LeaderElectionAPI.getINSTANCE().isCurrentNodeLeader(PCAppDistribution.INSTANCE().getNodeId(), 2L)) {
				ElectionImpl.extendLeaseForRestart();
			}
			return true;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Error while promoting node to leader: {0}", ex.getMessage());
		}
		return false;
	}

	public static LEReqProcessor getINSTANCE() {
		return INSTANCE;
	}
}
