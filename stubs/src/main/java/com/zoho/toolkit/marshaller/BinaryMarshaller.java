// Stand-in for the outside toolkit's binary marshaller (com.zoho.toolkit.marshaller.BinaryMarshaller): objects to
// bytes and back with Java serialization.
package com.zoho.toolkit.marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class BinaryMarshaller {

    private static final BinaryMarshaller JAVA_SERIALIZATION = new BinaryMarshaller();

    public static BinaryMarshaller javaSerializationMarshaller() {
        return JAVA_SERIALIZATION;
    }

    /**
     * An object that cannot be serialized throws UncheckedIOException.
     */
    public byte[] toBytes(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeToStream(object, bytes);
        return bytes.toByteArray();
    }

    public void writeToStream(Object object, OutputStream out) {
        try {
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(object);
            objectOut.flush();
        } catch (IOException ex) {
            throw new UncheckedIOException("Unable to serialize " + object.getClass().getName(), ex);
        }
    }

    /**
     * Bytes that are no serialized object, or name a class not on the classpath, throw IllegalArgumentException.
     */
    public Object parseBytes(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new IllegalArgumentException("Unable to deserialize the given bytes", ex);
        }
    }

    private BinaryMarshaller() {
    }
}
