package com.zoho.onprem.agent.util;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.onprem.agent.errorcode.AgentException;
import com.zoho.onprem.agent.errorcode.AgentRuntimeException;
import com.zoho.onprem.agent.tasks.TaskMarshaller;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Packs request and response values for the agent's gRPC messages. A value travels Java-serialized
 * in an Any under the same type URL as fw/pc's GrpcUtil, so either side can unpack what the other
 * packed.
 */
public class GrpcUtil {

    private static final Logger LOGGER = Logger.getLogger(GrpcUtil.class.getName());
    private static final TaskMarshaller TASK_MARSHALLER = TaskMarshaller.getInstance();
    private static final String TYPE_URL = "type.googleapis.com/TaskMarshaller";

    public static Any packAsAny(Object object) {
        return Any.newBuilder().setTypeUrl(TYPE_URL)
                .setValue(ByteString.copyFrom(TASK_MARSHALLER.serialize(object))).build();
    }

    public static Map<String, Any> packAsAny(Map<String, Object> map) {
        Map<String, Any> packed = new HashMap<>();
        map.forEach((key, value) -> packed.put(key, packAsAny(value)));
        return packed;
    }

    /**
     * Packed as its decimal String: callers unpack it as String (e.g. EXIT_VALUE "0").
     */
    public static Any packAsInteger(Integer value) {
        return packAsAny(String.valueOf(value));
    }

    /**
     * The value must have been packed here and be an instance of type: a foreign type URL throws
     * GRPC_REQUEST_BODY_UNPACK_FAILED, another type GRPC_UNPACK_INVALID_OBJECT_INSTANCE, anything
     * else (a missing value, unreadable bytes) GRPC_UNPACK_ERROR.
     */
    public static <T> T unpackAny(Any any, Class<T> type) {
        try {
            if (!TYPE_URL.equals(any.getTypeUrl())) {
                throw AgentErrorCodes.GRPC_REQUEST_BODY_UNPACK_FAILED.getRuntimeError("Type URL mismatch, required : " + TYPE_URL + ", found : " + any.getTypeUrl());
            }
            return TASK_MARSHALLER.deSerialize(any.getValue().toByteArray(), type);
        } catch (AgentRuntimeException ex) {
            throw ex;
        } catch (AgentException ex) {
            throw AgentErrorCodes.GRPC_UNPACK_INVALID_OBJECT_INSTANCE.getRuntimeError(ex, "Packed value is not a " + type.getName());
        } catch (Exception ex) {
            throw AgentErrorCodes.GRPC_UNPACK_ERROR.getRuntimeError(ex, "Unable to unpack the value as " + type.getName());
        }
    }

    /**
     * Every value unpacked as type; any failure throws GRPC_MAP_UNPACK_ERROR naming the key.
     */
    public static <T> Map<String, T> unpackMapOfAnyObject(Map<String, Any> map, Class<T> type) {
        Map<String, T> unpacked = new HashMap<>();
        map.forEach((key, value) -> {
            try {
                unpacked.put(key, unpackAny(value, type));
            } catch (AgentRuntimeException ex) {
                throw AgentErrorCodes.GRPC_MAP_UNPACK_ERROR.getRuntimeError(ex, "Unable to unpack the value of key " + key);
            }
        });
        return unpacked;
    }

    /**
     * True when the agent behind the channel answers PING_PROCESSOR with PING_STATUS true; any
     * failure gives false.
     */
    public static boolean isGrpcActive(GrpcChannel grpcChannel) {
        try {
            AgentResponse response = AgentReqDispatcher.getInstance().sendReq(grpcChannel, "PING_PROCESSOR");
            return Boolean.TRUE.equals(unpackAny(response.getRespBodyOrThrow("PING_STATUS"), Boolean.class));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[AGENT] Agent not reachable over channel {0} : {1}", new Object[]{grpcChannel.channelName(), ex.getMessage()});
            return false;
        }
    }

    private GrpcUtil() {
    }
}
