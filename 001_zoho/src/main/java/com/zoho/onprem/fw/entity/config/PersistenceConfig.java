/*
 * Supplies persistence settings, each with a default: the persistence bean looked up by name, a
 * pass-through value transform, and the shared transactional executor. DEFAULT is an
 * implementation that overrides nothing.
 */
package com.zoho.onprem.fw.entity.config;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;
import com.zoho.onprem.fw.entity.ValueTransformContext;

import javax.annotation.Nonnull;

public interface PersistenceConfig {

    PersistenceConfig DEFAULT = new PersistenceConfig() {};

    @Nonnull
    default Persistence getPersistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    default Object transformValue(@Nonnull ValueTransformContext valueTransformContext) {
        return valueTransformContext.getColumnValue();
    }

    @Nonnull
    default TransactionalExecutor getTransactionalExecutor() {
        return TransactionalExecutor.getDefaultInstance();
    }
}
