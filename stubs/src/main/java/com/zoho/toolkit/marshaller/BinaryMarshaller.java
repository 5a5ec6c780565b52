// Stand-in for the outside toolkit's binary marshaller (com.zoho.toolkit.marshaller.BinaryMarshaller): objects to
// bytes and back with Java serialization; byte arrays as they are; any marshaller wrapped in an encryption.
package com.zoho.toolkit.marshaller;

import com.zoho.toolkit.commons.crypto.EnDecrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class BinaryMarshaller<T> {

    private static final BinaryMarshaller<Object> JAVA_SERIALIZATION = new BinaryMarshaller<>();

    private static final BinaryMarshaller<byte[]> BYTE_ARRAY = new BinaryMarshaller<>() {
        @Override
        public byte[] toBytes(byte[] object) {
            return object;
        }

        @Override
        public byte[] parseBytes(byte[] bytes) {
            return bytes;
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> BinaryMarshaller<T> javaSerializationMarshaller() {
        return (BinaryMarshaller<T>) JAVA_SERIALIZATION;
    }

    public static BinaryMarshaller<byte[]> byteArrayMarshaller() {
        return BYTE_ARRAY;
    }

    /**
     * The delegate's bytes, encrypted on the way out and decrypted on the way in; a failing cipher throws
     * IllegalStateException.
     */
    public static <T> BinaryMarshaller<T> withEncryption(BinaryMarshaller<T> delegate, EnDecrypt enDecrypt) {
        return new BinaryMarshaller<>() {
            @Override
            public byte[] toBytes(T object) {
                try {
                    return enDecrypt.encrypt(delegate.toBytes(object));
                } catch (Exception ex) {
                    throw new IllegalStateException("Unable to encrypt", ex);
                }
            }

            @Override
            public T parseBytes(byte[] bytes) {
                try {
                    return delegate.parseBytes(enDecrypt.decrypt(bytes));
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new IllegalStateException("Unable to decrypt", ex);
                }
            }
        };
    }

    /**
     * An object that cannot be serialized throws UncheckedIOException.
     */
    public byte[] toBytes(T object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeToStream(object, bytes);
        return bytes.toByteArray();
    }

    public void writeToStream(T object, OutputStream out) {
        try {
            if (this == JAVA_SERIALIZATION) {
                ObjectOutputStream objectOut = new ObjectOutputStream(out);
                objectOut.writeObject(object);
                objectOut.flush();
            } else {
                out.write(toBytes(object));
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Unable to serialize " + object.getClass().getName(), ex);
        }
    }

    /**
     * Bytes that are no serialized object, or name a class not on the classpath, throw IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public T parseBytes(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new IllegalArgumentException("Unable to deserialize the given bytes", ex);
        }
    }

    protected BinaryMarshaller() {
    }
}
