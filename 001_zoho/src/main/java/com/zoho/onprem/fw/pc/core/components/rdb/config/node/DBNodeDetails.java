/*
 * Holds the PCDBNodeDetails row for one database node, keyed by the same NODE_ID that DBNode joins
 * on. The type and role are stored as integer codes. getRole decodes the role through DBRole,
 * while the raw type code is package-private so that DBNode.getDBType can turn it into a
 * DatabaseType. Instances come from the nested builder, which passes all five values to the
 * package-private constructor.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.config.node;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

@Table(name = "PCDBNodeDetails")
public class DBNodeDetails implements Entity<Long> {

    /**
     * The key is the owning node's id, serialised under nodeId.
     */
    @JsonKey(key = "nodeId")
    @Id
    @Column(name = "NODE_ID")
    private Long id;

    /**
     * Decoded by DatabaseType.getDBType, where 1 is POSTGRES and every other code is MYSQL.
     */
    @JsonKey(key = "dbType")
    @Column(name = "DB_TYPE")
    private Integer dbType;

    /**
     * Only 1 (PRIMARY) and 2 (SECONDARY) decode, and any other code makes getRole throw.
     */
    @JsonKey(key = "dbRole")
    @Column(name = "DB_ROLE")
    private Integer dbRole;

    @JsonKey(key = "dbName")
    @Column(name = "DB_NAME")
    private String dbName;

    @JsonKey(key = "dbPath")
    @Column(name = "DB_PATH")
    private String dbPath;

    /**
     * Unboxes the stored code, so a null role throws NullPointerException. A code of 2, for
     * example, returns SECONDARY.
     */
    public DBRole getRole() {
        return DBRole.getDBRole(this.dbRole);
    }

    DBNodeDetails(Long id, Integer dbType, Integer dbRole, String dbName, String dbPath) {
        this.id = id;
        this.dbType = dbType;
        this.dbRole = dbRole;
        this.dbName = dbName;
        this.dbPath = dbPath;
    }

    public static DBNodeDetailsBuilder builder() {
        return new DBNodeDetailsBuilder();
    }

    public String getDbName() {
        return this.dbName;
    }

    public String getDbPath() {
        return this.dbPath;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    /**
     * Package-private so that code outside this package reads the type only as a DatabaseType
     * through DBNode.getDBType.
     */
    Integer getDbType() {
        return this.dbType;
    }

    public static class DBNodeDetailsBuilder {
        private Long id;
        private Integer dbType;
        private Integer dbRole;
        private String dbName;
        private String dbPath;

        DBNodeDetailsBuilder() {
        }

        public DBNodeDetailsBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public DBNodeDetailsBuilder dbType(Integer dbType) {
            this.dbType = dbType;
            return this;
        }

        public DBNodeDetailsBuilder dbRole(Integer dbRole) {
            this.dbRole = dbRole;
            return this;
        }

        public DBNodeDetailsBuilder dbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DBNodeDetailsBuilder dbPath(String dbPath) {
            this.dbPath = dbPath;
            return this;
        }

        /**
         * Nothing is validated here, so bad role or type codes only show up when they are decoded.
         */
        public DBNodeDetails build() {
            return new DBNodeDetails(this.id, this.dbType, this.dbRole, this.dbName, this.dbPath);
        }

        public String toString() {
            return "DBNodeDetails.DBNodeDetailsBuilder(id=" + this.id + ", dbType=" + this.dbType + ", dbRole=" + this.dbRole + ", dbName=" + this.dbName + ", dbPath=" + this.dbPath + ")";
        }
    }
}
