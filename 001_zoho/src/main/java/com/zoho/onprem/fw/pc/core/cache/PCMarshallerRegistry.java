/*
 * Keeps one BinaryMarshaller per class in a static concurrent map; registration keeps the first
 * marshaller for a class, and lookups either return null or throw when none is registered.
 * registerEncryptedMarshaller builds a Java-serialization marshaller wrapped in AES-256 encryption
 * before registering it the same way.
 */
package com.zoho.onprem.fw.pc.core.cache;

import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.toolkit.commons.crypto.EnDecrypt;
import com.zoho.toolkit.marshaller.BinaryMarshaller;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class PCMarshallerRegistry {

    private static final Logger LOGGER = Logger.getLogger(PCMarshallerRegistry.class.getName());

    private static final Map<Class<?>, BinaryMarshaller<?>> MARSHALLER_MAP = new ConcurrentHashMap<>();

    public static void registerMarshaller(@Nonnull Class<?> clazz, @Nonnull BinaryMarshaller<?> binaryMarshaller) {
        // A second registration for the same class is logged as a warning and dropped, so the
        // first marshaller stays in place.
        if (MARSHALLER_MAP.containsKey(clazz)) {
            LOGGER.log(Level.WARNING, "Marshaller already registered for class type {0}", clazz.getName());
        } else {
            MARSHALLER_MAP.put(clazz, binaryMarshaller);
            LOGGER.log(Level.INFO, "Marshaller registered successfully for class type {0}", clazz.getName());
        }
    }

    public static <T extends Serializable> void registerEncryptedMarshaller(@Nonnull Class<T> clazz) {
        // The Serializable bound is needed because this inner marshaller uses Java serialization;
        // PCEnDecryptUtil supplies the cipher that wraps it.
        BinaryMarshaller<T> actualMarshaller = BinaryMarshaller.javaSerializationMarshaller();
        EnDecrypt enDecrypt = PCEnDecryptUtil.getAes256EnDecrypt();
        BinaryMarshaller<T> marshaller = BinaryMarshaller.withEncryption(actualMarshaller, enDecrypt);
        registerMarshaller(clazz, marshaller);
    }

    public static <T> BinaryMarshaller<T> getMarshallerOrThrow(@Nonnull Class<T> clazz) {
        BinaryMarshaller<T> marshaller = (BinaryMarshaller<T>) MARSHALLER_MAP.get(clazz);
        // A missing entry leaves marshaller null, which tryGet turns into an empty result so
        // orElseThrow raises the not-initialised error.
        return NullSafeExecutor.tryGet(marshaller, Function.identity())
                .orElseThrow(() -> PCCommonErrorCodes.MARSHALLER_NOT_YET_INITIALISED.getRuntimeError("Marshaller has not been initialized yet"));
    }

    /**
     * Returns null when no marshaller is registered, leaving the check to the caller.
     */
    public static <T> BinaryMarshaller<T> getMarshaller(@Nonnull Class<T> clazz) {
        return (BinaryMarshaller<T>) MARSHALLER_MAP.get(clazz);
    }
}
