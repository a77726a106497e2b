/*
 * Entry point that stores the application context and starts the SDK's background setup: the app
 * key, the server certificate fetch, the DNS refresh and app validation.
 */
package com.jd.smartcloudmobilesdk.init;

import android.content.Context;

import com.jd.smartcloudmobilesdk.net.DnsCache;
import com.jd.smartcloudmobilesdk.net.ServerCertManager;
import com.jd.smartcloudmobilesdk.shopping.authpoll.AuthResultPoller;
import com.jd.smartcloudmobilesdk.utils.JLog;
import com.jd.smartcloudmobilesdk.validation.AppValidator;

public class JDSmartSDK {

	private Context appContext;

	private JDSmartSDK() {

	}
	
	public static JDSmartSDK getInstance() {
		return JDSmartSDKHolder.INSTANCE;
	}
	
	/**
	 * Null until one of the init methods runs; AppManager, DnsCache and ServerCertManager read
	 * storage through this context.
	 */
	public Context getContext() {
		return appContext;
	}
	
	/**
	 * Delegates with debug logging off.
	 */
	public void init(Context context, String appKey) {
		init(context, appKey, false);
	}

	/**
	 * The context is set first because AppValidator.validateApp reads the stored validated flag
	 * through it. Unlike the other overloads, this one also records the device id and forces debug
	 * logging off. It also discards the AuthResultPoller's pending list and executor, shutting the
	 * executor down, so a repeat init starts with no pending polls.
	 */
	public void init(Context context, String appKey,   String ssid) {
		this.appContext = context;

		JLog.isOpenDebug = false;

		AppManager.getInstance().setAppKey(appKey);
		AppManager.getInstance().setDeviceId(ssid);
		//设备号
		ServerCertManager.ServerCertHolder.getInstance().fetchServerCert();

		DnsCache.getInstance().refreshDns();

		AppValidator.validateApp();

		AuthResultPoller poller = AuthResultPoller.getInstance();
		if (poller.pendingList != null) {
			poller.pendingList.clear();
			poller.pendingList = null;
		}
		if (poller.executor != null) {
			poller.executor.shutdown();
			poller.executor = null;
		}
	}

	public void init(Context context, String appKey, boolean isOpenDebug) {
		this.appContext = context;
		
		JLog.isOpenDebug = isOpenDebug;

		AppManager.getInstance().setAppKey(appKey);

		ServerCertManager.ServerCertHolder.getInstance().fetchServerCert();

		DnsCache.getInstance().refreshDns();

		AppValidator.validateApp();
	}

	public String getVersion() {
		return "1.5";
	}

	private static final class JDSmartSDKHolder {
		private static final JDSmartSDK INSTANCE = new JDSmartSDK();
	}
}
