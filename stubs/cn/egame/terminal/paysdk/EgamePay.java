/*
 * Stand-in for China Telecom's Egame pay SDK (billing, not served by any registry).
 * It charges nothing: every pay answers payFailed with NOT_PAID unless a test has set nextPaid,
 * which makes the next pay alone answer paySuccess.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class EgamePay {

	public static final int NOT_PAID = -1;
	public static boolean nextPaid = false;

	public static void init(Activity activity) {
		Log.i("EgamePay", "init done");
	}

	public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
		Log.i("EgamePay", "pay " + params);
		boolean paid = nextPaid;
		nextPaid = false;
		if (paid)
			listener.paySuccess(params);
		else
			listener.payFailed(params, NOT_PAID);
	}
}
