package com.zoho.onprem.agent.ear;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the agent's secrets at rest (the access token in pc_global.properties) under a master
 * key kept in its own file: AES-256-GCM, the text being Base64 of a random 12-byte IV followed by
 * the ciphertext.
 */
public class AgentEnDecryptUtil {

    public static final Path MASTER_KEY_FILE_PATH = Paths.get(System.getProperty("server.home"), "conf", "PC", "agent_master.key");

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Writes a new random 256-bit key to keyFile, replacing any key there; the file is readable by
     * its owner only where the file system has POSIX permissions.
     */
    public static void generateMasterKeyFile(Path keyFile) throws GeneralSecurityException, IOException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, RANDOM);
        Files.createDirectories(keyFile.toAbsolutePath().getParent());
        if (keyFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.deleteIfExists(keyFile);
            Files.createFile(keyFile, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        Files.write(keyFile, Base64.getEncoder().encode(generator.generateKey().getEncoded()));
        if (keyFile.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"));
        }
    }

    public static String encrypt(String plainText) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, masterKey(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    }

    /**
     * Text not made by encrypt under the current master key throws (AEADBadTagException,
     * IllegalArgumentException for bad Base64).
     */
    public static String decrypt(String cipherText) throws GeneralSecurityException, IOException {
        byte[] data = Base64.getDecoder().decode(cipherText);
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, masterKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec masterKey() throws IOException {
        return new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(MASTER_KEY_FILE_PATH)), "AES");
    }

    private AgentEnDecryptUtil() {
    }
}
