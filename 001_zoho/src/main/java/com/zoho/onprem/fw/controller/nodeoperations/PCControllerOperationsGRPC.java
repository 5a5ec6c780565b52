/*
 * Keeps controller node restarts to one at a time per node id, and sends the base controller's
 * gRPC requests through the controller request dispatcher. A static synchronized list holds the
 * ids whose restart is in progress, and each entry is removed once the inherited restart returns
 * or throws.
 */
package com.zoho.onprem.fw.controller.nodeoperations;

import com.zoho.onprem.fw.controller.clientserver.ControllerRequestDispatcher;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.common.component.controller.DefaultGRPCNodeController;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PCControllerOperationsGRPC extends DefaultGRPCNodeController<ControllerNode> {
	private static List<Long> serverStartedNodeIds = Collections.synchronizedList(new ArrayList<Long>());
	private static final PCControllerOperationsGRPC INSTANCE = new PCControllerOperationsGRPC();
	
	private PCControllerOperationsGRPC() {}

	@Override
	public Boolean restart(ControllerNode node) throws Exception {
		// The check and the add share one lock, so two concurrent calls for one id can't both
		// pass; a rejected call throws before the try and leaves the running restart's entry in
		// place.
		synchronized (serverStartedNodeIds) {
			if (serverStartedNodeIds.contains(node.getId())) {
				throw new RuntimeException("Server startup already initiated");
			}
			serverStartedNodeIds.add(node.getId());
		}
		try {
			return super.restart(node);
		}
		finally {
			serverStartedNodeIds.remove(node.getId());
		}
	}

	@Override
	protected PCResponse sendGRPCRequest(Long nodeId, PCRequest pcRequest) throws Exception {
		return ControllerRequestDispatcher.INSTANCE().sendReq(nodeId, pcRequest);
	}

	public static PCControllerOperationsGRPC getINSTANCE() {
		return INSTANCE;
	}
}
