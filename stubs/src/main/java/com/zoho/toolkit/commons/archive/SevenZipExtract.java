// Stand-in for the outside toolkit's 7-Zip extract request (com.zoho.toolkit.commons.archive.SevenZipExtract): the
// archive and the folder it is extracted into.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;
import java.util.Objects;

public final class SevenZipExtract {

    final Path archiveFile;
    final Path destination;

    private SevenZipExtract(Builder builder) {
        this.archiveFile = Objects.requireNonNull(builder.archiveFile, "archiveFile");
        this.destination = Objects.requireNonNull(builder.destination, "destination");
    }

    public static final class Builder {
        private Path archiveFile;
        private Path destination;

        Builder() {
        }

        public Builder archiveFile(Path archiveFile) {
            this.archiveFile = archiveFile;
            return this;
        }

        public Builder destination(Path destination) {
            this.destination = destination;
            return this;
        }

        public SevenZipExtract build() {
            return new SevenZipExtract(this);
        }
    }
}
