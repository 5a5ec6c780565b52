/*
 * Pool settings for Connection objects: every 30 seconds the evictor tests all idle connections
 * (-1) and evicts those idle over 60 seconds.
 */
package com.zoho.ear.jedis.v448;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class ConnectionPoolConfig extends GenericObjectPoolConfig<Connection> {

  public ConnectionPoolConfig() {
    this.setTestWhileIdle(true);
    this.setMinEvictableIdleTime(Duration.ofMillis(60000));
    this.setTimeBetweenEvictionRuns(Duration.ofMillis(30000));
    this.setNumTestsPerEvictionRun(-1);
  }

}
