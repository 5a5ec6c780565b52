/*
 * Answers requests sent to the ZROP_CONTROLLER_SERVICE processor. The request's action entry is
 * unpacked as a string. Only getDefaultRedisNodeId gets a real answer: the default Redis node's
 * id, packed under nodeId. Any other action gets the empty default response.
 */
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.pc.core.communication.clientserver.RequestProcessor;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.redis.PCRedisAPI;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;

import java.util.Optional;

class GrpcRequestProcessor implements RequestProcessor<PCRequest, PCResponse> {

    private static final GrpcRequestProcessor INSTANCE = new GrpcRequestProcessor();

    @Override
    public PCResponse processRequest(PCRequest request) {
        String action = GrpcUtil.unpackAny(request.getReqBodyOrThrow("action"), String.class);
        if(action.equals("getDefaultRedisNodeId")) {
            // If no default Redis node exists, control falls through to the empty default
            // response. A caller then gets the same reply as for an unknown action.
            Optional<RedisNode> optional = PCRedisAPI.INSTANCE().getDefaultNode();
            if(optional.isPresent()) {
                RedisNode redisNode = optional.get();
                return PCResponse.newBuilder().putRespBody("nodeId", GrpcUtil.packAsAny(redisNode.getId())).build();
            }
        }
        return PCResponse.getDefaultInstance();
    }

    private GrpcRequestProcessor() {
    }

    public static GrpcRequestProcessor INSTANCE() {
        return INSTANCE;
    }
}
