package com.zoho.onprem.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.onprem.agent.communication.grpc.AgentReqDispatcherService;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcherUtil;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.deployment.processor.DefaultDeployProcessor;
import com.zoho.onprem.agent.processor.common.PingProcessor;
import com.zoho.onprem.agent.processor.common.PortValidator;
import com.zoho.onprem.agent.processor.remotefile.DefaultRemoteFileProcessor;
import com.zoho.onprem.agent.processor.remotefile.RemoteFileType;
import com.zoho.onprem.agent.processor.systeminfo.SystemInfoProcessor;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.agent.auth.AgentAuthManager;
import com.zoho.onprem.fw.agent.deployment.server.interceptor.AgentServerInterceptor;
import com.zoho.onprem.fw.agent.deployment.server.processor.sharedfolder.PCDFSDeployProcessor;
import com.zoho.onprem.fw.pc.PCDistributionConstants;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import com.zoho.toolkit.grpc.commons.server.GrpcServer;
import com.zoho.toolkit.grpc.commons.server.GrpcServerConfig;
import com.zoho.toolkit.grpc.commons.server.GrpcServerManager;
import com.zoho.toolkit.grpc.filesync.FileTransfer;
import com.zoho.toolkit.grpc.filesync.FileTransferOptions;
import com.zoho.toolkit.grpc.filesync.FileTransferService;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The standalone agent server joined as AgentServer.main joins it (the shipped grpc_config.json, file transfer over
 * server.home, the request service, the generated-key interceptor, then the processors), and asked by a client built
 * on AgentReqDispatcher.
 */
class AgentServerRequestsTest {

  private static Path home;
  private static int port;
  private static GrpcServer server;
  private static GrpcChannel channel;

  @BeforeAll
  static void start() throws Exception {
    home = Files.createTempDirectory("agent-home");
    copyTree(Paths.get("server", "conf"), home.resolve("conf"));
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Path grpcConfig = home.resolve("conf/PC/GRPC/grpc_config.json");
    Files.writeString(grpcConfig, Files.readString(grpcConfig).replace("9500", String.valueOf(port)));
    System.setProperty("server.home", home.toString());
    System.setProperty("is.standalone.agent", "true");

    AgentAuthManager.getInstance().initialize();
    Config config = ConfigFactory.parseFile(PCDistributionConstants.GRPC_CONFIG_PATH, ConfigFormat.JSON)
        .getConfig("grpc_servers").getConfig("default");
    FileTransferService fileTransferService = new FileTransferService();
    fileTransferService.fileMapping().addMapping("base_dir", home);
    GrpcServerConfig.Builder builder = GrpcServerConfig.builder().fromConfig(config)
        .addBindableServices(List.of(fileTransferService, new AgentReqDispatcherService()));
    if (AgentAuthManager.getInstance().isStandaloneMode()) {
      builder.addGlobalServerInterceptors(AgentServerInterceptor.getINSTANCE());
    }
    server = GrpcServerManager.defaultInstance().createServer("default", builder.build()).startServer();
    AgentReqDispatcherService.addProcessor("DEFAULT_DEPLOY_PROCESSOR", DefaultDeployProcessor.getINSTANCE());
    AgentReqDispatcherService.addProcessor("DFS_DEPLOY_PROCESSOR", PCDFSDeployProcessor.getINSTANCE());
    AgentReqDispatcherService.addProcessor("REMOTE_FILE_PROCESSOR", DefaultRemoteFileProcessor.getINSTANCE());
    AgentReqDispatcherService.addProcessor("SYSTEM_INFO_PROCESSOR", SystemInfoProcessor.getINSTANCE());
    AgentReqDispatcherService.addProcessor("PORT_VALIDATOR", PortValidator.getINSTANCE());
    AgentReqDispatcherService.addProcessor("PING_PROCESSOR", PingProcessor.getINSTANCE());
    channel = channel("agent", AgentAuthManager.getInstance().getAuthKey());
  }

  @AfterAll
  static void stop() {
    channel.close();
    server.close();
  }

  @Test
  void eachProcessorAnswers() throws Exception {
    assertTrue(GrpcUtil.isGrpcActive(channel));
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
        .addOrUpdateList(Map.of("agent.test.key", "written by the agent")).build());
    Map<String, String> reply = AgentDeployManager.getInstance()
        .addNode("DEFAULT_DEPLOY_PROCESSOR", Map.of(), new ArrayList<>(tasks), channel);
    assertEquals("success", reply.get("status"));
    Properties written = AgentReqDispatcherUtil.getINSTANCE()
        .getRemoteFileConfig(RemoteFileType.PROPERTIES, "conf/PC/pc_global.properties", channel);
    assertEquals("written by the agent", written.getProperty("agent.test.key"));
    Properties distribution = AgentReqDispatcherUtil.getINSTANCE()
        .getRemoteFileConfig(RemoteFileType.JSON, "conf/PC/distribution.json", channel);
    assertEquals("-1", distribution.getProperty("node.node_id"));
    assertEquals("false", distribution.getProperty("node.deployment.is_deployed"));
    assertThrows(RuntimeException.class, () -> AgentReqDispatcherUtil.getINSTANCE()
        .getRemoteFileConfig(RemoteFileType.PROPERTIES, "../outside.properties", channel), "a path leaving server.home is refused");

    // DFS_DEPLOY goes as far as this machine allows: without the bundled 7-Zip it reports the failure.
    Map<String, String> dfs = AgentDeployManager.getInstance().addNode("DFS_DEPLOY_PROCESSOR",
        Map.of("GRPC_PORT", "9600", "SERVER_ID", "7", "INSTALL_PATH", home.toString()), new ArrayList<>(), channel);
    assertEquals("failure", dfs.get("status"));

    assertEquals("Service not supported", GrpcUtil.unpackAny(AgentReqDispatcher.getInstance()
        .sendReq(channel, "NO_SUCH_PROCESSOR").getRespBodyOrThrow("message"), String.class));
  }

  @Test
  void fileGoesUpAndDown() throws Exception {
    Path local = Files.createTempDirectory("agent-client");
    Files.writeString(local.resolve("notes.txt"), "sent to the agent");
    FileTransfer transfer = FileTransfer.newFileTransfer("base_dir", channel);
    transfer.sendFile(local.resolve("notes.txt"), "uploads/notes.txt", FileTransferOptions.builder().build());
    assertEquals("sent to the agent", Files.readString(home.resolve("uploads/notes.txt")));
    transfer.getFile("conf/server.xml", local.resolve("server.xml"), FileTransferOptions.builder().build());
    assertEquals(Files.readString(home.resolve("conf/server.xml")), Files.readString(local.resolve("server.xml")));
    StatusRuntimeException outside = assertThrows(StatusRuntimeException.class,
        () -> transfer.getFile("../etc/passwd", local.resolve("passwd"), FileTransferOptions.builder().build()));
    assertEquals(Status.Code.PERMISSION_DENIED, outside.getStatus().getCode());
  }

  @Test
  void wrongOrMissingTokenIsRefused() throws Exception {
    Path target = home.resolve("conf/PC/pc_global.properties");
    String before = Files.readString(target);
    List<TaskContext> tasks = List.of(ConfFileTaskContext.builder().filePath("conf/PC/pc_global.properties")
        .addOrUpdateList(Map.of("refused.key", "x")).build());
    GrpcChannel wrong = channel("wrong", "not-the-agent-key");
    GrpcChannel none = channel("none", "");
    try {
      StatusRuntimeException refused = assertThrows(StatusRuntimeException.class,
          () -> AgentDeployManager.getInstance().addNode("DEFAULT_DEPLOY_PROCESSOR", Map.of(), new ArrayList<>(tasks), wrong));
      assertEquals(Status.Code.UNAUTHENTICATED, refused.getStatus().getCode());
      StatusRuntimeException missing = assertThrows(StatusRuntimeException.class,
          () -> AgentReqDispatcher.getInstance().sendReq(none, "PING_PROCESSOR"));
      assertEquals(Status.Code.INVALID_ARGUMENT, missing.getStatus().getCode());
      assertEquals(before, Files.readString(target), "a refused call runs no task");
    } finally {
      wrong.close();
      none.close();
    }
  }

  private static boolean isAvailable(int checkedPort) throws Exception {
    return GrpcUtil.unpackAny(AgentReqDispatcher.getInstance().sendReq(channel, "PORT_VALIDATOR",
        builder -> builder.putReqBody("PORT", GrpcUtil.packAsAny(checkedPort))).getRespBodyOrThrow("IS_AVAILABLE"), Boolean.class);
  }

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
