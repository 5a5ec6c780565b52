/*
 * Serializable envelope that a proxy puts on the shared queue for the primary to rebroadcast,
 * carrying the payload, the sender id and the channel name. The nested builder sets these in any
 * order, and build copies them into an immutable instance. Because the envelope travels through
 * Java serialization, the sender id and payload must be serializable at runtime.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.mickey;

class BCMessage<ID, M> implements java.io.Serializable {

    private final M actualMessage;

    private final ID senderId;

    private final String channelName;

    BCMessage(M actualMessage, ID senderId, String channelName) {

        this.actualMessage = actualMessage;
        this.senderId = senderId;
        this.channelName = channelName;
    }

    static <ID, M> BCMessageBuilder<ID, M> builder() {
        return new BCMessageBuilder<>();
    }

    M getActualMessage() {
        return actualMessage;
    }

    ID getSenderId() {
        return senderId;
    }

    String getChannelName() {
        return channelName;
    }


    static class BCMessageBuilder<ID, M> {
        private M actualMessage;
        private ID senderId;
        private String channelName;

        BCMessageBuilder() {
        }

        BCMessageBuilder<ID, M> actualMessage(M actualMessage) {
            this.actualMessage = actualMessage;
            return this;
        }

        BCMessageBuilder<ID, M> senderId(ID senderId) {
            this.senderId = senderId;
            return this;
        }

        BCMessageBuilder<ID, M> channelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        /**
         * Unset fields stay null; build does no validation.
         */
        BCMessage<ID, M> build() {
            return new BCMessage<>(actualMessage, senderId, channelName);
        }

        public String toString() {
            return "BCMessage.BCMessageBuilder(actualMessage=" + this.actualMessage + ", senderId=" + this.senderId + ", channelName=" + this.channelName + ")";
        }
    }
}
