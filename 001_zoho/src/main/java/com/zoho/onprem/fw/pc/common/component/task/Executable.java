/*
 * Runs one task; AbstractExecutable and MetricsCleaner implement it.
 */
package com.zoho.onprem.fw.pc.common.component.task;

public interface Executable {
    void execute();
}
