package com.zoho.onprem.fw.entity;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.Singular;
import lombok.SneakyThrows;

/**
 * Represents the options containing all necessary parts for entity querying.
 *
 * <p>This class encapsulates the following key components for building and filtering queries:</p>
 *
 * <ul>
 *     <li><b>{@link Join}:</b>Defines how multiple tables should be joined.</li>
 *     <li><b>{@link Criteria}:</b>Defines filtering logic using Column Object.</li>
 *     <li><b>{@link SortColumn}:</b>Defines sort columns with order direction.</li>
 *     <li><b>{@code startIndex}:</b>Defines starting index for pagination.</li>
 *     <li><b>{@code maxResults}:</b>Defines maximum number of records to be retrieved.</li>
 * </ul>
 */
@Builder(builderClassName = "EntityQueryOptionsBuilder")
public final class EntityQueryOptions implements Cloneable {

    /**
     * The builder adds joins one at a time through addJoin. A builder with no joins yields an
     * empty list, which EntityQueryUtil iterates without a null check.
     */
    @Getter
    @Setter
    @Singular(value = "addJoin", ignoreNullCollections = true)
    private List<Join> joins;

    @Getter
    @Setter
    private Criteria criteria;

    @Getter
    @Setter
    @Singular(value = "addSortColumn", ignoreNullCollections = true)
    private List<SortColumn> sortColumns;

    /**
     * Null means no offset. When this and maxResults are both null, queries are built without
     * pagination.
     */
    @Getter
    @Setter
    @Builder.Default
    private Integer startIndex = null;

    @Getter
    @Setter
    @Builder.Default
    private Integer maxResults = null;

    /**
     * The copy is shallow. Join and sort lists and the criteria object are shared with the
     * original.
     */
    @Override
    @SneakyThrows
    public EntityQueryOptions clone() {
        return (EntityQueryOptions) super.clone();
    }
}
