package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.BinaryClient.LIST_POSITION;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol.Command;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * This class is wrapper for RedisCall metrics gathering
 */
public class WrappedJedis extends Jedis {
  
  /**
   * Every command wrapped here runs on this delegate, not on the connection this object inherits
   * from Jedis.
   */
  private Jedis jedis;
  /**
   * Cluster address attached to every RedisCall before it starts.
   */
  private String ip;  
  
  @Override
  public Boolean getbit(String key, long offset) {
    // Bits past the end of the stored value, or on a missing key, read as false.
    RedisCall call = RedisCall.getInstance(Command.GETBIT);
    call.setClusterIp(ip);
    // start() comes after setClusterIp and before the try, so the recorded call carries the
    // address and times only the delegate call. An exception that is not a JedisException, such as
    // a NullPointerException, leaves the method without complete() being called.
    call.start();
    try{
      Boolean return_value = jedis.getbit(key, offset);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      // The call is completed with the exception, then the same exception is rethrown, so callers
      // see the delegate's failure unchanged.
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public byte[] getrange(byte[] key, long startOffset, long endOffset) {
    // Offsets are inclusive, and negative values count back from the end. For a value of "hello",
    // 1..3 gives "ell" and 0..-1 gives the whole value.
    RedisCall call = RedisCall.getInstance(Command.GETRANGE);
    call.setClusterIp(ip);
    call.start();
    try{
      byte[] return_value = jedis.getrange(key, startOffset, endOffset);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public String getrange(String key, long startOffset, long endOffset) {
    RedisCall call = RedisCall.getInstance(Command.GETRANGE);
    call.setClusterIp(ip);
    call.start();
    try{
      String return_value = jedis.getrange(key, startOffset, endOffset);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public int hashCode() {
    // hashCode, info and isConnected go straight to the delegate without a RedisCall, so they add
    // no metrics. A connection failure still runs setBrokenResource().
    try {
      return jedis.hashCode();
    } catch (JedisConnectionException ex) {
      if (jedis != null) {
        setBrokenResource();
      }
      throw ex;
    } catch (JedisException exc) {
      throw exc;
    }    
  }
  /**
   * Deletes exactly one field per call. The result is 1 if the field was removed and 0 if the
   * field or the key was absent.
   */
  public Long hdel(byte[] key, byte[] field) {
    RedisCall call = RedisCall.getInstance(Command.HDEL);
    call.setClusterIp(ip);
    call.start();
    try{
      // The single field is wrapped in a one-element array for the delegate's varargs hdel.
      Long return_value = jedis.hdel(key, new byte[][]{field});
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  public Long hdel(String key, String field) {
    RedisCall call = RedisCall.getInstance(Command.HDEL);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.hdel(key, new String[]{field});
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Boolean hexists(byte[] key, byte[] field) {
    RedisCall call = RedisCall.getInstance(Command.HEXISTS);
    call.setClusterIp(ip);
    call.start();
    try{
      Boolean return_value = jedis.hexists(key, field);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Boolean hexists(String key, String field) {
    RedisCall call = RedisCall.getInstance(Command.HEXISTS);
    call.setClusterIp(ip);
    call.start();
    try{
      Boolean return_value = jedis.hexists(key, field);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public byte[] hget(byte[] key, byte[] field) {
    RedisCall call = RedisCall.getInstance(Command.HGET);
    call.setClusterIp(ip);
    call.start();
    try{
      byte[] return_value = jedis.hget(key, field);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public String hget(String key, String field) {
    RedisCall call = RedisCall.getInstance(Command.HGET);
    call.setClusterIp(ip);
    call.start();
    try{
      String return_value = jedis.hget(key, field);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Map<byte[], byte[]> hgetAll(byte[] key) {
    // A missing key gives an empty map, not null.
    RedisCall call = RedisCall.getInstance(Command.HGETALL);
    call.setClusterIp(ip);
    call.start();
    try{
      Map<byte[], byte[]> return_value = jedis.hgetAll(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Map<String, String> hgetAll(String key) {
    RedisCall call = RedisCall.getInstance(Command.HGETALL);
    call.setClusterIp(ip);
    call.start();
    try{
      Map<String, String> return_value = jedis.hgetAll(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long hincrBy(byte[] key, byte[] field, long value) {
    // If the field holds a non-integer, or the sum leaves the 64-bit range, Redis replies with an
    // error. It arrives as a JedisException and is recorded without marking the connection broken.
    // Example: a field at 10 incremented by -3 becomes 7.
    RedisCall call = RedisCall.getInstance(Command.HINCRBY);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.hincrBy(key, field, value);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long hincrBy(String key, String field, long value) {
    RedisCall call = RedisCall.getInstance(Command.HINCRBY);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.hincrBy(key, field, value);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Set<byte[]> hkeys(byte[] key) {
    RedisCall call = RedisCall.getInstance(Command.HKEYS);
    call.setClusterIp(ip);
    call.start();
    try{
      Set<byte[]> return_value = jedis.hkeys(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Set<String> hkeys(String key) {
    RedisCall call = RedisCall.getInstance(Command.HKEYS);
    call.setClusterIp(ip);
    call.start();
    try{
      Set<String> return_value = jedis.hkeys(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long hlen(byte[] key) {
    RedisCall call = RedisCall.getInstance(Command.HLEN);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.hlen(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long hlen(String key) {
    RedisCall call = RedisCall.getInstance(Command.HLEN);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.hlen(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public List<byte[]> hmget(byte[] key, byte[]... fields) {
    // The result has one entry per requested field, in the same order, with null for each field
    // not in the hash.
    RedisCall call = RedisCall.getInstance(Command.HMGET);
    call.setClusterIp(ip);
    call.start();
    try{
      List<byte[]> return_value = jedis.hmget(key, fields);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public List<String> hmget(String key, String... fields) {
    RedisCall call = RedisCall.getInstance(Command.HMGET);
    call.setClusterIp(ip);
    call.start();
    try{
      List<String> return_value = jedis.hmget(key, fields);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public String hmset(byte[] key, Map<byte[], byte[]> hash) {
    RedisCall call = RedisCall.getInstance(Command.HMSET);
    call.setClusterIp(ip);
    call.start();
    try{
      String return_value = jedis.hmset(key, hash);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public String hmset(String key, Map<String, String> hash) {
    RedisCall call = RedisCall.getInstance(Command.HMSET);
    call.setClusterIp(ip);
    call.start();
    try{
      String return_value = jedis.hmset(key, hash);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long hset(byte[] key, byte[] field, byte[] value) {
    RedisCall call = RedisCall.getInstance(Command.HSET);
    call.setClusterIp(ip);
    call.start();
    try{
      // Returns 1 when the field is new, and 0 when an existing value was overwritten.
      Long return_value = jedis.hset(key, field, value);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long hset(String key, String field, String value) {
    RedisCall call = RedisCall.getInstance(Command.HSET);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.hset(key, field, value);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long hsetnx(byte[] key, byte[] field, byte[] value) {
    // Returns 1 when the field was created, and 0 when it already existed and was left unchanged.
    RedisCall call = RedisCall.getInstance(Command.HSETNX);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.hsetnx(key, field, value);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long hsetnx(String key, String field, String value) {
    RedisCall call = RedisCall.getInstance(Command.HSETNX);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.hsetnx(key, field, value);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public List<byte[]> hvals(byte[] key) {
    RedisCall call = RedisCall.getInstance(Command.HVALS);
    call.setClusterIp(ip);
    call.start();
    try{
      List<byte[]> return_value = jedis.hvals(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public List<String> hvals(String key) {
    RedisCall call = RedisCall.getInstance(Command.HVALS);
    call.setClusterIp(ip);
    call.start();
    try{
      List<String> return_value = jedis.hvals(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long incr(byte[] key) {
    RedisCall call = RedisCall.getInstance(Command.INCR);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.incr(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long incr(String key) {
    RedisCall call = RedisCall.getInstance(Command.INCR);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.incr(key);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long incrBy(byte[] key, long integer) {
    // A missing key counts as 0, so incrBy by 3 returns 3. A key at 5 returns 8. Non-integer
    // values and 64-bit overflow come back as a JedisException.
    RedisCall call = RedisCall.getInstance(Command.INCRBY);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.incrBy(key, integer);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long incrBy(String key, long integer) {
    RedisCall call = RedisCall.getInstance(Command.INCRBY);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.incrBy(key, integer);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public String info() {
    try{
      return jedis.info();
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      throw ex;
    }catch(JedisException exc) {
      throw exc;
    }    
  }
  @Override
  public boolean isConnected() {
    try{
      return jedis.isConnected();
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      throw ex;
    }catch(JedisException exc) {
      throw exc;
    }    
  }
  @Override
  public Set<byte[]> keys(byte[] pattern) {
    // KEYS walks the whole keyspace on the server, so the recorded time grows with the total
    // number of keys, not with the number matched.
    RedisCall call = RedisCall.getInstance(Command.KEYS);
    call.setClusterIp(ip);
    call.start();
    try{
      Set<byte[]> return_value = jedis.keys(pattern);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Set<String> keys(String pattern) {
    RedisCall call = RedisCall.getInstance(Command.KEYS);
    call.setClusterIp(ip);
    call.start();
    try{
      Set<String> return_value = jedis.keys(pattern);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long lastsave() {
    // The reply is the Unix time, in seconds, of the last successful save.
    RedisCall call = RedisCall.getInstance(Command.LASTSAVE);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.lastsave();
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  /**
   * The int index is passed to the delegate as given. Negative indexes count from the tail, so -1
   * is the last element. An index out of range yields null.
   */
  public byte[] lindex(byte[] key, int index) {
    RedisCall call = RedisCall.getInstance(Command.LINDEX);
    call.setClusterIp(ip);
    call.start();
    try{
      byte[] return_value = jedis.lindex(key, index);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public String lindex(String key, long index) {
    RedisCall call = RedisCall.getInstance(Command.LINDEX);
    call.setClusterIp(ip);
    call.start();
    try{
      String return_value = jedis.lindex(key, index);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
  @Override
  public Long linsert(byte[] key, LIST_POSITION where, byte[] pivot, byte[] value) {
    // Returns the list length after the insert, -1 when the pivot is not found, and 0 when the key
    // does not exist.
    RedisCall call = RedisCall.getInstance(Command.LINSERT);
    call.setClusterIp(ip);
    call.start();
    try{
      Long return_value = jedis.linsert(key, where, pivot, value);
      call.complete();
      return return_value;
    }catch(JedisConnectionException ex) {
      if(jedis!=null) {
        setBrokenResource();
      }
      call.complete(ex);
      throw ex;
    }catch(JedisException exc) {
      call.complete(exc);
      throw exc;
    }    
  }
}
