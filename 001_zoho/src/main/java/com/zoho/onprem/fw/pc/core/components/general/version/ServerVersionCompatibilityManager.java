package com.zoho.onprem.fw.pc.core.components.general.version;

import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;

import javax.annotation.Nonnull;

/**
 * Compatibility manager intended for runtime usage.
 */
public interface ServerVersionCompatibilityManager {

    /**
     * Checks whether the given version matches the required version for the server type.
     */
    boolean isCompatible(@Nonnull ServerType serverType, @Nonnull String inputVersion);

    /**
     * Checks whether the given version matches the required version for the server type
     * and throws a runtime error if it does not.
     */
    default void throwIfIncompatible(@Nonnull ServerType serverType, @Nonnull String inputVersion) {
        // Only an exact match passes, so a version newer than the required one also throws.
        if (!isCompatible(serverType, inputVersion)) {
            throw PCCommonErrorCodes.INCOMPATIBLE_VERSION.getRuntimeError(
                    "Incompatible version: " + inputVersion + " for server type: " + serverType);
        }
    }

    boolean isNewerThanRequiredVersion(@Nonnull ServerType serverType, @Nonnull String inputVersion);

    boolean isOlderThanRequiredVersion(@Nonnull ServerType serverType, @Nonnull String inputVersion);

    @Nonnull
    default VersionRelation evaluateVersionRelation(@Nonnull ServerType serverType, @Nonnull String inputVersion) {
        // Order matters here: equality is checked first, then newer, and everything else is
        // reported as OLDER. Each call loads the rule and parses both versions again, and format
        // mismatches propagate.
        if (isCompatible(serverType, inputVersion)) {
            return VersionRelation.EQUAL;
        } else if (isNewerThanRequiredVersion(serverType, inputVersion)) {
            return VersionRelation.LATEST;
        } else {
            return VersionRelation.OLDER;
        }
    }

    ServerCompatibilityRule getRule(@Nonnull ServerType serverType) throws Exception;

    void addRule(@Nonnull ServerCompatibilityRule rule) throws Exception;

    void updateRule(@Nonnull ServerCompatibilityRule rule) throws Exception;

    void removeRule(@Nonnull ServerType serverType) throws Exception;

    /**
     * Always returns the single shared implementation instance.
     */
    static ServerVersionCompatibilityManager getInstance() {
        return ServerVersionCompatibilityManagerImpl.INSTANCE();
    }
}
