// 替身: QQ 开放平台 SDK 的线程工具 (该 SDK 无法从仓库获取)
package com.tencent.open.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadManager {
	// 主线程的 Handler
	public static Handler getMainHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
