/*
 * Maps one row of the DataSource table, holding its name, adapter class and optional description,
 * together with the DBAdapterEntity row that has the same DSID. The name is the key under which
 * EntityManagerConfigFactory registers, reinitializes and destroys the datasource in
 * DataSourceManager.
 */
package com.zoho.onprem.fw.pc.core.components.admindb.ds;

import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.entity.base.OpenEntity;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Table(name = "DataSource")
@SuperBuilder
@Getter
public class DatasourceEntity extends OpenEntity<Long> {

    @Id
    @Column(name = "DSID")
    private Long id;

    /**
     * Changing this value on an update makes the update handler destroy the datasource under the
     * old name and register it again under the new one.
     */
    @Column(name = "DSNAME")
    private String dsName;

    @Column(name = "ADAPTERCLASS")
    private String adapterClass;

    @Column(name = "DESCRIPTION")
    @Nullable
    private String description;

    /**
     * One-to-one link to the adapter row whose DSID equals this row's DSID, declared with
     * Cascade.ALL.
     */
    @Join(joinType = JoinType.ONE_TO_ONE, cascades = Cascade.ALL, joinTables = @JoinTable(joinColumns = @JoinColumn(localColumn = "DSID", refColumn = "DSID"), entityClass = DBAdapterEntity.class))
    private DBAdapterEntity adapterEntity;

    @Override
    public Long getId() {
        return id;
    }
}
