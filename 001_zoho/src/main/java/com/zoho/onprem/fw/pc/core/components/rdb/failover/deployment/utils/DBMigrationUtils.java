/*
 * Finds the database node holding a given role by reading every stored node and filtering on its
 * role.
 */
package com.zoho.onprem.fw.pc.core.components.rdb.failover.deployment.utils;

import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBRole;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.migration.MigrationEntityManager;

public class DBMigrationUtils {

    /**
     * Returns a node whose role is PRIMARY. With none stored, get() throws NoSuchElementException,
     * and the catch wraps it in a RuntimeException like any other lookup failure.
     */
    public static DBNode getPrimaryDBNode(){
        try {
            return MigrationEntityManager.getDBNodeEntityManager()
                    .getAll().stream()
                    .filter(dbNode -> dbNode.getDbNodeDetails().getRole().equals(DBRole.PRIMARY))
                    .findAny().get();
        }catch (Exception e){
            throw new RuntimeException(e);
        }

    }

    /**
     * Does the same lookup for the SECONDARY role; if several nodes match, findAny may return any
     * one of them.
     */
    public static DBNode getStandbyDBNode(){
        try {
            return MigrationEntityManager.getDBNodeEntityManager()
                    .getAll().stream()
                    .filter(dbNode -> dbNode.getDbNodeDetails().getRole().equals(DBRole.SECONDARY))
                    .findAny().get();
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
