/*
 * Takes a payment in two steps: pay shows a chooser dialog on the main thread, then request posts
 * the amount and order to the chosen server URL on a new thread. The JSON reply becomes either an
 * Alipay payV2 call or a WeChat PayReq sent through the API held by SCPay, so SCPay.init must have
 * run first. The shared instance keeps no state. Outcomes are reported only as toasts, and
 * exceptions are also logged under tag PayHelp.
 */
package com.jaltalin.eShowApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

import org.CrossApp.lib.CrossAppActivity;
import org.json.JSONObject;

public class PayHelp {
	private static final PayHelp instance = new PayHelp();

	public static PayHelp sharedInstance() {
		return instance;
	}

	// 让用户选择支付方式, 再向该方式的服务器请求支付参数
	public void pay(final int money, final String order, final String alipayUrl, final String weixinUrl) {
		// Read on the calling thread; it must be an Activity, since the dialog needs one and the
		// Alipay branch casts to Activity.
		final Context context = CrossAppActivity.getContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle("选择支付方式")
						.setItems(new String[] { "支付宝", "微信支付" }, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 1 is WeChat: without the app installed it toasts and sends
								// nothing. Item 0 uses alipayUrl with alipay set to true.
								if (which == 1 && !SCPay.getWeChatApi().isWXAppInstalled()) {
									Util.toastMessage(context, "未安装微信");
									return;
								}
								request(context, money, order, which == 0 ? alipayUrl : weixinUrl, which == 0);
							}
						}).show();
			}
		});
	}

	// 在子线程中提交金额与订单, 用服务器生成的参数发起支付
	private void request(final Context context, final int money, final String order, final String url, final boolean alipay) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(("money=" + money + "&order=" + URLEncoder.encode(order, "UTF-8")).getBytes("UTF-8"));
					out.close();
					// The \A delimiter makes next() return the whole body; an empty body or bad
					// JSON throws into the catch below.
					JSONObject params = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
					if (alipay) {
						Map<String, String> result = new PayTask((Activity) context).payV2(params.getString("orderInfo"), true);
						// Only resultStatus 9000 shows success; any other status shows 支付失败.
						Util.toastMessage(context, "9000".equals(result.get("resultStatus")) ? "支付成功" : "支付失败");
					} else {
						PayReq req = new PayReq();
						req.appId 			= SCPay.WX_APP_ID;
						req.partnerId 		= params.getString("partnerid");
						req.prepayId 		= params.getString("prepayid");
						req.nonceStr 		= params.getString("noncestr");
						req.timeStamp 		= params.getString("timestamp");
						req.packageValue 	= params.getString("package");
						req.sign 			= params.getString("sign");
						SCPay.getWeChatApi().sendReq(req);
					}
				} catch (Exception e) {
					Log.e("PayHelp", "支付失败", e);
					Util.toastMessage(context, "支付失败");
				}
			}
		}).start();
	}
}
