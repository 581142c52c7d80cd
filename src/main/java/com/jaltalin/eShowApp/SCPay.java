/*
 * Keeps the QQ Tencent instance and the WeChat API in static fields that init fills. Both getters
 * return null until init has run, and PayHelp reads the WeChat API from here.
 */
package com.jaltalin.eShowApp;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.CrossApp.lib.CrossAppActivity;

public class SCPay {
	// QQ 与微信开放平台的应用 ID
	public static final String QQ_APP_ID 	= "1105000000";
	public static final String WX_APP_ID 	= "wx0000000000000000";
	private static Tencent mTencent;
	private static IWXAPI api;

	// 启动时初始化 QQ 与微信
	public static void init(Context context) {
		mTencent = Tencent.createInstance(QQ_APP_ID, context);
		// false turns off the signature check; registerApp then registers WX_APP_ID with WeChat.
		api = WXAPIFactory.createWXAPI(context, WX_APP_ID, false);
		api.registerApp(WX_APP_ID);
	}

	public static Tencent getTencent() {
		return mTencent;
	}

	public static IWXAPI getWeChatApi() {
		return api;
	}

	// 通知引擎分享成功
	public static void SendShareCmd() {
		CrossAppActivity.nativeCmd("share");
	}
}
