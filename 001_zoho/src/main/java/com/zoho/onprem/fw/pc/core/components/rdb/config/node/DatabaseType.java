/*
 * Lists the supported database engines, each with the numeric id stored in DB_TYPE and its JDBC
 * driver class name. The id is decoded leniently, so an unknown code never throws here.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.config.node;

public enum DatabaseType {
    POSTGRES(1,"org.postgresql.Driver"),
    MYSQL(2,"com.mysql.cj.jdbc.Driver");

    private final int typeId;
    private final String driverName;

    DatabaseType(int typeId, String driverName) {
        this.typeId = typeId;
        this.driverName = driverName;
    }

    // Any id other than POSTGRES's falls back to MYSQL
    public static DatabaseType getDBType(int typeId){
        if(typeId == 1) return POSTGRES;
        return MYSQL;
    }

    public int getTypeId() {
        return this.typeId;
    }

    public String getDriverName() {
        return this.driverName;
    }
}
