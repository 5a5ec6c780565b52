/*
 * Feeds the generic metrics collector the set of DB nodes to collect from and the database metrics
 * service to collect with. The node set comes from the RDB node service's config manager. The
 * single instance is built through a private constructor and is handed to the RDB service as its
 * only collector.
 */
package com.zoho.onprem.fw.pc.core.components.rdb;

import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollector;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsService;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.metrics.DBMetric;
import com.zoho.onprem.fw.pc.core.components.rdb.metrics.DBMetricsServiceFactory;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;

class DBMetricsCollector extends MetricsCollector<DBNode, DBMetric> {
    private static final DBMetricsCollector INSTANCE = create();

    @Override
    protected Collection<DBNode> getAllInstances() {
        // The config-manager read of every DB node runs inside CodeBlockExecutor.executeSilently,
        // which takes a supplier that is allowed to throw.
        Collection<DBNode> nodes = CodeBlockExecutor.executeSilently((ThrowableSupplier<Collection<DBNode>>) () -> RDBNodeService.INSTANCE().getNodeConfigManager().getAll());
        // When nodes is null, getOrDefault substitutes an empty list, so the base class gets an
        // empty collection rather than null.
        return NullSafeExecutor.getOrDefault(nodes, Collections.emptyList());
    }

    @Override
    @Nonnull
    protected MetricsService<DBNode, DBMetric> getMetricsService() {
        return DBMetricsServiceFactory.INSTANCE().getDbMetricsService();
    }

    private DBMetricsCollector() {

    }

    private static DBMetricsCollector create() {
        return new DBMetricsCollector();
    }

    public static DBMetricsCollector INSTANCE() {
        return INSTANCE;
    }
}
