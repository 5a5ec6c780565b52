/*
 * A fluent query builder that gathers joins, criteria, sort columns, offset and limit into one
 * EntityQueryOptions builder, then hands the built options to the EntityRetriever it wraps. Each
 * clause method changes the shared builder and returns this, typed as the next interface in the
 * chain (join, criteria, orderBy, offset, limit, executor), so the types steer the call order. A
 * terminal call builds the options, then either streams the matching entities or passes them to a
 * consumer in batches. Clauses pile up on the same instance and are never reset.
 */
package com.zoho.onprem.fw.entity.query;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityQueryOptions;
import com.zoho.onprem.fw.entity.bulk.BulkReadOptions;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.functions.ThrowableConsumer;

import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

final class ModelQueryImpl<ID, E extends Entity<ID>> implements ModelQuery<ID, E> {

  @Nonnull
  static <ID, E extends Entity<ID>> ModelQuery<ID, E> create(@Nonnull EntityRetriever<ID, E> entityRetriever) {
    return new ModelQueryImpl<>(entityRetriever);
  }

  private final EntityRetriever<ID, E> entityRetriever;
  /**
   * Shared by every clause method and read again by each terminal call, so a second stream() or
   * readBatch() on the same instance sees every clause added so far.
   */
  private final EntityQueryOptions.EntityQueryOptionsBuilder builder = EntityQueryOptions.builder();

  ModelQueryImpl(EntityRetriever<ID, E> entityRetriever) {
    this.entityRetriever = entityRetriever;
  }

  @Override
  @Nonnull
  public JoinClause<ID, E> join(@Nonnull Join join) {
    this.builder.addJoin(join);
    return this;
  }

  @Override
  @Nonnull
  public JoinClause<ID, E> joins(@Nonnull List<Join> join) {
    join.forEach(this.builder::addJoin);
    return this;
  }

  @Override
  @Nonnull
  public OrderByClause<ID, E> criteria(@Nonnull Criteria criteria) {
    this.builder.criteria(criteria);
    return this;
  }

  @Override
  @Nonnull
  public OrderByClause<ID, E> orderBy(@Nonnull SortColumn sortColumn) {
    this.builder.addSortColumn(sortColumn);
    return this;
  }

  @Override
  @Nonnull
  public OrderByClause<ID, E> orderBy(@Nonnull List<SortColumn> sortColumns) {
    sortColumns.forEach(this.builder::addSortColumn);
    return this;
  }

  @Override
  @Nonnull
  public LimitClause<ID, E> offset(int offset) {
    // The offset becomes the start index of the result set.
    this.builder.startIndex(offset);
    return this;
  }

  @Override
  @Nonnull
  public ModelQuery<ID, E> limit(int limit) {
    // The limit becomes maxResults, which the guard in stream() checks.
    this.builder.maxResults(limit);
    return this;
  }

  @Nonnull
  @Override
  public Stream<E> stream() throws Exception {
    EntityQueryOptions entityQueryOptions = builder.build();
    // Rejects unbounded reads: with no criteria, limit(100) passes, but no limit or
    // limit(Integer.MAX_VALUE) throws. fetch() goes through stream(), so the same rule applies to
    // it.
    if (entityQueryOptions.getCriteria() == null && (entityQueryOptions.getMaxResults() == null || entityQueryOptions.getMaxResults() == Integer.MAX_VALUE)) {
      throw EntityErrorCodes.ENTITY_INSUFFICIENT_QUERY_PARAMETERS.getError("Either criteria or maxResults must be set before fetching results.");
    }
    return entityRetriever.stream(entityQueryOptions);
  }

  @Override
  public void readBatch(int batchSize, @Nonnull ThrowableConsumer<E> consumer) throws Exception {
    // Unlike stream(), this path has no criteria or limit check; the batch size (500 through the
    // single-argument overload) is passed on unchanged.
    EntityQueryOptions queryOptions = builder.build();
    BulkReadOptions bulkReadOptions = BulkReadOptions.builder().batchSize(batchSize).entityQueryOptions(queryOptions).build();
    entityRetriever.readBatch(bulkReadOptions, consumer);
  }

}
