package com.zoho.onprem.fw.util.keygen;

/**
 * Defines a contract for generating security-related keys.
 *
 * <p>
 * Implementations of this interface should provide key generation mechanisms and
 * handle necessary key updates in relevant storage locations.
 * </p>
 */
public interface KeyGenerator {

  /**
   * Generates a new key and updates it in the designated storage.
   * <p>
   * Implementations may generate a new key and store it in various locations, such as:
   * <ul>
   *     <li>A local file system</li>
   *     <li>A secure key management system</li>
   *     <li>A database</li>
   *     <li>Other persistent storage mechanisms</li>
   * </ul>
   * </p>
   *
   * @throws Exception if an error occurs during key generation or storage
   */
  void setKey() throws Exception;

}
