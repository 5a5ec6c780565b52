/*
 * Turns any object into a protobuf Any and back, for carrying it in gRPC messages. packAsAny
 * serializes the object with the shared TaskMarshaller and tags the bytes with a fixed type URL.
 * unpackAny checks that tag before deserializing into the requested class.
 */
package com.zoho.onprem.fw.pc.core.components.grpc.util;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.zoho.onprem.agent.tasks.TaskMarshaller;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;

import java.util.logging.Logger;

public class GrpcUtil {

  private static final TaskMarshaller TASK_MARSHALLER = TaskMarshaller.getInstance();

  private static final Logger LOGGER = Logger.getLogger(GrpcUtil.class.getName());

  /**
   * Shared marker that packAsAny writes and unpackAny requires, so only payloads packed here
   * unpack.
   */
  private static final String TYPE_URL = "type.googleapis.com/TaskMarshaller";

  public static Any packAsAny(final Object object) {
    return Any.newBuilder().setTypeUrl(TYPE_URL)
        .setValue(ByteString.copyFrom(TASK_MARSHALLER.serialize(object))).build();
  }
  
  public static <V> V unpackAny(final Any object, final Class<V> classz) {
    V result = null;
    try {
      if(!object.getTypeUrl().equals(TYPE_URL)) {
        throw AppErrorCodes.GRPC_REQUEST_BODY_UNPACK_FAILED.getRuntimeError("GRPC "
            + "Any Object's Type url mismatch, required Type URL : " + TYPE_URL);
      }
      // The cast is unchecked; the marshaller is given classz to build the right type.
      result = (V) TASK_MARSHALLER.deSerialize(object.getValue().toByteArray(), classz);
    }catch(Exception exception) {
      // Every failure in the try, including a type URL mismatch or a null Any, ends up as this
      // same error naming the target class.
      throw AppErrorCodes.GRPC_REQUEST_BODY_UNPACK_FAILED.getRuntimeError("Error unpacking GRPC Body to class : "+classz.getName());
    }
    return result;    
  }

}
