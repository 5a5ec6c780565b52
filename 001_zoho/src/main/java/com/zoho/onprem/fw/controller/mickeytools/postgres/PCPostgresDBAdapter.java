/*
 * Postgres adapter whose only change is that a failure while creating extensions is wrapped in an
 * unchecked controller error.
 */
package com.zoho.onprem.fw.controller.mickeytools.postgres;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.zoho.onprem.fw.pc.error.ControllerErrorCodes;

import java.sql.Connection;
import java.util.logging.Logger;

public class PCPostgresDBAdapter extends PostgresDBAdapter {
    private static final Logger LOGGER = Logger.getLogger(PCPostgresDBAdapter.class.getName());

    @Override
    public void checkAndCreatePostgresExtensions(Connection conn) {
        try{
            super.checkAndCreatePostgresExtensions(conn);
        } catch(Exception ex){
            // The error code is POSTGRES_DB_EXTENSIONS_CREATION_FAILED, and the original exception
            // is kept as its cause.
            throw ControllerErrorCodes.POSTGRES_DB_EXTENSIONS_CREATION_FAILED.getRuntimeError(ex);
        }
    }
}
