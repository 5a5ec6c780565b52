package com.zoho.onprem.fw.entity.query;

import com.adventnet.ds.query.SortColumn;
import com.zoho.onprem.fw.entity.Entity;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An interface to order data
 *
 * @param <ID> The ID type of the entity
 * @param <E> The Entity Type
 */
public interface OrderByClause<ID, E extends Entity<ID>> extends OffsetClause<ID, E> {
  /**
   * Orders data in a specific order
   *
   * @return An object of type {@link OrderByClause}
   */
  @Nonnull
  OrderByClause<ID, E> orderBy(@Nonnull SortColumn sortColumn);

  /**
   * Each column is appended in list order, matching repeated single orderBy calls; an empty list
   * adds nothing.
   */
  @Nonnull
  OrderByClause<ID, E> orderBy(@Nonnull List<SortColumn> sortColumn);
}
