/*
 * Assembles a JDBC URL of the form prefix//host:port/database?params for Postgres or MySQL. It
 * starts as Postgres on port 5432. The fluent setters change a single instance, and build reads
 * that instance's state. Query parameters merge defaults that depend on the database type with the
 * caller's parameters, and the caller's values win.
 */
package com.zoho.onprem.fw.pc.core.components.admindb.ds;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DatabaseType;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class JdbcUrlBuilder {

    /**
     * A value of "" marks a bare flag, which is written without an "=".
     */
    private final Map<String, String> urlParams = new HashMap<>();
    /**
     * The default stays 5432 even after switching to MYSQL, so callers targeting MySQL must set
     * the port themselves.
     */
    private int port = 5432;
    private String host;
    private String database;
    private DatabaseType databaseType = DatabaseType.POSTGRES;

    public static JdbcUrlBuilder builder() {
        return new JdbcUrlBuilder();
    }

    public JdbcUrlBuilder host(String host) {
        this.host = host;
        return this;
    }

    public JdbcUrlBuilder port(int port) {
        this.port = port;
        return this;
    }

    public JdbcUrlBuilder database(String database) {
        this.database = database;
        return this;
    }

    public JdbcUrlBuilder urlParam(@Nonnull String param) {
        urlParams.put(param, "");
        return this;
    }

    public JdbcUrlBuilder urlParam(@Nonnull String paramName, @Nonnull String paramValue) {
        urlParams.put(paramName, paramValue);
        return this;
    }

    public JdbcUrlBuilder urlParams(@Nonnull Map<String, String> params) {
        urlParams.putAll(params);
        return this;
    }

    public JdbcUrlBuilder databaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
        return this;
    }

    private String getPrefix() {
        switch (databaseType) {
            case POSTGRES:
                return "jdbc:postgresql:";
            case MYSQL:
                return "jdbc:mysql:";
            default:
                // Any type other than POSTGRES or MYSQL fails here, before anything is appended.
                throw PCCommonErrorCodes.UNKNOWN_DATABASE_TYPE_ERROR.getRuntimeError("Unknown database type");
        }
    }

    public String build() {
        //jdbc:postgresql://{host}:{port}/{db_name}
        StringBuilder urlBuilder = new StringBuilder(getPrefix());
        urlBuilder.append("//").append(host).append(":").append(port).append("/").append(getDBName());
        // Caller parameters replace defaults of the same name. HashMap iteration order is
        // unspecified, so the order of the parameters in the URL may vary.
        Map<String, String> allParams = new HashMap<>(getDefaultUrlParams());
        allParams.putAll(urlParams);
        if (!allParams.isEmpty()) {
            urlBuilder.append("?");
            allParams.forEach((key, value) -> {
                if (value != null && !value.isEmpty()) {
                    urlBuilder.append(key).append("=").append(value).append("&");
                } else {
                    urlBuilder.append(key).append("&");
                }
            });
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }
        return urlBuilder.toString();
    }

    private Map<String, String> getDefaultUrlParams() {
        Map<String, String> defaultParams = new HashMap<>();
        if (databaseType == DatabaseType.POSTGRES) {
            defaultParams.put("OpenSourceSubProtocolOverride", "true");
            defaultParams.put("charSet", "UTF-8");
        }
        return defaultParams;
    }

    private String getDBName() {
        // With no database set, falls back to the default for the type: "postgres" for Postgres
        // and "test" for MySQL.
        return NullSafeExecutor.orElseGet(database, () -> {
            if (databaseType == DatabaseType.POSTGRES) {
                return "postgres";
            } else if (databaseType == DatabaseType.MYSQL) {
                return "test";
            } else {
                throw PCCommonErrorCodes.UNKNOWN_DATABASE_TYPE_ERROR.getRuntimeError("Unknown database type. Type ID: " + databaseType.getTypeId());
            }
        });
    }

    /**
     * Private, so instances come only from builder().
     */
    private JdbcUrlBuilder() {}
}
