/*
 * Builds the protobuf file descriptor for the broadcast messages once, at class load, and caches a
 * descriptor and a reflection accessor table for each message type. The static block parses the
 * embedded serialized descriptor with the Any descriptor as its only dependency. It then looks up
 * the message types by index and wraps each one in a FieldAccessorTable. Generated message classes
 * read these package-private fields, so the static block must finish before any of them use
 * reflection; getDescriptor returns the same cached file descriptor.
 */
package com.zoho.onprem.fw.pc.core.communication.broadcast.grpc.io;

public final class BroadcastService {
  private BroadcastService() {}

  /**
   * No extensions are declared, so registering into a lite registry adds nothing.
   */
  public static void registerAllExtensions(
          com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Delegates to the lite overload, so this overload also leaves the registry unchanged.
   */
  public static void registerAllExtensions(
          com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
            (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Descriptor of the first top-level message type, whose accessor table below names
   * BroadcastName, ChannelName, SenderId and Message.
   */
  static final com.google.protobuf.Descriptors.Descriptor
          INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_MESSAGE_DESCRIPTOR;
  static final
  com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
          INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_MESSAGE_FIELD_ACCESSOR_TABLE;
  static final com.google.protobuf.Descriptors.Descriptor
          INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_DESCRIPTOR;
  static final
  com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
          INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_FIELD_ACCESSOR_TABLE;
  /**
   * Descriptor of the first type nested inside the second message, with Key and Value fields.
   */
  static final com.google.protobuf.Descriptors.Descriptor
          INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_RESP_BODY_ENTRY_DESCRIPTOR;
  static final
  com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
          INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_RESP_BODY_ENTRY_FIELD_ACCESSOR_TABLE;

  public static com.google.protobuf.Descriptors.FileDescriptor
  getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned once, in the static initialiser, and not reassigned afterwards.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
          descriptor;
  static {
    // Serialized descriptor bytes split into string pieces; internalBuildGeneratedFileFrom joins
    // and parses them, so a hand edit to any piece breaks class loading.
    String[] descriptorData = {
            "\n\027broadcast_service.proto\022:com.zoho.onpre" +
                    "m.fw.pc.core.communication.broadcast.grp" +
                    "c.io\032\031google/protobuf/any.proto\"\215\001\n\020Broa" +
                    "dcastMessage\022\025\n\rbroadcastName\030\001 \001(\t\022\023\n\013c" +
                    "hannelName\030\002 \001(\t\022&\n\010senderId\030\003 \001(\0132\024.goog" +
                    "le.protobuf.Any\022%\n\007message\030\004 \001(\0132\024.googl" +
                    "e.protobuf.Any\"\311\001\n\021BroadcastResponse\022m\n\010" +
                    "respBody\030\003 \003(\0132[.com.zoho.onprem.fw.pc.c" +
                    "ore.communication.broadcast.grpc.io.Broa" +
                    "dcastResponse.RespBodyEntry\032E\n\rRespBodyE" +
                    "ntry\022\013\n\003key\030\001 \001(\t\022#\n\005value\030\002 \001(\0132\024.google" +
                    ".protobuf.Any:\0028\0012\277\001\n\022PCBroadcastService\022" +
                    "\250\001\n\tbroadcast\022L.com.zoho.onprem.fw.pc.cor" +
                    "e.communication.broadcast.grpc.io.Broadc" +
                    "astMessage\032M.com.zoho.onprem.fw.pc.core." +
                    "communication.broadcast.grpc.io.Broadcas" +
                    "tResponseB\002P\001b\006proto3"
    };
    // The Any descriptor must be listed because the messages refer to that type; without it,
    // building the descriptor fails at class load.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                    new com.google.protobuf.Descriptors.FileDescriptor[] {
                            com.google.protobuf.AnyProto.getDescriptor(),
                    });
    // Indexes 0 and 1 follow the order in which the top-level messages are declared in the
    // descriptor; reordering them there would bind the wrong descriptor here.
    INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_MESSAGE_DESCRIPTOR =
            getDescriptor().getMessageTypes().get(0);
    // The names map in order onto the message's fields, and the generated class uses them to find
    // its accessors by reflection.
    INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_MESSAGE_FIELD_ACCESSOR_TABLE = new
            com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
            INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_MESSAGE_DESCRIPTOR,
            new String[] { "BroadcastName", "ChannelName", "SenderId", "Message", });
    INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_DESCRIPTOR =
            getDescriptor().getMessageTypes().get(1);
    INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_FIELD_ACCESSOR_TABLE = new
            com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
            INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_DESCRIPTOR,
            new String[] { "RespBody", });
    // The entry type is taken from its parent's nested types, not from the file's top-level list.
    INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_RESP_BODY_ENTRY_DESCRIPTOR =
            INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_DESCRIPTOR.getNestedTypes().get(0);
    INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_RESP_BODY_ENTRY_FIELD_ACCESSOR_TABLE = new
            com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
            INTERNAL_STATIC_COM_ZOHO_ONPREM_FW_PC_CORE_COMMUNICATION_BROADCAST_GRPC_IO_BROADCAST_RESPONSE_RESP_BODY_ENTRY_DESCRIPTOR,
            new String[] { "Key", "Value", });
    // The returned value is discarded; the call only makes sure the Any descriptor class has been
    // initialised.
    com.google.protobuf.AnyProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
