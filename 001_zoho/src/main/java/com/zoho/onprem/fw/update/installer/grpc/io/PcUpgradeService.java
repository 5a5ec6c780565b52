/*
 * Holds the protobuf descriptors for the upgrade service schema. There is one file descriptor,
 * plus a descriptor and a reflective field accessor table for UpgradeRequest, UpgradeResponse and
 * the key/value entry type of each message's body map. The static block must run in order: it
 * builds the file descriptor first, then reads message types from it by index and entry types from
 * each message, so moving a step earlier would read a field that is still null. The
 * package-private fields expose these to other classes in the package.
 */
package com.zoho.onprem.fw.update.installer.grpc.io;

import com.google.protobuf.AnyProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class PcUpgradeService {
    /**
     * Each field is assigned once in the static block below and never changes afterwards.
     */
    static final Descriptors.Descriptor
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_descriptor;
    static final
      GeneratedMessageV3.FieldAccessorTable
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_ReqBodyEntry_descriptor;
    static final
      GeneratedMessageV3.FieldAccessorTable
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_ReqBodyEntry_fieldAccessorTable;
    static final Descriptors.Descriptor
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_descriptor;
    static final
      GeneratedMessageV3.FieldAccessorTable
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_fieldAccessorTable;
    static final Descriptors.Descriptor
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_RespBodyEntry_descriptor;
    static final
      GeneratedMessageV3.FieldAccessorTable
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_RespBodyEntry_fieldAccessorTable;

  /**
   * Returns the file descriptor built in the static block, so the result is non-null once the
   * class has finished initializing.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized schema for the upgrade service, split into concatenated literals. The index
    // lookups and name arrays below rely on it matching them exactly.
    String[] descriptorData = {
      "\n\030pc_upgrade_service.proto\022+com.zoho.on" +
      "prem.fw.update.installer.grpc.io\032\031google" +
      "/protobuf/any.proto\"\330\001\n\016UpgradeRequest\022\023" +
      "\n\013serviceName\030\001 \001(\t\022\020\n\010senderId\030\002 \001(\003\022Y\n" +
      "\007reqBody\030\003 \003(\0132H.com.zoho.onprem.fw.upda" +
      "te.installer.grpc.io.UpgradeRequest.ReqB" +
      "odyEntry\032D\n\014ReqBodyEntry\022\013\n\003key\030\001 \001(\t\022#\n" +
      "\005value\030\002 \001(\0132\024.google.protobuf.Any:\0028\001\"\375\001" +
      "\n\017UpgradeResponse\022\023\n\013serviceName\030\001 \001(\t\022\020" +
      "\n\010senderId\030\002 \001(\003\022\016\n\006status\030\003 \001(\010\022\016\n\006errM" +
      "sg\030\004 \001(\t\022\\\n\010respBody\030\005 \003(\0132J.com.zoho.on" +
      "prem.fw.update.installer.grpc.io.UpgradeResponse.RespBodyEntry\032E\n\rRespBodyEntry\022\013" +
      "\n\003key\030\001 \001(\t\022#\n\005value\030\002 \001(\0132\024.google.proto" +
      "buf.Any:\0028\0012\231\001\n\016UpgradeService\022\206\001\n\tonMess" +
      "age\022;.com.zoho.onprem.fw.update.installe" +
      "r.grpc.io.UpgradeRequest\032<.com.zoho.onpr" +
      "em.fw.update.installer.grpc.io.UpgradeRes" +
      "ponseB\002P\001b\006proto3"
    };
    // Parses the serialized data and links its import of the Any type to AnyProto's descriptor.
    // This array must list dependencies in the same order as the schema's imports.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          AnyProto.getDescriptor(),
        });
    // Index 0 relies on the request message being the first message type in the schema.
    internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names map to accessors such as getServiceName and must follow the descriptor's field
    // order: service name, sender id, then the request body map.
    internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_descriptor,
        new String[] { "ServiceName", "SenderId", "ReqBody", });
    // The body map's key/value entry is the request's only nested type, so it is found at index 0.
    internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_ReqBodyEntry_descriptor =
      internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_descriptor.getNestedTypes().get(0);
    internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_ReqBodyEntry_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeRequest_ReqBodyEntry_descriptor,
        new String[] { "Key", "Value", });
    // The response is the second message type, hence index 1; its table adds status and error
    // message ahead of the response body map.
    internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_descriptor,
        new String[] { "ServiceName", "SenderId", "Status", "ErrMsg", "RespBody", });
    internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_RespBodyEntry_descriptor =
      internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_descriptor.getNestedTypes().get(0);
    internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_RespBodyEntry_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_com_zoho_onprem_fw_update_installer_grpc_io_UpgradeResponse_RespBodyEntry_descriptor,
        new String[] { "Key", "Value", });
    // Touches AnyProto so that the Any descriptor is initialized together with this class.
    AnyProto.getDescriptor();
  }

  /**
   * Only holds static descriptors and is never instantiated.
   */
  private PcUpgradeService() {}
  /**
   * The body is empty, so calling this leaves the registry unchanged.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Casts to the lite overload, since ExtensionRegistry is a subtype of ExtensionRegistryLite, so
   * both overloads have the same effect.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
}
