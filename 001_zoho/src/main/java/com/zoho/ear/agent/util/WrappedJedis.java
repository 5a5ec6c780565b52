package com.zoho.ear.agent.util;

import com.zoho.ear.jedis.v448.Jedis;

import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Jedis that forwards the commands KMSRedisUtil sends to a pooled delegate, and logs each call
 * with the node's ip and its time in ms at FINE. close() hands the delegate back to its pool. The
 * connection of the superclass is never opened.
 */
public class WrappedJedis extends Jedis {
	private static final Logger CLASS_LOGGER = Logger.getLogger(WrappedJedis.class.getName());
	private final Jedis jedis;
	private final String ip;
	private final Logger logger;

	/**
	 * @param logger where the calls are logged; null for this class's logger
	 */
	public WrappedJedis(Jedis jedis, String ip, Logger logger) {
		super();
		this.jedis = jedis;
		this.ip = ip;
		this.logger = logger == null ? CLASS_LOGGER : logger;
	}

	private <T> T call(String command, Supplier<T> delegateCall) {
		long start = System.nanoTime();
		try {
			return delegateCall.get();
		} finally {
			logger.log(Level.FINE, "Redis {0} on {1} took {2} ms", new Object[]{command, ip, (System.nanoTime() - start) / 1000000});
		}
	}

	@Override
	public String get(String key) {
		return call("GET", () -> jedis.get(key));
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return call("HGETALL", () -> jedis.hgetAll(key));
	}

	@Override
	public String hmset(String key, Map<String, String> hash) {
		return call("HMSET", () -> jedis.hmset(key, hash));
	}

	@Override
	public long expire(String key, long seconds) {
		return call("EXPIRE", () -> jedis.expire(key, seconds));
	}

	@Override
	public long del(String key) {
		return call("DEL", () -> jedis.del(key));
	}

	@Override
	public void close() {
		jedis.close();
	}
}
