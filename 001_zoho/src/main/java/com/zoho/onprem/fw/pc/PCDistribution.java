/*
 * Declares the contract for asking where this node stands in a distributed deployment: its node,
 * leader, deploy and server ids, its registration, deletion, cache and leader flags, its gRPC
 * port, the current node of type E, the primary database node and an optional Redis node. It also
 * lets callers change distribution config values, locally or for a named app. Two static helpers
 * read the host environment, the running OS and the server home directory.
 */
package com.zoho.onprem.fw.pc;

import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.redis.config.node.RedisNode;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;

public interface PCDistribution<E extends PCDefaultNode> {
    public Long getNodeId();

    public Long getLeaderId();

    public Long getDeployId();

    public Boolean isDistributed();

    public Boolean isRegistered();

    public Boolean isAutoRegister();

    public Boolean isNodeDeleted();

    public Integer getGRPCPort();

    public Boolean isCacheNode();

    public Boolean isLeaderNode();

    public E getCurrentNode();

    public Long getServerId();

    public DBNode getPrimaryDBNode();

    /**
     * Optional, so a deployment may have no default Redis node and callers must handle the empty
     * case.
     */
    public Optional<RedisNode> getDefaultRedisNode();

    public void updateDistributionConfig(String key, String value) throws Exception;

    void updateGlobalDistributionConfigIn(String appName, String key, String value) throws Exception;

    public ServerType getServerType();

    /**
     * Checks Windows first, then Linux, then macOS; any other OS maps to the UNKNOWN type code.
     */
    static Integer getOSType() {
        return SystemUtils.IS_OS_WINDOWS ? ServerEntity.osType.WINDOWS.getType() :
                SystemUtils.IS_OS_LINUX ? ServerEntity.osType.LINUX.getType() :
                        SystemUtils.IS_OS_MAC ? ServerEntity.osType.MAC.getType() :
                                ServerEntity.osType.UNKNOWN.getType();
    }

    /**
     * Reads server.home on every call, so the property must be set before this is used.
     */
    static Path getServerHome() {
        return Paths.get(System.getProperty("server.home"));
    }
}
