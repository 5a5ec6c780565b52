package example;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.TaskContext;
import com.zoho.onprem.fw.pc.PCService;
import com.zoho.onprem.fw.pc.common.inmemory.task.InMemoryTaskExecutor;
import com.zoho.onprem.fw.pc.common.task.PCTask;
import com.zoho.onprem.fw.pc.core.components.general.tasks.ConnectionRetrieverTask;
import com.zoho.onprem.fw.pc.core.components.general.tasks.NodeStatusCheckerTask;
import com.zoho.onprem.fw.pc.core.components.rdb.failover.DBRepMgrAuditScheduler;
import com.zoho.onprem.fw.pc.util.PCUtil;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's part of the platform start, and no more: the server.home given by the system property of that name,
 * persistence on its conf/database_params.conf with the tables (and their initial rows) of conf/PC/data-dictionary.xml,
 * the platform's module service PCService created and started, the task engine's part (the platform's tasks that its
 * components fill but nothing schedules, and the database replication audit), the "startupNotification" published,
 * and PCService stopped and destroyed at shutdown. With a number of seconds as argument it shuts down after that
 * long; else it runs until the JVM is stopped.
 *
 * <p>When the database url names a schema (currentSchema), the schema is made first, as a host installs its database.
 */
public final class PlatformStart {

    private PlatformStart() {
    }

    public static void main(String[] args) throws Exception {
        String home = System.getProperty("server.home");
        if (home == null) {
            throw new IllegalArgumentException("Set -Dserver.home to a copy of 001_zoho/server");
        }
        Runnable shutdown = start(home);
        System.out.println("Platform started; server.home " + home);
        if (args.length > 0) {
            Thread.sleep(Long.parseLong(args[0]) * 1000);
            shutdown.run();
            System.exit(0);
        }
        new CountDownLatch(1).await();
    }

    /**
     * Starts the platform on the server.home given (the host's part above, up to the "startupNotification") and
     * returns its shutdown, which a shutdown hook also runs; a failed start ends the JVM with exit code 1.
     */
    static Runnable start(String home) throws Exception {
        Path conf = Paths.get(home, "conf");
        createSchema(conf);
        PersistenceInitializer.initialize(conf.toString());
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(conf.resolve("PC").resolve("data-dictionary.xml").toUri().toURL()));
        recordCredentials(conf);

        PCService service = new PCService();
        AtomicBoolean down = new AtomicBoolean();
        Runnable shutdown = () -> {
            if (down.compareAndSet(false, true)) {
                try {
                    service.stop();
                    service.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(new Thread(shutdown));
        try {
            service.create(null);
            service.start();
            scheduleTasks();
        } catch (Exception | Error e) {
            e.printStackTrace();
            shutdown.run();
            System.exit(1);
        }
        Messenger.publish("startupNotification", "PC_SERVICE");
        return shutdown;
    }

    /**
     * The task engine's part: the task-engine tasks the components fill (NodeStatusCheckerTask with the status
     * checkers, ConnectionRetrieverTask with the app nodes' database connection retrievers) run on PCService's monitor
     * pool at the cadence of its reachability task (node.monitor.initial.delay, node.monitor.interval, in seconds);
     * then the database replication audit starts (it stays off where repmgr is not installed).
     */
    private static void scheduleTasks() throws Exception {
        TaskContext taskContext = PCUtil.createDummyTaskContext();
        int initialDelay = PCUtil.getConfig().getInt("node.monitor.initial.delay", 10);
        int period = PCUtil.getConfig().getInt("node.monitor.interval", 10);
        for (PCTask task : List.of(new NodeStatusCheckerTask(), ConnectionRetrieverTask.INSTANCE())) {
            InMemoryTaskExecutor.getExecutor().scheduleAtFixedRate("PC_MONITOR_POOL", () -> task.executeTask(taskContext), initialDelay, period,
                TimeUnit.SECONDS);
        }
        DBRepMgrAuditScheduler.getINSTANCE().start();
    }

    /** Records the database user of conf/database_params.conf in DBCredentialsAudit, as an installation does. */
    private static void recordCredentials(Path conf) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(conf.resolve("database_params.conf"))) {
            props.load(in);
        }
        String url = System.getProperty("db.url", props.getProperty("url")).trim();
        try (Connection connection = DriverManager.getConnection(url, props.getProperty("username"), props.getProperty("password"));
             PreparedStatement statement = connection.prepareStatement(
                 "INSERT INTO dbcredentialsaudit (username, password) VALUES (?, ?) ON CONFLICT (username) DO UPDATE SET password = EXCLUDED.password")) {
            statement.setString(1, props.getProperty("username"));
            statement.setString(2, props.getProperty("password"));
            statement.executeUpdate();
        }
    }

    private static void createSchema(Path conf) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(conf.resolve("database_params.conf"))) {
            props.load(in);
        }
        String url = System.getProperty("db.url", props.getProperty("url")).trim();
        String query = URI.create(url.substring("jdbc:".length())).getQuery();
        if (query == null) {
            return;
        }
        for (String param : query.split("&")) {
            if (param.startsWith("currentSchema=")) {
                String schema = param.substring("currentSchema=".length());
                if (!schema.matches("[a-z_][a-z0-9_]*")) {
                    throw new IllegalArgumentException("Schema name " + schema + " is not a plain lower-case name");
                }
                try (Connection connection = DriverManager.getConnection(url, props.getProperty("username"), props.getProperty("password"));
                     Statement statement = connection.createStatement()) {
                    statement.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
                }
            }
        }
    }
}
