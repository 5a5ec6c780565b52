/*
 * Parses a raw version string into its cleaned form plus a format tag, and rejects anything that
 * is not dot-separated digit groups with an unsupported-format runtime error.
 */
package com.zoho.onprem.fw.pc.core.components.general.version;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Represents a parsed and normalized version.
 * Holds the normalized string and the version format.
 */
@Getter
@AllArgsConstructor(staticName = "create", access = AccessLevel.PACKAGE)
class NormalizedVersion {

    private final String version;
    private final VersionFormat format;

    static NormalizedVersion fromVersion(@Nonnull String version) {
        String normalized = version.trim().replaceFirst("^[vV]", "");

        if (normalized.matches("^\\d+(\\.\\d+)*$")) {
            // For example, " v2.10 " becomes "2.10" tagged SEMANTIC, "V7" becomes "7" tagged
            // NUMERIC, and "1." or "1.a" fail the pattern.
            VersionFormat format = normalized.contains(".") ? VersionFormat.SEMANTIC : VersionFormat.NUMERIC;
            return NormalizedVersion.create(normalized, format);
        }

        throw PCCommonErrorCodes.UNSUPPORTED_VERSION_FORMAT.getRuntimeError(
                "Unsupported version format: " + version);
    }

}
