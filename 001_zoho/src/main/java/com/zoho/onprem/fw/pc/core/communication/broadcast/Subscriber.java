/*
 * Receives a published message with the sending node's id.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast;

@FunctionalInterface
public interface Subscriber<ID, M> {
    void onMessage(ID senderId, M message);
}
