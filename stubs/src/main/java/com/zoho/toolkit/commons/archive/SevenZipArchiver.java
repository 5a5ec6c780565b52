// Stand-in for the outside toolkit's 7-Zip archiver (com.zoho.toolkit.commons.archive.SevenZipArchiver): extracts and
// writes 7z archives with Apache Commons Compress. It cannot write an encrypted archive: a compress request with a
// password throws UnsupportedOperationException.
package com.zoho.toolkit.commons.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

public final class SevenZipArchiver {

    SevenZipArchiver() {
    }

    /**
     * An entry whose path leaves the destination throws IOException.
     */
    public void extract(SevenZipExtract request) throws IOException {
        Path destination = request.destination.toAbsolutePath().normalize();
        Files.createDirectories(destination);
        try (SevenZFile archive = SevenZFile.builder().setPath(request.archiveFile).get()) {
            SevenZArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                Path target = destination.resolve(entry.getName()).normalize();
                if (!target.startsWith(destination)) {
                    throw new IOException("Archive entry leaves the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = archive.getInputStream(entry); OutputStream out = Files.newOutputStream(target)) {
                    in.transferTo(out);
                }
            }
        }
    }

    public void compress(SevenZipCompress request) throws IOException {
        if (request.password != null && !request.password.isEmpty()) {
            throw new UnsupportedOperationException("Writing a password-protected 7z archive is not supported");
        }
        Path base = request.baseDirectory.toAbsolutePath().normalize();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(base)) {
            paths = walk.filter(path -> !path.equals(base)).filter(path -> !excluded(request.entriesToExclude, base.relativize(path)))
                    .sorted().collect(Collectors.toList());
        }
        try (SevenZOutputFile archive = new SevenZOutputFile(request.archiveFile.toFile())) {
            archive.setContentCompression(SevenZMethod.LZMA2);
            for (Path path : paths) {
                String name = base.relativize(path).toString().replace('\\', '/');
                archive.putArchiveEntry(archive.createArchiveEntry(path.toFile(), name));
                if (Files.isRegularFile(path)) {
                    archive.write(path);
                }
                archive.closeArchiveEntry();
            }
        }
    }

    private static boolean excluded(List<String> entriesToExclude, Path relative) {
        String name = relative.toString().replace('\\', '/');
        return entriesToExclude.stream().map(entry -> entry.replace('\\', '/'))
                .anyMatch(entry -> name.equals(entry) || name.startsWith(entry.endsWith("/") ? entry : entry + "/"));
    }
}
