/*
 * Task over self-metrics collectors whose executable manager is one static instance, so every task
 * object and every caller of getExecutableManager work with the same manager.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.metrics;

import com.zoho.onprem.fw.pc.core.components.general.tasks.AbstractTask;
import com.zoho.onprem.fw.pc.core.components.general.tasks.ExecutableManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.SelfMetricsCollector;

public class SelfMetricsCollectorTask extends AbstractTask<SelfMetricsCollector<?, ?>> {

    /**
     * Created once when the class loads and never replaced.
     */
    private static final ExecutableManager<SelfMetricsCollector<?, ?>> EXECUTABLE_MANAGER
            = new ExecutableManager<>();

    public static ExecutableManager<SelfMetricsCollector<?, ?>> getExecutableManager() {
        return EXECUTABLE_MANAGER;
    }

    @Override
    public ExecutableManager<SelfMetricsCollector<?, ?>> getExecutableMgr() {
        return getExecutableManager();
    }
}
