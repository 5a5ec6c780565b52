/*
 * Checks that entity writes roll back together. Writes inside
 * TransactionalExecutor.withTransaction vanish when the block throws, and a failing postSaveAll
 * hook undoes the rows saveAll had already inserted, surfacing as an addition-failed
 * EntityException with the hook's exception as cause. It also checks a manager configured with a
 * validator and an addition handler: on success the hooks run before, after, success; on a
 * rejected add the failure reaches onFail and neither the after nor the success hook runs. Rows
 * are named with a per-test token, as the database is shared.
 */
package com.zoho.onprem.fw.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.entity.config.TransactionalExecutor;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.core.service.ServiceEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Transactions around the entity writes, and the handlers and validator a manager runs around them. */
class EntityTransactionTest {

  /**
   * A plain manager with no validator or handlers, used to read back what the checked manager and
   * the transactions left.
   */
  private static EntityManager<Long, ServiceEntity> services;

  @BeforeAll
  static void start() throws Exception {
    EntityTestSupport.start();
    services = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(ServiceEntity.class);
  }

  private static ServiceEntity service(String name, String className) {
    return ServiceEntity.builder().serviceName(name).className(className).order(1L).isEnabled(true).build();
  }

  private static Criteria named(String name) {
    return new Criteria(Column.getColumn("PCService", "SERVICE_NAME"), name, QueryConstants.EQUAL);
  }

  @Test
  void transactionRollsBackOnError() throws Exception {
    String t = EntityTestSupport.token();
    Long kept = services.add(service(t + "kept", "a.B"));
    // The block adds one row and renames another, then throws; assertThrows shows the exception
    // escapes withTransaction unchanged in type.
    assertThrows(IllegalStateException.class, () -> TransactionalExecutor.getDefaultInstance().withTransaction(() -> {
      services.add(service(t + "new", "a.B"));
      services.update(ServiceEntity.builder().id(kept).serviceName(t + "renamed").build());
      throw new IllegalStateException("stop");
    }));
    // Both writes in the block are undone: the new row is absent and the kept row keeps its name.
    assertFalse(services.isExists(named(t + "new")));
    assertEquals(t + "kept", services.getOrThrow(kept).getServiceName());

    // the manager's own transaction: the rows are inserted, then a failing hook undoes them
    EntityException failed = assertThrows(EntityException.class, () -> services.saveAll(List.of(service(t + "hook", "a.B")),
        new BulkSaveHandler.DefaultHandler<>() {
          @Override
          public void postSaveAll(ThrowableSupplier<List<ServiceEntity>> saved) throws Exception {
            // The hook sees the one saved entity, so the insert has already happened when the hook
            // fails.
            assertEquals(1, saved.get().size());
            throw new IllegalStateException("hook failed");
          }
        }));
    // The EntityException carries the addition-failed code and keeps the hook's
    // IllegalStateException as its cause.
    assertTrue(hasCode(failed, EntityErrorCodes.ENTITY_ADDITION_FAILED) && failed.getCause() instanceof IllegalStateException);
    // The row inserted before the hook failed is gone, so the manager's own transaction rolled
    // back.
    assertFalse(services.isExists(named(t + "hook")));
  }

  @Test
  void handlerAndValidatorAroundAnAdd() throws Exception {
    String t = EntityTestSupport.token();
    List<String> events = new ArrayList<>();
    // The validator returns true for any action other than CREATE; for CREATE every entity needs a
    // non-blank class name.
    EntityManager<Long, ServiceEntity> checked = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(
        EntityManagerConfig.<Long, ServiceEntity>builder().entityClass(ServiceEntity.class)
            // a service needs the class that runs it
            .entityValidatorSupplier(() -> (entities, action) -> action != DMLAction.CREATE
                || entities.get().stream().allMatch(s -> s.getClassName() != null && !s.getClassName().isBlank()))
            .entityAdditionHandlerSupplier(() -> new EntityAdditionHandler.DefaultHandler<>() {
              @Override
              public void beforeAdd(Collection<ServiceEntity> entities) {
                events.add("before " + entities.size());
              }

              @Override
              public void afterAdd(Set<Long> ids) {
                events.add("after " + ids.size());
              }

              @Override
              public void onSuccess(Set<Long> ids) {
                events.add("success");
              }

              @Override
              public void onFail(Exception exception) throws Exception {
                events.add("fail");
                // Also passes the failure on to the default handler's onFail.
                super.onFail(exception);
              }
            }).build());
    Long id = checked.add(service(t, "com.example.Service"));
    // On success the hooks run in this order, each seeing the one entity or id.
    assertEquals(List.of("before 1", "after 1", "success"), events);
    assertEquals(t, services.getOrThrow(id).getServiceName());

    // a harmless mistake the validator checks for: no class name
    events.clear();
    // A single space counts as blank for isBlank, so the validator rejects it; the test takes any
    // Exception and looks for the code down the cause chain.
    Exception refused = assertThrows(Exception.class, () -> checked.add(service(t + "blank", " ")));
    assertTrue(hasCode(refused, EntityErrorCodes.ENTITY_VALIDATION_IS_FAILED), refused.toString());
    // beforeAdd still runs first, so validation happens after that hook.
    assertEquals("before 1", events.get(0));
    assertTrue(events.contains("fail") && !events.contains("after 1") && !events.contains("success"), events.toString());
    assertFalse(services.isExists(named(t + "blank")));
  }

  /**
   * Walks the cause chain from the given throwable until null and reports whether any
   * EntityException on it carries the code, so wrapped failures are found too.
   */
  private static boolean hasCode(Throwable e, EntityErrorCodes code) {
    for (; e != null; e = e.getCause()) {
      if (e instanceof EntityException && ((EntityException) e).getErrorCode() == code.getErrorCode()) {
        return true;
      }
    }
    return false;
  }
}
