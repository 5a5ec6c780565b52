package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;
import java.util.List;
import java.util.Set;
import redis.clients.jedis.BitOP;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Slowlog;

// Overrides of Jedis commands that forward each call to the wrapped connection
// while recording it through a RedisCall.
public class WrappedJedis extends Jedis
{
    /**
     * Every command goes to this connection. In these overrides, the state inherited from Jedis is
     * reached only through setBrokenResource().
     */
    private Jedis jedis;
    /**
     * Attached to each recorded call as the cluster address, whatever addresses the command's own
     * arguments name.
     */
    private String ip;

    @Override
	public Set<String> zrevrange(final String key, final long start, final long end) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.ZREVRANGE);
		redisCall.setClusterIp(ip);
		// The record is opened outside the try and closed by complete() once the forwarded call
		// returns or throws. A failure in getInstance, setClusterIp or start is therefore neither
		// caught nor recorded here.
		redisCall.start();
		try {
			Set<String> result = jedis.zrevrange(key, start, end);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				// Only connection failures mark this object broken. Any other JedisException is
				// recorded and rethrown with this object left as it is.
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Set<String> zrevrangeByScore(final String key, final String max, final String min, final int offset, final int count) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Set<String> result = jedis.zrevrangeByScore(key, max, min, offset, count);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(final String key, final String max, final String min) {
		// Recorded as ZREVRANGEBYSCORE, the same as the variant without scores.
		// zrevrangeWithScores likewise shares ZREVRANGE.
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Set<Tuple> result = jedis.zrevrangeByScoreWithScores(key, max, min);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(final String key, final String max, final String min, final int offset, final int count) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Set<Tuple> result = jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Set<Tuple> zrevrangeWithScores(final String key, final long start, final long end) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.ZREVRANGE);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Set<Tuple> result = jedis.zrevrangeWithScores(key, start, end);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	@Deprecated
	public ScanResult<Tuple> zscan(final String key, final int cursor) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.ZSCAN);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			ScanResult<Tuple> result = jedis.zscan(key, cursor);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public ScanResult<Tuple> zscan(final String key, final String cursor) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.ZSCAN);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			ScanResult<Tuple> result = jedis.zscan(key, cursor);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Boolean setbit(final String key, final long offset, final boolean value) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.SETBIT);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Boolean result = jedis.setbit(key, offset, value);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Long setrange(final String key, final long offset, final String value) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.SETRANGE);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Long result = jedis.setrange(key, offset, value);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String clusterAddSlots(final int... slots) {
		// Every cluster subcommand here is recorded under the single CLUSTER command, so the
		// records do not tell slot changes apart from info or node queries.
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.clusterAddSlots(slots);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String clusterDelSlots(final int... slots) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.clusterDelSlots(slots);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public List<String> clusterGetKeysInSlot(final int slot, final int count) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			List<String> result = jedis.clusterGetKeysInSlot(slot, count);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String clusterInfo() {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.clusterInfo();
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String clusterMeet(final String ip, final int port) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		// The parameter ip hides the field. this.ip records this connection's address, while ip is
		// the node being told to meet.
		redisCall.setClusterIp(this.ip);
		redisCall.start();
		try {
			String result = jedis.clusterMeet(ip, port);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String clusterNodes() {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.clusterNodes();
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String clusterSetSlotImporting(final int slot, final String nodeId) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.clusterSetSlotImporting(slot, nodeId);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String clusterSetSlotMigrating(final int slot, final String nodeId) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.clusterSetSlotMigrating(slot, nodeId);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String clusterSetSlotNode(final int slot, final String nodeId) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.clusterSetSlotNode(slot, nodeId);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String info(String section) {
	RedisCall redisCall = RedisCall.getInstance(Protocol.Command.INFO);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.info(section);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Long waitReplicas(int replicas, long timeout) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.WAIT);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Long result = jedis.waitReplicas(replicas, timeout);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Object eval(final String script) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.EVAL);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Object result = jedis.eval(script);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Object eval(final String script, final int keyCount, final String... params) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.EVAL);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Object result = jedis.eval(script, keyCount, params);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Object eval(final String script, final List<String> keys, final List<String> args) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.EVAL);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Object result = jedis.eval(script, keys, args);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Object evalsha(final String sha1) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.EVALSHA);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Object result = jedis.evalsha(sha1);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Object evalsha(final String sha1, final List<String> keys, final List<String> args) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.EVALSHA);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Object result = jedis.evalsha(sha1, keys, args);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Object evalsha(final String sha1, final int keyCount, final String... params) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.EVALSHA);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Object result = jedis.evalsha(sha1, keyCount, params);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Boolean scriptExists(final String sha1) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.SCRIPT);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Boolean result = jedis.scriptExists(sha1);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public List<Boolean> scriptExists(final String... sha1s) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.SCRIPT);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			List<Boolean> result = jedis.scriptExists(sha1s);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String scriptLoad(final String script) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.SCRIPT);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.scriptLoad(script);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public String objectEncoding(final String string) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.OBJECT);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			String result = jedis.objectEncoding(string);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Long objectIdletime(final String string) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.OBJECT);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Long result = jedis.objectIdletime(string);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Long objectRefcount(final String string) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.OBJECT);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Long result = jedis.objectRefcount(string);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public List<Slowlog> slowlogGet() {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.SLOWLOG);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			List<Slowlog> result = jedis.slowlogGet();
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public List<Slowlog> slowlogGet(final long entries) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.SLOWLOG);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			List<Slowlog> result = jedis.slowlogGet(entries);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	@Override
	public Long bitop(final BitOP op, final String destKey, final String... srcKeys) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.BITOP);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Long result = jedis.bitop(op, destKey, srcKeys);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;	
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	/**
	 * The last element of args is the timeout in seconds and the others are keys, checked in
	 * order. {"q1", "q2", "5"} waits up to five seconds for an element on q1 or q2. A timeout of 0
	 * waits with no limit, and the record stays open for the whole wait.
	 */
	@Override
	public List<String> blpop(String... args) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.BLPOP);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			List<String> result = jedis.blpop(args);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;	
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
	
	/**
	 * Same argument layout as blpop, but pops from the tail. The record stays open while the
	 * server blocks.
	 */
	@Override
	public List<String> brpop(String... args) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.BRPOP);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			List<String> result = jedis.brpop(args);
			redisCall.complete();
			return result;
		}
		catch (JedisConnectionException je) {
			if (jedis != null) {
				setBrokenResource();
			}
			redisCall.complete(je);
			throw je;	
		}
		catch (JedisException exc) {
			redisCall.complete(exc);
			throw exc;
		}
	}
}
