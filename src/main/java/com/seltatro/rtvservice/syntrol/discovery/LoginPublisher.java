/*
 * Publishes by sending the local IP address and port, formatted as host:port, to
 * RuulaiTVApi.login. When no local address is found, publish does nothing, and unpublish never
 * does anything, so there is nothing to withdraw.
 */
package com.seltatro.rtvservice.syntrol.discovery;

import android.content.Context;

import com.seltatro.rtvservice.RuulaiTVApi;
import com.seltatro.rtvservice.syntrol.net.IpAddressUtils;

import java.net.InetAddress;

public class LoginPublisher implements Publisher {
	private final Context context;
	private final int port;

	public LoginPublisher(Context context, int port) {
		this.context = context;
		this.port = port;
	}

	@Override
	public void publish() {
		InetAddress addr = IpAddressUtils.getLocalIpAddress(context);
		if (addr != null) {
			String address = addr.getHostAddress();
			RuulaiTVApi.login(context,
					String.format("%s:%d", address, port));
		}
	}

	@Override
	public void unpublish() {
		
	}

}
