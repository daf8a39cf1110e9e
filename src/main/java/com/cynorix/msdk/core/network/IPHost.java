/*
 * Pairs an IP address with a host name, and both are fixed at construction.
 */
package com.cynorix.msdk.core.network;

public class IPHost {
	private final String ip;
	private final String host;

	public IPHost(String ip, String host) {
		this.ip = ip;
		this.host = host;
	}

	public String getIp() {
		return ip;
	}

	public String getHost() {
		return host;
	}
}
