/*
 * Stores, reads and deletes node metric rows in one table, which a subclass names through
 * getTableName, with getClazz giving the entity class. Incoming JSON gets the node id and the
 * current time added, is turned into an entity by convert, and is handed to the metric manager.
 * Reads filter on the table's CREATED_TIME and NODE_ID columns. Failures inside the store, delete
 * and read calls are logged and swallowed, and the reads then return an empty list or Optional.
 */
package com.zoho.onprem.fw.pc.core.components.general.metrics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SortColumn;
import com.zoho.onprem.fw.entity.converter.ConverterFactory;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricEntity;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollectable;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public abstract class AbstractMetricsService<M extends MetricsCollectable, ME extends MetricEntity> implements MetricsService<M, ME> {
    private static final Logger LOGGER = Logger.getLogger(AbstractMetricsService.class.getName());

    /**
     * Calls getTableName each time it is applied, not when the field is set, so the subclass's
     * table name is used even though this initializer runs before subclass constructors.
     */
    private final Function<String, Column> columnGetter = colName -> Column.getColumn(getTableName(), colName);

    @Override
    public final void storeMetrics(@Nonnull Long nodeId, @Nonnull JSONObject metrics) {
        try {
            // Changes the caller's JSONObject in place, and overwrites any nodeId or createdTime
            // keys already in it.
            metrics.put("nodeId", nodeId).put("createdTime", System.currentTimeMillis());
            ME entity = convert(metrics);
            getMetricManager().add(entity);
        } catch (Exception exception) {
            LOGGER.log(Level.INFO, "Error occurred while storing metrics.", exception);
        }
    }

    @Override
    public final void cleanExpiredMetrics() {
        // This config read happens before the try, so a missing or bad value is thrown to the
        // caller instead of being logged. For example, 30 days gives a cutoff 2,592,000,000 ms
        // before now, and rows created before that cutoff are deleted.
        long thresholdDays = PCUtil.getConfig().getLong("node.metrics.cleanup.threshold");
        long thresholdTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(thresholdDays);
        try {
            getMetricManager().customDelete(query -> {
                DeleteQuery delQuery = (DeleteQuery) query;
                delQuery.setCriteria(new Criteria(columnGetter.apply("CREATED_TIME"),
                        thresholdTime, QueryConstants.LESS_THAN));
            });
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Metrics Clean up Failed, ERROR : ", e);
        }
    }

    @Override
    public Collection<ME> getRecentMetricsForAllNodes() {
        try {
            // With an interval of 5 minutes, this returns rows from every node whose CREATED_TIME
            // is at or after now minus 300,000 ms.
            Criteria recentCri = new Criteria(columnGetter.apply("CREATED_TIME"),
                    System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(PCUtil.getConfig().getInt("node.metrics.collector.interval")),
                    QueryConstants.GREATER_EQUAL);
            return getMetricManager().getAll(() -> recentCri);
        } catch (Exception e) {
            printTrace(e);
        }
        return Collections.emptyList();
    }

    @Override
    public Optional<ME> getRecentMetrics(@Nonnull Long nodeId) {
        try {
            // A limit of 1, with the sort's ascending flag set to false on CREATED_TIME, picks
            // this node's newest row; if there is no row, the result is an empty Optional.
            return getMetricManager()
                    .getAll(1, () -> new SortColumn(columnGetter.apply("CREATED_TIME"), false),
                            () -> new Criteria(columnGetter.apply("NODE_ID"), nodeId, QueryConstants.EQUAL)).stream().findFirst();
        } catch (Exception e) {
            printTrace(e);
        }
        return Optional.empty();
    }

    @Nonnull
    protected ME convert(JSONObject jsonObject) throws Exception {
        ME metricEntity = ConverterUtils.newInstance(getClazz());
        ConverterFactory.INSTANCE().getJsonToEntityConverter().convert(metricEntity, jsonObject);
        return metricEntity;
    }

    @Nonnull
    protected abstract Class<ME> getClazz();

    @Nonnull
    protected abstract String getTableName();

    private void printTrace(Exception e) {
        LOGGER.log(Level.SEVERE, "Error while trying to get the stored metrics, ERR :", e);
    }
}
