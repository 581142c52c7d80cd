// 替身: QQ 开放平台 SDK 的回调接口 (该 SDK 无法从仓库获取)
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
