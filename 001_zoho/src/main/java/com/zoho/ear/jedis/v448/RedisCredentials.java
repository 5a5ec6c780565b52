package com.zoho.ear.jedis.v448;

/**
 * Both defaults return null, so implement only the parts that apply.
 */
public interface RedisCredentials {
  default String getUser() {
    return null;
  }

  /**
   * Returns the Redis password in char array
   * @return the password as character array or null if no password is set.
   */
  default char[] getPassword() {
    return null;
  }
}
