/*
 * Runs each overridden Jedis command on a second, injected Jedis instance and brackets the data
 * commands with a RedisCall lifecycle. That lifecycle is getInstance with the matching
 * Protocol.Command, then setClusterIp and start; the delegate call follows, then complete() on
 * success or complete(ex) on a JedisException before the exception is rethrown. setWrappedJedis
 * must run before any command, because the overrides read only the jedis and ip fields it fills
 * and never the inherited connection that the constructors prepare. A JedisConnectionException
 * also raises a private flag that callers read through isResourceBroken. Connection-management,
 * client, migrate and sentinel methods pass through without a record, and the static
 * getOperationName turns a command ordinal back into its name.
 */
package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.BinaryClient.LIST_POSITION;
import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.BitOP;
import redis.clients.jedis.Client;
import redis.clients.jedis.DebugParams;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisMonitor;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.PipelineBlock;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.Protocol.Command;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.TransactionBlock;
import redis.clients.jedis.Tuple;
import redis.clients.jedis.ZParams;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Slowlog;

/**
 * This class is wrapper for RedisCall metrics gathering
 */
/*
 * Jedis wrapper that forwards each command to the wrapped connection while
 * recording it through RedisCall.
 */
// Jedis command overrides that delegate to the wrapped connection, record each call
// through RedisCall, and mark the connection as broken when a connection error occurs.
/**
 * Jedis wrapper that runs each command through RedisCall and marks the
 * underlying connection as broken when the connection fails.
 */
// Jedis command overrides that wrap each call in a RedisCall record and mark the
// connection as broken on connection failure.
// Overrides of Jedis commands that forward each call to the wrapped connection
// while recording it through a RedisCall.
// Forwards Redis commands to a wrapped Jedis connection, records each call
// through RedisCall and marks the connection as broken when it fails.
/**
 * Wraps a Jedis delegate so that each data command is recorded as a RedisCall tagged with the node
 * IP. Every override forwards to the jedis field rather than to super, while a connection failure
 * is flagged through setBrokenResource on this object itself, not on the delegate.
 */
// Overrides Jedis commands, wrapping each call with instrumentation and broken-connection
// tracking, and holds a few helpers for the command name and the broken state.
public class WrappedJedis extends Jedis {
    /**
     * Snapshot of every Protocol.Command constant in ordinal order, taken once when the class
     * loads. Position i holds the constant whose ordinal() is i, which is what lets
     * getOperationName index it with an ordinal.
     */
    private static Protocol.Command[] commands = Protocol.Command.values();
    /**
     * Delegate that executes every overridden command. It stays null until setWrappedJedis runs,
     * so any command issued before then fails with a NullPointerException on the first dereference
     * of this field.
     */
    private Jedis jedis;
    /**
     * Node address handed to setClusterIp on every RedisCall this wrapper opens. It stays null
     * until setWrappedJedis supplies it, so records made earlier would carry a null tag.
     */
    private String ip;
    /**
     * Becomes true when any delegate call throws JedisConnectionException. Nothing in this class
     * sets it back to false, so a single connection failure marks this wrapper broken for the rest
     * of its life.
     */
    private boolean isBroken = false;

    /**
     * Each constructor only initialises the inherited Jedis state for the given address. The
     * overridden commands still run on the delegate supplied later through setWrappedJedis, so
     * these arguments do not decide where recorded commands go.
     */
    public WrappedJedis(String host) {
        super(host);
    }

    /**
     * The host and port reach only the superclass. They are not copied into the ip field that tags
     * RedisCall records; that tag comes solely from setWrappedJedis.
     */
    public WrappedJedis(String host, int port) {
        super(host, port);
    }

    /**
     * The timeout configures the inherited connection only. The overridden commands use the
     * delegate's own client, so its settings govern them, not this value.
     */
    public WrappedJedis(String host, int port, int timeout) {
        super(host, port, timeout);
    }

    /**
     * The shard info sets up the inherited connection alone. None of its fields are read back to
     * fill the delegate or the ip tag.
     */
    public WrappedJedis(JedisShardInfo shardInfo) {
        super(shardInfo);
    }

    /**
     * The URI form goes straight to the superclass. It is not parsed here for the ip tag, which
     * setWrappedJedis must still provide.
     */
    public WrappedJedis(URI uri) {
        super(uri);
    }

    /**
     * Installs the delegate and its node tag together; call it right after construction and before
     * any command. Calling it again swaps the delegate but leaves isBroken untouched, so a flag
     * raised against the old delegate stays set.
     */
    public void setWrappedJedis(Jedis jedis, String ip) {
        this.jedis = jedis;
        this.ip = ip;
    }

    /**
     * This is the template every recorded override follows. APPEND returns the length of the value
     * after appending, so appending "lo" to "hel" returns 5, and a missing key is treated as
     * empty, so the same call returns 2.
     */
    @Override
    public Long append(final byte[] key, final byte[] value) {
        // getInstance is keyed by the Protocol.Command constant rather than by the Java overload,
        // so the byte[] and String forms of a command share one label.
        RedisCall call = RedisCall.getInstance(Protocol.Command.APPEND);
        call.setClusterIp(ip);
        // start() sits before the try block. If start itself throws, the exception propagates
        // without complete(ex) being called, and the delegate is never reached.
        call.start();
        try {
            Long return_value = jedis.append(key, value);
            // complete() runs only after the delegate returned normally. The reply is held in a
            // local variable so the record is closed before control leaves the method.
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
                    // The flag is raised before complete(ex), so the wrapper is already marked
                    // broken even if the recording step throws.
                    setBrokenResource();
                }
                // The record receives the exception, and then the same exception object is
                // rethrown. Callers therefore see exactly what the delegate threw, with its
                // original stack trace.
                call.complete(ex);
                throw ex;
        } catch (JedisException exc) {
            call.complete(exc);
            throw exc;
        }
    }

    /**
     * String overload of APPEND. Jedis encodes both strings as UTF-8 before sending them, and the
     * reply counts bytes, so appending one two-byte character adds 2 to the length.
     */
    @Override
    public Long append(final String key, final String value) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.APPEND);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.append(key, value);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * AUTH is recorded like any data command. A wrong password comes back as a server error, which
     * completes the record with the exception but leaves isBroken false; a dropped socket during
     * authentication does set the flag.
     */
    @Override
    public String auth(final String password) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.AUTH);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.auth(password);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Only the request to start the background append-only-file rewrite is recorded. The server
     * acknowledges at once, so the record closes on that acknowledgement and not when the rewrite
     * finishes.
     */
    @Override
    public String bgrewriteaof() {
        RedisCall call = RedisCall.getInstance(Protocol.Command.BGREWRITEAOF);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.bgrewriteaof();
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * As with bgrewriteaof, the reply only confirms that a background save was scheduled. The
     * record covers that acknowledgement and not the save itself.
     */
    @Override
    public String bgsave() {
        RedisCall call = RedisCall.getInstance(Protocol.Command.BGSAVE);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.bgsave();
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Blocking pop from the head of the first non-empty list among keys. The record stays started
     * for as long as the delegate waits, up to timeout seconds, and 0 means wait indefinitely. A
     * wait that ends with nothing popped still returns normally and completes the record.
     */
    @Override
    public List<byte[]> blpop(final int timeout, final byte[]... keys) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.BLPOP);
        call.setClusterIp(ip);
        call.start();
        try {
            List<byte[]> return_value = jedis.blpop(timeout, keys);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
            if(jedis != null){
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
     * String counterpart of the blocking head pop. On success the list holds the name of the key
     * the element came from, followed by the element, for example [jobs, 42].
     */
    @Override
    public List<String> blpop(int timeout, final String... keys) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.BLPOP);
        call.setClusterIp(ip);
        call.start();
        try {
            List<String> return_value = jedis.blpop(timeout, keys);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
            if(jedis != null){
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
     * Pops from the tail instead of the head. As with blpop, the record remains started through
     * the whole blocking wait.
     */
    @Override
    public List<byte[]> brpop(final int timeout, final byte[]... keys) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.BRPOP);
        call.setClusterIp(ip);
        call.start();
        try {
            List<byte[]> return_value = jedis.brpop(timeout, keys);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
            if(jedis != null){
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
     * Jedis reports a socket read timeout while blocked as a JedisConnectionException. A wait that
     * outlives the client's socket timeout therefore marks this wrapper broken.
     */
    @Override
    public List<String> brpop(int timeout, final String... keys) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.BRPOP);
        call.setClusterIp(ip);
        call.start();
        try {
            List<String> return_value = jedis.brpop(timeout, keys);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Moves the tail element of source onto the head of destination, blocking up to timeout
     * seconds while source is empty. The reply is the moved element, or null when the wait ran
     * out.
     */
    @Override
    public byte[] brpoplpush(final byte[] source, final byte[] destination,
            final int timeout) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.BRPOPLPUSH);
        call.setClusterIp(ip);
        call.start();
        try {
            byte[] return_value = jedis.brpoplpush(source, destination, timeout);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
            if(jedis != null){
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
     * When source and destination name the same key, the list is rotated by one: [a, b, c] becomes
     * [c, a, b], and c is returned.
     */
    @Override
    public String brpoplpush(String source, String destination, int timeout) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.BRPOPLPUSH);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.brpoplpush(source, destination, timeout);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
            if(jedis != null){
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
     * Tagged CONFIG rather than with a sub-command name, so configGet, configSet and
     * configResetStat share one label. The reply alternates parameter names and values, so n
     * matching parameters produce 2n strings.
     */
    @Override
    public List<String> configGet(final String pattern) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.CONFIG);
        call.setClusterIp(ip);
        call.start();
        try {
            List<String> return_value = jedis.configGet(pattern);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Resets the server's statistics counters. The reply is a status string and carries no count
     * of what was reset.
     */
    @Override
    public String configResetStat() {
        RedisCall call = RedisCall.getInstance(Protocol.Command.CONFIG);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.configResetStat();
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Recorded under CONFIG alongside the reads. An unknown parameter or an invalid value returns
     * as an error reply, which is recorded but leaves isBroken false.
     */
    @Override
    public String configSet(final String parameter, final String value) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.CONFIG);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.configSet(parameter, value);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Opens the delegate's socket with no RedisCall and no catch. A failure to connect therefore
     * propagates without raising the broken flag.
     */
    @Override
    public void connect() {
        jedis.connect();
    }

    /**
     * Returns the number of keys in the delegate's currently selected database only, not a total
     * across all databases.
     */
    @Override
    public Long dbSize() {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DBSIZE);
        call.setClusterIp(ip);
        call.start();
        try {
            Long dbSize = jedis.dbSize();
            call.complete();
            return dbSize;
        }catch (JedisConnectionException ex){
            if(jedis != null){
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
     * DebugParams supplies the sub-command words. Every DEBUG variant lands under the single DEBUG
     * label.
     */
    @Override
    public String debug(final DebugParams params) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DEBUG);
        call.setClusterIp(ip);
        call.start();
        try {
            String value = jedis.debug(params);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * DECR treats a missing key as 0, so the first call returns -1 and stores it. A value that is
     * not an integer comes back as an error reply and does not break the wrapper.
     */
    @Override
    public Long decr(final byte[] key) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DECR);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.decr(key);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * String-key form of DECR. On a stored 10 it returns 9 and leaves 9 in place.
     */
    @Override
    public Long decr(final String key) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DECR);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.decr(key);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Subtracts integer from the stored number, so 10 with integer 3 returns 7. A negative integer
     * adds instead: integer -3 would give 13.
     */
    @Override
    public Long decrBy(final byte[] key, final long integer) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DECRBY);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.decrBy(key, integer);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * The server keeps the value within a signed 64-bit range. An operation that would leave that
     * range is refused with an error reply, recorded as a JedisException.
     */
    @Override
    public Long decrBy(final String key, final long integer) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DECRBY);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.decrBy(key, integer);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Deletes every listed key in one DEL. The reply counts only keys that existed, so deleting
     * three keys of which one is missing returns 2.
     */
    @Override
    public Long del(final byte[]... keys) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DEL);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.del(keys);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
            if(jedis != null){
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
     * A name repeated in keys is counted once, because the key is already gone when the repeat is
     * reached: del("a", "a") returns 1.
     */
    @Override
    public Long del(final String... keys) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.DEL);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.del(keys);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Closes the delegate's socket without a RedisCall. Only the connection catch does more than
     * rethrow, by raising the broken flag.
     */
    @Override
    public void disconnect() {
        try{
            jedis.disconnect();
        }catch(JedisConnectionException ex){
                if(jedis != null){
                    setBrokenResource();
                }
                throw ex;
        }
        catch(JedisException exc){
            throw exc;
        }
    }

    /**
     * ECHO returns its argument unchanged, so a recorded echo covers a server round trip with no
     * data access.
     */
    @Override
    public byte[] echo(final byte[] string) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ECHO);
        call.setClusterIp(ip);
        call.start();
        try {
            byte[] value = jedis.echo(string);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * String form of ECHO. The same text comes back after Jedis decodes it.
     */
    @Override
    public String echo(final String string) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.ECHO);
        call.setClusterIp(ip);
        call.start();
        try {
            String value = jedis.echo(string);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
            if(jedis != null){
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
     * Equality is answered by the delegate rather than by this wrapper's own identity. No
     * RedisCall is made, and only the connection catch can change state.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            return jedis.equals(obj);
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
     * Returns true when the key is present at the moment of the call. Checking does not alter the
     * key's expiry.
     */
    @Override
    public Boolean exists(final byte[] key) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.EXISTS);
        call.setClusterIp(ip);
        call.start();
        try {
            Boolean value = jedis.exists(key);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * String-key form of EXISTS. A key whose expiry has just passed reports false.
     */
    @Override
    public Boolean exists(final String key) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.EXISTS);
        call.setClusterIp(ip);
        call.start();
        try {
            Boolean value = jedis.exists(key);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Sets a relative time-to-live in seconds. The reply is 1 when the timeout was set and 0 when
     * the key does not exist.
     */
    @Override
    public Long expire(final byte[] key, final int seconds) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.EXPIRE);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.expire(key, seconds);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * A seconds value of 0 or below makes the key expire at once. expire(k, 0) therefore behaves
     * like a delete and returns 1 if k existed.
     */
    @Override
    public Long expire(final String key, final int seconds) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.EXPIRE);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.expire(key, seconds);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * The expiry is absolute Unix time in seconds, not milliseconds. Passing a millisecond
     * timestamp by mistake would push the expiry far into the future.
     */
    @Override
    public Long expireAt(final byte[] key, final long unixTime) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.EXPIREAT);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.expireAt(key, unixTime);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * A unixTime already in the past removes the key immediately. The call still returns 1 when
     * the key existed.
     */
    @Override
    public Long expireAt(final String key, final long unixTime) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.EXPIREAT);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.expireAt(key, unixTime);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Empties every database on the server, not only the delegate's selected one. It is recorded
     * under FLUSHALL.
     */
    @Override
    public String flushAll() {
        RedisCall call = RedisCall.getInstance(Protocol.Command.FLUSHALL);
        call.setClusterIp(ip);
        call.start();
        try {
            String value = jedis.flushAll();
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
            if(jedis != null){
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
     * Empties only the database the delegate currently has selected.
     */
    @Override
    public String flushDB() {
        RedisCall call = RedisCall.getInstance(Protocol.Command.FLUSHDB);
        call.setClusterIp(ip);
        call.start();
        try {
            String value = jedis.flushDB();
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Binary-key GET. A missing key returns null, which passes through and completes the record
     * normally.
     */
    @Override
    public byte[] get(final byte[] key) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.GET);
        call.setClusterIp(ip);
        call.start();
        try {
            byte[] value = jedis.get(key);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * A key holding another type, such as a list, returns as an error reply. That error is
     * recorded without marking the wrapper broken.
     */
    @Override
    public String get(final String key) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.GET);
        call.setClusterIp(ip);
        call.start();
        try {
            String value = jedis.get(key);
            call.complete();
            return value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * Hands out the delegate's Client object. Commands sent through it directly skip every
     * override here, so they are neither recorded nor able to raise the broken flag.
     */
    @Override
    public Client getClient() {
        try {
            return jedis.getClient();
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
     * Returns the index of the database the delegate has selected. No RedisCall is made for this
     * read.
     */
    @Override
    public Long getDB() {
        try {
            return jedis.getDB();
        }catch (JedisConnectionException ex){
                if(jedis != null){
                    setBrokenResource();
                }
                throw ex;
        } catch (JedisException exc) {
            throw exc;
        }
    }

    /**
     * Stores value and returns the previous value in one atomic step. The reply is null when the
     * key did not exist before.
     */
    @Override
    public byte[] getSet(final byte[] key, final byte[] value) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.GETSET);
        call.setClusterIp(ip);
        call.start();
        try {
            byte[] return_value = jedis.getSet(key, value);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
     * String form of GETSET. Setting 5 over a stored 3 returns 3 and leaves 5 in place.
     */
    @Override
    public String getSet(final String key, final String value) {
        RedisCall call = RedisCall.getInstance(Protocol.Command.GETSET);
        call.setClusterIp(ip);
        call.start();
        try {
            String return_value = jedis.getSet(key, value);
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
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
   * Reads one bit, counting from the most significant bit of the first byte. Offsets past the end
   * of the string read as false.
   */
  @Override
  public Boolean getbit(String key, long offset) {
    RedisCall call = RedisCall.getInstance(Command.GETBIT);
    call.setClusterIp(ip);
    call.start();
    try{
      Boolean return_value = jedis.getbit(key, offset);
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
   * Returns an inclusive byte range, with negative offsets counting from the end. On "Hello", (0,
   * 2) returns "Hel" and (0, -1) returns the whole value.
   */
  @Override
  public byte[] getrange(byte[] key, long startOffset, long endOffset) {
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
  /**
   * The offsets count bytes, not characters. A range can therefore split a multi-byte UTF-8
   * character before Jedis decodes the reply.
   */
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
  /**
   * The hash code comes from the delegate, so two wrappers holding the same delegate return the
   * same value. No record is made.
   */
  @Override
  public int hashCode() {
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
  public Long hdel(byte[] key, byte[] field) {
    RedisCall call = RedisCall.getInstance(Command.HDEL);
    call.setClusterIp(ip);
    call.start();
    try{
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
  /**
   * String single-field form of HDEL, built the same way as the byte[] form with a one-element
   * array.
   */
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
  /**
   * Returns true only when the hash exists and holds the field. A missing key also gives false.
   */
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
  /**
   * String form of HEXISTS. A key of another type returns as an error reply rather than false.
   */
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
  /**
   * Returns the value of one field, or null when either the field or the whole hash is missing.
   */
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
  /**
   * String form of HGET. The reply alone cannot distinguish a missing field from a missing key,
   * since both give null.
   */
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
  /**
   * Returns every field and value in one reply. A missing key yields an empty map, not null.
   */
  @Override
  public Map<byte[], byte[]> hgetAll(byte[] key) {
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
  /**
   * String form of HGETALL. The reply grows with the hash, so a single call on a large hash
   * produces one large record.
   */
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
  /**
   * Adds value to an integer field, creating the field at 0 first. A field at 5 with value 3
   * returns 8.
   */
  @Override
  public Long hincrBy(byte[] key, byte[] field, long value) {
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
  /**
   * A negative value decrements the field. A field holding non-integer text comes back as an error
   * reply.
   */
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
  /**
   * Returns all field names of the hash, or an empty set when the key is missing.
   */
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
  /**
   * String form of HKEYS, returned as a Set of decoded names.
   */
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
  /**
   * Returns the number of fields in the hash, or 0 for a missing key.
   */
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
  /**
   * String form of HLEN. A key of another type returns as an error reply.
   */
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
  /**
   * Returns values in the order the fields were requested, with null in each position whose field
   * is missing. Asking for [a, x, b] when only x is absent gives [va, null, vb].
   */
  @Override
  public List<byte[]> hmget(byte[] key, byte[]... fields) {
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
  /**
   * String form of HMGET. The list always has exactly one entry per requested field.
   */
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
  /**
   * Writes every map entry in one HMSET. The reply is the server's status string, not a count of
   * fields.
   */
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
  /**
   * String form of HMSET. Fields named in hash overwrite existing ones, and other fields already
   * in the hash are left as they are.
   */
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
  /**
   * The reply is 1 when a new field was created and 0 when an existing field was overwritten.
   */
  @Override
  public Long hset(byte[] key, byte[] field, byte[] value) {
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
  /**
   * String form of HSET. Writing the same field twice returns 1 the first time and 0 the second.
   */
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
  /**
   * Writes the field only when it is absent. The reply is 1 when the value was written and 0 when
   * the field already existed and was left untouched.
   */
  @Override
  public Long hsetnx(byte[] key, byte[] field, byte[] value) {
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
  /**
   * String form of HSETNX. A field that already exists keeps its old value.
   */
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
  /**
   * Returns every field value of the hash. The list can contain duplicates, because different
   * fields may hold the same value.
   */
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
  /**
   * String form of HVALS. A missing key yields an empty list.
   */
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
  /**
   * Adds 1 to an integer string, starting from 0 for a missing key, so the first incr on a new key
   * returns 1.
   */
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
  /**
   * String-key form of INCR. A stored "9" becomes 10 and is saved back as text.
   */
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
  /**
   * Adds integer to the stored number, so 10 with integer 5 returns 15.
   */
  @Override
  public Long incrBy(byte[] key, long integer) {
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
  /**
   * String-key form of INCRBY. A negative integer subtracts.
   */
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
  /**
   * Unlike info(section) further down, which records under INFO, this form makes no RedisCall. A
   * connection failure still raises the broken flag.
   */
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
  /**
   * Reports the delegate's local socket state without contacting the server, so it is not
   * recorded.
   */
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
  /**
   * KEYS walks the whole keyspace on the server in a single command, and this record covers that
   * entire walk.
   */
  @Override
  public Set<byte[]> keys(byte[] pattern) {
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
  /**
   * The pattern is a glob: "user:*" matches every key that starts with user:.
   */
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
  /**
   * Returns the Unix time, in seconds, of the last successful save to disk.
   */
  @Override
  public Long lastsave() {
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
  /**
   * An index outside the list returns null rather than an error.
   */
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
  /**
   * Inserts value before or after the first occurrence of pivot. It returns the new length, -1
   * when pivot is absent, and 0 when the key does not exist.
   */
  @Override
  public Long linsert(byte[] key, LIST_POSITION where, byte[] pivot, byte[] value) {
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

	/**
	 * String form of LINSERT. Inserting x BEFORE b in [a, b, c] gives [a, x, b, c] and returns 4.
	 */
	@Override
	public Long linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LINSERT);
		call.setClusterIp(ip);
		call.start();
		try {
			Long return_value = jedis.linsert(key, where, pivot, value);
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
	 * Returns the list length, or 0 for a missing key. A key of another type returns as an error
	 * reply.
	 */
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

	/**
	 * String form of LLEN.
	 */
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
	 * Removes and returns the head element, or null for a missing list. Unlike blpop, it never
	 * waits.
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

	/**
	 * String form of LPOP.
	 */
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

	/**
	 * Pushing "a" onto [b, c] gives [a, b, c] and returns 3.
	 */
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
	 * Behaves like lpush but only when the list already exists. On a missing key nothing is
	 * created and 0 is returned.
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

	/**
	 * String single-value form of LPUSHX, wrapped into an array like lpush.
	 */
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

	/**
	 * An end past the last index is clamped, so (0, 100) on a three-element list returns all three
	 * elements.
	 */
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
	 * A positive count removes matches from the head, a negative count removes them from the tail,
	 * and 0 removes all matches. Removing a with count 1 from [a, b, a] leaves [b, a] and returns
	 * 1.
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

	/**
	 * With count -1 on [a, b, a], the last a is removed, leaving [a, b].
	 */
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

	/**
	 * String form of LSET. A missing key also returns as an error reply.
	 */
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

	/**
	 * A start past the end, or a start greater than end, empties the list, which removes the key.
	 */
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
	 * Returns one entry per key in request order, with null for missing keys and for keys holding
	 * other types.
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

	/**
	 * Any number of keys costs one round trip and produces one record.
	 */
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
	 * The delegate keeps streaming server commands to jedisMonitor until its connection ends. The
	 * record therefore stays started for the whole monitoring session.
	 */
	@Override
	public void monitor(JedisMonitor jedisMonitor) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.MONITOR);
		call.setClusterIp(ip);
		call.start();
		try {
			jedis.monitor(jedisMonitor);
			// This is reached only after monitoring has stopped and the delegate's monitor call
			// has returned.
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
	 * Moves key from the selected database to dbIndex. The reply is 0 when the key is missing or
	 * already exists in the target database.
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

	/**
	 * String-key form of MOVE.
	 */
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
	 * Arguments alternate key and value. An odd count is rejected by the server with an error
	 * reply.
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

	/**
	 * mset("a", "1", "b", "2") sets a to 1 and b to 2 in one atomic command.
	 */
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
	 * All or nothing: the reply is 1 when every key was set, and 0 if any key already existed, in
	 * which case none is written.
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

	/**
	 * String form of MSETNX.
	 */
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
	 * Only MULTI itself is recorded. Commands queued on the returned Transaction go through the
	 * delegate's client, so they bypass these overrides and the broken flag.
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
	 * The block runs inside the delegate's transaction, so this single record covers queueing and
	 * EXEC together. The list holds one reply per queued command.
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
	 * Removes any expiry. The reply is 1 when a timeout was removed and 0 when the key had none or
	 * does not exist.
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

	/**
	 * String form of PERSIST.
	 */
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
	 * A PING round trip whose normal reply is PONG. A connection failure here raises the broken
	 * flag like any other recorded command.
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
	 * Returns the delegate's Pipeline without a record. Commands queued on it bypass these
	 * overrides and are not recorded one by one.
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

	/**
	 * Block form of pipelining. The delegate runs the block and returns one reply per queued
	 * command, again without a RedisCall.
	 */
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
	 * The delegate blocks inside psubscribe until every pattern has been unsubscribed. complete()
	 * therefore runs when the subscription ends, not after the initial PSUBSCRIBE.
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

	/**
	 * Patterns use glob syntax, so news.* receives messages published on news.sport and on
	 * news.tech.
	 */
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
	 * The reply is the number of clients that received the message; 0 means no subscriber was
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

	/**
	 * String form of PUBLISH. The channel and message are encoded as UTF-8 by Jedis.
	 */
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
	 * Sends QUIT through the delegate. On success isBroken is left as it was.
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
	 * Returns a random key from the selected database as raw bytes, or null when that database is
	 * empty.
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
	 * String form of RANDOMKEY, recorded under the same label.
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

	/**
	 * Moves member from srckey to dstkey atomically. The reply is 1 when it was moved and 0 when
	 * member was not in srckey.
	 */
	@Override
	public Long smove(byte[] srckey, byte[] dstkey, byte[] member) {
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
	 * String form of SMOVE.
	 */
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
	 * SORT with a STORE target: the sorted result is written to dstkey, and the Long is the number
	 * of stored elements.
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

	/**
	 * SortingParams adds BY, LIMIT, GET, ALPHA or DESC clauses ahead of the STORE target.
	 */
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
	 * Returns the sorted elements to the caller instead of storing them.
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

	/**
	 * Sorts numerically in ascending order by default. Elements that are not numbers make the
	 * server reply with an error unless ALPHA is supplied through SortingParams.
	 */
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

	/**
	 * String form of sorting with parameters and a STORE target. Any existing dstkey is
	 * overwritten.
	 */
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

	/**
	 * String form that returns the sorted elements shaped by sortingParameters.
	 */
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

	/**
	 * sort("scores", "sorted") stores [1, 2, 10] when scores holds [10, 1, 2], because the
	 * comparison is numeric rather than textual.
	 */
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

	/**
	 * Every SORT overload shares the single SORT label in the records.
	 */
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
	 * Removes and returns a random member, or null for a missing key.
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

	/**
	 * String form of SPOP.
	 */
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
	 * Returns a random member without removing it.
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

	/**
	 * String form of SRANDMEMBER without a count.
	 */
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

	/**
	 * String single-member form of SREM.
	 */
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
	 * Returns the length in bytes, or 0 for a missing key.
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

	/**
	 * Three characters that each take two bytes in UTF-8 report a length of 6.
	 */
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
	 * Like psubscribe, the delegate blocks inside subscribe until every channel has been left.
	 * Only then does the record complete.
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
	 * The calling thread is held for the whole subscription, and the JedisPubSub callbacks run on
	 * it.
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
	 * SUBSTR is the older name of GETRANGE: (0, 2) on "Hello" returns "Hel".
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

	/**
	 * String form of SUBSTR, with both offsets inclusive.
	 */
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
	 * Returns the members found in any of the sets, each once: {a, b} and {b, c} give {a, b, c}.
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

	/**
	 * String form of SUNION.
	 */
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
	 * Stores the union at dstkey and returns its size, which is 3 for the example above. Any
	 * existing dstkey is overwritten.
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

	/**
	 * String form of SUNIONSTORE.
	 */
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
	 * Not recorded. It passes straight to the delegate so that a connection error during the flush
	 * still raises the broken flag.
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
	 * The text form comes from the delegate, and no record is made.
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
	 * Returns the remaining seconds to expiry: -1 means the key has no expiry and -2 means the key
	 * is missing.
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

	/**
	 * String form of TTL.
	 */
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
	 * Returns the type name as a status string, such as string, list, set, zset or hash, and none
	 * for a missing key.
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

	/**
	 * String form of TYPE.
	 */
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
	 * Clears every key watched on the delegate's connection.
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
	 * Watches keys on the delegate's connection; a later EXEC through multi fails if any of them
	 * changed in the meantime. The watch belongs to the delegate's socket, not to this wrapper.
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

	/**
	 * String form of WATCH.
	 */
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
	 * Adds member with score, or updates its score. The reply is 1 when a new member was added and
	 * 0 when only the score changed.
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

	/**
	 * String form of ZADD with a single member.
	 */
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
	 * Returns the number of members, or 0 for a missing key.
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

	/**
	 * String form of ZCARD.
	 */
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
	 * Counts members whose score satisfies min <= score <= max, so both bounds are inclusive.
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

	/**
	 * String-key form with double bounds, recorded under ZCOUNT.
	 */
	@Override
	public Long zcount(String key, double min, double max){
		RedisCall call = RedisCall.getInstance(Command.ZCOUNT);
		call.setClusterIp(ip);
		call.start();
		try{
			Long return_value = jedis.zcount(key, min, max);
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
	 * Adds score to the member's score, creating the member at 0 if needed. From 2.5 with score 1
	 * the reply is 3.5.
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

	/**
	 * String form of ZINCRBY. A negative score lowers the member's score.
	 */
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
	 * Stores the intersection of the sets at dstkey, summing scores by default, and returns the
	 * size of the result.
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
	 * ZParams supplies WEIGHTS and AGGREGATE. With weights 2 and 1 on scores 3 and 4, the stored
	 * score is 2*3 + 1*4 = 10.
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

	/**
	 * String form of ZINTERSTORE with default weights.
	 */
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

	/**
	 * String form of ZINTERSTORE with ZParams. Members missing from any of the sets are dropped.
	 */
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
	 * Byte bounds allow exclusive and infinite forms such as "(5" or "+inf", which a double cannot
	 * express.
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

	/**
	 * offset and count act as a LIMIT applied after the score filter. Offset 10 with count 5
	 * returns the 11th to 15th matches.
	 */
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

	/**
	 * Binary key with inclusive double bounds.
	 */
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

	/**
	 * String key with inclusive double bounds.
	 */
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
	 * String bounds accept the same "(" and "-inf" forms as the byte[] variant.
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

	/**
	 * Recorded under ZRANGEBYSCORE, the same label as the score-less variants, since WITHSCORES is
	 * only an extra argument to the command.
	 */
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

	/**
	 * Each Tuple pairs a member with its score, ordered by ascending score.
	 */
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

	/**
	 * String key with a LIMIT window; the offset skips matches before count Tuples are taken.
	 */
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

	/**
	 * String key, inclusive double bounds, with scores returned alongside members.
	 */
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
	 * Returns the zero-based rank in ascending score order, or null when the member is absent.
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

	/**
	 * String form of ZRANK.
	 */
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

	/**
	 * String single-member form of ZREM.
	 */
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

	/**
	 * String form of zremrangeByRank with int ranks.
	 */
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
	 * Removes members whose scores fall in the inclusive range and returns how many were removed.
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

	/**
	 * String-key form of zremrangeByScore with double bounds.
	 */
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

	/**
	 * String form of zrevrange with int ranks.
	 */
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
	 * The bounds come max first and then min, the reverse of zrangeByScore. Passing them the other
	 * way round yields an empty result.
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

	/**
	 * Descending order with a LIMIT window that is applied after the score filter.
	 */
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

	/**
	 * Binary key with double bounds, highest score first.
	 */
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

	/**
	 * String key, double bounds and a LIMIT window, highest score first.
	 */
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

	/**
	 * String key with inclusive double bounds, in descending order.
	 */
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

	/**
	 * String bounds accept exclusive forms such as "(10", still given max first.
	 */
	@Override
	public Set<String> zrevrangeByScore(String key, String max, String min) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANGEBYSCORE);
		call.setClusterIp(ip);	
		call.start();
		try {
			Set<String> return_value = jedis.zrevrangeByScore(key, max, min);	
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

	/**
	 * Descending order with scores and a LIMIT window; offset 0 with count 3 returns the three
	 * top-scored matches.
	 */
	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(String key, double max, double min, int offset,
			int count) {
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

	/**
	 * String key with double bounds, returning Tuples from the highest score down.
	 */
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

	/**
	 * Rank counted from the highest score, so in a four-member set the member at zrank 0 has
	 * zrevrank 3.
	 */
	@Override
	public Long zrevrank(String key, String member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREVRANK);
		call.setClusterIp(ip);	
		call.start();
		try {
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

	/**
	 * Returns the score as a Double, or null when the member or the key is missing.
	 */
	@Override
	public Double zscore(String key, String member) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZSCORE);
		call.setClusterIp(ip);	
		call.start();
		try {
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

	/**
	 * Stores the union of the sorted sets at dstkey, summing the scores of shared members, and
	 * returns the member count of the result.
	 */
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

	/**
	 * ZParams can switch the aggregation to MIN or MAX and set a weight for each source set.
	 */
	@Override
	public Long zunionstore(String dstkey, ZParams params, String... sets) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZUNIONSTORE);
		call.setClusterIp(ip);	
		call.start();
		try {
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

	/**
	 * Returns the number of entries now in the server's slow log. Every SLOWLOG form shares one
	 * label.
	 */
	@Override
	public Long slowlogLen() {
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

	/**
	 * Empties the server's slow log. The reply is a status string.
	 */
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

	/**
	 * Counts the set bits over the whole value: "a" is the byte 0x61, which has 3 bits set.
	 */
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

	/**
	 * start and end are inclusive byte offsets, with negative values counting from the end.
	 */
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

	/**
	 * Single-key form without an explicit timeout argument. How the wait is bounded is left to the
	 * delegate, and the record stays started while it blocks.
	 */
	@Override
	public List<String> blpop(String key) {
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

	/**
	 * Single-key tail pop without an explicit timeout argument, recorded under BRPOP.
	 */
	@Override
	public List<String> brpop(String key) {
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
	
	/**
	 * Single-key DEL. The reply is 1 if the key existed and 0 otherwise.
	 */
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

	/**
	 * Removes several fields in one HDEL and returns how many of them existed. Fields [a, b] on a
	 * hash holding only a return 1.
	 */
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

	/**
	 * Cursor-based iteration of a hash: start with 0 and repeat with the returned cursor until it
	 * comes back as 0. Each page is a separate record.
	 */
	@Override
	@Deprecated
	public ScanResult<Map.Entry<String, String>> hscan(String key, int cursor) {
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

	/**
	 * String-cursor form of HSCAN: start with "0" and stop when "0" is returned again.
	 */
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

	/**
	 * Values are pushed onto the head one after another, so lpush(k, a, b, c) on an empty list
	 * gives [c, b, a] and returns 3.
	 */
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

	/**
	 * Varargs LPUSHX. Nothing is pushed and 0 is returned when the key is missing.
	 */
	@Override
	public Long lpushx(String key, String... values) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.LPUSHX);
		call.setClusterIp(ip);
		call.start();
		try {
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

	/**
	 * Appends at the tail in argument order: rpush(k, a, b) on [x] gives [x, a, b] and returns 3.
	 */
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

	/**
	 * Varargs RPUSHX, which only appends to an existing list.
	 */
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

	/**
	 * Returns how many members were new, so adding [a, b] to {a} returns 1.
	 */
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

	/**
	 * The value string is handed to the delegate as the bit to write. The reply is the bit's
	 * previous value.
	 */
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

	/**
	 * Returns how many of members were actually removed; absent members add nothing to the count.
	 */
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

	/**
	 * Set iteration with an int cursor. Members may repeat across pages, so callers that need
	 * uniqueness must de-duplicate.
	 */
	@Override
	@Deprecated
	public ScanResult<String> sscan(String key, int cursor) {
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

	/**
	 * String-cursor form of SSCAN, which ends when the cursor returns to "0".
	 */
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

	/**
	 * Adds every entry of scoreMembers in one ZADD. The reply counts only newly added members, not
	 * score updates.
	 */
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

	/**
	 * String bounds allow exclusive forms: "(1" and "3" count scores above 1 up to and including
	 * 3.
	 */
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

	/**
	 * String key with long ranks. Negative ranks count from the highest score.
	 */
	@Override
	public Set<String> zrange(String key, long start, long end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGE);
		call.setClusterIp(ip);
		call.start();
		try {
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

	/**
	 * String bounds with a LIMIT window, for example "-inf", "+inf", 0 and 10 for the first ten
	 * members.
	 */
	@Override
	public Set<String> zrangeByScore(String key, String min, String max, int offset, int count) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try {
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

	/**
	 * String bounds with scores returned in each Tuple.
	 */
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

	/**
	 * String bounds, a LIMIT window and scores; the window applies after the bounds filter.
	 */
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

	/**
	 * Each Tuple pairs a member with its score in ascending order, between inclusive long ranks.
	 */
	@Override
	public Set<Tuple> zrangeWithScores(String key, long start, long end) {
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

	/**
	 * Varargs ZREM. Returns how many members were removed, ignoring absent ones.
	 */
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

	/**
	 * Negative ranks count from the top: (-2, -1) removes the two highest-scored members.
	 */
	@Override
	public Long zremrangeByRank(String key, long start, long end) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREMRANGEBYRANK);
		call.setClusterIp(ip);
		call.start();
		try {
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

	/**
	 * The string bounds "-inf" and "(0" remove every member with a negative score.
	 */
	@Override
	public Long zremrangeByScore(String key, String min, String max) {
		RedisCall call = RedisCall.getInstance(Protocol.Command.ZREMRANGEBYSCORE);
		call.setClusterIp(ip);
		call.start();
		try {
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

    /**
     * String key with long ranks, highest score first.
     */
    @Override
	public Set<String> zrevrange(final String key, final long start, final long end) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.ZREVRANGE);
		redisCall.setClusterIp(ip);
		redisCall.start();
		try {
			Set<String> result = jedis.zrevrange(key, start, end);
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
	 * String bounds given max first, with a LIMIT window applied after filtering.
	 */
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
	
	/**
	 * String bounds given max first, returning Tuples in descending order.
	 */
	@Override
	public Set<Tuple> zrevrangeByScoreWithScores(final String key, final String max, final String min) {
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
	
	/**
	 * String bounds given max first, with a LIMIT window and scores in each Tuple.
	 */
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
	
	/**
	 * Tuples in descending score order between inclusive long ranks.
	 */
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
	
	/**
	 * Sorted-set iteration with an int cursor. Each Tuple carries a member and its score, and
	 * every page is its own record.
	 */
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
	
	/**
	 * String-cursor form of ZSCAN, which finishes when the cursor returns to "0".
	 */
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
	
	/**
	 * Writing past the end grows the string with zero bytes. Setting offset 7 to true on a missing
	 * key creates the single byte 0x01 and returns false, the previous bit.
	 */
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
	
	/**
	 * Overwrites starting at offset, padding with zero bytes if the value is shorter. On "Hello
	 * World", offset 6 with "Redis" gives "Hello Redis" and returns 11.
	 */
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
	
	/**
	 * All CLUSTER sub-commands share one CLUSTER label. This one assigns the listed hash slots to
	 * the delegate's node.
	 */
	@Override
	public String clusterAddSlots(final int... slots) {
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
	
	/**
	 * Removes the listed slots from the delegate's node, recorded under CLUSTER.
	 */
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
	
	/**
	 * Returns at most count key names stored in slot on the node the delegate is connected to.
	 */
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
	
	/**
	 * Returns cluster state as text lines, recorded under CLUSTER.
	 */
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
	
	/**
	 * The ip parameter names the node to meet, while the record is tagged with the wrapper's own
	 * node address.
	 */
	@Override
	public String clusterMeet(final String ip, final int port) {
		RedisCall redisCall = RedisCall.getInstance(Protocol.Command.CLUSTER);
		// The parameter shadows the field here, so this.ip is needed to tag the record with the
		// wrapper's node rather than the node being met.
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
	
	/**
	 * Returns the node table as seen from the delegate's node, one node per line.
	 */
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
	
	/**
	 * Marks slot as importing from nodeId on the delegate's node.
	 */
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
	
	/**
	 * Marks slot as migrating to nodeId on the delegate's node.
	 */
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
	
	/**
	 * Binds slot to nodeId, which ends an import or migration on this node.
	 */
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
	
	/**
	 * Unlike the no-argument info, this form is recorded under INFO. The section narrows the
	 * reply, for example to "memory".
	 */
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
	
	/**
	 * Blocks until replicas acknowledge earlier writes or timeout milliseconds pass. It returns
	 * how many acknowledged, which can be fewer than replicas.
	 */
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
	
	/**
	 * The script body is sent with EVAL, and every eval overload shares that label whatever the
	 * script does.
	 */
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
	
	/**
	 * The first keyCount entries of params are keys and the rest are arguments. With keyCount 1
	 * and params [k, v], KEYS[1] is k and ARGV[1] is v.
	 */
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
	
	/**
	 * The keys and args lists map to KEYS and ARGV; the key count is taken from the size of keys.
	 */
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
	
	/**
	 * Runs a cached script by its SHA1. If the server does not hold it, the NOSCRIPT error reply
	 * is recorded as a JedisException.
	 */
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
	
	/**
	 * EVALSHA with separate key and argument lists.
	 */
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
	
	/**
	 * EVALSHA with a key count that splits params into keys and arguments.
	 */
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
	
	/**
	 * Shares the SCRIPT label with load, flush and kill. Returns whether the server has cached
	 * this SHA1.
	 */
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
	
	/**
	 * Returns one Boolean per sha1, in argument order.
	 */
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
	
	/**
	 * Caches the script on the server and returns the SHA1 to use in later evalsha calls.
	 */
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
	
	/**
	 * Returns the internal encoding name of the value, or null for a missing key. All OBJECT forms
	 * share one label.
	 */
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
	
	/**
	 * Returns the number of seconds since the key was last accessed.
	 */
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
	
	/**
	 * Returns the server's reference count for the key's value.
	 */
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
	
	/**
	 * Returns the slow log parsed into Slowlog objects, newest first.
	 */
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
	
	/**
	 * Returns at most entries of the most recent slow log entries.
	 */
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
	
	/**
	 * Applies op across srcKeys and stores the result at destKey. The reply is the result length
	 * in bytes, which equals the longest source.
	 */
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
	 * Varargs form with no separate timeout parameter; args go to the delegate unchanged.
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
	 * Tail-pop counterpart that also passes args unchanged, recorded under BRPOP.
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

	/**
	 * Walks the keyspace one page per call, and each page is a separate SCAN record. The walk is
	 * complete when the returned cursor is 0.
	 */
	@Deprecated
	@Override
	public ScanResult<String> scan(int arg0) {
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
	 * String-cursor form of SCAN, starting and finishing at "0".
	 */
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
	 * Closes the delegate rather than this object's inherited connection, with no record. A
	 * connection error while closing still marks the wrapper broken.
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

	/**
	 * Binary EVAL of a script with no keys or arguments.
	 */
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
	 * arg1 carries the key count in encoded form, and arg2 holds the keys followed by the
	 * arguments.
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
	 * Binary EVAL with an int key count that splits arg2 into keys and arguments.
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
	 * Binary EVAL with separate key and argument lists.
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

	/**
	 * Binary EVALSHA with no keys or arguments.
	 */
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

	/**
	 * Binary EVALSHA with separate key and argument lists.
	 */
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

	/**
	 * Binary EVALSHA with an int key count splitting arg2.
	 */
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
	 * Returns a Long, 1 or 0, per hash rather than the Boolean list of the String form.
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

	/**
	 * Removes every cached script, after which each evalsha fails until the scripts are loaded
	 * again.
	 */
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

	/**
	 * Stops a running script that has performed no writes. It is recorded under SCRIPT.
	 */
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

	/**
	 * Binary form of SCRIPT LOAD, which returns the SHA1 as bytes.
	 */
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
	 * Binary CONFIG GET. Names and values alternate in the list.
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

	/**
	 * Binary CONFIG SET. The status reply also comes back as bytes.
	 */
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

	/**
	 * Binary form of OBJECT ENCODING.
	 */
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

	/**
	 * Binary form of OBJECT IDLETIME, in seconds.
	 */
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

	/**
	 * Binary form of OBJECT REFCOUNT.
	 */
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
	 * Returns the raw slow log entries without parsing them into Slowlog objects.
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

	/**
	 * Returns at most arg0 raw slow log entries.
	 */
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

	/**
	 * Binary BITOP. arg1 is the destination, and the reply is the stored length in bytes.
	 */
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

	/**
	 * Binary varargs blocking head pop. The arguments go to the delegate unchanged.
	 */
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

	/**
	 * Binary varargs blocking tail pop.
	 */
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

	/**
	 * Binary ZUNIONSTORE: arg0 is the destination and arg1 the source sets.
	 */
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
	 * Binary ZUNIONSTORE with weights and an aggregation mode from ZParams.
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

	/**
	 * Binary BITCOUNT over the whole value.
	 */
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
	 * Binary BITCOUNT over the inclusive byte range from arg1 to arg2.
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
	 * Single binary-key blocking head pop without a timeout argument.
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

	/**
	 * Single binary-key blocking tail pop without a timeout argument.
	 */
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
	 * Single binary-key DEL, which returns 1 or 0.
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
	 * Binary GETBIT. Offsets beyond the value read as false.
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
	 * Binary varargs HDEL that returns how many of the fields existed.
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
	 * Binary LINDEX with a long index; -1 is the last element.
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

	/**
	 * Binary varargs LPUSH. Each value in turn becomes the new head.
	 */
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
	 * Binary varargs LPUSHX, which does nothing on a missing key.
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
	 * Binary LRANGE with inclusive long bounds.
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
	 * Binary LREM, where the sign of arg1 picks the removal direction.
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

    /**
     * Binary LSET with a long index. An index outside the list returns as an error reply.
     */
    @Override
    public String lset(byte[] key, long index, byte[] value) {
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
     * Binary LTRIM that keeps the inclusive range from start to end.
     */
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

    /**
     * Binary varargs RPUSH, appending in argument order.
     */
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

    /**
     * Binary varargs RPUSHX, which only appends to an existing list.
     */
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

    /**
     * Binary varargs SADD that returns the number of new members.
     */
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

    /**
     * Binary SETBIT that returns the bit's previous value.
     */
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
     * The bit is given as bytes and passed through to the delegate unchanged.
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

    /**
     * Binary SETRANGE that returns the resulting length in bytes.
     */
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

    /**
     * Binary varargs SREM that returns the number removed.
     */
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

    /**
     * Binary ZADD from a member-to-score map. Only new members are counted.
     */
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

    /**
     * Binary ZCOUNT with byte bounds, which allow "(" exclusive forms.
     */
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

    /**
     * Binary ZRANGE with inclusive long ranks.
     */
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

    /**
     * Binary score bounds with a LIMIT window after filtering.
     */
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

    /**
     * Binary score bounds, returning members with their scores.
     */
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

    /**
     * Binary score bounds with a LIMIT window and scores.
     */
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

    /**
     * Binary ZRANGE returning Tuples between inclusive long ranks.
     */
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

    /**
     * Binary varargs ZREM that returns the number removed.
     */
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

    /**
     * Binary ZREMRANGEBYRANK with long ranks, where negatives count from the top.
     */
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

    /**
     * Binary ZREMRANGEBYSCORE with byte bounds.
     */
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

    /**
     * Binary ZREVRANGE, highest score first.
     */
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

    /**
     * Binary bounds given max first, with a LIMIT window.
     */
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

    /**
     * Binary key with double bounds given max first, returning Tuples.
     */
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

    /**
     * Binary bounds given max first, returning Tuples.
     */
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

    /**
     * Binary key, double bounds given max first, a LIMIT window and scores.
     */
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

    /**
     * Binary bounds given max first, a LIMIT window and scores.
     */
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

    /**
     * Binary ZREVRANGE returning Tuples, highest score first.
     */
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

    /**
     * Binary ZREVRANK, counted from the highest score, or null when the member is absent.
     */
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

    /**
     * Binary ZSCORE, which returns null for a missing member.
     */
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

    /**
     * ASKING applies only to the next command on the delegate's connection, letting it reach a
     * slot that is being imported.
     */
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

    /**
     * CLIENT GETNAME goes without a record. Only a connection failure does anything beyond
     * rethrowing.
     */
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

    /**
     * Closes the client connection named by its address, given in addr:port form, without a
     * record.
     */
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

    /**
     * String form of CLIENT KILL, with the same addr:port argument.
     */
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

    /**
     * Returns one line per client connected to the server, without a record.
     */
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

    /**
     * Names the delegate's own connection on the server. No record is made.
     */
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

    /**
     * String form of CLIENT SETNAME, applied to the delegate's connection.
     */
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

    /**
     * Returns the serialized value for use with restore, or null when the key is missing.
     */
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

    /**
     * String-key form of DUMP. The payload is still returned as bytes.
     */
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

    /**
     * Adds a floating-point increment to a hash field: 10.5 plus 0.1 returns 10.6.
     */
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

    /**
     * String form of HINCRBYFLOAT. A missing field starts at 0.
     */
    @Override
    public Double hincrByFloat(String key, String field, double increment) {
        RedisCall call = RedisCall.getInstance(Command.HINCRBYFLOAT);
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

    /**
     * ScanParams adds MATCH and COUNT clauses. COUNT is a hint for page size, not a hard limit.
     */
    @Override
    public ScanResult<Map.Entry<String, String>> hscan(final String key, final int cursor, final ScanParams params) {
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

    /**
     * String-cursor form of HSCAN with MATCH and COUNT options.
     */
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

    /**
     * Adds a floating-point increment to a string value, starting at 0 when the key is missing.
     */
    @Override
    public Double incrByFloat(byte[] key, double increment) {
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

    /**
     * String form of INCRBYFLOAT. A negative increment subtracts.
     */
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

    /**
     * Not recorded. The key moves to another server, and only a JedisConnectionException on the
     * delegate's own link raises the broken flag.
     */
    @Override
    public String migrate(final byte[] host, final int port, final byte[] key, final int destinationDb, final int timeout) {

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

    /**
     * String form of MIGRATE, also without a record.
     */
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

    /**
     * Millisecond time-to-live: pexpire(k, 1500) makes the key expire 1.5 seconds later.
     */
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

    /**
     * String form of PEXPIRE. The reply is 1 when the timeout was set.
     */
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

    /**
     * Absolute expiry given in Unix milliseconds.
     */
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

    /**
     * String form of PEXPIREAT. A past timestamp removes the key at once.
     */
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

    /**
     * Sets the value and a millisecond time-to-live in one command.
     */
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

    /**
     * String form of PSETEX.
     */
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

    /**
     * Returns the remaining milliseconds, with -1 meaning no expiry and -2 meaning the key is
     * missing.
     */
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

    /**
     * String form of PTTL.
     */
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

    /**
     * Returns the active channels matching pattern. All PUBSUB forms share one label.
     */
    @Override
    public List<String> pubsubChannels(String pattern) {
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

    /**
     * Returns the number of pattern subscriptions across all clients.
     */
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

    /**
     * Returns a map from each channel to its subscriber count, with the count given as a string.
     */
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
     * Resets the delegate's transaction and pipeline state without a record.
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

    /**
     * Recreates a key from a dump payload, with ttl in milliseconds and 0 for no expiry. An
     * existing key makes the server reply with an error.
     */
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

    /**
     * String-key form of RESTORE, which takes the same dump payload.
     */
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

    /**
     * ScanParams MATCH and COUNT shape each keyspace page.
     */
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

    /**
     * String-cursor SCAN with MATCH and COUNT options.
     */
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
     * Sentinel commands pass straight to the delegate with no record and no catch. A connection
     * failure from them therefore leaves isBroken unchanged.
     */
    @Override
    public String sentinelFailover(String masterName) {
        return jedis.sentinelFailover(masterName);
    }

    /**
     * Returns the host and port of the named master as a two-element list.
     */
    @Override
    public List<String> sentinelGetMasterAddrByName(String masterName) {
        return jedis.sentinelGetMasterAddrByName(masterName);
    }

    /**
     * Returns one map of properties per master the sentinel watches.
     */
    @Override
    public List<Map<String, String>> sentinelMasters() {
        return jedis.sentinelMasters();
    }

    /**
     * Here ip is a parameter giving the master's address, and the ip field is not touched.
     */
    @Override
    public String sentinelMonitor(String masterName, String ip, int port, int quorum) {
        return jedis.sentinelMonitor(masterName, ip, port, quorum);
    }

    /**
     * Stops the sentinel from monitoring the named master.
     */
    @Override
    public String sentinelRemove(String masterName) {
        return jedis.sentinelRemove(masterName);
    }

    /**
     * Resets the masters whose names match pattern and returns how many were reset.
     */
    @Override
    public Long sentinelReset(String pattern) {
        return jedis.sentinelReset(pattern);
    }

    /**
     * Applies each map entry as a sentinel setting for the named master.
     */
    @Override
    public String sentinelSet(String masterName, Map<String, String> parameterMap) {
        return jedis.sentinelSet(masterName, parameterMap);
    }

    /**
     * Returns one map of properties per replica of the named master.
     */
    @Override
    public List<Map<String, String>> sentinelSlaves(String masterName) {
        return jedis.sentinelSlaves(masterName);
    }

    /**
     * nxxx chooses NX (only if absent) or XX (only if present), and expx chooses EX seconds or PX
     * milliseconds for time. An unmet NX or XX condition yields null rather than OK.
     */
    @Override
    public String set(final byte[] key, final byte[] value, final byte[] nxxx, final byte[] expx, final int time) {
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

    /**
     * Same as the int-time form but with a long time, for example for large millisecond values.
     */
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

    /**
     * Applies only the NX or XX condition, with no expiry.
     */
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

    /**
     * String form with a condition and an int expiry.
     */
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

    /**
     * String form with a condition and a long expiry.
     */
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

    /**
     * String form with a condition and no expiry. An unmet condition returns null.
     */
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

    /**
     * A positive count returns up to count distinct members. A negative count may repeat members
     * and returns exactly the absolute value, so -5 on a two-member set returns 5 members.
     */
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

    /**
     * String form of SRANDMEMBER with a count, following the same sign rule.
     */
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

    /**
     * Set iteration with MATCH and COUNT options and an int cursor.
     */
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

    /**
     * String-cursor SSCAN with MATCH and COUNT.
     */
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

    /**
     * Returns server time as two strings: Unix seconds, then the microseconds within that second.
     */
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

    /**
     * Sorted-set iteration with MATCH and COUNT, returning Tuples.
     */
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

    /**
     * String-cursor ZSCAN with MATCH and COUNT.
     */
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
     * Maps an ordinal back to a command name through the commands snapshot, so
     * getOperationName(Protocol.Command.GET.ordinal()) returns "GET". Any index outside 0 to
     * commands.length - 1, including a negative one, throws ArrayIndexOutOfBoundsException.
     */
    public static String getOperationName(int operation) {
        return commands[operation].name();
    }

    /**
     * Only ever sets the flag to true, and no method here clears it. Being private, it can be
     * reached only from this class's catch blocks.
     */
    private void setBrokenResource() {
        this.isBroken = true;
    }

    /**
     * Reports whether any connection failure has been seen since construction, including failures
     * raised while an earlier delegate was installed.
     */
    public boolean isResourceBroken() {
        return isBroken;
    }
}
