/*
 * Relays results from the SMS purchase SDK. Init results become a text message posted to the
 * IAPHandler, and billing results become a pay code passed to JRace.MainPayCB. A successful
 * billing also tracks a registration event when JRace.nIndexWIFI is set. The constructor casts its
 * Context to JRace, so only that activity can be passed in.
 */
package com.briritra.race;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.nordetra.ctwifistatistic.CtwifiStatistic;

import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

public class IAPListener implements OnSMSPurchaseListener {

	private final String TAG = "IAPListener";
	private JRace context;
	private IAPHandler iapHandler;

	public IAPListener(Context context, IAPHandler iapHandler) {
		// The cast throws ClassCastException for any Context that is not a JRace.
		this.context = (JRace) context;
		this.iapHandler = iapHandler;
	}

	@Override
	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);
		String result = "初始化结果：" + SMSPurchase.getReason(code);
		// The reason text travels as message.obj under INIT_FINISH and is handled on the
		// IAPHandler's own looper thread.
		Message message = iapHandler.obtainMessage(IAPHandler.INIT_FINISH);
		message.obj = result;
		message.sendToTarget();
	}

	@Override
	public void onBillingFinish(int code, HashMap arg1) {
		Log.d(TAG, "billing finish, status code = " + code);
		String result = "订购结果：";
		iapHandler.obtainMessage(10001);
		// 1001 和 1214 视为订购成功
		switch (code) {
		case 1001:
		case 1214:
			result += "订购成功";
			// MainPayCB gets 0 for these two codes and -1 for every other code.
			JRace.MainPayCB(0);
          if(JRace.nIndexWIFI==true)
          CtwifiStatistic.getInstance().trackRegister();
			break;
		default:
			result += SMSPurchase.getReason(code);
			JRace.MainPayCB(-1);
			break;
		}
		System.out.println(result);
	}

}
