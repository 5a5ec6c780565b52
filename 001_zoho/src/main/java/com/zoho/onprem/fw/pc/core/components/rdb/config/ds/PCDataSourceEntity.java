/*
 * Extends the shared data source entity with its node mapping and routes persistence to the data
 * source entity manager. Lombok generates a getter for the mapping and a builder that carries over
 * the parent's builder fields. Cascading all operations means the mapping row is handled along
 * with this entity.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.config.ds;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DatasourceEntity;
import com.zoho.onprem.fw.pc.core.components.rdb.PCRdbAPI;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public class PCDataSourceEntity extends DatasourceEntity {

    /**
     * One-to-one join that matches this entity's DSID column with NodeDatasourceMap's DS_ID
     * column.
     */
    @Join(
            joinType = JoinType.ONE_TO_ONE,
            cascades = Cascade.ALL,
            joinTables = @JoinTable(
                    joinColumns = @JoinColumn(
                            localColumn = "DSID",
                            refColumn = "DS_ID"
                    ),
                    entityClass = NodeDatasourceMap.class
            )
    )
    private NodeDatasourceMap nodeDatasourceMap;

    /**
     * Passes the action the manager returned by the PCRdbAPI singleton, and any exception the
     * action throws reaches the caller unchanged.
     */
    protected void withEntityManager(@Nonnull ThrowableConsumer<EntityManager<Long, ? extends Entity<Long>>> action) throws Exception {
        action.accept(PCRdbAPI.INSTANCE().getDataSourceEntityManager());
    }
}
