package com.zoho.onprem.agent.communication.grpc.io;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.Map;

/**
 * Read access shared by AgentResponse and its builder. respBody maps unique string keys to Any
 * values that the caller must unpack into their concrete types. An empty map is valid and is what
 * the default instance carries. getRespBodyOrThrow throws IllegalArgumentException for a missing
 * key, and getRespBodyOrDefault returns the supplied default, possibly null.
 */
public interface AgentResponseOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.zoho.onprem.agent.communication.grpc.io.AgentResponse)
        MessageOrBuilder {

    /**
     * Name of the service which send response
     * <p>
     * <code>string serviceName = 1;</code>
     *
     * @return The serviceName.
     */
    String getServiceName();

    /**
     * Name of the service which send response
     * <p>
     * <code>string serviceName = 1;</code>
     *
     * @return The bytes for serviceName.
     */
    ByteString getServiceNameBytes();

    /**
     * Sender Id (tracking ID of the message)
     * </p>
     * <code>int64 senderId = 2;</code>
     *
     * @return The senderId.
     */
    long getSenderId();

    /**
     * Body of the response
     * </p>
     * <code>map<string, .google.protobuf.Any> respBody = 3;</code>
     */
    int getRespBodyCount();

    /**
     * Body of the response
     * </p>
     * <code>map<string, .google.protobuf.Any> respBody = 3;</code>
     */
    boolean containsRespBody(
            String key);

    /**
     * Use {@link #getRespBodyMap()} instead.
     */
    @Deprecated
    Map<String, Any>
    getRespBody();

    /**
     * Body of the response
     * </p>
     * <code>map<string, .google.protobuf.Any> respBody = 3;</code>
     */
    Map<String, Any>
    getRespBodyMap();

    /**
     * Body of the response
     * </p>
     * <code>map<string, .google.protobuf.Any> respBody = 3;</code>
     */

    Any getRespBodyOrDefault(
            String key,
            /* nullable */
            Any defaultValue);

    /**
     * Body of the response
     * </p>
     * <code>map<string, .google.protobuf.Any> respBody = 3;</code>
     */

    Any getRespBodyOrThrow(
            String key);
}
