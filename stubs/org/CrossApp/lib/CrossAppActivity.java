// 替身: CrossApp 引擎的 Activity. 引擎(及其原生端)不在本项目中, 这里只提供 SCShare 等类用到的部分.
package org.CrossApp.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class CrossAppActivity extends Activity {
	private static CrossAppActivity sContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	// 当前运行的 Activity
	public static Context getContext() {
		return sContext;
	}

	// 引擎原生端的替身: 只记录收到的命令
	public static void nativeCmd(String cmd) {
		Log.i("CrossApp", cmd);
	}
}
