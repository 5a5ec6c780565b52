/*
 * Puts a cacheable and a plain entity manager over the same ServiceEntity table, with the test
 * holding the local cache adapter so it can inspect its contents. Adding an entity leaves the
 * cache empty, and the first read fills it. An update through the plain manager reaches only the
 * database, so the cacheable manager keeps serving the stale copy. An update through the cacheable
 * manager inside a transaction is seen by reads in that transaction. The cache entry is dropped at
 * commit, so the next read reloads both changes.
 */
package com.zoho.onprem.fw.pc.core.entity.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.EntityTestSupport;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.entity.config.TransactionalExecutor;
import com.zoho.onprem.fw.pc.core.service.ServiceEntity;

import org.junit.jupiter.api.Test;

/** The read-through cache of a cacheable entity manager, on the platform's local cache adapter. */
class CacheableEntityManagerTest {

  @Test
  void readsThroughTheCacheAndEvictsAfterCommit() throws Exception {
    EntityTestSupport.start();
    String t = EntityTestSupport.token();
    CacheAdapter<Long, ServiceEntity> cache = SimpleLocalCacheAdapter.create();
    EntityManager<Long, ServiceEntity> cached = EntityManagerFactory.INSTANCE().createCacheableEntityManager(cache, ServiceEntity.class);
    EntityManager<Long, ServiceEntity> plain = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(ServiceEntity.class);
    // The token makes the service name unique, so runs that share the database do not clash.
    Long id = cached.add(ServiceEntity.builder().serviceName(t).className("a.First").order(1L).isEnabled(true).build());
    assertFalse(cache.containsKey(id));
    assertEquals("a.First", cached.getOrThrow(id).getClassName());
    assertTrue(cache.containsKey(id));

    // changed behind the cacheable manager's back: it still serves the cached entity
    Criteria byId = new Criteria(Column.getColumn("PCService", "ID"), id, QueryConstants.EQUAL);
    // updateByQuery returns the number of rows changed, and 1 shows the ID criteria matched this
    // one row.
    assertEquals(1, plain.updateByQuery(q -> {
      q.setUpdateColumn("CLASS_NAME", "a.Second");
      q.setCriteria(byId);
    }));
    assertEquals("a.First", cached.getOrThrow(id).getClassName());

    // a write through it in a transaction: reads there go to the database, and the entry goes at commit
    TransactionalExecutor.getDefaultInstance().withTransaction(() -> {
      // The builder sets only id and serviceName. The read after commit still sees className
      // a.Second, so fields left unset keep their stored value.
      cached.update(ServiceEntity.builder().id(id).serviceName(t + "2").build());
      assertEquals(t + "2", cached.getOrThrow(id).getServiceName());
      // The read above came from the database, yet the stale entry is still cached; it is removed
      // only once the transaction commits.
      assertTrue(cache.containsKey(id));
    });
    assertFalse(cache.containsKey(id));
    ServiceEntity fresh = cached.getOrThrow(id);
    assertEquals(t + "2", fresh.getServiceName());
    assertEquals("a.Second", fresh.getClassName());
  }
}
