// Stand-in for the outside Redis instrumentation client: times one Redis command from start() to
// complete() and records it through java.util.logging (FINE), tagged with the command and the cluster ip.
package com.zoho.instrument.redis;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Protocol.Command;

/**
 * One recorded Redis call. Obtain it with getInstance for the command, tag it with setClusterIp,
 * call start() just before the request and complete() (or complete(Throwable)) once it returns.
 */
public class RedisCall {
    private static final Logger LOGGER = Logger.getLogger(RedisCall.class.getName());

    private final Command command;
    private String clusterIp;
    private long startNanos = -1;
    private boolean completed = false;

    private RedisCall(Command command) {
        this.command = command;
    }

    public static RedisCall getInstance(Command command) {
        return new RedisCall(command);
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public void start() {
        this.startNanos = System.nanoTime();
        this.completed = false;
    }

    public void complete() {
        record(null);
    }

    public void complete(Throwable error) {
        record(error);
    }

    private void record(Throwable error) {
        if (completed) {
            return;
        }
        completed = true;
        long elapsedMicros = startNanos < 0 ? -1 : (System.nanoTime() - startNanos) / 1000;
        if (!LOGGER.isLoggable(Level.FINE)) {
            return;
        }
        String name = command == null ? "UNKNOWN" : command.name();
        if (error == null) {
            LOGGER.log(Level.FINE, "redis {0} on {1} took {2} us", new Object[] {name, clusterIp, elapsedMicros});
        } else {
            LOGGER.log(Level.FINE, "redis " + name + " on " + clusterIp + " failed after " + elapsedMicros + " us", error);
        }
    }
}
