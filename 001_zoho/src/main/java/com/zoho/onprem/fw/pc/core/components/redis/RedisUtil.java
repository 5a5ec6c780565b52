/*
 * Opens short-lived Jedis connections to a Redis node and runs one piece of work on each.
 * isReachable, execute and executeAndGet each get a connection from getJedisConnection and close
 * it through try-with-resources, so no connection is kept between calls. getJedisConnection
 * chooses a plain or TLS socket from the secure flag and authenticates only when a password is
 * given. Failures become RedisErrorCodes runtime errors, and wrong-password replies are reported
 * apart from other connection errors.
 */
package com.zoho.onprem.fw.pc.core.components.redis;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.redis.errorcode.RedisErrorCodes;
import com.zoho.onprem.fw.pc.core.components.ssl.SSLEntity;
import com.zoho.onprem.fw.util.ThreadUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import redis.clients.jedis.Jedis;

public class RedisUtil {
    private static final Logger LOGGER = Logger.getLogger(RedisUtil.class.getName());

    /**
     * Tags every Redis log line with "[REDIS]: "; callers also pass MessageFormat patterns such as
     * "{0}" through it.
     */
    public static String getLogMessage(String msg) {
        return "[REDIS]: " + msg;
    }

    /**
     * Returns true only when PING gets PONG back, ignoring case. A refused connection is logged
     * and returns false, and any other failure is thrown as a ping error.
     */
    public static boolean isReachable(String host, NodeConnectionDetails connDetails) {
        // A missing credential throws a bare RuntimeException before any connection is tried.
        final String password = Optional.ofNullable(connDetails.getNodeCredential())
                .map(NodeCredential::getPassword)
                .orElseThrow(RuntimeException::new);

        boolean isReachable;

        try (Jedis jedis = getJedisConnection(host, connDetails.getPort(), password, connDetails.isSecureConnection())) {
            isReachable = jedis.ping().equalsIgnoreCase("PONG");
        } catch (Exception e) {
            final String exceptionMsg = e.getMessage();
            // A server still loading its dataset rejects commands, so the check waits two seconds
            // and calls itself again with the same arguments, repeating for as long as that reply
            // comes back.
            if (exceptionMsg != null && exceptionMsg.equals("LOADING Redis is loading the dataset in memory")) {
                ThreadUtils.sleepSilently(2, TimeUnit.SECONDS);
                return isReachable(host, connDetails);
            } else if (exceptionMsg != null && exceptionMsg.contains("Failed connecting to host")) {
                LOGGER.log(Level.SEVERE, RedisUtil.getLogMessage("{0}"), exceptionMsg);
                isReachable = false;
            } else {
                throw RedisErrorCodes.REDIS_PING_ERROR.getRuntimeError(e);
            }
        }
        return isReachable;
    }

    /**
     * Runs a void action on a new connection. With suppressException true, failures go to
     * CodeBlockExecutor.executeSilently, otherwise to runAsUnchecked.
     */
    public static void execute(@Nonnull RedisNode redisNode, @Nonnull Consumer<Jedis> function, boolean suppressException) {
        final ThrowableBlockExecutor executor = () -> {
            assert redisNode.getNodeConnDetails().getNodeCredential() != null;
            try (Jedis jedis = getJedisConnection(redisNode.getHost(), redisNode.getNodeConnDetails().getPort(),
                    redisNode.getNodeConnDetails().getNodeCredential().getPassword(), redisNode.getNodeConnDetails().isSecureConnection())) {
                function.accept(jedis);
            }
        };

        if (suppressException) CodeBlockExecutor.executeSilently(executor);
        else CodeBlockExecutor.runAsUnchecked(executor);
    }

    /**
     * Works like execute but returns the function's value; the connection is closed before the
     * value reaches the caller.
     */
    public static <T> T executeAndGet(@Nonnull RedisNode redisNode, @Nonnull Function<Jedis, T> function, boolean suppressException) {
        final ThrowableSupplier<T> executor = () -> {
            assert redisNode.getNodeConnDetails().getNodeCredential() != null;
            try (Jedis jedis = getJedisConnection(redisNode.getHost(), redisNode.getNodeConnDetails().getPort(),
                    redisNode.getNodeConnDetails().getNodeCredential().getPassword(), redisNode.getNodeConnDetails().isSecureConnection())) {
                return function.apply(jedis);
            }
        };

        if (suppressException)
            return CodeBlockExecutor.executeSilently(executor);
        else return CodeBlockExecutor.getWithUncheckedException(executor);
    }

    /**
     * The caller owns the returned connection and must close it, as the try-with-resources blocks
     * above do.
     */
    private static Jedis getJedisConnection(String host, int port, String password, boolean secureConnection) {
        Jedis jedis = null;
        try {
            if (secureConnection) {
                jedis = new Jedis(host, port, true,
                        SSLEntity.getDefaultSocketFactory(),
                        SSLEntity.getDefaultSSLParams(),
                        SSLEntity.getDefaultHostNameVerifier());
            } else {
                jedis = new Jedis(host, port);
            }

            // A null or empty password skips AUTH.
            if (password != null && !password.isEmpty())
                jedis.auth(password);

        } catch (Exception e) {
            final String errorMsg = e.getMessage();
            LOGGER.log(Level.SEVERE, getLogMessage("Exception while getting REDIS Connection."));
            // jedis is null when the constructor itself threw, so it is closed only if it was
            // created. Only then can the failure be an AUTH reply, and the two known
            // wrong-password messages map to the authentication error.
            if (jedis != null) {
                jedis.close();
                if ("ERR invalid password".equals(errorMsg)
                        || "WRONGPASS invalid username-password pair or user is disabled.".equals(errorMsg)) {
                    throw RedisErrorCodes.REDIS_PASSWORD_AUTHENTICATION_FAILED.getRuntimeError(e);
                }
            }
            throw RedisErrorCodes.REDIS_CONNECTION_ERROR.getRuntimeError(e);
        }
        return jedis;
    }
}
