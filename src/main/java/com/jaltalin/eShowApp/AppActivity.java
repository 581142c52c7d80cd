/*
 * Runs the CrossApp activity setup, then initializes the QQ and WeChat clients through SCPay.
 */
package com.jaltalin.eShowApp;

import android.os.Bundle;

import org.CrossApp.lib.CrossAppActivity;

public class AppActivity extends CrossAppActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SCPay.init(this);
	}
}
