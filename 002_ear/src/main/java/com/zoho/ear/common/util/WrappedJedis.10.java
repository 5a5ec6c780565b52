package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;
import java.util.List;
import java.util.Map;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Protocol.Command;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

// Overrides Jedis commands, wrapping each call with instrumentation and broken-connection
// tracking, and holds a few helpers for the command name and the broken state.
public class WrappedJedis extends Jedis {

    /**
     * Protocol.Command.values() returns a new array on every call, so it is read once here and
     * shared. getOperationName indexes into it by ordinal, so its order follows the enum
     * declaration order.
     */
    private static Command[] commands = Command.values();
    /**
     * Every override forwards to this delegate rather than to the superclass implementation. These
     * calls therefore run on the delegate's connection, not on the one inherited from Jedis.
     */
    private Jedis jedis;
    private String ip;

    /**
     * Only setBrokenResource sets this, and only after a JedisConnectionException. Nothing in this
     * class clears it, so once true it stays true for the life of this instance.
     */
    private boolean isBroken = false;

    @Override
    public Double hincrByFloat(String key, String field, double increment) {
        // Every instrumented override follows this pattern. It gets a RedisCall for the command,
        // tags it with the node IP, starts it, forwards to the delegate, then completes it with or
        // without the exception. The JedisConnectionException catch must stay ahead of the
        // JedisException catch. JedisException is its superclass, so the reverse order is an
        // unreachable catch and will not compile.
        RedisCall call = RedisCall.getInstance(Command.HINCRBYFLOAT);
        call.setClusterIp(ip);
        // start() runs after the IP is set and just before the delegate call, so the measured span
        // covers only the delegate call.
        call.start();
        try {
            Double return_value = jedis.hincrByFloat(key, field, increment);
            // complete() runs only on success, and failures go to complete(ex) instead, so a Jedis
            // exception never completes a call twice. Any exception that is not a JedisException
            // propagates without completing the call or flagging the connection.
            call.complete();
            return return_value;
        } catch (JedisConnectionException ex) {
            if (jedis != null) {
                // A connection-level failure leaves the connection in an unknown state. The
                // instance is therefore flagged for isResourceBroken() before the exception is
                // rethrown unchanged.
                setBrokenResource();
            }
            // The flag is set before complete(ex), so by the time the exception leaves this method
            // the failure is both recorded and visible through isResourceBroken().
            call.complete(ex);
            throw ex;
        } catch (JedisException exc) {
            // Other JedisExceptions, such as server error replies, are recorded but do not flag
            // the instance as broken.
            call.complete(exc);
            throw exc;
        }
    }

    @Override
    public ScanResult<Map.Entry<String, String>> hscan(final String key, final int cursor, final ScanParams params) {
        // The int-cursor and String-cursor overloads both record as HSCAN. The same holds for
        // scan, sscan and zscan.
        RedisCall call = RedisCall.getInstance(Command.HSCAN);
        call.setClusterIp(ip);
        call.start();
        try {
            ScanResult<Map.Entry<String, String>> return_value = jedis.hscan(key, cursor, params);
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
    public ScanResult<Map.Entry<String, String>> hscan(final String key, final String cursor, final ScanParams params) {
        RedisCall call = RedisCall.getInstance(Command.HSCAN);
        call.setClusterIp(ip);
        call.start();
        try {
            ScanResult<Map.Entry<String, String>> return_value = jedis.hscan(key, cursor, params);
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
    public Double incrByFloat(byte[] key, double increment) {
        // The byte[] and String key overloads both record as INCRBYFLOAT. The same holds for every
        // other paired overload in this class.
        RedisCall call = RedisCall.getInstance(Command.INCRBYFLOAT);
        call.setClusterIp(ip);
        call.start();
        try {
            Double return_value = jedis.incrByFloat(key, increment);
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
    public Double incrByFloat(final String key, final double increment) {
        RedisCall call = RedisCall.getInstance(Command.INCRBYFLOAT);
        call.setClusterIp(ip);
        call.start();
        try {
            Double return_value = jedis.incrByFloat(key, increment);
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
    public String migrate(final byte[] host, final int port, final byte[] key, final int destinationDb, final int timeout) {

        // migrate records no RedisCall. A connection failure still flags the instance as broken,
        // and every exception is rethrown unchanged.
        try {
            return jedis.migrate(host, port, key, destinationDb, timeout);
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
    public String migrate(final String host, final int port, final String key, final int destinationDb, final int timeout) {

        try {
            return jedis.migrate(host, port, key, destinationDb, timeout);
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
    public Long pexpire(final byte[] key, final int milliseconds) {
        RedisCall call = RedisCall.getInstance(Command.PEXPIRE);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.pexpire(key, milliseconds);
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
    public Long pexpire(final String key, final int milliseconds) {
        RedisCall call = RedisCall.getInstance(Command.PEXPIRE);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.pexpire(key, milliseconds);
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
    public Long pexpireAt(final byte[] key, final long millisecondsTimestamp) {
        RedisCall call = RedisCall.getInstance(Command.PEXPIREAT);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.pexpireAt(key, millisecondsTimestamp);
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
    public Long pexpireAt(final String key, final long millisecondsTimestamp) {
        RedisCall call = RedisCall.getInstance(Command.PEXPIREAT);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.pexpireAt(key, millisecondsTimestamp);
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
    public String psetex(final byte[] key, final int milliseconds, final byte[] value) {
        RedisCall call = RedisCall.getInstance(Command.PSETEX);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.psetex(key, milliseconds, value);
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
    public String psetex(final String key, final int milliseconds, final String value) {
        RedisCall call = RedisCall.getInstance(Command.PSETEX);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.psetex(key, milliseconds, value);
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
    public Long pttl(final byte[] key) {
        RedisCall call = RedisCall.getInstance(Command.PTTL);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.pttl(key);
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
    public Long pttl(final String key) {
        RedisCall call = RedisCall.getInstance(Command.PTTL);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.pttl(key);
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
    public List<String> pubsubChannels(String pattern) {
        // All three pubsub helpers record under Command.PUBSUB, so the instrumentation cannot tell
        // the channels, numpat and numsub forms apart.
        RedisCall call = RedisCall.getInstance(Command.PUBSUB);
        call.setClusterIp(ip);
        call.start();
        try {
            List<String> return_value = jedis.pubsubChannels(pattern);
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
    public Long pubsubNumPat() {
        RedisCall call = RedisCall.getInstance(Command.PUBSUB);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.pubsubNumPat();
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
    public Map<String, String> pubsubNumSub(String... channels) {
        RedisCall call = RedisCall.getInstance(Command.PUBSUB);
        call.setClusterIp(ip);
        call.start();
        try {
            Map<String, String> return_value = jedis.pubsubNumSub(channels);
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
     * As with migrate, no RedisCall is recorded here; only the broken-state tracking applies.
     */
    @Override
    public void resetState() {
        try {
            jedis.resetState();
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
    public String restore(final byte[] key, final int ttl, final byte[] serializedValue) {
        RedisCall call = RedisCall.getInstance(Command.RESTORE);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.restore(key, ttl, serializedValue);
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
    public String restore(final String key, final int ttl, final byte[] serializedValue) {
        RedisCall call = RedisCall.getInstance(Command.RESTORE);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.restore(key, ttl, serializedValue);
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
    public ScanResult<String> scan(final int cursor, final ScanParams params) {
        RedisCall call = RedisCall.getInstance(Command.SCAN);
        call.setClusterIp(ip);
        call.start();
        try {
            ScanResult<String> return_value = jedis.scan(cursor, params);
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
    public ScanResult<String> scan(final String cursor, final ScanParams params) {
        RedisCall call = RedisCall.getInstance(Command.SCAN);
        call.setClusterIp(ip);
        call.start();
        try {
            ScanResult<String> return_value = jedis.scan(cursor, params);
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
     * The sentinel commands forward with no instrumentation and no exception handling. A
     * connection failure here is neither recorded nor flags the instance as broken.
     */
    @Override
    public String sentinelFailover(String masterName) {
        return jedis.sentinelFailover(masterName);
    }

    @Override
    public List<String> sentinelGetMasterAddrByName(String masterName) {
        return jedis.sentinelGetMasterAddrByName(masterName);
    }

    @Override
    public List<Map<String, String>> sentinelMasters() {
        return jedis.sentinelMasters();
    }

    @Override
    public String sentinelMonitor(String masterName, String ip, int port, int quorum) {
        // The ip parameter shadows the field of the same name, so the argument is forwarded, not
        // the node IP used for instrumentation.
        return jedis.sentinelMonitor(masterName, ip, port, quorum);
    }

    @Override
    public String sentinelRemove(String masterName) {
        return jedis.sentinelRemove(masterName);
    }

    @Override
    public Long sentinelReset(String pattern) {
        return jedis.sentinelReset(pattern);
    }

    @Override
    public String sentinelSet(String masterName, Map<String, String> parameterMap) {
        return jedis.sentinelSet(masterName, parameterMap);
    }

    @Override
    public List<Map<String, String>> sentinelSlaves(String masterName) {
        return jedis.sentinelSlaves(masterName);
    }

    @Override
    public String set(final byte[] key, final byte[] value, final byte[] nxxx, final byte[] expx, final int time) {
        // All six set overloads record as SET, whatever the nxxx and expx arguments are. The int
        // and long time variants each forward to the matching delegate overload.
        RedisCall call = RedisCall.getInstance(Command.SET);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.set(key, value, nxxx, expx, time);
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
    public String set(final byte[] key, final byte[] value, final byte[] nxxx, final byte[] expx, final long time) {
        RedisCall call = RedisCall.getInstance(Command.SET);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.set(key, value, nxxx, expx, time);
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
    public String set(final byte[] key, final byte[] value, final byte[] nxxx) {
        RedisCall call = RedisCall.getInstance(Command.SET);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.set(key, value, nxxx);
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
    public String set(final String key, final String value, final String nxxx, final String expx, final int time) {
        RedisCall call = RedisCall.getInstance(Command.SET);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.set(key, value, nxxx, expx, time);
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
    public String set(final String key, final String value, final String nxxx, final String expx, final long time) {
        RedisCall call = RedisCall.getInstance(Command.SET);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.set(key, value, nxxx, expx, time);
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
    public String set(final String key, final String value, final String nxxx) {
        RedisCall call = RedisCall.getInstance(Command.SET);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.set(key, value, nxxx);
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
    public List<byte[]> srandmember(final byte[] key, final int count) {
        RedisCall call = RedisCall.getInstance(Command.SRANDMEMBER);
        call.setClusterIp(ip);
        call.start();
        try {
            List<byte[]> return_value = jedis.srandmember(key, count);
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
    public List<String> srandmember(final String key, final int count) {
        RedisCall call = RedisCall.getInstance(Command.SRANDMEMBER);
        call.setClusterIp(ip);
        call.start();
        try {
            List<String> return_value = jedis.srandmember(key, count);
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
    public ScanResult<String> sscan(final String key, final int cursor, final ScanParams params) {
        RedisCall call = RedisCall.getInstance(Command.SSCAN);
        call.setClusterIp(ip);
        call.start();
        try {
            ScanResult<String> return_value = jedis.sscan(key, cursor, params);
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
    public ScanResult<String> sscan(final String key, final String cursor, final ScanParams params) {
        RedisCall call = RedisCall.getInstance(Command.SSCAN);
        call.setClusterIp(ip);
        call.start();
        try {
            ScanResult<String> return_value = jedis.sscan(key, cursor, params);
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
    public List<String> time() {
        RedisCall call = RedisCall.getInstance(Command.TIME);
        call.setClusterIp(ip);
        call.start();
        try {
            List<String> return_value = jedis.time();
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
    public ScanResult<Tuple> zscan(final String key, final int cursor, final ScanParams params) {
        RedisCall call = RedisCall.getInstance(Command.ZSCAN);
        call.setClusterIp(ip);
        call.start();
        try {
            ScanResult<Tuple> return_value = jedis.zscan(key, cursor, params);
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
    public ScanResult<Tuple> zscan(final String key, final String cursor, final ScanParams params) {
        RedisCall call = RedisCall.getInstance(Command.ZSCAN);
        call.setClusterIp(ip);
        call.start();
        try {
            ScanResult<Tuple> return_value = jedis.zscan(key, cursor, params);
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
     * The argument is a Protocol.Command ordinal, valid from 0 to commands.length - 1. Any value
     * outside that range, including a negative one, throws ArrayIndexOutOfBoundsException. For
     * example, passing Command.SET.ordinal() returns "SET".
     */
    public static String getOperationName(int operation) {
        return commands[operation].name();
    }

    /**
     * This is private, so only the connection-failure branches can flag the instance, and no
     * method here resets the flag.
     */
    private void setBrokenResource() {
        this.isBroken = true;
    }

    /**
     * Returns true after any JedisConnectionException from a method that tracks the broken state.
     * It stays false for failures in the sentinel methods and for other JedisExceptions.
     */
    public boolean isResourceBroken() {
        return isBroken;
    }
}
