package com.zoho.ear.jedis.v448;

import java.util.function.Supplier;

/**
 * Interface for Redis credential providers.
 */
public interface RedisCredentialsProvider extends Supplier<RedisCredentials> {

  /**
   * Optional hooks, both no-ops unless an implementation overrides them.
   */
  default void prepare() {
  }

  default void cleanUp() {
  }
}
