/*
 * Read-only view of the fields of an UpgradeResponse protobuf message, shared by the message and
 * its builder: service name, sender id, status flag, error text and a string-keyed map of Any
 * values; the Bytes getters return the raw UTF-8 form of the string fields.
 */
package com.zoho.onprem.fw.update.installer.grpc.io;

import java.util.Map;

public interface UpgradeResponseOrBuilder extends
    com.google.protobuf.MessageOrBuilder {

  String getServiceName();
  com.google.protobuf.ByteString
      getServiceNameBytes();

  long getSenderId();

  boolean getStatus();

  String getErrMsg();
  com.google.protobuf.ByteString
      getErrMsgBytes();

  int getRespBodyCount();
  boolean containsRespBody(
      String key);
  /**
   * Older accessor for the same map that getRespBodyMap returns.
   */
  @Deprecated
  Map<String, com.google.protobuf.Any>
  getRespBody();
  Map<String, com.google.protobuf.Any>
  getRespBodyMap();
com.google.protobuf.Any getRespBodyOrDefault(
      String key,
com.google.protobuf.Any defaultValue);
  com.google.protobuf.Any getRespBodyOrThrow(
      String key);
}
