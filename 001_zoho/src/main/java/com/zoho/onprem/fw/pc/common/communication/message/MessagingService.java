package com.zoho.onprem.fw.pc.common.communication.message;

import com.zoho.onprem.fw.pc.common.communication.MessageListener;

/**
 * Sending addresses a queue by name, while listeners are keyed by service name. One listener per
 * service is the expected model, and the request ID travels with each message.
 */
public interface MessagingService<M> {

    /**
     * Sends a message to the specified service.
     *
     * @param queueName   the name of the queue configured for the service.
     * @param requestId   the unique ID for the request.
     * @param message     the message to be sent.
     * @throws Exception if an error occurs while sending the message.
     */
    void sendMessage(final String queueName, final Long requestId, final M message) throws Exception;

    /**
     * Registers a message listener for the specified service.
     *
     * @param serviceName the name of the service.
     * @param listener    the message listener to handle incoming messages.
     * @throws Exception if an error occurs while registering the listener.
     */
    void registerListener(String serviceName, MessageListener<M> listener) throws Exception;

    /**
     * Deregisters a message listener for the specified service.
     *
     * @param serviceName the name of the service.
     */
    void deregisterListener(String serviceName);
}
