/*
 * Stand-in for China Mobile MM's SMS purchase SDK (billing, not served by any registry).
 * It sends no SMS and charges nothing: init reports done (100), every order answers not paid
 * (1002) unless a test has set nextPaid, which makes the next order alone answer paid (1001).
 */
package mm.sms.purchasesdk;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class SMSPurchase {

	public static final int INIT_DONE = 100;
	public static final int ORDER_PAID = 1001;
	public static final int ORDER_NOT_PAID = 1002;
	public static boolean nextPaid = false;
	private static SMSPurchase instance;

	public static synchronized SMSPurchase getInstance() {
		if (instance == null)
			instance = new SMSPurchase();
		return instance;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_DONE:
			return "初始化完成";
		case ORDER_PAID:
			return "订购成功";
		case ORDER_NOT_PAID:
			return "未付费";
		default:
			return "未知结果 " + code;
		}
	}

	public void setAppInfo(String appId, String appKey) {
		setAppInfo(appId, appKey, 0);
	}

	public void setAppInfo(String appId, String appKey, int mode) {
		Log.i("SMSPurchase", "setAppInfo " + appId + " " + appKey + " " + mode);
	}

	public void smsInit(Context context, OnSMSPurchaseListener listener) {
		listener.onInitFinish(INIT_DONE);
	}

	public void smsOrder(Context context, String paycode, OnSMSPurchaseListener listener) {
		Log.i("SMSPurchase", "smsOrder " + paycode);
		int code = nextPaid ? ORDER_PAID : ORDER_NOT_PAID;
		nextPaid = false;
		listener.onBillingFinish(code, new HashMap<String, String>());
	}
}
