/*
 * Contract for code that turns one request into its response.
 */
package com.zoho.onprem.agent.communication;

public interface AgentRequestProcessor<Req,Resp> {
    Resp processRequest(Req request) throws Exception;
}
