/*
 * Gives one shared access point to the communication pieces: a broadcaster factory, a request
 * dispatcher factory and a message queue manager. Each is fetched once from its own singleton and
 * then handed out unchanged by the getters.
 */
package com.zoho.onprem.fw.pc.core.communication;

import com.zoho.onprem.fw.pc.core.communication.broadcast.BroadcasterFactory;
import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestDispatcherFactory;
import com.zoho.onprem.fw.pc.core.communication.mqueue.PCMQueueManager;

public class PCCommunicationAPI {
	
	/**
	 * Created eagerly when the class is initialised, so the three singletons are obtained before
	 * any caller can ask for this one.
	 */
	private static final PCCommunicationAPI INSTANCE = new PCCommunicationAPI();
	
	private final BroadcasterFactory broadcasterFactory;
	
	private final RequestDispatcherFactory requestDispatcherFactory;
	
	private final PCMQueueManager messageQueueManager;
	
	private PCCommunicationAPI() {
		this.broadcasterFactory = BroadcasterFactory.INSTANCE();
		this.requestDispatcherFactory = RequestDispatcherFactory.INSTANCE();
		this.messageQueueManager = PCMQueueManager.getInstance();
	}

	
	public BroadcasterFactory getBroadcasterFactory() {
		return broadcasterFactory;
	}

	public RequestDispatcherFactory getRequestDispatcherFactory() {
		return requestDispatcherFactory;
	}
	
	public PCMQueueManager getMessageQueueManager() {
		return messageQueueManager;
	}

    public static PCCommunicationAPI INSTANCE() {
        return INSTANCE;
    }
}
