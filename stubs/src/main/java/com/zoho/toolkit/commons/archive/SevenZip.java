// Stand-in for the outside toolkit's 7-Zip entry point (com.zoho.toolkit.commons.archive.SevenZip): the archiver and
// the request builders.
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public final class SevenZip {

    /**
     * toolDirectory is where the toolkit keeps its 7-Zip program; this stand-in does the work in process (Apache
     * Commons Compress) and does not need it.
     */
    public static SevenZipArchiver archiverBaseDir(Path toolDirectory) {
        return new SevenZipArchiver();
    }

    public static SevenZipExtract.Builder extractBuilder() {
        return new SevenZipExtract.Builder();
    }

    public static SevenZipCompress.Builder compressBuilder() {
        return new SevenZipCompress.Builder();
    }

    private SevenZip() {
    }
}
