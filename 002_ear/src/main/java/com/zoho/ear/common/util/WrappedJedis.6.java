package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;
import java.util.List;
import java.util.Map;
import java.util.Set;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.ZParams;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

// Jedis command overrides that wrap each call in a RedisCall record and mark the
// connection as broken on connection failure.
public class WrappedJedis extends Jedis {
	
	/**
	 * Every override below sends its command through this delegate, not through the connection
	 * this class inherits from Jedis. Any Jedis method without an override here runs on the
	 * inherited connection instead. To cover another command, add an override that uses this
	 * field.
	 */
	private Jedis jedis;
	/**
	 * Set on every RedisCall before start(), so each record is attributed to this host.
	 */
	private String ip;

	@Override
	public Set<String> zrevrangeByScore(String key, String max, String min) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
		call.setClusterIp(ip);	
		// start() runs before the try, so a failure in getInstance or start reaches neither catch.
		// Delegate exceptions outside JedisException, such as NullPointerException, also pass both
		// clauses, and the call is then never completed.
		call.start();
		try {
			Set<String> return_value = jedis.zrevrangeByScore(key, max, min);	
			// This is reached only after the delegate has returned, so the recorded span covers
			// the full round trip.
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			// Only connection failures mark the connection broken. This clause must stay ahead of
			// the JedisException one because JedisConnectionException is its subclass, and Java
			// rejects the reverse order as unreachable.
			if(jedis != null) {
				// setBrokenResource() is the inherited method, so it flags this wrapper, which is
				// the object callers hold, and not the delegate.
				setBrokenResource();
			}
			// The call is recorded after the broken mark and before the rethrow. The same
			// exception object is rethrown, so callers see its original type and stack.
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			// Server-side errors, such as a wrong-type reply, are recorded here but leave the
			// connection unmarked and usable.
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset,
			int count) {
		// The LIMIT and WITHSCORES variants are recorded under the same ZREVRANGEBYSCORE command.
		// Metrics therefore group all overloads of one Redis command together.
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
		call.setClusterIp(ip);	
		call.start();
		try {
			Set<Tuple> return_value = jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
		call.setClusterIp(ip);	
		call.start();
		try {
			Set<Tuple> return_value = jedis.zrevrangeByScoreWithScores(key, max, min);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zrevrank(String key, String member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANK);
		call.setClusterIp(ip);	
		call.start();
		try {
			// A missing key or member gives a null rank. It is returned unchanged and still counts
			// as a completed call.
			Long return_value = jedis.zrevrank(key, member);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Double zscore(String key, String member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZSCORE);
		call.setClusterIp(ip);	
		call.start();
		try {
			// A missing key or member gives a null score, which is returned as is rather than
			// treated as a failure.
			Double return_value = jedis.zscore(key, member);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zunionstore(String dstkey, String... sets) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZUNIONSTORE);
		call.setClusterIp(ip);	
		call.start();
		try {
			Long return_value = jedis.zunionstore(dstkey, sets);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zunionstore(String dstkey, ZParams params, String... sets) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZUNIONSTORE);
		call.setClusterIp(ip);	
		call.start();
		try {
			// Weights and aggregate mode in ZParams are passed through unchanged. Like the
			// overload above, this overwrites whatever was stored at dstkey.
			Long return_value = jedis.zunionstore(dstkey, params, sets);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long slowlogLen() {
		// slowlogLen and slowlogReset both record SLOWLOG, so the two subcommands are not told
		// apart in metrics.
		RedisCall call = RedisCall.getInstance(Protocol.Command.SLOWLOG);
		call.setClusterIp(ip);	
		call.start();
		try {
			Long return_value = jedis.slowlogLen();
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public String slowlogReset() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SLOWLOG);
		call.setClusterIp(ip);	
		call.start();
		try {
			String return_value = jedis.slowlogReset();
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long bitcount(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.BITCOUNT);
		call.setClusterIp(ip);	
		call.start();
		try {
			Long return_value = jedis.bitcount(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long bitcount(String key, long start, long end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.BITCOUNT);
		call.setClusterIp(ip);	
		call.start();
		try {
			Long return_value = jedis.bitcount(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public List<String> blpop(String key) {
		// BLPOP waits on the server for an element, so the recorded duration includes the waiting
		// time. A socket read timeout while waiting arrives as JedisConnectionException and marks
		// the connection broken.
		RedisCall call = RedisCall.getInstance(Protocol.Command.BLPOP);
		call.setClusterIp(ip);	
		call.start();
		try {
			List<String> return_value = jedis.blpop(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public List<String> brpop(String key) {
		// Same blocking behaviour as blpop: the wait counts in the timing, and a read timeout
		// breaks the connection.
		RedisCall call = RedisCall.getInstance(Protocol.Command.BRPOP);
		call.setClusterIp(ip);	
		call.start();
		try {
			List<String> return_value = jedis.brpop(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Long del(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.DEL);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.del(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long hdel(String key, String... fields) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.HDEL);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.hdel(key, fields);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	@Deprecated
	public ScanResult<Map.Entry<String, String>> hscan(String key, int cursor) {
		// The int-cursor overload is recorded as HSCAN, the same as the string-cursor form. Pass
		// the cursor from the ScanResult back in to continue; a cursor of "0" ends the iteration.
		RedisCall call = RedisCall.getInstance(Protocol.Command.HSCAN);
		call.setClusterIp(ip);
		call.start();
		try {
			ScanResult<Map.Entry<String, String>> return_value = jedis.hscan(key, cursor);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.HSCAN);
		call.setClusterIp(ip);
		call.start();
		try {
			ScanResult<Map.Entry<String, String>> return_value = jedis.hscan(key, cursor);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long lpush(String key, String... values) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPUSH);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lpush(key, values);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long lpushx(String key, String... values) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPUSHX);
		call.setClusterIp(ip);
		call.start();
		try {
			// LPUSHX pushes only when the key already exists. On a missing key it returns 0 and
			// creates nothing.
			Long return_value = jedis.lpushx(key, values);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long rpush(String key, String... values) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.RPUSH);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.rpush(key, values);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long rpushx(String key, String... values) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.RPUSHX);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.rpushx(key, values);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long sadd(String key, String... members) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SADD);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.sadd(key, members);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Boolean setbit(String key, long offset, String value) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SETBIT);
		call.setClusterIp(ip);
		call.start();
		try {
			Boolean return_value = jedis.setbit(key, offset, value);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long srem(String key, String... members) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SREM);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.srem(key, members);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	@Deprecated
	public ScanResult<String> sscan(String key, int cursor) {
		// The int-cursor overload is recorded as SSCAN, like the string form below, and follows
		// the same cursor rules as hscan.
		RedisCall call = RedisCall.getInstance(Protocol.Command.SSCAN);
		call.setClusterIp(ip);
		call.start();
		try {
			ScanResult<String> return_value = jedis.sscan(key, cursor);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public ScanResult<String> sscan(String key, String cursor) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SSCAN);
		call.setClusterIp(ip);
		call.start();
		try {
			ScanResult<String> return_value = jedis.sscan(key, cursor);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zadd(String key, Map<String, Double> scoreMembers) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZADD);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zadd(key, scoreMembers);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zcount(String key, String min, String max) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZCOUNT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zcount(key, min, max);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<String> zrange(String key, long start, long end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGE);
		call.setClusterIp(ip);
		call.start();
		try {
			// Ranks are zero-based and negative values count from the end. For example, start 0
			// and end -1 return the whole set.
			Set<String> return_value = jedis.zrange(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<String> zrangeByScore(String key, String min, String max, int offset, int count) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try {
			// offset and count form a LIMIT clause. For example, offset 20 and count 10 return the
			// 21st to 30th matches in score order.
			Set<String> return_value = jedis.zrangeByScore(key, min, max, offset, count);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try {
			Set<Tuple> return_value = jedis.zrangeByScoreWithScores(key, min, max);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<Tuple> zrangeByScoreWithScores(String key, String min, String max, int offset,
			int count) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try {
			Set<Tuple> return_value = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Set<Tuple> zrangeWithScores(String key, long start, long end) {
		// Recorded under ZRANGE, because WITHSCORES is an option of that command rather than a
		// separate one.
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGE);
		call.setClusterIp(ip);
		call.start();
		try {
			Set<Tuple> return_value = jedis.zrangeWithScores(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zrem(String key, String... members) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREM);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zrem(key, members);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zremrangeByRank(String key, long start, long end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREMRANGEBYRANK);
		call.setClusterIp(ip);
		call.start();
		try {
			// Ranks count from the lowest score. For example, start 0 and end -11 remove all but
			// the ten highest-scored members.
			Long return_value = jedis.zremrangeByRank(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zremrangeByScore(String key, String min, String max) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREMRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try {
			// min and max are passed as strings, so exclusive bounds such as "(5" and the limits
			// "-inf" and "+inf" reach Redis unchanged.
			Long return_value = jedis.zremrangeByScore(key, min, max);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if(jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

}
