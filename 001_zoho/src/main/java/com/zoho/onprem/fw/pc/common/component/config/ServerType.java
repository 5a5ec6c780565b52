/*
 * Registry of server types keyed by numeric id, holding one instance per id in a
 * MultiTenantContainer. Ids 1 to 5 are registered as constants through the private local path,
 * which skips the range check. A public lookup of an unregistered id below 20 throws. An id of 20
 * or more is created on first request and the same instance is reused afterwards.
 */
package com.zoho.onprem.fw.pc.common.component.config;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.zoho.onprem.fw.multitenant.MultiTenantContainer;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;

import java.util.function.Function;

import javax.annotation.Nonnull;

public class ServerType {

    /**
     * Identity keying and ServerType::new as factory; the middle supplier throws an
     * unsupported-server-type runtime error whenever the container invokes it.
     */
    private static final MultiTenantContainer<Long, Long, ServerType> SERVER_TYPES = MultiTenantContainer.createInstance(Function.identity(), () -> {
        throw PCCommonErrorCodes.UNSUPPORTED_SERVER_TYPE_ERROR.getRuntimeError("Unsupported Server Type error");
    }, ServerType::new);

    /**
     * These constants must come after SERVER_TYPES, because static initialisers run in textual
     * order and the container must already exist.
     */
    public static final ServerType DATABASE = ServerType.getServerType(1L, TRUE);

    public static final ServerType APPSERVER = ServerType.getServerType(2L, TRUE);

    public static final ServerType REDIS = ServerType.getServerType(3L, TRUE);

    public static final ServerType HA = ServerType.getServerType(4L, TRUE);

    public static final ServerType DFS = ServerType.getServerType(5L, TRUE);

    private final long serverId;

    private ServerType(long serverId) {
        this.serverId = serverId;
    }

    public static ServerType getServerType(@Nonnull Long serverId) {
        return getServerType(serverId, FALSE);
    }

    private static ServerType getServerType(@Nonnull Long serverId, final boolean isLocal) {
        // Examples: 2 returns APPSERVER; an unregistered 7 throws; 25 is created, then cached.
        if (!SERVER_TYPES.contains(serverId) && !isLocal && serverId < 20) {
            throw new RuntimeException(serverId + " is not allowed to use.");
        }
        return SERVER_TYPES.getOrCreateInstance(serverId);
    }

    public long getServerId() {
        return serverId;
    }

}
