/*
 * Builds share requests for QQ, QQ Zone and WeChat from title, link, text and image inputs, and
 * also holds helpers for writing files to external storage, appending timestamped debug lines,
 * shrinking bitmaps and starting a payment. QQ and Zone requests are packed into a Bundle and
 * posted to the main handler, where SCPay.getTencent() sends them with the listeners declared
 * here. WeChat requests are built as SendMessageToWX.Req and sent directly through
 * SCPay.getWeChatApi(). The static shareType is overwritten at the start of every QQ path before
 * it is copied into the Bundle. WeChat and Zone sends, and completed QQ shares, end in
 * SCPay.SendShareCmd().
 */
package com.jaltalin.eShowApp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.CrossApp.lib.CrossAppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SCShare {
	// 1 = 默认图文分享, 2 = 音乐分享, 5 = 纯图片分享
	public static int shareType 					= 1;
	/**
	 * Evaluated once, when the class is loaded.
	 */
	private static final String SDCARD_ROOT 		= Environment.getExternalStorageDirectory().getAbsolutePath();
	static final private int THUMB_SIZE = 150;
	
	public static void initShare() {
	}
	
	/**
	 * Passed to shareToQQ; only onComplete calls SCPay.SendShareCmd(), while onError shows a toast
	 * with the SDK's error message and onCancel only logs.
	 */
	public static IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            Log.i("qqShareListener", "onCancel~~~~~~~~~~");
        }
        @Override
        public void onComplete(Object response) {
            Log.i("qqShareListener","onComplete~~~~~~~~~~");
            SCPay.SendShareCmd();
        }
        @Override
        public void onError(UiError e) {
            Util.toastMessage(CrossAppActivity.getContext(), "提示: " + e.errorMessage, "e");
            Log.i("qqShareListener", "onError~~~~~~~~~~");
        }
    };
	
    // QQ空间分享监听函数
	static IUiListener qZoneShareListener = new IUiListener() {
		@Override
		public void onCancel() {
		}

		@Override
		public void onError(UiError e) {
			Util.toastMessage(CrossAppActivity.getContext(), "提示: " + e.errorMessage, "e");
		}

		// doShareToQzone also calls SendShareCmd right after starting the share, so a completed
		// Zone share reaches SendShareCmd twice.
		@Override
		public void onComplete(Object response) {
			SCPay.SendShareCmd();
		}
	};
	
	// QQ分享
	public static void sdk_doShare(String title, String TargetUrl, String Content, String ImageUrl, String appName) {
		// Forces the picture-and-text type, so the checks against 5 and 2 below always take their
		// non-image and non-audio branches.
		SCShare.shareType = 1;

		final Bundle params = new Bundle();
		if(SCShare.shareType != 5) {
			params.putString("title", title);
	        params.putString("targetUrl", TargetUrl);
	        params.putString("summary", Content);
		}
		
		if(shareType == 5) {
			params.putString("imageLocalUrl", ImageUrl);
		} else {
			params.putString("imageUrl", ImageUrl);
		}
		params.putString(shareType != 5 ? "imageUrl" : "imageLocalUrl", ImageUrl);
		params.putString("appName", appName);
		// req_type carries the type just set (1 here), and cflag is always 0.
		params.putInt("req_type", SCShare.shareType);
		params.putInt("cflag", 0);

		if (SCShare.shareType == 2) 
		    params.putString("audio_url", ""); 
		
		// Sending happens later on the main thread; this method returns before the share starts.
		SCShare.doShareToQQ(params);
	}
	
	// QQ空间分享
	public static void sdk_doShareQZone(String title, String TargetUrl, String Content, String ImageUrl, String appName) {
		// Uses the same type 1 as QQ, but the image is passed as a one-element string list under
		// imageUrl rather than as a single string.
		SCShare.shareType = 1;
	
		Bundle params = new Bundle();
		params.putInt("req_type", SCShare.shareType);
		params.putString("title", title);
		params.putString("summary", Content);
		params.putString("targetUrl", TargetUrl);
		
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(ImageUrl);
		params.putStringArrayList("imageUrl", imageUrls);
		
		SCShare.doShareToQzone(params);
	}
	
	// QQ空间分享
	private static void doShareToQzone(final Bundle params) {  
	    // Runs the SDK call on the UI thread whatever thread calls this; if getTencent() is null
	    // at that moment, the share is dropped without any message.
	    ThreadManager.getMainHandler().post(new Runnable() {
	        @Override
	        public void run() {
	            if (SCPay.getTencent() != null) {
	            	SCPay.getTencent().shareToQzone(CrossAppActivity.getContext(), params, qZoneShareListener);
	            	// Called as soon as the share is started, before the listener reports any
	            	// result.
	            	SCPay.SendShareCmd();
	            }
	        }
	    });
	}
	
	// QQ分享
	private static void doShareToQQ(final Bundle params) {  
	    ThreadManager.getMainHandler().post(new Runnable() {
	        @Override
	        public void run() {
	            if (SCPay.getTencent() != null) {
	                SCPay.getTencent().shareToQQ(CrossAppActivity.getContext(), params, qqShareListener);
	            }
	        }
	    });
	}
	
	// 微信分享
	public static void sdk_doShareWeChat(String title, String TargetUrl, String Content, String ImageUrl, String appName) {
		// Returns with a toast when WeChat is not installed, so no request is sent and
		// SendShareCmd is not called.
		if(!SCPay.getWeChatApi().isWXAppInstalled()){
			Util.toastMessage(CrossAppActivity.getContext(), "未安装微信");
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = TargetUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title 			= title;
		msg.description 	= Content;

		// ImageUrl is not used; the thumbnail is always the bundled icon3 drawable, encoded by
		// Bitmap2Bytes.
		Bitmap thumb 		= BitmapFactory.decodeResource(CrossAppActivity.getContext().getResources(), R.drawable.icon3);
		msg.thumbData 		= Bitmap2Bytes(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds tags the request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message 	= msg;
		// WXSceneSession sends to a chat.
		req.scene 		= SendMessageToWX.Req.WXSceneSession;
		
		SCPay.getWeChatApi().sendReq(req);
		SCPay.SendShareCmd();
	}
	
	// 微信朋友圈分享
	public static void sdk_doShareFriend(String title, String TargetUrl, String Content, String ImageUrl, String appName) {
		if(!SCPay.getWeChatApi().isWXAppInstalled()){
			Util.toastMessage(CrossAppActivity.getContext(), "未安装微信");
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl 	= TargetUrl;
		WXMediaMessage msg 	= new WXMediaMessage(webpage);
		// Unlike the chat share, the title is the content joined to the title, e.g. content "Hi"
		// and title "Show" give "Hi-Show"; the scene is the timeline.
		msg.title 			= Content + "-" + title;
		msg.description 	= Content;

	    Bitmap thumb 		= BitmapFactory.decodeResource(CrossAppActivity.getContext().getResources(), R.drawable.icon3);
	    msg.thumbData 		= Bitmap2Bytes(thumb);
	    
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message 	= msg;
		req.scene 		= SendMessageToWX.Req.WXSceneTimeline;
		
		SCPay.getWeChatApi().sendReq(req);
		SCPay.SendShareCmd();
	}
	
	// QQ分享图片
	public static void sdk_doShareQQPic(String title, String TargetUrl, String Content, String ImageUrl, String appName) {
		// Type 5 shares the image only, so the Bundle below has no title, link or summary.
		SCShare.shareType = 5;
		
		// Decoded only to check that the file is a readable image; a null result shows a toast and
		// returns before anything is sent.
		Bitmap bmp = BitmapFactory.decodeFile(ImageUrl);
		if(bmp == null ) {
			Util.toastMessage(CrossAppActivity.getContext(), "图片未截取成功");
			return;
		}
		
	    Bundle params = new Bundle();
	    params.putString("imageLocalUrl", ImageUrl);
        params.putString("appName", appName);
        params.putInt("req_type", shareType);
	    params.putInt("cflag", 0);
	    SCShare.doShareToQQ(params);
	}
	
	// 微信分享图片
	public static void sdk_doShareWeChatPic(String title, String TargetUrl, String Content, String ImageUrl, String appName) {
		if(!SCPay.getWeChatApi().isWXAppInstalled()){
			Util.toastMessage(CrossAppActivity.getContext(), "未安装微信");
			return;
		}
		
		// Same readability check as the QQ image share.
		Bitmap bmp = BitmapFactory.decodeFile(ImageUrl);
		if(bmp == null) {
			Util.toastMessage(CrossAppActivity.getContext(), "图片未截取成功");
			return;
		}

	    WXImageObject imgObj = new WXImageObject();  
	    // The full image is sent by its path; the thumbnail below is a separate, shrunken copy.
	    imgObj.setImagePath(ImageUrl);
	        
	    WXMediaMessage msg = new WXMediaMessage();
	    msg.mediaObject = imgObj;  
	        
	    bmp = BitmapFactory.decodeFile(ImageUrl);  
	    // comp scales the decoded image down and compresses it so that thumbData stays small.
	    Bitmap thumbBmp = comp(bmp); 
	    msg.thumbData = Bitmap2Bytes(thumbBmp);  
	    Log.i("save url ", ImageUrl);
	    
	    SendMessageToWX.Req req = new SendMessageToWX.Req();  
	    req.transaction = String.valueOf(System.currentTimeMillis());  
	    req.message = msg;  
	    
	    // "FC" selects the timeline and any other value selects a chat; a null appName throws
	    // NullPointerException here.
	    if (appName.equals("FC")) { 
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
	    
	    SCPay.getWeChatApi().sendReq(req);
	    SCPay.SendShareCmd();
	}
	
	// 图标资源转化Bitmap二进制
	public static byte[] Bitmap2Bytes(Bitmap bm) {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();    
        // Android ignores the quality argument for lossless PNG, so the output is the full image.
        bm.compress(Bitmap.CompressFormat.PNG, 20, baos);  
        return baos.toByteArray();  
    }  
	
	// 存储到SD卡
	public static String saveToSDCard(byte[] data, String name) throws IOException {
		// mkdir creates only the last folder and its result is not checked; if the folder cannot
		// be made, opening the stream below throws an IOException to the caller.
		File fileFolder = new File(Environment.getExternalStorageDirectory() + "/com.jaltalin.eShow/");
		if(!fileFolder.exists()){ // 如果目录不存在，则创建一个目录
			fileFolder.mkdir();
		}
		File jpgFile = new File(fileFolder, name);
		// Opening the stream truncates any existing file with this name; the finally block closes
		// it even when write fails, and the exception still propagates.
		FileOutputStream outputStream = new FileOutputStream(jpgFile);// 文件输出流
		try {
			outputStream.write(data); // 写入sd卡中
		} finally {
			outputStream.close();// 关闭输出流
		}
		// Rebuilt from the same folder and name as jpgFile, so it names the file just written.
		String path = Environment.getExternalStorageDirectory().getPath()+ "/com.jaltalin.eShow/" + name;
		return path;
	}
	
	// 发送日志记录到SD卡的文件中
	public static void sendDebugLog(String fileName, String debugLog)throws IOException {
		// When external storage is not mounted, the method does nothing and throws nothing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String saveFilePath = Environment.getExternalStorageDirectory() + "/com.jaltalin.eshow.debug/";
			File fileFolder = new File(saveFilePath);
			if (!fileFolder.exists()) {
				fileFolder.mkdir();
			}
			// 当前系统时间
			Time tm = new Time();
			tm.setToNow();
			// Time.month is zero-based, hence the +1; fields are not zero-padded, so single-digit
			// values appear as one digit.
			String dateTime = tm.year + "-" + (tm.month + 1) + "-" + tm.monthDay+ " " + tm.hour + ":" + tm.minute + ":" + tm.second;
			File debugFile = new File(fileFolder, fileName);
			// Opened in append mode, so each call adds one timestamped line ending in CRLF.
			BufferedWriter Bwt = new BufferedWriter(new FileWriter(debugFile, true));
			try {
				Bwt.write(dateTime + "   " + debugLog + "\r\n");
				Bwt.flush();
			} finally {
				Bwt.close();
			}
		}
	}
	
	// 微信分享图片长宽的固定
	private static Bitmap comp(Bitmap image) {  
	      
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();      
	    // Encodes once as JPEG at full quality; if that exceeds 1024 KB, it re-encodes as PNG, and
	    // those bytes are used for both decodes below.
	    image.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
	    if( baos.toByteArray().length / 1024>1024) {
	    	baos.reset(); 
	        image.compress(Bitmap.CompressFormat.PNG, 50, baos);  
	    }  
	    ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());  
	    BitmapFactory.Options newOpts = new BitmapFactory.Options();  
	    
	    newOpts.inJustDecodeBounds = true;  
	    // With inJustDecodeBounds set, only outWidth and outHeight are filled and the returned
	    // bitmap is null.
	    Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);   
	    newOpts.inJustDecodeBounds = false;  
	    int w = newOpts.outWidth;  
	    int h = newOpts.outHeight;
	      
	    float hh = 100f;
	    float ww = 100f;
	      
	    int be = 1;
	    // The factor is the longer side divided by 100 and truncated, e.g. 1080x720 gives 1080/100
	    // = 10, while 80x60 keeps 1; the guard keeps it at least 1.
	    if (w >= h && w > ww) { 
	        be = (int) (newOpts.outWidth / ww);  
	    } else if (w < h && h > hh) { 
	        be = (int) (newOpts.outHeight / hh);  
	    }  
	    if (be <= 0) be = 1;  
	    newOpts.inSampleSize = be;
	    // A new stream is needed because the bounds pass consumed the first one.
	    isBm = new ByteArrayInputStream(baos.toByteArray());  
	    bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);  
	      
	    // The subsampled bitmap then goes through the size loop in compressImage.
	    return compressImage(bitmap);
	}
	
	// 压缩微信分享图片的大小
	private static Bitmap compressImage(Bitmap image) {  
	  
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	    image.compress(Bitmap.CompressFormat.PNG, 100, baos);
	      
	    // While the encoding is over 100 KB, the loop re-encodes with options 100, 90, down to 10,
	    // then 0 clamped to 1, makes one last pass at 1 and stops, so it always ends.
	    int options = 100;
	    int maxSize = 100;
	    
	    while ( baos.toByteArray().length / 1024 > maxSize) {    
	        baos.reset();
	        image.compress(Bitmap.CompressFormat.PNG, options, baos);
	        
	        if(options == 1){
	        	break;
	        }
	        
	        options -= 10;
	        if(options <= 0) {
	        	options = 1;
	        }
	    }  
	    ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());  
	    // The result is decoded from the last bytes written, not from the input bitmap.
	    Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);  
	    return bitmap;  
	}
	
	/**
	 * 
	 * @param strMoney 支付金额
	 * @param strUserId 用户ID
	 * @param strName 用户名字
	 * @param strLev 等级
	 * @param strServeName 服务器名字
	 * @param strServeId 服务器ID
	 * @param strGameID 游戏ID
	 * @param accountID 账号ID
	 * @param itemName 物品名字
	 * @param itemDes 物品描述
	 * @param strGiftId 物品id(道具id)
	 */
	public static void eShowPay(String strMoney, String strUserId, String strName, String strLev, String strServeName, String strServeId, String strGameID, String accountID, String itemName, String itemDes, String strGiftId) {
		String weixinUrl = "http://pay.example:86/interface/wepay01/buildParams.php";
		String alipayUrl = "http://pay.example:86/interface/alipay/buildParams.php";
		
		try {
			// Collects the user, server and item fields into one JSON string for PayHelp;
			// channelId is always "0".
			JSONObject obj = new JSONObject();
			obj.put("userId", strUserId);
			obj.put("userName", strName);
			obj.put("userLevel", strLev);
			obj.put("serverName", strServeName);
			obj.put("serverId", strServeId);
			obj.put("gameID", strGameID);
			obj.put("accountId", accountID);
			obj.put("itemName", itemName);
			obj.put("itemDes", itemDes);
			obj.put("giftId", strGiftId);
			obj.put("channelId", "0");
			// strMoney must be an integer string; a decimal or non-numeric value throws
			// NumberFormatException, which the JSONException handler does not catch. If a put
			// fails, the empty handler skips the pay call.
			PayHelp.sharedInstance().pay(Integer.parseInt(strMoney), obj.toString(), alipayUrl, weixinUrl);
		} catch (JSONException e1) {
		}
	}
}
