/*
 * Reports Windows CPU usage by taking a single sample of the total processor-time counter through
 * PowerShell, with a one-second interval, and printing the raw value.
 */
package com.zoho.onprem.fw.util.system;

import java.io.BufferedReader;
import java.util.List;

class WindowsSystemInfo extends AbstractSystemInfo {

  private static final SystemInfo INSTANCE = new WindowsSystemInfo();

  private WindowsSystemInfo() {
    // disable for instance creation
  }

  @Override
  protected List<String> cpuUsageCommand() {
    return List.of(
        "powershell.exe", "-Command",
        "Get-Counter '\\Processor(_Total)\\% Processor Time' -SampleInterval 1 -MaxSamples 1 | Select-Object -ExpandProperty CounterSamples | Select-Object -ExpandProperty CookedValue"
    );
  }

  @Override
  protected int getCpuUsagePercentFromResult(BufferedReader resultReader) {
    // The output may contain blank lines, so the first non-empty line is used. For example,
    // "23.58" parses to 23.58, and the cast truncates it to 23. Throws if every line is empty.
    String value = resultReader.lines()
                               .filter(line -> !line.isEmpty())
                               .findFirst()
                               .orElseThrow(() -> new RuntimeException("cpu load percentage value not found"));

    return (int) Double.parseDouble(value.trim());
  }

  static SystemInfo INSTANCE() {
    return INSTANCE;
  }
}
