/*
 * Maps one row of the DBAdapter table to the connection settings of a single datasource: SQL
 * generator, driver, URL, credentials, an optional isolation level and optional pool bounds. Its
 * key is the DSID column, the same column DatasourceEntity joins on. Lombok generates the builder,
 * the accessors and a package-private all-args constructor.
 */
package com.zoho.onprem.fw.pc.core.components.admindb.ds;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Table(name = "DBAdapter")
@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class DBAdapterEntity implements Entity<Long> {

    @Id
    @Column(name = "DSID")
    private Long id;

    @Column(name = "SQLGENERATOR")
    private String sqlGenerator;

    @Column(name = "DRIVERNAME")
    private String driverName;

    @Column(name = "URL")
    private String url;

    @Column(name = "USERNAME")
    private String username;

    @Column(name = "PASSWORD")
    private String password;

    @Column(name = "TRANSACTION_LEVEL")
    @Nullable
    private String transactionLevel;

    /**
     * Nullable pool bounds; when null, addDatasource leaves the minsize and maxsize properties
     * unset instead of passing a value.
     */
    @Column(name = "MIN_CONN_COUNT")
    @Nullable
    private Integer minConCount;

    @Column(name = "MAX_CONN_COUNT")
    @Nullable
    private Integer maxConCount;


    @Override
    public Long getId() {
        return id;
    }
}
