package com.zoho.onprem.fw.entity.query;

import com.zoho.onprem.fw.entity.Entity;

import javax.annotation.Nonnull;

/**
 * An interface to provide a query operation on an entity object.
 *
 * @param <ID> The ID type of the entity
 * @param <E> The Entity Type
 */
public interface ModelQuery<ID, E extends Entity<ID>> extends JoinClause<ID, E> {

  /**
   * Each call wraps the retriever in a new query with its own options builder, so separate queries
   * never share state.
   */
  @Nonnull
  static <ID, E extends Entity<ID>> ModelQuery<ID, E> createInstance(@Nonnull EntityRetriever<ID, E> entityRetriever) {
    return ModelQueryImpl.create(entityRetriever);
  }
}
