/*
 * Converts objects to and from bytes with Java serialization through one shared instance, refusing
 * non-Serializable input and checking the decoded type.
 */
package com.zoho.onprem.agent.tasks;

import com.zoho.onprem.agent.errorcode.AgentErrorCodes;
import com.zoho.toolkit.marshaller.BinaryMarshaller;

import java.io.Serializable;

public class TaskMarshaller {

    private static final TaskMarshaller INSTANCE = new TaskMarshaller();

    private TaskMarshaller() {
    }

    public static TaskMarshaller getInstance() {
        return INSTANCE;
    }

    public byte[] serialize(Object object) {
        if (object instanceof Serializable) {
            return BinaryMarshaller.javaSerializationMarshaller().toBytes(object);
        } else {
            throw AgentErrorCodes.OBJECT_CANNOT_BE_SERIALIZED.getRuntimeError("Object could not be serialized");
        }
    }

    /**
     * The bytes are fully decoded, loading any classes they name, before the type check runs.
     */
    public <T> T deSerialize(byte[] byteStream, Class<T> tClass) throws Exception {
        Object object = BinaryMarshaller.javaSerializationMarshaller().parseBytes(byteStream);
        // isInstance is false for null, so a stream that decodes to null is rejected as invalid
        // rather than returned.
        if (tClass.isInstance(object)) {
            return tClass.cast(object);
        } else {
            throw AgentErrorCodes.OBJECT_DESERIALIZATION_ERROR.getError("Invalid Task Instance");
        }
    }
}
