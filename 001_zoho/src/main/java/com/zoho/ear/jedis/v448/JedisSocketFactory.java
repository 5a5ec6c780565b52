package com.zoho.ear.jedis.v448;

import com.zoho.ear.jedis.v448.exceptions.JedisConnectionException;

import java.net.Socket;

/**
 * {@link JedisSocketFactory} creates {@link Socket}s to communicate with Redis. These {@link Socket}
 * should be configured and connected before they are returned.
 */
public interface JedisSocketFactory {

  /**
   * Create a {@link Socket}. The {@link Socket} should also be connected to Redis server.
   * @return {@link Socket} connected to Redis server
   * @throws JedisConnectionException Failed to create or connect {@link Socket}
   */
  Socket createSocket() throws JedisConnectionException;
}
