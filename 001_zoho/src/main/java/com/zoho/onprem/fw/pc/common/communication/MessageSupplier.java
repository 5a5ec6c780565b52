/*
 * Single-method contract that produces a message of type M on demand.
 */
package com.zoho.onprem.fw.pc.common.communication;

public interface MessageSupplier<M> {
    M getMessage();
}
