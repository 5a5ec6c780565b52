/*
 * Exposes two shared crypto objects: the CryptoEncryptAgent singleton as the default agent, and
 * one AES256 EnDecrypt that EnDecryptUtil builds from a class name when this class initializes.
 */
package com.zoho.onprem.fw.pc.common.ear;

import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.onprem.fw.pc.common.ear.crypto.CryptoEncryptAgent;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.commons.crypto.EnDecrypt;

/**
 * Utility class providing the default encrypt agent and the AES256 EnDecrypt instance
 */
public class PCEnDecryptUtil {

    /**
     * This is created once, when the class loads, and every call to getAes256EnDecrypt returns
     * this same object.
     */
    private static final EnDecrypt AES256_ENDECRYPT = CodeBlockExecutor.getWithUncheckedException(() -> {
        return EnDecryptUtil.newEnDecryptInstance("com.zoho.toolkit.commons.crypto.AES256EnDecrypt");
    });

    public static PCEncryptAgent getDefaultInstance() {
        return CryptoEncryptAgent.getINSTANCE();
    }

    public static EnDecrypt getAes256EnDecrypt() {
        return AES256_ENDECRYPT;
    }
}
