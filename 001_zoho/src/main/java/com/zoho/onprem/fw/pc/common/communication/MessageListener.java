/*
 * Callback contract that receives a message together with its correlation ID as a Long.
 */
package com.zoho.onprem.fw.pc.common.communication;

public interface MessageListener<M> {
    void onMessage(Long correlationID, M message);
}
