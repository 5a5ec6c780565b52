/*
 * Contract for anything that builds a new event manager for messages M and listeners L.
 */
package com.zoho.onprem.fw.pc.core.components.general.event;

import com.zoho.onprem.fw.pc.core.event.PCEventListener;
import com.zoho.onprem.fw.pc.core.event.PCEventManager;

public interface EventManagerProvider<M, L extends PCEventListener> {
    PCEventManager<M, L> createEventManager();
}
