package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;
import java.util.List;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisMonitor;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.PipelineBlock;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.TransactionBlock;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/*
 * Jedis wrapper that forwards each command to the wrapped connection while
 * recording it through RedisCall.
 */
public class WrappedJedis extends Jedis {

	/**
	 * The overridden commands run on this connection, not through the state inherited from Jedis.
	 */
	private Jedis jedis;
	/**
	 * Reported as the cluster IP on every recorded call.
	 */
	private String ip;

	/**
	 * The result is -1 when the pivot is not found and 0 when the key does not exist.
	 */
	@Override
	public Long linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value) {
		// Each command obtains a RedisCall for its own command type and tags it with the cluster
		// IP. Timing starts before the forward, so the recorded span includes the network round
		// trip.
		RedisCall call = RedisCall.getInstance(Protocol.Command.LINSERT);
		call.setClusterIp(ip);
		call.start();
		// Every wrapped command has this shape. Only JedisException and its subclasses complete
		// the call as failed. Any other runtime exception propagates and leaves the started call
		// without a completion.
		try {
			Long return_value = jedis.linsert(key, where, pivot, value);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			// Only connection failures mark this wrapper broken. A command error such as a wrong
			// type or an out-of-range index goes to the next clause and leaves the connection as
			// it was.
			if (jedis != null) {
				setBrokenResource();
			}
			// The failure is recorded only after the wrapper is marked broken.
			call.complete(ex);
			// Rethrowing the same object keeps the caller's exception type and stack trace
			// unchanged.
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long llen(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LLEN);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.llen(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public Long llen(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LLEN);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.llen(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * Returns null when the key is missing or the list is empty.
	 */
	@Override
	public byte[] lpop(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPOP);
		call.setClusterIp(ip);
		call.start();
		try {
			byte[] return_value = jedis.lpop(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public String lpop(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPOP);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.lpop(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * The single value is wrapped in a one-element array to reach the varargs lpush. The result is
	 * the list length after the push.
	 */
	public Long lpush(byte[] key, byte[] string) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPUSH);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lpush(key, new byte[][] { string });
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	public Long lpush(String key, String string) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPUSH);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lpush(key, new String[] { string });
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * LPUSHX pushes only when the key already exists. Otherwise it creates nothing and returns 0.
	 */
	public Long lpushx(byte[] key, byte[] string) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPUSHX);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lpushx(key, new byte[][] { string });
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		} catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	public Long lpushx(String key, String string) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPUSHX);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lpushx(key, new String[] { string });
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * The int bounds widen to long in the forwarded call. LRANGE bounds are inclusive and negative
	 * ones count from the tail: (key, 0, -1) returns the whole list, and (key, 0, 9) returns the
	 * first ten elements.
	 */
	public List<byte[]> lrange(byte[] key, int start, int end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LRANGE);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.lrange(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public List<String> lrange(String key, long start, long end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LRANGE);
		call.setClusterIp(ip);
		call.start();
		try {
			List<String> return_value = jedis.lrange(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * A positive count removes matches from the head and a negative one from the tail; 0 removes
	 * every match. A count of -2 removes the last two occurrences.
	 */
	public Long lrem(byte[] key, int count, byte[] value) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LREM);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lrem(key, count, value);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public Long lrem(String key, long count, String value) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LREM);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lrem(key, count, value);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * An index outside the list makes the server reply with an error. That error reaches the
	 * JedisException clause and is recorded as a failure, not a connection break.
	 */
	public String lset(byte[] key, int index, byte[] value) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LSET);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.lset(key, index, value);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public String lset(String key, long index, String value) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LSET);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.lset(key, index, value);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * (key, 0, 99) keeps the first 100 elements. A start past the end empties the list and removes
	 * the key.
	 */
	public String ltrim(byte[] key, int start, int end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LTRIM);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.ltrim(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public String ltrim(String key, long start, long end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LTRIM);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.ltrim(key, start, end);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * MGET returns one entry per key in request order, with null for each missing key.
	 */
	@Override
	public List<byte[]> mget(byte[]... keys) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MGET);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.mget(keys);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public List<String> mget(String... keys) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MGET);
		call.setClusterIp(ip);
		call.start();
		try {
			List<String> return_value = jedis.mget(keys);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * MONITOR blocks while events are delivered. The call completes only when monitoring ends, so
	 * its recorded duration is the whole session.
	 */
	@Override
	public void monitor(JedisMonitor jedisMonitor) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MONITOR);
		call.setClusterIp(ip);
		call.start();
		try {
			jedis.monitor(jedisMonitor);
			call.complete();
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * Returns 1 when the key moved, and 0 when it is missing or already exists in the target
	 * database.
	 */
	@Override
	public Long move(byte[] key, int dbIndex) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MOVE);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.move(key, dbIndex);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public Long move(String key, int dbIndex) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MOVE);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.move(key, dbIndex);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * Arguments alternate key and value, so ("a", "1", "b", "2") sets two keys. An odd count is
	 * rejected by the server as a command error.
	 */
	@Override
	public String mset(byte[]... keysvalues) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MSET);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.mset(keysvalues);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public String mset(String... keysvalues) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MSET);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.mset(keysvalues);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * Returns 1 only when all keys were set. If any key already exists, nothing is written and the
	 * result is 0.
	 */
	@Override
	public Long msetnx(byte[]... keysvalues) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MSETNX);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.msetnx(keysvalues);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public Long msetnx(String... keysvalues) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MSETNX);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.msetnx(keysvalues);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * The recorded call covers only opening the transaction. The returned Transaction belongs to
	 * the wrapped connection, so commands queued on it and the EXEC are not recorded here.
	 */
	@Override
	public Transaction multi() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MULTI);
		call.setClusterIp(ip);
		call.start();
		try {
			Transaction txn = jedis.multi();
			call.complete();
			return txn;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * The block and its final EXEC run inside this call, so they all fall within the one MULTI
	 * record.
	 */
	@Override
	public List<Object> multi(TransactionBlock arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MULTI);
		call.setClusterIp(ip);
		call.start();
		try {
			List<Object> return_value = jedis.multi(arg0);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * Returns 1 when a timeout was removed, and 0 when the key is missing or had no timeout.
	 */
	@Override
	public Long persist(byte[] key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.PERSIST);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.persist(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public Long persist(String key) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.PERSIST);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.persist(key);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * The server's success reply is PONG.
	 */
	@Override
	public String ping() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.PING);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.ping();
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * No RedisCall is made. Neither creating the pipeline nor the commands sent through it are
	 * recorded, but a connection failure still marks the wrapper broken.
	 */
	@Override
	public Pipeline pipelined() {

		try {
			return jedis.pipelined();
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			throw ex;
		} catch (JedisException exc) {
			throw exc;
		}
	}

	@Override
	public List<Object> pipelined(PipelineBlock jedisPipeline) {

		try {
			return jedis.pipelined(jedisPipeline);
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
	 * PSUBSCRIBE blocks until every pattern is unsubscribed, so the recorded duration is the
	 * lifetime of the subscription.
	 */
	@Override
	public void psubscribe(BinaryJedisPubSub jedisPubSub, byte[]... patterns) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.PSUBSCRIBE);
		call.setClusterIp(ip);
		call.start();
		try {
			jedis.psubscribe(jedisPubSub, patterns);
			call.complete();
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public void psubscribe(JedisPubSub jedisPubSub, String... patterns) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.PSUBSCRIBE);
		call.setClusterIp(ip);
		call.start();
		try {
			jedis.psubscribe(jedisPubSub, patterns);
			call.complete();
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * Returns the number of subscribers that received the message, which is 0 when none are
	 * listening.
	 */
	@Override
	public Long publish(byte[] channel, byte[] message) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.PUBLISH);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.publish(channel, message);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	public Long publish(String channel, String message) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.PUBLISH);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.publish(channel, message);
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * Recorded like any other command, even though it ends the session on the server.
	 */
	@Override
	public String quit() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.QUIT);
		call.setClusterIp(ip);
		call.start();
		try {
			String value = jedis.quit();
			call.complete();
			return value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * Returns null when the database holds no keys.
	 */
	@Override
	public byte[] randomBinaryKey() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.RANDOMKEY);
		call.setClusterIp(ip);
		call.start();
		try {
			byte[] return_value = jedis.randomBinaryKey();
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
	 * Returns null when the database holds no keys.
	 */
	@Override
	public String randomKey() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.RANDOMKEY);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.randomKey();
			call.complete();
			return return_value;
		} catch (JedisConnectionException ex) {
			if (jedis != null) {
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
