/*
 * Works out a default id, name and IP address for a queue agent from the local network interfaces
 * and host name. Each method returns null instead of throwing when the lookup fails, logging a
 * warning, so callers must handle a null result.
 */
package com.raltarel.qp.core.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default identity of a queue agent, taken from this machine's network set-up.
 */
public class ConfigurationUtil {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationUtil.class);

    /**
     * The hardware address of the first network interface that is up and not a loopback, as
     * twelve hex digits, or null when there is none.
     */
    public static String getAgentId() {
        try {
            // Interfaces come in the order the platform reports them, so on a machine with several
            // active ones the chosen id depends on that order.
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The address is read before the up and loopback checks; a SocketException from
                // any interface ends the whole search with null.
                byte[] mac = iface.getHardwareAddress();
                if (iface.isUp() && !iface.isLoopback() && mac != null && mac.length > 0) {
                    StringBuilder id = new StringBuilder();
                    for (byte b : mac) {
                        id.append(String.format("%02x", b));
                    }
                    return id.toString();
                }
            }
        } catch (SocketException e) {
            log.warn("Could not read the network interfaces: {}", e.getMessage());
        }
        return null;
    }

    /**
     * The host name of this machine, or null when it can not be resolved.
     */
    public static String getAgentName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.warn("Could not resolve the local host name: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The given address when it belongs to one of this machine's interfaces; with none given, the
     * first address of an interface that is up and not a loopback. Null otherwise.
     */
    public static String getAgentIpAddress(final String hostAddress) {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                    // With an address given, it is matched as text against every interface, down
                    // or loopback included, and returned as given; with none, only IPv4 addresses,
                    // 4 bytes long, of active non-loopback interfaces count.
                    if (hostAddress != null) {
                        if (hostAddress.equals(address.getHostAddress())) {
                            return hostAddress;
                        }
                    } else if (iface.isUp() && !iface.isLoopback() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            log.warn("Could not read the network interfaces: {}", e.getMessage());
        }
        return null;
    }
}
