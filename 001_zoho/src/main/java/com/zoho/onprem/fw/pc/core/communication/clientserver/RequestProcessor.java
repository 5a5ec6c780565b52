/*
 * Turns one received request into the response returned to its sender.
 */
package com.zoho.onprem.fw.pc.core.communication.clientserver;

public interface RequestProcessor<Req, Res> {
    Res processRequest(Req req) throws Exception;
}
