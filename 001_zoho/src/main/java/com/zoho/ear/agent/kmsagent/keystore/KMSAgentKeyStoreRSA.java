/*
 * Manages RSA key pairs kept by KMSAgentKeyManagement. It creates and stores a pair, then reloads
 * the stored Base64 PKCS#8 private key or X.509 public key on every call to decrypt single values
 * or whole JSON objects, sign data with SHA256withRSA, return or build a certificate, assemble a
 * PKCS#12 keystore, or emit a PEM certificate signing request. No key material is cached between
 * calls, so every key id passed in must name a stored RSA pair, such as one returned by
 * generateRSAKeyPair. Most public methods log a failure and rethrow it as an EARException with a
 * method-specific code, while generateRSAKeystoreFile lets exceptions pass through.
 */
package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CertificateUtil;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.common.util.EARRSAKeyStore;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class KMSAgentKeyStoreRSA {
    private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStoreRSA.class.getName());

    /**
     * Generates a pair of the requested size and stores both halves Base64-encoded under the type
     * label "RSA_" plus the size, for example "RSA_2048", returning the id that storage assigns. A
     * returned id of 0 counts as a storage failure; because that EARException is thrown inside the
     * try, it and every other failure reach the caller as AKK02.
     */
    public static long generateRSAKeyPair(int keysize) throws Exception {
        long keyId = -1;

        try {
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
            if (keysize == 3072) {
                // 3072-bit keys are generated with the fixed public exponent F4 (65537)
                RSAKeyGenParameterSpec kpgSpec = new RSAKeyGenParameterSpec(keysize, RSAKeyGenParameterSpec.F4);
                kpGen.initialize(kpgSpec);
            } else {
                // For any other size the provider picks the public exponent; initialize still
                // checks the size, and an unsupported value ends as AKK02.
                kpGen.initialize(keysize);
            }
            KeyPair rsaKeyPair = kpGen.generateKeyPair();
            // getEncoded yields PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the
            // public key, the exact formats the readers below rebuild with PKCS8EncodedKeySpec and
            // X509EncodedKeySpec.
            keyId = KMSAgentKeyManagement.storeKeyPair(Base64.getEncoder().encodeToString(rsaKeyPair.getPrivate().getEncoded()), Base64.getEncoder().encodeToString(rsaKeyPair.getPublic().getEncoded()), "RSA_" + keysize, null);
            if (keyId == 0) {
                LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Failed to store RSA Keypair:::");
                throw new EARException(EARErrorCode.AKA19);
            }

            LOGGER.log(Level.INFO, "KMS Agent KeyStore RSA:::RSA Keypair generated and stored successfully:::");
            return keyId;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA::::Exception occurred while generating RSA keypair:::", e);
            throw new EARException(EARErrorCode.AKK02);
        }
    }

    /*
     * ENC RSA Public Key
     */
    public static String getRSAPublicKey(long keyid) throws Exception {
        // Returns the public key string as storeKeyPair saved it, which callers here decode as
        // Base64 X.509; fetch failures become AKK03.
        try {
            return KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY", "RSA");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Exception occurred while fetching data:::", e);
            throw new EARException(EARErrorCode.AKK03);
        }
    }

    /*
     * ENC RSA Private Key
     */
    protected static String getRSAPrivateKey(long keyid) throws Exception {
        // Unlike the public-key getter this does not wrap failures, so the catch block of each
        // caller decides which error code is reported.
        return KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PRIVATEKEY", "RSA");
    }

    /*
     * Here Data should be base64 encoded data and return String is decoded data.
     */
    public static String decryptWithPrivateKey(long keyid, String data, String algorithm) throws Exception {
        String decryptData = null;
        try {
            byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyid));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(spec);

            // The algorithm is a full Cipher transformation; when AgentConstants.OAEP_DIGESTS maps
            // it to a digest, OAEP is set up explicitly with that same digest for MGF1 and the
            // default empty label, so both OAEP hashes agree, while unmapped transformations keep
            // the provider defaults.
            Cipher decryptCipher = Cipher.getInstance(algorithm);
            String digest = AgentConstants.OAEP_DIGESTS.get(algorithm);
            if (digest != null) {
                OAEPParameterSpec oaepParams =
                        new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), PSource.PSpecified.DEFAULT);
                // Cipher.PRIVATE_KEY has the same int value as Cipher.DECRYPT_MODE, so this
                // initialises the cipher for decryption.
                decryptCipher.init(Cipher.PRIVATE_KEY, privateKey, oaepParams);
            } else {
                decryptCipher.init(Cipher.PRIVATE_KEY, privateKey);
            }

            byte[] decryptedBytes = decryptCipher.doFinal(Base64.getDecoder().decode(data));
            // The plaintext bytes become text using the platform default charset.
            decryptData = new String(decryptedBytes);

            LOGGER.log(Level.INFO, "KMS Agent KeyStore RSA:::Decrypted with RSA privatekey successfully:::");
            return decryptData;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Exception occurred while decrypting data with RSA privatekey:::", e);
            // Bad Base64, a wrong key, a padding mismatch or an unknown transformation all end
            // here as AKK05.
            throw new EARException(EARErrorCode.AKK05);
        }
    }

    /*
     * Here each value should be base64 encoded data and the returned object holds the decrypted values.
     */
    public static JSONObject decryptWithPrivateKey(long keyid, JSONObject data, String algorithm) throws Exception {
        // Each top-level value is decrypted on its own with the same private key and
        // transformation, so one bad entry does not stop the others; failures per key are
        // collected and reported instead of thrown.
        JSONObject decryptedDataObj = new JSONObject();
        try {
            byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyid));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(spec);

            Cipher decryptCipher = Cipher.getInstance(algorithm);
            String digest = AgentConstants.OAEP_DIGESTS.get(algorithm);


            JSONArray keyNames = data.names();
            JSONObject failedKeys = new JSONObject();
            // The cipher is initialised again for every entry, so a doFinal that threw on an
            // earlier value leaves no state behind for the next.
            for (int keyCount = 0; keyCount < keyNames.length(); keyCount++) {
                try {
                    if (digest != null) {
                        OAEPParameterSpec oaepParams = new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), PSource.PSpecified.DEFAULT);
                        decryptCipher.init(Cipher.PRIVATE_KEY, privateKey, oaepParams);
                    } else {
                        decryptCipher.init(Cipher.PRIVATE_KEY, privateKey);
                    }

                    byte[] decryptedBytes = decryptCipher.doFinal(Base64.getDecoder().decode(data.getString(keyNames.get(keyCount).toString())));
                    decryptedDataObj.put(keyNames.get(keyCount).toString(), new String(decryptedBytes));

                    LOGGER.log(Level.INFO, "Encrypted Data is decrypted for the given keyName:::{0}", keyNames.get(keyCount).toString());
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Decryption failed for the given keyName:::{0}", keyNames.get(keyCount).toString());
                    LOGGER.log(Level.SEVERE, "Exception occurred while decrypting data", e);
                    // Records the failing key name together with its exception for the summary
                    // below.
                    failedKeys.put(keyNames.get(keyCount).toString(), e);
                }
            }

            // Worked cases: for input {a, b} where only b fails, the result is {a: plaintext,
            // failedKeys: the failures as a JSON string}; if every entry fails, or the input has
            // no entries, nothing was decrypted and AKK06 is thrown.
            if (decryptedDataObj.length() == 0) {
                LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Exception occurred while decrypting bulk data with RSA privatekey:::");
                throw new EARException(EARErrorCode.AKK06);
            } else if (failedKeys.length() != 0) {
                decryptedDataObj.put("failedKeys", failedKeys.toString());
                LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Decrypt Bulk data using RSA Privatekey Partially failed:::", failedKeys.toString());
            } else {
                LOGGER.log(Level.INFO, "KMS Agent KeyStore RSA:::Bulk data using RSA Privatekey decrypted successfully:::");
            }

            return decryptedDataObj;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Exception occurred while decrypting bulk data with RSA privatekey:::", e);
            // The AKK06 thrown above is caught here too and rethrown with the same code, as are
            // failures while loading the key.
            throw new EARException(EARErrorCode.AKK06);
        }
    }

    /*
     * Here Data is String and encryptedData is base64 encoded.
     */
    public static String encryptWithPublicKey(String pubKey, String data) throws Exception {
        String encryptedData = null;
        try {
            // pubKey must be the Base64 X.509 form that getRSAPublicKey returns, so a value from
            // this store can be passed straight in.
            byte[] publicKeyBytes = Base64.getDecoder().decode(pubKey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            // The bare "RSA" transformation uses the provider's default mode and padding, so the
            // decrypting side must name a transformation matching that default.
            Cipher encryptCipher = Cipher.getInstance("RSA");
            // Cipher.PUBLIC_KEY equals Cipher.ENCRYPT_MODE in value, so this selects encryption.
            encryptCipher.init(Cipher.PUBLIC_KEY, publicKey);

            // One doFinal means the whole input must fit into a single RSA block for the key size
            // and padding; longer text fails and becomes AKK07.
            byte[] encryptedBytes = encryptCipher.doFinal(data.getBytes());
            encryptedData = Base64.getEncoder().encodeToString(encryptedBytes);

            LOGGER.log(Level.INFO, "KMS Agent KeyStore RSA:::Data with RSA publickey encrypted successfully:::");
            return encryptedData;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Exception occurred while encrypting data with RSA publickey:::", e);
            throw new EARException(EARErrorCode.AKK07);
        }
    }


    /*
     * ENC RSA Public Key Certificate
     */
    public static String getRSAPublicKeyCert(long keyid, String commonName) throws Exception {
        String pubKeyCert = null;
        try {
            // A certificate already stored for the key id is returned unchanged; otherwise one is
            // built from the pair's own keys with commonName as subject, and this method does not
            // save it, so each such call builds a new one.
            pubKeyCert = KMSAgentKeyManagement.getCertificate(keyid);
            if (pubKeyCert == null) {
                byte[] publicKeyBytes = Base64.getDecoder().decode(getRSAPublicKey(keyid));
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = keyFactory.generatePublic(keySpec);

                byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyid));
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
                KeyFactory kf = KeyFactory.getInstance("RSA");
                PrivateKey privateKey = kf.generatePrivate(spec);

                pubKeyCert = Base64.getEncoder().encodeToString(CertificateUtil.generateCertificate(commonName, publicKey, privateKey));
            }
            LOGGER.log(Level.INFO, "KMS Agent KeyStore RSA:::RSA public key Certificate is returned:::");
            return pubKeyCert;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Exception occurred while fetching RSA publickey certificate:::", e);
            throw new EARException(EARErrorCode.AKK04);
        }
    }

    /**
     * @param keyid           - RSA - Key ID
     * @param data            - raw data instead of base64encoded data
     * @param removePadding - Remove Padding if required.
     * @return signed data in Base64 URL Encoded String format.
     * @throws Exception
     */
    public static String signWithPrivateKey(long keyid, String data, boolean removePadding) throws Exception {
        // Text is encoded as UTF-8 before signing, so a verifier must hash the same UTF-8 bytes.
        return signWithPrivateKey(keyid, data.getBytes(StandardCharsets.UTF_8), removePadding);
    }

    public static String signWithPrivateKey(long keyid, byte[] dataBytes, boolean removePadding) throws Exception {
        String signedData = null;
        try {
            byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyid));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(spec);

            // SHA256withRSA hashes with SHA-256 and signs with PKCS#1 v1.5 padding.
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(privateKey);
            sig.update(dataBytes);

            byte[] signatureBytes = sig.sign();

            if (removePadding) {
                // URL-safe Base64 uses "=" only as trailing padding, so the first piece is the
                // full signature minus padding: a 2048-bit key gives 256 bytes, 344 characters
                // ending in "==", trimmed to 342, while a 3072-bit key gives 384 bytes and 512
                // characters with nothing to trim.
                signedData = Base64.getUrlEncoder().encodeToString(signatureBytes).split("=")[0];
            } else {
                signedData = Base64.getUrlEncoder().encodeToString(signatureBytes);
            }

            LOGGER.log(Level.INFO, "KMS Agent KeyStore RSA:::Data with RSA privatekey signed successfully:::");
            return signedData;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Exception occurred while signing data with RSA privatekey:::", e);
            throw new EARException(EARErrorCode.AKK08);
        }
    }

    /**
     * @param keyStoreData contains input data like password,keyid,owner,otherCertificates.
     * @return keysstore as EARRSAKeyStore class instance with KeyStoreFile.
     * @throws Exception
     */
    public static EARRSAKeyStore generateRSAKeystoreFile(EARRSAKeyStore keyStoreData) throws Exception {
        // Nothing in this method catches exceptions, so key loading, decoding and keystore
        // failures reach the caller unchanged; only the certificate update failure below is turned
        // into an EARException.
        byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyStoreData.getKeyId()));
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = kf.generatePrivate(spec);

        byte[] publicKeyCertificateBytes;
        CertificateFactory publicKeyCertificateFactory;

        // Without caller-supplied certificates the leaf comes from storage, and if none is stored
        // a new one is generated and saved, so later calls here and in getRSAPublicKeyCert reuse
        // it.
        if (!keyStoreData.hasCertificates()) {
            String publicKeyCertificate = KMSAgentKeyManagement.getCertificate(keyStoreData.getKeyId());
            if (publicKeyCertificate == null) {
                byte[] publicKeyBytes = Base64.getDecoder().decode(getRSAPublicKey(keyStoreData.getKeyId()));
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = keyFactory.generatePublic(keySpec);

                // The subject common name is the owner followed by a fixed domain suffix.
                publicKeyCertificateBytes = CertificateUtil.generateCertificate((keyStoreData.getOwner() + ".company.example"), publicKey, privateKey);
                publicKeyCertificate = Base64.getEncoder().encodeToString(publicKeyCertificateBytes);

                int storeStatus = KMSAgentKeyManagement.updateCertificate(keyStoreData.getKeyId(), publicKeyCertificate);
                // A status of 0 means the certificate was not saved, and the method stops before
                // any keystore is built.
                if (storeStatus == 0) {
                    LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Error occurred while updating Certificate:::keyid:{0}", keyStoreData.getKeyId());
                    throw new EARException(EARErrorCode.AKA51);
                }

                LOGGER.log(Level.INFO, "KMS Agent KeyStore RSA:::Self-signed publickey Certificate generated.:::");
            } else {
                publicKeyCertificateBytes = Base64.getDecoder().decode(publicKeyCertificate);
            }
            // Puts the leaf on keyStoreData so the caller receives it together with the keystore.
            keyStoreData.addPublicKeyCertificate(publicKeyCertificate);
        } else {
            // With certificates supplied, the leaf is whatever getPublicKeyCertificate returns
            // from them.
            String publicKeyCertificate = keyStoreData.getPublicKeyCertificate();
            publicKeyCertificateBytes = Base64.getDecoder().decode(publicKeyCertificate);
        }

        publicKeyCertificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate signedPublicKeyCert = (X509Certificate) publicKeyCertificateFactory.generateCertificate(new ByteArrayInputStream(publicKeyCertificateBytes));

        X509Certificate Certificate1;
        List<Certificate> certArray = new ArrayList<Certificate>();

        // The leaf goes first because setKeyEntry expects the chain to begin with the certificate
        // matching the private key.
        certArray.add(signedPublicKeyCert);

        if (keyStoreData.hasCertificates()) {
            // Lookup starts at "crt-2" and stops at the first missing index, so supplying crt-2,
            // crt-3 and crt-5 adds only crt-2 and crt-3 after the leaf.
            for (int certIndex = 2; keyStoreData.getCertificatesAsJSON().has("crt-" + certIndex); ++certIndex) {
                byte[] certificateBytes = Base64.getDecoder().decode(keyStoreData.getCertificatesAsJSON().getString("crt-" + certIndex));
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                Certificate1 = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateBytes));
                certArray.add(Certificate1);
            }
        }

        if (!keyStoreData.hasPassword()) {
            // Without a caller password a random one is made from RandomGenerator.getAESGCMIV
            // bytes in Base64, and it stays on keyStoreData so the caller can open the file.
            keyStoreData.setPassword(Base64.getEncoder().encodeToString(RandomGenerator.getAESGCMIV()));
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        KeyStore keystore = KeyStore.getInstance("pkcs12");
        // Loading with a null stream creates an empty PKCS12 store to fill.
        keystore.load(null, keyStoreData.getPassword().toCharArray());
        // One entry, aliased by the owner, holds the private key and the chain; the same password
        // protects that entry and the whole file.
        keystore.setKeyEntry(keyStoreData.getOwner(), privateKey, keyStoreData.getPassword().toCharArray(), certArray.toArray(new java.security.cert.Certificate[0]));
        keystore.store(outputStream, keyStoreData.getPassword().toCharArray());

        // The finished PKCS#12 bytes are returned Base64-encoded on the same object that came in.
        keyStoreData.setKeyStoreFile(Base64.getEncoder().encodeToString(outputStream.toByteArray()));

        return keyStoreData;
    }

    public static String getRSACSRCert(long keyid, JSONObject certSubjectName) throws EARException {
        String csrCert = null;
        try {
            // addProvider leaves the list unchanged when a provider of that name is already
            // installed, so repeated calls keep a single BC entry.
            Security.addProvider(new BouncyCastleProvider());

            // All six subject fields are required; a missing one makes getString throw, which ends
            // as AKK21, and they are joined in the order CN, O, L, ST, C, EMAILADDRESS.
            X500Name subject = new X500Name("CN=" + certSubjectName.getString("CN") + ", O=" + certSubjectName.getString("O") + ", L=" + certSubjectName.getString("L") + ", ST=" + certSubjectName.getString("ST") + ", C=" + certSubjectName.getString("C") + ", EMAILADDRESS=" + certSubjectName.getString("EMAILADDRESS"));
            // The stored public key is already DER SubjectPublicKeyInfo, so it is parsed directly
            // without a KeyFactory.
            SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(Base64.getDecoder().decode(getRSAPublicKey(keyid)));
            PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(subject, publicKeyInfo);
            JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA256WITHRSA");
            signerBuilder = signerBuilder.setProvider("BC");

            byte[] privateKeyBytes = Base64.getDecoder().decode(getRSAPrivateKey(keyid));
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = kf.generatePrivate(spec);

            // The request is signed with the pair's own private key, proving possession of the key
            // named in it.
            PKCS10CertificationRequest csr = csrBuilder.build(signerBuilder.build(privateKey));
            csrCert = convertCSRToPEM(csr);
            LOGGER.log(Level.INFO, "KMS Agent KeyStore RSA:::CSR Certificate is returned:::");
            return csrCert;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KMS Agent KeyStore RSA:::Exception occurred while fetching RSA CSR certificate:::", e);
            throw new EARException(EARErrorCode.AKK21);
        }
    }

    /**
     * Writes the request as PEM text through JcaPEMWriter, flushing before toString because the
     * PEM writer buffers output; both writers are closed in finally even when writing fails.
     */
    private static String convertCSRToPEM(PKCS10CertificationRequest csr) throws Exception {
        StringWriter writer = new StringWriter();
        JcaPEMWriter pemWriter = null;
        String result = null;
        try {
            pemWriter = new JcaPEMWriter(writer);
            pemWriter.writeObject(csr);
            pemWriter.flush();
            writer.flush();
            result = writer.toString();
        } finally {
            if (pemWriter != null) {
                pemWriter.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
        return result;
    }

}
