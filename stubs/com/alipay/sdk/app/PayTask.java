// 替身: 支付宝 SDK 的 PayTask (该 SDK 无法从仓库获取, 且为计费服务): 总是回答未支付 (6001, 用户取消).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	public PayTask(Activity activity) {
	}

	/**
	 * Ignores orderInfo; the real payV2 runs the Alipay payment.
	 */
	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		return result;
	}
}
