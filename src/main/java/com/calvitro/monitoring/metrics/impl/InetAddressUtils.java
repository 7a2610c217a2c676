package com.calvitro.monitoring.metrics.impl;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Produces a host identifier that fits as one segment of a dot-separated metric name.
 */
public final class InetAddressUtils {

	private static final Logger LOG = LoggerFactory.getLogger(InetAddressUtils.class);

	private InetAddressUtils() {
	}

	/**
	 * Obtains the local IP Address of the instance. If not able to detect it, will default to an empty string
	 *
	 * @return A String containing the IP address of the instance with dashes instead of dots
	 */
	public static String getLocalInet4Address() {
		String localIP = "";
		try { // Use the last non-loopback IPv4 address found
			final Enumeration<NetworkInterface> localNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (localNetworkInterfaces.hasMoreElements()) {
				final NetworkInterface currentNetworkInterface = localNetworkInterfaces.nextElement();
				final Enumeration<InetAddress> addresses = currentNetworkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					final InetAddress currentAddress = addresses.nextElement();
					// IPv6 and loopback addresses are skipped. With several candidates, the last
					// one enumerated wins.
					if (!currentAddress.isLoopbackAddress() && currentAddress instanceof Inet4Address) {
						localIP = currentAddress.getHostAddress();
					}
				}
			}
		} catch (final SocketException e) {
			LOG.error("Error getting local IP address for monitoring: " + e.getMessage());
		}
		return localIP.replace(".", "-");
	}
}
