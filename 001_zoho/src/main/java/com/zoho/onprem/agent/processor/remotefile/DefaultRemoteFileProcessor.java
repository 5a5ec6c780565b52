/*
 * Reads a configuration file under the server home and returns its entries as response body
 * fields. processRequest takes fileType and filePath from the request and confines the path to the
 * server home. It parses PROPERTIES or JSON files with ConfigFactory and copies each property into
 * the response. Other types go to processAdditionalFileTypes, which throws unless a subclass
 * overrides it.
 */
package com.zoho.onprem.agent.processor.remotefile;

import com.zoho.onprem.agent.communication.AgentRequestProcessor;
import com.zoho.onprem.agent.communication.grpc.io.AgentRequest;
import com.zoho.onprem.agent.communication.grpc.io.AgentResponse;
import com.zoho.onprem.agent.util.GrpcUtil;
import com.zoho.toolkit.conf.Config;
import com.zoho.toolkit.conf.ConfigFactory;
import com.zoho.toolkit.conf.ConfigFormat;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class DefaultRemoteFileProcessor implements AgentRequestProcessor<AgentRequest, AgentResponse> {

    public static final Path SERVER_HOME = Paths.get(System.getProperty("server.home"));

    private static final DefaultRemoteFileProcessor INSTANCE = new DefaultRemoteFileProcessor();

    @Override
    public final AgentResponse processRequest(AgentRequest request) throws Exception {
        // Both lookups use getReqBodyOrThrow, so a request lacking fileType or filePath fails
        // before any file is touched.
        RemoteFileType fileType = getFileType(request);
        String relativeFilePath = getFilePath(request);

        AgentResponse.Builder responseBuilder = AgentResponse.newBuilder();

        switch(fileType) {
            case PROPERTIES: {
                prepareResponse(ConfigFactory.parseFile(resolveFilePath(relativeFilePath), ConfigFormat.PROPERTIES), responseBuilder);
                return responseBuilder.build();
            }
            case JSON: {
                prepareResponse(ConfigFactory.parseFile(resolveFilePath(relativeFilePath), ConfigFormat.JSON), responseBuilder);
                return responseBuilder.build();
            }
            default: {
                // XML reaches this branch.
                return processAdditionalFileTypes(fileType, relativeFilePath, request);
            }
        }

    }

    /**
     * The base is made absolute and normalized, and the resolved path is normalized too, so ".."
     * segments collapse before the containment check. For example "conf/../../etc/x" normalizes to
     * a path outside the base and is rejected with IllegalArgumentException. An absolute filePath
     * replaces the base on resolve, so it passes only if it lies under the home.
     */
    private Path resolveFilePath(String relativeFilePath) {
        Path base = SERVER_HOME.toAbsolutePath().normalize();
        Path resolved = base.resolve(relativeFilePath).normalize();
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("File path is outside the server home: " + relativeFilePath);
        }
        return resolved;
    }

    protected void prepareResponse(Config config, AgentResponse.Builder responseBuilder) {
        Properties configProperties = config.toProperties();
        // Keys are cast to String and each value is packed as a plain Object, so the response
        // carries one body entry per property.
        configProperties.forEach((key, value) -> responseBuilder.putRespBody((String) key, GrpcUtil.packAsAny((Object) value)));
    }

    protected AgentResponse processAdditionalFileTypes(RemoteFileType remoteFileType, String relativeFilePath, AgentRequest request) {
        throw new UnsupportedOperationException("Additional file types not handled");
    }

    protected final RemoteFileType getFileType(AgentRequest request) {
        return GrpcUtil.unpackAny(request.getReqBodyOrThrow("fileType"), RemoteFileType.class);
    }

    protected final String getFilePath(AgentRequest request) {
        return GrpcUtil.unpackAny(request.getReqBodyOrThrow("filePath"), String.class);
    }

    private DefaultRemoteFileProcessor() {
    }

    public static DefaultRemoteFileProcessor getINSTANCE() {
        return INSTANCE;
    }
}
