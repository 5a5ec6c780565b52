package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.Entity;

import javax.annotation.Nonnull;

/**
 * A utility class for copying entities. This class provides a method to create a deep copy
 * of an entity and return the copied instance.
 */
public class EntityCopier {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final EntityCopier INSTANCE = create();

    /**
     * Creates a deep copy of the given entity and returns the copied instance.
     *
     * @param entity the entity to be copied; must not be null
     * @return a new instance of the entity type with the same state as the original
     * @throws Exception if an error occurs during the copying process
     */
    @Nonnull
    public <ID, E extends Entity<ID>> E copyAndGet(@Nonnull E entity) throws Exception {
        // The copy is created from the runtime class of entity, so a subclass stays a subclass.
        // This is also why the unchecked cast to E below holds.
        Entity<?> newEntity = ConverterUtils.newInstance(entity.getClass());
        EntityToEntityConverter.INSTANCE().convert(entity, newEntity);
        return (E) newEntity;
    }

    private EntityCopier() {}

    /**
     * Creates a new instance of {@code EntityCopier}.
     *
     * @return a new instance of {@code EntityCopier}
     */
    private static EntityCopier create() {
        return new EntityCopier();
    }


    /**
     * Returns the singleton instance of {@code EntityCopier}.
     *
     * @return the singleton instance of {@code EntityCopier}
     */
    static EntityCopier INSTANCE() {
        return INSTANCE;
    }
}
