/*
 * Client whose connections come from a SentineledConnectionProvider, which is given the master
 * name, the sentinel addresses and separate client settings for master and sentinels. Every
 * constructor ends in the one that takes a provider and hands it to the superclass.
 */
package com.zoho.ear.jedis.v448;

import com.zoho.ear.jedis.v448.providers.SentineledConnectionProvider;

import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class JedisSentineled extends UnifiedJedis {

  /**
   * The deprecated overloads only take the sentinels earlier in the argument list and delegate
   * unchanged.
   */
  @Deprecated
  public JedisSentineled(String masterName, Set<HostAndPort> sentinels, JedisClientConfig masterClientConfig,
      JedisClientConfig sentinelClientConfig) {
    this(masterName, masterClientConfig, sentinels, sentinelClientConfig);
  }

  public JedisSentineled(String masterName, JedisClientConfig masterClientConfig, Set<HostAndPort> sentinels,
      JedisClientConfig sentinelClientConfig) {
    this(new SentineledConnectionProvider(masterName, masterClientConfig, sentinels, sentinelClientConfig));
  }

  @Deprecated
  public JedisSentineled(String masterName, Set<HostAndPort> sentinels,
      GenericObjectPoolConfig<Connection> poolConfig, JedisClientConfig masterClientConfig,
      JedisClientConfig sentinelClientConfig) {
    this(masterName, masterClientConfig, poolConfig, sentinels, sentinelClientConfig);
  }

  public JedisSentineled(String masterName, JedisClientConfig masterClientConfig,
      GenericObjectPoolConfig<Connection> poolConfig, Set<HostAndPort> sentinels,
      JedisClientConfig sentinelClientConfig) {
    this(new SentineledConnectionProvider(masterName, masterClientConfig, poolConfig, sentinels, sentinelClientConfig));
  }

  public JedisSentineled(SentineledConnectionProvider sentineledConnectionProvider) {
    super(sentineledConnectionProvider);
  }

  /**
   * The cast relies on provider holding the SentineledConnectionProvider passed in at
   * construction, as every constructor here supplies one.
   */
  public HostAndPort getCurrentMaster() {
    return ((SentineledConnectionProvider) provider).getCurrentMaster();
  }

  /**
   * Narrows the inherited return type by casting the superclass result.
   */
  @Override
  public Pipeline pipelined() {
    return (Pipeline) super.pipelined();
  }
}
