/*
 * Creates SSH RSA key pairs with JSch, keeps them in KMSAgentKeyManagement and reads them back by
 * key id. Generation writes the private key and the public key line with the caller's comment into
 * memory, Base64-encodes both and stores them under the type "SSH_RSA_" plus the size; one
 * overload always uses 4096 bits, the other takes the size. The getters ask storage for the family
 * "SSH_RSA" with no size suffix, and each wraps failures in its own error code.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KMSAgentKeyStoreSSHRSA {
    private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStoreSSHRSA.class.getName());

    /**
     * Uses a fixed 4096-bit size; a storage id of 0 throws AKK14 inside the try, so it and every
     * other failure surface as AKK13.
     */
    public static long generateSSHRSAKeyPair(String comment) throws Exception {
        long keyId = -1;
        int keysize = 4096;
        try {
            ByteArrayOutputStream privatekeyStream = new ByteArrayOutputStream();
            ByteArrayOutputStream publickeyStream = new ByteArrayOutputStream();

            JSch jsch = new JSch();
            KeyPair sshRSAKeyPair = KeyPair.genKeyPair(jsch, KeyPair.RSA, keysize);
            sshRSAKeyPair.writePrivateKey(privatekeyStream);
            // The comment is appended to the public key line, as in an OpenSSH public key file.
            sshRSAKeyPair.writePublicKey(publickeyStream, comment);

            keyId = KMSAgentKeyManagement.storeKeyPair(Base64.getEncoder().encodeToString(privatekeyStream.toByteArray()), Base64.getEncoder().encodeToString(publickeyStream.toByteArray()), "SSH_RSA_" + keysize, null);
            if (keyId == 0) {
                LOGGER.log(Level.SEVERE, "KMS Agent KeyStore SSHRSA:::Failed to store SSHRSA Keypair:::");
                throw new EARException(EARErrorCode.AKK14);
            }

            LOGGER.log(Level.INFO, "KMS Agent KeyStore SSHRSA:::SSHRSA Keypair generated and stored successfully:::");
            return keyId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore SSHRSA::::Exception occurred while generating SSHRSA keypair:::", e);
            throw new EARException(EARErrorCode.AKK13);
        }
    }

    /**
     * Same flow with a caller-chosen size, stored for example as "SSH_RSA_2048"; here a storage
     * failure throws AKA19 and every failure surfaces as AKK02, the same codes generateRSAKeyPair
     * uses.
     */
    public static long generateSSHRSAKeyPair(String comment, int keysize) throws Exception {
        long keyId = -1;
        try {
            ByteArrayOutputStream privatekeyStream = new ByteArrayOutputStream();
            ByteArrayOutputStream publickeyStream = new ByteArrayOutputStream();

            JSch jsch = new JSch();
            KeyPair sshRSAKeyPair = KeyPair.genKeyPair(jsch, KeyPair.RSA, keysize);
            sshRSAKeyPair.writePrivateKey(privatekeyStream);
            sshRSAKeyPair.writePublicKey(publickeyStream, comment);

            keyId = KMSAgentKeyManagement.storeKeyPair(Base64.getEncoder().encodeToString(privatekeyStream.toByteArray()), Base64.getEncoder().encodeToString(publickeyStream.toByteArray()), "SSH_RSA_" + keysize, null);
            if (keyId == 0) {
                LOGGER.log(Level.SEVERE, "KMS Agent KeyStore SSHRSA:::Failed to store SSHRSA Keypair:::");
                throw new EARException(EARErrorCode.AKA19);
            }

            LOGGER.log(Level.INFO, "KMS Agent KeyStore SSHRSA:::SSHRSA Keypair generated and stored successfully:::");
            return keyId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore SSHRSA::::Exception occurred while generating SSHRSA keypair:::", e);
            throw new EARException(EARErrorCode.AKK02);
        }
    }

    /*
     * ENC SSH-RSA Public Key
     */
    public static String getSSHRSAPublicKey(long keyid) throws Exception {
        try {
            return KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY", "SSH_RSA");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore SSHRSA:::Exception occurred while fetching data:::", e);
            throw new EARException(EARErrorCode.AKK03);
        }
    }

    /*
     * ENC SSH-RSA Private Key
     */
    public static String getSSHRSAPrivateKey(long keyid) throws Exception {
        // Returns the stored private key; fetch failures become AKK10, distinct from the
        // public-key getter's AKK03.
        try {
            return KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PRIVATEKEY", "SSH_RSA");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore SSHRSA:::Exception occurred while fetching data:::", e);
            throw new EARException(EARErrorCode.AKK10);
        }
    }

}
