/*
 * Checks the arguments of key-store operations and hands them to static helpers, one for each key
 * type: RSA, SSH RSA, PGP with AES, EC, GPG and JWT. Most methods log the request, run their null
 * or empty checks in a fixed order, so the first failing check picks the EARException code, and
 * then return the helper's result. Some overloads that lack a common name, certificate subject or
 * comment always throw instead of delegating, so callers must use the overloads that take those
 * values. The PGP methods move data between AES-encrypted strings and Base64 PGP payloads, keyed
 * by an AES key id from generateAESKeyIv. The class holds no state besides its logger.
 */
package com.zoho.ear.keystoreagent;

import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreEC;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreGPG;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreJWT;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStorePGP;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreRSA;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreSSHRSA;
import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARRSAKeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All public methods override KeyStoreManagement members, and the class adds no instance fields,
 * so one instance can serve any number of calls.
 */
public class OnPremise extends KeyStoreManagement {

    /**
     * One logger named after this class; INFO lines trace each request and delegation, and a
     * SEVERE line is written just before every validation exception thrown here.
     */
    static final Logger LOGGER = Logger.getLogger(OnPremise.class.getName());

    @Override
    public long generateRSAKeyPair(int keySize) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Generate RSA Keypair Request received:::");
        // Only sizes 1024, 2048 and 4096 pass; any other value, such as 3072 or 0, throws AKA20
        // before any key is generated.
        if (!(keySize == 1024 || keySize == 2048 || keySize == 4096)) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Invalid KeySize to generate RSA KeyPair:::");
            throw new EARException(EARException.EARErrorCode.AKA20);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore RSA:::Generate RSA Keypair API called:::");
        // The long from the helper is returned unchanged.
        return KMSAgentKeyStoreRSA.generateRSAKeyPair(keySize);
    }

    @Override
    public String getRSAPublicKey(long keyId) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Get RSA Publickey Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore RSA:::Get RSA PublicKey API called:::");
        // keyId is not checked here, so how an unknown id fails is up to the helper.
        return KMSAgentKeyStoreRSA.getRSAPublicKey(keyId);
    }

    @Override
    public String getRSAPublicKeyCert(long keyId) throws EARException, Exception {
        // This overload never reaches the helper and always throws AKK01; callers need the
        // overload that also takes a common name.
        LOGGER.log(Level.SEVERE, "KMS Agent KeyStore:::API without commonName parameter is not supported for standalone:::");
        throw new EARException(EARException.EARErrorCode.AKK01);
    }

    @Override
    public String getRSAPublicKeyCert(long keyId, String commonName) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Get RSA Publickey Certificate Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore RSA:::Get RSA PublicKey Certificate API called:::");
        // The null test comes first so length() is never called on null; null and "" both give
        // AKA22, while a value of only spaces passes because nothing is trimmed.
        if (commonName == null || commonName.length() == 0) {
            LOGGER.log(Level.SEVERE, "KMS Agent:::KeyStore RSA:::Given Common Name is NULL/EMPTY:::");
            throw new EARException(EARException.EARErrorCode.AKA22);
        }
        return KMSAgentKeyStoreRSA.getRSAPublicKeyCert(keyId, commonName);
    }

    @Override
    public String decryptWithRSAPrivateKey(long keyId, String encryptedData, String algorithm) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Decrypt using RSA Privatekey Request received:::");
        // Only the ciphertext is checked; algorithm goes to the helper as given, null included.
        if (encryptedData == null || encryptedData.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given encryptedData is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore RSA:::Decrypt using RSA Private Key API called:::");
        return KMSAgentKeyStoreRSA.decryptWithPrivateKey(keyId, encryptedData, algorithm);
    }

    @Override
    public JSONObject decryptBulkWithRSAPrivateKey(long keyId, JSONObject encryptedData, String algorithm) throws EARException, Exception {
        JSONObject json = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Decrypt Bulk Data using RSA Privatekey Request received:::");
        // The null test guards the length() calls; length() counts top-level keys, so an object
        // with no keys also throws AKA23.
        if (encryptedData == null || encryptedData.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given encrypted data object is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA23);
        }
        // At most 20 top-level keys are allowed: 20 passes and 21 throws AKA29, before any
        // decryption is attempted.
        if (encryptedData.length() > 20) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Maximum 20 keyValue pairs are allowed:::");
            throw new EARException(EARException.EARErrorCode.AKA29);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore RSA:::Decrypt Bulk data using RSA Privatekey API called:::");
        // The JSONObject argument selects the bulk overload of the helper, and its result replaces
        // the empty object created above.
        json = KMSAgentKeyStoreRSA.decryptWithPrivateKey(keyId, encryptedData, algorithm);
        // If the helper's result carries a "failedKeys" entry, it is removed, so the caller
        // receives only the other entries.
        if (json.has("failedKeys")) {
            json.remove("failedKeys");
        }
        return json;  
    }

    @Override
    public String encryptWithRSAPublicKey(String publicKey, String data) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Encrypt Data using RSA Publickey Request received:::");
        // data is tested before publicKey, so when both are empty the caller gets AKA21, not
        // AKA30.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given data is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        if (publicKey == null || publicKey.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given public key is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA30);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore RSA:::Encrypt data using RSA Publickey API called:::");
        return KMSAgentKeyStoreRSA.encryptWithPublicKey(publicKey, data);
    }

    @Override
    public String signWithRSAPrivateKey(long keyId, String data, boolean removePadding) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Sign with RSA Privatekey Request received:::");
        // removePadding is not interpreted here and goes to the helper unchanged.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given data is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore RSA:::Sign with RSA Privatekey API called:::");
        return KMSAgentKeyStoreRSA.signWithPrivateKey(keyId, data,removePadding);
    }
    
    @Override
    public EARRSAKeyStore getRSAKeyStore(EARRSAKeyStore keyStoreData) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Get RSA KeyStore Request received:::");
        // The short-circuit OR keeps hasOwner() from being called on null; a null object and an
        // object without an owner both give AKA31.
        if ((keyStoreData == null) || (!keyStoreData.hasOwner())) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::The provided Pkcs12KeyStoreData object or its owner property is null.");
            throw new EARException(EARException.EARErrorCode.AKA31);
        }

        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore RSA::Get RSA KeyStore API called:::");
        // The caller's object goes to generateRSAKeystoreFile, and whatever object that returns is
        // handed back.
        return KMSAgentKeyStoreRSA.generateRSAKeystoreFile(keyStoreData);
    }

    @Override
    public String getRSACSRCert(long keyId) throws EARException {
        // Like the single-argument certificate method, this overload always throws AKK01; callers
        // need the overload that takes a subject JSONObject.
        LOGGER.log(Level.SEVERE, "KMS Agent KeyStore:::API without commonName parameter is not supported for standalone:::");
        throw new EARException(EARException.EARErrorCode.AKK01);
    }

    @Override
    public String getRSACSRCert(long keyId, JSONObject certSubjectName) throws EARException {
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Get CSR Certificate Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore RSA:::Get RSA CSR Certificate API called:::");
        // Three cases give AKA47: a null object, a missing "CN" key, or an empty "CN" value. The
        // checks short-circuit, so getString runs only when the key exists.
        if ((certSubjectName == null) || (!certSubjectName.has("CN")) || (certSubjectName.getString("CN").length() == 0)) {
            LOGGER.log(Level.SEVERE, "KMS Agent:::KeyStore RSA:::JSON and Common Name (CN) passed in the JSON must not be null or empty:::");
            throw new EARException(EARException.EARErrorCode.AKA47);
        }
        // Fill in default subject fields that the caller left out
        if (!certSubjectName.has("O")) {
            // The caller's JSONObject is changed in place. For example, {"CN":"host"} leaves here
            // with six keys: CN, O, L, ST, C and EMAILADDRESS. A key that is already present keeps
            // its value, even an empty one, because only has() is tested.
            certSubjectName.put("O", "ExampleOrg");
        }
        if (!certSubjectName.has("L")) {
            certSubjectName.put("L", "Exampleville");
        }
        if (!certSubjectName.has("ST")) {
            certSubjectName.put("ST", "ExampleState");
        }
        if (!certSubjectName.has("C")) {
            certSubjectName.put("C", "In");
        }
        if (!certSubjectName.has("EMAILADDRESS")) {
            certSubjectName.put("EMAILADDRESS", "security@org.example");
        }
        // The completed subject object, defaults included, is what the helper receives.
        return KMSAgentKeyStoreRSA.getRSACSRCert(keyId, certSubjectName);
    }

    @Override
    public long generateSSHRSAKeyPair() throws EARException, Exception {
        // Both no-comment overloads always throw AKK20, so a comment must be supplied to generate
        // an SSH RSA key pair.
        LOGGER.log(Level.SEVERE, "KMSAgent :::API without comment parameter is not supported for standalone:::");
        throw new EARException(EARException.EARErrorCode.AKK20);
    }

    @Override
    public long generateSSHRSAKeyPair(int keysize) throws EARException, Exception {
        // keysize is ignored; the call fails with AKK20 whatever value is passed.
        LOGGER.log(Level.SEVERE, "KMSAgent :::API without comment parameter is not supported for standalone:::");
        throw new EARException(EARException.EARErrorCode.AKK20);
    }

    @Override
    public long generateSSHRSAKeyPair(String comment) throws EARException, Exception {
        // A null or empty comment gives AKA46; this overload passes no key size, so the size is
        // whatever the helper uses.
        if (comment == null || comment.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::KeyStore SSHRSA:::Given comment is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA46);
        }
        return KMSAgentKeyStoreSSHRSA.generateSSHRSAKeyPair(comment);
    }

    @Override
    public long generateSSHRSAKeyPair(String comment, int keysize) throws EARException, Exception {
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore SSHRSA:::Generate SSHRSA Keypair API called:::");
        // Only the comment is checked; keysize, unlike the RSA size above, is not range-checked
        // here and goes straight to the helper.
        if (comment == null || comment.length() == 0) {
            LOGGER.log(Level.SEVERE, "KMS Agent:::KeyStore SSHRSA:::Given comment is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA46);
        }
        return KMSAgentKeyStoreSSHRSA.generateSSHRSAKeyPair(comment, keysize);
    }

    @Override
    public String getSSHRSAPublicKey(long keyId) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::SSHRSA:::Get SSHRSA Publickey Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore SSHRSA:::Get SSHRSA PublicKey API called:::");
        // No checks on keyId; the helper's string is returned as is.
        return KMSAgentKeyStoreSSHRSA.getSSHRSAPublicKey(keyId);
    }

    @Override
    public String getSSHRSAPrivateKey(long keyId) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::SSHRSA:::Get SSHRSA Privatekey Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore SSHRSA:::Get SSHRSA PrivateKey API called:::");
        // No checks on keyId; the helper's string is returned as is, with no extra handling here.
        return KMSAgentKeyStoreSSHRSA.getSSHRSAPrivateKey(keyId);
    }

    @Override
    public long generatePGPKeyPair(String keyOwner, long expiry) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Generate PGP KeyPair Request received:::");
        // A null or empty owner throws AKA31, the same code getRSAKeyStore uses for a missing
        // owner; expiry is not checked, so zero or negative values reach the helper.
        if (keyOwner == null || keyOwner.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given keyOwner is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA31);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore PGP:::Generate PGP KeyPair API called:::");
        return KMSAgentKeyStorePGP.generatePGPKeyPair(keyOwner, expiry);
    }

    @Override
    public String getPGPPublicKey(long keyId) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Get PGP Publickey Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore PGP:::Get PGP PublicKey API called:::");
        return KMSAgentKeyStorePGP.getPGPPublicKey(keyId);
    }

    @Override
    public String decryptWithPGPPrivateKey(long aesKeyId, long keyId, String encryptedData, boolean verify, String scbPublicKey) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Decrypt Data using PGP PrivateKey Request received:::");
        if (encryptedData == null || encryptedData.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given encryptedData is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        // scbPublicKey is required only when verify is true; with verify false it may be null and
        // is still passed to the helper as given.
        if (verify && (scbPublicKey == null || scbPublicKey.length() == 0)) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given scbpublic key is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA30);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore PGP:::Decrypt data using PGP Private Key API called:::");
        // encryptedData must be Base64: the decoder throws IllegalArgumentException on bad input,
        // which escapes as a plain exception rather than an EARException. The decoded bytes are
        // wrapped in an in-memory stream for the PGP helper.
        ByteArrayOutputStream outputStream = KMSAgentKeyStorePGP.decryptWithPrivateKey(keyId, new ByteArrayInputStream(Base64.getDecoder().decode(encryptedData)), scbPublicKey, verify);
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore PGP:::Decrypt Data with PGP PrivateKey is Successful:::::::::::::::");
        // The plaintext is not returned. It is encrypted again with the AES key aesKeyId, so the
        // caller must use that same AES key to read it.
        return KMSAgentKeyStorePGP.encryptWithAES(aesKeyId, outputStream.toByteArray());
    }

    @Override
    public String encryptWithPGPPublicKey(long aesKeyId, long keyId, String data, boolean sign, String scbPublicKey) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Encrypt Data using PGP PublicKey Request received:::");
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given data is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        // Unlike decryption, encryption requires scbPublicKey whether or not sign is set.
        if (scbPublicKey == null || scbPublicKey.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given scbpublic key is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA30);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore PGP:::Encrypt data using PGP Public Key API called:::");
        // data is expected as AES ciphertext under aesKeyId, the same form
        // decryptWithPGPPrivateKey returns; it is decrypted to raw bytes before PGP encryption.
        byte[] dataBytes = KMSAgentKeyStorePGP.decryptWithAES(aesKeyId, data);
        ByteArrayOutputStream baos = KMSAgentKeyStorePGP.encryptWithPublicPGPKey(keyId, new ByteArrayInputStream(dataBytes), scbPublicKey, sign);
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore PGP:::Encrypt With PGP PublicKey is Successful:::::::::::::::");
        // The PGP output is returned as Base64, the form decryptWithPGPPrivateKey decodes, so the
        // two methods round-trip when given the same AES key id.
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    @Override
    public void regeneratePGPKeyPair(long keyId, String keyOwner, long expiry) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Re-generate PGP KeyPair Request received:::");
        // The owner check and its AKA31 code match generatePGPKeyPair; expiry is passed through
        // unchecked.
        if (keyOwner == null || keyOwner.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given keyOwner is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA31);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore PGP:::Re-generate PGP KeyPair API called:::");
        // The helper takes the id as text, so keyId is turned into its decimal string; for
        // example, 42 becomes "42".
        KMSAgentKeyStorePGP.regeneratePGPKeyPair(String.valueOf(keyId), keyOwner, expiry);
        return;
    }

    @Override
    public long generateAESKeyIv() throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::AES:::Generate AES KeyIv Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore AES:::Generate AES KeyIv API called:::");
        // The AES key is created by the PGP helper, and the long returned is handed back
        // unchanged.
        return KMSAgentKeyStorePGP.generateAESKeyIv();
    }

    @Override
    public JSONObject getAESKeyIv(long keyId) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::AES:::Get AES KeyIv Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore AES:::Get AES KeyIv API called:::");
        // Returns the helper's JSONObject for this id without checking keyId.
        return KMSAgentKeyStorePGP.getAESKeyIv(keyId);
    }

    @Override
    public long generateECKeyPair() throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Generate EC KeyPair Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore EC:::Generate EC KeyPair API called:::");
        // No curve is given, so the curve is whatever the helper uses by default.
        return KMSAgentKeyStoreEC.generateECKeyPair();
    }

    @Override
    public long generateECKeyPair(String spec) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Generate EC KeyPair Request received:::");
        // Only null is rejected with AKA40; an empty spec string passes and reaches the helper.
        if (spec == null) {
            LOGGER.log(Level.SEVERE, ":::KeyStore Agent:::EC:::The given curve spec value is null");
            throw new EARException(EARException.EARErrorCode.AKA40);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore EC:::Generate EC KeyPair API called:::");
        return KMSAgentKeyStoreEC.generateECKeyPair(spec);
    }

    @Override
    public String getECPublicKey(long keyId, boolean is_web3_key) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Get EC PublicKey Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore EC:::Get EC PublicKey API called:::");
        // is_web3_key is passed straight through; this class does not read it.
        return KMSAgentKeyStoreEC.getECPublicKey(keyId, is_web3_key);
    }

    @Override
    public String signWithECPrivateKey(long keyId, String data, boolean is_web3_key) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Sign with EC Privatekey Request received:::");
        // Only data is checked; keyId and is_web3_key go to the helper unchanged.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given data is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore EC:::Sign with EC Privatekey API called:::");
        return KMSAgentKeyStoreEC.signWithECPrivateKey(keyId, data, is_web3_key);
    }

    @Override
    public String encryptWithECPublicKey(String publicKey, String data) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Encrypt Data using EC Publickey Request received:::");
        // data is tested before publicKey, so when both are missing AKA21 wins over AKA30.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given data is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        if (publicKey == null || publicKey.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given public key is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA30);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore EC:::Encrypt data using EC Publickey API called:::");
        return KMSAgentKeyStoreEC.encryptWithECPublicKey(publicKey, data);
    }

    @Override
    public String decryptWithECPrivateKey(long keyId, String encryptedData) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Decrypt using EC Privatekey Request received:::");
        // Only the ciphertext is checked before the helper decrypts it with the stored key for
        // keyId.
        if (encryptedData == null || encryptedData.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given encryptedData is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore EC:::Decrypt using EC Private Key API called:::");
        return KMSAgentKeyStoreEC.decryptWithECPrivateKey(keyId, encryptedData);
    }

    @Override
    public boolean verifyWithECPublicKey(String publicKey, String data, String signature) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Verify Sign using EC Publickey Request received:::");
        // The checks run in the order data, public key, signature, giving AKA21, AKA30 or AKA38.
        // Missing input throws, so a false result can only come from the helper.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given data is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        if (publicKey == null || publicKey.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given public key is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA30);
        }
        if (signature == null || signature.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given signature is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA38);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore EC:::Verify sign using EC Publickey API called:::");
        return KMSAgentKeyStoreEC.verifyWithECPublicKey(publicKey, data, signature);
    }

    @Override
    public String getECPublicKeyCertificate(long keyId, String commonName, String algorithm) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Get EC Publickey Certificate Request received:::");
        // Only the common name is validated; algorithm may be null and is passed as given.
        if (commonName == null || commonName.length() == 0) {
            LOGGER.log(Level.SEVERE, "KeyStoreAgent ::: The given common name is NULL/EMPTY:::");
            throw new EARException(EARException.EARErrorCode.AKA22);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore EC:::Get EC PublicKey Certificate API called:::");
        return KMSAgentKeyStoreEC.getECPublicKeyCertificate(keyId, commonName, algorithm);
    }

    @Override
    public long generateGPGKeyPair(String userId) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::GPG:::Generate GPG KeyPair Request received:::");
        // A null or empty user id throws AKA32 before any key generation.
        if (userId == null || userId.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given userId is NUL?Empty");
            throw new EARException(EARException.EARErrorCode.AKA32);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore GPG:::Generate GPG KeyPair API called:::");
        return KMSAgentKeyStoreGPG.generateGPGKeyPair(userId);
    }

    @Override
    public String getGPGPublicKey(long keyId) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::GPG:::Get GPG PublicKey Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore GPG:::Get GPG PublicKey API called:::");
        // No argument checks; the helper's string is returned as is.
        return KMSAgentKeyStoreGPG.getGPGPublicKey(keyId);
    }

    @Override
    public String encryptAndSignWithGPG(long keyId, String senderId, String recipientId, String data, String publicKey) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::GPG:::Encrypt and Sign with GPG KeyPair Request received:::");
        // The four checks run in this order, so when several inputs are missing the first one
        // decides the code: sender AKA33, recipient AKA34, data AKA21, public key AKA30.
        if (senderId == null || senderId.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given senderId is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA33);
        }
        if (recipientId == null || recipientId.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given recipientId is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA34);
        }
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given data is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        if (publicKey == null || publicKey.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given publickey is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA30);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore GPG:::Encrypt and sign using GPG KeyPair API called:::");
        // Both data and publicKey are Base64-decoded into in-memory streams, so the public key is
        // expected as Base64 of its bytes. Bad Base64 in either raises IllegalArgumentException
        // before the helper runs.
        byte[] encryptedFile = KMSAgentKeyStoreGPG.encryptWithGPG(keyId, senderId, recipientId, new ByteArrayInputStream(Base64.getDecoder().decode(data)), new ByteArrayInputStream(Base64.getDecoder().decode(publicKey)));
        LOGGER.log(Level.INFO, "KMS Agent:::KeyStore GPG:::::Encrypt With GPG PublicKey is Successful:::::::::::::::");
        // The encrypted bytes go back as Base64, the same encoding the inputs use.
        return Base64.getEncoder().encodeToString(encryptedFile);

    }

    @Override
    public String generateJWE(String data, JSONObject customheader, String publicKey, String algorithm) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::JWE:::Generate JWE Request received:::");
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWT:::Given data is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        // customheader and algorithm are not checked; a null header is allowed and is what the
        // three-argument overload passes.
        if (publicKey == null || publicKey.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWT:::Given publickey is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA30);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::JWT:::Generate JWE API called:::");
        return KMSAgentKeyStoreJWT.generateJWE(data, customheader, publicKey, algorithm);

    }

    @Override
    public String generateJWE(String data, String publicKey, String algorithm) throws EARException, Exception {
        // Delegates with a null header, so it applies the same data and public-key checks as the
        // four-argument form.
        return generateJWE(data, null, publicKey, algorithm);
    }

    @Override
    public String generateJWS(long keyId, String data, JSONObject customheader, String algorithm) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::JWS:::Generate JWS Request received:::");
        // Only data is checked; customheader may be null, and that is what the three-argument
        // overload passes.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWS:::Given data is NULL/Empty");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::JWT:::Generate JWS API called:::");
        return KMSAgentKeyStoreJWT.generateJWS(keyId, data, customheader, algorithm);

    }

    @Override
    public String generateJWS(long keyId, String data, String algorithm) throws EARException, Exception {
        // Delegates with a null header, so validation and error codes match the four-argument
        // form.
        return generateJWS(keyId, data, null, algorithm);
    }

    @Override
    public boolean verifyJWS(String data, String publicKey) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::JWS:::Verify JWS Request received:::");
        // data is tested before publicKey, so AKA21 is reported before AKA30; the boolean comes
        // from the helper alone.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWS:::Given data is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        if (publicKey == null || publicKey.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWE:::Given public key is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA30);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::JWT:::Verify JWS API called:::");
        return KMSAgentKeyStoreJWT.verifyJWS(data, publicKey);

    }

    @Override
    public String decryptJWE(long keyId, String data) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::JWE:::Decrypt JWE Request received:::");
        // Only the token text is checked; keyId selects the key used by the helper.
        if (data == null || data.length() == 0) {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWE:::Given data is NULL/Empty:::");
            throw new EARException(EARException.EARErrorCode.AKA21);
        }
        LOGGER.log(Level.INFO, "KMS Agent:::JWT:::Decrypt JWE API called:::");
        return KMSAgentKeyStoreJWT.decryptJWE(keyId, data);
    }

    @Override
    public void deleteKeypair(long keyId) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::Delete Keypair Request received:::");
        LOGGER.log(Level.INFO, "KMS Agent:::Delete Keypair API called:::");
        // keyId is passed without checks, and nothing is returned.
        KMSAgentKeyManagement.deleteKeyPair(keyId);

    }
}
