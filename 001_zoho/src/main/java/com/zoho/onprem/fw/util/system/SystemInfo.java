package com.zoho.onprem.fw.util.system;

import com.zoho.framework.utils.OSCheckUtil;

/**
 * Provides system information related to CPU and memory usage.
 * <p>
 * This interface defines methods to retrieve system statistics such as
 * CPU utilization and available memory, allowing different implementations
 * to fetch system data from various sources.
 * </p>
 */
public interface SystemInfo {

  int getCpuUsage() throws Exception;

  long getAvailableMemory() throws Exception;

  static SystemInfo getInstance() {
    // Windows is checked before Linux. Any other OS gets the dummy, which reports -1 for both
    // values.
    return OSCheckUtil.isWindows() ?
           WindowsSystemInfo.INSTANCE() :
           OSCheckUtil.isLinux() ?
           UnixSystemInfo.INSTANCE() :
           DummySystemInfo.INSTANCE();
  }

  class DummySystemInfo implements SystemInfo {

    private static final SystemInfo INSTANCE = new DummySystemInfo();

    @Override
    public int getCpuUsage() {
      // -1 means unavailable. It is never a valid percentage, so callers must check for negatives.
      return -1;
    }

    @Override
    public long getAvailableMemory() {
      return -1;
    }

    static SystemInfo INSTANCE() {
      return INSTANCE;
    }
  }

}
