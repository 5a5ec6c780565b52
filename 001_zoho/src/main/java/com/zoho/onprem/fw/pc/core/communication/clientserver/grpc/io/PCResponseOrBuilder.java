package com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io;

/**
 * Read view shared by the response message and its builder; respBody maps string keys to packed
 * Any values.
 */
public interface PCResponseOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * GRPC Method Name
   * </pre>
   *
   * @return The serviceName.
   */
  java.lang.String getServiceName();
  /**
   * <pre>
   * GRPC Method Name
   * </pre>
   *
   * @return The bytes for serviceName.
   */
  com.google.protobuf.ByteString
      getServiceNameBytes();

  /**
   * @return The senderId.
   */
  long getSenderId();

  int getRespBodyCount();

  boolean containsRespBody(
      java.lang.String key);
  /**
   * Use {@link #getRespBodyMap()} instead.
   */
  @java.lang.Deprecated
  java.util.Map<java.lang.String, com.google.protobuf.Any>
      getRespBody();

  java.util.Map<java.lang.String, com.google.protobuf.Any>
      getRespBodyMap();

  /* nullable */
com.google.protobuf.Any getRespBodyOrDefault(
      java.lang.String key,
      /* nullable */
com.google.protobuf.Any defaultValue);

  /**
   * Throws IllegalArgumentException when the key is absent; use getRespBodyOrDefault for optional
   * entries.
   */
  com.google.protobuf.Any getRespBodyOrThrow(
      java.lang.String key);
}
