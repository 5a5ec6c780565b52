package com.zoho.onprem.fw.util;

import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipCompress;
import com.zoho.toolkit.commons.archive.SevenZipExtract;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Static file and archive helpers. Failures are reported as CommonErrorCodes errors or as the IO
 * exceptions named in each signature.
 */
public class FileUtils {
    private static final Logger LOGGER = Logger.getLogger(FileUtils.class.getName());
    /**
     * The server.home system property must be set before this class is first used, because
     * Paths.get rejects a null first argument and the class would then fail to initialize.
     */
    public static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).toString();
    /**
     * The 7-Zip tool directory used when no location is passed, resolved as
     * <server.home>/tools/archiver. For example, /opt/app gives /opt/app/tools/archiver.
     */
    private static final String SEVEN_Z_BINARY_LOCATION = Paths.get(SERVER_HOME, "tools", "archiver").toAbsolutePath().toString();

    /**
     * Copy the files to the destination directory.
     * @param parentDir parent directory
     * @param relativeFilePaths the file path relative to the parent directory. We can both file and directory.
     * @param destDir the destination directory
     * @throws Exception while copying files
     */
    public static void copyToDirectory(File parentDir, List<String> relativeFilePaths, File destDir, Boolean forceCopy) throws Exception {
        // An empty exclude list means every existing listed path is copied.
        copyToDirectory(parentDir, relativeFilePaths, new ArrayList<>(), destDir, forceCopy);
    }

    /** Copy the files to the destination directory and excludes files in relativeExcludePaths.
     *
     * @param parentDir parent directory
     * @param relativeFilePaths the file path relative to the parent directory. We can both file and directory
     * @param destDir the destination directory
     * @param forceCopy if true, the destination dir will be cleared (deleted recursively) and then will be used for the copy operation
     * @throws Exception while copying files
     */
    public static void copyToDirectory(File parentDir, List<String> relativeFilePaths, List<String> relativeExcludePaths, File destDir, Boolean forceCopy) throws Exception {
        // A missing or empty destination goes straight to copying. A non-empty one is either wiped
        // or rejected, so files left from an earlier copy never mix with the new ones.
        if (destDir.exists() && destDir.listFiles().length > 0) {
            if (forceCopy) {
                // This removes destDir itself as well. It is recreated below by createDirectories
                // on each entry's parent.
                FileUtils.deleteDirectory(destDir.toPath());
            } else {
                throw CommonErrorCodes.FILE_OR_FOLDERS_ALREADY_EXIST.getError("Destination directory already contains files/folders");
            }
        }

        // Exclusions are matched by equality of whole normalized paths relative to parentDir, not
        // by prefix. So "conf/./a.xml" and "conf/a.xml" are the same entry.
        Set<Path> excludeSet = relativeExcludePaths.stream()
                .map(p -> Paths.get(p).normalize())
                .collect(Collectors.toSet());

        for (String relativeFilePath : relativeFilePaths) {
            Path source = Paths.get(parentDir.getAbsolutePath(), relativeFilePath);
            // Listed paths that do not exist under parentDir are skipped without error.
            if(!Files.exists(source)) continue;
            Path destination = Paths.get(destDir.getAbsolutePath(), relativeFilePath);
            // Parent folders are created before the exclusion check, so an excluded entry can
            // still leave its empty parent folders in destDir.
            Files.createDirectories(destination.getParent());

            // Skip top-level exclusion
            if (isExcluded(relativeFilePath, excludeSet)) continue;

            if (Files.isDirectory(source)) {
                    // The walk starts with the source directory itself and visits each directory
                    // before its contents, so target folders exist before files are copied into
                    // them.
                    try (Stream<Path> walk = Files.walk(source)) {
                    walk.forEach(sourcePath -> {
                        try {
                            Path relative = source.relativize(sourcePath);
                            Path destPath = destination.resolve(relative);

                            // Rebuilds the path relative to parentDir so it can be compared with
                            // the exclude set. For example, "conf" plus "x/y.xml" gives
                            // "conf/x/y.xml".
                            String newRelativePath = relativeFilePath + "/" + relative.toString();

                            // Check exclusion with normalized relative path
                            if (isExcluded(newRelativePath, excludeSet)) return;

                            // With NOFOLLOW_LINKS, symbolic links to files are not copied. Other
                            // entries that are neither directories nor regular files are skipped
                            // too.
                            if (Files.isDirectory(sourcePath)) {
                                Files.createDirectories(destPath);
                            } else if (Files.isRegularFile(sourcePath, LinkOption.NOFOLLOW_LINKS)) {
                                Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
                            }
                        } catch (Exception e) {
                            // The lambda cannot throw checked exceptions. The first failure stops
                            // the walk and leaves the copy partly done.
                            throw new RuntimeException(e);
                        }
                    });
                    }
            } else {
                if (!isExcluded(relativeFilePath, excludeSet)) {
                    Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Normalizes the same way as the exclude set, so both sides compare in one form.
     */
    private static boolean isExcluded(String relativePath, Set<Path> excludeSet) {
        Path p = Paths.get(relativePath).normalize();
        return excludeSet.contains(p);
    }

    /** Delete a file/directory recursively. If the directory is a non-empty directory the underlying files will be deleted.
     *
     * @param directory to be deleted
     * @throws Exception if the file or directory could not be deleted.
     */
    public static void deleteDirectory(Path directory) throws Exception {
        try {
            // A missing path is logged and treated as already deleted, not as an error.
            if(!directory.toFile().exists()) {
                LOGGER.log(Level.INFO, "[PC] Directory does not exist: {0}", directory);
                return;
            }
            // Files are removed in visitFile and each directory in postVisitDirectory, after its
            // contents, so every directory is empty when it is deleted. A plain file path is
            // deleted the same way. Links are not followed, so a link is removed but its target is
            // not.
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
                    Files.delete(path);
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult postVisitDirectory(Path path, IOException e) throws IOException {
                    Files.delete(path);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch(Exception e) {
            // Any failure stops the walk. Entries deleted before it stay deleted.
            throw CommonErrorCodes.FILE_DELETION_FAILED.getError(e, "Error deleting file or Directory");
        }
    }

    /**
     * Deletes the files and empty sub-directories directly inside the given directory,
     * but does not delete the directory itself.
     *
     * @param directory the path of the directory to clear
     * @throws Exception if an I/O error occurs
     */
    public static void clearDirectoryContents(@NonNull Path directory) throws Exception {
        try {
            // A missing or non-directory path only logs a warning and does not throw.
            if (Files.exists(directory) && Files.isDirectory(directory)) {
                // Files.list gives only the direct children, so nested content is never walked.
                try (Stream<Path> paths = Files.list(directory)) {
                    paths.sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(File::delete);
                    LOGGER.log(Level.INFO, "Successfully cleared contents of directory: {0}", directory);
                }
            } else {
                LOGGER.log(Level.WARNING, "Cannot clear contents. Directory does not exist or is invalid: {0}", directory);
            }
        } catch (Exception e) {
            throw CommonErrorCodes.FILE_DELETION_FAILED.getError(e, "Error while clearing directory contents: " + directory);
        }
    }

    /**
     * Executes a Runnable if any file in the given directory starts with the specified prefix.
     *
     * This method lists the contents of the given directory and checks if any entry's name
     * starts with the provided `fileNamePrefix`. If such a match is found, the given `Runnable`
     * task is executed.
     *
     * @param rootPath       the directory to search in; must not be null
     * @param fileNamePrefix the prefix to match file names against; must not be null
     * @param runnable       the task to execute if a matching file is found; must not be null
     * @throws IOException if an I/O error occurs while accessing the directory
     */
    public static void runIfMatchingFileExists(@NonNull Path rootPath, @NonNull String fileNamePrefix, @NonNull Runnable runnable) throws IOException {
        try (Stream<Path> pathStream = Files.list(rootPath)) {
            // Only direct entries are checked, and anyMatch stops at the first hit, so the
            // runnable runs at most once. An empty prefix matches any entry, so it runs exactly
            // when the directory is not empty.
            if(pathStream.anyMatch(path -> path.getFileName()
                    .toString()
                    .startsWith(fileNamePrefix))) {
                runnable.run();
            }
        }
    }

    /**
     * Executes a Runnable if no file in the given directory starts with the specified prefix.
     *
     * This method lists the contents of the given directory and checks if any entry's name
     * starts with the provided `fileNamePrefix`. If no such match is found, the given `Runnable`
     * task is executed.
     *
     * @param rootPath       the directory to search in; must not be null
     * @param fileNamePrefix the prefix to match file names against; must not be null
     * @param runnable       the task to execute if no matching file is found; must not be null
     * @throws IOException if an I/O error occurs while accessing the directory
     */
    public static void runIfNoMatchingFileExists(@NonNull Path rootPath, @NonNull String fileNamePrefix, @NonNull Runnable runnable) throws IOException {
        try(Stream<Path> pathStream = Files.list(rootPath)) {
            // An empty directory always triggers the runnable. With an empty prefix, it runs only
            // when the directory is empty.
            if(pathStream.noneMatch(path -> path.getFileName()
                    .toString()
                    .startsWith(fileNamePrefix))) {
                runnable.run();
            }
        }
    }

    /**
     * Runs the provided {@link Runnable} if the specified file exists.
     *
     * @param filePath the file to check for existence; must not be null
     * @param runnable the task to execute if the file exists; must not be null
     */
    public static void runIfFileExists(@NonNull Path filePath, @NonNull Runnable runnable) {
        if(Files.exists(filePath)) {
            runnable.run();
        }
    }

    /**
     * Runs the provided {@link Runnable} if the specified file does not exist.
     *
     * @param filePath the file to check for absence; must not be null
     * @param runnable the task to execute if the file does not exist; must not be null
     */
    public static void runIfFileNotExists(@NonNull Path filePath, @NonNull Runnable runnable) {
        // Files.notExists is not the opposite of Files.exists. When existence cannot be
        // determined, both return false, so neither runIfFileExists nor this method runs the task.
        if(Files.notExists(filePath)) {
            runnable.run();
        }
    }

    /**
     * Checks if the specified directory is empty.
     *
     * @param directory the directory to check; must not be null
     * @return true if the directory is empty, false otherwise
     */
    public static boolean isEmptyDirectory(@NonNull Path directory) {
        return CodeBlockExecutor.getWithUncheckedException(() -> {
            try (Stream<Path> stream = Files.list(directory)) {
                // findAny stops after the first entry, so large directories are not fully listed.
                // The stream is closed to release the directory handle.
                return !stream.findAny()
                        .isPresent();
            }
        });
    }

    /**
     * Finds and replaces a pattern in a file with a specified value.
     *
     * @param filePath the path to the file to be modified; must not be null
     * @param searchPattern the regular expression pattern to search for; must not be null
     * @param replaceValue the value to replace the pattern with; must not be null
     * @throws Exception if an I/O error occurs or if the replacement fails
     */
    public static void findAndReplaceInFile(Path filePath, String searchPattern, String replaceValue) throws Exception {
        try (Stream<String> fileStream = Files.lines(filePath)) {
            // The byte array argument is fully built before Files.write opens the file. The file
            // is therefore read completely before it is truncated.
            Files.write(
                    filePath,
                    fileStream
                            .map(line -> {
                                // The pattern applies to one line at a time, so it never matches
                                // across line breaks. replaceValue follows Matcher replacement
                                // syntax, where "$1" is a group reference and "\" escapes.
                                final Pattern pattern = Pattern.compile(searchPattern);
                                final Matcher matcher = pattern.matcher(line);
                                return matcher.replaceAll(replaceValue);
                            })
                            .collect(Collectors.joining(System.lineSeparator()))
                            .getBytes(StandardCharsets.UTF_8)
            );
        } catch (Exception ex){
            throw CommonErrorCodes.FILE_CONTENT_CHANGE_FAILED.getError(ex, "Replacing content in the file failed.");
        }

    }

    /**
     * Extracts the given archive using the default 7z binary location.
     *
     * @param archiveFile the archive file to be extracted; must not be null
     * @param destinationLoc the destination directory to extract the archive to; must not be null
     * @param archivePassword the password for the archive; not applied during extraction
     * @throws Exception if an error occurs during extraction
     */
    public static void extractArchiveUsing7Z(File archiveFile, File destinationLoc, String archivePassword) throws Exception {
        extractArchiveUsing7Z(archiveFile, destinationLoc, archivePassword, SEVEN_Z_BINARY_LOCATION);
    }

    /**
     * Extracts the given archive using the provided 7z binary location.
     *
     * @param archiveFile the archive file to be extracted; must not be null
     * @param destinationLoc the destination directory to extract the archive to; must not be null
     * @param archivePassword the password for the archive; not applied during extraction
     * @param sevenZBinLocation   the absolute path to the 7-Zip Tool Dir
     * @throws Exception if an error occurs during extraction
     */
    public static void extractArchiveUsing7Z(File archiveFile, File destinationLoc, String archivePassword, String sevenZBinLocation) throws Exception {
        try {
            // The archiver runs the 7-Zip tool found under the given directory.
            SevenZipArchiver archiver = SevenZip.archiverBaseDir(Paths.get(sevenZBinLocation));
            SevenZipExtract sevenZipExtract = SevenZip.extractBuilder()
                    .archiveFile(archiveFile.toPath())
                    .destination(destinationLoc.toPath())
                    .build();

            archiver.extract(sevenZipExtract);
            LOGGER.log(Level.INFO, "Extracting archive file : {0} successful", new Object[] {archiveFile});
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Extracting archive failed, archive file : {0} to directory location {1}", new Object[] { archiveFile, destinationLoc});
            throw CommonErrorCodes.FILE_ARCHIVE_EXTRACTION_FAILED.getError(e, "Extracting archive file using 7Z failed");
        }
    }

    /**
     * Compresses the given directory into an archive using the default 7z binary location.
     *
     * @param archiveFile the archive file to be created; must not be null
     * @param directoryToCompress the directory to compress; must not be null
     * @param password the password for the archive. if it is null or empty, then password is not needed.
     * @throws Exception if the compression process fails or 7Z binary is not found
     */
    public static void compressArchiveUsing7Z(Path archiveFile, Path directoryToCompress, String password, List<String> entriesToExclude) throws Exception {
        compressArchiveUsing7Z(archiveFile, directoryToCompress, password, entriesToExclude, SEVEN_Z_BINARY_LOCATION);
    }

    /**
     * Compresses the given directory into an archive using the provided 7z binary location.
     *
     * @param archiveFile the archive file to be created; must not be null
     * @param directoryToCompress the directory to compress; must not be null
     * @param password the password for the archive. if it is null or empty, then password is not needed.
     * @param entriesToExclude list of files or directories to exclude from the compression (use folder prefix to exclude directory as well)
     * @throws Exception if the compression process fails or 7Z binary is not found
     */
    public static void compressArchiveUsing7Z(Path archiveFile, Path directoryToCompress, String password, List<String> entriesToExclude, String sevenZBinPath) throws Exception {
        try {
            SevenZipArchiver archiver = SevenZip.archiverBaseDir(Paths.get(sevenZBinPath));
            // validateExtension(false) allows any archive file name. LZMA2 is always the
            // compression method.
            SevenZipCompress.Builder compressSevenZipBuilder = SevenZip.compressBuilder()
                    .archiveFile(archiveFile)
                    .baseDirectory(directoryToCompress)
                    .method(SevenZipCompress.Method.LZMA2)
                    .validateExtension(false)
                    .baseDirInclusion(BaseDirInclusion.ONLY_FILES);
            // A null exclude list means nothing is excluded.
            if(entriesToExclude != null) {
                compressSevenZipBuilder.entriesToExclude(entriesToExclude);
            }
            // A null or empty password produces an archive without a password.
            if(password != null && !password.isEmpty()) {
                compressSevenZipBuilder.password(password);
            }
            archiver.compress(compressSevenZipBuilder.build());
            LOGGER.log(Level.INFO, "Directory compression successful, directory : {0} to archive file : {1}", new Object[] {directoryToCompress, archiveFile});
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Directory Compression failed, Directory : {0}", directoryToCompress);
            throw CommonErrorCodes.FILE_ARCHIVE_COMPRESSION_FAILED.getError(e, "Error compressing the directory " + directoryToCompress);
        }
    }

    /**
     * Copies only files (not directories or subdirectories) from the source directory to the destination directory.
     * If the destination directory does not exist, it will be created.
     *
     * @param sourceDir the path to the source directory to copy files from; must not be null
     * @param destDir   the path to the destination directory to copy files to; must not be null
     * @throws IOException if any I/O error occurs during file copy operations
     */
    public static void copyOnlyFiles(Path sourceDir, Path destDir) throws IOException {
        if (!Files.exists(destDir)) {
            Files.createDirectories(destDir);
        }

        // Non-recursive: only direct children are considered, and subdirectories are ignored.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDir)) {
            for (Path file : stream) {
                // isRegularFile follows links, so a link to a file is copied as the file's
                // content. Existing files of the same name in destDir are overwritten.
                if (Files.isRegularFile(file)) {
                    Path destFile = destDir.resolve(file.getFileName());
                    Files.copy(file, destFile, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Copies a folder and its contents from the source path to the target path, excluding files or folders
     * that match specified relative paths or file extensions.
     *
     * @param source the source folder path to copy from
     * @param target the destination folder path to copy to
     * @param relativePathsToExclude a set of relative path prefixes (from the source) to exclude (e.g., "extra" folder)
     * @param extensionsToExclude a set of file extensions to exclude (e.g., ".java")
     * @throws IOException if an I/O error occurs
     */
    public static void copyFolderRecursively(Path source, Path target, Set<String> relativePathsToExclude, Set<String> extensionsToExclude) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            paths.forEach(path -> {
                try {
                    Path rel = source.relativize(path);
                    // Separators are changed to "/" so exclude prefixes written with "/" also
                    // match on Windows. The source root gives "", which maps onto target itself.
                    String relStr = rel.toString().replace("\\", "/");

                    // Skip excluded relative paths
                    for (String ex : relativePathsToExclude) {
                        // This is a plain string prefix test, so "extra" also skips "extra2/..."
                        // and "extras.txt". Children of a skipped folder are still visited, and
                        // each one is skipped by the same prefix.
                        if (relStr.startsWith(ex)) {
                            return; // skip copying this path and its children
                        }
                    }

                    // Skip if file matches excluded extension
                    if (!Files.isDirectory(path)) {
                        String file = path.getFileName().toString();
                        for (String ext : extensionsToExclude) {
                            // Matches the end of the file name only. ".java" skips "A.java", and
                            // directories are never skipped by extension.
                            if (file.endsWith(ext)) {
                                return; // skip copying this file only
                            }
                        }
                    }

                    Path dest = target.resolve(rel);
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(dest);
                    } else {
                        // The parent is created here too, so a file is copied even when its folder
                        // entry was not created first.
                        Files.createDirectories(dest.getParent());
                        Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // Wrapped because the lambda cannot throw IOException. The first failure stops
                    // the whole copy.
                    throw new RuntimeException(e);
                }
            });
        }
    }
}
