/*
 * Runs JRaceHost's test with operator 0, two pay params and a proxy port where nothing listens. It
 * captures standard output to check that the start showed the init toast.
 */
package com.briritra.race;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;

public class JRaceHostTest {

	@Test
	public void theStartBringsJRaceUp() throws Exception {
		System.setProperty("jrace.host.args", "operator=0\nparams=appid&appkey\nstat=127.0.0.1:9");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			assertTrue(JUnitCore.runClasses(JRaceHost.class).wasSuccessful());
		} finally {
			// Restored in finally so that a failed run still leaves System.out usable for later
			// tests.
			System.setOut(stdout);
		}
		assertTrue(out.toString("UTF-8").contains("toast: 初始化结果：初始化完成"));
	}
}
