/* Stand-in for China Mobile's analytics SDK (not served by any registry): logs the session calls. */
package com.chinaMobile;

import android.content.Context;
import android.util.Log;

public class MobileAgent {

	public static void onResume(Context context) {
		Log.i("MobileAgent", "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i("MobileAgent", "onPause " + context.getClass().getSimpleName());
	}
}
