package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;
import java.util.List;
import java.util.Set;
import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

// Jedis command overrides that delegate to the wrapped connection, record each call
// through RedisCall, and mark the connection as broken when a connection error occurs.
public class WrappedJedis extends Jedis {

	/**
	 * Every override sends its command to this delegate rather than through super, so this field
	 * decides which server actually receives each command.
	 */
	private Jedis jedis;
	/**
	 * Passed to each RedisCall as the cluster IP, so recorded calls are attributed to the server
	 * this wrapper fronts.
	 */
	private String ip;

	/**
	 * Every recorded command below follows this shape. A new RedisCall is created and started
	 * before the delegate call, then completed exactly once, either on success or with the Jedis
	 * exception. JedisConnectionException must be caught before JedisException because it is a
	 * subclass, and the reverse order would not compile. Exceptions outside the JedisException
	 * hierarchy pass through without the call being completed.
	 */
	@Override
	public Long smove(byte[] srckey, byte[] dstkey, byte[] member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SMOVE);
		call.setClusterIp(ip);
		// start() sits outside the try, so a failure while starting is neither recorded as a
		// failed call nor marks the connection broken.
		call.start();
		try {
			// Returns 1 when the member was moved and 0 when it was not in the source set.
			Long return_value = jedis.smove(srckey, dstkey, member);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			// The connection is flagged before the failure is recorded. The original exception is
			// rethrown unchanged, so callers still see the connection error itself.
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			// Other Jedis errors, such as an error reply from the server, are only recorded and
			// rethrown. The connection is not marked broken for them.
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long smove(String srckey, String dstkey, String member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SMOVE);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.smove(srckey, dstkey, member);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * With a destination key, SORT stores the result there and returns the number of stored
	 * elements instead of the sorted list.
	 */
	@Override
	public Long sort(byte[] key, byte[] dstkey) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SORT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.sort(key, dstkey);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public Long sort(byte[] key, SortingParams sortingParameters, byte[] dstkey) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SORT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.sort(key, sortingParameters, dstkey);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Without a destination, the sorted elements come back as a list and nothing is stored.
	 */
	@Override
	public List<byte[]> sort(byte[] key, SortingParams sortingParameters) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SORT);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.sort(key, sortingParameters);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public List<byte[]> sort(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SORT);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.sort(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public Long sort(String key, SortingParams sortingParameters, String dstkey) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SORT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.sort(key, sortingParameters, dstkey);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public List<String> sort(String key, SortingParams sortingParameters) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SORT);
		call.setClusterIp(ip);
		call.start();
		try {
			List<String> return_value = jedis.sort(key, sortingParameters);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public Long sort(String key, String dstkey) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SORT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.sort(key, dstkey);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public List<String> sort(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SORT);
		call.setClusterIp(ip);
		call.start();
		try {
			List<String> return_value = jedis.sort(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * SPOP removes the member it returns. The result is null when the key is missing or the set is
	 * empty.
	 */
	@Override
	public byte[] spop(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SPOP);
		call.setClusterIp(ip);
		call.start();
		try {
			byte[] return_value = jedis.spop(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public String spop(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SPOP);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.spop(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Unlike spop, the member stays in the set. The result is null when the key is missing or the
	 * set is empty.
	 */
	@Override
	public byte[] srandmember(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SRANDMEMBER);
		call.setClusterIp(ip);
		call.start();
		try {
			byte[] return_value = jedis.srandmember(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public String srandmember(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SRANDMEMBER);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.srandmember(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	public Long srem(byte[] key, byte[] member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SREM);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.srem(key, member);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	public Long srem(String key, String member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SREM);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.srem(key, member);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Returns 0 for a missing key.
	 */
	@Override
	public Long strlen(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.STRLEN);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.strlen(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public Long strlen(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.STRLEN);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.strlen(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Jedis subscribe blocks the calling thread until every channel is unsubscribed. This call
	 * therefore stays started for the whole subscription and is completed only when the
	 * subscription ends or the connection fails.
	 */
	@Override
	public void subscribe(BinaryJedisPubSub jedisPubSub, byte[]... channels) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SUBSCRIBE);
		call.setClusterIp(ip);
		call.start();
		try {
			jedis.subscribe(jedisPubSub, channels);
			call.complete();
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Blocks like the binary overload, so the recorded call spans the full subscription.
	 */
	@Override
	public void subscribe(JedisPubSub jedisPubSub, String... channels) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SUBSCRIBE);
		call.setClusterIp(ip);
		call.start();
		try {
			jedis.subscribe(jedisPubSub, channels);
			call.complete();
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Offsets are inclusive, and negative ones count from the end. On "hello", start 1 and end 3
	 * give "ell", while start -3 and end -1 give "llo".
	 */
	@Override
	public byte[] substr(byte[] key, int start, int end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SUBSTR);
		call.setClusterIp(ip);
		call.start();
		try {
			byte[] return_value = jedis.substr(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public String substr(String key, int start, int end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SUBSTR);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.substr(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * With no keys the server rejects the command with an error reply. That surfaces as a
	 * JedisException and is recorded as a failed call without marking the connection broken.
	 */
	@Override
	public Set<byte[]> sunion(byte[]... keys) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SUNION);
		call.setClusterIp(ip);
		call.start();
		try {
			Set<byte[]> return_value = jedis.sunion(keys);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public Set<String> sunion(String... keys) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SUNION);
		call.setClusterIp(ip);
		call.start();
		try {
			Set<String> return_value = jedis.sunion(keys);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * The destination key is overwritten with the union, and the returned value is the size of the
	 * stored set.
	 */
	@Override
	public Long sunionstore(byte[] dstkey, byte[]... keys) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SUNIONSTORE);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.sunionstore(dstkey, keys);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public Long sunionstore(String dstkey, String... keys) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SUNIONSTORE);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.sunionstore(dstkey, keys);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Not recorded through RedisCall. Only a connection failure is acted on, by marking the
	 * connection broken before rethrowing.
	 */
	@Override
	public void sync() {
		try {
			jedis.sync();
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			throw ex;
		} catch (JedisException exc) {
			throw exc;
		}
	}

	/**
	 * Not recorded through RedisCall, and it follows the same broken-marking rule as the commands.
	 */
	@Override
	public String toString() {
		try {
			return jedis.toString();
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			throw ex;
		} catch (JedisException exc) {
			throw exc;
		}
	}

	/**
	 * Redis returns -2 for a missing key and -1 for a key with no expiry. Any other value is the
	 * remaining lifetime in seconds.
	 */
	@Override
	public Long ttl(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.TTL);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.ttl(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public Long ttl(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.TTL);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.ttl(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Returns "none" when the key does not exist.
	 */
	@Override
	public String type(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.TYPE);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.type(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public String type(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.TYPE);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.type(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Clears the watches held on the delegate connection only.
	 */
	@Override
	public String unwatch() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.UNWATCH);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.unwatch();
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * WATCH applies to the connection it is sent on. The later MULTI and EXEC must go through this
	 * same delegate for the watch to guard them.
	 */
	@Override
	public String watch(byte[]... keys) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.WATCH);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.watch(keys);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public String watch(String... keys) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.WATCH);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.watch(keys);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Returns 1 when the member is new and 0 when only its score was updated.
	 */
	@Override
	public Long zadd(byte[] key, double score, byte[] member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZADD);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zadd(key, score, member);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public Long zadd(String key, double score, String member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZADD);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zadd(key, score, member);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Returns 0 for a missing key.
	 */
	@Override
	public Long zcard(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZCARD);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zcard(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
	public Long zcard(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZCARD);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zcard(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
				setBrokenResource();
			}

			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Both bounds are inclusive. With scores 1, 2 and 3, min 2 and max 3 count 2 members, and a
	 * min above the max counts 0.
	 */
	@Override
	public Long zcount(byte[] key, double min, double max) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZCOUNT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zcount(key, min, max);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (this.jedis != null) {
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
