package com.zoho.ear.common.util;

import com.zoho.instrument.redis.RedisCall;

import java.net.URI;
import java.util.List;
import redis.clients.jedis.Client;
import redis.clients.jedis.DebugParams;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Every override shown here forwards to the delegate held in jedis, not to the connection the
 * superclass constructors open. Most overrides also record the request as a RedisCall tagged with
 * the cluster ip.
 */
public class WrappedJedis extends Jedis {
    private static Protocol.Command[] commands = Protocol.Command.values();
    private  Jedis jedis;
    private String ip;
    private boolean isBroken = false;

    public WrappedJedis(String host) {
        super(host);
    }

    public WrappedJedis(String host, int port) {
        super(host, port);
    }

    public WrappedJedis(String host, int port, int timeout) {
        super(host, port, timeout);
    }

    public WrappedJedis(JedisShardInfo shardInfo) {
        super(shardInfo);
    }

    public WrappedJedis(URI uri) {
        super(uri);
    }

    /**
     * This must run before any override is used. Until then jedis is null, and every forwarding
     * method fails with a NullPointerException before the delegate is reached. The ip given here
     * is attached to every RedisCall this wrapper records, and stays null if never set.
     */
    public void setWrappedJedis(Jedis jedis, String ip) {
        this.jedis = jedis;
        this.ip = ip;
    }

    @Override
    public Long append(final byte[] key, final byte[] value) {
        // Each instrumented method follows the same order: obtain the call for the command, tag it
        // with the ip, then start it just before the try. Only the delegate round trip falls
        // inside the timed region.
        RedisCall call = RedisCall.getInstance(Protocol.Command.APPEND);
        call.setClusterIp(ip);
        call.start();
        try {
            Long return_value = jedis.append(key, value);
            // complete() runs after the delegate has returned a value, so a call is recorded as
            // successful only once the reply is in hand. A null reply still counts as success.
            call.complete();
            return return_value;
        }catch (JedisConnectionException ex){
                if(jedis != null){
                    // The broken mark is set before the failure is recorded and rethrown. Whatever
                    // runs the catch of the caller then sees the resource already flagged.
                    setBrokenResource();
                }
                call.complete(ex);
                // The original exception is rethrown unchanged, so callers can still tell
                // connection failures from other Jedis errors. Runtime exceptions that are not
                // JedisException skip both catches, and complete is never called for them.
                throw ex;
        } catch (JedisException exc) {
            call.complete(exc);
            throw exc;
        }
    }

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

    @Override
    public void connect() {
        jedis.connect();
    }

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

    @Override
    public Long getDB() {
        RedisCall call = RedisCall.getInstance(Protocol.Command.GET);
        call.setClusterIp(ip);
        call.start();
        try {
            Long value = jedis.getDB();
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

}
