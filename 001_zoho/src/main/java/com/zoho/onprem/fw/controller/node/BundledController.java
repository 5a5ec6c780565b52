/*
 * Runs a controller bundled with the application as a local process, launched and stopped through
 * the app_ctl script in the ColDB bin directory. Starting always force-stops first, then refreshes
 * the ColDB conf files from the server's conf directory before the base start logic launches the
 * process and waits. Stopping skips the graceful gRPC path and goes straight to the shutdown
 * script.
 */
package com.zoho.onprem.fw.controller.node;

import com.zoho.onprem.fw.controller.BundleControllerUtils;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.cp.rdb.DBParams;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.process.OPCommandExecutor;
import com.zoho.onprem.fw.process.ProcessThread;
import com.zoho.onprem.fw.util.FileUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.SystemUtils;

class BundledController extends AbstractController {

    private static final BundledController INSTANCE = new BundledController();
    private static final Logger LOGGER = Logger.getLogger(BundledController.class.getName());

    @Override
    public void start(@Nonnull ControllerNode controllerNode) throws Exception {
        // Order matters: any running process is stopped before its config files are overwritten
        // and before the fresh start.
        BundleControllerUtils.copyMasterKeyAndIvIfNotPresent();
        stop(controllerNode);
        copyConfigFiles();
        super.start(controllerNode);
    }

    private void copyConfigFiles() throws Exception {
        Path colDBConfPath = BundleControllerUtils.getColDBPath().resolve("conf");
        Path applicationConfPath = PCUtil.getServerHome().resolve("conf");
        Path dbParamsPath = colDBConfPath.resolve("database_params.conf");
        // REPLACE_EXISTING means each start overwrites any edits in the ColDB copies; a missing
        // source file throws and aborts the start.
        Files.copy(applicationConfPath.resolve("database_params.conf"), dbParamsPath, StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO, "[ColDB] Copied database_params.conf file from {0} to {1}", new Object[]{applicationConfPath, colDBConfPath});

        Files.copy(applicationConfPath.resolve("customer-config.xml"), colDBConfPath.resolve("customer-config.xml"), StandardCopyOption.REPLACE_EXISTING);
        LOGGER.log(Level.INFO, "[ColDB] Copied customer-config.xml file from {0} to {1}", new Object[]{ applicationConfPath.toFile().getAbsolutePath(), colDBConfPath.toFile().getAbsolutePath() });

        String url = DBParams.getWithDefaultDS().getURL();
        // Appended with "&", so "jdbc:...?a=b" becomes "jdbc:...?a=b&currentSchema=reports,ext".
        url += "&currentSchema=reports,ext";

        // Rewrites the url entry of the copied file only, leaving the server's own
        // database_params.conf untouched.
        FileUtils.findAndReplaceInFile(dbParamsPath, "url=.+", "url=" + url);
        // Pool size for the copied file; 15 unless the config key is set.
        int maxsize = PCUtil.getConfig().getInt("coldb.controller.primary.db.connection.max.size",
                15);
        FileUtils.findAndReplaceInFile(dbParamsPath, "maxsize=.+", "maxsize=" + maxsize);
    }

    @Override
    protected boolean canStartController() {
        // A bundled controller is never gated, so start skips launching only when the node already
        // answers ping.
        return true;
    }

    @Override
    @Nonnull
    protected ProcessThread invokeStartupScript(ControllerNode controllerNode) throws Exception {
        String serverBinHome = getControllerHomePath().resolve("bin").toAbsolutePath().normalize().toString();
        // On Unix the bin path is passed as $1, after bash as $0, and is quoted inside the
        // command, so a path such as /opt/my app/bin reaches cd as one argument.
        List<String> commandList = Arrays.asList(SystemUtils.IS_OS_WINDOWS ? new String[]{ "C:\\Windows\\System32\\cmd.exe", "/c", "cd " + serverBinHome + " &&  app_ctl.bat run" } : new String[]{ "/bin/bash", "-c", "cd \"$1\" && sh app_ctl.sh run", "bash", serverBinHome });
        LOGGER.log(Level.INFO, "[PC] Invoking startup script to start the controller");
        // Returns at once with a ProcessThread; the base class does the waiting.
        return OPCommandExecutor.getLocalCmdExecutor().executeCMDAsync(commandList, OPCommandExecutor.getDefaultProcessHandler(LOGGER));
    }

    @Override
    public void stop(@Nonnull ControllerNode controllerNode) {
        // Unlike the base stop, there is no ping or lock-file check, so the shutdown script runs
        // every time.
        CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> forceStop(controllerNode));
    }

    @Override
    @Nonnull
    protected Optional<ProcessThread> invokeShutdownScript(ControllerNode controllerNode) throws Exception {
        String serverBinHome = getControllerHomePath().resolve("bin").toAbsolutePath().normalize().toString();
        List<String> commandList = Arrays.asList(SystemUtils.IS_OS_WINDOWS ? new String[]{ "C:\\Windows\\System32\\cmd.exe", "/c", "cd " + serverBinHome + " &&  app_ctl.bat shutdown" } : new String[]{ "/bin/bash", "-c", "cd \"$1\" && sh app_ctl.sh shutdown", "bash", serverBinHome });
        LOGGER.log(Level.INFO, "[PC] Invoking shutdown script to stop the controller");
        // Always returns a process, so forceStop in the base class waits until the node stops
        // answering ping.
        return Optional.of(OPCommandExecutor.getLocalCmdExecutor().executeCMDAsync(commandList, OPCommandExecutor.getDefaultProcessHandler(LOGGER)));
    }

    @Override
    @Nonnull
    protected Path getControllerHomePath() {
        return BundleControllerUtils.getColDBPath();
    }

    private BundledController() {
    }

    public static BundledController INSTANCE() {
        return INSTANCE;
    }
}
