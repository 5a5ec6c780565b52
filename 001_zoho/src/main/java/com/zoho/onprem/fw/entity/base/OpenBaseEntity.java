/*
 * Makes SecuredBaseEntity's protected save, update, delete and upsert operations public. Each one
 * is overridden and delegates straight to super, so behaviour is unchanged and only visibility
 * widens. Choosing the entity manager is still left to a subclass through withEntityManager.
 */
package com.zoho.onprem.fw.entity.base;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.handler.DeleteHandler;
import com.zoho.onprem.fw.entity.handler.SaveHandler;
import com.zoho.onprem.fw.entity.handler.UpdateHandler;
import com.zoho.onprem.fw.entity.handler.UpsertHandler;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public abstract class OpenBaseEntity<ID> extends SecuredBaseEntity<ID> {
    /**
     * Java allows an override to widen protected to public. Each body only calls super, so any
     * behaviour change belongs in SecuredBaseEntity.
     */
    @Override
    public void save() throws Exception {
        super.save();
    }

    @Override
    public <E extends Entity<ID>> void save(@Nonnull SaveHandler<ID, E> saveHandler) throws Exception {
        super.save(saveHandler);
    }

    @Override
    public void update() throws Exception {
        super.update();
    }

    @Override
    public void update(@Nonnull UpdateHandler<ID> updateHandler) throws Exception {
        super.update(updateHandler);
    }

    @Override
    public void delete() throws Exception {
        super.delete();
    }

    @Override
    public void delete(@Nonnull DeleteHandler<ID> deleteHandler) throws Exception {
        super.delete(deleteHandler);
    }

    @Override
    public void upsert() throws Exception {
        super.upsert();
    }

    @Override
    public <E extends Entity<ID>> void upsert(@Nonnull UpsertHandler<ID, E> upsertHandler) throws Exception {
        super.upsert(upsertHandler);
    }
}
