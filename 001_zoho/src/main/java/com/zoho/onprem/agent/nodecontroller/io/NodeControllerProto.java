/*
 * Holds the protocol buffer file descriptor for the node controller request, response and service,
 * and the reflection tables for those messages. The static block parses the embedded serialized
 * definition, links it to the Any descriptor it depends on, then locates the request message at
 * index 0 and the response at index 1, each with a nested entry type at index 0. It builds a
 * FieldAccessorTable for each from its field names. These tables are package-private statics, so
 * they are set once, when this class initializes.
 */
package com.zoho.onprem.agent.nodecontroller.io;

public final class NodeControllerProto {
  /**
   * Private constructor, since the class holds only static members.
   */
  private NodeControllerProto() {}
  /**
   * Registers nothing; the body is empty.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast selects the Lite overload, so this call reaches the empty method instead of calling
    // itself forever.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_NodeControllerRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_NodeControllerRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_NodeControllerRequest_ReqBodyEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_NodeControllerRequest_ReqBodyEntry_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_NodeControllerResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_NodeControllerResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_NodeControllerResponse_RespBodyEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_NodeControllerResponse_RespBodyEntry_fieldAccessorTable;

  /**
   * Returns the descriptor assigned in the static block, which is set before any caller can reach
   * this method.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized definition split across concatenated literals; it must stay byte-for-byte intact,
    // because the next step parses it and fails on any change.
    String[] descriptorData = {
      "\n\026node_controllers.proto\032\031google/protobuf" +
      "/any.proto\"\223\001\n\025NodeControllerRequest\0224\n\007" +
      "reqBody\030\001 \003(\0132#.NodeControllerRequest.Re" +
      "qBodyEntry\032D\n\014ReqBodyEntry\022\013\n\003key\030\001 \001(\t\022" +
      "#\n\005value\030\002 \001(\0132\024.google.protobuf.Any:\0028\001" +
      "\"\230\001\n\026NodeControllerResponse\0227\n\010respBody\030" +
      "\001 \003(\0132%.NodeControllerResponse.RespBodyE" +
      "ntry\032E\n\rRespBodyEntry\022\013\n\003key\030\001 \001(\t\022#\n\005va" +
      "lue\030\002 \001(\0132\024.google.protobuf.Any:\0028\0012\322\001\n\025" +
      "NodeControllerService\022<\n\tstartNode\022\026.Nod" +
      "eControllerRequest\032\027.NodeControllerRespo" +
      "nse\022;\n\010stopNode\022\026.NodeControllerRequest\032\027" +
      ".NodeControllerResponse\022>\n\013restartNode\022\026" +
      ".NodeControllerRequest\032\027.NodeControllerR" +
      "esponseBF\n\'com.zoho.onprem.agent.nodecon" +
      "troller.ioB\023NodeControllerProtoP\001\242\002\003HLWb" +
      "\006proto3"
    };
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.AnyProto.getDescriptor(),
        });
    // Index 0 depends on message order inside the serialized definition; reordering messages there
    // would break every lookup below.
    internal_static_NodeControllerRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    internal_static_NodeControllerRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_NodeControllerRequest_descriptor,
        new String[] { "ReqBody", });
    internal_static_NodeControllerRequest_ReqBodyEntry_descriptor =
      internal_static_NodeControllerRequest_descriptor.getNestedTypes().get(0);
    internal_static_NodeControllerRequest_ReqBodyEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_NodeControllerRequest_ReqBodyEntry_descriptor,
        new String[] { "Key", "Value", });
    internal_static_NodeControllerResponse_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_NodeControllerResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_NodeControllerResponse_descriptor,
        new String[] { "RespBody", });
    internal_static_NodeControllerResponse_RespBodyEntry_descriptor =
      internal_static_NodeControllerResponse_descriptor.getNestedTypes().get(0);
    internal_static_NodeControllerResponse_RespBodyEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_NodeControllerResponse_RespBodyEntry_descriptor,
        new String[] { "Key", "Value", });
    // Touches the Any descriptor again so that its class is initialized; the return value is
    // ignored.
    com.google.protobuf.AnyProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
