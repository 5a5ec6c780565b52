package com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io;

import com.google.protobuf.AnyProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class PCDefaultService {

    static final Descriptors.Descriptor internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_ReqBodyEntry_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_ReqBodyEntry_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_RespBodyEntry_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_RespBodyEntry_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    private PCDefaultService() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        String[] descriptorData = {"\n\u0015default_service.proto\u0012Bcom.zoho.onprem.fw.pc.core.components.grpc.server.service.protobuf\u001a\u0019google/protobuf/any.proto\"\u00e5\u0001\n\tPCRequest\u0012\u0013\n\u000bserviceName\u0018\u0001 \u0001(\t\u0012\u0010\n\bsenderId\u0018\u0002 \u0001(\u0003\u0012k\n\u0007reqBody\u0018\u0003 \u0003(\u000b2Z.com.zoho.onprem.fw.pc.core.components.grpc.server.service.protobuf.PCRequest.ReqBodyEntry\u001aD\n\fReqBodyEntry\u0012\u000b\n\u0003key\u0018\u0001 \u0001(\t\u0012#\n\u0005value\u0018\u0002 \u0001(\u000b2\u0014.google.protobuf.Any:\u00028\u0001\"\u00ea\u0001\n\nPCResponse\u0012\u0013\n\u000bserviceName\u0018\u0001 \u0001(\t\u0012\u0010\n\bsenderId\u0018\u0002 \u0001(\u0003\u0012n\n\brespBody\u0018\u0003 \u0003(\u000b2\\.com.zoho.onprem.fw.pc.core.components.grpc.server.service.protobuf.PCResponse.RespBodyEntry\u001aE\n\rRespBodyEntry\u0012\u000b\n\u0003key\u0018\u0001 \u0001(\t\u0012#\n\u0005value\u0018\u0002 \u0001(\u000b2\u0014.google.protobuf.Any:\u00028\u00012\u00bf\u0001\n\u0010PCDefaultService\u0012\u00aa\u0001\n\tonMessage\u0012M.com.zoho.onprem.fw.pc.core.components.grpc.server.service.protobuf.PCRequest\u001aN.com.zoho.onprem.fw.pc.core.components.grpc.server.service.protobuf.PCResponseB\u0002P\u0001b\u0006proto3"};
        PCDefaultService.descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{
                AnyProto.getDescriptor()
        });
        internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_descriptor, new String[]{
                "ServiceName", "SenderId", "ReqBody"});
        internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_ReqBodyEntry_descriptor =
                internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_descriptor.getNestedTypes().get(0);
        internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_ReqBodyEntry_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCRequest_ReqBodyEntry_descriptor, new String[]{
                "Key", "Value"});
        internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_descriptor, new String[]{
                "ServiceName", "SenderId", "RespBody"});
        internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_RespBodyEntry_descriptor =
                internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_descriptor.getNestedTypes().get(0);
        internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_RespBodyEntry_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(internal_static_com_zoho_onprem_fw_pc_core_components_grpc_server_service_protobuf_PCResponse_RespBodyEntry_descriptor, new String[]{
                "Key", "Value"});
        AnyProto.getDescriptor();
    }
}
