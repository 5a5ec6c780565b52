/*
 * Immutable, builder-made record of one server change: its event type, the new entity, and, for
 * updates, the old entity plus flags for IP or name changes.
 */
package com.zoho.onprem.fw.pc.core.components.server.event;

import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ServerEventMessage {
	private final ServerEvent eventType;
	private final ServerEntity serverEntity;
	
	@Builder.Default
	private final ServerEntity oldServerEntity = null;
	
	@Builder.Default
	private final boolean isIPUpdated = false;
	
	@Builder.Default
	private final boolean isServerNameUpdated = false;
	
	/**
	 * If the builder does not set it, it takes the build time in milliseconds since the epoch.
	 */
	@Builder.Default
	private final Long modifiedAt = System.currentTimeMillis();
}
