package com.nordetra.ctwifistatistic;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helper: runs a flush of the statistic SDK to its end, reads and clears its stored events. */
public final class Events {

	/** asks for a flush, as trackActive does, and waits until its upload is over */
	public static void flush() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Runnable callback = done::countDown;
		eventHandler().sendMessage(eventHandler().obtainMessage(4, callback));
		if (!done.await(30, TimeUnit.SECONDS))
			throw new AssertionError("flush did not end");
	}

	/** lets the events already tracked be stored, then deletes every stored event */
	public static void clear() throws InterruptedException {
		if (CtwifiStatistic.getInstance() == null)
			return;
		// Robolectric drops the messages still queued when a test ends, an upload's end among them
		CtwifiStatistic.uploading.put("CTWIFI_STATISTIC", Boolean.FALSE);
		flush();
		eventHandler().storage.deleteRows("events", null, null);
	}

	/** the stored events' values of column */
	public static List<String> stored(String column) {
		List<String> values = new ArrayList<String>();
		Cursor cursor = eventHandler().storage.queryEvents("events", null, null, null, null);
		while (cursor.moveToNext())
			values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
		cursor.close();
		return values;
	}

	private static CtwifiStatistic.EventHandler eventHandler() {
		return (CtwifiStatistic.EventHandler) CtwifiStatistic.getInstance().handler;
	}
}
