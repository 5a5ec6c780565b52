/*
 * Exercises non-cacheable entity managers for services, data sources, nodes and Redis node pool
 * maps against the shared PostgreSQL. The tests cover adds whose generated ids reach child rows,
 * reads by id, by criteria and by paged query options, counts, updates that replace one-to-many
 * children, deletes that take child rows along, query-driven bulk update and delete with a handler
 * hook, and windowed bulk reads. Both static managers are built once in start, after persistence
 * is up. Each test prefixes its rows with its own token and filters on that prefix, because other
 * runs leave rows in the same tables.
 */
package com.zoho.onprem.fw.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.zoho.onprem.fw.entity.bulk.BulkReadOptions;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DBAdapterEntity;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DatasourceEntity;
import com.zoho.onprem.fw.pc.core.components.redis.config.pool.RedisNodeEntity;
import com.zoho.onprem.fw.pc.core.components.redis.config.pool.RedisNodePoolMapEntity;
import com.zoho.onprem.fw.pc.core.service.ServiceEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The entity managers' reads and writes on the program's entity classes, against PostgreSQL. */
class EntityManagerTest {

  /**
   * Built from the entity class alone, with the factory's default configuration.
   */
  private static EntityManager<Long, ServiceEntity> services;
  /**
   * Built from an explicit configuration that names the data source and database the rows go to.
   */
  private static EntityManager<Long, DatasourceEntity> dataSources;

  @BeforeAll
  static void start() throws Exception {
    // Persistence is initialised before the factory creates any manager.
    EntityTestSupport.start();
    services = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(ServiceEntity.class);
    // as the platform's managers run: in the data source "default", database "public"
    dataSources = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(EntityManagerConfig.<Long, DatasourceEntity>builder()
        .entityClass(DatasourceEntity.class).dbConfigSupplier(() -> DatabaseConfig.create("default", "public")).build());
  }

  private static ServiceEntity service(String name, long order) {
    // The class name is derived from the service name; order sets the value the sorting and bulk
    // tests rely on.
    return ServiceEntity.builder().serviceName(name).className("com.example." + name).order(order).isEnabled(true).build();
  }

  private static DatasourceEntity dataSource(String name, String url) {
    // Each data source carries one adapter child row, which update and delete tests check
    // alongside the parent.
    return DatasourceEntity.builder().dsName(name).adapterClass("org.example.Adapter").description("test " + name)
        .adapterEntity(DBAdapterEntity.builder().url(url).username("app").driverName("org.postgresql.Driver").maxConCount(4).build())
        .build();
  }

  private static Criteria named(String table, String column, String prefix) {
    // A STARTS_WITH match on the token, so a test only sees its own rows: prefix t matches t + "b"
    // but not another run's names.
    return new Criteria(Column.getColumn(table, column), prefix, QueryConstants.STARTS_WITH);
  }

  @Test
  void addAndAddAllReturnGeneratedIdsAlsoToChildRows() throws Exception {
    String t = EntityTestSupport.token();
    Long id = services.add(service(t + "a", 1));
    // addAll returns one id per entity, distinct from the id add returned before.
    Set<Long> ids = services.addAll(List.of(service(t + "b", 2), service(t + "c", 3)));
    assertEquals(2, ids.size());
    assertFalse(ids.contains(id));
    // The smaller of the two ids is expected to belong to t + "b", the first in the list, so the
    // ids are generated in list order.
    assertEquals(t + "b", services.getOrThrow(ids.stream().min(Long::compare).get()).getServiceName());

    // a node with its connection details and their credential: the node's generated id reaches both child rows
    EntityManager<Long, PCNode> nodes = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(PCNode.class);
    // One add writes three rows: the node, its connection details and their credential.
    Long nodeId = nodes.add(PCNode.builder().nodeName(t).serverTypeId(3L).isEnabled(true)
        .nodeConnDetails(NodeConnectionDetails.builder().port(6379).secureConnection(false)
            .nodeCredential(NodeCredential.builder().username("u" + t).password("p").build()).build())
        .build());
    PCNode node = nodes.getOrThrow(nodeId);
    // Both child rows are keyed by the parent node's id rather than ids of their own.
    assertEquals(nodeId, node.getNodeConnDetails().getId());
    assertEquals(nodeId, node.getNodeConnDetails().getNodeCredential().getId());
    assertEquals("u" + t, node.getNodeConnDetails().getNodeCredential().getUsername());
    assertEquals(6379, node.getNodeConnDetails().getPort());
    // Removes the node so the shared table keeps no row from this test.
    nodes.delete(nodeId);
  }

  @Test
  void getsByIdAndByCriteriaWithPaging() throws Exception {
    String t = EntityTestSupport.token();
    Set<Long> ids = services.addAll(List.of(service(t + "1", 1), service(t + "2", 2)));
    assertEquals(2, services.getAll(ids).size());
    // The set's iteration order is not fixed, so any one of the two ids serves here.
    Long first = ids.iterator().next();
    assertEquals(first, services.get(first).orElseThrow().getId());
    assertEquals(t + "2", services.getOrThrowByCriteria(new Criteria(Column.getColumn("PCService", "SERVICE_NAME"), t + "2",
        QueryConstants.EQUAL)).getServiceName());
    // No row starts with t + "9", so getByCriteria returns an empty Optional instead of throwing.
    assertTrue(services.getByCriteria(named("PCService", "SERVICE_NAME", t + "9")).isEmpty());
    // a harmless mistake: an id that is not there
    EntityException missing = assertThrows(EntityException.class, () -> services.getOrThrow(-1L));
    // The error code tells a missing id apart from other entity failures.
    assertSame(EntityErrorCodes.ENTITY_IS_NOT_PRESENT.getErrorCode(), missing.getErrorCode());

    // pages of an entity with a joined child table go through the two-phase (derived table) query
    for (String name : List.of("c", "a", "e", "b", "d")) {
      // Inserted out of order (c, a, e, b, d) so that only the sort column can produce the
      // expected order.
      dataSources.add(dataSource(t + name, "jdbc:postgresql://localhost/" + name));
    }
    // startIndex is a zero-based offset: sorted ascending the rows are a, b, c, d, e; skipping one
    // and taking two gives b and c.
    EntityQueryOptions page = EntityQueryOptions.builder().criteria(named("DataSource", "DSNAME", t))
        .addSortColumn(new SortColumn(Column.getColumn("DataSource", "DSNAME"), true)).startIndex(1).maxResults(2).build();
    List<DatasourceEntity> found = dataSources.getAllByQueryOptions(page);
    assertEquals(List.of(t + "b", t + "c"), found.stream().map(DatasourceEntity::getDsName).collect(Collectors.toList()));
    // The page comes back with its joined adapter child filled in, not only the parent columns.
    assertEquals("jdbc:postgresql://localhost/b", found.get(0).getAdapterEntity().getUrl());
    // The limit comes first and the sort and criteria are passed as suppliers; sorted descending,
    // the top three of a to e are e, d, c.
    List<DatasourceEntity> top = dataSources.getAll(3, () -> new SortColumn(Column.getColumn("DataSource", "DSNAME"), false),
        () -> named("DataSource", "DSNAME", t));
    assertEquals(List.of(t + "e", t + "d", t + "c"), top.stream().map(DatasourceEntity::getDsName).collect(Collectors.toList()));
  }

  @Test
  void isExistsAndGetCount() throws Exception {
    String t = EntityTestSupport.token();
    // getCount counts the whole table, so the check is relative to the count taken before this
    // test's inserts.
    int before = services.getCount();
    services.addAll(List.of(service(t + "x", 1), service(t + "y", 2)));
    assertEquals(before + 2, services.getCount());
    assertTrue(services.isExists(named("PCService", "SERVICE_NAME", t)));
    // isExists returns false when nothing matches, rather than throwing.
    assertFalse(services.isExists(named("PCService", "SERVICE_NAME", t + "z")));
  }

  @Test
  void updateAndUpdateAllWithChildRows() throws Exception {
    String t = EntityTestSupport.token();
    Long dsId = dataSources.add(dataSource(t, "jdbc:postgresql://localhost/old"));
    DatasourceEntity stored = dataSources.getOrThrow(dsId);
    stored.getAdapterEntity().setUrl("jdbc:postgresql://localhost/new");
    // update also writes the changed url of the child adapter row, as the fresh read below shows.
    dataSources.update(stored);
    assertEquals("jdbc:postgresql://localhost/new", dataSources.getOrThrow(dsId).getAdapterEntity().getUrl());

    // one-to-many children: the pool list replaces the stored one, so a dropped entry's row goes and a new one is added
    EntityManager<Long, PCNode> nodes = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(PCNode.class);
    // This node has connection details but no credential child.
    Long nodeId = nodes.add(PCNode.builder().nodeName(t).serverTypeId(2L)
        .nodeConnDetails(NodeConnectionDetails.builder().port(6380).build()).build());
    EntityManager<Long, RedisNodeEntity> redisNodes = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(RedisNodeEntity.class);
    // The Redis node entity is keyed by the node id and holds two pool map children, a and b.
    redisNodes.add(RedisNodeEntity.builder().nodeId(nodeId).poolMapEntities(List.of(
        RedisNodePoolMapEntity.builder().poolName("a").modifiedTime(1L).build(),
        RedisNodePoolMapEntity.builder().poolName("b").modifiedTime(1L).build())).build());
    // Keeps the generated id of child a so the update can refer to the same row.
    RedisNodePoolMapEntity kept = redisNodes.getOrThrow(nodeId).getPoolMapEntities().stream()
        .filter(p -> p.getPoolName().equals("a")).findFirst().orElseThrow();
    // The new list keeps a under its stored id with modifiedTime 2, adds c with no id and leaves
    // out b: afterwards a keeps its row, c gets a new one and b's row is gone.
    redisNodes.updateAll(List.of(RedisNodeEntity.builder().nodeId(nodeId).poolMapEntities(List.of(
        RedisNodePoolMapEntity.builder().id(kept.getId()).nodeId(nodeId).poolName("a").modifiedTime(2L).build(),
        RedisNodePoolMapEntity.builder().poolName("c").modifiedTime(2L).build())).build()));
    List<RedisNodePoolMapEntity> pools = new ArrayList<>(redisNodes.getOrThrow(nodeId).getPoolMapEntities());
    assertEquals(Set.of("a", "c"), pools.stream().map(RedisNodePoolMapEntity::getPoolName).collect(Collectors.toSet()));
    // Child c was built without a nodeId, so the update fills in the parent's key on new children.
    assertTrue(pools.stream().allMatch(p -> p.getModifiedTime() == 2L && nodeId.equals(p.getNodeId())));
    // Child a was updated in place rather than deleted and inserted again.
    assertTrue(pools.stream().anyMatch(p -> p.getId().equals(kept.getId())));

    // a harmless mistake: updating an entity whose id is not stored
    EntityException unknown = assertThrows(EntityException.class,
        () -> services.update(ServiceEntity.builder().id(-1L).serviceName(t).build()));
    // An unknown id makes update fail with ENTITY_UPDATE_FAILED rather than insert a row.
    assertSame(EntityErrorCodes.ENTITY_UPDATE_FAILED.getErrorCode(), unknown.getErrorCode());
    nodes.delete(nodeId);
    // Deleting the node leaves no Redis node entry under its id.
    assertTrue(redisNodes.get(nodeId).isEmpty());
  }

  @Test
  void deleteAndDeleteAll() throws Exception {
    String t = EntityTestSupport.token();
    Long one = services.add(service(t + "1", 1));
    Set<Long> two = services.addAll(List.of(service(t + "2", 2), service(t + "3", 3)));
    services.delete(one);
    assertTrue(services.get(one).isEmpty());
    services.deleteAll(two);
    assertTrue(services.getAll(two).isEmpty());

    // the data source's adapter row goes with it (ON DELETE CASCADE)
    Long dsId = dataSources.add(dataSource(t, "jdbc:postgresql://localhost/x"));
    dataSources.delete(dsId);
    // The adapter row shares the data source's id, so a manager for the adapter class looks it up
    // by dsId.
    assertTrue(EntityManagerFactory.INSTANCE().<Long, DBAdapterEntity>createNonCacheableEntityManager(DBAdapterEntity.class).get(dsId).isEmpty());
  }

  @Test
  void updateByQueryAndDeleteByQuery() throws Exception {
    String t = EntityTestSupport.token();
    Set<Long> ids = services.addAll(List.of(service(t + "1", 1), service(t + "2", 2), service(t + "3", 3)));
    List<Set<Long>> seen = new ArrayList<>();
    // The criteria pick this test's services with ORDER of at least 2, so two of the three rows
    // are disabled and updateByQuery returns 2.
    int updated = services.updateByQuery(q -> {
      q.setUpdateColumn("IS_ENABLED", false);
      q.setCriteria(named("PCService", "SERVICE_NAME", t).and(Column.getColumn("PCService", "ORDER"), 2L, QueryConstants.GREATER_EQUAL));
    }, new BulkUpdateHandler.DefaultHandler<>() {
      @Override
      public void preUpdateAll(ThrowableSupplier<Set<Long>> idSupplier) throws Exception {
        // preUpdateAll gets a supplier of the matching ids; calling it here records a single set
        // of two ids.
        seen.add(idSupplier.get());
      }
    });
    assertEquals(2, updated);
    assertEquals(2, seen.get(0).size());
    // Sorted by order 1, 2, 3, only the first service stays enabled.
    assertEquals(List.of(true, false, false), services.getAll(ids).stream()
        .sorted((a, b) -> a.getOrder().compareTo(b.getOrder())).map(ServiceEntity::getIsEnabled).collect(Collectors.toList()));
    // Deletes the two rows disabled above; the one enabled row remains.
    int deleted = services.deleteByQuery(q -> q.setCriteria(named("PCService", "SERVICE_NAME", t)
        .and(new Criteria(Column.getColumn("PCService", "IS_ENABLED"), false, QueryConstants.EQUAL))));
    assertEquals(2, deleted);
    assertEquals(1, services.getAllByCriteria(named("PCService", "SERVICE_NAME", t)).size());
  }

  @Test
  void bulkReadWithoutLimitReadsEveryRowInWindows() throws Exception {
    String t = EntityTestSupport.token();
    services.addAll(List.of(service(t + "1", 1), service(t + "2", 2), service(t + "3", 3), service(t + "4", 4), service(t + "5", 5)));
    List<String> read = new ArrayList<>();
    // With batchSize 2 and no limit, the five rows are read in windows of 2, 2 and 1, and the
    // consumer sees each row once, in ascending ORDER.
    services.getBatchProcessor().bulkRead(BulkReadOptions.builder().batchSize(2)
        .entityQueryOptions(EntityQueryOptions.builder().criteria(named("PCService", "SERVICE_NAME", t))
            .addSortColumn(new SortColumn(Column.getColumn("PCService", "ORDER"), true)).build()).build(),
        s -> read.add(s.getServiceName()));
    assertEquals(List.of(t + "1", t + "2", t + "3", t + "4", t + "5"), read);
  }
}
