/*
 * Runs DATABASE_DEPLOY inside this JVM instead of in a child process. It sets server.home and
 * is.standalone.agent as system properties, builds a minimal home, and starts a gRPC server with
 * the dispatcher service and the agent server interceptor. The client's token is read from the
 * same AgentAuthManager, so client and server share one key. It needs a local PostgreSQL on port
 * 5432 with database ear and user postgres/postgres. Requests follow a fixed sequence: install
 * folder, DR details sent twice, a configuration reload check, and a DC set-up refused for lack of
 * an archive.
 */
package com.zoho.onprem.fw.agent.deployment.server.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.onprem.agent.communication.grpc.AgentReqDispatcherService;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.agent.auth.AgentAuthManager;
import com.zoho.onprem.fw.agent.deployment.server.interceptor.AgentServerInterceptor;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import com.zoho.toolkit.grpc.commons.server.GrpcServer;
import com.zoho.toolkit.grpc.commons.server.GrpcServerConfig;
import com.zoho.toolkit.grpc.commons.server.GrpcServerManager;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * DATABASE_DEPLOY on a standalone agent as AgentServer registers it, asked the way DRDeployStrategy and
 * AbstractDBDeployStratgey ask it: the install folder, the DR's details recorded on the DC (failover properties,
 * pg_hba.conf entries, configuration reloaded on the local PostgreSQL), and a DC set-up with no migration archive sent.
 */
class DatabaseDeployProcessorTest {

  @Test
  void databaseDeployAnswers() throws Exception {
    Path home = Files.createTempDirectory("db-deploy-home");
    Files.createDirectories(home.resolve("conf/PC/GRPC"));
    Files.copy(Paths.get("server/conf/database_params.conf"), home.resolve("conf/database_params.conf"));
    // Starts as a DC node with id 1; the DR details must add the peer keys and leave cluster.type
    // as DC.
    Files.writeString(home.resolve("conf/PC/failover.properties"), "cluster.type=DC\ncluster.node.id=1\n");
    Files.createDirectories(home.resolve("pgsql/etc"));
    Files.createDirectories(home.resolve("pgsql/data"));
    Files.writeString(home.resolve("pgsql/etc/.pgpass"), "*:*:*:postgres:postgres\n");
    // The single starting line must stay first, ahead of the added entries.
    Files.writeString(home.resolve("pgsql/data/pg_hba.conf"), "local    all    all    trust\n");
    // These are JVM-wide and remain set after the test; they are set before the auth manager and
    // server are created.
    System.setProperty("server.home", home.toString());
    System.setProperty("is.standalone.agent", "true");
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Only the default server section of this config is used below, with every 9500 replaced by
    // the free port.
    Files.writeString(home.resolve("conf/PC/GRPC/grpc_config.json"),
        Files.readString(Paths.get("server/conf/PC/GRPC/grpc_config.json")).replace("9500", String.valueOf(port)));
    AgentAuthManager.getInstance().initialize();
    GrpcServer server = GrpcServerManager.defaultInstance().createServer("default", GrpcServerConfig.builder()
        .fromConfig(ConfigFactory.parseFile(home.resolve("conf/PC/GRPC/grpc_config.json"), ConfigFormat.JSON)
            .getConfig("grpc_servers").getConfig("default"))
        .addBindableServices(List.of(new AgentReqDispatcherService()))
        .addGlobalServerInterceptors(AgentServerInterceptor.getINSTANCE()).build()).startServer();
    // Registered after the server has started but before the first request reaches it.
    AgentReqDispatcherService.addProcessor("DATABASE_DEPLOY_PROCESSOR", PCDatabaseDeployProcessor.getINSTANCE());
    GrpcChannel channel = GrpcChannel.newChannel("db-deploy", GrpcChannelConfig.builder().hostAddress("localhost")
        .port(port).addGlobalClientInterceptors(new DefaultClientTokenInterceptor() {
          @Override
          protected String getClientName() {
            return "DB_DEPLOY_TEST";
          }

          @Override
          protected String getAccessToken() {
            return AgentAuthManager.getInstance().getAuthKey();
          }
        }).build()).createChannel();
    try {
      // The get_install_dir action answers with home/pgsql/data as a String under install_dir.
      assertEquals(home.resolve("pgsql/data").toString(), GrpcUtil.unpackAny(AgentReqDispatcher.getInstance()
          .sendReq(channel, "DATABASE_DEPLOY_PROCESSOR", builder -> builder
              .putReqBody("ACTION", GrpcUtil.packAsAny("get_install_dir"))
              .putReqBody("DEPLOY_TYPE", GrpcUtil.packAsAny("get_cluster_details")))
          .getRespBodyOrThrow("install_dir"), String.class));

      String drHost = InetAddress.getLoopbackAddress().getHostAddress();
      Map<String, Object> drDetails = Map.of("DEPLOY_TYPE", "DR", "PEER_HOST", drHost, "PEER_PORT", "5432",
          "pc.standby.database.node.id", "2", "pc.peer.database.instance.id", "20",
          "peer.postgres.data.path", "/opt/dr/pgsql/data", "SUPER_USER_PASS", "postgres", "action", "set_dc_details_in_dr");
      // Load time before the DR calls; the check further down needs a strictly later value.
      Timestamp loadedBefore = confLoadTime();
      assertEquals("true", AgentDeployManager.getInstance()
          .addNode("DATABASE_DEPLOY_PROCESSOR", drDetails, new ArrayList<>(), channel).get("status"));
      // Same details a second time, so the pg_hba assertion can show the entries were not added
      // twice.
      assertEquals("true", AgentDeployManager.getInstance()
          .addNode("DATABASE_DEPLOY_PROCESSOR", drDetails, new ArrayList<>(), channel).get("status"));
      Properties failover = new Properties();
      try (InputStream in = Files.newInputStream(home.resolve("conf/PC/failover.properties"))) {
        failover.load(in);
      }
      assertEquals(drHost, failover.getProperty("cluster.peer.host"));
      assertEquals("2", failover.getProperty("pc.standby.database.node.id"));
      assertEquals("20", failover.getProperty("pc.peer.database.instance.id"));
      assertEquals("/opt/dr/pgsql/data", failover.getProperty("peer.postgres.data.path"));
      assertEquals("DC", failover.getProperty("cluster.type"));
      // Expected result: the original local line, then one replication line for postgres and one
      // for repmgr, both md5 from the DR host only.
      assertEquals(List.of("local    all    all    trust", "host    postgres    replication    " + drHost + "/32    md5",
          "host    repmgr    repmgr    " + drHost + "/32    md5"), Files.readAllLines(home.resolve("pgsql/data/pg_hba.conf")),
          "each entry once, though the details came twice");
      // A configuration reload in PostgreSQL can take effect after the reply, so this polls up to
      // 50 times 100 ms, about 5 seconds.
      for (int i = 0; i < 50 && !confLoadTime().after(loadedBefore); i++) {
        Thread.sleep(100);
      }
      assertTrue(confLoadTime().after(loadedBefore), "the local server reloaded its configuration");

      // A DC set-up asked for before the primary node sent DCMigration.zip is refused, and nothing is laid out.
      Map<String, String> dc = AgentDeployManager.getInstance().addNode("DATABASE_DEPLOY_PROCESSOR",
          Map.of("DEPLOY_TYPE", "DC", "SUPER_USER_PASS", "postgres", "action", "configure", "DB_NODE_ID", "1"),
          new ArrayList<>(), channel);
      // A refusal comes back as status "false" with an error_message naming the missing archive
      // path under home.
      assertEquals("false", dc.get("status"));
      assertEquals("Migration archive not found: " + home.resolve("DCMigration.zip"), dc.get("error_message"));
      assertTrue(Files.notExists(home.resolve("DC_Migration")));
    } finally {
      // The channel is closed before the server, in the finally block.
      channel.close();
      server.close();
    }
  }

  /**
   * Opens a new connection as postgres to the local ear database each time and returns
   * pg_conf_load_time().
   */
  private static Timestamp confLoadTime() throws Exception {
    try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/ear", "postgres", "postgres");
         Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery("SELECT pg_conf_load_time()")) {
      rs.next();
      return rs.getTimestamp(1);
    }
  }
}
