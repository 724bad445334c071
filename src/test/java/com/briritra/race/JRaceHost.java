package com.briritra.race;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs JRace under Robolectric, its host here, through create, start and resume, then
 * carries out the calls given on the command line, in order, and shows after each what the
 * player would see (toasts, started intents) and the app's log.
 * Arguments: the engine stand-in's settings operator=N and params=P, the statistic server's
 * address stat=HOST:PORT (this JVM's http proxy), then any of: pay PARAM, web, pause, resume.
 */
@RunWith(RobolectricTestRunner.class)
public class JRaceHost {

	public static void main(String[] args) {
		System.setProperty("jrace.host.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(JRaceHost.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private int toasts = 0;

	@Test
	public void run() throws Exception {
		String[] args = System.getProperty("jrace.host.args", "").split("\n");
		for (String arg : args) {
			if (arg.startsWith("operator="))
				System.setProperty("jengine.operator", arg.substring(9));
			else if (arg.startsWith("params="))
				System.setProperty("jengine.params", arg.substring(7));
			else if (arg.startsWith("stat=")) {
				System.setProperty("http.proxyHost", arg.substring(5, arg.lastIndexOf(':')));
				System.setProperty("http.proxyPort", arg.substring(arg.lastIndexOf(':') + 1));
			}
		}
		ShadowLog.stream = System.out;
		System.out.println("> start");
		ActivityController<JRace> controller = Robolectric.buildActivity(JRace.class).create().start().resume();
		show();
		for (int i = 0; i < args.length; i++) {
			if (args[i].contains("="))
				continue;
			System.out.println("> " + args[i]);
			if (args[i].equals("pay"))
				JRace.doPay(args[++i]);
			else if (args[i].equals("web"))
				JRace.startweb("");
			else if (args[i].equals("pause"))
				controller.pause();
			else if (args[i].equals("resume"))
				controller.resume();
			else
				System.out.println("unknown call " + args[i]);
			show();
		}
		System.out.println("> waiting for the statistic uploads");
		Thread.sleep(3000);
		show();
		controller.pause().stop().destroy();
	}

	private void show() {
		shadowOf(Looper.getMainLooper()).idle();
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			System.out.println("started: " + intent.getAction() + " " + intent.getData());
	}
}
