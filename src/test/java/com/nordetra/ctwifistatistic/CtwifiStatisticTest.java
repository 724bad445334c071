/*
 * Checks the statistic SDK's uploads against a local StatisticServer, reached through the JVM's
 * HTTP proxy setting. Accepted events are deleted, while rejected or unsent ones stay for a later
 * flush. The heartbeat flushes only when the success page matches, and a set location is stored
 * with events. Each test starts with debug logging on, a server keyed with secretkey, and no
 * stored events.
 */
package com.nordetra.ctwifistatistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import statisticserver.StatisticServer;

@RunWith(RobolectricTestRunner.class)
public class CtwifiStatisticTest {

	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		CtwifiStatistic.init(RuntimeEnvironment.getApplication());
		CtwifiStatistic.setInDebug(true);
		// Port 0 lets the system choose a free port; serve points the proxy at whatever port it
		// got.
		serve(StatisticServer.start(0, "secretkey"));
		Events.clear();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
	}

	private void serve(HttpServer server) {
		if (this.server != null)
			this.server.stop(0);
		this.server = server;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/**
	 * Starts a server only to get a port and then stops it, leaving the proxy aimed where nothing
	 * listens, so uploads fail to connect.
	 */
	private void serverDown() throws Exception {
		serve(StatisticServer.start(0, "secretkey"));
		server.stop(0);
	}

	private boolean logged(String text) {
		return ShadowLog.getLogsForTag("CtwifiStatistic").stream().anyMatch(l -> l.msg.equals(text));
	}

	@Test
	public void trackedEventIsUploadedAndDeletedOnceAccepted() throws Exception {
		CtwifiStatistic.getInstance().trackActive();
		Events.flush();
		assertEquals(Collections.emptyList(), Events.stored("uuid"));
		assertTrue(logged("发送成功"));
	}

	@Test
	public void rejectedOrUnsentEventsStayForALaterFlush() throws Exception {
		// A server with another key computes a different md5 token and answers result 2, bad
		// token.
		serve(StatisticServer.start(0, "otherkey"));
		CtwifiStatistic.getInstance().trackRegister();
		Events.flush();
		assertEquals(Arrays.asList("register"), Events.stored("event_name"));
		assertTrue(logged("发送返回结果: bad token"));

		serverDown();
		CtwifiStatistic.getInstance().trackActive();
		Events.flush();
		assertEquals(Arrays.asList("register", "active"), Events.stored("event_name"));
		// Checks that queryEvents keeps its projection and selection: one active row, with only
		// the uuid column.
		Cursor active = ((CtwifiStatistic.EventHandler) CtwifiStatistic.getInstance().handler).storage.queryEvents("events",
				new String[] { "uuid" }, "event_name = ?", new String[] { "active" }, null);
		assertEquals(1, active.getCount());
		assertEquals(1, active.getColumnCount());
		active.close();

		// With the right key, both stored events are finally accepted, so the flush leaves none.
		serve(StatisticServer.start(0, "secretkey"));
		Events.flush();
		assertEquals(Collections.emptyList(), Events.stored("event_name"));
	}

	@Test
	public void heartbeatFlushesOnlyWhenTheSuccessPageMatches() throws Exception {
		serverDown();
		CtwifiStatistic.getInstance().trackActive();
		Events.flush();
		// This server answers every path with a Login page, so checkConnectivity, which looks for
		// the success page, must report false.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/", exchange -> {
			byte[] page = "<HTML><HEAD><TITLE>Login</TITLE></HEAD><BODY>Login</BODY></HTML>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		portal.start();
		serve(portal);
		assertFalse(CtwifiStatistic.checkConnectivity());

		serve(StatisticServer.start(0, "secretkey"));
		// The heartbeat's upload is not awaited, so the store is polled every 100 ms, for about
		// ten seconds at most.
		new HeartbeatTask(CtwifiStatistic.getInstance()).run();
		for (int i = 0; i < 100 && !Events.stored("uuid").isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(Collections.emptyList(), Events.stored("uuid"));
	}

	@Test
	public void eventsAfterSetLocationCarryIt() throws Exception {
		Location location = new Location("gps");
		location.setLatitude(31.5);
		location.setLongitude(121.25);
		CtwifiStatistic.getInstance().setLocation(location);
		serverDown();
		CtwifiStatistic.getInstance().trackActive();
		Events.flush();
		assertEquals(Arrays.asList("31.5"), Events.stored("event_lat"));
		assertEquals(Arrays.asList("121.25"), Events.stored("event_lng"));
	}
}
