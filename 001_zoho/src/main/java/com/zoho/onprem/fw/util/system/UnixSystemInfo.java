/*
 * Reads Linux system figures: available memory from /proc/meminfo and CPU usage from one batch run
 * of top.
 */
package com.zoho.onprem.fw.util.system;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

class UnixSystemInfo extends AbstractSystemInfo {

  private static final SystemInfo INSTANCE = new UnixSystemInfo();
  private static final String MEM_AVAILABLE_KEY = "MemAvailable";

  @Override
  public long getAvailableMemory() throws Exception {
    try (BufferedReader outputReader = Files.newBufferedReader(Paths.get("/proc/meminfo"))) {
      // Takes the first line containing MemAvailable and its second whitespace-separated token, in
      // kilobytes. For example, "MemAvailable: 2048 kB" yields 2048, returned as 2097152 bytes.
      // Throws if no such line exists.
      Long memAvailableInKB = outputReader
          .lines()
          .filter(line -> line.contains(MEM_AVAILABLE_KEY))
          .map(line -> Long.parseLong(line.split("\\s+")[1]))
          .findFirst()
          .orElseThrow(() -> new RuntimeException("mem available value not found"));

      return memAvailableInKB * 1024;
    }
  }

  @Override
  protected List<String> cpuUsageCommand() {
    // The awk step prints 100 minus the eighth field of the Cpu(s) line.
    return List.of("/bin/bash", "-c", "top -bn1 | grep 'Cpu(s)' | awk '{print 100 - $8}'");
  }

  @Override
  protected int getCpuUsagePercentFromResult(BufferedReader resultReader) throws Exception {
    // Only the first output line is parsed, and the cast truncates, so 12.7 becomes 12.
    return (int) Double.parseDouble(resultReader.readLine().trim());
  }

  static SystemInfo INSTANCE() {
    return INSTANCE;
  }
}
