/*
 * Picks one local address in the 192.168 range the first time it is asked for and keeps it for the
 * life of the process. The private constructor walks every network interface and its addresses in
 * enumeration order, stores the first match in ip and stops. getInstance creates the single
 * instance lazily on its first call, so the scan runs once. Later calls return the same ip, which
 * stays null when nothing matched.
 */
package com.raltarel.qp.core.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for auto detecting the JIQL public IP number.<br>
 * <br>
 * Reads the public IP address used for accessing the JIQL service.
 * This class auto detects IP numbers according to the entry 192.168.*.*.
 * In case a node have multiple network adapters only the first one found is set as IP number.
 * If no IP address matching the criteria is found no IP number is set.
 * This class is a singleton.
 * 
 * 
 */
public class NIC {

    private static final Logger log = LoggerFactory.getLogger(NIC.class);

    private String ip;

    private static NIC singleton;

    /**
     * Gets the JIQL public IP number.
     * 
     * @return the IP address as a string.
     */
    public String getIp() {
        return ip;
    }

    /**
     * Creates a nic class that tries to get the network cards ip address
     */
    private NIC() {
        try {
        	
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            
            for (NetworkInterface iface : Collections.list(ifaces)) { 	
            	Enumeration<InetAddress> raddrs = iface.getInetAddresses();
                for (InetAddress raddr : Collections.list(raddrs)) {
                    if (raddr.toString().startsWith("192.168") || raddr.toString().startsWith("/192.168")) {	
                        ip = raddr.toString().replace("/", "");
                        if (log.isDebugEnabled()) {
                            log.debug("Set " + raddr.toString().replace("/","") + " as the JIQL public IP address");
                        }
                        return;
                    }
                }
            }
        }
        catch (SocketException e) {
            // A failure while listing interfaces leaves ip null and falls through to the warning
            // below; only the early return on a match skips that warning.
            ip = null;
        }

        // No matching address found, just a hint
        if (log.isWarnEnabled()) {
            log.warn("No IP address matching 192.168.*.* could be found.");
        }
    }
    
    public static NIC getInstance() {
        
        if (singleton == null) {
            singleton = new NIC();
        }
        return singleton;
    }
    
}
