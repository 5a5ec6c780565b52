package com.zoho.onprem.fw.util;

import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;

/**
 * Utility class for updating configuration files (such as {@code .properties} or {@code .conf} files).
 * <p>
 * This class allows you to:
 * <ul>
 *   <li>Update existing properties in a configuration file.</li>
 *   <li>Add new properties that do not exist in the file.</li>
 *   <li>Delete specific properties from the file.</li>
 * </ul>
 * <p>
 * It supports configurable comment indicators and key-value separators.
 */
@Builder
public class ConfFileUpdater {

  private static final Logger LOGGER = Logger.getLogger(ConfFileUpdater.class.getName());

  /** Absolute path of the configuration file to be updated. */
  @NonNull
  private String filePath;

  /** Properties to update or add in the configuration file. */
  @Singular("addProperty")
  private Map<String, String> propertiesToUpdate;

  /** Properties to remove from the configuration file. */
  @Singular("addKeyToRemove")
  private List<String> propertiesToDelete;

  /** Characters indicating comment lines, default is {@code "#"}. */
  @Builder.Default
  private String commentsIndicator = "#";

  /** Separator between key and value in configuration file lines, default is {@code "="}. */
  @Builder.Default
  private String keyValueSeperator = "=";

  /**
   * Updates the configuration file with the specified properties and deletions.
   * <p>
   * The method reads the file, updates existing keys, adds new keys, and removes specified keys.
   * Comment lines are ignored during processing.
   * </p>
   * @throws RuntimeException if any error occurs during file read/write operations.
   */
  public void doUpdate() {
    try {
      List<String> keysUpdated = new ArrayList<>();
      List<String> lines = Files.readAllLines(Paths.get(filePath));
      List<String> updatedLines = new ArrayList<>();

      for (String line : lines) {
        boolean addLine = true;
        // Blank lines, comment lines and lines without the separator are copied through unchanged.
        if (!line.trim().isEmpty() && !line.trim().startsWith(commentsIndicator) && line.contains(keyValueSeperator)) {
          // split takes a regular expression, so a separator with regex metacharacters needs
          // escaping. The limit of 2 keeps later separators in the value: "a=b=c" gives key "a"
          // and value "b=c".
          String[] parts = line.split(Pattern.quote(keyValueSeperator), 2);
          if (parts.length == 2) {
            String keyToUpdate = parts[0].trim();
            if (propertiesToUpdate.containsKey(keyToUpdate)) {
              // Rebuilds the line without the original spacing, so "port = 80" becomes "port=8080"
              // when the new value is "8080".
              line = keyToUpdate + keyValueSeperator + propertiesToUpdate.get(keyToUpdate);
              // Every occurrence of a repeated key is rewritten; duplicates in this list do not
              // affect the append filter.
              keysUpdated.add(keyToUpdate);
            }
            // Runs after the update check, so a key both updated and deleted is dropped here.
            // Because it was recorded as updated, it is not appended again either.
            if (propertiesToDelete.contains(keyToUpdate)) {
              addLine = false;
            }
          }
        }
        if (addLine) updatedLines.add(line);
      }

      // Append any properties not present in the original file
      propertiesToUpdate.entrySet().stream()
          .filter(prop -> !keysUpdated.contains(prop.getKey()))
          .forEach(prop -> updatedLines.add(prop.getKey() + keyValueSeperator + prop.getValue()));

      // The whole file is replaced in one write, only after every line is processed, so a failure
      // while reading leaves the file untouched.
      Files.write(Paths.get(filePath), updatedLines);
      LOGGER.log(Level.INFO, "Configuration File updated successfully, file -> {0}", filePath);

    } catch (Exception ex) {
      throw CommonErrorCodes.FILE_CONFIG_UPDATE_FAILED.getRuntimeError(ex, "Configuration file update Failed, file :" + filePath);
    }
  }

  /**
   * Builder class for {@link ConfFileUpdater}.
   * <p>
   * Enforces non-null constraints for required fields and provides sensible defaults for optional fields.
   */
  public static class ConfFileUpdaterBuilder {
  }
}
