package com.zoho.onprem.fw.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.CommonTableExpression;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Utility for building SelectQuery from EntityQueryOptions using a deterministic
 * root-first pagination strategy:
 * <ol>
 *   <li>Phase 1 (IDs): Build a query that joins only root + needed tables to produce the
 *       primary keys for the root entity after applying joins, criteria and ORDER BY/LIMIT/OFFSET. This query
 *       projects and sorts only on the root table.</li>
 *   <li>Phase 2 (Hydration): Re-join the paged ID set (CTE or derived table) back to the full query to
 *       project all columns and apply any remaining joins and sorts.</li>
 * </ol>
 */
class EntityQueryUtil {

    /**
     * Builds a {@link SelectQuery} given a base entity, query options and a base query supplier,
     * applying the two-phase paging strategy when needed.
     */
    public static SelectQuery buildSelectQuery(@Nonnull Class<?> entityClass,
                                               @Nonnull EntityQueryOptions queryOptions,
                                               @Nonnull ThrowableSupplier<SelectQuery> baseQuerySupplier) throws Exception {
        // Defaults to STRICT join selection for the IDs phase and a derived-table join for phase
        // 2.
        return buildSelectQuery(entityClass, queryOptions, baseQuerySupplier, JoinSelectionPolicy.STRICT, PagingStrategy.DERIVED_JOIN);
    }

    public static SelectQuery buildSelectQuery(@Nonnull Class<?> entityClass,
                                               @Nonnull EntityQueryOptions queryOptions,
                                               @Nonnull ThrowableSupplier<SelectQuery> baseQuerySupplier,
                                               @Nonnull JoinSelectionPolicy joinPolicy,
                                               @Nonnull PagingStrategy pagingStrategy) throws Exception {
        // When both values are null no pagination is applied. When either is set, the other is
        // filled in by sanitizeOffset or sanitizeLimit.
        Integer startIndex = queryOptions.getStartIndex();
        Integer maxResults = queryOptions.getMaxResults();

        // Use Supplier to fetch base query lazily
        SelectQuery baseQuery = baseQuerySupplier.get();

        // If no pagination, fast-path: return original with joins & criteria & sort (nullsafe)
        if (!shouldApplyPagination(startIndex, maxResults)) {
            return buildNormalQuery(queryOptions, baseQuery);
        }

        final int safeOffset = sanitizeOffset(startIndex);
        final int safeLimit = sanitizeLimit(maxResults);

        // Without joins each root row appears once, so one range on the full query counts entities
        // directly. With joins, rows can multiply, so the range moves into a separate IDs query.
        boolean hasJoins = !baseQuery.getJoins().isEmpty() || !queryOptions.getJoins().isEmpty();
        if (!hasJoins) {
            // No joins → keep original full query (joins+criteria+sort) and apply a single range
            SelectQuery finalQuery = buildNormalQuery(queryOptions, baseQuery);
            finalQuery.setRange(new Range(safeOffset, safeLimit));
            return finalQuery;
        }

        RootMeta rootMeta = resolveRootMeta(entityClass);
        OrderingContext ordering = determineOrderingContext(queryOptions.getSortColumns(), rootMeta.rootTable);
        
        // Base-query joins come first, then option joins. Both sets are candidates for the IDs
        // phase.
        List<Join> allJoins = new ArrayList<>(baseQuery.getJoins());
        allJoins.addAll(queryOptions.getJoins());
        List<Join> idPhaseJoins = selectJoinsForIdsPhase(joinPolicy, allJoins,
                queryOptions.getCriteria(),
                ordering.initialCanPushUserOrder,
                ordering.userSortColumns);

        SelectQuery idsQuery = buildIdsPhaseQuery(queryOptions.getCriteria(), safeOffset, safeLimit, rootMeta,
                ordering, idPhaseJoins);

        // Only the option joins are passed, because the base query already holds its own joins.
        SelectQuery fullQuery = buildFullPhaseQuery(baseQuery, queryOptions.getJoins(), ordering, rootMeta, idsQuery, pagingStrategy);
        NullSafeExecutor.acceptIfPresent(queryOptions.getCriteria(), fullQuery::setCriteria);
        return fullQuery;
    }

    // Builds query without pagination
    private static SelectQuery buildNormalQuery(EntityQueryOptions queryOptions, SelectQuery baseQuery) {
        // Mutates and returns the supplied base query rather than a copy. Option joins and sorts
        // are appended after any already present, and a non-null criteria replaces the base
        // criteria.
        queryOptions.getJoins().forEach(baseQuery::addJoin);
        NullSafeExecutor.acceptIfPresent(queryOptions.getCriteria(), baseQuery::setCriteria);
        queryOptions.getSortColumns().forEach(baseQuery::addSortColumn);
        return baseQuery;
    }

    /**
     * Resolve join list for the IDs phase based on a chosen policy.
     */
    private static List<Join> selectJoinsForIdsPhase(
        JoinSelectionPolicy policy,
        List<Join> joins,
        Criteria criteria,
        boolean initialCanPushUserOrder,
        List<SortColumn> userSortColumns) {
    if (joins == null || joins.isEmpty()) return List.of();
    return switch (policy) {
        // Returns the caller's list itself, not a filtered copy.
        case ALL -> joins;
        case INNER_ONLY -> {
            List<Join> inner = new ArrayList<>();
            for (Join j : joins) {
                if (isInnerJoin(j)) inner.add(j);
            }
            yield inner;
        }
        case STRICT -> filterJoinsForIdsPhase(joins, criteria, initialCanPushUserOrder, userSortColumns);
    };
    }

    // === Helper methods for readability and reuse ===
    private static boolean shouldApplyPagination(Integer offset, Integer limit) {
        return offset != null || limit != null;
    }

    private static int sanitizeOffset(Integer offset) {
        // A negative offset clamps to 0, e.g. -5 gives 0.
        return offset == null ? 0 : Math.max(0, offset);
    }

    private static int sanitizeLimit(Integer limit) {
        // A null limit becomes Integer.MAX_VALUE, so an offset-only request reads to the end. A
        // negative limit clamps to 0.
        return limit == null ? Integer.MAX_VALUE : Math.max(0, limit);
    }

    private static RootMeta resolveRootMeta(Class<?> entityClass) throws Exception {
        String rootTable = ConverterUtils.getTableName(entityClass);
        Table root = Table.getTable(rootTable);
        Set<String> idColumns = ConverterUtils.extractIdColumnNames(entityClass);
        return new RootMeta(rootTable, root, idColumns);
    }

    private static OrderingContext determineOrderingContext(List<SortColumn> sortColumns, String rootTable) {
        List<SortColumn> rootOnlySorts = sortColumns.stream()
                .filter(sc -> isRootTableColumn(sc, rootTable))
                .collect(Collectors.toList());
        // User order is pushed only if there is at least one sort and every sort column's alias
        // equals the root table name. An empty sort list falls back to id order.
        boolean initialCanPushUserOrder = !sortColumns.isEmpty() && sortColumns.size() == rootOnlySorts.size();
        return new OrderingContext(sortColumns, rootOnlySorts, initialCanPushUserOrder);
    }

    private static SelectQuery buildIdsPhaseQuery(Criteria criteria, int safeOffset, int safeLimit,
                                                  RootMeta rootMeta, OrderingContext ordering,
                                                  List<Join> idPhaseJoins) {
        SelectQuery idsQuery = new SelectQueryImpl(rootMeta.root);
        // DISTINCT is needed because joined rows can repeat a root id, which would shrink the
        // page.
        idsQuery.setDistinct(true);
        for (String idCol : rootMeta.idColumns) {
            idsQuery.addSelectColumn(Column.getColumn(rootMeta.rootTable, idCol));
        }
        for (Join j : idPhaseJoins) {
            idsQuery.addJoin(j);
        }
        if (criteria != null) idsQuery.setCriteria(criteria);

        // ORDER BY: prefer user root-only sorts if they can be pushed; else fallback to id ASC
        if (ordering.initialCanPushUserOrder) {
            for (SortColumn sc : ordering.rootOnlySorts) {
                idsQuery.addSortColumn(sc);
                // DISTINCT requires ORDER BY columns to appear in the select list.
                if (!rootMeta.idColumns.contains(sc.getColumn().getColumnName())) {
                    idsQuery.addSelectColumn(sc.getColumn());
                }
            }
        } else {
            // Falling back to id ascending gives the range a stable order across pages. Column
            // order follows the id set's iteration order.
            for (String idCol : rootMeta.idColumns) {
                idsQuery.addSortColumn(new SortColumn(Column.getColumn(rootMeta.rootTable, idCol), true));
            }
        }

        // In the joined path the range is set only here. The final query itself is never ranged.
        idsQuery.setRange(new Range(safeOffset, safeLimit));
        return idsQuery;
    }



    private static SelectQuery buildFullPhaseQuery(SelectQuery fullQuery,
            List<Join> allJoins, OrderingContext ordering, RootMeta rootMeta, SelectQuery idsQuery, PagingStrategy paginationStrategy) {

        // 1) Create the CTE or derived table holding the paged ids
        Table referencedTable = createCteOrDerivedTable(paginationStrategy, rootMeta, idsQuery, fullQuery);

// 2) Ensure all requested joins are present (avoid duplicates)
        Set<Join> existingJoins = new HashSet<>(fullQuery.getJoins());
            // Duplicates are detected through Join equality, so a join already on the query is not
            // added twice.
            for (Join j : allJoins) {
                if (!existingJoins.contains(j)) {
                    fullQuery.addJoin(j);
                }
            }

        // 3) Join base table to ids table on all id columns
        Criteria joinCriteria = null;
        // Composite ids are matched by AND-ing one equality per id column. Ids table columns are
        // referenced through its alias.
        for (String idCol : rootMeta.idColumns) {
            Criteria eq = new Criteria(
                    Column.getColumn(rootMeta.rootTable, idCol),
                    Column.getColumn(referencedTable.getTableAlias(), idCol),
                    QueryConstants.EQUAL);
            joinCriteria = (joinCriteria == null) ? eq : joinCriteria.and(eq);
        }
        // An INNER join keeps only root rows whose ids are in the paged set.
        Join join = new Join(Table.getTable(rootMeta.rootTable), referencedTable, joinCriteria, Join.INNER_JOIN);
        fullQuery.addJoin(join);

        // 4) Apply the user sort columns: phase 1 only chose which ids are on the page, and the
        // join does not keep the derived table's order
        for (SortColumn sc : ordering.userSortColumns) {
            fullQuery.addSortColumn(sc);
        }

        return fullQuery;
    }

    private static Table createCteOrDerivedTable(PagingStrategy pagingStrategy,
                                               RootMeta rootMeta,
                                               SelectQuery idsQuery,
                                               SelectQuery fullQuery) {
        if (pagingStrategy == PagingStrategy.CTE) {
            // For root table ORDERS the CTE is named ORDERS_page_ids. It is registered on the full
            // query immediately.
            String cteName = rootMeta.rootTable + "_page_ids";
            CommonTableExpression cte = new CommonTableExpression(cteName, List.of(), idsQuery, false);
            fullQuery.addCTEs(List.of(cte));
            return cte;
        } else {
            // For root table ORDERS the alias is ORDERS_page_ids_subq. The derived table reaches
            // the query only through the join built in step 3.
            String subqueryAlias = rootMeta.rootTable + "_page_ids_subq";
            return new DerivedTable(subqueryAlias, idsQuery);
        }
    }

    /**
     * Filter joins for phase-1 (IDs).
     * Policy:
     *  - Keep INNER JOINs (default policy)
     *  - Keep LEFT JOIN if base/joined table referenced in Criteria
     *  - Keep LEFT JOIN if a user root-only sort will be pushed and references that table
     */
    private static List<Join> filterJoinsForIdsPhase(List<Join> joins,
            Criteria criteria,
            boolean initialCanPushUserOrder,
            List<SortColumn> userSortColumns) {
        if (joins == null || joins.isEmpty()) return List.of();
        List<Join> selected = new ArrayList<>();

        Set<String> criteriaTables = extractTableTokensFromCriteria(criteria);
        Set<String> sortTableNames = new HashSet<>();
        // Pushed sorts are all on the root table, so this set holds at most the root table alias.
        if (initialCanPushUserOrder) {
            for (SortColumn sc : userSortColumns) {
                Column col = sc.getColumn();
                if (col != null) {
                    String tn = col.getTableAlias();
                    if (tn != null) sortTableNames.add(tn);
                }
            }
        }

        // Walk backwards so a join is kept when a later selected join starts from its table.
        Set<String> neededTables = new HashSet<>();
        for (int i = joins.size() - 1; i >= 0; i--) {
            Join j = joins.get(i);
            // Work with aliases consistently
            boolean isInner = isInnerJoin(j);
            String base = j.getBaseTableAlias();
            String joined = j.getReferencedTableAlias();

            // Matching is by alias on either side of the join against the tokens parsed from the
            // criteria text.
            boolean criteriaMentions = (base != null && criteriaTables.contains(base)) ||
                    (joined != null && criteriaTables.contains(joined));

            boolean neededForSort = initialCanPushUserOrder &&
                    ((base != null && sortTableNames.contains(base)) ||
                            (joined != null && sortTableNames.contains(joined)));

            boolean neededByLaterJoin = joined != null && neededTables.contains(joined);

            // Decision:
            // - INNER always included
            // - LEFT included only if used by criteria, required by sort or by a selected join
            if (isInner || criteriaMentions || neededForSort || neededByLaterJoin) {
                selected.add(0, j);
                if (base != null) neededTables.add(base);
            }
        }
        return selected;
    }

    /**
     * Parses table tokens from the Criteria string representation heuristically.
     * Expected forms like: table.column OP value/column
     */
    private static Set<String> extractTableTokensFromCriteria(Criteria criteria) {
        if (criteria == null) return Set.of();
        String crit = criteria.toString();
        if (crit == null || crit.isEmpty()) return Set.of();
        Set<String> tokens = new HashSet<>();
        // very simple heuristic: split into identifier tokens and keep the part before the first dot
        // e.g., MAIN_TABLE.ID or TPROFILE.PROFILE_ID
        String[] parts = crit.split("[^A-Za-z0-9_$.]+");
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            int dotIdx = p.indexOf('.');
            // A token starting with a dot has dotIdx 0 and is kept whole.
            if (dotIdx > 0) tokens.add(p.substring(0, dotIdx));
            else tokens.add(p); // tokens without a dot are kept whole
        }
        return tokens; // may contain table/alias names
    }

    private static boolean isInnerJoin(Join join) {
        // Any join type other than INNER is handled as a non-inner join by STRICT and INNER_ONLY.
        int type = join.getJoinType();
        return type == Join.INNER_JOIN;
    }

    private static boolean isRootTableColumn(SortColumn sc, String rootTable) {
        if (sc == null) return false;
        Column column = sc.getColumn();
        if (column == null) return false;
        String tableName = column.getTableAlias();
        // The column's alias must equal the root table name exactly. A root column referenced
        // under another alias counts as non-root and blocks pushing.
        return rootTable.equals(tableName);
    }

    /**
     * Policy for choosing which joins participate in Phase 1 (IDs) query when paginating.
     */
    public enum JoinSelectionPolicy {
    /** STRICT: INNER joins always, LEFT only when referenced in criteria or needed for sorting. */
    STRICT,
    /** ALL: include all joins in Phase 1. */
    ALL,
    /** INNER_ONLY: include only INNER joins in Phase 1. */
    INNER_ONLY
    }

    /**
     * Phase 2 strategy for re-joining the paged IDs.
     */
    public enum PagingStrategy {
        /** Use a Common Table Expression (WITH ...) to express the ids subset. */
        CTE,
        /** Use a derived table (subquery) in the INNER JOIN. */
        DERIVED_JOIN
    }

    private EntityQueryUtil() {
    }

    private static final class RootMeta {
        private final String rootTable;
        private final Table root;
        private final Set<String> idColumns;

        private RootMeta(String rootTable, Table root, Set<String> idColumns) {
            this.rootTable = rootTable;
            this.root = root;
            this.idColumns = idColumns;
        }
    }

    private static final class OrderingContext {
        private final List<SortColumn> userSortColumns;
        private final List<SortColumn> rootOnlySorts;
        private final boolean initialCanPushUserOrder;

        private OrderingContext(List<SortColumn> userSortColumns, List<SortColumn> rootOnlySorts, boolean initialCanPushUserOrder) {
            this.userSortColumns = userSortColumns;
            this.rootOnlySorts = rootOnlySorts;
            this.initialCanPushUserOrder = initialCanPushUserOrder;
        }
    }
}
