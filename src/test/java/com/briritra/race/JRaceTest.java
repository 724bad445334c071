/*
 * Drives the JRace activity under Robolectric through start, pay, web and pause/resume on each
 * operator. It checks the toasts, log lines and stored statistic events that result. setUp resets
 * static state that would otherwise carry over between tests. Each pay test runs twice: first with
 * the billing class answering not paid, then with nextPaid and nIndexWIFI set.
 */
package com.briritra.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.egame.terminal.paysdk.EgamePay;

import com.nordetra.ctwifistatistic.Events;
import com.unicom.dcLoader.Utils;

import java.lang.reflect.Field;
import java.util.Arrays;

import mm.sms.purchasesdk.SMSPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JRaceTest {

	@Before
	public void setUp() throws Exception {
		// nothing listens there: the statistic uploads fail and the events stay stored
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		// The pay tests set nIndexWIFI to true partway through, so it is put back before each
		// test.
		JRace.nIndexWIFI = false;
		// Events.clear returns at once while no CtwifiStatistic instance exists, as before the
		// first start.
		Events.clear();
		// as in a new process: JRace makes its pay handler on the first start only
		Field payHandler = JRace.class.getDeclaredField("mPayHandler");
		payHandler.setAccessible(true);
		payHandler.set(null, null);
	}

	private ActivityController<JRace> start(String operator, String params) {
		// The operator picks the billing SDK the tests check: 0 logs SMSPurchase setAppInfo, 1
		// logs Utils init, and 2 logs EgamePay init. The params split on '&' into that SDK's init
		// values.
		System.setProperty("jengine.operator", operator);
		System.setProperty("jengine.params", params);
		ActivityController<JRace> controller = Robolectric.buildActivity(JRace.class).create().start().resume();
		// Runs messages posted to the main looper during start, such as the init result toast.
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
	}

	private static void assertPaid(boolean paid) throws Exception {
		// A paid order must reach the engine as MainPayCB(0) and add a register event beside the
		// active one from the start. An unpaid order gives MainPayCB(-1) and only active.
		assertTrue(logged("JEngine", paid ? "MainPayCB(0)" : "MainPayCB(-1)"));
		// With the proxy on port 9 the upload fails, so the flushed events stay stored and
		// readable.
		Events.flush();
		assertEquals(paid ? Arrays.asList("active", "register") : Arrays.asList("active"), Events.stored("event_name"));
	}

	@Test
	public void startOnMobileShowsInitResultAndTracksActive() throws Exception {
		start("0", "appid&appkey");
		assertEquals("初始化结果：初始化完成", ShadowToast.getTextOfLatestToast());
		assertTrue(logged("SMSPurchase", "setAppInfo appid appkey 0"));
		Events.flush();
		assertEquals(Arrays.asList("active"), Events.stored("event_name"));
	}

	@Test
	public void startOnUnicomInitsItsSdk() {
		start("1", "p1&p2&p3");
		assertTrue(logged("Utils", "init p1 p2 p3 " + JRace.CompanyName + " " + JRace.PhoneNum + " JRace uid"));
	}

	@Test
	public void startOnTelecomInitsItsSdk() {
		start("2", "");
		assertTrue(logged("EgamePay", "init done"));
	}

	@Test
	public void payOnMobile() throws Exception {
		start("0", "appid&appkey");
		JRace.doPay("100&1&2&c1,c2&a2&k2");
		idle();
		assertTrue(logged("SMSPurchase", "smsOrder c2"));
		assertPaid(false);

		JRace.nIndexWIFI = true;
		SMSPurchase.nextPaid = true;
		JRace.doPay("100&1&2&c1,c2&a2&k2");
		idle();
		assertPaid(true);
	}

	@Test
	public void payOnUnicom() throws Exception {
		start("1", "p1&p2&p3");
		JRace.doPay("1000&1&3&u1,u2,u3,u4");
		idle();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertPaid(false);

		JRace.nIndexWIFI = true;
		Utils.nextPaid = true;
		JRace.doPay("1000&1&3&u1,u2,u3,u4");
		idle();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// Matched by prefix only: the line must begin with paycode u2, props u4 and money 10, and
		// the order ID after them is not checked.
		assertTrue(ShadowLog.getLogsForTag("Utils").stream().anyMatch(l -> l.msg.startsWith("pay u2 u4 10 ")));
		assertPaid(true);
	}

	@Test
	public void payOnTelecom() throws Exception {
		start("2", "");
		JRace.doPay("5&t1,t2,t3");
		idle();
		assertEquals("支付失败：错误代码：-1", ShadowToast.getTextOfLatestToast());
		assertPaid(false);

		JRace.nIndexWIFI = true;
		EgamePay.nextPaid = true;
		JRace.doPay("5&t1,t2,t3");
		idle();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// Of t1,t2,t3, only t3 reaches EgamePay, as the single toolsAlias entry in the pay map.
		assertTrue(logged("EgamePay", "pay {toolsAlias=t3}"));
		assertPaid(true);
	}

	@Test
	public void webStartsTheWapgamePage() {
		start("0", "appid&appkey");
		JRace.startweb("");
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://wapgame.189.cn/hd/yx?CAF=20110041", intent.getDataString());
	}

	@Test
	public void pauseAndResumeReachBothAnalytics() {
		ActivityController<JRace> controller = start("0", "appid&appkey");
		controller.pause();
		assertTrue(logged("MobileAgent", "onPause JRace") && logged("MobclickAgent", "onPause JRace"));
		// Without clearing, the onResume lines logged by start would satisfy the check below even
		// if resume logged nothing.
		ShadowLog.clear();
		controller.resume();
		assertTrue(logged("MobileAgent", "onResume JRace") && logged("MobclickAgent", "onResume JRace"));
	}
}
