/*
 * Truncates the foreign tables in the reports schema whose names match a pattern, running the
 * truncates on a fixed-size thread pool. execute reads the table names and submits one task per
 * name. It then shuts the pool down and polls until every task has ended. Tasks report failure
 * through a shared AtomicReference flag, and a false flag after the wait makes execute throw.
 */
package com.zoho.onprem.fw.pc.common.component.cleanup;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.zoho.onprem.fw.pc.common.component.task.Executable;
import lombok.Builder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

@Builder
public class CleanupDBImpl implements Executable {

    private static final Logger LOGGER = Logger.getLogger(CleanupDBImpl.class.getName());
    /**
     * ILIKE ignores case and _ matches any single character, so the pattern selects names of two
     * or more characters that begin with t or T.
     */
    private static final String GET_TABLE_LIST_SQL = "select foreign_table_name from "
            + "information_schema.foreign_tables where foreign_table_name ilike 't_%' and foreign_table_schema='reports'";
    private List<String> getTableList;

    @Builder.Default
    private int threadCount = 1;

    @Override
    public void execute() {
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        // The flag is shared by all pool threads. It starts true and is only ever set to false.
        var cleanupSuccessful = new AtomicReference<Boolean>(true);

        // The DataSet stays open until the wait below finishes, because the wait runs inside this
        // try-with-resources block.
        try (var tableData = fetchTablesForCleanup()) {
            ConsoleOut.println("CStore Cleanup in progress...");
            while (tableData.next()) {
                truncateTables(executor, tableData.getAsString("foreign_table_name"), cleanupSuccessful);
            }
            // This call must follow every submit, because shutdown makes the pool reject new
            // tasks.
            waitForCompletion(executor);

            // The flag is read only after the wait, so every task has already recorded its
            // outcome.
            if (!cleanupSuccessful.get()) {
                throw new RuntimeException("Cleanup task failed");
            }
            ConsoleOut.println("CStore Cleanup completed");
        } catch (Exception ex) {
            // shutdown stops new submissions but lets queued truncates still run. The "Cleanup
            // task failed" exception thrown above also lands here and is wrapped again.
            executor.shutdown();
            LOGGER.log(Level.INFO, "[PC] Exception while cleaning up CStore database", ex);
            throw new RuntimeException(ex);
        }
    }

    private DataSet fetchTablesForCleanup() throws SQLException, QueryConstructionException {
        return RelationalAPI.getInstance().executeQuery(GET_TABLE_LIST_SQL, RelationalAPI.getInstance().getConnection());
    }

    private void truncateTables(ExecutorService executor, String tableName, AtomicReference<Boolean> cleanupSuccessful) {
        // Only RuntimeException is caught, which is enough because processTable wraps every
        // failure in one.
        executor.submit(() -> {
            try {
                processTable(tableName);
            } catch (RuntimeException ex) {
                // Failures inside the pool are otherwise lost; flag them for execute()
                cleanupSuccessful.set(false);
            }
        });
    }

    private void processTable(String tableName) {
        try {
            // CASCADE also truncates any tables that reference this table.
            PersistenceInitializer.getRelAPI().execute("TRUNCATE TABLE reports." + tableName + " CASCADE");
        } catch (Exception ex) {
            // Only the table name is logged here, and the cause travels in the rethrown exception
            // to the task in truncateTables.
            LOGGER.log(Level.INFO, "[PC] Exception while truncating table {0}", new Object[]{tableName});
            throw new RuntimeException(ex);
        }
    }


    /**
     * Polls once per second, so the method can return up to a second after the last task ends. An
     * interrupt reaches the catch in execute.
     */
    private void waitForCompletion(ExecutorService executor) throws InterruptedException {
        executor.shutdown();
        while (!executor.isTerminated()) {
            Thread.sleep(1000);
        }
    }
}
