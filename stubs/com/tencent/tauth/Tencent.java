// 替身: QQ 开放平台 SDK 的 Tencent (该 SDK 无法从仓库获取).
// 像 QQ 一样检查分享内容, 缺少内容时回调 onError, 否则把分享以 Intent 交给 QQ 并回调 onComplete.
package com.tencent.tauth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

public class Tencent {
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Context context, Bundle params, IUiListener listener) {
		share(context, "shareToQQ", params, listener);
	}

	public void shareToQzone(Context context, Bundle params, IUiListener listener) {
		share(context, "shareToQzone", params, listener);
	}

	private void share(Context context, String action, Bundle params, IUiListener listener) {
		String missing = null;
		if (params.getInt("req_type") == 5) {
			String path = params.getString("imageLocalUrl");
			if (path == null || !new File(path).canRead()) {
				missing = "imageLocalUrl";
			}
		} else if (TextUtils.isEmpty(params.getString("title"))) {
			missing = "title";
		} else if (TextUtils.isEmpty(params.getString("targetUrl"))) {
			missing = "targetUrl";
		}
		if (missing != null) {
			listener.onError(new UiError("缺少 " + missing));
			return;
		}
		Intent intent = new Intent(action).setPackage("com.tencent.mobileqq").putExtras(params).putExtra("appId", appId);
		context.startActivity(intent);
		// Completes at once with a null response; the real SDK reports the result only after QQ
		// returns to the app.
		listener.onComplete(null);
	}
}
