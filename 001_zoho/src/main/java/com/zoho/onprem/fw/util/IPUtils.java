package com.zoho.onprem.fw.util;

import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.zoho.onprem.fw.process.OPCommandExecutor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.SystemUtils;

/**
 * Static network helpers: ping, PostgreSQL host access, address lookup and local interface checks.
 */
public class IPUtils {
    private static final Logger LOGGER = Logger.getLogger(IPUtils.class.getName());

    /**
     * Passed unchanged as the timeout to executeCMDSync.
     */
    public static final int DEFAULT_PING_TIMEOUT = 10;
    /**
     * Changes to PostgreSQL access are skipped for this exact string.
     */
    public static final String DEFAULT_HOST = "127.0.0.1";

    public static boolean pingIP(@Nonnull String ipAddress) {
        return pingIP(ipAddress, DEFAULT_PING_TIMEOUT);
    }

    public static boolean pingIP(@Nonnull String ipAddress, int pingTimeout) {
        return pingIP(ipAddress, null, pingTimeout);
    }

    public static boolean pingIP(@Nonnull String ipAddress, @Nullable NetworkInterface networkInterface) {
        return pingIP(ipAddress, networkInterface, DEFAULT_PING_TIMEOUT);
    }

    public static boolean pingIP(@Nonnull String ipAddress, @Nullable NetworkInterface networkInterface, int pingTimeout) {
        try {
            // Only plain IP addresses or host names may reach the command line
            if (!ipAddress.matches("[A-Za-z0-9.:%_-]+") || ipAddress.startsWith("-")) {
                LOGGER.log(Level.FINE, "Invalid IP address or host name -> {0}", ipAddress);
                return false;
            }
            // On Windows, the source is the first IPv4 address of the interface via -S; with no
            // IPv4 address no option is added. Elsewhere, the interface name is passed via -I.
            String netInterfaceArg = "";
            if(networkInterface != null) {
                if (SystemUtils.IS_OS_WINDOWS) {
                    List<InterfaceAddress> interfaceAddressList = networkInterface.getInterfaceAddresses();
                    for(InterfaceAddress interfaceAddress : interfaceAddressList) {
                        InetAddress inetAddress = interfaceAddress.getAddress();
                        if(inetAddress instanceof Inet4Address) {
                            String srcIP = inetAddress.getHostAddress();
                            netInterfaceArg += "-S " + srcIP + " ";
                            break;
                        }
                    }
                } else {
                    netInterfaceArg += "-I " + networkInterface.getName() + " ";
                }
            }
            // Construct the ping command based on the operating system
            String command = "ping " + netInterfaceArg +
                    (SystemUtils.IS_OS_WINDOWS ? "-n 1 " : "-c 1 ") + ipAddress;

            // Only exit code 0 counts as reachable. Any exception also yields false.
            return OPCommandExecutor.getLocalCmdExecutor().executeCMDSync(command, pingTimeout) == 0;
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "Unable to ping IP -> {0}", ipAddress);
            LOGGER.log(Level.FINE, "", ex);
        }

        return false;
    }

    /**
     * This method is used to give the pg access to an IP address.
     * Should not give PG access for the IP that is coming as "127.0.0.1"
     *
     * @param ipAddress IP address needs to be given access
     * @throws Exception error while adding PG access for the IP address
     */
    public static void grantPgAccessForIP(@Nonnull String ipAddress) throws Exception {
        // Grants access for the user "all".
        grantPgAccessForIP(ipAddress, "all");
    }


    /**
     * This method is used to give the pg access to an IP address.
     * Should not give PG access for the IP that is coming as "127.0.0.1"
     *
     * @param ipAddress IP address needs to be given access
     * @param user to which the access should be given.
     * @throws Exception error while adding PG access for the IP address
     */
    public static void grantPgAccessForIP(@Nonnull String ipAddress, String user) throws Exception {
        if (!ipAddress.equals(DEFAULT_HOST)) {
            PostgresConfUtil.grantAccessForHost(ipAddress + "/32", "all", user, "md5", "host", true);
            LOGGER.log(Level.INFO, "PG access for IP-{0} has given successfully.", ipAddress);
        }
    }

    /**
     * This method is used to revoke the pg access for an IP address.
     *
     * @param ipAddress IP address which needs to be revoked
     * @throws Exception error while revoking the access
     */
    public static void revokePgAccessForIP(@Nonnull String ipAddress) throws Exception {
        if (!ipAddress.equals(DEFAULT_HOST)) {
            // Uses the same "/32" single-address form as the grant.
            PostgresConfUtil.revokeAccessForHost(ipAddress + "/32", "all", true, "md5");
            LOGGER.log(Level.INFO, "Access revoked successfully for IP-{0}.", ipAddress);
        }
    }

    /**
     * Returns the IP address of given host
     *
     * @param hostName name of the host
     * @return IP address of the host
     * @throws UnknownHostException if the host is not available
     */
    public static String getIPAddressByName(@Nonnull String hostName) throws UnknownHostException {
        // A literal IP is parsed without a lookup, while a host name is resolved.
        return InetAddress.getByName(hostName).getHostAddress();
    }

    /**
     * Returns the IP and host name of the given ip address or host name
     *
     * @param ipOrHostName name of the host
     * @return IP and hos name of the host
     * @throws UnknownHostException if the host is not available
     */
    public static NetworkAddress getIPAndHostName(@Nonnull String ipOrHostName) throws UnknownHostException {
        String ipAddress = getIPAddressByName(ipOrHostName);
        // getHostName may do a reverse lookup. When that fails it returns the textual IP instead.
        String hostName = InetAddress.getByName(ipOrHostName).getHostName();
        return NetworkAddress.create(ipAddress, hostName);
    }

    /**
     * This method gets the local IP address of any of the local network interface for the given remote IP address.
     * If a particular local IP address needs to be selected, use the overload with a handler.
     *
     * @param remoteIpAddress the target remote IP address to be checked for reachability
     * @param pingTimeout self explanatory
     * @return local IP address for the given remote IP address
     * @throws Exception
     */
    public static String getLocalIpAddress(@Nonnull String remoteIpAddress, int pingTimeout) throws Exception {
        // The handler accepts everything, so the first IPv4 address of the first interface that
        // answers is returned.
        return getLocalIpAddress(remoteIpAddress, pingTimeout, localIpAddress -> true);
    }

    /**
     * This method gets the local IP address of any of the local network interfaces for given remote IP address and
     * handler. If a particular local IP address needs to be selected, use the handler.
     *
     * @param remoteIpAddress the target remote IP address to be checked for reachability
     * @param pingTimeout self explanatory
     * @param handler filters the local IPv4 addresses of the reachable interfaces; the first accepted one is returned
     * @return local IP address for the given remote IP address
     * @throws Exception the exception could be for invalid/no network interface found
     */
    public static String getLocalIpAddress(@Nonnull String remoteIpAddress, int pingTimeout, @Nonnull IPAddressHandler handler) throws Exception {
        // Iterate through network interfaces and find the responding one
        for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
             networkInterfaces.hasMoreElements(); ) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            // Loopback and down interfaces are filtered out before pingIP, because each ping
            // starts an external process.
            if (!networkInterface.isLoopback() && networkInterface.isUp() && pingIP(remoteIpAddress, networkInterface, pingTimeout)) {
                List<InterfaceAddress> interfaceAddressList = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                    InetAddress inetAddress = interfaceAddress.getAddress();
                    // Only IPv4 addresses are offered to the handler. If it rejects them all, the
                    // search moves on to the next reachable interface.
                    if (inetAddress instanceof Inet4Address) {
                        String ipAddress = inetAddress.getHostAddress();
                        boolean isActive = handler.handleIP(ipAddress);
                        if (isActive) {
                            return ipAddress;
                        }
                    }
                }
            }
        }

        // Returns null when no interface answers or no address is accepted, so callers must check
        // for null.
        return null;
    }

    /**
     * This method will check if the given IP address is one of the IP addresses bound to any of the local network interfaces.
     *
     * @param ipAddress IP address which needs to be checked
     * @return true if the given IP address is found in the local network interfaces, else false
     */
    public static boolean isIPInNetworkInterface(@Nonnull String ipAddress) {
        try {
            // Get all network interfaces
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            // Iterate over each network interface
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();

                // Get all IP addresses associated with the network interface
                Enumeration<InetAddress> interfaceAddresses = networkInterface.getInetAddresses();

                // Check if the given ipAddress matches any of the interface's addresses
                while (interfaceAddresses.hasMoreElements()) {
                    InetAddress inetAddress = interfaceAddresses.nextElement();
                    // Compares the textual form exactly, so a different spelling of the same
                    // address does not match. Unlike isLocalIp, interfaces that are down are
                    // included.
                    if (inetAddress.getHostAddress().equals(ipAddress)) {
                        return true; // IP found in this network interface
                    }
                }
            }
        } catch (SocketException e) {
            // Log the error if there are issues with accessing network interfaces
            LOGGER.log(java.util.logging.Level.SEVERE, "An error occurred while checking network interfaces.", e);
        }
        return false; // IP not found in any network interface
    }

    public static boolean isValidIPv4(@Nonnull String ip) {
        if (ip.isEmpty()) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]+")) {
                return false;
            }
            try {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return false;
                }
            } catch (NumberFormatException e) {
                LOGGER.log(Level.FINE, "", e);
                return false;
            }
        }
        return true;
    }

    public static boolean isLocalIp(String ip) {
        try {
            // Host names are resolved here, so a name resolving to a local address also counts. An
            // unknown host is logged and returns false.
            InetAddress target = InetAddress.getByName(ip);

            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics.hasMoreElements()) {
                NetworkInterface nic = nics.nextElement();
                if (!nic.isUp()) continue;

                Enumeration<InetAddress> addrs = nic.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    // InetAddress equality compares the addresses themselves, so different textual
                    // forms of one address match. Only interfaces that are up are checked.
                    if (addr.equals(target)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "[PC] Exception while checking local IP ",e);
        }
        return false;
    }

    /**
     * Immutable IP and host name pair, created only through create in IPUtils.
     */
    @Nonnull public static class NetworkAddress {
        private final String ip;
        private final String hostName;

        private NetworkAddress(String ip, String hostName) {
            this.ip = ip;
            this.hostName = hostName;
        }

        private static NetworkAddress create(String ip, String hostName) {
            return new NetworkAddress(ip, hostName);
        }

        public String getIp() {
            return ip;
        }

        public String getHostName() {
            return hostName;
        }
    }

    private IPUtils() {}

    /**
     * Returning true selects the offered local IPv4 address in getLocalIpAddress.
     */
    public interface IPAddressHandler {
        boolean handleIP(@Nonnull String ipAddress);
    }
}
