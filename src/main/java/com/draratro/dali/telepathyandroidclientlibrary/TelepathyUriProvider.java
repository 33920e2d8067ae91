package com.draratro.dali.telepathyandroidclientlibrary;

import android.net.Uri;

import com.draratro.dali.telepathyandroidclientlibrary.device.DeviceIdUtil;
import com.draratro.dali.telepathyandroidclientlibrary.device.PortForwardManager;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathyException2;
import com.draratro.dali.telepathyandroidclientlibrary.device.TelepathySystem;

public class TelepathyUriProvider {

	private static TelepathyUriProvider instance;

	private TelepathyUriProvider() {
	}

	public synchronized static TelepathyUriProvider getInstance() {
		if (instance == null) {
			instance = new TelepathyUriProvider();
		}
		return instance;
	}

	public Uri rewriteUriToProxy(String deviceName, Uri sourceUri) throws TelepathyException2 {

		int port = PortForwardManager.getInstance().startPortForward(deviceName, "127.0.0.1",
				sourceUri.getPort());
		return sourceUri.buildUpon().encodedAuthority("127.0.0.1:" + port).build();
	}

	public Uri buildProxyUri(String deviceName, String uri) throws TelepathyException2 {

		int port = PortForwardManager.getInstance().startPortForward(deviceName, "127.0.0.1", 8081);
		Uri.Builder builder = new Uri.Builder();
		Uri uriBuild = builder.scheme("http").encodedAuthority("127.0.0.1:" + port).path(uri)
				.build();
		return uriBuild;
	}

	public void stopProxy(String deviceName) throws TelepathyException2 {
		PortForwardManager.getInstance().stopPortForward(deviceName, "127.0.0.1", 8081);
	}

	public void startProxy(String deviceName, String remoteHost, int remotePort) throws TelepathyException2 {
		PortForwardManager.getInstance().startPortForward(deviceName, "127.0.0.1", 8081, remotePort);
	}

	/**
	 * Forwards fixed remote port 64210 and uses the app config, turned into text by DeviceIdUtil,
	 * as the whole query string.
	 */
	public Uri getHomeUri(String deviceName) throws TelepathyException2 {
		int port = PortForwardManager.getInstance().startPortForward(deviceName, "127.0.0.1", 64210);
		final Uri homeUri = Uri.parse("http://127.0.0.1:" + port + "/nasne_home/index.html?"
				+ DeviceIdUtil.toText(TelepathySystem.getInstance().getAppConfig()));
		return homeUri;
	}

	/**
	 * Pass the original source URI, not the rewritten local one, so that its port matches the one
	 * given to startPortForward.
	 */
	public void stopProxyForUri(String deviceName, Uri remoteUri) throws TelepathyException2 {
		PortForwardManager.getInstance().stopPortForward(deviceName, "127.0.0.1",
				remoteUri.getPort());
	}

	public Uri rewriteUriToProxyCopy(String deviceName, Uri sourceUri) throws TelepathyException2 {
		int port = PortForwardManager.getInstance().startPortForward(deviceName, "127.0.0.1",
				sourceUri.getPort());
		return sourceUri.buildUpon().encodedAuthority("127.0.0.1:" + port).build();
	}
}
