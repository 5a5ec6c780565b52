// Stand-in for the outside framework's HandShakeUtil: whether the application server of this server.home is up.
package com.zoho.net.handshake;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HandShakeUtil {

    private static final Pattern HTTPS_CONNECTOR = Pattern.compile("<Connector[^>]*\\bport=\"(\\d+)\"[^>]*\\bscheme=\"https\"");

    private HandShakeUtil() {
    }

    /**
     * True when a server accepts connections on localhost at the port of the https connector of
     * <server.home>/conf/server.xml; false when nothing listens there or no such connector is configured.
     */
    public static boolean isServerListening() {
        int port;
        try {
            Matcher matcher = HTTPS_CONNECTOR.matcher(Files.readString(Paths.get(System.getProperty("server.home"), "conf", "server.xml")));
            if (!matcher.find()) {
                return false;
            }
            port = Integer.parseInt(matcher.group(1));
        } catch (IOException e) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
