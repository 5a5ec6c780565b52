// Stand-in for the outside toolkit's file transfer aliases (the file mapping of
// com.zoho.toolkit.grpc.filesync.FileTransferService): each alias names a folder that transfers may read and write
// under, and nothing outside it.
package com.zoho.toolkit.grpc.filesync;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileMapping {

    private final Map<String, Path> folders = new ConcurrentHashMap<>();

    FileMapping() {
    }

    public FileMapping addMapping(String alias, Path folder) {
        folders.put(alias, folder.toAbsolutePath().normalize());
        return this;
    }

    /**
     * The file at relativePath under the alias's folder; an unknown alias or a path that leaves the folder throws
     * IllegalArgumentException.
     */
    Path resolve(String alias, String relativePath) {
        Path root = folders.get(alias);
        if (root == null) {
            throw new IllegalArgumentException("Unknown file mapping alias: " + alias);
        }
        Path resolved = root.resolve(relativePath).normalize();
        if (!resolved.startsWith(root)) {
            throw new IllegalArgumentException("Path leaves the mapped folder: " + relativePath);
        }
        return resolved;
    }
}
