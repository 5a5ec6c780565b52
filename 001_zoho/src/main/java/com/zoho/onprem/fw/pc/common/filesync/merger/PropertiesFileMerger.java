/*
 * Merges an incoming .properties or .txt file into its target key by key, guided by "include" and
 * "exclude" rule lists in which the token "all", in any case, stands for every key. Both files
 * load through Properties, and the result starts from the target's entries. One branch then copies
 * the chosen incoming values over them. PropertiesFileStore writes the result either as a full
 * rewrite or as line-level updates to the existing file. The incoming file is deleted afterwards,
 * even when writing fails.
 */
package com.zoho.onprem.fw.pc.common.filesync.merger;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesFileMerger implements FileMerger {

    private static final Logger LOGGER = Logger.getLogger(PropertiesFileMerger.class.getName());

    private static final String INCLUDE_KEY = "include";
    private static final String EXCLUDE_KEY = "exclude";
    private static final String ALL_TOKEN = "all";

    @Override
    public boolean supports(String fileName, Map<String, List<String>> mergeRules) {
        if (fileName == null || mergeRules == null || mergeRules.isEmpty()) {
            return false;
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        // The suffix test ignores case, so "App.TXT" qualifies.
        return lower.endsWith(".properties") || lower.endsWith(".txt");
    }

    @Override
    public void merge(FileSyncInfo fileSyncInfo, Path targetFile, Path incomingFile, Map<String, List<String>> mergeRules) throws IOException {

        Properties baseProps = new Properties();
        // A missing file simply loads as empty Properties.
        if (Files.exists(targetFile)) {
            try (InputStream in = Files.newInputStream(targetFile)) {
                baseProps.load(in);
            }
        }
        Properties incomingProps = new Properties();
        if (Files.exists(incomingFile)) {
            try (InputStream in = Files.newInputStream(incomingFile)) {
                incomingProps.load(in);
            }
        }
        Properties resultProps = new Properties();
        // Seeding with the target's entries means keys that no branch touches keep their current
        // values.
        resultProps.putAll(baseProps);

        List<String> includeList = mergeRules.getOrDefault(INCLUDE_KEY, Collections.emptyList());
        List<String> excludeList = mergeRules.getOrDefault(EXCLUDE_KEY, Collections.emptyList());

        Set<String> includeSet = toNormalizedSet(includeList);
        Set<String> excludeSet = toNormalizedSet(excludeList);

        // The presence of a key counts separately from its contents: "exclude": [] still sets
        // hasExcludeKey.
        boolean hasIncludeKey = mergeRules.containsKey(INCLUDE_KEY);
        boolean hasExcludeKey = mergeRules.containsKey(EXCLUDE_KEY);
        boolean excludeAll = containsAllToken(excludeList);
        boolean includeAll = containsAllToken(includeList);

        // The flags are taken before "all" is dropped, so e.g. include [" a ", "ALL"] gives
        // includeAll true and includeSet {"a"}.
        includeSet.removeIf(given -> ALL_TOKEN.equalsIgnoreCase(given));
        excludeSet.removeIf(given -> ALL_TOKEN.equalsIgnoreCase(given));

        boolean fullReplace = false;

        // With neither key present (the rules hold only other keys), the target becomes exactly
        // the incoming entries.
        if (!hasIncludeKey && !hasExcludeKey) {
            fullReplace = true;
            resultProps.clear();
            for (String key : incomingProps.stringPropertyNames()) {
                resultProps.setProperty(key, incomingProps.getProperty(key));
            }
        }
        else if (excludeAll) {
            for (String key : includeSet) {
                String value = incomingProps.getProperty(key);
                if (value != null) {
                    resultProps.setProperty(key, value);
                }
            }
        }
        else if (includeAll) {
            // E.g. include ["all"], exclude ["pwd"], target {pwd=x, a=1}, incoming {pwd=y, a=2,
            // b=3} gives {a=2, b=3}; pwd is dropped, not kept.
            fullReplace = true;
            resultProps.clear();
            for (String key : incomingProps.stringPropertyNames()) {
                if (excludeSet.contains(key)) {
                    continue;
                }
                resultProps.setProperty(key, incomingProps.getProperty(key));
            }
        }
        else if (!hasExcludeKey && !includeSet.isEmpty()) {
            for (String key : includeSet) {
                String value = incomingProps.getProperty(key);
                if (value != null) {
                    resultProps.setProperty(key, value);
                }
            }
        }
        else if (hasExcludeKey && !includeSet.isEmpty()) {
            for (String key : includeSet) {
                if (excludeSet.contains(key)) {
                    continue;
                }
                String value = incomingProps.getProperty(key);
                if (value != null) {
                    resultProps.setProperty(key, value);
                }
            }
        }
        else if (hasExcludeKey) {
            for (String key : incomingProps.stringPropertyNames()) {
                if (excludeSet.contains(key)) {
                    continue;
                }
                String value = incomingProps.getProperty(key);
                if (value != null) {
                    resultProps.setProperty(key, value);
                }
            }
        }

        // When fullReplace is false, the store patches existing lines and keeps comments; when
        // true, it rewrites the file from resultProps alone. With only an empty include list, no
        // branch runs and the target's values are written back unchanged.
        try {
            PropertiesFileStore.store(resultProps, targetFile, fullReplace, LOGGER);
        }
        finally {
            if (Files.exists(incomingFile)) {
                try {
                    Files.delete(incomingFile);
                }
                catch (IOException e) {
                    LOGGER.log(Level.FINE, "[PC] Unable to delete temporary properties file: {0}", incomingFile);
                }
            }
        }
    }

    /**
     * Trims entries and drops nulls and blanks: [" a ", "", null] gives {"a"}.
     */
    private Set<String> toNormalizedSet(List<String> list) {
        if (list == null || list.isEmpty()) {
            return new HashSet<>();
        }

        Set<String> set = new HashSet<>();
        for (String value : list) {
            if (value == null) {
                continue;
            }
            String trimmed = value.trim();
            if (!trimmed.isEmpty()) {
                set.add(trimmed);
            }
        }
        return set;
    }

    private boolean containsAllToken(List<String> list) {
        if (list == null) {
            return false;
        }
        for (String value : list) {
            if (value != null && ALL_TOKEN.equalsIgnoreCase(value.trim())) {
                return true;
            }
        }
        return false;
    }
}
