/*
 * Robolectric tests for the sharing, storage and payment calls, each run on a freshly built
 * AppActivity so that the static context and SCPay exist. Shares are checked through the Intents
 * the stubbed SDKs start, through toasts, and through engine notifications counted as CrossApp log
 * lines. Payment tests point the JVM's HTTP proxy at a local PayServer, click a chooser item, then
 * poll the main looper until a toast or a started activity shows up.
 */
package com.jaltalin.eShowApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.jaltalin.payserver.PayServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.CrossApp.lib.CrossAppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SCShareTest {
	private AppActivity activity;

	@Before
	public void start() {
		// setup() runs onCreate, which sets the static context and calls SCPay.init.
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/**
	 * Without this package the WeChat tests expect the 未安装微信 toast instead of an Intent.
	 */
	private void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.metaData = new Bundle();
		// 微信 SDK 支付时读取的支付入口
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "PayEntry");
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * Idles the main looper first, since Util posts toasts there.
	 */
	private String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Returns the extras of the next started activity, requiring it to target pkg either by
	 * package or by component.
	 */
	private Bundle sent(String pkg) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertTrue(pkg.equals(intent.getPackage()) || pkg.equals(intent.getComponent().getPackageName()));
		return intent.getExtras();
	}

	/**
	 * The CrossAppActivity stub logs each nativeCmd under CrossApp, so this counts share
	 * notifications.
	 */
	private int shareCmds() {
		return ShadowLog.getLogsForTag("CrossApp").size();
	}

	private Bitmap thumb(Bundle extras) {
		byte[] data = extras.getByteArray("_wxobject_thumbdata");
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Stores a blank PNG of the given size through saveToSDCard and returns its path.
	 */
	private String savedImage(int width, int height) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return SCShare.saveToSDCard(png.toByteArray(), "shot.png");
	}

	@Test
	public void startSetsUpQQAndWeChat() {
		assertEquals(activity, CrossAppActivity.getContext());
		assertNotNull(SCPay.getTencent());
		// Index 0 is expected to be the register broadcast sent by api.registerApp.
		Intent register = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
	}

	@Test
	public void qqLinkShare() {
		SCShare.sdk_doShare("标题", "http://u", "内容", "http://i", "eShow");
		Bundle extras = sent("com.tencent.mobileqq");
		assertEquals("标题", extras.getString("title"));
		assertEquals("http://u", extras.getString("targetUrl"));
		assertEquals("内容", extras.getString("summary"));
		assertEquals("http://i", extras.getString("imageUrl"));
		assertEquals(1, shareCmds());

		// An empty title fails the Tencent stub's check: the test expects an error toast, one Util
		// log line, and still only one notification.
		SCShare.sdk_doShare("", "http://u", "内容", "http://i", "eShow");
		assertEquals("提示: 缺少 title", toast());
		assertEquals(1, ShadowLog.getLogsForTag("Util").size());
		assertEquals(1, shareCmds());
	}

	@Test
	public void qZoneShare() {
		SCShare.sdk_doShareQZone("标题", "http://u", "内容", "http://i", "eShow");
		Bundle extras = sent("com.tencent.mobileqq");
		assertEquals("内容", extras.getString("summary"));
		assertEquals("http://i", extras.getStringArrayList("imageUrl").get(0));
		assertTrue(shareCmds() > 0);

		// With a title present, the stub checks targetUrl next, so the empty image is not what
		// gets reported.
		SCShare.sdk_doShareQZone("标题", "", "内容", "", "eShow");
		assertEquals("提示: 缺少 targetUrl", toast());
	}

	@Test
	public void weChatLinkShare() {
		// Before installWeChat only the not-installed toast is expected.
		SCShare.sdk_doShareWeChat("标题", "http://u", "内容", "", "eShow");
		assertEquals("未安装微信", toast());

		installWeChat();
		SCShare.sdk_doShareWeChat("标题", "http://u", "内容", "", "eShow");
		Bundle extras = sent("com.tencent.mm");
		assertEquals("标题", extras.getString("_wxobject_title"));
		assertEquals("内容", extras.getString("_wxobject_description"));
		assertEquals("http://u", extras.getString("_wxwebpageobject_webpageUrl"));
		assertEquals(64, thumb(extras).getWidth());
		// Scene 0 is a chat share; weChatMomentsShare expects 1.
		assertEquals(0, extras.getInt("_wxapi_sendmessagetowx_req_scene"));
		assertEquals(1, shareCmds());
	}

	@Test
	public void weChatMomentsShare() {
		installWeChat();
		SCShare.sdk_doShareFriend("标题", "http://u", "内容", "", "eShow");
		Bundle extras = sent("com.tencent.mm");
		// Moments titles join the summary and the title with a dash.
		assertEquals("内容-标题", extras.getString("_wxobject_title"));
		assertEquals(1, extras.getInt("_wxapi_sendmessagetowx_req_scene"));
	}

	@Test
	public void qqImageShare() throws Exception {
		// A path that cannot be read fails the stub's imageLocalUrl check.
		SCShare.sdk_doShareQQPic("", "", "", "/no/such.png", "eShow");
		assertEquals("图片未截取成功", toast());

		String path = savedImage(30, 20);
		SCShare.sdk_doShareQQPic("", "", "", path, "eShow");
		assertEquals(path, sent("com.tencent.mobileqq").getString("imageLocalUrl"));
	}

	@Test
	public void weChatImageShare() throws Exception {
		installWeChat();
		String path = savedImage(600, 400);
		// FC is expected to select scene 1 and eShow scene 0; the thumbnail stays at most 150 wide
		// for both a 600x400 and a 600x600 image.
		SCShare.sdk_doShareWeChatPic("", "", "", path, "FC");
		Bundle extras = sent("com.tencent.mm");
		assertEquals(1, extras.getInt("_wxapi_sendmessagetowx_req_scene"));
		assertEquals(path, extras.getString("_wximageobject_imagePath"));
		assertTrue(thumb(extras).getWidth() <= 150);

		SCShare.sdk_doShareWeChatPic("", "", "", savedImage(600, 600), "eShow");
		extras = sent("com.tencent.mm");
		assertEquals(0, extras.getInt("_wxapi_sendmessagetowx_req_scene"));
		assertTrue(thumb(extras).getWidth() <= 150);
	}

	@Test
	public void saveToSDCard() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "com.jaltalin.eShow/a.bin");
		assertEquals(file.getPath(), SCShare.saveToSDCard(new byte[] { 1, 2 }, "a.bin"));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void sendDebugLog() throws Exception {
		// Debug logs go to com.jaltalin.eshow.debug, a folder apart from the one saveToSDCard
		// uses.
		File log = new File(Environment.getExternalStorageDirectory(), "com.jaltalin.eshow.debug/d.log");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SCShare.sendDebugLog("d.log", "一");
		SCShare.sendDebugLog("d.log", "二");
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(2, lines.size());
		// Each line is a timestamp, three spaces, then the message.
		assertTrue(lines.get(1).matches("\\d{4}-\\d+-\\d+ \\d+:\\d+:\\d+   二"));

		// Unmounted storage skips the write, leaving two lines.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SCShare.sendDebugLog("d.log", "三");
		assertEquals(2, Files.readAllLines(log.toPath()).size());
	}

	/**
	 * Finds a free port by opening and closing a socket, and routes the JVM's HTTP through it as a
	 * proxy; PayServer then binds that same port.
	 */
	private int proxyToFreePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
			return socket.getLocalPort();
		}
	}

	private void pay(int way, Callable<Boolean> done) throws Exception {
		// Amount 6 and item name 钻石 are what PayServer reads back into total_amount and subject.
		SCShare.eShowPay("6", "u1", "玩家", "10", "一区", "1", "g1", "a1", "钻石", "100钻石", "7");
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 picks Alipay, item 1 WeChat.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
		// Up to 200 polls of 50 ms, about 10 seconds, idling the main looper each time so that
		// posted toasts and intents show up.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void alipayPay() throws Exception {
		PayServer server = new PayServer(proxyToFreePort());
		pay(0, () -> ShadowToast.getTextOfLatestToast() != null);
		// The PayTask stub always returns 6001, so even a working server ends in 支付失败, with
		// nothing logged under PayHelp.
		assertEquals("支付失败", toast());
		assertTrue(server.orders.values().iterator().next().contains("total_amount=6&subject=钻石"));
		assertTrue(ShadowLog.getLogsForTag("PayHelp").isEmpty());
	}

	@Test
	public void weChatPay() throws Exception {
		PayServer server = new PayServer(proxyToFreePort());
		installWeChat();
		pay(1, () -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		Map.Entry<String, String> order = server.orders.entrySet().iterator().next();
		// PayServer's prepayid is wx plus the stored order number, so the PayReq sent to WeChat
		// must carry that value.
		assertEquals("wx" + order.getKey(), sent("com.tencent.mm").getString("_wxapi_payreq_prepayid"));
	}

	@Test
	public void payWithoutServer() throws Exception {
		// Nothing listens on the proxy port once the socket has closed, so the connection fails
		// and PayHelp's catch logs and toasts.
		proxyToFreePort();
		pay(0, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("支付失败", toast());
		assertFalse(ShadowLog.getLogsForTag("PayHelp").isEmpty());
	}
}
