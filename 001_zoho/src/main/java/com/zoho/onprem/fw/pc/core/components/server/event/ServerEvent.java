/*
 * Kinds of server change that a ServerEventMessage can report.
 */
package com.zoho.onprem.fw.pc.core.components.server.event;

public enum ServerEvent {

	ADD,
	UPDATE,
	DELETE,
	
}
