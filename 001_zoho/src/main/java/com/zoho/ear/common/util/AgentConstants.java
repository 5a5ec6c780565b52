/*
 * Gathers the fixed names, numbers and byte markers that other classes share: HTTP verbs and
 * service paths, request and response field names, database table and column names, cache key
 * prefixes, cipher and provider names, and lengths used when splitting encrypted data. It also
 * holds integer codes for fetch sources, audit actions and operations. It holds only static final
 * fields and one nested enum, so there is no state to set up and no order of calls. Several values
 * are tied by arithmetic, such as prefix lengths and encoded IV lengths, so one cannot be changed
 * without checking the others.
 */
package com.zoho.ear.common.util;

import java.util.Map;

/**
 * The String and primitive fields are initialized with constant expressions, so they are
 * compile-time constants. Java copies their values into every class that reads them, so changing a
 * value here needs those classes recompiled too. The byte arrays and the map are not compile-time
 * constants and are read at run time.
 */
public class AgentConstants 
{
	
	 /**
	  * HTTP method tokens are case-sensitive, so these must stay upper case to match what a server
	  * expects.
	  */
	 public static final String POST_METHOD = "POST";

	 public static final String DELETE_METHOD = "DELETE";
	 
	 public static final String GET_METHOD = "GET";
	 
	 public static final String PUT_METHOD = "PUT";
	 
	 public static final boolean OAUTH_TRUE = true;	
	 
	 public static final boolean OAUTH_FALSE = false;
		
	 public static final int DECRYPT_DIRECT_ACCESS = 2;
			 
	 public static final String HTTPS_PREFIX = "https://";
	 
	 /**
	  * These dotted strings are lookup names for settings, not the domains or credentials
	  * themselves; what they resolve to depends on where callers read them.
	  */
	 public static final String ENCRYPTION_DOMAIN_KEY = "kms.encryption.domain";
	 
	 public static final String IAM_DOMAIN_KEY = "kms.iam.domain";
	 
	 public static final String KEYSTORE_ENCRYPTION_DOMAIN_KEY = "keystore.encryption.internal.domain";
	 
	 public static final String ISCSIGNATURE = "iscsignature";
	 
	 public static final String AGENT = "agent";
	 
	 public static final String KMS_CLIENT_ID_KEY = "kms.client.id";
	 
	 public static final String KMS_CLIENT_SECRET_KEY = "kms.client.secret";
	 
	 public static final String KMS_FILE_REDIS_KEY = "kms.file.redis.ip";
	 
	 public static final String KMS_DB_REDIS_KEY = "kms.db.redis.ip";
	 
	 public static final String KMS_REDIS_PORT_KEY = "kms.redis.port";	 
	 
	 public static final String KMS_COMMON_REFRESHTOKEN_KEY = "kms.common.refreshtoken";
	 
	 public static final String STATUS = "status";
	 
	 public static final String SUCCESS = "success";
	 
	 public static final String FAILED = "failed";
	 
	 public static final String KEY = "key";
	 
	 public static final String IV = "iv"; 
	 
	 public static final String KEYTOKEN = "keytoken";
	 
	 public static final String KEYLABEL="keyLabel";
	 
	 public static final String KEYLIST = "keylist";
	 
	 public static final String OWNER = "owner";
	 
	 public static final String CONSUMER = "consumer";
	 
	 public static final String ALL = "all";
	 
	 public static final String KEYTOKEN_LIST = "keytokenlist";
	 
	 public static final String INACTIVE_KEYTOKEN_LIST = "inactive_keytokenlist";
	 
	 /**
	  * Three spellings of the same idea exist here and at KMS_TYPE_PARAM and KMS_TYPE ("kms_type",
	  * "kmsType", "KMS_TYPE"). String comparison is case-sensitive, so each caller must use the
	  * spelling its context expects.
	  */
	 public static final String KMS_TYPE_SMALL = "kms_type";
	 
	 public static final String KMS_TYPE_PARAM = "kmsType"; 
	 
	 public static final String SOURCE_ID = "sourceId";
	 
	 public static final String DEK = "DEK";
	 
	 public static final String KEK = "KEK";
	 
	 public static final String COMMON_KMS_TYPE_SMALL = "common_kms_type";
	 
	 public static final String VALIDATE_CONSUMER = "commonkey_check";
	 
	 public static final String OPERATION = "operation";
	 
	 public static final String ERR_MSG = "err_msg";
	 
	 public static final String CLIENTID = "clientid";
	 
	 /**
	  * ZAAID and AGENT_ZAAID differ only in case ("zaaid" and "ZAAID"), so they are not
	  * interchangeable as map or parameter keys.
	  */
	 public static final String ZAAID = "zaaid";
	 
	 public static final String AGENT_ZAAID = "ZAAID";
	 
	 public static final String COMMON_ZAAID = "commonzaaid";
	 
	 public static final String ISENCRYPTED = "isEncrypted";	
	 
	 public static final String IS_BYOK_ENABLED = "is_byok_enabled";
	 
	 public static final String REFETCH_DEK = "refetch_dek";
	 
	 public static final String CACHE_EXPIRY = "cache_time";
	 
	 public static final String EXPIRY = "expiry";
	 
	 public static final String SERVER_KEY_META = "server_key_meta";
	 
	 public static final String SERVICE_NAME = "service_name";
	 
	 public static final String SERVICE_NAME_PARAM = "serviceName";
	 
	 public static final String DIGEST = "digest"; 
	 
	 //API URI
	 
	 public static final String KMS_TOKEN_PRESENT_URI = "/isTokenPresent";
	 
	 public static final String KMS_KEY_URI = "/zkms/v1/key";	 
	 
	 /**
	  * KMS_COMMON_KEY_URI and KMS_COMMON_KEYS_URI hold the same text, but they are separate
	  * constants, so editing one does not change the other.
	  */
	 public static final String KMS_COMMON_KEY_URI = "/zkms/v1/common-key";
	 
	 public static final String KMS_COMMON_KEYS_URI = "/zkms/v1/common-key";
	 
	 public static final String KMS_DEK_URI = "/zkms/v1/dek";
	 
	 /**
	  * KMS_KEK_URI and KMS_KEK_ADD_URI hold the same path; the same caution applies as for the
	  * common-key paths.
	  */
	 public static final String KMS_KEK_URI = "/zkms/v1/kek";
	 
	 public static final String KMS_MODULE_DEK_GET_URI = "/kms/getDEK";
	 
	 public static final String KMS_MODULE_DEK_BULK_GET_URI = "/kms/bulk/getDEK";
	 
	 public static final String KMS_KEK_ADD_URI = "/zkms/v1/kek";
	 
	 public static final String MODULE_REDIS_KEY_URI = "/zkms/v1/module-rek";
	 
	 public static final String KMS_DELETE_URI = "/kms/deleteKeyIv";
	 
	 public static final String KMS_ARCHIVE_KEYIV_URI = "/kms/archiveKeyIv";
	 
	 public static final String KMS_INIT_URI = "/kms/initagent";
	 
	 public static final String KMS_CLIENTID_URI = "/kms/getClientId";
	 
	 public static final String ACCESSTOKEN_URI = "/oauth/v2/internal/token";
	 
	 public static final String KMS_ARCHIVE_KEY_URI = "/zkms/v1/key/archive";
	 
	 public static final String KMS_ARCHIVE_DEK_URI = "/zkms/v1/dek/archive";
	 
	 public static final String KMS_ARCHIVE_KEK_URI = "/zkms/v1/kek/archive";
	 
	 public static final String KMS_PE_GENERATE_KEYPAIR_URI = "/kms/pe/generatekeypair";
	 
	 public static final String KMS_PE_REQUEST_PUBLICKEY_URI = "/kms/pe/requestpublickey";
	 
	 public static final String KMS_PE_REQUEST_PRIVATEKEY_URI = "/kms/pe/requestprivatekey";
	 
	 public static final String KMS_PE_RESPONSE_KEY_URI = "/kms/pe/responsepublickey";
	 
	 public static final String KMS_PE_SERVER_KEY_META = "/kms/pe/requestkeymeta";
	 
	 public static final String KMS_PE_SERVICE_GENERATE_KEYPAIR_URI = "/kms/pe/service/generatekeypair";
	 
	 public static final String KMS_PE_SERVICE_REQUEST_PUBLICKEY_URI = "/kms/pe/service/requestpublickey";
	 
	 public static final String KMS_PE_SERVICE_REQUEST_PRIVATEKEY_URI = "/kms/pe/service/requestprivatekey";
	 
	 public static final String KMS_PE_SERVICE_RESPONSE_KEY_URI = "/kms/pe/service/responsepublickey";
	 
	 /**
	  * 3,300,000 ms = 55 × 60 × 1000, so a token time stored in milliseconds is compared against
	  * this directly without unit conversion.
	  */
	 public static final long ACCESS_TOKEN_VALIDITY = 3300000L; // 55 minutes in Milliseconds
	 
	 public static final String EAR = "EAR";
	 
	 public static final String JAVA = "JAVA";
	 
	 public static final String ACCESSTOKEN = "ACCESSTOKEN";
	 
	 public static final String ACCESSTOKENCREATEDTIME = "ACCESSTOKENCREATEDTIME";
	 
	 public static final String ACCESS_TOKEN = "access_token";
	 
	 public static final String REFRESH_TOKEN = "refresh_token";
	 
	 public static final String GRANT_TYPE = "grant_type";
	 
	 public static final String CLIENT_ID = "client_id";
	 
	 public static final String CLIENT_SECRET = "client_secret";
	 
	 public static final String REDIRECT_URI = "redirect_uri";
	 
	 public static final String REDIRECT_URI_VAL = "ear://";
	 
	 public static final String AES = "AES";
	 
	 /**
	  * An AES block is 16 bytes, the same value as IV_LENGTH. CBC and CTR use an IV of one block.
	  */
	 public static final int AES_BLOCK_SIZE = 16;
	 
	 /**
	  * Each marker string has 8 ASCII characters, and UTF-8 encodes each ASCII character as one
	  * byte. So each of these three arrays is 8 bytes long, matching IV_PREFIX_LENGTH.
	  */
	 public static final byte[] IV_PREFIX = "#KMS_IV#".getBytes(java.nio.charset.StandardCharsets.UTF_8);
	 
	 public static final byte[] GCM_PREFIX = "#GCM_IV#".getBytes(java.nio.charset.StandardCharsets.UTF_8);
	 
	 public static final byte[] ZKMS_FILE_PREFIX = "#ZKMS_1#".getBytes(java.nio.charset.StandardCharsets.UTF_8);
	 
	 /**
	  * MODULE_PREFIX is only 5 bytes, not 8, and its text equals NONSEARCHABLE_PREFIX.
	  * IV_PREFIX_LENGTH therefore does not describe it.
	  */
	 public static final byte[] MODULE_PREFIX = "zkms1".getBytes(java.nio.charset.StandardCharsets.UTF_8);
	 
	 /**
	  * Valid only while the marker prefixes stay 8 ASCII characters; a longer marker or a
	  * non-ASCII one would encode to more bytes than this.
	  */
	 public static final int IV_PREFIX_LENGTH = 8;
	 
	 public static final int IV_LENGTH = 16;
	 
	 /**
	  * 32 = 2 × IV_LENGTH (16), the length produced when each IV byte is written as two
	  * characters.
	  */
	 public static final int ENCODED_IV_LENGTH = 32;
	 
	 /**
	  * 24 = 2 × GCM_IV_LENGTH (12), the same two-characters-per-byte ratio as ENCODED_IV_LENGTH.
	  */
	 public static final int ENCODED_GCM_IV_LENGTH = 24;
	 
	 /**
	  * 32 bytes × 8 = 256 bits, the key size named in GCM_ALGORITHM ("AES-256/GCM").
	  */
	 public static final int KEY_LENGTH = 32;
	 
	 /**
	  * Also 8 characters long, like the byte markers above, though it is kept as a String rather
	  * than as bytes.
	  */
	 public static final String EXPIRY_PREFIX = "#expiry#";
	 
	 /**
	  * A 12-byte (96-bit) nonce is the standard GCM IV size; it is shorter than the 16-byte IV
	  * used by the CBC and CTR modes.
	  */
	 public static final int GCM_IV_LENGTH = 12;
	 
	 /**
	  * The tag length is given in bytes. javax.crypto.spec.GCMParameterSpec takes the tag length
	  * in bits, so 16 becomes 128 there. GCM output is the ciphertext followed by this tag, making
	  * it 16 bytes longer than the plaintext.
	  */
	 public static final int GCM_TAG_LENGTH = 16;
	 
	 public static final String CIPHER = "cipher";
	 
	 public static final String KMS_ID = "kms_id";
	 
	 public static final String ZKMS_PREFIX = "zkms";
	 
	 /**
	  * Both markers share the ZKMS_PREFIX "zkms", so a check for "zkms" alone matches either. Only
	  * the fifth character ('0' or '1') tells searchable from non-searchable.
	  */
	 public static final String SEARCHABLE_PREFIX = "zkms0";
	 
	 public static final String NONSEARCHABLE_PREFIX = "zkms1";
	 
	 public static final String VERSION = "version";
	 
	 public static final String BASE_VERSION = "base_version";
	 
	 public static final String LATEST_VERSION = "latest_version";
	 
	 public static final String RESTRICTED_APIS = "restricted_apis";
	 
	 public static final String CLOUD = "Cloud";
	 
	 public static final String ONPREMISE = "Onpremise";
	 
	 /**
	  * These short prefixes are put in front of Redis key names. "e" is also the first letter of
	  * no other prefix here, but "ze" contains it, so prefix matching must compare the full
	  * prefix.
	  */
	 public static final String KEYIV_REDISPREFIX = "e";
	 
	 public static final String REDISPREFIX = "ze";
	 
	 public static final String DEK_REDIS_PREFIX = "dek";
	 
	 public static final String KEK_REDIS_PREFIX = "kek";
	 
	 public static final String CEK_REDIS_PREFIX = "cek";
	 
	 public static final String REDISMASTERKEY = "redismasterkey";
	 
	 public static final String MODULE_REDISMASTER = "moduleRedisMaster";
	 
	 public static final String KEK_ID = "kekId";
	 
	 public static final String COMMON_KEY_KEKID = "commonkey_kekId";
	 
	 public static final String LATEST_REDISMASTERID = "latestRedisMasterId";
	 
	 public static final String COMMON_REDISMASTERKEY = "commonredismasterkey";
	 
	 public static final String FILE_REDIS_HOST = "file_redis_host";
	 
	 public static final String DB_REDIS_HOST = "db_redis_host";
	 
	 public static final String REDISPORT = "redisport";
	 
	 public static final String REDISHOST = "redishost";
	 
	 public static final String KMS_DB_REDIS_POOL = "KMSDBRedisPool";
	 
	 public static final String KMS_FILE_REDIS_POOL = "KMSFileRedisPool";
	 
	 public static final String KMSMODULE_REDIS_POOL = "KMSModuleRedisPool";
	 
	 /**
	  * Redis database index 1 rather than the default 0, so keys written through a connection on
	  * another index are not visible here.
	  */
	 public static final int KMS_REDIS_DB = 1;
	 
	 public static final String REDISUSERNAME = "kms_redis_user";
	 
	 public static final String REDISPASSWORD = "kms_redis_password";	 
	 
	 public static final int KMS_EA_TYPE = 1;
	 
	 public static final int KMS_FILE_TYPE = 3;
	
	 
	 public static final String CIPHERTEXT = "CIPHERTEXT";
	 
	 public static final String CIPHERTEXT_OEK = "CIPHERTEXT_OEK";
	 
	 public static final String CIPHERTEXT_CEK = "CIPHERTEXT_CEK";
	 
	 public static final String CHAR = "CHAR";
	 
	 public static final String CTEXT = "CTEXT";
	 
	 public static final String CTEXT_OEK = "CTEXT_OEK";
	 
	 public static final String CTEXT_CEK = "CTEXT_CEK";
	 
	 public static final String SEARCHABLE_CTEXT = "SEARCHABLE_CTEXT";
	 
	 public static final String SEARCHABLE_CTEXT_OEK = "SEARCHABLE_CTEXT_OEK";
	 
	 public static final String SEARCHABLE_CTEXT_CEK = "SEARCHABLE_CTEXT_CEK";
	 
	 public static final String DO_TRIM = "dotrim";
	 
	 public static final String INPUTSTREAM = "inputstream";
	 
	 public static final String SEEK_BYTES = "seekbytes";
	 
	 public static final String ORG_ID = "org_id";
	 
	 public static final String ORGID = "orgId";
	 
	 public static final String PARTITION_ID = "partition_id";
	 
	 public static final String PARTITION_ID_PARAM = "partitionId";
	 
	 /**
	  * The operation codes are 0 and 1. Any other int matches neither, so code that branches on
	  * them must handle that case.
	  */
	 public static final int OPERATION_DECRYPT = 0;
	 
	 public static final int OPERATION_ENCRYPT = 1;

	 
	// kms keystore table
	 
	 public static final String KEYSTORE_TABLE = "KMS_KeyStore";
	 
	 public static final String PARTITION_TABLE = "KMS_Partition";
	 
	 public static final String PERSISTENCELITE = "PersistenceLite";
	 
	 public static final String PERSISTENCE_NT = "Persistence-NT";
	 
	 public static final String KMS_KEYSTORE_AUDIT_TABLE = "KMS_KeyStore_Audit";
	 
	 public static final String GCM_ALGORITHM = "AES-256/GCM";
	 	
	 /**
	  * The four audit action codes 1 to 4 are distinct, so one stored int identifies the action.
	  */
	 public static final int KMS_AUDIT_ADD = 1;
	 
	 public static final int KMS_AUDIT_DELETE = 2;
	 
	 public static final int KMS_AUDIT_UPDATE = 3;
	 
	 public static final int KMS_AUDIT_ARCHIVE_DELETE = 4;
	 
	 public static final String KMS_MODULE_KEYSTORE = "KMS_Module_Keystore";	
	 
	 public static final String KMS_KEY_FETCH_TYPE = "key_fetch_type";
	 
	 public static final String KEYTOKEN_HASH = "keytoken_hash";
	 
	 public static final String HASHED_KEY_ID = "hashed_key_id";
	 
	 public static final String KEY_ID_SMALL = "key_id";
	 
	 public static final String MESSAGE = "message";
	 
	 /**
	  * Fetch-source codes follow a pattern. The number of digits picks the key family (1 digit
	  * plain key, 2 DEK, 3 module DEK, 4 KEK, 5 common, 6 CEK). The repeated digit picks the
	  * source (1 LRU cache, 2 Redis, 3 server). For example, 222 is a module DEK taken from Redis.
	  * KEK adds 4444 and 5555, so every code stays distinct.
	  */
	 public static final int KMS_LRU_KEY = 1;
	 
	 public static final int KMS_REDIS_KEY = 2;
	 
	 public static final int KMS_SERVER_KEY = 3;
	 
	 public static final int KMS_DEK_LRU_KEY = 11;
	 
	 public static final int KMS_DEK_REDIS_KEY = 22;
	 
	 public static final int KMS_DEK_SERVER_KEY = 33;
	 
	 public static final int KMSMODULE_DEK_LRU_KEY = 111;
	 
	 public static final int KMSMODULE_DEK_REDIS_KEY = 222;
	 
	 public static final int KMSMODULE_DEK_REMOTE_SERVER_KEY = 333;
	 
	 public static final int KMS_KEK_LRU_KEY = 1111;
	 
	 public static final int KMS_KEK_REDIS_KEY = 2222;
	 
	 public static final int KMS_SERVER_KEK_GET_KEY = 3333;
	 
	 public static final int KMS_SERVER_KEK_ADD_KEY = 4444;
	 
	 public static final int KMS_MODULE_KEK_KEY = 5555;
	 
	 public static final int KMS_COMMON_LRU_KEY = 11111;
	 
	 public static final int KMS_COMMON_REDIS_KEY = 22222;
	 
	 public static final int KMS_COMMON_SERVER_KEY = 33333;	 
	 
	 public static final int KMS_CEK_LRU_KEY = 111111;
	 
	 public static final int KMS_CEK_REDIS_KEY = 222222;
	 
	 public static final int KMS_CEK_SERVER_KEY = 333333;
	 
	 public static final String KEY_TOKEN = "KEY_TOKEN";
	 
	 public static final String KEY_ID = "KEY_ID";
	 
	 public static final String KMS_PARTITION_ID = "KMS_PARTITION_ID";
	 
	 public static final String ENCRYPTED_KEY = "ENCRYPTED_KEY";
	 
	 public static final String ENCRYPTED_IV = "ENCRYPTED_IV";
	 
	 public static final String KEY_HASH = "KEY_HASH";
	 
	 public static final String IV_HASH = "IV_HASH";
	 
	 public static final String CREATED_TIME = "CREATED_TIME";
	 
	 public static final String AUDIT_TIME = "AUDIT_TIME";
	 
	 public static final String AUDIT_ACTION = "AUDIT_ACTION";
	 
	 public static final String ALGORITHM = "ALGORITHM";
	 
	 /**
	  * KMSID is "KMS_ID" while KMS_ID is "kms_id". The upper-case forms in this block are column
	  * names, and the lower-case ones are field names, so they must not be swapped.
	  */
	 public static final String KMSID = "KMS_ID";
	 
	 public static final String KEYTOKEN_COLUMN = "KEYTOKEN";
	 
	 /**
	  * These are standard JCA transformation strings. CBC with PKCS5Padding pads the last block,
	  * so its ciphertext is a multiple of 16 bytes. CTR and GCM use NoPadding, so their output is
	  * not padded to a block.
	  */
	 public static final String AES_CTR_MODE = "AES/CTR/NoPadding";
	 
	 public static final String AES_CBC_MODE = "AES/CBC/PKCS5Padding";
	 
	 public static final String AES_GCM_MODE = "AES/GCM/NoPadding";
	 
	 /**
	  * "BC" is the provider name that Bouncy Castle registers with java.security.Security.
	  * PROVIDER repeats the same value.
	  */
	 public static final String BC = "BC";
	 
	 public static final String HMAC_SHA256 = "HmacSHA256";
	 
	 public static final String KMS_TYPE = "KMS_TYPE";
	 
	 public static final String MASTER_ID = "MASTER_ID";
	 
	 //kms keypair store table

	 public static final String KEYPAIRSTORETABLE = "KMS_KeyPairStore";
	 
	 public static final String ENC_PRIVATEKEY = "ENC_PRIVATEKEY";
	 
	 public static final String ENC_PUBLICKEY = "ENC_PUBLICKEY";
	 
	 public static final String CREATEDTIME = "CREATEDTIME";
	 
	 public static final String LASTMODIFIEDTIME = "LASTMODIFIEDTIME";
	 
	 public static final String ENC_PASSPHRASE = "ENC_PASSPHRASE";
	 
	 public static final String KEYID = "KEYID";
	 
	 public static final String MASTERID = "MASTERID";
	 
	 public static final String PUBLICKEY = "PUBLICKEY";
	 
	 public static final String PRIVATEKEY = "PRIVATEKEY";
	 
	 public static final String SPRIVATEKEY = "privatekey";
	 
	 public static final String SPASSPHRASE = "passphrase";
	 
	 public static final int BUFFER_SIZE = 1;
	 
	 //payload keypair stroe table
	 
	 public static final String PUBLICKEY_SMALL = "publickey";
	 
	 public static final String ALGORITHM_SMALL = "algorithm";
	 
	 public static final String KEYSIZE_SMALL = "key_size";
	 
	 public static final String PAYLOAD_REQUEST_KEYPAIRSTORE = "KMS_PAYLOAD_KeypairStore";
	 
	 public static final String PAYLOAD_WEB_RESPONSE_KEYSTORE = "KMS_PAYLOAD_Web_Client_Key_Table";
	 
	 /**
	  * EXPIRYTIME holds "EXPIRY", not "EXPIRYTIME". EXPIRY_TIME, EXPIRED_TIME and EXPIRY
	  * ("expiry") are all different strings.
	  */
	 public static final String EXPIRYTIME = "EXPIRY";
	 
	 public static final String EXPIRED_TIME = "EXPIRED_TIME";
	 
	 public static final String PAYLOAD_KEY_LABEL = "KEY_LABEL";
	 
	 public static final String ENC_CLIENT_PUBLICKEY = "ENCRYPTED_CLIENT_PUBLICKEY";
	 
	 public static final String KEY_SIZE = "KEY_SIZE";
	 
	//certificate store table
	 
	 public static final String ENC_CERTIFICATE = "ENC_CERTIFICATE";
	 
	 public static final String CERTIFICATE_SEQUENCE = "crt-";
	 
	 public static final String RSA = "RSA";
	 
	 public static final String PGP = "PGP";
	 
	 public static final String SECP256K1 ="secp256k1";
	 
	 public static final String SECP256R1 ="secp256r1";
	 
	 public static final String ECDSA = "ECDSA";
	 
	 public static final String EC_64 = "EC_64";
	 
	 public static final String EC = "EC";
	 
	 public static final String SSH_RSA = "SSH_RSA";
	 
	 public static final String PGP_4096 = "PGP_4096";
	 
	 public static final String GPG_2048 = "GPG_2048";
	 
	 public static final String DSA = "DSA";
	 
	 public static final String ELGAMAL = "ELGAMAL";
	 
	 public static final String AES_256 = "AES_256";
	 
	 public static final String SHA512WITHECDSA = "SHA512withECDSA";
	 
	 public static final String ECIESWITHSHA512 = "ECIESwithSHA512";
	 
	 public static final String RSA_ECB_OAEP = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
	 
	 public static final String SHA_256 = "SHA-256";
	 
	 public static final String MGF1 = "MGF1";
	 
	 public static final String SHA256WITHRSA = "SHA256WITHRSA";
	 
	 /**
	  * Map.of builds an immutable map: put throws UnsupportedOperationException, and duplicate
	  * keys would fail when the class loads. It maps each OAEP transformation to the hash named in
	  * it. For example, the SHA-384 transformation gives "SHA-384". get returns null for any
	  * transformation not listed, and iteration order is unspecified.
	  */
	 public static final Map<String, String> OAEP_DIGESTS = Map.of(
		        RSA_ECB_OAEP, SHA_256,
		        "RSA/ECB/OAEPWITHSHA-384ANDMGF1PADDING", "SHA-384",
		        "RSA/ECB/OAEPWITHSHA-512ANDMGF1PADDING", "SHA-512"
		    );

	 /**
	  * The prefix ends with a slash and the suffix begins with one. Prefix + X + suffix therefore
	  * gives /aoc/api/v1/account/X/oauthrefreshtoken, where X needs no slashes of its own.
	  */
	 public static final String ACCOUNTS_URI_PREFIX = "/aoc/api/v1/account/";
		 
	 public static final String ACCOUNTS_URI_SUFFIX = "/oauthrefreshtoken";

	 public static final String ZOHO_COM = ".vendor.example";
	 
	 public static final String ZOHO = "vendor";
	 
	 public static final String IN = "In";
	 
	 public static final String TAMILNADU = "TamilNadu";
	 
	 public static final String CHENNAI = "Chennai";
	 
	 public static final String SECURITY_EMAIL = "security@vendor.example";
	 
	 /**
	  * 1825 = 5 × 365, so five years of days without counting leap days.
	  */
	 public static final int CERT_EXPIRY = 1825; // certificate expiry day
	 
	 public static final String PROVIDER = "BC";
	 
	 /**
	  * This is the Bouncy Castle name for SHA-256 with RSA. SHA256WITHRSA above is the spelling
	  * used by the JCA Signature class.
	  */
	 public static final String SIGNATURE_ALGORITHM = "SHA256WithRSAEncryption";
	 
	 /**
	  * COMMON_NAME through EMAIL_ADDRESS are the short attribute names used in X.500 distinguished
	  * names, such as CN=... and O=....
	  */
	 public static final String COMMON_NAME = "CN";
	 
	 public static final String ORGANIZATION = "O";
	 
	 public static final String LOCALITY = "L";
	 
	 public static final String STATE = "ST";
	 
	 public static final String COUNTRY = "C";
	 
	 public static final String EMAIL_ADDRESS = "EMAILADDRESS";
	 
	 public static final String KMS_AUDIT_LOG = "kms_audit_log";
	 
	 public static final String KMS_SESSION_KEY_STORE = "KmsSessionKeyStore";
	 
	 public static final String EXPIRY_TIME = "EXPIRY_TIME";
	 
	 /**
	  * Ordinals follow declaration order (0, 1, 2). Inserting or reordering constants changes
	  * ordinal() and compareTo results for any code that relies on them.
	  */
	 public static enum EARHandleraction{
		 
		 KMSIDFORENCRYPTION,
		 
		 ORGIDFORDBENCRYPTION,
		 
		 ASSOCIATEDORGIDLIST;
		 
	 }

	 
}
