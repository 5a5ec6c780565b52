/*
 * A command-line client that opens a GrpcChannel with a token interceptor and calls the agent's
 * processors in turn. It pings, validates ports, reads system info, runs a conf-file deploy and
 * reads that file back, reads a JSON file, runs database and DFS deploy requests, and round-trips
 * a file through FileTransfer. Each of the three channels is closed in its own finally. The second
 * channel sends a wrong token and reports whether the call was refused. The third runs only when
 * the fourth argument is app-node.
 */
package example;

import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcher;
import com.zoho.onprem.agent.communication.grpc.client.AgentReqDispatcherUtil;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.deployment.client.AgentDeployManager;
import com.zoho.onprem.agent.processor.remotefile.RemoteFileType;
import com.zoho.onprem.agent.tasks.TaskContext;
import com.zoho.onprem.agent.tasks.impl.ConfFileTaskContext;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.onprem.fw.pc.core.components.grpc.interceptor.DefaultClientTokenInterceptor;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.toolkit.grpc.commons.client.GrpcChannel;
import com.zoho.toolkit.grpc.commons.client.GrpcChannelConfig;
import com.zoho.toolkit.grpc.filesync.FileTransfer;
import com.zoho.toolkit.grpc.filesync.FileTransferOptions;

import io.grpc.StatusRuntimeException;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A client of a running agent (AgentServer or DefaultAgentCli) built on AgentReqDispatcher: asks each processor,
 * sends a file up and back down, and shows a call with a wrong token refused.
 * Arguments: host port token (the header token the agent checks; any text for an agent without a check), and
 * app-node to end by configuring the agent's node as a child app node (AgentServer then shuts its server down).
 */
public class AgentClientExample {

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments it prints usage and returns before opening any channel.
        if (args.length < 3) {
            System.out.println("usage: AgentClientExample <host> <port> <token> [app-node]");
            return;
        }
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        GrpcChannel channel = channel(host, port, args[2]);
        try {
            System.out.println("PING_PROCESSOR answers: " + GrpcUtil.isGrpcActive(channel));
            int freePort;
            // Binding port 0 gets a port the OS reports as free. The socket is closed on leaving
            // the try, so the agent is asked about a port no one holds at that moment.
            try (ServerSocket socket = new ServerSocket(0)) {
                freePort = socket.getLocalPort();
            }
            // The second check asks about the port the agent was reached on.
            System.out.println("PORT_VALIDATOR port " + freePort + " available: " + isAvailable(channel, freePort)
                    + ", port " + port + " available: " + isAvailable(channel, port));
            System.out.println("SYSTEM_INFO_PROCESSOR: " + AgentReqDispatcherUtil.getINSTANCE().getSystemInfo(channel));

            // A random value makes the later read-back show this run's write rather than an older
            // one.
            String value = "written " + UUID.randomUUID();
            // The task adds or updates example.agent.key in pc_global.properties. List.of is
            // immutable, so addNode is handed a mutable ArrayList copy.
            List<TaskContext> tasks = List.of(ConfFileTaskContext.builder().filePath("conf/PC/pc_global.properties")
                    .addOrUpdateList(Map.of("example.agent.key", value)).build());
            System.out.println("DEFAULT_DEPLOY_PROCESSOR (a CONF_FILE_TASK under server.home): "
                    + AgentDeployManager.getInstance().addNode("DEFAULT_DEPLOY_PROCESSOR", Map.of(), new ArrayList<>(tasks), channel));
            // The same file is read back as PROPERTIES, and the key should hold the value the
            // deploy just wrote.
            System.out.println("REMOTE_FILE_PROCESSOR conf/PC/pc_global.properties example.agent.key = " + AgentReqDispatcherUtil.getINSTANCE()
                    .getRemoteFileConfig(RemoteFileType.PROPERTIES, "conf/PC/pc_global.properties", channel).getProperty("example.agent.key"));
            System.out.println("REMOTE_FILE_PROCESSOR conf/PC/distribution.json: " + AgentReqDispatcherUtil.getINSTANCE()
                    .getRemoteFileConfig(RemoteFileType.JSON, "conf/PC/distribution.json", channel));
            // The builder lambda puts two request-body entries, each packed as Any. reply then
            // unpacks the whole response body.
            System.out.println("DATABASE_DEPLOY_PROCESSOR get_install_dir: " + reply(AgentReqDispatcher.getInstance().sendReq(channel,
                    "DATABASE_DEPLOY_PROCESSOR", builder -> builder.putReqBody("DEPLOY_TYPE", GrpcUtil.packAsAny("get_cluster_details"))
                            .putReqBody("ACTION", GrpcUtil.packAsAny("get_install_dir")))));
            // GRPC_PORT is the agent's own port as a string, INSTALL_PATH is empty, and no tasks
            // are passed.
            System.out.println("DFS_DEPLOY_PROCESSOR (DFS_Migration.zip in server.home): " + AgentDeployManager.getInstance().addNode(
                    "DFS_DEPLOY_PROCESSOR", Map.of("GRPC_PORT", String.valueOf(port), "SERVER_ID", "1", "INSTALL_PATH", ""), new ArrayList<>(), channel));

            // The uploaded file holds the same random value, so the fetched copy can be compared
            // with it by eye.
            Path local = Files.createTempDirectory("agent-example");
            Files.writeString(local.resolve("up.txt"), value);
            FileTransfer transfer = FileTransfer.newFileTransfer("base_dir", channel);
            // The remote path is relative to the transfer's base_dir, and the same path fetches it
            // back into down.txt.
            transfer.sendFile(local.resolve("up.txt"), "example/up.txt", FileTransferOptions.builder().build());
            transfer.getFile("example/up.txt", local.resolve("down.txt"), FileTransferOptions.builder().build());
            System.out.println("file transfer: sent up.txt to base_dir/example/up.txt, fetched it back: " + Files.readString(local.resolve("down.txt")));
        } finally {
            // The channel is closed even when a call above throws.
            channel.close();
        }

        // Only the token differs from the first channel.
        GrpcChannel wrongToken = channel(host, port, "not-the-token");
        try {
            // A refused call surfaces as StatusRuntimeException, and if it returns normally the
            // agent did not check the token.
            AgentReqDispatcher.getInstance().sendReq(wrongToken, "PING_PROCESSOR");
            System.out.println("a wrong token was let through (the agent runs without a token check)");
        } catch (StatusRuntimeException ex) {
            System.out.println("a wrong token is refused: " + ex.getStatus());
        } finally {
            wrongToken.close();
        }

        // The fourth argument must equal app-node exactly.
        if (args.length > 3 && args[3].equals("app-node")) {
            GrpcChannel appNode = channel(host, port, args[2]);
            try {
                // The deploy type is the enum's int form passed as a string, and no tasks are
                // sent.
                System.out.println("APP_NODE_DEPLOY_PROCESSOR (configures a child app node): " + AgentDeployManager.getInstance().addNode(
                        "APP_NODE_DEPLOY_PROCESSOR", Map.of("DEPLOY_TYPE", String.valueOf(DeployStrategy.DeployType.DEPLOY_AND_AUTOREGISTER.getType()),
                                "DEPLOY_ID", "7"), new ArrayList<>(), appNode));
                System.out.println("REMOTE_FILE_PROCESSOR conf/PC/distribution.json: " + AgentReqDispatcherUtil.getINSTANCE()
                        .getRemoteFileConfig(RemoteFileType.JSON, "conf/PC/distribution.json", appNode));
            } finally {
                appNode.close();
            }
        }
    }

    private static boolean isAvailable(GrpcChannel channel, int port) throws Exception {
        // getRespBodyOrThrow fails if the response has no IS_AVAILABLE entry, and the value is
        // unpacked as Boolean.
        return GrpcUtil.unpackAny(AgentReqDispatcher.getInstance().sendReq(channel, "PORT_VALIDATOR",
                builder -> builder.putReqBody("PORT", GrpcUtil.packAsAny(port))).getRespBodyOrThrow("IS_AVAILABLE"), Boolean.class);
    }

    private static Map<String, Object> reply(AgentResponse response) {
        // Every value of the response body is unpacked as Object.
        return GrpcUtil.unpackMapOfAnyObject(response.getRespBodyMap(), Object.class);
    }

    private static GrpcChannel channel(String host, int port, String token) {
        // A UUID gives each channel a distinct name. The anonymous interceptor supplies the fixed
        // client name and the given token for every call on the channel.
        return GrpcChannel.newChannel("agent-" + UUID.randomUUID(), GrpcChannelConfig.builder().hostAddress(host).port(port)
                .addGlobalClientInterceptors(new DefaultClientTokenInterceptor() {
                    @Override
                    protected String getClientName() {
                        return "AGENT_EXAMPLE_CLIENT";
                    }

                    @Override
                    protected String getAccessToken() {
                        return token;
                    }
                }).build()).createChannel();
    }
}
