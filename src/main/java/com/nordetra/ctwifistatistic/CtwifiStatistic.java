/*
 * Records usage events in a local database and uploads them to a server on two background threads.
 * Public calls post messages to an EventHandler on the dispatch thread, which runs each insert or
 * upload decision inside a storage transaction. An UploadHandler on the upload thread reads the
 * pending rows, sends each one as a query-string request and deletes the rows the server accepts,
 * then posts message 5 so the dispatch thread clears the per-category uploading flag. A timer
 * heartbeat asks for an upload every 90 seconds when a connectivity probe succeeds. getInstance
 * returns null until init has run.
 */
package com.nordetra.ctwifistatistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CtwifiStatistic {

	/**
	 * Zero-length array used only as a monitor guarding instance creation and the handlers map.
	 */
	private static final Object[] lock = new Object[0];

	/**
	 * One EventHandler per category; only CATEGORY is used, so every instance shares one handler
	 * and one dispatch thread.
	 */
	private static final Map<String, EventHandler> handlers = new HashMap<String, EventHandler>();
	/**
	 * Per-category flag that is true while an upload pass is queued or running; it is read and
	 * written only from the dispatch thread (message 0, uploadEvents and message 5).
	 */
	protected static final Map<String, Boolean> uploading = new HashMap<String, Boolean>();
	/**
	 * Both threads start during class initialisation, so their loopers exist before any handler is
	 * built on them.
	 */
	private static final HandlerThread dispatchThread = startThread(EventHandler.class
			.getSimpleName());
	protected static final HandlerThread uploadThread = startThread(UploadHandler.class
			.getSimpleName());
	private static CtwifiStatistic instance = null;

	/**
	 * Shared by all instances; while it is non-null, recordEvent adds its coordinates to each new
	 * row.
	 */
	private static Location location;
	private static final String CATEGORY = "CTWIFI_STATISTIC";
	final Handler handler;
	private Timer timer;
	private TimerTask heartbeatTask = new HeartbeatTask(this);
	private final Context context;

	/**
	 * Gates the Log output in postEvent.
	 */
	private boolean inDebug;

	private static HandlerThread startThread(String name) {
		HandlerThread thread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		return thread;
	}

	/**
	 * 初始化ctwifi sdk，传递主Activity引用，以达到采集和上报数据的目的
	 * @param context
	 */
	public static void init(Context context) {
		// The lock makes concurrent init calls create at most one instance; later calls ignore
		// their context.
		synchronized (lock) {
			if (instance == null)
				instance = new CtwifiStatistic(context);
		}

	}
	/**
	 * 获取CtwifiStatistic实例，便于使用获取之后的实例进行方法调用
	 * @return instance
	 */
	public static CtwifiStatistic getInstance() {
		return instance;
	}
	
    /**
     * 设置是否在debug模式中开启log
     * @param inDebug
     */
	public static void setInDebug(boolean inDebug) {
		// Has no effect if init has not run yet.
		if (instance != null)
			instance.inDebug = inDebug;
	}
	
	/**
	 * Public, so it can also be called directly; such instances still share the one category
	 * handler but start their own heartbeat timer.
	 */
	public CtwifiStatistic(Context context) {

		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		// From Froyo on, the application context is kept so that an Activity passed in is not
		// held; a test RenamingDelegatingContext is kept as is.
		if (!context.getClass().getName().equals("android.test.RenamingDelegatingContext")
				&& ApiLevel.sdkVersion >= Build.VERSION_CODES.FROYO) {
			this.context = context.getApplicationContext();
		} else {
			this.context = context;
		}
		synchronized (lock) {
			EventHandler h = handlers.get(CATEGORY);
			if (h == null) {
				h = new EventHandler(this.context, dispatchThread.getLooper());
				handlers.put(CATEGORY, h);
				// Message 0 is queued before this handler is handed out, and the looper handles
				// messages in order, so storage and uploadHandler exist before any message 3 or 4
				// is processed.
				h.sendMessage(h.obtainMessage(0));
			}
			this.handler = h;
		}
		try {
			if (timer == null) {
				timer = new Timer();
				// The first tick runs immediately on the timer thread, and later ticks run every
				// 90 000 ms.
				timer.schedule(heartbeatTask, 0, 90 * 1000);
			}
		} catch (Exception e) {

		}

	}
     
	/**
	 * Returns true only when the probe page comes back with an accepted status and both its title
	 * and its body read Success. If the first status is -1, the request is tried once more. Any
	 * exception, a null body or a failed match gives false.
	 */
	static boolean checkConnectivity() {
		try {
			HttpClient.HttpResponse resp;
			int httpStatusCode;
			String respBody;
			String checkUrl = "http://www.apple.com/library/test/success.html";
			resp = HttpClient.get(checkUrl, true);
			httpStatusCode = resp.getStatusCode();
			respBody = resp.getBody();
			resp.close();
			if (httpStatusCode == -1) {
				resp = HttpClient.get(checkUrl, true);
				httpStatusCode = resp.getStatusCode();
				respBody = resp.getBody();
				resp.close();
			}
			// Integer division accepts any status from 200 to 399: 302/200 is 1, while 404/200 is
			// 2 and 199/200 is 0.
			if (httpStatusCode / 200 != 1)
				return false;
			if (respBody != null) {
				// The regex captures the TITLE and BODY texts case-insensitively; a page without
				// both tags does not match.
				Matcher matcher = Pattern.compile(
						".*<TITLE>(\\w.*)</TITLE>.*<BODY>(\\w.*)</BODY>.*",
						Pattern.CASE_INSENSITIVE).matcher(respBody);
				if (matcher.find()) {
					if (matcher.group(1).equals("Success")
							&& matcher.group(2).equals("Success"))
						return true;

					else {
						return false;
					}
				} else
					return false;
			}
		} catch (Exception e) {
			return false;
		}
        return false;
	}
	/**
	 * The event is queued before the flush on the same looper, so it is inserted before the upload
	 * reads the rows.
	 */
	public void trackActive() {
		enqueueEvent(1);
		requestFlush();
	}
	/**
	 * Message 4 with no callback starts or defers an upload pass; HeartbeatTask sends the same
	 * message.
	 */
	private void requestFlush() {
		handler.sendMessage(handler.obtainMessage(4, null));
	}
	public void trackRegister() {
		enqueueEvent(2);
		requestFlush();
	}
	/**
	 * Only types 1 and 2 pass this check; anything else throws on the caller's thread before a
	 * message is sent.
	 */
	private void enqueueEvent(int eventType) {
		if (eventType==1||eventType==2) {

		} else {
			throw new IllegalArgumentException(" 此事件没有被定义");
		}

		if (eventType < 0) {
			throw new IllegalArgumentException(" 事件不合法");
		}
		handler.sendMessage(handler.obtainMessage(3, Integer.valueOf(eventType)));

	}
	/**
	 * Stored statically, so it applies to events recorded afterwards by any instance.
	 */
	public void setLocation(Location location) {
		CtwifiStatistic.location = location;
	}
	/**
	 * Runs on the dispatch thread and serialises the database writes and the upload bookkeeping.
	 * Message 0 sets up storage and the upload handler, 3 records an event, 4 starts or defers an
	 * upload, 5 clears the uploading flag, and 6 forwards a failure-count reset. Exceptions from
	 * any message are swallowed.
	 */
	static class EventHandler extends Handler {
		Handler uploadHandler;
		private final Context context;

		EventStorage storage;

		public EventHandler(Context context, Looper looper) {
			super(looper);
			if (context == null) {
				throw new IllegalArgumentException("context cannot be null");
			}
			this.context = context;
		}

		public void handleMessage(Message message) {
			try {
				switch (message.what) {
				case 3:
					Integer eventType = (Integer) message.obj;
					storage.runInTransaction(new TrackEventTask(this, eventType));
					break;

				
				case 4:
					Runnable callback = (Runnable) message.obj;
				    storage.runInTransaction(new UploadTask(this, callback));
					break;

				case 0:
					storage = EventStorage.getInstance(context, CATEGORY);
					// An existing flag is left as it is, so a true value survives setup.
					if (!CtwifiStatistic.uploading.containsKey(CATEGORY))
						CtwifiStatistic.uploading.put(CATEGORY, Boolean.FALSE);

					uploadHandler = new UploadHandler(context, this,CtwifiStatistic.uploadThread.getLooper());
					break;

				case 5:
					CtwifiStatistic.uploading.put(CATEGORY, Boolean.FALSE);
					break;

				case 6:
					// Makes the upload thread set its failure count back to zero.
					uploadHandler.sendEmptyMessage(3);
					break;
				default:
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Builds one row with a random uuid, a 14-digit local yyyyMMddHHmmss timestamp, the type
		 * and its name, and coordinates when a location is set. Each row starts with uploadresult
		 * set to fail and is deleted, not updated, once it has been uploaded.
		 */
		static void recordEvent(EventHandler h, int eventType) {
			try {
				ContentValues cv = new ContentValues();
				cv.put("uuid", UUID.randomUUID().toString());
				Date date = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				cv.put("timestamp", df.format(date));
				cv.put("uploadresult", "fail");

				cv.put("event_type", eventType);
				String eventName;
				switch (eventType) {
                case 1:
					eventName = "active";
					break;
				case 2:
					eventName = "register";
					break;
				default:
					eventName = "undefinenow";
				}
				cv.put("event_name", eventName);
				if (location != null) {
					cv.put("event_lat", location.getLatitude());
					cv.put("event_lng", location.getLongitude());
				}
				// A -1 result becomes an exception that the catch below swallows, so an event
				// whose insert fails is dropped without notice.
				if (-1L == h.storage.insertEvent("events", cv)) {
					throw new RuntimeException("Inserting event failed");
				}
			} catch (Exception e) {
			}
		}

		/**
		 * While a pass is running, the request goes to the upload thread as message 2. That
		 * message is queued behind the running message 1 and comes back here as message 4 only
		 * after message 5 has cleared the flag. Otherwise the flag is set and message 1 starts a
		 * pass.
		 */
		static void uploadEvents(EventHandler h, Runnable callback) {
			if (CtwifiStatistic.uploading.get(CATEGORY)) {
				h.uploadHandler.sendMessage(h.uploadHandler.obtainMessage(2, callback));
			} else {
				try {
					CtwifiStatistic.uploading.put(CATEGORY, Boolean.TRUE);
					h.uploadHandler.sendMessage(h.uploadHandler.obtainMessage(1, callback));
				} catch (Exception e) {
					// If posting fails, the flag is cleared and the callback still runs, so
					// callers are not left waiting.
					CtwifiStatistic.uploading.put(CATEGORY, Boolean.FALSE);
					if (callback != null)
						new Thread(callback, "upload_callback").start();
				}

			}
		}
	}
	/**
	 * Runs on the upload thread: message 1 uploads every stored event with one request each,
	 * message 2 sends a deferred request back to the dispatch thread, and message 3 resets the
	 * failure count.
	 */
	static class UploadHandler extends Handler {
		private final Context context;
		private final HttpClient httpClient;
		protected final EventStorage storage;
		private final Handler eventHandler;
		/**
		 * Counts the failed posts in the current pass; at ten the pass stops early.
		 */
		private int failureCount = 0;
		/**
		 * Rows are ordered by _id cast to text, so ids sort as strings: 10 comes before 9.
		 */
		private static final String orderClause = String.format("CAST(%s as TEXT)", "_id");
		public UploadHandler(Context context, Handler eventHandler, Looper looper) {

			super(looper);
			this.context = context;
			this.storage = EventStorage.getInstance(context, CtwifiStatistic.CATEGORY);
			this.eventHandler = eventHandler;
			this.httpClient = new HttpClient(CtwifiStatistic.CATEGORY, 5000, 5000);
			this.failureCount = 0;
		}
		
		public void handleMessage(Message message) {
			try {
				super.handleMessage(message);
				List<HashMap<String, String>> events;
				int i;
				Runnable callback;
				HashMap<String, String> params;
				String uuid;

				switch (message.what) {
				case 2:
					this.eventHandler.sendMessage(eventHandler.obtainMessage(4, message.obj));
					break;

				case 1:
					callback = (Runnable) message.obj;
					try {
						
						failureCount = 0;
						events = UploadHandler.loadPendingEvents(this.context, this.storage);
						for (i = 0; i < events.size(); i++) {
							// After ten failures, the remaining rows wait for a later pass.
							if (failureCount >= 10) {
								break;
							} else {
								params = events.get(i);
								uuid = params.get("uuid");
								// uuid only identifies the row to delete, so it is removed and not
								// sent as a parameter.
								params.remove("uuid");
								// Each accepted event is deleted in its own transaction; a
								// rejected event stays for the next pass.
								if (postEvent("http://pay.vendor.example:8181/wificp/AppNotifyService?", params))
									this.storage.runInTransaction(new DeleteEventTask(this, uuid));
								else
										failureCount++;
							}

						}
					} catch (Exception exception) {
					} finally {
						// Runs whether or not the pass threw: it starts the callback on a new
						// thread and sends message 5 so the dispatch thread clears the uploading
						// flag.
						if (callback != null)
							new Thread(callback, "upload_callback").start();
						this.eventHandler.sendEmptyMessage(5);
					}
					break;

				case 3:
					failureCount = 0;
					break;
				default:
				}

			} catch (Exception e) {
			}

		}

		/**
		 * Hex-encodes the MD5 of the UTF-8 bytes and pads each byte to two digits, so 0x0A becomes
		 * 0a and the result is always 32 characters.
		 */
		private static String md5Hex(String message) {
			byte[] hash;
			try {
				hash = MessageDigest.getInstance("MD5").digest(message.getBytes("UTF-8"));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("Huh, MD5 should be supported?", e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Huh, UTF-8 should be supported?", e);
			}
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				if ((b & 0xFF) < 0x10)
					hex.append("0");
				hex.append(Integer.toHexString(b & 0xFF));
			}
			return hex.toString();
		}
    
		/**
		 * Builds one parameter map per row, in orderClause order. The token is the MD5 of the
		 * row's timestamp followed by the device secret key. A row that throws is skipped; a query
		 * failure returns whatever has been collected, possibly nothing.
		 */
		private static List<HashMap<String, String>> loadPendingEvents(Context context, EventStorage storage) {

			Cursor cursor = null;
			List<HashMap<String, String>> events = new LinkedList<HashMap<String, String>>();
			try {
				cursor = storage.queryEvents("events", null, null, null, orderClause);
				// Only checks that the column exists; if any column is missing, loading ends with
				// an empty list.
				cursor.getColumnIndexOrThrow("_id");
				int uuidIndex = cursor.getColumnIndexOrThrow("uuid");
				int timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
				int tradeTypeIndex = cursor.getColumnIndexOrThrow("event_type");
				while (cursor.moveToNext()) {
					// a row that fails is skipped, the rest are still read
					try {
						String device_id = String.valueOf(DeviceInfo.getChannelId(context)) + "@"
								+ DeviceInfo.getAndroidId(context);
						String ts = cursor.getString(timestampIndex);
						String secretKey = DeviceInfo.getSecretKey(context);
						String token = md5Hex(ts + secretKey);

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("app_name", DeviceInfo.getAppName(context));
						params.put("device_id", device_id);
						params.put("pack_name", DeviceInfo.getPackageName(context));
						params.put("sender_id", DeviceInfo.getSenderId(context));
						params.put("time_stamp", cursor.getString(timestampIndex));
						params.put("trade_type", String.valueOf(cursor.getInt(tradeTypeIndex)));
						params.put("token", token);
						params.put("uuid", cursor.getString(uuidIndex));
						params.put("imsi", DeviceInfo.getImsi(context));
						params.put("mac", DeviceInfo.getMacAddress(context));
						events.add(params);
					} catch (Exception e) {

					}
				}

			} catch (Exception e) {

			} finally {
				if (cursor != null)
					cursor.close();
			}
			return events;
		}

		/**
		 * Returns the number of rows deleted, or -1 when uuid is null or the delete throws.
		 */
		static int deleteEvent(EventStorage storage, String uuid) {
			int return_value = -1;
			try {
				if (uuid != null)
					return_value = storage.deleteRows("events",
							String.format("%s = ?", "uuid"), new String[] { uuid });
			} catch (Exception e) {

			}
			return return_value;
		}
		/**
		 * Appends the params to the url as key=value pairs joined by & without encoding, and skips
		 * null values. Returns true only for a status from 200 to 399 whose JSON result is 0, 101,
		 * 102 or 202, which lets the caller delete that row. An empty map makes deleteCharAt
		 * throw, and that, like any other exception or code, yields false.
		 */
		private boolean postEvent(String url, HashMap<String, String> params) {
			try {
				if (params != null) {
					StringBuilder sb = new StringBuilder();
					for (String key : params.keySet()) {
						String value = params.get(key);
						if (value != null)
							sb.append(key + "=" + value + "&");
					}
					// Removes the trailing &.
					sb.deleteCharAt(sb.length() - 1);

					HttpClient.HttpResponse resp = httpClient.send(url + sb.toString(), false);
					resp.close();
					if (resp.getStatusCode() / 200 == 1) {
						JSONObject answer = new JSONObject(new JSONTokener(resp.getBody()));
						String result = answer.getString("result");
						String description = answer.getString("description");
						if (result != null) {
							int code = Integer.valueOf(result).intValue();
							if (CtwifiStatistic.instance.inDebug) {
								if (code == 0)
									Log.v("CtwifiStatistic", "发送成功");
								else {
									Log.v("CtwifiStatistic", "发送返回结果: " + description);
								}
							}
							if ((code == 0) || (code == 202) || (code == 101) || (code == 102)) {
								return true;
							}

						}

					}

				}

			} catch (Exception e) {
				if (CtwifiStatistic.instance.inDebug) {

					Log.w("CtwifiStatistic", "Caught exception", e);
				}
			}

			return false;
		}
        
	
	}
}
