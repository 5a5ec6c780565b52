package com.zoho.ear.agent.kmsagent.keystore;

import com.zoho.ear.agent.kmsagent.util.KMSAgentKeyManagement;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import name.neuhalfen.projects.crypto.bouncycastle.openpgp.BouncyGPG;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.callbacks.KeyringConfigCallbacks;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.KeyringConfig;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.KeyringConfigs;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.Features;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.util.io.Streams;
import org.json.JSONObject;

/**
 * Creates and uses PGP key rings with a DSA primary key for signing and an ElGamal subkey for
 * encryption. They are stored under the label "GPG_2048" together with the passphrase that
 * protects the secret ring.
 */
public class KMSAgentKeyStoreGPG {

	private static final Logger LOGGER = Logger.getLogger(KMSAgentKeyStoreGPG.class.getName());

	/**
	 * This static block will add BC provider
	 */
	static {
		// Registers BC once at class load. All the "BC" provider lookups below rely on it.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * This method used to generate the PGP key pair and store it into DB
	 * 
	 * @param identity - email id
	 * @return - Insert status (keyid)
	 * @throws Exception - CryptographyException/Internal Server Error
	 */
	public static long generateGPGKeyPair(String identity) throws Exception {
		// Key generation runs outside the try, so its exceptions propagate unwrapped. Only store
		// failures, including the AKA19 for id 0, become AKK02.
		KeyPair dsaKeyPair = generateDsaKeyPair(2048);
		KeyPair elGamalKeyPair = generateElGamalKeyPair(2048);
		// The passphrase is random hex from IV bytes. It is stored with the key because
		// encryptWithGPG must unlock the secret ring with it.
		String passphrase = HexConverterUtil.BASE16_ENCODE(RandomGenerator.getAESIV());
		PGPKeyRingGenerator pgpKeyRingGen = createPGPKeyRingGenerator(dsaKeyPair, elGamalKeyPair, identity,
				passphrase.toCharArray());
		PGPSecretKeyRing pgpSecKeyRing = pgpKeyRingGen.generateSecretKeyRing();
		String privatekeyString = Base64.getEncoder().encodeToString(pgpSecKeyRing.getEncoded());
		PGPPublicKeyRing pgpPubKeyRing = pgpKeyRingGen.generatePublicKeyRing();
		String publickeyString = Base64.getEncoder().encodeToString(pgpPubKeyRing.getEncoded());
		try {
			long keyId = KMSAgentKeyManagement.storeKeyPair(privatekeyString, publickeyString,
					"GPG_2048", passphrase);
			if (keyId == 0) {
				LOGGER.log(Level.SEVERE, "KMS Agent KeyStore GPG:::Failed to store GPG KeyPair:::");
				throw new EARException(EARException.EARErrorCode.AKA19);
			}
			LOGGER.log(Level.INFO, "KMS Agent KeyStore GPG:::GPG KeyPair generated and stored successfully:::");
			return keyId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "GPG:::::::::Exception while inserting key in DB::::::::", e);
			throw new EARException(EARException.EARErrorCode.AKK02);
		}
	}

	/**
	 * This method used to generate the PGP key ring
	 * 
	 * @param dsaKeyPair
	 * @param elGamalKeyPair
	 * @param identity       - email id
	 * @param passphrase
	 * @return - PGPKeyRingGenerator
	 * @throws Exception - GeneralSecurityException
	 */
	private static PGPKeyRingGenerator createPGPKeyRingGenerator(KeyPair dsaKeyPair, KeyPair elGamalKeyPair,
			String identity, char[] passphrase) throws Exception {
		PGPKeyPair dsaPgpKeyPair = new JcaPGPKeyPair(PGPPublicKey.DSA, dsaKeyPair, new Date());
		PGPSignatureSubpacketVector signingKeySignature = signingKeySignature();
		PGPKeyPair elGamalPgpKeyPair = new JcaPGPKeyPair(PGPPublicKey.ELGAMAL_ENCRYPT, elGamalKeyPair, new Date());
		PGPSignatureSubpacketVector encryptionKeySignature = encryptionKeySignature();
		PGPDigestCalculator shaCalc = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);
		PGPKeyRingGenerator keyRingGen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, dsaPgpKeyPair,
				identity.split("@")[0] + " <" + identity + ">", shaCalc, signingKeySignature, null,
				new JcaPGPContentSignerBuilder(dsaPgpKeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA512),
				new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, shaCalc).setProvider("BC")
						.build(passphrase));
		// Adds the ElGamal subkey under the primary, flagged by encryptionKeySignature for
		// encryption only.
		keyRingGen.addSubKey(elGamalPgpKeyPair, encryptionKeySignature, null);
		return keyRingGen;
	}

	/**
	 * This method used to generate the PGP encryption key signature
	 * 
	 * @return PGPSignatureSubpacketVector
	 */
	private static PGPSignatureSubpacketVector encryptionKeySignature() {
		PGPSignatureSubpacketGenerator encryptionKeySignatureGenerator = new PGPSignatureSubpacketGenerator();
		encryptionKeySignatureGenerator.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
		return encryptionKeySignatureGenerator.generate();
	}

	/**
	 * This method used to generate the PGP signing key signature
	 * 
	 * @return PGPSignatureSubpacketVector
	 */
	private static PGPSignatureSubpacketVector signingKeySignature() {
		PGPSignatureSubpacketGenerator signingKeySignatureGenerator = new PGPSignatureSubpacketGenerator();
		// The primary key may sign and certify. Its preferences advertise AES-256, SHA-512 and
		// modification detection.
		signingKeySignatureGenerator.setKeyFlags(false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER);
		signingKeySignatureGenerator.setPreferredSymmetricAlgorithms(false,
				new int[] { SymmetricKeyAlgorithmTags.AES_256 });
		signingKeySignatureGenerator.setPreferredHashAlgorithms(false, new int[] { HashAlgorithmTags.SHA512 });
		signingKeySignatureGenerator.setFeature(false, Features.FEATURE_MODIFICATION_DETECTION);
		return signingKeySignatureGenerator.generate();
	}

	/**
	 * This method used to generate the DSA KeyPair using BC provider
	 * 
	 * @param keySize - PGP key size 2048
	 * @return - KeyPair
	 * @throws Exception - GeneralSecurityException
	 */
	private static KeyPair generateDsaKeyPair(int keySize) throws NoSuchAlgorithmException, NoSuchProviderException {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DSA", "BC");
		keyPairGenerator.initialize(keySize);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		return keyPair;
	}

	/**
	 * This method used to generate the ElGamal KeyPair using BC provider
	 * 
	 * @param keySize - PGP key size 2048
	 * @return - KeyPair
	 * @throws Exception - GeneralSecurityException
	 */
	private static KeyPair generateElGamalKeyPair(int keySize) throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("ELGAMAL", "BC");
		keyPairGenerator.initialize(keySize);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		return keyPair;
	}

	/**
	 * This method used to get armored PGP public key
	 * 
	 * @param keyid - keyid
	 * @return - armored PGP public key
	 * @throws Exception - Cryptography Exception/Internal Server Exception
	 */
	public static String getGPGPublicKey(long keyid) throws Exception {
		// The stored value is a Base64 binary public ring. It is wrapped in ASCII armor and then
		// Base64-encoded again, so callers must decode once to get the armored text.
		try {
			String publicKey = KMSAgentKeyManagement.getKeyPair(keyid, "ENC_PUBLICKEY",
					"GPG_2048");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			OutputStream armor = new ArmoredOutputStream(os);
			armor.write(Base64.getDecoder().decode(publicKey));
			// close() writes the armor footer, so os is only complete after it.
			armor.close();
			return Base64.getEncoder().encodeToString(os.toByteArray());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "KMS Agent KeyStore PGP:::Exception occurred while fetching data:::", e);
			throw new EARException(EARException.EARErrorCode.AKK03);
		}
	}

	/**
	 * This method used to get the PGP private key
	 * 
	 * @param keyid - keyid
	 * @return - JSON object holding the PGP private key and its passphrase
	 * @throws Exception - Cryptography Exception/Internal Server Exception
	 */
	protected static JSONObject getGPGPrivateKey(long keyid) throws Exception {
		return KMSAgentKeyManagement.getPGPKey(keyid, "GPG_2048");
	}

	/**
	 * This method used to encrypt and sign with PGP key
	 * 
	 * @param keyId                    - keyid
	 * @param senderId                 - email id
	 * @param recipientId              - email id
	 * @param inputCompressedData      - InputSteam
	 * @param publicKeyInputStream     - InputSteam
	 * @return ByteArray               - encrypted byte array
	 * @throws Exception               - Cryptography Exception/Internal Server Exception
	 */
	public static byte[] encryptWithGPG(long keyId, String senderId, String recipientId, InputStream inputCompressedData,
			InputStream publicKeyInputStream) throws Exception {
		ByteArrayOutputStream encryptByteOutput = new ByteArrayOutputStream();
		// Runs outside the try, so a lookup failure propagates unwrapped. The JSON must hold
		// "privatekey" and "passphrase".
		JSONObject gpgSecretKeyObject = getGPGPrivateKey(keyId);
		try {
			KeyringConfig keyringConfigEncrypt = KeyringConfigs.withKeyRingsFromStreams(publicKeyInputStream,
					PGPUtil.getDecoderStream(new ByteArrayInputStream(
							Base64.getDecoder().decode(gpgSecretKeyObject.getString("privatekey")))),
					KeyringConfigCallbacks.withPassword(gpgSecretKeyObject.getString("passphrase")));
			// recipientId must be in the ring from publicKeyInputStream and senderId in the stored
			// secret ring. Closing the stream at the end of the block finishes the encryption and
			// signature, so the bytes are read only after it.
			try (final OutputStream outputStream = BouncyGPG.encryptToStream().withConfig(keyringConfigEncrypt)
					.withStrongAlgorithms().toRecipient(recipientId).andSignWith(senderId).binaryOutput()
					.andWriteTo(encryptByteOutput)) {
				Streams.pipeAll(inputCompressedData, outputStream);
			}
			return encryptByteOutput.toByteArray();
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "GPG::::::::Sender Id:::{0}:::Recipient Id:::{1}", new Object[] { senderId, recipientId });
			LOGGER.log(Level.SEVERE, "GPG::::::::Exception while encrypt and sign", e);
			throw new EARException(EARException.EARErrorCode.AKK07);
		}
	}
}
