/*
 * Serializable envelope that the primary publishes to proxies, holding the sender id, payload and
 * channel name; instances are built only through create and do not change afterwards.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey;

import java.io.Serializable;

class WrappedMessage<ID, M> implements Serializable {

    ID getSenderId() {
        return senderId;
    }

    M getActualMessage() {
        return actualMessage;
    }

    String getChannelName() {
        return channelName;
    }

    private final ID senderId;

    private final M actualMessage;

    private final String channelName;

    private WrappedMessage(ID senderId, M actualMessage, String channelName) {
        this.senderId = senderId;
        this.actualMessage = actualMessage;
        this.channelName = channelName;
    }

    static <ID, M> WrappedMessage<ID, M> create(ID senderId, M actualMessage, String channelName) {
        return new WrappedMessage<>(senderId, actualMessage, channelName);
    }

}
