/*
 * Gives health checkers their set of nodes by loading every node from the entity manager that a
 * subclass supplies; failed loads end in an empty collection rather than an exception.
 */
package com.zoho.onprem.fw.pc.core.components.general.config;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.core.components.general.monitor.DefaultHealthChecker;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nonnull;

abstract class NodeHealthChecker<N extends PCDefaultNode> extends DefaultHealthChecker<N> {

    @Override
    protected Collection<N> getAllInstances() {
        // Errors from getAll() are not propagated, and a null result is replaced with an empty
        // list, so the health check simply has no nodes to check.
        Collection<N> nodes = CodeBlockExecutor.executeSilently((ThrowableSupplier<Collection<N>>) () -> getNodeConfigManager().getAll());
        return NullSafeExecutor.getOrDefault(nodes, Collections.emptyList());
    }

    @Nonnull
    protected abstract EntityManager<Long, N> getNodeConfigManager();

}
