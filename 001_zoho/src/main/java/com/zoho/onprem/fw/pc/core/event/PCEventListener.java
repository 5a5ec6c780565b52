package com.zoho.onprem.fw.pc.core.event;

import java.util.EventListener;

/**
 * Provides the tag interface for the listeners.
 * @see PCEventManager
 */
public interface PCEventListener extends EventListener {
}
