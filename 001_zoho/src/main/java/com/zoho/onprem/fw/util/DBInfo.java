package com.zoho.onprem.fw.util;

import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton class to load and provide database connection parameters.
 * <p>
 * This class reads the database configuration from a properties file
 * ({@code database_params.conf}) located in the server's {@code conf} directory.
 * It provides convenient methods to retrieve various database connection
 * details such as host, port, username, password, and SSL mode.
 * </p>
 */
public class DBInfo {

  private static final Logger LOGGER = Logger.getLogger(DBInfo.class.getName());

  /**
   * The server.home system property must be set before this class is first used; otherwise class
   * initialisation fails.
   */
  private static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).toString();
  /**
   * Must come after SERVER_HOME, because static fields initialise in order and the constructor
   * reads it.
   */
  private static final DBInfo INSTANCE = new DBInfo();

  private final Properties dbParams = new Properties();

  /**
   * Private constructor that loads database parameters from the configuration file.
   */
  private DBInfo() {
    loadDBParams();
  }

  /**
   * Loads database connection parameters from the properties file.
   * <p>
   * The file {@code database_params.conf} is expected in the {@code conf} directory
   * located inside the server home.
   *
   * @throws RuntimeException if the file cannot be read or loaded.
   */
  private void loadDBParams() {
    try (InputStream in = Files.newInputStream(Paths.get(Paths.get(SERVER_HOME, "conf", "database_params.conf").toString()))) {
      dbParams.load(in);
      LOGGER.log(Level.INFO, "Configuration file loaded successfully, file -> {0} ",  "database_params.conf");
    } catch (IOException e) {
      throw CommonErrorCodes.FILE_CONFIG_READ_FAILED.getRuntimeError(e,"Error occurred while loading FILE :: database_params.conf");
    }
  }

  /**
   * Returns the singleton instance of this class.
   *
   * @return the singleton instance
   */
  public static DBInfo getInstance() {
    return INSTANCE;
  }

  /**
   * Returns the database port from the connection URL.
   *
   * @return the port as a String
   */
  public String getDBPort() {
    return dbParams.getProperty("url").split("://")[1].split(":")[1].split("/")[0];
  }

  /**
   * Returns the full database connection URL.
   *
   * @return the connection URL string
   */
  public String getConnectionURL() {
    return dbParams.getProperty("url");
  }

  /**
   * Returns the database host from the connection URL.
   *
   * @return the host as a String
   */
  public String getDBHost() {
    return dbParams.getProperty("url").split("://")[1].split(":")[0];
  }

  /**
   * Returns the SSL mode configured for the database connection.
   *
   * @return the text following {@code sslmode=} in the connection URL
   */
  public String getSSLMode() {
    // Returns the value after "sslmode=" up to the next '&', so "sslmode=require&x=y" gives
    // "require". A URL without sslmode makes indexing fail.
    return dbParams.getProperty("url").split("sslmode=")[1].split("&")[0];
  }

  /**
   * Returns the database username.
   *
   * @return the username as a String
   */
  public String getDatabaseUserName() {
    return dbParams.getProperty("username");
  }

  /**
   * Returns the database password.
   *
   * @return the password as a String
   */
  public String getDatabasePassword() {
    return dbParams.getProperty("password");
  }

  /**
   * Reloads the database parameters from the properties file.
   * <p>
   * Useful if the configuration file has been updated at runtime.
   *
   * @throws RuntimeException if the file cannot be read or loaded.
   */
  public void reload() {
    // Clears the Properties before loading, so keys removed from the file no longer keep their
    // earlier values.
    dbParams.clear();
    loadDBParams();
  }

  /**
   * Returns the loaded {@link Properties} object containing all database parameters.
   *
   * @return the Properties object
   */
  public Properties getDbParams() {
    // Returns the live object, so changes made by a caller are seen by all users and by the
    // getters above.
    return dbParams;
  }
}
