/*
 * Opens JDBC connections to configured DB nodes and runs queries or callbacks on them.
 * Try-with-resources closes the connection, statement and result set once the callback returns or
 * throws. Each call opens a new connection through DriverManager; the node-based calls first load
 * the driver class for the node's database type. It also builds JDBC URLs from host, port,
 * database name and URL parameters, and parses the query part of a URL into parameter objects,
 * reusing existing objects whose names match.
 */
package com.zoho.onprem.fw.pc.core.components.rdb;

import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.functions.ThrowableFunction;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeConnectionDetails;
import com.zoho.onprem.fw.pc.common.component.config.entity.NodeCredential;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.JdbcUrlBuilder;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DBNode;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DatabaseType;
import com.zoho.onprem.fw.pc.core.components.rdb.config.node.DbUrlParam;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class DBUtil {

    /**
     * The function must pull what it needs out of the ResultSet before returning, because the
     * result set, statement and connection are closed as soon as it returns.
     */
    public static <T> T executeQueryAndGet(@Nonnull DBNode node, @Nonnull String query, @Nonnull ThrowableFunction<ResultSet, T> executor) throws Exception {

        try (Connection connection = getConnection(node);
                Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery(query)) {
            return executor.apply(rs);
        }
    }

    public static void executeQuery(@Nonnull DBNode node, @Nonnull String query, @Nonnull ThrowableConsumer<ResultSet> consumer) throws Exception {

        try (Connection connection = getConnection(node);
                Statement stmt = connection.createStatement();
                ResultSet rs = stmt.executeQuery(query)) {
            consumer.accept(rs);
        }
    }

    /**
     * Returns Statement.execute's flag: true when the first result is a ResultSet, false when it
     * is an update count or there is no result.
     */
    public static boolean execute(@Nonnull DBNode node, @Nonnull String query) throws Exception {

        try (Connection connection = getConnection(node);
             Statement stmt = connection.createStatement();
             ) {
            return stmt.execute(query);
        }
    }

    /**
     * The consumer must not keep the connection, since it is closed when the consumer returns.
     */
    public static void execute(@Nonnull DBNode node, @Nonnull ThrowableConsumer<Connection> consumer) throws Exception {
        try (Connection connection = getConnection(node)) {
            consumer.accept(connection);
        }
    }

    /**
     * Unlike the node variants, no driver class is loaded here, so DriverManager must already be
     * able to find a driver for the URL.
     */
    public static void execute(@Nonnull String url, @Nonnull String username, @Nonnull String password, @Nonnull ThrowableConsumer<Connection> consumer)
    throws Exception {
        try (Connection connection = createConnection(url, username, password)) {
            consumer.accept(connection);
        }
    }

    private static Connection getConnection(DBNode node) throws Exception {
        NodeConnectionDetails connectionDetails = node.getNodeConnDetails();
        String driverName = node.getDBType().getDriverName();
        // Loads the driver class named by the database type before the connection is requested.
        Class.forName(driverName);
        String url = getJdbcUrl(node);
        // A node without a configured credential fails here with a NullPointerException carrying
        // this message.
        NodeCredential nodeCredential = Objects.requireNonNull(connectionDetails.getNodeCredential(), "Username and password should be configured for DB node");
        return createConnection(url, nodeCredential.getUsername(), nodeCredential.getPassword());
    }

    private static Connection createConnection(String url, String username, String password) throws Exception {
        return DriverManager.getConnection(url, username, password);
    }

    public static List<DbUrlParam> getDbUrlParamsFromUrl(@Nonnull String url) {
        int idx = url.indexOf('?');
        if (idx == -1 || idx == url.length() - 1) {
            return List.of();
        }
        String paramString = url.substring(idx + 1);
        // Splits on '&' and then on the first '=' only, so "?a=1&b=x=y&c" gives a=1, b="x=y" and c
        // with an empty value.
        return Arrays.stream(paramString.split("&"))
                .map(param -> param.split("=", 2))
                .map(arr -> arr.length == 2 ? buildDbUrlParam(arr[0], arr[1]) : buildDbUrlParam(arr[0], ""))
                .collect(Collectors.toList());
    }

    private static DbUrlParam buildDbUrlParam(String paramName, String paramValue) {
        return DbUrlParam.builder()
                .paramName(paramName)
                .paramValue(paramValue)
                .build();
    }


    /**
     * Returns the URL's parameters in URL order. For each one, the first existing parameter with
     * the same name is reused, with its value overwritten by the URL's value; otherwise the newly
     * parsed object is used. Existing parameters the URL does not name are left out of the result.
     */
    public static List<DbUrlParam> parseAndReuseMatchingParams(@Nonnull Collection<DbUrlParam> dbUrlParams, @Nonnull String url) {
        List<DbUrlParam> urlParams = getDbUrlParamsFromUrl(url);
        List<DbUrlParam> newList = new ArrayList<>();
        urlParams.forEach(newUrlParam -> {
            DbUrlParam urlParam = dbUrlParams.stream().filter(existingUrlParam -> {
                String paramName = existingUrlParam.getParamName();
                String newParamValue = newUrlParam.getParamValue();
                if (newUrlParam.getParamName().equals(paramName)) {
                    // This changes the caller's object inside the filter. findFirst stops at the
                    // first match, so when names repeat only the first existing entry is updated.
                    // Example: existing {ssl=true, user=a} and "?ssl=false&tz=UTC" give [the
                    // existing ssl, now false, and a new tz=UTC].
                    existingUrlParam.setParamValue(newParamValue);
                    return true;
                }
                return false;
            }).findFirst().orElse(newUrlParam);

            newList.add(urlParam);
        });
        return newList;
    }

    public static String getJdbcUrl(@Nonnull DBNode node) {
        NodeConnectionDetails connectionDetails = node.getNodeConnDetails();
        ServerEntity serverEntity = node.getServerEntity();
        // Host comes from the node's server entity, port from its connection details and the
        // database name from its DB node details.
        return getJdbcUrl(serverEntity.getHost(), connectionDetails.getPort(), node.getDbNodeDetails().getDbName(), node.getUrlParams(), node.getDBType());
    }

    public static String getJdbcUrl(@Nonnull String host, int port, @Nonnull String dbName, @Nonnull List<DbUrlParam> urlParams, @Nonnull DatabaseType dbType) {
        Map<String, String> params = urlParams.stream()
                .filter(Objects::nonNull)
                .filter(param -> param.getParamName() != null && !param.getParamValue().isEmpty())
                .collect(Collectors.toMap(DbUrlParam::getParamName, DbUrlParam::getParamValue, (v1, v2) -> v2));
        return JdbcUrlBuilder.builder()
                .port(port)
                .host(host)
                .databaseType(dbType)
                .database(dbName)
                .urlParams(params).build();
    }

    /**
     * Exists only to defy instantiation.
     */
    private DBUtil() {
    }
}
