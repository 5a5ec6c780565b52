/*
 * Reads live statistics from a Redis node by running the INFO command and pulling single values
 * out of its text reply. It also exposes the table name and the entity manager through which the
 * base metrics service stores PCRedisMetric rows. fetchMetrics derives available memory and the
 * server start timestamp from the parsed values. Any failure comes back as an empty result. One
 * instance is shared via INSTANCE().
 */
package com.zoho.onprem.fw.pc.core.components.redis.metrics;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.core.components.general.metrics.AbstractMetricsService;
import com.zoho.onprem.fw.pc.core.components.redis.RedisUtil;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class RedisMetricsService extends AbstractMetricsService<RedisNode, PCRedisMetric> {

    private static final Logger LOGGER = Logger.getLogger(RedisMetricsService.class.getName());

    private static final RedisMetricsService INSTANCE = new RedisMetricsService();

    private final EntityManager<Long, PCRedisMetric> metricManager = PCEntityManagerFactory
            .createNonCacheableEntityManager(PCRedisMetric.class);

    private RedisMetricsService() {
    }

    @Nonnull
    @Override
    public Optional<JSONObject> fetchMetrics(@Nonnull RedisNode node) {
        try {
            String info = RedisUtil.executeAndGet(node, Jedis::info, true);
            JSONObject metricsJson = new JSONObject();
            String usedMemory = getValueFromInfo(info, "used_memory");
            String allocatedMemory = getValueFromInfo(info, "maxmemory");
            // For example, maxmemory 1000 and used_memory 400 give 600. A missing key yields "",
            // so Long.parseLong throws and the catch returns Optional.empty.
            Long availableMemory = convertLong(allocatedMemory) - convertLong(usedMemory);
            // For example, uptime_in_seconds 60 gives now minus 60000 ms. Despite its key, this is
            // the epoch-millisecond start time, not a duration.
            Long uptime = System.currentTimeMillis()
                    - TimeUnit.SECONDS.toMillis(convertLong(getValueFromInfo(info, "uptime_in_seconds")));
            metricsJson.put("allocatedMemory", allocatedMemory).put("usedMemory", usedMemory)
                    .put("availableMemory", availableMemory)
                    .put("connectedClients", getValueFromInfo(info, "connected_clients")).put("uptime", uptime);
            return Optional.of(metricsJson);
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Error occurred while fetching metrics for REDIS.", exception);
            return Optional.empty();
        }
    }

    /**
     * Finds "key:" and returns the text after it up to the next CRLF, so "used_memory:1024\r\n"
     * yields "1024". If no CRLF follows, substring throws and fetchMetrics catches it.
     */
    private String getValueFromInfo(String info, String key) {
        int startIndex = info.indexOf(key + ":");
        if (startIndex == -1) {
            // A missing connected_clients is stored as "" rather than failing, since only the
            // memory and uptime values go through convertLong.
            return "";
        }
        startIndex = startIndex + key.length() + 1;
        int endIndex = info.indexOf("\r\n", startIndex);
        return info.substring(startIndex, endIndex);
    }

    private Long convertLong(String strVal) {
        return Long.parseLong(strVal);
    }

    @Nonnull
    @Override
    protected Class<PCRedisMetric> getClazz() {
        return PCRedisMetric.class;
    }

    @Nonnull
    @Override
    protected String getTableName() {
        return "PCRedisMetric";
    }

    public static RedisMetricsService INSTANCE() {
        return INSTANCE;
    }

    @Override
    public EntityManager<Long, PCRedisMetric> getMetricManager() {
        return metricManager;
    }

}
