/*
 * Drives the service config action over HTTP from end to end. A server.home is built in a
 * temporary directory whose database url points at a fresh schema, the schema is created, and
 * ConfigActionExample's Jetty starts on a port of its own choosing. One service row is then
 * created, read, updated and deleted with form-encoded POSTs, and two bad requests must get status
 * 500. The finally block stops Jetty and drops the schema with CASCADE, so its tables go too.
 */
package example;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example web action in its embedded Jetty, on a server.home whose tables live in a schema of its own: get,
 * create, update and delete on the platform's service rows over HTTP, and two mistakes the code answers with 500.
 */
class ConfigActionTest {

    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Set once Jetty reports its port; call() posts to it, so no request can go out before that.
     */
    private String url;

    @Test
    void answersGetCreateUpdateDeleteAndRefusesMistakes(@TempDir Path home) throws Exception {
        // The database settings come from the repository's server conf, resolved from the working
        // directory; only the url is changed for this run.
        Path conf = Paths.get("..", "001_zoho", "server", "conf");
        Properties db = new Properties();
        try (InputStream in = Files.newInputStream(conf.resolve("database_params.conf"))) {
            db.load(in);
        }
        // Twelve hex digits of a UUID give a name such as ca_3f2a9c01b7de, lower case and
        // different on each run, so runs never share tables.
        String schema = "ca_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        Files.createDirectories(home.resolve("conf").resolve("PC"));
        // The schema goes on as the url's only query, so the copied url must carry none; the
        // newlines keep each property on a line of its own.
        Files.writeString(home.resolve("conf").resolve("database_params.conf"), "url=" + db.getProperty("url").trim() + "?currentSchema=" + schema
            + "\nusername=" + db.getProperty("username") + "\npassword=" + db.getProperty("password") + "\n");
        Files.writeString(home.resolve("conf").resolve("PC").resolve("pc_global.properties"), "database.config.db.name=" + schema + "\n");
        Files.copy(conf.resolve("PC").resolve("data-dictionary.xml"), home.resolve("conf").resolve("PC").resolve("data-dictionary.xml"));
        // Made here, before the start, with a connection to the url without the schema.
        sql(db, "CREATE SCHEMA " + schema);
        System.setProperty("server.home", home.toString());
        Server jetty = null;
        try {
            // Port 0 lets Jetty pick a free port, which port(jetty) reads back for the url.
            jetty = ConfigActionExample.start(0);
            url = "http://localhost:" + ConfigActionExample.port(jetty) + "/services";

            HttpResponse<String> created = call("action=create&data=" + data("ExampleService", 100));
            assertEquals(200, created.statusCode(), created.body());
            // The create answer is a JSON object whose "ID" holds the new row's id, which every
            // later request names.
            long id = new JSONObject(created.body()).getLong("ID");

            HttpResponse<String> got = call("action=get&idList=" + id);
            assertEquals("application/json", got.headers().firstValue("Content-Type").orElse("").split(";")[0]);
            JSONObject row = new JSONArray(got.body()).getJSONObject(0);
            assertEquals("ExampleService", row.getString("serviceName"));
            assertEquals(false, row.getBoolean("isEnabled"));
            // without idList: the data dictionary's rows and the new one
            String all = call("action=get").body();
            assertTrue(all.contains("\"serviceName\":\"RocksDB\"") && all.contains("\"id\":" + id), all);

            assertEquals(200, call("action=update&id=" + id + "&data=" + data("ExampleService2", 101)).statusCode());
            row = new JSONArray(call("action=get&idList=" + id).body()).getJSONObject(0);
            assertEquals("ExampleService2", row.getString("serviceName"));
            // The update sent the whole entity, so order moves from 100 to 101 along with the
            // name.
            assertEquals(101, row.getLong("order"));

            // harmless mistakes: an update without an id, an action no code handles
            HttpResponse<String> noId = call("action=update&data=" + data("ExampleService3", 102));
            // The missing id makes the request fail inside the server; the body is a fixed
            // message, not the exception's text.
            assertEquals(500, noId.statusCode());
            assertEquals("Unexpected error occurred!", noId.body());
            assertEquals(500, call("action=restart&idList=" + id).statusCode());

            assertEquals(200, call("action=delete&idList=" + id).statusCode());
            // A get of a deleted id answers 200 with an empty array rather than an error.
            assertEquals(0, new JSONArray(call("action=get&idList=" + id).body()).length());
        } finally {
            if (jetty != null) {
                jetty.stop();
            }
            // Runs even after a failed assertion, so no schema is left in the database.
            sql(db, "DROP SCHEMA IF EXISTS " + schema + " CASCADE");
        }
    }

    /**
     * The JSON travels as the form field "data", so it is URL-encoded; its braces, quotes and
     * colons would otherwise be read as form syntax.
     */
    private static String data(String name, long order) {
        JSONObject json = new JSONObject().put("serviceName", name).put("className", "example.NoSuchService").put("order", order).put("isEnabled", false);
        return URLEncoder.encode(json.toString(), StandardCharsets.UTF_8);
    }

    private HttpResponse<String> call(String form) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Uses the url without the schema, so CREATE SCHEMA and DROP SCHEMA work whether or not the
     * schema exists yet.
     */
    private static void sql(Properties db, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(db.getProperty("url").trim(), db.getProperty("username"), db.getProperty("password"));
             Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }
}
