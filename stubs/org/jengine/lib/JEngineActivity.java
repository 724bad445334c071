/*
 * Stand-in for the JEngine game engine's activity (outside code, not served by any registry).
 * It does not run a game: it hands the shell the settings the engine would give it and logs
 * what the shell hands back.
 *   system property jengine.operator: the carrier, 1 China Unicom, 2 China Telecom, else China Mobile
 *   system property jengine.params:   the pay parameters, joined with '&'
 * getGameString(i, list) gives item i (from 0) of a ','-separated list.
 */
package org.jengine.lib;

import android.app.Activity;
import android.util.Log;

public class JEngineActivity extends Activity {

	public void GetParamsFromServer(byte[] param) {
		byte[] p = System.getProperty("jengine.params", "").getBytes();
		System.arraycopy(p, 0, param, 0, Math.min(p.length, param.length));
	}

	public int JT_GetOperators() {
		return Integer.parseInt(System.getProperty("jengine.operator", "0"));
	}

	public String getGameString(int i, String list) {
		return list.split(",")[i];
	}

	public static void MainPayCB(int result) {
		Log.i("JEngine", "MainPayCB(" + result + ")");
	}
}
