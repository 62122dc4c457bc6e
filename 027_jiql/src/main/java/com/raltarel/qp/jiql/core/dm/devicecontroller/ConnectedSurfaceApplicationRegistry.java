/*
 * Keeps a process-wide map from device id to the client address of each connected surface
 * application. The CometD server adds entries after a successful INIT and removes them when a
 * device is unregistered; callers can check an address or look up its device. Three loopback
 * entries under negative keys are seeded at construction and after every clear, so contains
 * reports true for them even with no device connected.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedSurfaceApplicationRegistry {

	private static final Logger log = LoggerFactory.getLogger(ConnectedSurfaceApplicationRegistry.class);

	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static ConnectedSurfaceApplicationRegistry singleton = null;
	private Map<Long, String> connectedIps = new ConcurrentHashMap<Long, String>();

	private ConnectedSurfaceApplicationRegistry() {
		connectedIps = new ConcurrentHashMap<Long, String>();
		seedDefaultAllowedIPs();
	}

	public static ConnectedSurfaceApplicationRegistry getInstance() {
		if (singleton == null) {
			singleton = new ConnectedSurfaceApplicationRegistry();
		}
		return singleton;
	}

	public void add(Long deviceId, String ipAddress) {
		final String cleanedIPAddress = clean(ipAddress);
		// put replaces any earlier address for the device; a warning is logged only when the new
		// address differs.
		final String oldIPAddress = connectedIps.put(deviceId, cleanedIPAddress);
		if (oldIPAddress != null && !oldIPAddress.equals(cleanedIPAddress)) {
			log.warn("Overwrote IP-address [" + oldIPAddress + "] for registered deviceId [" + deviceId + "]"
					+ " with new IP-address [" + cleanedIPAddress
					+ "]. Two hosts might be running the same surface application.");
		} else {
			if (log.isDebugEnabled())
				log.debug("Added IP-address [" + cleanedIPAddress + "] for new deviceId [" + deviceId + "]");
		}
	}

	public void remove(Long deviceId) {
		String remove = connectedIps.remove(deviceId);
		if (remove != null) {
			if (log.isDebugEnabled())
				log.debug("Successfully removed IP-address [" + remove + "] for deviceId [" + deviceId + "]");
		} else {
			if (log.isDebugEnabled())
				log.debug("Remove of IP-address for deviceId " + deviceId + " failed, no such device stored");
		}
	}

	public void clear() {
		connectedIps.clear();
		seedDefaultAllowedIPs();
	}

	private void seedDefaultAllowedIPs() {
		// Negative keys keep the seeds in the same map as device entries, so they are matched by
		// contains and getDeviceIdForIp like any device address.
		connectedIps.put(-1l, "127.0.0.1");
		connectedIps.put(-2l, "0:0:0:0:0:0:0:1");
		connectedIps.put(-3l, "localhost");
	}

	public boolean contains(String ip) {
		if (log.isDebugEnabled())
			log.debug("Contains check for: " + ip + ". Current content: " + connectedIps.toString());

		return connectedIps.values().contains(clean(ip));
	}

	public Long getDeviceIdForIp(String ip) {
		Long deviceId = null;

		// The argument is compared as given, without clean; iteration order of the map is
		// unspecified, so when several devices share an address, which id is returned is not
		// defined.
		if (connectedIps.values().contains(ip)) {
			for (Map.Entry<Long, String> entry : connectedIps.entrySet()) {
				if (entry.getValue().equals(ip)) {
					deviceId = entry.getKey();
					break;
				}
			}
		}

		return deviceId;
	}

	/**
	 * Strips slashes and a trailing port from an address; IPv6 addresses only lose the last part when they have
	 * more than seven colons.
	 */
	private String clean(String ipAddress) {
		if (ipAddress.contains("/")) {
			ipAddress = ipAddress.replaceAll("\\/", "");
		}
		if (ipAddress.lastIndexOf(":") > -1) {
			// ipv4
			if (ipAddress.contains(".")) {
				ipAddress = ipAddress.substring(0, ipAddress.lastIndexOf(":"));
			} else {
				// ipv6
				int count = countOccurrences(ipAddress, ':');
				// "0:0:0:0:0:0:0:1:8080" has eight colons and loses ":8080"; "::1" has two and is
				// kept.
				if (count > 7) {
					ipAddress = ipAddress.substring(0, ipAddress.lastIndexOf(":"));
				}
			}
		}
		return ipAddress;
	}

	private static int countOccurrences(String ip, char ch) {
		int count = 0;
		for (int i = 0; i < ip.length(); i++) {
			if (ip.charAt(i) == ch)
				count++;
		}

		return count;
	}
}
