/*
 * Node controller for app nodes: it sends gRPC requests through the request dispatcher by node id
 * and stops the same node from being restarted twice at once.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.controller;

import com.zoho.onprem.fw.pc.common.component.controller.DefaultGRPCNodeController;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.multiapp.clientserver.PCRequestDispatcher;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PCAppNodeControllerGRPC extends DefaultGRPCNodeController<PCAppNode> {

	/**
	 * Ids of nodes whose restart is in progress, shared by all callers; the check and the add
	 * happen under this list's own lock.
	 */
	private static List<Long> serverStartedNodeIds = Collections.synchronizedList(new ArrayList<>());
	private static final PCAppNodeControllerGRPC INSTANCE = new PCAppNodeControllerGRPC();

	private PCAppNodeControllerGRPC() {
		
	}

	@Override
	public Boolean restart(PCAppNode node) throws Exception {
		synchronized (serverStartedNodeIds) {
			// Checking and adding inside one synchronized block means two concurrent restarts of
			// the same node cannot both pass; the second throws.
			if(serverStartedNodeIds.contains(node.getId())) {
				throw new RuntimeException("Server startup already initiated");
			} 
			serverStartedNodeIds.add(node.getId());
		}
		try {
			return super.restart(node);
		}
		finally {
			// Runs even when the restart fails, so a later restart is not blocked; the id is
			// removed as a value, not as an index.
			serverStartedNodeIds.remove(node.getId());
		}
	}

	@Override
	protected PCResponse sendGRPCRequest(Long nodeId, PCRequest pcRequest) throws Exception {
		return PCRequestDispatcher.INSTANCE().sendReq(nodeId, pcRequest);
	}

	public static PCAppNodeControllerGRPC getINSTANCE() {
		return INSTANCE;
	}

}
