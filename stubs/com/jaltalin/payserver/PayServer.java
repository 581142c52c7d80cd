// 替身: 支付服务器 pay.example. 支付宝与微信的 buildParams.php 由请求算出支付参数.
// 手动启动: java -cp target/classes com.jaltalin.payserver.PayServer 端口
package com.jaltalin.payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayServer implements HttpHandler {
	private static final Pattern ITEM_NAME = Pattern.compile("\"itemName\":\"((?:[^\"\\\\]|\\\\.)*)\"");
	// 订单号 -> 订单内容
	public final Map<String, String> orders = new ConcurrentHashMap<String, String>();

	public PayServer(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/interface/alipay/buildParams.php", this);
		server.createContext("/interface/wepay01/buildParams.php", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new PayServer(Integer.parseInt(args[0]));
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
		}
		Matcher item = ITEM_NAME.matcher(form.get("order"));
		item.find();
		String no = System.currentTimeMillis() + "" + (orders.size() + 1);
		String info = "out_trade_no=" + no + "&total_amount=" + form.get("money") + "&subject=" + item.group(1);
		orders.put(no, info);
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		String reply = exchange.getHttpContext().getPath().contains("alipay") ? "{\"orderInfo\":\"" + info + "\"}"
				: "{\"partnerid\":\"1900000109\",\"prepayid\":\"wx" + no + "\",\"noncestr\":\"" + no.hashCode() + "\",\"timestamp\":\""
						+ time + "\",\"package\":\"Sign=WXPay\",\"sign\":\"" + Integer.toHexString((info + time).hashCode()) + "\"}";
		byte[] bytes = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
