/*
 * Wraps one writable SQLite database per category, holding a single events table. getInstance
 * shares one instance per category, but a test renaming context gets a fresh instance on each
 * call. Insert, query and delete accept only the table names in allowedTables. runInTransaction
 * commits only when the runnable returns without throwing, and it is how event recording, the
 * upload decision and each deletion are made atomic.
 */
package com.nordetra.ctwifistatistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class EventStorage {

	private static final Map<String, EventStorage> instances = new HashMap<String, EventStorage>();
	private static final Object[] lock = new Object[0];
	private static final Map<String, String> countProjection;
	private static final Set<String> allowedTables;
	private final SQLiteDatabase database;
	static {

		HashMap<String, String> countProj = new HashMap<String, String>();
		countProj.put("_count", "COUNT(*)");
		countProjection = Collections.unmodifiableMap(countProj);

		HashSet<String> t = new HashSet<String>();
		t.add("events");
		allowedTables = Collections.unmodifiableSet(t);
	}

	public static EventStorage getInstance(Context context, String category) {
		
		if (context == null) {
			throw new IllegalArgumentException("context cannot be null");
		}
		EventStorage instance;
		// The test renaming context is never cached, so its renamed database is not shared with
		// other contexts.
		if (context.getClass().getName().equals("android.test.RenamingDelegatingContext")) {
			instance = new EventStorage(context, category);
		} else {
			synchronized (lock) {
				instance = instances.get(category);
				if (instance == null) {
					instance = new EventStorage(context, category);
					instances.put(category, instance);
				}
			}
		}
		return instance;
	}

	private EventStorage(Context context, String category) {

		// The database file name embeds the category after DeviceInfo.encodeName, giving each
		// category its own file.
		String databaseName = String.format("com.nordetra.ctwifistatistic.%s.sqlite", DeviceInfo.encodeName(category));
		SQLiteOpenHelper helper = new DbHelper(context, databaseName, 1);
		// Opens the database, or creates it, at construction, on whichever thread first calls
		// getInstance for that category.
		this.database = helper.getWritableDatabase();
	}

	public final long insertEvent(String tableName, ContentValues values) {

		if (!isValidTable(tableName)) {
			throw new IllegalArgumentException(String.format("tableName %s is invalid", tableName));
		}
		if (values == null) {
			throw new IllegalArgumentException("values cannot be null");
		}
		return this.database.insertOrThrow(tableName, null, values);
	}

	public final Cursor queryEvents(String tableName, String[] projectionIn, String selection, String[] selectionArgs, String orderBy) {

		if (!isValidTable(tableName)) {
			throw new IllegalArgumentException(String.format("tableName %s is invalid", tableName));
		}
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);
		return queryBuilder.query(this.database, projectionIn, selection, selectionArgs, null, null, orderBy);
	}

	public final int deleteRows(String tableName, String whereClause, String[] whereArgs) {

		if (!isValidTable(tableName)) {
			throw new IllegalArgumentException(String.format("tableName %s is invalid", tableName));
		}
		// A null where clause deletes every row, passing "1" as the condition.
		return whereClause == null ? this.database.delete(tableName, "1", null) : this.database.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * An exception from the runnable skips setTransactionSuccessful, so endTransaction rolls back
	 * and the exception reaches the caller.
	 */
	public final void runInTransaction(Runnable runnable) {

		if (runnable == null) {
			throw new IllegalArgumentException("runnable cannot be null");
		}
		this.database.beginTransaction();
		try {
			runnable.run();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
		}
	}

	private static boolean isValidTable(String tableName) {
		return (tableName != null) && (allowedTables.contains(tableName));
	}

	private static final class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String databaseName, int version) {
			// Always passes version 1, whatever version is given; with a constant version,
			// onUpgrade is not triggered.
			super(context, databaseName, null, 1);
		}

		public final void onCreate(SQLiteDatabase db) {

			if (db == null) {
				throw new IllegalArgumentException("db cannot be null");
			}
			// Creates events with an autoincrement _id, required uuid, event_name, event_type,
			// timestamp and uploadresult columns, and optional event_lat and event_lng columns.
			db.execSQL(String.format("CREATE TABLE %s(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s TEXT NOT NULL,"
					+ "%s INTEGER NOT NULL," + "%s TEXT NOT NULL,%s TEXT,%s TEXT,%s TEXT NOT NULL)", "events", "_id", "uuid", "event_name",
					"event_type", "timestamp", "event_lat", "event_lng", "uploadresult"));

		}

		public final void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			if (!db.isReadOnly()) {
				db.execSQL("PRAGMA foreign_keys = ON;");
			}
		}

		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
