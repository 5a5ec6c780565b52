package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;
import java.util.Set;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol.Command;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.ZParams;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Jedis wrapper that runs each command through RedisCall and marks the
 * underlying connection as broken when the connection fails.
 */
public class WrappedJedis extends Jedis{

	/**
	 * All commands go through this delegate, not through the connection this class inherits from
	 * Jedis, yet setBrokenResource is called on the wrapper itself.
	 */
	private Jedis jedis;
	/**
	 * This is reported as the cluster ip on every RedisCall this wrapper makes.
	 */
	private String ip;

	/**
	 * Both min and max are inclusive.
	 */
	@Override
	public Long zcount(String key, double min, double max){
		// Each invocation gets a new RedisCall tagged with its command. The WITHSCORES variants
		// below reuse the ZRANGE or ZRANGEBYSCORE tag, so the recorded calls do not tell them
		// apart.
		RedisCall call = RedisCall.getInstance(Command.ZCOUNT);
		// Every call carries the ip field as it stands, null included.
		call.setClusterIp(ip);
		call.start();
		// JedisConnectionException is a subclass of JedisException, so its catch has to come
		// first; in the other order the code does not compile.
		try{
			Long return_value = jedis.zcount(key, min, max);
			// The call is completed only on success or on a JedisException; any other exception
			// leaves the method without call.complete.
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				// This runs before call.complete(ex) and the rethrow, so the wrapper is already
				// flagged when the caller sees the exception.
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			// Other Jedis errors, such as an error reply from the server, are recorded and
			// rethrown without marking the connection broken.
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Adds the member if it is absent and returns the new score; a member at 2.5 incremented by 1
	 * returns 3.5.
	 */
	@Override
	public Double zincrby(byte[] key, double score, byte[] member){
		RedisCall call = RedisCall.getInstance(Command.ZINCRBY);
		call.setClusterIp(ip);
		call.start();
		try{
			Double return_value = jedis.zincrby(key, score, member);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Double zincrby(String key, double score, String member){
		RedisCall call = RedisCall.getInstance(Command.ZINCRBY);
		call.setClusterIp(ip);
		call.start();
		try{
			Double return_value = jedis.zincrby(key, score, member);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Overwrites dstkey with the intersection and returns the size of the stored set; if any
	 * source set is missing, the result is empty.
	 */
	@Override
	public Long zinterstore(byte[] dstkey, byte[]... sets){
		RedisCall call = RedisCall.getInstance(Command.ZINTERSTORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zinterstore(dstkey, sets);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * ZParams sets the weights and the aggregate rule applied to the scores of matching members.
	 */
	@Override
	public Long zinterstore(byte[] dstkey, ZParams params, byte[]... sets){
		RedisCall call = RedisCall.getInstance(Command.ZINTERSTORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zinterstore(dstkey, params, sets);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zinterstore(String dstkey, String... sets){
		RedisCall call = RedisCall.getInstance(Command.ZINTERSTORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zinterstore(dstkey, sets);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zinterstore(String dstkey, ZParams params, String... sets){
		RedisCall call = RedisCall.getInstance(Command.ZINTERSTORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zinterstore(dstkey, params, sets);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	public Set<byte[]> zrange(byte[] key, int start, int end){
		RedisCall call = RedisCall.getInstance(Command.ZRANGE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<byte[]> return_value = jedis.zrange(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	public Set<String> zrange(String key, int start, int end){
		RedisCall call = RedisCall.getInstance(Command.ZRANGE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<String> return_value = jedis.zrange(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * The byte bounds take the same textual forms as the string variant, such as "(5" or "+inf".
	 */
	@Override
	public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<byte[]> return_value = jedis.zrangeByScore(key, min, max);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, double min, double max, int offset, int count){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<byte[]> return_value = jedis.zrangeByScore(key, min, max, offset, count);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, double min, double max){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<byte[]> return_value = jedis.zrangeByScore(key, min, max);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * offset and count page the result; offset 20 with count 10 gives the third page of ten.
	 */
	public Set<String> zrangeByScore(String key, double min, double max, int offset, int count){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<String> return_value = jedis.zrangeByScore(key, min, max, offset, count);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<String> zrangeByScore(String key, double min, double max){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<String> return_value = jedis.zrangeByScore(key, min, max);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * The string bounds accept the Redis forms, such as "(5" for an exclusive bound or "-inf" and
	 * "+inf".
	 */
	@Override
	public Set<String> zrangeByScore(String key, String min, String max){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<String> return_value = jedis.zrangeByScore(key, min, max);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max, int offset, int count){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<Tuple> return_value = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(byte[] key, double min, double max){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<Tuple> return_value = jedis.zrangeByScoreWithScores(key, min, max);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max, int offset, int count){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<Tuple> return_value = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, double min, double max){
		RedisCall call = RedisCall.getInstance(Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<Tuple> return_value = jedis.zrangeByScoreWithScores(key, min, max);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * The range rules match zrange; each Tuple pairs a member with its score.
	 */
	public Set<Tuple> zrangeWithScores(byte[] key, int start, int end){
		RedisCall call = RedisCall.getInstance(Command.ZRANGE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<Tuple> return_value = jedis.zrangeWithScores(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	public Set<Tuple> zrangeWithScores(String key, int start, int end){
		RedisCall call = RedisCall.getInstance(Command.ZRANGE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<Tuple> return_value = jedis.zrangeWithScores(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Returns null when the member is absent, not an error.
	 */
	@Override
	public Long zrank(byte[] key, byte[] member){
		RedisCall call = RedisCall.getInstance(Command.ZRANK);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zrank(key, member);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zrank(String key, String member){
		RedisCall call = RedisCall.getInstance(Command.ZRANK);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zrank(key, member);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Returns 1 if the member was removed and 0 if it was absent.
	 */
	public Long zrem(byte[] key, byte[] member){
		RedisCall call = RedisCall.getInstance(Command.ZREM);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zrem(key, member);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	public Long zrem(String key, String member){
		RedisCall call = RedisCall.getInstance(Command.ZREM);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zrem(key, member);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * start and end are inclusive ranks, and negative ranks count from the end, so 0 and -2 remove
	 * every member except the highest-ranked one.
	 */
	public Long zremrangeByRank(byte[] key, int start, int end){
		RedisCall call = RedisCall.getInstance(Command.ZREMRANGEBYRANK);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zremrangeByRank(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	public Long zremrangeByRank(String key, int start, int end){
		RedisCall call = RedisCall.getInstance(Command.ZREMRANGEBYRANK);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zremrangeByRank(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * start and end are scores, not ranks, and both bounds are inclusive.
	 */
	@Override
	public Long zremrangeByScore(byte[] key, double start, double end){
		RedisCall call = RedisCall.getInstance(Command.ZREMRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zremrangeByScore(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zremrangeByScore(String key, double start, double end){
		RedisCall call = RedisCall.getInstance(Command.ZREMRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zremrangeByScore(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Ranks count from the highest score, so 0 and 0 return only the top member.
	 */
	public Set<byte[]> zrevrange(byte[] key, int start, int end){
		RedisCall call = RedisCall.getInstance(Command.ZREVRANGE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<byte[]> return_value = jedis.zrevrange(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	public Set<String> zrevrange(String key, int start, int end){
		RedisCall call = RedisCall.getInstance(Command.ZREVRANGE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<String> return_value = jedis.zrevrange(key, start, end);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * max comes before min, as ZREVRANGEBYSCORE expects; max 10 and min 0 yield scores from 10
	 * down to 0.
	 */
	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min){
		RedisCall call = RedisCall.getInstance(Command.ZREVRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<byte[]> return_value = jedis.zrevrangeByScore(key, max, min);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min, int offset, int count){
		RedisCall call = RedisCall.getInstance(Command.ZREVRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<byte[]> return_value = jedis.zrevrangeByScore(key, max, min, offset, count);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<byte[]> zrevrangeByScore(byte[] key, double max, double min){
		RedisCall call = RedisCall.getInstance(Command.ZREVRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<byte[]> return_value = jedis.zrevrangeByScore(key, max, min);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<String> zrevrangeByScore(String key, double max, double min, int offset, int count){
		RedisCall call = RedisCall.getInstance(Command.ZREVRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<String> return_value = jedis.zrevrangeByScore(key, max, min, offset, count);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<String> zrevrangeByScore(String key, double max, double min){
		RedisCall call = RedisCall.getInstance(Command.ZREVRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try{
			Set<String> return_value = jedis.zrevrangeByScore(key, max, min);
			call.complete();
			return return_value;
		}catch(JedisConnectionException ex){
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}catch(JedisException exc){
			call.complete(exc);
			throw exc;
		}
	}

}
