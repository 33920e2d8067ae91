/*
 * Picks a network interface by name, preferring Wi-Fi-style names. selectNetworkInterface scans
 * every interface and skips those that hasUsableAddress rejects. It ranks the rest and returns the
 * winner with its level, or null when nothing qualifies.
 */
package jp.co.prirolix.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import jp.co.prirolix.util.Logger;

public class WifiNicSelector {

	public static NetworkInterfaceHolder selectNetworkInterface()
			throws SocketException {

		// Lower is better: wlan 0, wifi 1, eth 2, any other name 999, and 1000 means nothing has
		// matched yet. Strict comparisons keep the first interface found at each level. Example:
		// eth0, then wifi0, then rmnet0 give level 2, then 1, and rmnet0 is skipped because 1 is
		// not above 999.
		int matchedLevel = 1000;
		NetworkInterface matchedNI = null;
		Enumeration<NetworkInterface> nis = NetworkInterface
				.getNetworkInterfaces();
		while (nis.hasMoreElements()) {

			NetworkInterface ni = nis.nextElement();
			if ( !hasUsableAddress(ni)) {
				continue;
			}
			
			String name = ni.getName();
			// A wlan name wins outright, so the scan stops here.
			if(name.contains("wlan")) {
				matchedLevel = 0;
				matchedNI = ni;
				break;
			} else {
				if(name.contains("wifi") && matchedLevel > 1) {
					matchedLevel = 1;
					matchedNI = ni;
				}
				if(name.contains("eth") && matchedLevel > 2) {
					matchedLevel = 2;
					matchedNI = ni;
				}
				
				// any usable interface is taken at the lowest priority until a better one is found
				if (matchedLevel > 999) {
					matchedLevel = 999;
					matchedNI = ni;
				}
			}
			
		}
		
		NetworkInterfaceHolder result = null;
		if(matchedNI != null) {
			Logger.info("WifiNicSelector", "ni:" + matchedNI.getName() + ", level:" + matchedLevel);
			result = new NetworkInterfaceHolder(matchedNI, matchedLevel);
		} else {
			Logger.info("WifiNicSelector", "no matched network interface.");
		}
		
		return result;
	}

	/**
	 * True only if the interface has an IPv4 address that is neither loopback nor the wildcard
	 * address; an interface with only IPv6 addresses is rejected.
	 */
	private static boolean hasUsableAddress(NetworkInterface ni) {
		Enumeration<InetAddress> addrs = ni.getInetAddresses();
		if (!addrs.hasMoreElements()) {
			Logger.debug("WifiNicSelector", ni.getName() + " has no InetAddress.");
			return false;
		}

		boolean isAddressAvailable = false;
		while (addrs.hasMoreElements()) {
			InetAddress addr = addrs.nextElement();
			if (addr instanceof Inet4Address) {
				Logger.debug("WifiNicSelector", "ipAddr: " + addr.getHostAddress());
				Logger.debug("WifiNicSelector",
						"isLoopbackAddress:" + addr.isLoopbackAddress()
								+ ", isAnyLocalAddress:"
								+ addr.isAnyLocalAddress());

				if (!addr.isLoopbackAddress() && !addr.isAnyLocalAddress()) {
					isAddressAvailable = true;
					break;
				}
			}
		}

		if (!isAddressAvailable) {

			Logger.debug("WifiNicSelector", ni.getName() + " is not available.");
			return false;
		}

		return true;
	}
}
