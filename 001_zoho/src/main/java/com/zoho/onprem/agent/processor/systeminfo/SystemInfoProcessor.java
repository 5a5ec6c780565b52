/*
 * Reports basic host facts in the response body: osType from the os.name property, port as the
 * https port looked up in conf/server.xml under the server home, and systemTime as the current
 * epoch milliseconds. One shared instance is reached through getINSTANCE.
 */
package com.zoho.onprem.agent.processor.systeminfo;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.util.AgentCommonsUtils;
import com.zoho.onprem.agent.util.GrpcUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class SystemInfoProcessor implements AgentRequestProcessor<AgentRequest, AgentResponse> {

    public static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    private static final SystemInfoProcessor INSTANCE = new SystemInfoProcessor();

    @Override
    public AgentResponse processRequest(AgentRequest request) throws Exception {
        // Properties is a Hashtable, so a put with a null value throws NullPointerException. A
        // null os.name or a null port lookup result therefore aborts the request before any
        // response is built.
        Properties systemInfo = new Properties();
        systemInfo.put("osType", System.getProperty("os.name"));
        systemInfo.put("port", AgentCommonsUtils.getPropertyFromServerXMLFile("port", "https", SERVER_HOME.resolve(Paths.get("conf", "server.xml")).toString()));
        // The time is sent as a decimal string, not as a number.
        systemInfo.put("systemTime", String.valueOf(System.currentTimeMillis()));

        AgentResponse.Builder responseBuilder = AgentResponse.newBuilder();
        systemInfo.forEach((key, value) -> responseBuilder.putRespBody((String) key, GrpcUtil.packAsAny((Object) value)));

        return responseBuilder.build();
    }

    private SystemInfoProcessor() {
    }

    public static SystemInfoProcessor getINSTANCE() {
        return INSTANCE;
    }
}
