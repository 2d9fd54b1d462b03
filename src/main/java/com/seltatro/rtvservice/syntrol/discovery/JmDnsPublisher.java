/*
 * Advertises a _syntrol._tcp service by multicast DNS on the local IP address. publish() builds a
 * new JmDNS instance named by the service UUID, takes a Wi-Fi multicast lock and registers the
 * service; unpublish() releases the lock, unregisters all services and closes the instance.
 * Failures are logged, not thrown.
 */
package com.seltatro.rtvservice.syntrol.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.net.IpAddressUtils;

import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class JmDnsPublisher implements Publisher {
	private static final String TAG = JmDnsPublisher.class.getSimpleName();
	private static final String SERVICE_TYPE = "_syntrol._tcp.local.";
	private WifiManager.MulticastLock multicastLock = null;
	private JmDNS jmdns;
	private final Context context;
	private final String serviceName;
	private final int port;
	private ServiceInfo serviceInfo;

	public JmDnsPublisher(Context context, String serviceName, int port) {
		this.context = context;
		this.serviceName = serviceName;
		this.port = port;
	}

	@Override
	public void publish() {
		// Calling publish twice first unpublishes, so only one JmDNS instance and one lock are
		// held at a time.
		if (jmdns != null) {
			unpublish();
		}
		try {
			jmdns = JmDNS.create(IpAddressUtils.getLocalIpAddress(context),
					SyntrolService.getInstance().getUUID());
			jmdns.unregisterAllServices();// 首先注销所有服务内容
			Map<String, String> txtRecord = new HashMap<String, String>();
			txtRecord.put("cport", String.valueOf(port));
			// Weight and priority are 0; the port also goes in the TXT record as cport.
			serviceInfo = ServiceInfo.create(SERVICE_TYPE, serviceName, port,
					0, 0, txtRecord);
			acquireMulticastLock();
			jmdns.registerService(serviceInfo);
			Log.d(TAG, "publish success " + serviceName + ":" + port);
		} catch (Exception e) {
			Log.e(TAG, "JmDNS failed ", e);
		}
	}

	/**
	 * A lock still held from an earlier publish is released before a new one is made, so the old
	 * lock is not left acquired.
	 */
	private void acquireMulticastLock() {
		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
		}
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		multicastLock = wm.createMulticastLock("SyntrolLock");
		multicastLock.setReferenceCounted(true);
		multicastLock.acquire();
	}

	private void releaseMulticastLock() {

		if (multicastLock != null && multicastLock.isHeld()) {
			multicastLock.release();
			multicastLock = null;
		}
	}

	@Override
	public void unpublish() {
		Log.d(TAG, "destory service");
		// jmdns is cleared even when a step fails, so the next publish starts from a new instance.
		try {
			releaseMulticastLock();
			jmdns.unregisterAllServices();
			jmdns.close();
		} catch (Exception e) {

			Log.e(TAG, "destroy service fail " + e);
		}
		jmdns = null;

	}

}
