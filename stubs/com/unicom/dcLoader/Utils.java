/*
 * Stand-in for China Unicom's pay SDK (billing, not served by any registry).
 * It charges nothing: every pay answers flag 2 (failed) unless a test has set nextPaid, which
 * makes the next pay alone answer flag 9 (paid).
 */
package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

public class Utils {

	public static final int PAID = 9;
	public static final int NOT_PAID = 2;
	public static boolean nextPaid = false;
	private static Utils instance;

	public interface UnipayPayResultListener {
		void PayResult(String paycode, int flag, String desc);
	}

	public static synchronized Utils getInstances() {
		if (instance == null)
			instance = new Utils();
		return instance;
	}

	public void init(Context context, String appId, String cpCode, String cpId, String company, String phone,
			String gameName, String uid, UnipayPayResultListener listener) {
		Log.i("Utils", "init " + appId + " " + cpCode + " " + cpId + " " + company + " " + phone + " " + gameName + " " + uid);
	}

	public void setBaseInfo(Context context, boolean a, boolean b, String url) {
	}

	public void pay(Context context, String paycode, String vacCode, String props, String money, String orderId,
			UnipayPayResultListener listener) {
		Log.i("Utils", "pay " + paycode + " " + props + " " + money + " " + orderId);
		boolean paid = nextPaid;
		nextPaid = false;
		listener.PayResult(paycode, paid ? PAID : NOT_PAID, paid ? "paid" : "not paid");
	}
}
