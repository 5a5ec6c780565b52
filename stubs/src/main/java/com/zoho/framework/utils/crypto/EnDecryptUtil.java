// Stand-in for the outside framework's encrypt/decrypt factory (com.zoho.framework.utils.crypto.EnDecryptUtil):
// an EnDecrypt of the named class, made by its default constructor.
package com.zoho.framework.utils.crypto;

import com.zoho.toolkit.commons.crypto.EnDecrypt;

public final class EnDecryptUtil {

    private EnDecryptUtil() {
    }

    public static EnDecrypt newEnDecryptInstance(String className) throws Exception {
        return (EnDecrypt) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
