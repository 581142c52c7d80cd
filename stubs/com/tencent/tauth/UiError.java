// 替身: QQ 开放平台 SDK 的错误信息 (该 SDK 无法从仓库获取)
package com.tencent.tauth;

public class UiError {
	public String errorMessage;

	/**
	 * The real UiError also carries errorCode and errorDetail.
	 */
	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
