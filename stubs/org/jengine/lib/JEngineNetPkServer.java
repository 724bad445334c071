/*
 * Stand-in for the JEngine game engine's net PK server client (outside code, not served by any
 * registry). It logs what it is given and never connects.
 */
package org.jengine.lib;

import android.content.Context;
import android.util.Log;

public class JEngineNetPkServer {

	private static JEngineNetPkServer instance;

	public static synchronized JEngineNetPkServer getInstance() {
		if (instance == null)
			instance = new JEngineNetPkServer();
		return instance;
	}

	public void init(Context context, String url, int gameId, boolean a, boolean b, String channel) {
		Log.i("JEngineNetPkServer", "init " + url + " " + gameId + " " + a + " " + b + " " + channel + " (not connected)");
	}
}
