/*
 * Places an incoming synced file on its target. With no merge rules, the incoming file is moved
 * over the target. Otherwise the first registered FileMerger that supports the file name merges
 * it, and if none does, the file is replaced. MERGERS is filled once in a static block and holds
 * PropertiesFileMerger only.
 */
package com.zoho.onprem.fw.pc.common.filesync.merger;

import com.zoho.onprem.fw.filesync.interfaces.FileSyncInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FileMergeUtil {

    private static final Logger LOGGER = Logger.getLogger(FileMergeUtil.class.getName());
    private static final List<FileMerger> MERGERS = new ArrayList<>();

    static {
        MERGERS.add(new PropertiesFileMerger());
    }

    private FileMergeUtil() {
    }

    public static void mergeIfRequired(FileSyncInfo fileSyncInfo, Path targetFile, Path incomingFile) throws IOException {

        Optional<Map<String, List<String>>> mergeRulesOpt = fileSyncInfo.getMergeRules();
        // An absent Optional and an empty map both mean a plain replace.
        if (mergeRulesOpt.isEmpty() || mergeRulesOpt.get().isEmpty()) {
            replaceFile(targetFile, incomingFile);
            return;
        }

        Map<String, List<String>> mergeRules = mergeRulesOpt.get();
        String fileName = targetFile.getFileName().toString();

        for (FileMerger merger : MERGERS) {
            if (merger.supports(fileName, mergeRules)) {
                merger.merge(fileSyncInfo, targetFile, incomingFile, mergeRules);
                return;
            }
        }

        // E.g. "app.xml" with rules matches no merger and is replaced.
        replaceFile(targetFile, incomingFile);
    }

    private static void replaceFile(Path targetFile, Path incomingFile) throws IOException {
        try {
            Files.createDirectories(targetFile.getParent());
            Files.move(incomingFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
        }
        finally {
            // The incoming file is still present only if the move did not happen; a delete failure
            // is only logged, so the move's own exception still propagates.
            if (Files.exists(incomingFile)) {
                try {
                    Files.delete(incomingFile);
                }
                catch (IOException e) {
                    LOGGER.log(Level.INFO, "[PC] Unable to delete temporary file after replace: {0}", incomingFile);
                }
            }
        }
    }
}
