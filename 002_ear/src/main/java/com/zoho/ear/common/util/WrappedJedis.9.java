package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;
import java.util.Map;
import java.util.Set;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Wraps a Jedis delegate so that each data command is recorded as a RedisCall tagged with the node
 * IP. Every override forwards to the jedis field rather than to super, while a connection failure
 * is flagged through setBrokenResource on this object itself, not on the delegate.
 */
public class WrappedJedis extends Jedis {

    /**
     * Receives every forwarded command. It must be set before any override runs: a null here
     * raises NullPointerException, which none of the catch blocks handle.
     */
    private Jedis jedis;
    /**
     * Attached to every RedisCall as the cluster IP, so recorded calls can be grouped by node.
     */
    private String ip;

    @Override
    public String lset(byte[] key, long index, byte[] value) {
        // start() runs before the try, so the recorded interval covers the delegate call and
        // nothing else.
        RedisCall call = RedisCall.getInstance(Protocol.Command.LSET);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.lset(key, index, value);
            call.complete();
            return return_value;
        } catch (JedisConnectionException ex) {
            if (jedis != null) {
                // The connection is flagged before the call is completed and the exception
                // rethrown, so whoever catches the exception already sees the broken state.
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
    public String ltrim(byte[] key, long start, long end) {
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
    public Long rpush(byte[] key, byte[]... values) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.RPUSH);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.rpush(key, values);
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
    public Long rpushx(byte[] key, byte[]... values) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.RPUSHX);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.rpushx(key, values);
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
    public Long sadd(byte[] key, byte[]... members) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.SADD);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.sadd(key, members);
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
    public Boolean setbit(byte[] key, long offset, boolean value) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.SETBIT);
        call.setClusterIp(ip);
        call.start();
        try {
            Boolean return_value = jedis.setbit(key, offset, value);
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
     * Both setbit overloads record under SETBIT, so recorded calls do not tell the boolean form
     * from the byte[] form.
     */
    @Override
    public Boolean setbit(byte[] key, long offset, byte[] value) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.SETBIT);
        call.setClusterIp(ip);
        call.start();
        try {
            Boolean return_value = jedis.setbit(key, offset, value);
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
    public Long setrange(byte[] key, long offset, byte[] value) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.SETRANGE);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.setrange(key, offset, value);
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
    public Long srem(byte[] key, byte[]... members) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.SREM);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.srem(key, members);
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
    public Long zadd(byte[] key, Map<byte[], Double> scoreMembers) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZADD);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.zadd(key, scoreMembers);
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
    public Long zcount(byte[] key, byte[] min, byte[] max) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZCOUNT);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.zcount(key, min, max);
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
    public Set<byte[]> zrange(byte[] key, long start, long stop) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<byte[]> return_value = jedis.zrange(key, start, stop);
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
    public Set<byte[]> zrangeByScore(byte[] key, byte[] min, byte[] max, int offset, int count) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGEBYSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<byte[]> return_value = jedis.zrangeByScore(key, min, max, offset, count);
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
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGEBYSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<Tuple> return_value = jedis.zrangeByScoreWithScores(key, min, max);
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
    public Set<Tuple> zrangeByScoreWithScores(byte[] key, byte[] min, byte[] max, int offset, int count) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGEBYSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<Tuple> return_value = jedis.zrangeByScoreWithScores(key, min, max, offset, count);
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
    public Set<Tuple> zrangeWithScores(byte[] key, long start, long stop) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<Tuple> return_value = jedis.zrangeWithScores(key, start, stop);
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
    public Long zrem(byte[] key, byte[]... members) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREM);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.zrem(key, members);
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
    public Long zremrangeByRank(byte[] key, long start, long stop) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREMRANGEBYRANK);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.zremrangeByRank(key, start, stop);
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
    public Long zremrangeByScore(byte[] key, byte[] min, byte[] max) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREMRANGEBYSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.zremrangeByScore(key, min, max);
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
    public Set<byte[]> zrevrange(byte[] key, long start, long stop) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<byte[]> return_value = jedis.zrevrange(key, start, stop);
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
    public Set<byte[]> zrevrangeByScore(byte[] key, byte[] max, byte[] min, int offset, int count) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<byte[]> return_value = jedis.zrevrangeByScore(key, max, min, offset, count);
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
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<Tuple> return_value = jedis.zrevrangeByScoreWithScores(key, max, min);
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
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<Tuple> return_value = jedis.zrevrangeByScoreWithScores(key, max, min);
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
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, double max, double min, int offset, int count) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<Tuple> return_value = jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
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
    public Set<Tuple> zrevrangeByScoreWithScores(byte[] key, byte[] max, byte[] min, int offset, int count) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<Tuple> return_value = jedis.zrevrangeByScoreWithScores(key, max, min, offset, count);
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
    public Set<Tuple> zrevrangeWithScores(byte[] key, long start, long stop) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGE);
        call.setClusterIp(ip);
        call.start();
        try {
            Set<Tuple> return_value = jedis.zrevrangeWithScores(key, start, stop);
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
    public Long zrevrank(byte[] key, byte[] member) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANK);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.zrevrank(key, member);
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
    public Double zscore(byte[] key, byte[] member) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ZSCORE);
        call.setClusterIp(ip);
        call.start();
        try {
            Double return_value = jedis.zscore(key, member);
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
    public String asking() {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ASKING);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.asking();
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
    public String clientGetname() {
        try {
            String return_value = jedis.clientGetname();
            return return_value;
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
    public String clientKill(byte[] client) {
        try {
            String return_value = jedis.clientKill(client);
            return return_value;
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
    public String clientKill(String client) {
        try {
            String return_value = jedis.clientKill(client);
            return return_value;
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
    public String clientList() {
        try {
            String return_value = jedis.clientList();
            return return_value;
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
    public String clientSetname(byte[] name) {
        try {
            String return_value = jedis.clientSetname(name);
            return return_value;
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
    public String clientSetname(String name) {
        try {
            String return_value = jedis.clientSetname(name);
            return return_value;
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
    public byte[] dump(byte[] key) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DUMP);
        call.setClusterIp(ip);
        call.start();
        try {
            byte[] return_value = jedis.dump(key);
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
    public byte[] dump(String key) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DUMP);
        call.setClusterIp(ip);
        call.start();
        try {
            byte[] return_value = jedis.dump(key);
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
    public Double hincrByFloat(byte[] key, byte[] field, double increment) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.HINCRBYFLOAT);
        call.setClusterIp(ip);
        call.start();
        try {
            Double return_value = jedis.hincrByFloat(key, field, increment);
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
