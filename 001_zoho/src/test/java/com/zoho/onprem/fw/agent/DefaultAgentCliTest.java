/*
 * Starts the agent CLI in a separate JVM on a temporary copy of server/conf, using a free port and
 * a plaintext access token unique to the run that is appended to pc_global.properties. Once the
 * start line shows up in the child's output, the test checks that the token no longer appears in
 * plain text in the file. It then checks that a channel sending the token is answered, while one
 * sending a different token gets UNAUTHENTICATED. Channels and the process are released in a
 * finally block whatever the outcome.
 */
package com.zoho.onprem.fw.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcherUtil;
import com.zoho.onprem.agent.util.GrpcUtil;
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

import org.junit.jupiter.api.Test;

/**
 * DefaultAgentCli.main started in a JVM of its own on a copy of the shipped server.home with a token of the run, then
 * asked by a client built on AgentReqDispatcher: it answers the header token that equals the decrypted
 * pc.agent.access_token and refuses another.
 */
class DefaultAgentCliTest {

  @Test
  void startsAndAnswersOnlyItsToken() throws Exception {
    Path home = Files.createTempDirectory("agent-cli-home");
    try (var paths = Files.walk(Paths.get("server", "conf"))) {
      for (Path source : (Iterable<Path>) paths::iterator) {
        // Relativizing against "server" rather than "server/conf" keeps the conf/ prefix in the
        // copied paths.
        Path target = home.resolve(Paths.get("server").relativize(source).toString());
        if (Files.isDirectory(source)) {
          Files.createDirectories(target);
        } else {
          Files.copy(source, target);
        }
      }
    }
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Path grpcConfig = home.resolve("conf/PC/GRPC/grpc_config.json");
    Files.writeString(grpcConfig, Files.readString(grpcConfig).replace("9500", String.valueOf(port)));
    // nanoTime makes the token differ between runs, so finding it in the file can only mean this
    // run left it in plain text.
    String token = "token-" + System.nanoTime();
    Path pcGlobal = home.resolve("conf/PC/pc_global.properties");
    // The newline before the key keeps it off the file's last line when that line has no trailing
    // newline.
    Files.writeString(pcGlobal, Files.readString(pcGlobal) + "\npc.agent.access_token=" + token + "\n");

    Process agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home, DefaultAgentCli.class.getName())
        .redirectErrorStream(true).start();
    GrpcChannel right = null;
    GrpcChannel wrong = null;
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
      String line;
      // Lines before the start line are skipped; at end of stream line becomes null and the
      // assertion below fails.
      while ((line = out.readLine()) != null && !line.startsWith("Agent GRPC Server started")) {
        // the agent's start-up output
      }
      // The whole line is compared, so the reported port must be exactly the one written into
      // grpc_config.json.
      assertEquals("Agent GRPC Server started, listening on port :: " + port, line);
      assertFalse(Files.readString(pcGlobal).contains(token), "the token is kept encrypted");

      right = channel("right", port, token);
      wrong = channel("wrong", port, "not-" + token);
      assertTrue(GrpcUtil.isGrpcActive(right));
      assertEquals(System.getProperty("os.name"),
          AgentReqDispatcherUtil.getINSTANCE().getSystemInfo(right).getProperty("osType"));
      // The lambda needs an effectively final variable, and wrong is reassigned, so it is copied
      // here.
      GrpcChannel refusedChannel = wrong;
      StatusRuntimeException refused = assertThrows(StatusRuntimeException.class,
          () -> AgentReqDispatcher.getInstance().sendReq(refusedChannel, "PING_PROCESSOR"));
      assertEquals(Status.Code.UNAUTHENTICATED, refused.getStatus().getCode());
    } finally {
      // The null checks cover a failure before the channels were created, such as the agent never
      // starting.
      if (right != null) {
        right.close();
      }
      if (wrong != null) {
        wrong.close();
      }
      agent.destroy();
      agent.waitFor();
    }
  }

  private static GrpcChannel channel(String name, int port, String token) {
    DefaultClientTokenInterceptor tokenInterceptor = new DefaultClientTokenInterceptor() {
      @Override
      protected String getClientName() {
        return "AGENT_CLI_TEST_CLIENT";
      }

      @Override
      protected String getAccessToken() {
        return token;
      }
    };
    return GrpcChannel.newChannel(name, GrpcChannelConfig.builder().hostAddress("localhost").port(port)
        .addGlobalClientInterceptors(tokenInterceptor).build()).createChannel();
  }
}
