/*
 * Holds one row of the PCDBNodeDatasourceMapping table, tying a data source id (the DS_ID key) to
 * a node id and a database name. Objects are built only through the nested builder, which collects
 * the three values and passes them to the package-private constructor in build(). No setters
 * exist, so the fields keep the values given at build time.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.config.ds;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;

@Table(name = "PCDBNodeDatasourceMapping")
public class NodeDatasourceMap implements Entity<Long> {

    /**
     * The key is the data source id, and PCDataSourceEntity joins to it by matching its own DSID
     * column against this DS_ID.
     */
    @Id
    @Column(name = "DS_ID")
    private Long id;

    @Column(name = "NODE_ID")
    private Long nodeId;

    @Column(name = "DATABASE_NAME")
    private String databaseName;

    /**
     * Package-private, so code outside this package creates instances through builder().
     */
    NodeDatasourceMap(Long id, Long nodeId, String databaseName) {
        this.id = id;
        this.nodeId = nodeId;
        this.databaseName = databaseName;
    }

    public static NodeDatasourceMapBuilder builder() {
        return new NodeDatasourceMapBuilder();
    }

    @Override
    public Long getId() {
        return this.id;
    }

    public Long getNodeId() {
        return this.nodeId;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    public static class NodeDatasourceMapBuilder {
        private Long id;
        private Long nodeId;
        private String databaseName;

        NodeDatasourceMapBuilder() {
        }

        public NodeDatasourceMapBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public NodeDatasourceMapBuilder nodeId(Long nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public NodeDatasourceMapBuilder databaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        /**
         * No value is checked, so any field left unset is stored as null.
         */
        public NodeDatasourceMap build() {
            return new NodeDatasourceMap(this.id, this.nodeId, this.databaseName);
        }

        public String toString() {
            return "NodeDatasourceMap.NodeDatasourceMapBuilder(id=" + this.id + ", nodeId=" + this.nodeId + ", databaseName=" + this.databaseName + ")";
        }
    }
}
