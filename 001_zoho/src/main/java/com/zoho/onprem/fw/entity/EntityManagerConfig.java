/*
 * Holds the per-entity-type suppliers of lifecycle handlers and of the validator that an entity
 * manager can draw on, built through a Lombok builder that also carries the fields of
 * AbstractEntityManagerConfig. Any supplier left unset on the builder falls back, through
 * @Builder.Default, to the matching private static default method. Callers read the values back
 * through the generated getters.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.handler.BulkDeleteHandler;
import com.zoho.onprem.fw.entity.handler.BulkSaveHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpdateHandler;
import com.zoho.onprem.fw.entity.handler.BulkUpsertHandler;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.entity.validator.EntityValidator;

import java.util.function.Supplier;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder
public final class EntityManagerConfig<ID, E extends Entity<ID>> extends AbstractEntityManagerConfig<ID, E> {

    /**
     * These three deprecated suppliers match the older handler types taken by the deprecated add,
     * update and delete methods of EntityManager.
     */
    @Deprecated
    @Builder.Default
    private final Supplier<EntityUpdateHandler<ID, E>> entityUpdateHandlerSupplier = defaultEntityUpdateHandlerSupplier();
    @Deprecated
    @Builder.Default
    private final Supplier<EntityAdditionHandler<ID, E>> entityAdditionHandlerSupplier = defaultEntityAdditionHandlerSupplier();
    @Deprecated
    @Builder.Default
    private final Supplier<EntityDeletionHandler<ID, E>> entityDeletionHandlerSupplier = defaultEntityDeletionHandlerSupplier();

    /**
     * The bulk suppliers match the handler types taken by saveAll, updateAll and updateByQuery,
     * upsertAll, and deleteAll and deleteByQuery.
     */
    @Builder.Default
    private final Supplier<BulkSaveHandler<ID, E>> bulkSaveHandlerSupplier = defaultBulkSaveHandlerSupplier();
    @Builder.Default
    private final Supplier<BulkUpdateHandler<ID>> bulkUpdateHandlerSupplier = defaultBulkUpdateHandlerSupplier();
    @Builder.Default
    private final Supplier<BulkUpsertHandler<ID, E>> bulkUpsertHandlerSupplier = defaultBulkUpsertHandlerSupplier();
    @Builder.Default
    private final Supplier<BulkDeleteHandler<ID>> bulkDeleteHandlerSupplier = defaultBulkDeleteHandlerSupplier();

    @Builder.Default
    private Supplier<EntityValidator<ID, E>> entityValidatorSupplier = defaultEntityValidatorSupplier();

    /**
     * Returning a method reference defers the getDummyHandler call until the supplier's get is
     * invoked, rather than resolving a handler once when the builder runs.
     */
    private static <ID, E extends Entity<ID>> Supplier<EntityUpdateHandler<ID, E>> defaultEntityUpdateHandlerSupplier() {
        return EntityUpdateHandler::getDummyHandler;
    }

    private static <ID, E extends Entity<ID>> Supplier<EntityAdditionHandler<ID, E>> defaultEntityAdditionHandlerSupplier() {
        return EntityAdditionHandler::getDummyHandler;
    }

    private static <ID, E extends Entity<ID>> Supplier<EntityDeletionHandler<ID, E>> defaultEntityDeletionHandlerSupplier() {
        return EntityDeletionHandler::getDummyHandler;
    }

    private static <ID, E extends Entity<ID>> Supplier<BulkSaveHandler<ID, E>> defaultBulkSaveHandlerSupplier() {
        return BulkSaveHandler::getDummyHandler;
    }

    private static <ID, E extends Entity<ID>> Supplier<BulkUpdateHandler<ID>> defaultBulkUpdateHandlerSupplier() {
        return BulkUpdateHandler::getDummyHandler;
    }

    private static <ID, E extends Entity<ID>> Supplier<BulkUpsertHandler<ID, E>> defaultBulkUpsertHandlerSupplier() {
        return BulkUpsertHandler::getDummyHandler;
    }

    private static <ID, E extends Entity<ID>> Supplier<BulkDeleteHandler<ID>> defaultBulkDeleteHandlerSupplier() {
        return BulkDeleteHandler::getDummyHandler;
    }

    /**
     * The validator default goes through DummyValidator.getInstance, which is likewise called on
     * each get.
     */
    private static <ID, E extends Entity<ID>> Supplier<EntityValidator<ID, E>> defaultEntityValidatorSupplier() {
        return DummyValidator::getInstance;
    }
}
