package com.zoho.onprem.agent.communication.grpc.io;

import com.google.protobuf.AnyProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class AgentDefaultServiceOuterClass {
    static final Descriptors.Descriptor internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_ReqBodyEntry_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_ReqBodyEntry_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_RespBodyEntry_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_RespBodyEntry_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
                "\n\u001bagent_default_service.proto\u0012+" +
                        "com.zoho.onprem.agent.communication.grpc.io\u001a" +
                        "\u0019google/protobuf/any.proto\"\u00d4\u0001\n\f" +
                        "AgentRequest\u0012\u0013\n" +
                        "\u000bserviceName\u0018\u0001" +
                        " \u0001(\t\u0012\u0010\n" +
                        "\bsenderId\u0018\u0002" +
                        " \u0001(\u0003\u0012W\n" +
                        "\u0007reqBody\u0018\u0003" +
                        " \u0003(\u000b2F.com.zoho.onprem.agent.communication.grpc.io.AgentRequest.ReqBodyEntry\u001aD\n" +
                        "\fReqBodyEntry\u0012\u000b\n" +
                        "\u0003key\u0018\u0001" +
                        " \u0001(\t\u0012#\n" +
                        "\u0005value\u0018\u0002" +
                        " \u0001(\u000b2\u0014.google.protobuf.Any:\u00028\u0001\"\u00d9\u0001\n\r" +
                        "AgentResponse\u0012\u0013\n" +
                        "\u000bserviceName\u0018\u0001" +
                        " \u0001(\t\u0012\u0010\n" +
                        "\bsenderId\u0018\u0002" +
                        " \u0001(\u0003\u0012Z\n" +
                        "\brespBody\u0018\u0003" +
                        " \u0003(\u000b2H.com.zoho.onprem.agent.communication.grpc.io.AgentResponse.RespBodyEntry\u001aE\n\r" +
                        "RespBodyEntry\u0012\u000b\n" +
                        "\u0003key\u0018\u0001" +
                        " \u0001(\t\u0012#\n" +
                        "\u0005value\u0018\u0002" +
                        " \u0001(\u000b2\u0014.google.protobuf.Any:\u00028\u00012\u009a\u0001\n\u0013AgentDefaultService\u0012\u0082\u0001\n" +
                        "\tonMessage\u00129.com.zoho.onprem.agent.communication.grpc.io.AgentRequest\u001a:.com.zoho.onprem.agent.communication.grpc.io.AgentResponseB\u0002P\u0001b\u0006proto3"
        };
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                        AnyProto.getDescriptor(),
                });
        internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_descriptor,
                new String[]{"ServiceName", "SenderId", "ReqBody",});
        internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_ReqBodyEntry_descriptor = internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_descriptor.getNestedTypes().get(0);
        internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_ReqBodyEntry_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentRequest_ReqBodyEntry_descriptor,
                new String[]{"Key", "Value",});
        internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_descriptor,
                new String[]{"ServiceName", "SenderId", "RespBody",});
        internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_RespBodyEntry_descriptor = internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_descriptor.getNestedTypes().get(0);
        internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_RespBodyEntry_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
                internal_static_com_zoho_onprem_agent_communication_grpc_io_AgentResponse_RespBodyEntry_descriptor,
                new String[]{"Key", "Value",});
        AnyProto.getDescriptor();
    }

    private AgentDefaultServiceOuterClass() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
