package com.zoho.onprem.fw.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lombok.Builder;

/**
 * CommandExecutorUtils provides a utility method to execute system commands
 * with support for custom execution directory and command list.
 * <br><br>
 * The class uses {@link ProcessBuilder} to run commands and collects
 * both standard output and error output.
 */
@Builder
public class CommandExecutorUtils {

  private static final Logger LOGGER = Logger.getLogger(CommandExecutorUtils.class.getName());

  private String execDir;

  @Builder.Default
  private List<String> commands = new ArrayList<>();

  /**
   * Executes the configured command(s) using the specified execution directory.
   *
   * @return A map containing the exit code and command output.
   * @throws Exception If command execution fails.
   */
  public Map<String, String> run() throws Exception {
    ProcessBuilder processBuilder = new ProcessBuilder(commands);

    if (execDir != null && !execDir.isEmpty()) {
      processBuilder.directory(new File(execDir));
    }

    // Merging stderr into stdout lets the single reader below drain both streams, so a child that
    // writes a lot of error output cannot block on a full pipe.
    processBuilder.redirectErrorStream(true);
    Process process = processBuilder.start();

    StringBuilder output = new StringBuilder();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        OutputStream stdin = process.getOutputStream();
        InputStream stderr = process.getErrorStream()) {
      String line;

      while ((line = reader.readLine()) != null) {
        output.append(line).append(System.lineSeparator());
      }
    }

    // Waits only after stdout reaches end of stream, so all output is collected before the exit
    // code is checked.
    int exitCode = process.waitFor();

    // Any non-zero exit throws, so a returned map always has exitCode "0".
    if (exitCode != 0) {
      throw new RuntimeException("Command execution failed with exit code " + exitCode + ". Output: " + output.toString());
    }
    LOGGER.info("Command executed successfully. Output: " + output.toString());
    return Map.of("exitCode", String.valueOf(exitCode), "output", output.toString());
  }


  public static class CommandExecutorUtilsBuilder {
  }
}
