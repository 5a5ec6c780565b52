package com.zoho.onprem.fw.entity.converter.join;

import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.JoinType;

import java.util.Collection;

import lombok.Builder;
import lombok.Getter;

/**
 * Container for the join params for a join column.
 */
@Builder
public final class JoinParams {

    // A collection of join tables involved in the join operation
    private final Collection<JoinTable> joinTables;

    // The name of the local table
    private final String localTable;

    // The type of join
    @Getter
    private final JoinType joinType;

    // An array of cascade actions for the join
    private final Cascade[] cascades;

    // Indicates whether the join column can contain null values
    @Getter
    private final boolean nullable;

    /**
     * These getters return the stored collection and array themselves, so changes made through
     * them change these params.
     */
    public Collection<JoinTable> getJoinTables() {
        return joinTables;
    }

    public String getLocalTable() {
        return localTable;
    }

    public Cascade[] getCascades() {
        return cascades;
    }
}
