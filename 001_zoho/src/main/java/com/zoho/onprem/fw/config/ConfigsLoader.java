package com.zoho.onprem.fw.config;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfigsLoader {

	private static final Logger LOGGER = Logger.getLogger(ConfigsLoader.class.getName());

	/**
	 * Initialize and creates configurationImpl object. 
	 * @param configPath path for the config.properties file
	 * @return Configurations ConfigurationImpl object
	 * @throws Exception throws error/exception if any problem occurs in initializing configuration.
	 */

	public static Configurations loadConfigs(Path configPath) throws Exception {

		Properties props = new Properties();
		// The stream is closed before parsing is logged. A missing file fails here with an
		// IOException.
		try (InputStream inputStream = Files.newInputStream(configPath)) {
			// Properties.load reads ISO 8859-1 text, and for a repeated key the last line wins.
			props.load(inputStream);
		}
		LOGGER.log(Level.INFO, "Config file loaded : {0}", new Object[]{configPath});
		// The loaded Properties is handed over as is, not copied.
		return ConfigurationsImpl.create(props);
	}
}
