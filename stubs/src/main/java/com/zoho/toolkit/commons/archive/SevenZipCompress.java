// Stand-in for the outside toolkit's 7-Zip compress request (com.zoho.toolkit.commons.archive.SevenZipCompress): the
// archive to write, the folder whose files go in, the method, the entries left out (a relative path or a folder
// prefix) and an optional password.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SevenZipCompress {

    public enum Method {
        LZMA2
    }

    final Path archiveFile;
    final Path baseDirectory;
    final Method method;
    final BaseDirInclusion baseDirInclusion;
    final List<String> entriesToExclude;
    final String password;

    private SevenZipCompress(Builder builder) {
        this.archiveFile = Objects.requireNonNull(builder.archiveFile, "archiveFile");
        this.baseDirectory = Objects.requireNonNull(builder.baseDirectory, "baseDirectory");
        this.method = builder.method;
        this.baseDirInclusion = builder.baseDirInclusion;
        this.entriesToExclude = builder.entriesToExclude;
        this.password = builder.password;
        if (builder.validateExtension && !archiveFile.getFileName().toString().endsWith(".7z")) {
            throw new IllegalArgumentException("Archive file name must end with .7z: " + archiveFile);
        }
    }

    public static final class Builder {
        private Path archiveFile;
        private Path baseDirectory;
        private Method method = Method.LZMA2;
        private boolean validateExtension = true;
        private BaseDirInclusion baseDirInclusion = BaseDirInclusion.ONLY_FILES;
        private List<String> entriesToExclude = new ArrayList<>();
        private String password;

        Builder() {
        }

        public Builder archiveFile(Path archiveFile) {
            this.archiveFile = archiveFile;
            return this;
        }

        public Builder baseDirectory(Path baseDirectory) {
            this.baseDirectory = baseDirectory;
            return this;
        }

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder validateExtension(boolean validateExtension) {
            this.validateExtension = validateExtension;
            return this;
        }

        public Builder baseDirInclusion(BaseDirInclusion baseDirInclusion) {
            this.baseDirInclusion = baseDirInclusion;
            return this;
        }

        public Builder entriesToExclude(List<String> entriesToExclude) {
            this.entriesToExclude = new ArrayList<>(entriesToExclude);
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public SevenZipCompress build() {
            return new SevenZipCompress(this);
        }
    }
}
