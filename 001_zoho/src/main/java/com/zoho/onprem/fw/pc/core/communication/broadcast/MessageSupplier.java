/*
 * Builds the message to publish; publish calls it once per call.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast;

@FunctionalInterface
public interface MessageSupplier<M> {
    M getMessage();
}
