/* Stand-in for China Mobile MM's SMS purchase SDK listener (billing, not served by any registry). */
package mm.sms.purchasesdk;

import java.util.HashMap;

public interface OnSMSPurchaseListener {

	void onInitFinish(int code);

	void onBillingFinish(int code, HashMap arg1);
}
