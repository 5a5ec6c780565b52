package com.zoho.onprem.fw.pc.common.filesync.merger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Writes merged properties either as fresh key=value lines or as in-place edits of the existing
 * file.
 */
public final class PropertiesFileStore {

    public static void store(Properties resultProps, Path targetFile, boolean fullReplace, Logger logger) throws IOException {

        Files.createDirectories(targetFile.getParent());

        List<String> resultLines;

        // In this path line order follows stringPropertyNames, which has no defined order, and
        // existing comments are lost.
        if (fullReplace || !Files.exists(targetFile)) {
            // Full replace or no existing file; write the result as plain key=value lines.
            resultLines = buildLinesFromProperties(resultProps);
        }
        else {
            // Merge keys into the existing file content while preserving comments/format.
            List<String> existingLines = Files.readAllLines(targetFile);

            // Build index of key -> line index from existing lines (last occurrence only)
            Map<String, Integer> keyLineIndex = new LinkedHashMap<>();
            // Only the last line for a duplicated key, which wins on load, is indexed and
            // rewritten; earlier duplicate lines stay untouched.
            for (int i = 0; i < existingLines.size(); i++) {
                String line = existingLines.get(i);
                String key = extractKey(line);
                if (key != null) {
                    keyLineIndex.put(key, i);
                }
            }

            // Start from existing lines so comments and unrelated entries are preserved.
            resultLines = new ArrayList<>(existingLines);

            // Apply updates/additions for each key in resultProps.
            for (String key : resultProps.stringPropertyNames()) {
                // Lines whose keys are absent from resultProps are kept as they are.
                String value = resultProps.getProperty(key);
                applyKeyUpdate(resultLines, keyLineIndex, key, value);
            }
        }

        // Persist the result.
        Files.write(targetFile, resultLines);
    }

    // ================= Helper methods =================

    /*
     * Extract key from a properties line, ignoring comments and blank lines. Supports '=', ':' and whitespace separators.
     */
    private static String extractKey(String line) {
        if (line == null) {
            return null;
        }
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return null;
        }

        int sepIndex = indexOfSeparator(trimmed);
        // A separator at index 0, as in "=value", means the line has no key.
        if (sepIndex <= 0) {
            return null;
        }
        return trimmed.substring(0, sepIndex).trim();
    }

    private static int indexOfSeparator(String line) {
        // The earlier of '=' and ':' wins, and whitespace counts only when neither is present. For
        // example, "a b=c" yields key "a b".
        int eq = line.indexOf('=');
        int colon = line.indexOf(':');
        int idx;
        if (eq == -1) {
            idx = colon;
        }
        else if (colon == -1) {
            idx = eq;
        }
        else {
            idx = Math.min(eq, colon);
        }
        if (idx != -1) {
            return idx;
        }
        for (int i = 0; i < line.length(); i++) {
            if (Character.isWhitespace(line.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static void applyKeyUpdate(List<String> resultLines, Map<String, Integer> baseKeyLineIndex, String key, String value) {
        // Backslashes are doubled before colons are escaped, so C:\x is written as C\:\\x and
        // loads back as C:\x. Keys are written unescaped.
        String safeValue = escapeValue(value);
        String newLine = key + "=" + safeValue;

        Integer lineIndex = baseKeyLineIndex.get(key);
        // Keys not found in the file are appended at the end and indexed, so a repeated key
        // updates the appended line.
        if (lineIndex != null && lineIndex < resultLines.size()) {
            resultLines.set(lineIndex, newLine);
        }
        else {
            baseKeyLineIndex.put(key, resultLines.size());
            resultLines.add(newLine);
        }
    }

    private static List<String> buildLinesFromProperties(Properties props) {
        List<String> lines = new ArrayList<>();
        for (String key : props.stringPropertyNames()) {
            String safeValue = escapeValue(props.getProperty(key));
            lines.add(key + "=" + safeValue);
        }
        return lines;
    }

    private static String escapeValue(String value) {
        String safeValue = value.replace("\\", "\\\\").replace(":", "\\:")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t").replace("\f", "\\f");
        return safeValue.startsWith(" ") ? "\\" + safeValue : safeValue;
    }
}
