/*
 * Postgres adapter that sets extension.schema from configuration, defaulting to "ext", logs the
 * properties and then hands initialization to the standard adapter.
 */
package com.zoho.onprem.fw.controller.mickeytools.postgres;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.zoho.conf.Configuration;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PCAdminDBAdapter extends PostgresDBAdapter {
    private static final Logger LOGGER = Logger.getLogger(PCAdminDBAdapter.class.getName());

    @Override
    public void initialize(Properties props) {
        // Set before super.initialize, so any extension.schema value the caller passed is
        // replaced.
        props.setProperty("extension.schema", Configuration.getString("extension.schema", "ext"));
        LOGGER.log(Level.INFO, "Properties of PCAdminDBAdapter :: {0}", props.toString());
        super.initialize(props);
    }
}
