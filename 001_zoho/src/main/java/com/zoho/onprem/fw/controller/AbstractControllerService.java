/*
 * Base service that prepares a controller at startup and cleans up after it on shutdown.
 * initializeInternal creates a lock file under the controller home's bin directory and keeps the
 * config in a static field. It then routes CONTROLLER_SERVICE requests to
 * ControllerRequestProcessor and runs the one-time setup, followed by the per-start hook. With a
 * bundled database, it also restores a missing cstore_params.conf. Subclasses supply the home path
 * and may override the two setup hooks, and destroy deletes the lock file.
 */
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.controller.metrics.ControllerMetric;
import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.PCNodeService;
import com.zoho.onprem.fw.pc.core.components.general.service.AutoNodeUpdatableService;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.ConfFileUpdater;
import com.zoho.onprem.fw.util.FileUtils;
import com.zoho.toolkit.conf.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public abstract class AbstractControllerService extends AutoNodeUpdatableService<ControllerNode, ControllerMetric>
{

	private static final Logger LOGGER = Logger.getLogger(AbstractControllerService.class.getName());

	public static final String SERVICE_NAME = "CONTROLLER_SERVICE";

	public static final ServerType SERVER_TYPE = ServerType.getServerType(21L);

	/**
	 * Property in controller.properties that records whether the controller's initial setup has completed.
	 * */
	public static final String CONTROLLER_INITIAL_SETUP_STATUS_PROPNAME = "is.controller.initial.setup.succeeded";

	/**
	 * Static so that getConfig can reach it without an instance; it stays null until
	 * initializeInternal has run.
	 */
	private static Config controllerConfig;

	protected void initializeInternal(Config config) throws Exception
	{
		//creating lock file during controller service initialization
		Path lockFilePath = getControllerHomePath().resolve("bin").resolve("server_started.lock");
		// Files.createFile throws if the file already exists, so an existing lock, such as one
		// left by an earlier run, is kept as it is.
		if (Files.notExists(lockFilePath))
		{
			Files.createFile(lockFilePath);
			LOGGER.log(Level.INFO, "[PC] Creating lock file in {0}", lockFilePath);
		}
		// Stored before the setup hooks run, so that subclass hooks can read it through getConfig.
		controllerConfig = config;
		ControllerNodeService.INSTANCE().getRequestDispatcher().addRequestProcessor(SERVICE_NAME, ControllerRequestProcessor.INSTANCE());


		// initialSetup runs before everyStartup, so on a first start runInitialSetup executes
		// before the per-start hook.
		initialSetup(config);
		everyStartup(config);
		if (PCUtil.isBundledDB())
		{
			File destinationFile = PCUtil.getServerHome().resolve("pgsql").resolve("ext_conf").resolve("cstore_params.conf").toFile();
			// The copy happens only when the destination is absent, so an existing file is never
			// overwritten; Files.copy throws if the source does not exist.
			if(!destinationFile.exists()){
				File sourceFile = getControllerHomePath().resolve("conf").resolve("cstore_params.conf").toFile();
				LOGGER.log(Level.INFO, "[PC]: {0} is missing. Copying from {1} ", new Object[]{destinationFile.toString(), sourceFile.toString()});
				java.nio.file.Files.copy(sourceFile.toPath(), destinationFile.toPath());
				LOGGER.log(Level.INFO, "[PC]: Copied successfully.");
			}
		}
	}
	private void initialSetup(Config config) throws Exception
	{
		// Setup runs on a cold start, or whenever the status property in the given config is not
		// true.
		if(PCUtil.isColdStart() || !config.getBoolean(CONTROLLER_INITIAL_SETUP_STATUS_PROPNAME)){
			if(PCUtil.isBundledDB()){
				Path configPath = PCUtil.getServerHome().resolve("pgsql").resolve("data").resolve("postgresql.conf");
				// Makes the bundled PostgreSQL listen on all addresses instead of only localhost;
				// the lazy prefix lets the pattern match even when other text, such as a leading
				// '#', precedes the key.
				FileUtils.findAndReplaceInFile(configPath, ".*?listen_addresses\\s*=\\s*'localhost'", "listen_addresses = '*'");
			}
			runInitialSetup(config);
			// Reached only if runInitialSetup returns normally; if it throws, the flag stays unset
			// and setup runs again on the next start.
			setInitialSetupStatusAsSuccess();
			LOGGER.log(Level.INFO, "[PC]: Initial setup done for ControllerService");
		}
	}
	private void setInitialSetupStatusAsSuccess() {
		// Persists the flag as "true" in Controller/controller.properties under the PC conf path,
		// which stops later starts from repeating setup.
		ConfFileUpdater.builder().filePath(PCUtil.getPCConfPath().resolve("Controller").resolve("controller.properties").toAbsolutePath().toString())
				.addProperty(CONTROLLER_INITIAL_SETUP_STATUS_PROPNAME, Boolean.toString(true)).build().doUpdate();
	}
	/**
	 * Hook run on every start after any initial setup; empty by default.
	 */
	protected void everyStartup(Config config) throws Exception
	{

	}
	/**
	 * Hook run only when initialSetup decides setup is needed; empty by default.
	 */
	protected void runInitialSetup(Config config) throws Exception
	{

	}

	@Override
	@Nonnull
	protected PCNodeService<ControllerNode> getNodeService()
	{
		return ControllerNodeService.INSTANCE();
	}

	public static Config getConfig() {
		return controllerConfig;
	}

	/**
	 * Base for both the lock file under bin and the cstore_params.conf source under conf.
	 */
	@Nonnull
	protected abstract Path getControllerHomePath();
	
	@Override
	public void destroy() throws Exception 
	{
		LOGGER.log(Level.INFO, "[PC] Destroying Controller Service...");

		Path lockFilePath = getControllerHomePath().resolve("bin").resolve("server_started.lock");
		// deleteIfExists does not fail when the lock is already gone.
		Files.deleteIfExists(lockFilePath);
		LOGGER.log(Level.INFO, "[PC] {0} deleted the file", lockFilePath);

		LOGGER.log(Level.INFO, "[PC] ## Controller Service DESTROYED ##");
	}
}
