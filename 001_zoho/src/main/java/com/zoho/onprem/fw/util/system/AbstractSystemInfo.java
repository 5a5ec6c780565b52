/*
 * Measures CPU usage by running a command chosen by the subclass and letting the subclass parse
 * its output into a whole percentage. Free physical memory comes from the JVM's operating system
 * bean. getCpuUsage is final, so subclasses supply only cpuUsageCommand and
 * getCpuUsagePercentFromResult.
 */
package com.zoho.onprem.fw.util.system;

import com.sun.management.OperatingSystemMXBean;
import com.zoho.onprem.fw.process.OPCommandExecutor;
import com.zoho.onprem.fw.process.StreamProcessHandler;

import java.io.BufferedReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class AbstractSystemInfo implements SystemInfo {

  private static final Logger LOGGER = Logger.getLogger(AbstractSystemInfo.class.getName());

  protected abstract List<String> cpuUsageCommand();

  @Override
  public final int getCpuUsage() throws Exception {
    // The anonymous handler cannot assign a local variable, so it appends the parsed value here,
    // and the value is read back after the synchronous call. If nothing was appended, parseInt
    // fails on the empty string.
    StringBuilder cpuUsageBuilder = new StringBuilder();
    OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(cpuUsageCommand(), new StreamProcessHandler() {
      @Override
      protected void processOutput(Reader reader) {
        try (BufferedReader bufReader = new BufferedReader(reader)) {
          cpuUsageBuilder.append(getCpuUsagePercentFromResult(bufReader));
        } catch (Exception e) {
          LOGGER.warning("Error reading CPU usage: " + e.getMessage());
          throw new RuntimeException(e);
        }
      }
    }, Map.of());

    return Integer.parseInt(cpuUsageBuilder.toString());
  }

  @Override
  public long getAvailableMemory() throws Exception {
    OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    return osBean.getFreePhysicalMemorySize();
  }

  protected abstract int getCpuUsagePercentFromResult(BufferedReader resultReader) throws Exception;

}
