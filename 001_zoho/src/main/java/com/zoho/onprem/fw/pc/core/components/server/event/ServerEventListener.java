/*
 * Callbacks for server add, update and delete events. Updates get the full message so the old
 * entity and change flags can be read.
 */
package com.zoho.onprem.fw.pc.core.components.server.event;

import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.core.event.PCEventListener;

public interface ServerEventListener extends PCEventListener {
	
	void onServerAdded(ServerEntity serverEntity) throws Exception;
	void onServerUpdated(ServerEventMessage eventMsg) throws Exception;
	void onServerDeleted(ServerEntity serverEntity) throws Exception;
	
}
