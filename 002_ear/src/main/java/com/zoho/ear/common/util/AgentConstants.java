/*
 * Gathers into one class the fixed strings and numbers the rest of the code shares: HTTP method
 * names, configuration key names, request paths, OAuth parameter names, cipher settings, cache
 * pool names, table and column names, and integer codes for operations, audits and key sources.
 * Only IV_PREFIX is computed. The class has no methods and no changing state, so callers need no
 * call order.
 */
package com.zoho.ear.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Every field is public static final, and the class declares no constructor, so Java supplies a
 * public no-argument one and an instance carries nothing. The String and primitive fields are
 * compile-time constants that javac copies into each class that uses them. After changing a value
 * here, every class that references it must be recompiled, or it keeps the old value. IV_PREFIX is
 * built by a method call, so it is not copied this way.
 */
public class AgentConstants
{
     public static final String POST_METHOD = "POST";
     public static final String DELETE_METHOD = "DELETE";
     public static final String GET_METHOD = "GET";
     public static final boolean OAUTH_TRUE       = true;
     public static final boolean OAUTH_FALSE = false;
     public static final String IAM_SERVER_PREFIX = "https://accounts";
     public static final int DECRYPT_DIRECT_ACCESS = 2;
     public static final String HTTPS_PREFIX = "https://";
     /**
      * These eight fields hold the names under which settings are looked up, not the settings
      * themselves. For example, KMS_CLIENT_SECRET_KEY holds the text "kms.client.secret" and never
      * a secret.
      */
     public static final String ENCRYPTION_DOMAIN_KEY = "encryption.internal.domain";
     public static final String IAM_DOMAIN_KEY = "accounts.internal.domain";
     public static final String KMS_CLIENT_ID_KEY = "kms.client.id";
     public static final String KMS_CLIENT_SECRET_KEY = "kms.client.secret";
     public static final String KMS_FILE_REDIS_KEY = "kms.file.redis.ip";
     public static final String KMS_DB_REDIS_KEY = "kms.db.redis.ip";
     public static final String KMS_REDIS_PORT_KEY = "kms.redis.port";
     public static final String KMS_COMMON_REFRESHTOKEN_KEY = "kms.common.refreshtoken";
     /**
      * STATUS, SUCCESS and FAILED are lower-case, so an equals check against "SUCCESS" or "FAILED"
      * would not match them.
      */
     public static final String STATUS = "status";
     public static final String SUCCESS = "success";
     public static final String FAILED  = "failed";
     public static final String KEY = "key";
     public static final String IV = "iv";
     public static final String KEYTOKEN  = "keytoken";
     public static final String OWNER     = "owner";
     public static final String KEYTOKEN_LIST="keytokenlist";
     public static final String INACTIVE_KEYTOKEN_LIST="inactive_keytokenlist";
     public static final String KMS_TYPE_SMALL    = "kms_type";
     public static final String OPERATION  = "operation";
     public static final String ERR_MSG   = "err_msg";
     public static final String CLIENTID = "clientid";
     public static final String ZAAID   = "zaaid";
     public static final String ISENCRYPTED   = "isEncrypted";
     /**
      * Request paths: all from KMS_COMMON_KEY_URI onward begin with "/kms/" except
      * ACCESSTOKEN_URI, while this one and KMURI have no such prefix.
      */
     public static final String KMS_TOKEN_PRESENT_URI = "/isTokenPresent";
     public static final String KMURI         = "/getKeyIv";
     public static final String KMS_COMMON_KEY_URI         = "/kms/getCommonKey";
     public static final String KMS_DEK_GET_URI = "/kms/getDEK";
     public static final String KMS_KEK_GET_URI = "/kms/getKEK";
     /**
      * Holds exactly the same path as KMS_DEK_GET_URI, so a request built from either constant
      * goes to the same path.
      */
     public static final String KMS_MODULE_DEK_GET_URI = "/kms/getDEK";
     public static final String KMS_KEK_ADD_URI = "/kms/addKEK";
     public static final String KMS_INIT_URI         = "/kms/initagent";
     public static final String KMS_CLIENTID_URI     = "/kms/getClientId";
     public static final String ACCESSTOKEN_URI     = "/oauth/v2/token";
     public static final String KMS_DELETE_KEY_URI    = "/kms/deleteKeyIv";
     public static final String KMS_DELETE_DEK_URI    = "/kms/deleteDEK";
     public static final String KMS_DELETE_KEK_URI    = "/kms/deleteKEK";
     public static final String KMS_ARCHIVE_KEY_URI      = "/kms/archiveKeyIv";
     public static final String KMS_ARCHIVE_DEK_URI      = "/kms/archiveDEK";
     public static final String KMS_ARCHIVE_KEK_URI      = "/kms/archiveKEK";
     public static final long ACCESS_TOKEN_VALIDITY = 3300000;
     public static final String EAR = "EAR";
     public static final String JAVA="JAVA";
     /**
      * ACCESSTOKEN is upper-case with no underscore while ACCESS_TOKEN is "access_token", so the
      * two are different strings and one cannot stand in for the other.
      */
     public static final String ACCESSTOKEN = "ACCESSTOKEN";
     public static final String ACCESSTOKENCREATEDTIME = "ACCESSTOKENCREATEDTIME";
     /**
      * These lower-case values match the standard OAuth 2.0 token-request parameter names, so
      * their spelling must not change.
      */
     public static final String ACCESS_TOKEN = "access_token";
     public static final String REFRESH_TOKEN = "refresh_token";
     public static final String GRANT_TYPE = "grant_type";
     public static final String CLIENT_ID = "client_id";
     public static final String CLIENT_SECRET = "client_secret";
     public static final String REDIRECT_URI = "redirect_uri";
     public static final String REDIRECT_URI_VAL = "ear://";
     public static final String AES                             = "AES";
     /**
      * AES always works on 16-byte blocks whatever the key size. IV_LENGTH equals this block size
      * because CBC and CTR both take an IV of exactly one block.
      */
     public static final int                 AES_BLOCK_SIZE                      = 16;
     /**
      * "#KMS_IV#" has eight ASCII characters, each one byte in UTF-8, so this array has 8 bytes,
      * the value of IV_PREFIX_LENGTH. If the prefix text changes, the two must still agree.
      */
     public static final byte[]              IV_PREFIX                           = "#KMS_IV#".getBytes(StandardCharsets.UTF_8);
     public static final int                 IV_PREFIX_LENGTH                    = 8;
     public static final int                 IV_LENGTH                           = 16;
     /**
      * 32 is twice IV_LENGTH of 16.
      */
     public static final int                 ENCODED_IV_LENGTH                   = 32;
     public static final int                 KEY_LENGTH                          = 32;
     /**
      * "#expiry#" is also eight characters long, the same length as the IV prefix text.
      */
     public static final String               EXPIRY_PREFIX                       = "#expiry#";
     public static final String               REDISPREFIX         = "e";
     public static final String               DEK_REDIS_PREFIX    = "dek";
     public static final String               KEK_REDIS_PREFIX    = "kek";
     public static final String               REDISMASTERKEY      = "redismasterkey";
     public static final String               REDISMASTERIV       = "redismasteriv";
     public static final String               FILE_REDIS_HOST       = "file_redis_host";
     public static final String               DB_REDIS_HOST       = "db_redis_host";
     public static final String               REDISPORT           = "redisport";
     public static final String               REDISHOST           = "redishost";
     public static final String               KMS_DB_REDIS_POOL                 = "KMSDBRedisPool";
     public static final String               KMS_FILE_REDIS_POOL               = "KMSFileRedisPool";
     public static final String               KMSMODULE_REDIS_POOL               = "KMSModuleRedisPool";
     /**
      * KMS_REDIS_DB, KMS_EA_TYPE, OPERATION_ENCRYPT, KMS_AUDIT_ADD and KMS_LRU_KEY all equal 1, so
      * a bare int does not show which group it belongs to. Compare a code only with constants of
      * its own group.
      */
     public static final int                  KMS_REDIS_DB                        = 1;
     /**
      * Within this group, 1 and 3 are the only values defined; no type constant here has the value
      * 2.
      */
     public static final int                 KMS_EA_TYPE                         = 1;
     public static final int                 KMS_FILE_TYPE                        = 3;
     /**
      * Three families, CIPHERTEXT, CTEXT and SEARCHABLE_CTEXT, each have a plain form plus _OEK
      * and _CEK forms. In every field from here to SEARCHABLE_CTEXT_CEK, the value equals the
      * field's own name.
      */
     public static final String              CIPHERTEXT = "CIPHERTEXT";
     public static final String              CIPHERTEXT_OEK = "CIPHERTEXT_OEK";
     public static final String              CIPHERTEXT_CEK = "CIPHERTEXT_CEK";
     public static final String              CHAR = "CHAR";
     public static final String              CTEXT = "CTEXT";
     public static final String              CTEXT_OEK = "CTEXT_OEK";
     public static final String              CTEXT_CEK = "CTEXT_CEK";
     public static final String              SEARCHABLE_CTEXT = "SEARCHABLE_CTEXT";
     public static final String              SEARCHABLE_CTEXT_OEK = "SEARCHABLE_CTEXT_OEK";
     public static final String              SEARCHABLE_CTEXT_CEK = "SEARCHABLE_CTEXT_CEK";
     public static final String ORG_ID = "org_id";
     public static final String PARTITION_ID = "partition_id";
     /**
      * Only two operation codes exist: 0 for decrypt and 1 for encrypt.
      */
     public static final int OPERATION_DECRYPT = 0;
     public static final int OPERATION_ENCRYPT = 1;
     public static final String                      KEYSTORE_TABLE                      = "KMS_KeyStore";
     public static final String                      PARTITION_TABLE                     = "KMS_Partition";
     public static final String                      PERSISTENCELITE = "PersistenceLite";
     public static final String                      KMS_KEYSTORE_AUDIT_TABLE            = "KMS_KeyStore_Audit";
     /**
      * Audit actions are numbered 1 to 4 with no gaps.
      */
     public static final int                         KMS_AUDIT_ADD                       = 1;
     public static final int                         KMS_AUDIT_DELETE                    = 2;
     public static final int                         KMS_AUDIT_UPDATE                    = 3;
     public static final int                         KMS_AUDIT_ARCHIVE_DELETE            = 4;
     /**
      * Key-source codes form groups by digit count: 1 to 3, 11 to 33, 111 to 333, 1111 to 5555,
      * and 11111 to 33333. All seventeen values differ, so a single switch can tell any of them
      * apart.
      */
     public static final int                         KMS_LRU_KEY                         = 1;
     public static final int                         KMS_REDIS_KEY                       = 2;
     public static final int                         KMS_SERVER_KEY                      = 3;
     public static final int                         KMS_DEK_LRU_KEY                     = 11;
     public static final int                         KMS_DEK_REDIS_KEY                   = 22;
     public static final int                         KMS_DEK_SERVER_KEY                  = 33;
     public static final int                       KMSMODULE_DEK_LRU_KEY                 = 111;
     public static final int                       KMSMODULE_DEK_REDIS_KEY               = 222;
     public static final int                         KMSMODULE_DEK_REMOTE_SERVER_KEY                  = 333;
     public static final int                         KMS_KEK_LRU_KEY                     = 1111;
     public static final int                         KMS_KEK_REDIS_KEY                   = 2222;
     public static final int                         KMS_SERVER_KEK_GET_KEY               = 3333;
     public static final int                         KMS_SERVER_KEK_ADD_KEY               = 4444;
     public static final int                        KMS_MODULE_KEK_KEY               = 5555;
     public static final int                         KMS_COMMON_LRU_KEY                  = 11111;
     public static final int                         KMS_COMMON_REDIS_KEY                = 22222;
     public static final int                         KMS_COMMON_SERVER_KEY               = 33333;
     /**
      * The upper-case column names here differ from the lower-case map keys above. For example,
      * KEY_TOKEN is "KEY_TOKEN" while KEYTOKEN is "keytoken", so the two are not interchangeable.
      */
     public static final String                      KEY_TOKEN                           = "KEY_TOKEN";
     public static final String                      KEY_ID                              = "KEY_ID";
     public static final String                      KMS_PARTITION_ID                    = "KMS_PARTITION_ID";
     public static final String                      ENCRYPTED_KEY                       = "ENCRYPTED_KEY";
     public static final String                      ENCRYPTED_IV                        = "ENCRYPTED_IV";
     public static final String                      KEY_HASH                            = "KEY_HASH";
     public static final String                      IV_HASH                             = "IV_HASH";
     public static final String                      CREATED_TIME                        = "CREATED_TIME";
     public static final String                      AUDIT_TIME                          = "AUDIT_TIME";
     public static final String                      AUDIT_ACTION                        = "AUDIT_ACTION";
     /**
      * CTR needs no padding, so output length equals input length: 20 bytes in gives 20 bytes out.
      * PKCS5Padding in CBC pads up to the next multiple of 16, so 20 bytes become 32, and 16 bytes
      * also become 32 because a whole padding block is added. Both transformations take an IV of
      * IV_LENGTH bytes.
      */
     public static final String                      AES_CTR_MODE                        = "AES/CTR/NoPadding";
     public static final String                      AES_CBC_MODE                        = "AES/CBC/PKCS5Padding";
     /**
      * KMS_TYPE holds "KMS_TYPE", while KMS_TYPE_SMALL holds "kms_type". They are separate strings
      * for separate uses.
      */
     public static final String KMS_TYPE = "KMS_TYPE";
     public static final String MASTER_ID = "MASTER_ID";

}
