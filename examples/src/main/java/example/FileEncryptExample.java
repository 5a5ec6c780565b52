/*
 * Encrypts a temporary file through the file agent's streams and reads it back. The first argument
 * picks cloud or standalone mode. main sets up the host, and in cloud mode it makes a refresh
 * token and stops the key server in finally. run writes the plain file, encrypts it under a file
 * id and decrypts it whole and from an offset. In standalone mode it then shows a wrong file id
 * refused. In cloud mode it goes on to encryption by org and under a key of the caller's. range
 * reads the JSON that offset decryption returns.
 */
package example;

import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import kmsserver.KmsServer;

import org.json.JSONObject;

/**
 * File encryption on a file made for the run: encrypted by file id, decrypted whole and from an offset. Argument
 * "standalone" (default: the standalone KMS agent, see ExampleHosts) or "cloud" (the key-server stand-in; there
 * also by org and with a key of the caller's).
 */
public class FileEncryptExample {

    public static void main(String[] args) throws Exception {
        // Only an exact "cloud" selects cloud mode. No argument, or any other value, runs
        // standalone.
        boolean cloud = args.length > 0 && args[0].equals("cloud");
        KmsServer kms = null;
        // Stays null in standalone mode and is passed to every agent call as it is.
        String refreshToken = null;
        try {
            if (cloud) {
                kms = ExampleHosts.cloud();
                refreshToken = kms.newRefreshToken();
                EARAgentConfiguration.setEARRefreshToken(refreshToken);
            } else {
                ExampleHosts.standalone();
            }
            run(FileEncryptAgent.getInstance(), refreshToken, cloud);
        } finally {
            if (kms != null) {
                kms.stop();
            }
        }
    }

    static void run(FileEncryptAgent agent, String refreshToken, boolean cloud) throws Exception {
        System.out.println("agent: " + agent.getClass().getSimpleName());
        Path plain = Files.createTempFile("statement", ".txt");
        // Each line is 39 bytes, so 50 lines make 1950 bytes and offset 1000 falls inside the
        // text.
        Files.writeString(plain, "Statement of account, line after line.\n".repeat(50));
        Path sealed = Files.createTempFile("statement", ".enc");
        String fileId = "statement-" + System.currentTimeMillis();
        // The try block closes the encrypting stream before the sealed file is read back.
        try (OutputStream out = agent.getEncryptOutputStream(fileId, Files.newOutputStream(sealed), false, refreshToken)) {
            Files.copy(plain, out);
        }
        byte[] encrypted = Files.readAllBytes(sealed);
        // Building the header string needs at least 8 encrypted bytes. The first 8 are shown as
        // ASCII.
        System.out.println(plain + " (" + Files.size(plain) + " bytes) -> " + sealed + " (" + encrypted.length + " bytes), header "
                + new String(encrypted, 0, 8, StandardCharsets.US_ASCII) + ", prefix size " + agent.getPrefixSize(new ByteArrayInputStream(encrypted)));
        try (InputStream in = agent.getDecryptInputStream(fileId, Files.newInputStream(sealed), false, refreshToken)) {
            System.out.println("decrypted whole: same as the file " + Arrays.equals(Files.readAllBytes(plain), in.readAllBytes()));
        }
        try (InputStream file = Files.newInputStream(sealed)) {
            System.out.println("from offset 1000: " + range(agent.getDecryptInputStream(fileId, file, false, 1000L, refreshToken)));
        }
        if (!cloud) {
            try (InputStream file = Files.newInputStream(sealed)) {
                // "another-file" differs from the id the file was sealed under, so the agent
                // throws and the error code is printed.
                agent.getDecryptInputStream("another-file", file, false, refreshToken);
            } catch (EARException e) {
                System.out.println("the header names another file: " + e.getErrorCode());
            }
            return;
        }
        long orgId = 4242;
        ByteArrayOutputStream byOrg = new ByteArrayOutputStream();
        try (OutputStream out = agent.getEncryptOutputStream(orgId, byOrg, false, refreshToken)) {
            Files.copy(plain, out);
        }
        // The kms id is read from a window of the org ciphertext: 100 bytes starting at byte 20.
        System.out.println("by org " + orgId + ": kms id " + agent.getKmsId(new ByteArrayInputStream(byOrg.toByteArray(), 20, 100)) + ", from offset 1000: "
                + range(agent.getDecryptInputStream(orgId, new ByteArrayInputStream(byOrg.toByteArray()), false, 1000L, refreshToken)));
        byte[] keyBytes = new byte[32];
        new SecureRandom().nextBytes(keyBytes);
        String key = Base64.getEncoder().encodeToString(keyBytes);
        byte[] withKey;
        // Reading this stream pulls plaintext from the file and yields ciphertext, so readAllBytes
        // collects the whole encrypted form.
        try (InputStream file = Files.newInputStream(plain); InputStream in = agent.getEncryptInputStream(key, file)) {
            withKey = in.readAllBytes();
        }
        System.out.println("with the caller's key: " + withKey.length + " bytes, decrypted same as the file "
                + Arrays.equals(Files.readAllBytes(plain), agent.getDecryptInputStream(key, new ByteArrayInputStream(withKey), false).readAllBytes()));
        try (InputStream file = Files.newInputStream(plain)) {
            // The plain file is given as ciphertext, and the agent refuses it with an
            // EARException.
            agent.getDecryptInputStream(key, file, false);
        } catch (EARException e) {
            System.out.println("the plain file has no IV header: " + e.getErrorCode());
        }
    }

    /** An offset read: the stream less the GCM tag when dotrim is set, its first line shown. */
    private static String range(JSONObject range) throws Exception {
        byte[] bytes;
        try (InputStream in = (InputStream) range.get("inputstream")) {
            bytes = in.readAllBytes();
        }
        // When dotrim is set, the last 16 bytes (the AES-GCM tag length) are dropped. For example,
        // 966 bytes read keep 950.
        int length = range.getBoolean("dotrim") ? bytes.length - 16 : bytes.length;
        String text = new String(bytes, 0, length, StandardCharsets.UTF_8);
        // If no newline is found, indexOf gives -1 and substring throws. With 39-byte lines, any
        // 39 bytes of this text hold a newline.
        return length + " bytes, starting \"" + text.substring(0, text.indexOf('\n')) + "\"";
    }
}
