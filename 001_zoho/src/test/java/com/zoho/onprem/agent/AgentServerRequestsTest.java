/*
 * Starts the agent server in standalone mode in a separate JVM on a throwaway copy of server/conf,
 * with the gRPC port moved to a free one. It reads the child's output until the start line,
 * picking up the generated key on the way, and shares one key-authenticated channel with every
 * test. All tests also share the copied home, reading and writing files there. The @Order values
 * put the DFS test after the unannotated tests and the app-node test last, because that test stops
 * the server that the others depend on.
 */
package com.zoho.onprem.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcherUtil;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.processor.remotefile.RemoteFileType;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.TaskMarshaller;
import com.zoho.onprem.agent.tasks.impl.EntityRegisterTaskContext;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.agent.AgentServer;
import com.zoho.onprem.fw.pc.core.service.ServiceEntity;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * AgentServer.main started in standalone mode in a JVM of its own on a copy of the shipped server.home, and asked by a
 * client built on AgentReqDispatcher with the key it generated and logged.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentServerRequestsTest {

  /**
   * Temporary server.home for the child JVM; tests inspect and change files under it directly.
   */
  private static Path home;
  private static int port;
  /**
   * Child JVM; its output is read until the start line and then drained by a background thread.
   */
  private static Process agent;
  /**
   * Channel that carries the key captured from the agent's log; closed in stop().
   */
  private static GrpcChannel channel;

  @BeforeAll
  static void start() throws Exception {
    // A fresh temporary directory, so copyTree can create conf without meeting existing files.
    home = Files.createTempDirectory("agent-home");
    copyTree(Paths.get("server", "conf"), home.resolve("conf"));
    // Binding port 0 lets the OS pick a free port; the socket is closed so the agent can bind that
    // port itself.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Path grpcConfig = home.resolve("conf/PC/GRPC/grpc_config.json");
    // Every occurrence of the text 9500 in the copied gRPC config becomes the chosen port, so the
    // agent listens there.
    Files.writeString(grpcConfig, Files.readString(grpcConfig).replace("9500", String.valueOf(port)));
    // Same java binary and classpath as the test run; stderr is merged into stdout so one reader
    // sees all the output.
    agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, "-Dis.standalone.agent=true",
        AgentServer.class.getName()).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
    String key = null;
    String line;
    // Stops at the start line or at end of stream; every line before the start line is checked for
    // a key.
    while ((line = out.readLine()) != null && !line.contains("AGENT Server started")) {
      // A match is a whole line of "INFO:" and three spaces followed by exactly 43 characters from
      // A-Z, a-z, 0-9, '_' and '-'; if several lines match, the last one wins.
      Matcher generated = Pattern.compile("^INFO:   ([A-Za-z0-9_-]{43})$").matcher(line);
      if (generated.matches()) {
        key = generated.group(1);
      }
    }
    // A non-null line means the loop ended on the start line rather than at end of stream.
    assertTrue(line != null && key != null, "the standalone agent logs its generated key, then starts");
    // Keeps reading the child's output so it never blocks writing into a full pipe.
    new Thread(() -> out.lines().forEach(ignored -> { })).start();
    channel = channel("agent", key);
  }

  @AfterAll
  static void stop() throws Exception {
    // Channel first, then the process; waitFor makes sure the child has exited before the run
    // ends.
    channel.close();
    agent.destroy();
    agent.waitFor();
  }

  @Test
  void eachProcessorAnswers() throws Exception {
    assertTrue(GrpcUtil.isGrpcActive(channel));
    // The port is free once the socket closes, so the agent should report it available, while its
    // own listening port must come back as taken.
    int freePort;
    try (ServerSocket socket = new ServerSocket(0)) {
      freePort = socket.getLocalPort();
    }
    assertTrue(isAvailable(freePort));
    assertFalse(isAvailable(port), "the agent's own port is taken");
    Properties systemInfo = AgentReqDispatcherUtil.getINSTANCE().getSystemInfo(channel);
    assertEquals("8443", systemInfo.getProperty("port"));
    assertEquals(System.getProperty("os.name"), systemInfo.getProperty("osType"));

    // DEFAULT_DEPLOY runs a task that writes a key into a file under server.home; REMOTE_FILE reads it back.
    List<TaskContext> tasks = List.of(ConfFileTaskContext.builder().filePath("conf/PC/pc_global.properties")
        .addOrUpdateList(Map.of("agent.test.key", "written by the agent")).build(),
        EntityRegisterTaskContext.builder().serializedFileRelativePath("conf/service.ser").entity(ServiceEntity.builder()
            .order(9L).isEnabled(true).serviceName("Example").className("example.Service").build()).build());
    // Both tasks go in one DEFAULT_DEPLOY call; the properties task and the entity task are each
    // checked below through their own file.
    Map<String, String> reply = AgentDeployManager.getInstance()
        .addNode("DEFAULT_DEPLOY_PROCESSOR", Map.of(), new ArrayList<>(tasks), channel);
    assertEquals("success", reply.get("status"));
    // The file the agent wrote must deserialize back to a ServiceEntity with the name that was
    // sent.
    assertEquals("Example", TaskMarshaller.getInstance().deSerialize(Files.readAllBytes(home.resolve("conf/service.ser")),
        ServiceEntity.class).getServiceName());
    Properties written = AgentReqDispatcherUtil.getINSTANCE()
        .getRemoteFileConfig(RemoteFileType.PROPERTIES, "conf/PC/pc_global.properties", channel);
    assertEquals("written by the agent", written.getProperty("agent.test.key"));
    // The JSON file comes back as flat Properties with dotted keys, so the nested node_id reads as
    // node.node_id.
    Properties distribution = AgentReqDispatcherUtil.getINSTANCE()
        .getRemoteFileConfig(RemoteFileType.JSON, "conf/PC/distribution.json", channel);
    assertEquals("-1", distribution.getProperty("node.node_id"));
    assertEquals("false", distribution.getProperty("node.deployment.is_deployed"));
    // A relative path containing ".." must fail on the client with a RuntimeException.
    assertThrows(RuntimeException.class, () -> AgentReqDispatcherUtil.getINSTANCE()
        .getRemoteFileConfig(RemoteFileType.PROPERTIES, "../outside.properties", channel), "a path leaving server.home is refused");

    // DFS_DEPLOY goes as far as this machine allows: without the bundled 7-Zip it reports the failure.
    Map<String, String> dfs = AgentDeployManager.getInstance().addNode("DFS_DEPLOY_PROCESSOR",
        Map.of("GRPC_PORT", "9600", "SERVER_ID", "7", "INSTALL_PATH", home.toString()), new ArrayList<>(), channel);
    assertEquals("failure", dfs.get("status"));

    // An unknown processor name gets a normal reply whose "message" body says it is unsupported,
    // not a gRPC error.
    assertEquals("Service not supported", GrpcUtil.unpackAny(AgentReqDispatcher.getInstance()
        .sendReq(channel, "NO_SUCH_PROCESSOR").getRespBodyOrThrow("message"), String.class));
  }

  @Test
  void wrongOrMissingTokenIsRefused() throws Exception {
    // The file is snapshot first, so the final check proves the refused deploy changed nothing.
    Path target = home.resolve("conf/PC/pc_global.properties");
    String before = Files.readString(target);
    List<TaskContext> tasks = List.of(ConfFileTaskContext.builder().filePath("conf/PC/pc_global.properties")
        .addOrUpdateList(Map.of("refused.key", "x")).build());
    GrpcChannel wrong = channel("wrong", "not-the-agent-key");
    GrpcChannel none = channel("none", "");
    // An empty token and a wrong token are refused with different status codes: INVALID_ARGUMENT
    // and UNAUTHENTICATED.
    try {
      StatusRuntimeException refused = assertThrows(StatusRuntimeException.class,
          () -> AgentDeployManager.getInstance().addNode("DEFAULT_DEPLOY_PROCESSOR", Map.of(), new ArrayList<>(tasks), wrong));
      assertEquals(Status.Code.UNAUTHENTICATED, refused.getStatus().getCode());
      StatusRuntimeException missing = assertThrows(StatusRuntimeException.class,
          () -> AgentReqDispatcher.getInstance().sendReq(none, "PING_PROCESSOR"));
      assertEquals(Status.Code.INVALID_ARGUMENT, missing.getStatus().getCode());
      assertEquals(before, Files.readString(target), "a refused call runs no task");
    } finally {
      // Extra channels are closed even when an assertion fails; the shared channel stays open.
      wrong.close();
      none.close();
    }
  }

  /**
   * Runs after the unannotated tests, which rely on the home without bin/ and archive, and before
   * the shutdown test.
   */
  @Test
  @Order(Integer.MAX_VALUE - 1)
  void dfsDeployAfterAFailedOneAnswers() throws Exception {
    // Debian's 7zz as the bundled 7-Zip; the archive's bin script has no bin/ to go to in this home at first
    Path sevenZip = Stream.of(System.getenv("PATH").split(":")).map(dir -> Paths.get(dir, "7zz")).filter(Files::isExecutable).findFirst().orElseThrow();
    // The symlink sits where this home's lib/archiver layout expects an archiver named 7zzs.
    Files.createSymbolicLink(Files.createDirectories(home.resolve("lib/archiver/linux/x86-64")).resolve("7zzs"), sevenZip);
    Path content = Files.createTempDirectory("dfs-content");
    Files.writeString(Files.createDirectories(content.resolve("bin")).resolve("setCommonEnv.sh"), "# set by DFS\n");
    // Builds DFS_Migration.zip at the home root from the temp directory, so the archive holds
    // bin/setCommonEnv.sh; exit code 0 means the zip was written.
    assertEquals(0, new ProcessBuilder(sevenZip.toString(), "a", home.resolve("DFS_Migration.zip").toString(), "bin").directory(content.toFile()).start().waitFor());
    Map<String, Object> params = Map.of("GRPC_PORT", "9600", "SERVER_ID", "7", "INSTALL_PATH", home.toString());
    // The same params map is used for the failing call and the retry, so only the new bin/
    // directory differs between them.
    assertEquals("failure", AgentDeployManager.getInstance().addNode("DFS_DEPLOY_PROCESSOR", params, new ArrayList<>(), channel).get("status"));
    Files.createDirectories(home.resolve("bin"));
    // The preemptive 60-second limit turns a retry that hangs into a test failure instead of a
    // stuck build.
    assertEquals("success", assertTimeoutPreemptively(Duration.ofSeconds(60), () -> AgentDeployManager.getInstance()
        .addNode("DFS_DEPLOY_PROCESSOR", params, new ArrayList<>(), channel)).get("status"), "the folder the failed deploy left is removed first");
    // The extracted script must be exactly the one packed above, proving the archive was unpacked
    // into home.
    assertEquals("# set by DFS\n", Files.readString(home.resolve("bin/setCommonEnv.sh")));
  }

  /**
   * Ordered last because the server shuts down after answering, which would break any test after
   * it.
   */
  @Test
  @Order(Integer.MAX_VALUE)
  void appNodeDeployConfiguresAChildAndShutsTheServerDown() throws Exception {
    Map<String, String> reply = AgentDeployManager.getInstance().addNode("APP_NODE_DEPLOY_PROCESSOR",
        Map.of("DEPLOY_TYPE", "3", "DEPLOY_ID", "7"), new ArrayList<>(), channel);
    assertEquals("success", reply.get("status"));
    Properties distribution = AgentReqDispatcherUtil.getINSTANCE()
        .getRemoteFileConfig(RemoteFileType.JSON, "conf/PC/distribution.json", channel);
    assertEquals("7", distribution.getProperty("node.deployment.deploy_id"));
    assertEquals("true", distribution.getProperty("node.deployment.is_autoregister"));
    // Seven seconds leaves a margin over the five-second shutdown delay stated in the assertion
    // message.
    Thread.sleep(7000);
    assertFalse(GrpcUtil.isGrpcActive(channel), "the server stops five seconds after the reply");
  }

  /**
   * Sends the port as a packed Any under PORT and unpacks the IS_AVAILABLE body as a Boolean;
   * getRespBodyOrThrow throws if that key is missing.
   */
  private static boolean isAvailable(int checkedPort) throws Exception {
    return GrpcUtil.unpackAny(AgentReqDispatcher.getInstance().sendReq(channel, "PORT_VALIDATOR",
        builder -> builder.putReqBody("PORT", GrpcUtil.packAsAny(checkedPort))).getRespBodyOrThrow("IS_AVAILABLE"), Boolean.class);
  }

  /**
   * Every call on the returned channel carries a fixed client name and the given token through the
   * interceptor; it connects to localhost on the agent's port.
   */
  private static GrpcChannel channel(String name, String token) {
    DefaultClientTokenInterceptor tokenInterceptor = new DefaultClientTokenInterceptor() {
      @Override
      protected String getClientName() {
        return "AGENT_TEST_CLIENT";
      }

      @Override
      protected String getAccessToken() {
        return token;
      }
    };
    return GrpcChannel.newChannel(name, GrpcChannelConfig.builder().hostAddress("localhost").port(port)
        .addGlobalClientInterceptors(tokenInterceptor).build()).createChannel();
  }

  /**
   * Files.walk lists the source root and each directory before its contents, so directories exist
   * before their files are copied; Files.copy throws if a target file already exists.
   */
  private static void copyTree(Path source, Path target) throws Exception {
    try (var paths = Files.walk(source)) {
      for (Path path : (Iterable<Path>) paths::iterator) {
        Path copy = target.resolve(source.relativize(path).toString());
        if (Files.isDirectory(path)) {
          Files.createDirectories(copy);
        } else {
          Files.copy(path, copy);
        }
      }
    }
  }
}
