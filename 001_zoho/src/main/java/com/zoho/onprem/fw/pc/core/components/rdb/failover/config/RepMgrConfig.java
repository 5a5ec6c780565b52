/*
 * Immutable value holding one repmgr node's identity, role, its own and its primary's connection
 * endpoint, the superuser name and the cluster type. Instances are made only through the nested
 * builder, because the constructor is package-private. The builder collects values through chained
 * setters and copies them all into a new RepMgrConfig on build.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.config;

import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;

public class RepMgrConfig {

    private Long nodeId;
    private String nodeName;
    private DBRole dbRole;
    private String host;
    private int port;
    private String primaryHost;
    private int primaryPort;
    private String superUser;
    private String clusterType;

    /**
     * Takes the nine values in the order build passes them. Swapping host and primaryHost, or port
     * and primaryPort, would still compile and silently mix the node and primary endpoints.
     */
    RepMgrConfig(Long nodeId, String nodeName, DBRole dbRole, String host, int port, String primaryHost, int primaryPort, String superUser, String clusterType) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.dbRole = dbRole;
        this.host = host;
        this.port = port;
        this.primaryHost = primaryHost;
        this.primaryPort = primaryPort;
        this.superUser = superUser;
        this.clusterType = clusterType;
    }

    public static RepMgrConfigBuilder builder() {
        return new RepMgrConfigBuilder();
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public DBRole getDbRole() {
        return dbRole;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPrimaryHost() {
        return primaryHost;
    }

    public int getPrimaryPort() {
        return primaryPort;
    }

    public String getSuperUser() {
        return superUser;
    }

    public String getClusterType() {
        return clusterType;
    }

    /**
     * Fluent builder in which every setter stores one value and returns this, so calls can be
     * chained in any order. A setter called twice keeps the last value.
     */
    public static class RepMgrConfigBuilder {
        /**
         * Fields that are never set stay null, and the int ports stay 0. For example, a builder
         * given only host "h" builds a config with port 0 and nodeId null.
         */
        private Long nodeId;
        private String nodeName;
        private DBRole dbRole;
        private String host;
        private int port;
        private String primaryHost;
        private int primaryPort;
        private String superUser;

        private String clusterType;

        /**
         * The constructor is package-private, so code outside this package gets a builder only
         * through RepMgrConfig.builder().
         */
        RepMgrConfigBuilder() {
        }

        public RepMgrConfig.RepMgrConfigBuilder nodeId(final Long nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public RepMgrConfig.RepMgrConfigBuilder nodeName(final String nodeName) {
            this.nodeName = nodeName;
            return this;
        }

        public RepMgrConfig.RepMgrConfigBuilder dbRole(final DBRole dbRole) {
            this.dbRole = dbRole;
            return this;
        }

        public RepMgrConfig.RepMgrConfigBuilder host(final String host) {
            this.host = host;
            return this;
        }

        public RepMgrConfig.RepMgrConfigBuilder port(final int port) {
            this.port = port;
            return this;
        }

        public RepMgrConfig.RepMgrConfigBuilder primaryHost(final String primaryHost) {
            this.primaryHost = primaryHost;
            return this;
        }

        public RepMgrConfig.RepMgrConfigBuilder primaryPort(final int primaryPort) {
            this.primaryPort = primaryPort;
            return this;
        }

        public RepMgrConfig.RepMgrConfigBuilder superUser(final String superUser) {
            this.superUser = superUser;
            return this;
        }

        public RepMgrConfig.RepMgrConfigBuilder clusterType(final String clusterType) {
            this.clusterType = clusterType;
            return this;
        }

        /**
         * Performs no validation and leaves the builder reusable. Calling it twice gives two
         * separate objects with equal values, and changing the builder later does not affect
         * configs already built.
         */
        public RepMgrConfig build() {
            return new RepMgrConfig(this.nodeId, this.nodeName, this.dbRole, this.host, this.port, this.primaryHost, this.primaryPort, this.superUser, clusterType);
        }

        /**
         * Lists all nine builder fields with their current values, which helps when logging a
         * partly filled builder.
         */
        public String toString() {
            return "RepMgrConfig.RepMgrConfigBuilder(nodeId=" + this.nodeId + ", nodeName=" + this.nodeName + ", dbRole=" + this.dbRole + ", host=" + this.host + ", port=" + this.port + ", primaryHost=" + this.primaryHost + ", primaryPort=" + this.primaryPort + ", superUser=" + this.superUser + ", clusterType=" + this.clusterType + ")";
        }
    }
}
