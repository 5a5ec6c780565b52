/*
 * Extends the messaging contract with a lookup of the listener registered for a service, plus a
 * close operation.
 */
package com.zoho.onprem.fw.pc.common.communication;

import com.zoho.onprem.fw.pc.common.communication.message.MessagingService;

public interface MCCommunicator<M, Req, Resp> extends MessagingService<M> {

    MessageListener<M> getMSListener(String serviceName) throws Exception;

    void close();
}
