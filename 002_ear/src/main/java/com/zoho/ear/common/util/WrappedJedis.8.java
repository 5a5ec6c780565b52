package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;
import java.util.List;
import redis.clients.jedis.BitOP;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.ZParams;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

// Forwards Redis commands to a wrapped Jedis connection, records each call
// through RedisCall and marks the connection as broken when it fails.
public class WrappedJedis extends Jedis{
	/**
	 * All forwarded commands go to this delegate rather than to the inherited connection state of
	 * this object.
	 */
	private Jedis jedis;
	/**
	 * This value is attached to every RedisCall as its cluster ip.
	 */
	private String ip;
	/**
	 * Deprecated variant taking the cursor as an int; the String overload below is the one that
	 * carries the cursor as a string.
	 */
	@Deprecated
	@Override
	public ScanResult<String> scan(int arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SCAN);
		call.setClusterIp(ip);
		// The call is started outside the try, so only the delegated command falls inside the
		// measured span. An exception that is not a JedisException skips both catches, and the
		// record is then never completed.
		call.start();
		try {
			ScanResult<String> return_value = jedis.scan(arg0);
			// complete() runs before the return, so a successful record always carries the result
			// time and not the caller's later work.
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				// setBrokenResource is called on this wrapper, not on the wrapped jedis field.
				// Only connection failures reach it, so a command error such as a wrong type
				// leaves the connection usable.
				setBrokenResource();
			}
			call.complete(ex);
			// The same exception instance is rethrown, so callers see the original type and stack,
			// the same as when using an unwrapped Jedis.
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public ScanResult<String> scan(String arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SCAN);
		call.setClusterIp(ip);
		call.start();
		try {
			ScanResult<String> return_value = jedis.scan(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * close records no RedisCall. A connection failure during close still marks the resource
	 * broken before it is rethrown.
	 */
	@Override
	public void close() {
		try {
			jedis.close();
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			throw ex;
		}
		catch (JedisException exc) {
			throw exc;
		}
	}

	@Override
	public Object eval(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.EVAL);
		call.setClusterIp(ip);
		call.start();
		try {
			Object return_value = jedis.eval(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Here the key count is passed as a byte array instead of an int; the trailing arrays split
	 * into keys and arguments the same way.
	 */
	@Override
	public Object eval(byte[] arg0, byte[] arg1, byte[]... arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.EVAL);
		call.setClusterIp(ip);
		call.start();
		try {
			Object return_value = jedis.eval(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * The int gives how many of the trailing arguments are keys. For example, eval(script, 2, k1,
	 * k2, a1) sends k1 and k2 as KEYS and a1 as ARGV.
	 */
	@Override
	public Object eval(byte[] arg0, int arg1, byte[]... arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.EVAL);
		call.setClusterIp(ip);
		call.start();
		try {
			Object return_value = jedis.eval(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Keys and arguments are given as separate lists, so no count is needed.
	 */
	@Override
	public Object eval(byte[] arg0, List<byte[]> arg1, List<byte[]> arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.EVAL);
		call.setClusterIp(ip);
		call.start();
		try {
			Object return_value = jedis.eval(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Object evalsha(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.EVALSHA);
		call.setClusterIp(ip);
		call.start();
		try {
			Object return_value = jedis.evalsha(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Object evalsha(byte[] arg0, List<byte[]> arg1, List<byte[]> arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.EVALSHA);
		call.setClusterIp(ip);
		call.start();
		try {
			Object return_value = jedis.evalsha(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Object evalsha(byte[] arg0, int arg1, byte[]... arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.EVALSHA);
		call.setClusterIp(ip);
		call.start();
		try {
			Object return_value = jedis.evalsha(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * scriptExists, scriptFlush, scriptKill and scriptLoad are all recorded as the single SCRIPT
	 * command, so metrics do not separate these subcommands.
	 */
	@Override
	public List<Long> scriptExists(byte[]... arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SCRIPT);
		call.setClusterIp(ip);
		call.start();
		try {
			List<Long> return_value = jedis.scriptExists(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public String scriptFlush() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SCRIPT);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.scriptFlush();
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public String scriptKill() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SCRIPT);
		call.setClusterIp(ip);
		call.start();
		try {
			String return_value = jedis.scriptKill();
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public byte[] scriptLoad(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SCRIPT);
		call.setClusterIp(ip);
		call.start();
		try {
			byte[] return_value = jedis.scriptLoad(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * configGet and configSet share the CONFIG command in the records. The objectEncoding,
	 * objectIdletime and objectRefcount methods share OBJECT in the same way.
	 */
	@Override
	public List<byte[]> configGet(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.CONFIG);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.configGet(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public byte[] configSet(byte[] arg0, byte[] arg1) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.CONFIG);
		call.setClusterIp(ip);
		call.start();
		try {
			byte[] return_value = jedis.configSet(arg0, arg1);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public byte[] objectEncoding(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.OBJECT);
		call.setClusterIp(ip);
		call.start();
		try {
			byte[] return_value = jedis.objectEncoding(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long objectIdletime(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.OBJECT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.objectIdletime(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long objectRefcount(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.OBJECT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.objectRefcount(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Both slowlog overloads are recorded as SLOWLOG; the long argument only limits how many
	 * entries come back.
	 */
	@Override
	public List<byte[]> slowlogGetBinary() {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SLOWLOG);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.slowlogGetBinary();
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public List<byte[]> slowlogGetBinary(long arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.SLOWLOG);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.slowlogGetBinary(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long bitop(BitOP arg0, byte[] arg1, byte[]... arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.BITOP);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.bitop(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public List<byte[]> blpop(byte[]... arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.BLPOP);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.blpop(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public List<byte[]> brpop(byte[]... arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.BRPOP);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.brpop(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long zunionstore(byte[] arg0, byte[]... arg1) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZUNIONSTORE);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zunionstore(arg0, arg1);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * arg0 is the destination key. The ZParams weights apply to the source keys in the order they
	 * are passed.
	 */
	@Override
	public Long zunionstore(byte[] arg0, ZParams arg1, byte[]... arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZUNIONSTORE);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.zunionstore(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long bitcount(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.BITCOUNT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.bitcount(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Start and end are byte offsets and are both inclusive; negative values count from the end.
	 * For example, bitcount(key, 0, 0) counts the set bits of the first byte only.
	 */
	@Override
	public Long bitcount(byte[] arg0, long arg1, long arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.BITCOUNT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.bitcount(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * The single-array overloads of blpop and brpop are recorded under the same command as the
	 * varargs forms.
	 */
	@Override
	public List<byte[]> blpop(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.BLPOP);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.blpop(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public List<byte[]> brpop(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.BRPOP);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.brpop(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * The result is 1 if the key existed and 0 otherwise.
	 */
	@Override
	public Long del(byte[] arg0) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.DEL);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.del(arg0);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * An offset past the end of the stored value reads as false rather than failing.
	 */
	@Override
	public Boolean getbit(byte[] arg0, long arg1) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.GETBIT);
		call.setClusterIp(ip);
		call.start();
		try {
			Boolean return_value = jedis.getbit(arg0, arg1);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * The result counts only fields that existed; names that are absent or repeated add nothing.
	 */
	@Override
	public Long hdel(byte[] arg0, byte[]... arg1) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.HDEL);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.hdel(arg0, arg1);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * A negative index counts from the tail, so -1 is the last element. An index out of range
	 * gives no element rather than an error.
	 */
	@Override
	public byte[] lindex(byte[] arg0, long arg1) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LINDEX);
		call.setClusterIp(ip);
		call.start();
		try {
			byte[] return_value = jedis.lindex(arg0, arg1);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	@Override
	public Long lpush(byte[] arg0, byte[]... arg1) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPUSH);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lpush(arg0, arg1);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Unlike lpush, this pushes only when the list already exists; for a missing key it returns 0
	 * and creates nothing.
	 */
	@Override
	public Long lpushx(byte[] arg0, byte[]... arg1) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPUSHX);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lpushx(arg0, arg1);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * Both ends are inclusive. lrange(k, 0, 2) returns up to three elements, and lrange(k, 0, -1)
	 * returns the whole list.
	 */
	@Override
	public List<byte[]> lrange(byte[] arg0, long arg1, long arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LRANGE);
		call.setClusterIp(ip);
		call.start();
		try {
			List<byte[]> return_value = jedis.lrange(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}

	/**
	 * The sign of arg1 picks the direction: a positive value removes from the head and a negative
	 * value from the tail; 0 removes every match. For example, lrem(k, -2, v) removes the last two
	 * occurrences of v.
	 */
	@Override
	public Long lrem(byte[] arg0, long arg1, byte[] arg2) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LREM);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.lrem(arg0, arg1, arg2);
			call.complete();
			return return_value;
		}
		catch (JedisConnectionException ex) {
			if (jedis != null) {
				setBrokenResource();
			}
			call.complete(ex);
			throw ex;
		}
		catch (JedisException exc) {
			call.complete(exc);
			throw exc;
		}
	}
}
