package com.zoho.onprem.agent.communication.grpc.io;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.Map;

/**
 * Read access shared by AgentRequest and its builder. reqBody maps unique string keys to Any
 * values, each of which carries its type URL and must be unpacked into its concrete message by the
 * reader. getReqBodyOrThrow throws IllegalArgumentException for a missing key, while
 * getReqBodyOrDefault returns the given default, which may be null.
 */
public interface AgentRequestOrBuilder extends
        // @@protoc_insertion_point(interface_extends:com.zoho.onprem.agent.communication.grpc.io.AgentRequest)
        MessageOrBuilder {

    /**
     * String of the service name
     * </p>
     * <code>string serviceName = 1;</code>
     *
     * @return The serviceName.
     */
    String getServiceName();

    /**
     * String of the service name
     * </p>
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
     * Body of the request
     * </p>
     * <code>map<string, .google.protobuf.Any> reqBody = 3;</code>
     */
    int getReqBodyCount();

    /**
     * Body of the request
     * </p>
     * <code>map<string, .google.protobuf.Any> reqBody = 3;</code>
     */
    boolean containsReqBody(
            String key);

    /**
     * Use {@link #getReqBodyMap()} instead.
     */
    @Deprecated
    Map<String, Any>
    getReqBody();

    /**
     * Body of the request
     * </p>
     * <code>map<string, .google.protobuf.Any> reqBody = 3;</code>
     */
    Map<String, Any>
    getReqBodyMap();

    /**
     * Body of the request
     * </p>
     * <code>map<string, .google.protobuf.Any> reqBody = 3;</code>
     */

    Any getReqBodyOrDefault(
            String key,
            /* nullable */
            Any defaultValue);

    /**
     * Body of the request
     * </p>
     * <code>map<string, .google.protobuf.Any> reqBody = 3;</code>
     */

    Any getReqBodyOrThrow(
            String key);
}
