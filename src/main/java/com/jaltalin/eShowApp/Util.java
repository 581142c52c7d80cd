/*
 * Shows short toasts from any thread by posting them to the main looper; only the three-argument
 * form with level "e" also logs.
 */
package com.jaltalin.eShowApp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class Util {
	public static void toastMessage(Context context, String message) {
		toastMessage(context, message, null);
	}

	// 在主线程显示提示; level 为 "e" 时同时记录错误日志
	public static void toastMessage(final Context context, final String message, String level) {
		// The constant comes first, so a null level just skips logging.
		if ("e".equals(level)) {
			Log.e("Util", message);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
