// Stand-in for the outside toolkit's AES-256 encrypt/decrypt (com.zoho.toolkit.commons.crypto.AES256EnDecrypt):
// AES-256-GCM, a random 12-byte IV before each ciphertext; the key is Base64 in the file named by the system property
// "crypto.key.file" (default <server.home>/conf/PC/crypto.key), made on first use when missing.
package com.zoho.toolkit.commons.crypto;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256EnDecrypt implements EnDecrypt {

    private static final SecureRandom RANDOM = new SecureRandom();
    private final SecretKeySpec key;

    public AES256EnDecrypt() throws Exception {
        this.key = new SecretKeySpec(loadKey(), "AES");
    }

    private static synchronized byte[] loadKey() throws Exception {
        String file = System.getProperty("crypto.key.file");
        Path path = file != null ? Paths.get(file) : Paths.get(System.getProperty("server.home", "."), "conf", "PC", "crypto.key");
        if (!Files.exists(path)) {
            byte[] fresh = new byte[32];
            RANDOM.nextBytes(fresh);
            Files.createDirectories(path.toAbsolutePath().getParent());
            Files.write(path, Base64.getEncoder().encode(fresh));
        }
        byte[] bytes = Base64.getDecoder().decode(new String(Files.readAllBytes(path), StandardCharsets.US_ASCII).trim());
        if (bytes.length != 32) {
            throw new IllegalStateException("The key in " + path + " is not 256 bits");
        }
        return bytes;
    }

    @Override
    public byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        return cipher.doFinal(data, 12, data.length - 12);
    }

    @Override
    public String encrypt(String plain) throws Exception {
        return Base64.getEncoder().encodeToString(encrypt(plain.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public String decrypt(String cipher) throws Exception {
        return new String(decrypt(Base64.getDecoder().decode(cipher)), StandardCharsets.UTF_8);
    }
}
