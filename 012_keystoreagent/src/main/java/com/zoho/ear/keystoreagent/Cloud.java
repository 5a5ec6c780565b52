/*
 * Carries out RSA, SSH RSA, PGP, AES, EC, GPG and JWE/JWS key operations, plus key deletion, by
 * sending each one as a JSON request to a remote key store server; the class itself only checks
 * arguments and unpacks the reply. Every method follows the same path. Null or empty required
 * inputs are rejected with an AKA-coded EARException before any request is built. Otherwise a
 * fresh JSONObject is filled and sent through the inherited callKeyStoreServer with an endpoint
 * path, any failure of that call is turned into an EARException with a fixed code for that
 * operation, and one field of the reply is returned. The class declares no instance fields, and
 * key ids returned by the generate methods are what most other methods take back in. Error codes
 * are shared across key types, for example AKS02 for every keypair generation and AKS03 for every
 * public key fetch.
 */
package com.zoho.ear.keystoreagent;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.EARException.EARErrorCode;
import com.zoho.ear.common.util.EARRSAKeyStore;
import com.zoho.ear.keystoreagent.util.KeyStoreAgentConfiguration;
import com.zoho.ear.keystoreagent.util.KeyStoreHttpHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Request field names are not uniform. RSA, SSH RSA, RSA keystore, CSR and bulk calls send the id
 * as "keyid", while PGP lookups, AES lookup, EC, GPG, JWE/JWS and delete send "key_id". EC and GPG
 * generation also read the new id back as "key_id" instead of "keyid". A new or changed call
 * should copy the spelling used by the existing call to the same endpoint.
 */
public class Cloud extends KeyStoreManagement {
    /**
     * Shared by all instances. Requests are logged at INFO on receipt and on success, and at
     * SEVERE just before each EARException is thrown.
     */
    static final Logger LOGGER = Logger.getLogger(Cloud.class.getName());

    /**
     * Nothing to initialise: the class declares no fields besides the static logger.
     */
    public Cloud() {
    }

    /**
     * Only key sizes 1024, 2048 and 4096 reach the server; any other value, such as 3072 or 0,
     * fails with AKA20 before a request is built. The size is sent as a decimal string, so 2048
     * goes out as "2048", and the new id is read from the reply's "keyid". A failing call becomes
     * AKS02, and the cause is only logged, not passed into the new exception.
     */
    @Override
    public long generateRSAKeyPair(int keysize) throws EARException, Exception {
        // The empty object is replaced by the server reply on success; on failure the method
        // throws, so getLong never runs on this placeholder.
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Generate RSA Keypair Request received:::");
        if (keysize == 1024 || keysize == 2048 || keysize == 4096) {
            JSONObject inputdata = new JSONObject();
            inputdata.put("keysize", Integer.toString(keysize));

            try {
                result = this.callKeyStoreServer("/generateRSAKeypair", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating RSA KeyPair:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS02);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::RSA Keypair generated successfully:::");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Invalid KeySize to generate RSA KeyPair:::");
            throw new EARException(EARErrorCode.AKA20);
        }

        // Sits after the if/else, but the else branch always throws, so this line runs only after
        // a successful call. A reply without a numeric "keyid" makes getLong throw a
        // JSONException, which is not converted to EARException.
        return result.getLong("keyid");
    }

    /**
     * The id is not checked here: any long, including 0 or a negative value, is sent as a string
     * and left for the server to judge. Failures map to AKS03, the same code used by the SSH RSA,
     * PGP, EC and GPG public key lookups.
     */
    @Override
    public String getRSAPublicKey(long keyid) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Get RSA Publickey Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("keyid", Long.toString(keyid));

        try {
            result = this.callKeyStoreServer("/getRSAPublicKey", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching RSA Public key:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS03);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::RSA PublicKey is returned:::");
        return result.getString("publickey");
    }

    /**
     * Convenience overload that passes a null common name, so the request ends up carrying only
     * "keyid".
     */
    @Override
    public String getRSAPublicKeyCert(long keyid) throws EARException, Exception {
        return this.getRSAPublicKeyCert(keyid, null);
    }

    /**
     * Unlike the EC certificate call, the common name is not validated here. The reply's
     * "publickeycert" string is returned as is, and failures map to AKS04.
     */
    @Override
    public String getRSAPublicKeyCert(long keyid, String common_name) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Get RSA Publickey Certificate Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("keyid", Long.toString(keyid));
        // org.json's put removes the key when the value is null, so a null common name leaves
        // "common_name" out of the request rather than storing a JSON null.
        inputdata.put("common_name", common_name);

        try {
            result = this.callKeyStoreServer("/getRSAPublicKeyCert", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching RSA Public key certificate:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS04);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::RSA PublicKey Certificate is returned:::");
        return result.getString("publickeycert");
    }

    /**
     * Only the ciphertext is checked; null or "" gives AKA21. The algorithm is forwarded as given,
     * and a null algorithm leaves "algorithm" out of the request because put drops null values.
     * Returns the reply's "data" string; a server failure gives AKS05.
     */
    @Override
    public String decryptWithRSAPrivateKey(long keyid, String encrypted_data, String algorithm) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Decrypt using RSA Privatekey Request received:::");
        if (encrypted_data != null && encrypted_data.length() != 0) {
            JSONObject inputdata = new JSONObject();
            inputdata.put("encrypted_data", encrypted_data);
            inputdata.put("algorithm", algorithm);
            inputdata.put("keyid", Long.toString(keyid));

            try {
                result = this.callKeyStoreServer("/decryptWithPrivateKey", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while decrypting data using RSA privatekey:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS05);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::The encrypted data is decrypted successfully using RSA privatekey:::");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given encryptedData is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA21);
        }

        return result.getString("data");
    }

    // Entries the server reports as "-1" failed to decrypt and are left out of the response
    @Override
    public JSONObject decryptBulkWithRSAPrivateKey(long keyId, JSONObject encryptedDataObject, String algorithm) throws EARException, Exception {
        // Decrypts a batch: the caller's JSON object maps its own keys to ciphertexts, and a new
        // object is returned holding only the entries the server decrypted. Unlike the
        // single-value calls, keyid is put as a raw long rather than a string, and the
        // encrypted_data object is nested in the request rather than stringified.
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Decrypt Bulk Data using RSA Privatekey Request received:::");
        if (encryptedDataObject != null && encryptedDataObject.length() != 0) {
            // The limit counts top-level keys: an object with 20 entries passes, while one with 21
            // fails with AKA29 before any request is made.
            int max_bulk_pairs = 20;
            if (encryptedDataObject.length() > max_bulk_pairs) {
                LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Maximum 20 keyValue pairs are allowed:::");
                throw new EARException(EARErrorCode.AKA29);
            }
            JSONObject postData = new JSONObject();
            postData.put("keyid", keyId);
            postData.put("algorithm", algorithm);
            postData.put("encrypted_data", encryptedDataObject);

            try {
                // Like the PGP, GPG and JWE/JWS calls, this one passes true as the third argument,
                // where the other RSA, SSH, AES and EC calls pass false.
                result = this.callKeyStoreServer("/rsa/decryptBulk", postData, true);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while decrypting Bulk data using RSA privatekey:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS06);
            }

            // "err_msg" must be present in every reply, or get throws a JSONException. Because its
            // toString is compared with "-1", both a numeric -1 and the string "-1" count as no
            // error. Any other value is only logged, and processing carries on with whatever data
            // came back.
            if (!result.get("err_msg").toString().equals("-1")) {
                String err = result.getString("err_msg");
                // Strips the first and last characters before logging, so a value like "[a, b]" is
                // logged as "a, b". A value shorter than two characters would make substring
                // throw.
                err = err.substring(1, err.length() - 1);
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::The given encrypted datas are failed to decrypt using RSA privatekey:::{0}:::", err);
            }

            JSONObject containsStatus = result.getJSONObject("data");
            JSONObject responseData = new JSONObject();
            Iterator<String> keys = containsStatus.keys();
            // Copies entries from "data" into a fresh object. The test calls equals on the stored
            // Object, so only a String "-1" is filtered out and a numeric -1 would be kept.
            // Example: {"a":"x","b":"-1"} yields {"a":"x"}. Iteration order does not matter
            // because the result is keyed.
            while(keys.hasNext()) {
                String key = keys.next();
                if (!containsStatus.get(key).equals("-1")) {
                    responseData.put(key,containsStatus.get(key));
                }
            }

            // When every entry failed, or "data" was empty, the caller gets AKS06. That is the
            // same code as a failed call, so the two cases cannot be told apart by code alone.
            if (responseData.length() == 0) {
                throw new EARException(EARErrorCode.AKS06);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::The encrypted datas are decrypted successfully using RSA privatekey:::");
            return responseData;
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given encrypted data object is NULL/Empty");
            throw new EARException(EARErrorCode.AKA23);
        }
    }

    /**
     * The data check runs before the key check, so a call with both missing reports AKA21 rather
     * than AKA30. The public key is caller-supplied text, not a stored id. The value passed as
     * encryptedData goes out under "data", and the reply's "encrypted_data" is returned. Failures
     * map to AKS07.
     */
    @Override
    public String encryptWithRSAPublicKey(String publickey, String encryptedData) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Encrypt Data using RSA Publickey Request received:::");
        if (encryptedData != null && encryptedData.length() != 0) {
            if (publickey != null && publickey.length() != 0) {
                JSONObject inputdata = new JSONObject();
                inputdata.put("publickey", publickey);
                inputdata.put("data", encryptedData);

                try {
                    result = this.callKeyStoreServer("/encryptWithPublicKey", inputdata, false);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while encrypting data using RSA privatekey:::{0}", e.getMessage());
                    throw new EARException(EARErrorCode.AKS07);
                }

                LOGGER.log(Level.INFO, "KeyStore Agent:::The given data is encrypted successfully using RSA privatekey:::");
                return result.getString("encrypted_data");
            } else {
                LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given public key is NULL/Empty:::");
                throw new EARException(EARErrorCode.AKA30);
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given data is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA21);
        }
    }

    /**
     * The removePadding flag is sent as the string "true" or "false" under "remove_padding", and
     * the server applies it. Empty or null data gives AKA21 and a server failure gives AKS08.
     * Unlike most methods here, nothing is logged on success before "signed_data" is returned.
     */
    @Override
    public String signWithRSAPrivateKey(long keyId, String data, boolean removePadding) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Sign with RSA Privatekey Request received:::");
        if (data != null && data.length() != 0) {
            JSONObject inputdata = new JSONObject();
            inputdata.put("data", data);
            inputdata.put("keyid", Long.toString(keyId));
            inputdata.put("remove_padding", Boolean.toString(removePadding));

            try {
                result = this.callKeyStoreServer("/rsa/sign", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while signing data using RSA privatekey:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS08);
            }

            return result.getString("signed_data");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::RSA:::Given data is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA21);
        }
    }

    /**
     * Fills in and returns the same EARRSAKeyStore the caller passed rather than a new object.
     * Owner, password and certificates are sent only when the input already has them, with
     * certificates sent as the string form of their JSON. A null argument fails with a
     * NullPointerException at getKeyId, right after the request is logged. Failures of the call
     * map to AKS19.
     */
    @Override
    public EARRSAKeyStore getRSAKeyStore(EARRSAKeyStore keyStoreData) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Get RSA KeyStore Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("keyid", Long.toString(keyStoreData.getKeyId()));
        if (keyStoreData.hasOwner()) {
            inputdata.put("owner", keyStoreData.getOwner());
        }

        if (keyStoreData.hasPassword()) {
            inputdata.put("password", keyStoreData.getPassword());
        }

        if (keyStoreData.hasCertificates()) {
            inputdata.put("certificates", keyStoreData.getCertificatesAsJSON().toString());
        }

        try {
            result = this.callKeyStoreServer("/rsa/keystore", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching RSA KeyStore:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS19);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::RSA KeyStore is returned:::");
        // The keystore file is always taken from the reply, but the reply's password and
        // certificate only fill gaps, so a password or certificates the caller supplied are kept.
        // Example: a caller with a password but no certificates keeps its own password and gets
        // the server's "publickeycert" added; in that case the reply must contain "publickeycert"
        // or getString throws.
        keyStoreData.setKeyStoreFile(result.getString("keystore"));
        if (!keyStoreData.hasPassword()) {
            keyStoreData.setPassword(result.getString("password"));
        }

        if (!keyStoreData.hasCertificates()) {
            keyStoreData.addPublicKeyCertificate(result.getString("publickeycert"));
        }

        return keyStoreData;
    }

    /**
     * Delegates with no subject names, so the request carries only "keyid". Like its overload, it
     * declares only EARException, unlike most methods here.
     */
    @Override
    public String getRSACSRCert(long keyId) throws EARException {
        String ret =  this.getRSACSRCert(keyId, null );
        return ret;
    }

    /**
     * Subject names are sent as a string under the singular key "certSubjectName", not as a nested
     * object, and the explicit null check skips the key when none are given. A failed call becomes
     * AKS18 and the reply's "csr_cert" is returned. Because only EARException is declared, a
     * missing "csr_cert" surfaces as an unchecked JSONException.
     */
    @Override
    public String getRSACSRCert(long keyId, JSONObject certSubjectNames) throws EARException {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::RSA:::Get CSR Certificate Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("keyid", Long.toString(keyId));
        if (certSubjectNames != null) {
            inputdata.put("certSubjectName", certSubjectNames.toString());
        }

        try {
            result = this.callKeyStoreServer("/rsa/getCSRCert", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching RSA CSR certificate:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS18);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::RSA CSR Certificate is returned:::");
        return result.getString("csr_cert");
    }

    /**
     * Sends an empty request, so neither a key size nor a comment is supplied. All four SSH RSA
     * overloads post to the same endpoint and differ only in which of "keysize" and "comment" they
     * add; each maps failure to AKS02 and reads "keyid".
     */
    @Override
    public long generateSSHRSAKeyPair() throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::SSHRSA:::Generate SSHRSA Keypair Request received:::");
        JSONObject inputdata = new JSONObject();

        try {
            result = this.callKeyStoreServer("/generateSSHRSAKeypair", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating SSHRSA KeyPair:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS02);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::SSHRSA Keypair generated successfully:::");
        return result.getLong("keyid");
    }

    /**
     * Unlike generateRSAKeyPair, the key size is not checked here; any int, such as 3072 or -1, is
     * sent as its decimal string.
     */
    @Override
    public long generateSSHRSAKeyPair(int keysize) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::SSHRSA:::Generate SSHRSA Keypair Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("keysize", Integer.toString(keysize));

        try {
            result = this.callKeyStoreServer("/generateSSHRSAKeypair", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating SSHRSA KeyPair:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS02);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::SSHRSA Keypair generated successfully:::");
        return result.getLong("keyid");
    }

    /**
     * A null or empty comment fails with AKA46 before the request is even logged, because the
     * check wraps the whole body. A valid comment is sent as given.
     */
    @Override
    public long generateSSHRSAKeyPair(String comment) throws EARException, Exception {
        if (comment != null && comment.length() != 0) {
            JSONObject result = new JSONObject();
            LOGGER.log(Level.INFO, ":::keystoreagent:::SSHRSA:::Generate SSHRSA Keypair Request received:::");
            JSONObject inputdata = new JSONObject();
            inputdata.put("comment", comment);

            try {
                result = this.callKeyStoreServer("/generateSSHRSAKeypair", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating SSHRSA KeyPair:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS02);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::SSHRSA Keypair generated successfully:::");
            return result.getLong("keyid");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::KeyStore SSHRSA:::Given comment is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA46);
        }
    }

    /**
     * Combines both inputs: the comment must be non-empty (AKA46), while the key size, as in the
     * single-argument overload, goes unchecked.
     */
    @Override
    public long generateSSHRSAKeyPair(String comment, int keysize) throws EARException, Exception {
        if (comment != null && comment.length() != 0) {
            JSONObject result = new JSONObject();
            LOGGER.log(Level.INFO, ":::keystoreagent:::SSHRSA:::Generate SSHRSA Keypair Request received:::");
            JSONObject inputdata = new JSONObject();
            inputdata.put("keysize", Integer.toString(keysize));
            inputdata.put("comment", comment);

            try {
                result = this.callKeyStoreServer("/generateSSHRSAKeypair", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating SSHRSA KeyPair:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS02);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::SSHRSA Keypair generated successfully:::");
            return result.getLong("keyid");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::KeyStore SSHRSA:::Given comment is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA46);
        }
    }

    /**
     * Looks up an SSH RSA key using the "keyid" spelling and returns the reply's "publickey";
     * failures use AKS03.
     */
    @Override
    public String getSSHRSAPublicKey(long keyid) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::SSHRSA:::Get SSHRSA Publickey Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("keyid", Long.toString(keyid));

        try {
            result = this.callKeyStoreServer("/getSSHRSAPublicKey", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching SSHRSA publickey:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS03);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::SSHRSA PublicKey is returned:::");
        return result.getString("publickey");
    }

    /**
     * Returns the private key as the reply's "privatekey" string; the value itself is not logged.
     * Failures use AKS09, a code no other method here uses.
     */
    @Override
    public String getSSHRSAPrivateKey(long keyId) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::SSHRSA:::Get SSHRSA Privatekey Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("keyid", Long.toString(keyId));

        try {
            result = this.callKeyStoreServer("/getSSHRSAPrivateKey", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching SSHRSA privatekey:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS09);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::SSHRSA PrivateKey is returned:::");
        return result.getString("privatekey");
    }

    /**
     * The owner must be non-empty (AKA31). The expiry is not range-checked, so 0 or a negative
     * long is sent as its decimal string under "expiry". The new id comes back under "keyid", even
     * though later PGP calls send it as "key_id".
     */
    @Override
    public long generatePGPKeyPair(String owner, long expiresAt) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Generate PGP KeyPair Request received:::");
        if (owner != null && owner.length() != 0) {
            JSONObject inputdata = new JSONObject();
            inputdata.put("owner", owner);
            inputdata.put("expiry", Long.toString(expiresAt));

            try {
                result = this.callKeyStoreServer("/generatePGPKeypair", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating PGP KeyPair:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS02);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::PGP Keypair generated successfully:::");
            return result.getLong("keyid");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given keyOwner is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA31);
        }
    }

    /**
     * Declares only Exception but still throws EARException (AKS03) on failure; the id is sent as
     * "key_id".
     */
    @Override
    public String getPGPPublicKey(long keyId) throws Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Get PGP Publickey Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("key_id", Long.toString(keyId));

        try {
            result = this.callKeyStoreServer("/getPGPPublicKey", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching PGP publickey:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS03);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::PGP PublicKey is returned:::");
        return result.getString("publickey");
    }

    /**
     * Forwards two ids: aesKeyId under "aes_key_id" and keyId under "key_id". scbPublicKey is
     * required only when verify is true. With verify false, a null key is dropped from the request
     * by put, while an empty string is still sent. Failures map to AKS05 and the reply's "data" is
     * returned.
     */
    @Override
    public String decryptWithPGPPrivateKey(long aesKeyId, long keyId, String encryptedData, boolean verify, String scbPublicKey) throws Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Decrypt Data using PGP PrivateKey Request received:::");
        if (encryptedData != null && encryptedData.length() != 0) {
            // Runs only after the data check, so missing data takes precedence and yields AKA21
            // even when the key is also missing.
            if (verify && (scbPublicKey == null || scbPublicKey.length() == 0)) {
                LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given scbpublic key is NULL/Empty");
                throw new EARException(EARErrorCode.AKA30);
            } else {
                JSONObject inputdata = new JSONObject();
                inputdata.put("aes_key_id", Long.toString(aesKeyId));
                inputdata.put("key_id", Long.toString(keyId));
                inputdata.put("encrypted_data", encryptedData);
                inputdata.put("scb_publickey", scbPublicKey);
                inputdata.put("verify", Boolean.toString(verify));

                try {
                    result = this.callKeyStoreServer("/decryptWithPGPPrivateKey", inputdata, true);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while decrypting data using PGP privatekey:::{0}", e.getMessage());
                    throw new EARException(EARErrorCode.AKS05);
                }

                LOGGER.log(Level.INFO, "KeyStore Agent:::The given encrypted data is decrypted successfully using PGP Privatekey:::");
                return result.getString("data");
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given encryptedData is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA21);
        }
    }

    /**
     * Unlike PGP decryption, scbPublicKey is required whatever the sign flag is; the flag itself
     * is sent as "true" or "false". Checks run data first (AKA21), then the key (AKA30). The value
     * passed as encryptedData goes out under "data", the reply's "data" is returned, and failures
     * map to AKS07.
     */
    @Override
    public String encryptWithPGPPublicKey(long aesKeyId, long keyId, String encryptedData, boolean sign, String scbPublicKey) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Encrypt Data using PGP PublicKey Request received:::");
        if (encryptedData != null && encryptedData.length() != 0) {
            if (scbPublicKey != null && scbPublicKey.length() != 0) {
                JSONObject inputdata = new JSONObject();
                inputdata.put("aes_key_id", Long.toString(aesKeyId));
                inputdata.put("key_id", Long.toString(keyId));
                inputdata.put("scb_publickey", scbPublicKey);
                inputdata.put("sign", Boolean.toString(sign));
                inputdata.put("data", encryptedData);

                try {
                    result = this.callKeyStoreServer("/encryptWithPGPPublicKey", inputdata, true);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while encrypting data using PGP publickey:::{0}", e.getMessage());
                    throw new EARException(EARErrorCode.AKS07);
                }

                LOGGER.log(Level.INFO, "KeyStore Agent:::The given data is encrypted using PGP Publickey:::");
                return result.getString("data");
            } else {
                LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given scbpublic key is NULL/Empty");
                throw new EARException(EARErrorCode.AKA30);
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given data is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA21);
        }
    }

    /**
     * Sends the existing id with the new owner and expiry. The reply is assigned but never read,
     * so success is signalled only by the absence of an exception. An empty owner gives AKA31 and
     * a server failure gives AKS10.
     */
    @Override
    public void regeneratePGPKeyPair(long keyId, String keyOwner, long expiresAt) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::PGP:::Re-generate PGP KeyPair Request received:::");
        if (keyOwner != null && keyOwner.length() != 0) {
            JSONObject inputdata = new JSONObject();
            inputdata.put("key_id", Long.toString(keyId));
            inputdata.put("owner", keyOwner);
            inputdata.put("expiry", Long.toString(expiresAt));

            try {
                result = this.callKeyStoreServer("/regeneratePGPKeypair", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while re-generating PGP KeyPair:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS10);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::PGP keypair regenerated and updated:::");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::PGP:::Given keyOwner is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA31);
        }
    }

    /**
     * Takes no parameters and sends an empty request. The new id is read from "keyid", and
     * failures map to AKS11.
     */
    @Override
    public long generateAESKeyIv() throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::AES:::Generate AES KeyIv Request received:::");
        JSONObject inputdata = new JSONObject();

        try {
            result = this.callKeyStoreServer("/generateAESKeyIv", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating AES KeyIv:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS11);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::AES KeyIv is generated:::");
        return result.getLong("keyid");
    }

    /**
     * Copies only the "key" and "iv" strings into a new object, so other fields in the reply are
     * not passed to callers, and a reply missing either one throws a JSONException. Failures of
     * the call map to AKS12.
     */
    @Override
    public JSONObject getAESKeyIv(long keyId) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::AES:::Get AES KeyIv Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("key_id", Long.toString(keyId));

        try {
            result = this.callKeyStoreServer("/getAESKeyIv", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching AES KeyIv:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS12);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::AES KeyIv is returned:::");
        JSONObject outData = new JSONObject();
        outData.put("key", result.getString("key"));
        outData.put("iv", result.getString("iv"));
        return outData;
    }

    /**
     * No curve is given, so the request is empty. Both EC generate overloads read the new id back
     * as "key_id".
     */
    @Override
    public long generateECKeyPair() throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Generate EC KeyPair Request received:::");
        JSONObject inputdata = new JSONObject();

        try {
            result = this.callKeyStoreServer("/ec/generatekeypair", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating EC KeyPair:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS02);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::EC Keypair is generated:::");
        return result.getLong("key_id");
    }

    /**
     * Only null is rejected (AKA40); an empty string passes and is sent as "spec".
     */
    @Override
    public long generateECKeyPair(String spec) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Generate EC KeyPair Request received:::");
        if (spec == null) {
            LOGGER.log(Level.SEVERE, ":::KeyStore Agent:::EC:::The given curve spec value is null");
            throw new EARException(EARErrorCode.AKA40);
        } else {
            JSONObject inputData = new JSONObject();
            inputData.put("spec", spec);

            try {
                result = this.callKeyStoreServer("/ec/generatekeypair", inputData, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating EC KeyPair:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS02);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::EC Keypair is generated:::");
            return result.getLong("key_id");
        }
    }

    /**
     * The is_web3_key flag is sent as the string "true" or "false", and the reply's "publickey" is
     * returned as is. Failures use AKS03.
     */
    @Override
    public String getECPublicKey(long keyId, boolean is_web3_key) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Get EC PublicKey Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("key_id", Long.toString(keyId));
        inputdata.put("is_web3_key", Boolean.toString(is_web3_key));

        try {
            result = this.callKeyStoreServer("/ec/getpublickey", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching EC publickey:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS03);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::EC publickey is returned:::");
        return result.getString("publickey");
    }

    /**
     * Data must be non-empty (AKA21). Id, data and web3 flag all go out as strings, and the
     * reply's "signed_data" is returned. Failures use AKS08, the code shared with RSA signing.
     */
    @Override
    public String signWithECPrivateKey(long keyId, String data, boolean is_web3_key) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Sign with EC Privatekey Request received:::");
        if (data != null && data.length() != 0) {
            JSONObject inputdata = new JSONObject();
            inputdata.put("key_id", Long.toString(keyId));
            inputdata.put("data", data);
            inputdata.put("is_web3_key", Boolean.toString(is_web3_key));

            try {
                result = this.callKeyStoreServer("/ec/sign", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while signing data using EC privatekey:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS08);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::The given data is signed using EC privatekey:::");
            return result.getString("signed_data");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given data is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA21);
        }
    }

    /**
     * Mirrors RSA public-key encryption: data is checked before the key, so both missing yields
     * AKA21, and the key is caller-supplied text rather than an id. Failures map to AKS07.
     */
    @Override
    public String encryptWithECPublicKey(String publickey, String encryptedData) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Encrypt Data using EC Publickey Request received:::");
        if (encryptedData != null && encryptedData.length() != 0) {
            if (publickey != null && publickey.length() != 0) {
                JSONObject inputdata = new JSONObject();
                inputdata.put("publickey", publickey);
                inputdata.put("data", encryptedData);

                try {
                    result = this.callKeyStoreServer("/ec/encryptWithPublicKey", inputdata, false);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while encrypting data using EC publickey:::{0}", e.getMessage());
                    throw new EARException(EARErrorCode.AKS07);
                }

                LOGGER.log(Level.INFO, "KeyStore Agent:::The given data is encrypted successfully using EC publickey:::");
                return result.getString("encrypted_data");
            } else {
                LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given public key is NULL/Empty:::");
                throw new EARException(EARErrorCode.AKA30);
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given data is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA21);
        }
    }

    /**
     * Unlike the RSA variant, no algorithm is sent and the id uses "key_id". Empty ciphertext
     * yields AKA21 and a server failure yields AKS05.
     */
    @Override
    public String decryptWithECPrivateKey(long keyid, String encrypted_data) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Decrypt using EC Privatekey Request received:::");
        if (encrypted_data != null && encrypted_data.length() != 0) {
            JSONObject inputdata = new JSONObject();
            inputdata.put("key_id", Long.toString(keyid));
            inputdata.put("encrypted_data", encrypted_data);

            try {
                result = this.callKeyStoreServer("/ec/decryptWithPrivateKey", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while decrypting data using EC privatekey:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS05);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::The encrypted data is decrypted successfully using ECprivatekey:::");
            return result.getString("data");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given encryptedData is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA21);
        }
    }

    /**
     * Checks three inputs in order, data (AKA21), key (AKA30), signature (AKA38), so only the
     * first missing one is reported. A false return means the server's "verify_sign" was false. A
     * failed call instead throws AKK12, so callers see a mismatch as false and a failing call as
     * an exception.
     */
    @Override
    public boolean verifyWithECPublicKey(String publickey, String data, String signature) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Verify Sign using EC Publickey Request received:::");
        if (data != null && data.length() != 0) {
            if (publickey != null && publickey.length() != 0) {
                if (signature != null && signature.length() != 0) {
                    JSONObject inputdata = new JSONObject();
                    inputdata.put("publickey", publickey);
                    inputdata.put("data", data);
                    inputdata.put("signature", signature);

                    try {
                        result = this.callKeyStoreServer("/ec/verifySign", inputdata, false);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while verifying sign using EC publickey:::{0}", e.getMessage());
                        throw new EARException(EARErrorCode.AKK12);
                    }

                    LOGGER.log(Level.INFO, "KeyStore Agent:::The given sign is everified successfully using EC publickey:::");
                    return result.getBoolean("verify_sign");
                } else {
                    LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given signature is NULL/Empty:::");
                    throw new EARException(EARErrorCode.AKA38);
                }
            } else {
                LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given public key is NULL/Empty:::");
                throw new EARException(EARErrorCode.AKA30);
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::EC:::Given data is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA21);
        }
    }

    /**
     * Unlike getRSAPublicKeyCert, the common name is required here (AKA22). The hash argument is
     * sent as "algorithm" only when non-null, and an empty string is still sent. Failures map to
     * AKS04.
     */
    @Override
    public String getECPublicKeyCertificate(long keyId, String commonName, String hash) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::EC:::Get EC Publickey Certificate Request received:::");
        if (commonName != null && commonName.length() != 0) {
            JSONObject inputdata = new JSONObject();
            inputdata.put("key_id", Long.toString(keyId));
            inputdata.put("common_name", commonName);
            if(hash != null){
                inputdata.put("algorithm", hash);
            }

            try {
                result = this.callKeyStoreServer("/ec/getPublicKeyCertificate", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching EC Public key certificate:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS04);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::EC PublicKey Certificate is returned:::");
            return result.getString("publickeycert");
        } else {
            LOGGER.log(Level.SEVERE, "KeyStoreAgent ::: The given common name is NULL/EMPTY:::");
            throw new EARException(EARErrorCode.AKA22);
        }
    }

    /**
     * A non-empty user id is required (AKA32). The new id comes back under "key_id", and failures
     * use AKS02.
     */
    @Override
    public long generateGPGKeyPair(String userId) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::GPG:::Generate GPG KeyPair Request received:::");
        if (userId != null && userId.length() != 0) {
            JSONObject inputdata = new JSONObject();
            inputdata.put("user_id", userId);

            try {
                result = this.callKeyStoreServer("/gpg/generatekeypair", inputdata, false);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating GPG KeyPair:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS02);
            }

            LOGGER.log(Level.INFO, "KeyStore Agent:::GPG Keypair is returned:::");
            return result.getLong("key_id");
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given userId is NUL?Empty");
            throw new EARException(EARErrorCode.AKA32);
        }
    }

    /**
     * Same shape as the other public key lookups: the id goes out as a "key_id" string,
     * "publickey" is returned, and failures use AKS03.
     */
    @Override
    public String getGPGPublicKey(long key_id) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::GPG:::Get GPG PublicKey Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("key_id", Long.toString(key_id));

        try {
            result = this.callKeyStoreServer("/gpg/getpublickey", inputdata, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while fetching GPG publickey:::{0}", e.getMessage());
            throw new EARException(EARErrorCode.AKS03);
        }

        LOGGER.log(Level.INFO, "KeyStore Agent:::GPG publickey is returned:::");
        return result.getString("publickey");
    }

    /**
     * Checks four text inputs in nesting order: sender (AKA33), recipient (AKA34), data (AKA21),
     * public key (AKA30), so only the outermost missing one is reported. The numeric publicKeyid
     * is sent under "key_id" alongside the caller-supplied publickey text. The reply's
     * "encrypted_data" is returned and failures map to AKS07.
     */
    @Override
    public String encryptAndSignWithGPG(long publicKeyid, String senderId, String recipientId, String data, String publickey) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::GPG:::Encrypt and Sign with GPG KeyPair Request received:::");
        if (senderId != null && senderId.length() != 0) {
            if (recipientId != null && recipientId.length() != 0) {

                if (data != null && data.length() != 0) {
                    if (publickey != null && publickey.length() != 0) {
                        JSONObject inputdata = new JSONObject();
                        inputdata.put("key_id", Long.toString(publicKeyid));
                        inputdata.put("sender_id", senderId);
                        inputdata.put("recipient_id", recipientId);
                        inputdata.put("data", data);
                        inputdata.put("publickey", publickey);

                        try {
                            result = this.callKeyStoreServer("/gpg/encryptandsign", inputdata, true);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while encrypting and signing the data using GPG KeyPair:::{0}", e.getMessage());
                            throw new EARException(EARErrorCode.AKS07);
                        }

                        LOGGER.log(Level.INFO, "KeyStore Agent:::The given data is encrypted and signed using GPG keypair:::");
                        return result.getString("encrypted_data");
                    } else {
                        LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given publickey is NULL/Empty");
                        throw new EARException(EARErrorCode.AKA30);
                    }
                } else {
                    LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given data is NULL/Empty");
                    throw new EARException(EARErrorCode.AKA21);
                }
            } else {
                LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given recipientId is NULL/Empty");
                throw new EARException(EARErrorCode.AKA34);
            }
        } else {
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::GPG:::Given senderId is NULL/Empty");
            throw new EARException(EARErrorCode.AKA33);
        }
    }

    /**
     * Uses early returns instead of else branches: data is checked first (AKA21), then the public
     * key (AKA30). A present customHeader is nested as a JSON object, not stringified as in the
     * CSR call. The algorithm is forwarded unchecked, and a null algorithm is dropped by put.
     * Failures map to AKS14 and the result is read from "encrypted_data".
     */
    @Override
    public String generateJWE(String data,JSONObject customHeader,String publickey,String algorithm) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::JWE:::Generate JWE Request received:::");
        if (data != null && data.length() != 0) {
            if (publickey != null && publickey.length() != 0) {
                JSONObject result = new JSONObject();
                JSONObject inputdata = new JSONObject();
                inputdata.put("publickey", publickey);
                inputdata.put("data",data);
                inputdata.put("algorithm",algorithm);
                if(customHeader != null){
                    inputdata.put("custom_header",customHeader);
                }
                try{
                    result = this.callKeyStoreServer("/generateJWE", inputdata, true);
                }
                catch (Exception e){
                    LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating JWE:::{0}", e.getMessage());
                    throw new EARException(EARErrorCode.AKS14);
                }
                LOGGER.log(Level.INFO, "KeyStore Agent:::JWE generated successfully:::");
                return result.getString("encrypted_data");
            }
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWE:::Given public key is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA30);
        }
        LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWE:::Given data is NULL/Empty:::");
        throw new EARException(EARErrorCode.AKA21);
    }

    /**
     * Delegates with a null header, so no "custom_header" key is sent.
     */
    @Override
    public String generateJWE(String data,String publicKey,String algorithm) throws EARException, Exception {
        return this.generateJWE(data,null,publicKey,algorithm);
    }

    /**
     * Signs with a stored key whose id is put as a raw long, not a string. Only data is validated
     * (AKA21); a null algorithm is simply left out of the request. Failures use AKS15, and the
     * reply's "signed_data" is returned.
     */
    @Override
    public String generateJWS(long keyId,String data,JSONObject customHeader,String algorithm) throws EARException, Exception {
        LOGGER.log(Level.INFO, ":::keystoreagent:::JWS:::Generate JWS Request received:::");
        if(data != null && data.length() != 0){
            JSONObject result = new JSONObject();
            JSONObject inputdata = new JSONObject();
            inputdata.put("key_id",keyId);
            inputdata.put("data",data);
            inputdata.put("algorithm",algorithm);
            if(customHeader != null){
                inputdata.put("custom_header",customHeader);
            }
            try{
                result = this.callKeyStoreServer("/generateJWS", inputdata, true);
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while generating JWE:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS15);
            }
            LOGGER.log(Level.INFO, "KeyStore Agent:::JWS generated successfully:::");
            return result.getString("signed_data");
        }
        LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWS:::Given data is NULL/Empty:::");
        throw new EARException(EARErrorCode.AKA21);
    }

    /**
     * Delegates with a null header, so the request carries only key_id, data and algorithm.
     */
    @Override
    public String generateJWS(long keyId,String data,String algorithm) throws EARException, Exception{
        return this.generateJWS(keyId,data,null, algorithm);
    }

    /**
     * Needs both the data (AKA21) and the public key text (AKA30), checked in that order. Returns
     * the server's "verify_sign" boolean, while a failed call throws AKS16 instead of returning
     * false.
     */
    @Override
    public boolean verifyJWS(String data,String publickey) throws EARException, Exception{
        LOGGER.log(Level.INFO, ":::keystoreagent:::JWS:::Verify JWS Request received:::");
        if(data != null && data.length() != 0) {
            if (publickey != null &&  publickey.length() != 0) {
                JSONObject result = new JSONObject();
                JSONObject inputdata = new JSONObject();
                inputdata.put("publickey",publickey);
                inputdata.put("data",data);
                try{
                    result  = this.callKeyStoreServer("/verifyJWS",inputdata,true);
                }
                catch (Exception e){
                    LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while verifying JWS:::{0}", e.getMessage());
                    throw new EARException(EARErrorCode.AKS16);
                }
                LOGGER.log(Level.INFO, "KeyStore Agent:::JWS verified successfully:::");
                return result.getBoolean("verify_sign");
            }
            LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWE:::Given public key is NULL/Empty:::");
            throw new EARException(EARErrorCode.AKA30);
        }
        LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWS:::Given data is NULL/Empty:::");
        throw new EARException(EARErrorCode.AKA21);
    }

    /**
     * Sends the key id as a raw long and the input as "encrypted_data", then returns the reply's
     * "data". Empty input yields AKA21 and a failed call yields AKS17.
     */
    @Override
    public String decryptJWE(long keyId,String data) throws EARException, Exception{
        LOGGER.log(Level.INFO, ":::keystoreagent:::JWE:::Decrypt JWE Request received:::");
        if(data != null && data.length() != 0) {
            JSONObject result = new JSONObject();
            JSONObject inputData = new JSONObject();
            inputData.put("key_id",keyId);
            inputData.put("encrypted_data",data);
            try{
                result = this.callKeyStoreServer("/decryptJWE",inputData,true);
            }
            catch (Exception e){
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while decrypting JWE:::{0}", e.getMessage());
                throw new EARException(EARErrorCode.AKS17);
            }
            LOGGER.log(Level.INFO, "KeyStore Agent:::JWE decrypted successfully:::");
            return result.getString("data");
        }
        LOGGER.log(Level.SEVERE, ":::keystoreagent:::JWE:::Given data is NULL/Empty:::");
        throw new EARException(EARErrorCode.AKA21);
}

    /**
     * The only method that does not use callKeyStoreServer. It builds the URL from
     * KeyStoreAgentConfiguration.getKeyStoreDomain() plus "/deleteKeypair" and passes "DELETE" to
     * KeyStoreHttpHandler. It returns nothing, so success means no exception was thrown.
     */
    @Override
    public void deleteKeypair(long keyId) throws EARException, Exception {
        JSONObject result = new JSONObject();
        LOGGER.log(Level.INFO, ":::keystoreagent:::Delete Keypair Request received:::");
        JSONObject inputdata = new JSONObject();
        inputdata.put("key_id", Long.toString(keyId));

        try {
            result = KeyStoreHttpHandler.getHTTPResponse(KeyStoreAgentConfiguration.getKeyStoreDomain() + "/deleteKeypair", inputdata, "DELETE", false);
            // A "status" of "failed" throws AKA35 inside the try. The catch below then catches it
            // and throws a fresh AKA35, so such a failure is logged twice: once with the server's
            // err_msg and once with the exception message. A reply without "status" also reaches
            // the catch, as a JSONException, and yields AKA35.
            if (result.getString("status").equals("failed")) {
                LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while deleting keypair:::{0}:::{1}", new Object[]{keyId, result.getString("err_msg")});
                throw new EARException(EARErrorCode.AKA35);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "KeyStore Agent:::Error while deleting keypair:::{0}:::{1}", new Object[]{keyId, e.getMessage()});
            throw new EARException(EARErrorCode.AKA35);
        }

        // Reached only when the status was anything other than "failed"; the id is passed in an
        // Object array to fill the {0} placeholder.
        LOGGER.log(Level.INFO, "KeyStore Agent:::Keypair is deleted:::{0}", new Object[]{keyId});
    }
}
