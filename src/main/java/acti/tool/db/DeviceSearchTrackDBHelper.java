/*
 * Stores per-time-unit track data as 4-bit slots. Eight slots are packed into one TRACK_DATA value
 * per row, keyed by time / 8, and rows are spread over tables named TrackTableName plus time /
 * 14400. addRecording creates tables on demand and ORs recording slots in. addEvent only ORs event
 * bits into rows and tables that already exist, so it expects addRecording to have covered the
 * same times first. A global lock guards the table-name map, and each table has its own lock for
 * the read-modify-write of its rows.
 */
package acti.tool.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class DeviceSearchTrackDBHelper extends SQLiteOpenHelper {
	private static final String DatabaseName = "MobileClientDB.db";
	private static final int lastReadDbVersion = 2015;

	/**
	 * The single shared helper returned by getInstance; the constructor is private.
	 */
	private static DeviceSearchTrackDBHelper instance = null;

	private final String TrackTableName = "TrackTableName";			// Table name prefix
	/**
	 * INDEX is quoted because it is an SQL keyword. Each row holds 8 slots × 4 bits = 32 bits of
	 * TRACK_DATA.
	 */
	private final String[] Search_Track_Columns = {
			"KEY_ID", 
			"\"INDEX\"", 		// time / 8
			"TRACK_DATA",	// 4 bits of track data per time slot


	};
	
	private Object lock = new Object();
	/**
	 * Maps each table created through this instance to its own lock. truncateTable drops only the
	 * tables listed here.
	 */
	private HashMap<String,Object> TableLock = new HashMap<String,Object>();
	
	private DeviceSearchTrackDBHelper(Context context) {
		super(context, DatabaseName, null, lastReadDbVersion);
	}

	public static DeviceSearchTrackDBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceSearchTrackDBHelper(context);
		}
		return instance;
	}
	
	/**
	 * Not synchronized itself; addRecording calls it while holding lock.
	 */
	public void createTable(String tablename) {
		String create_Search_Table_String = creatTableQuery(tablename, fieldString(Search_Track_Columns));
			SQLiteDatabase m_db = getWritableDatabase();
			m_db.execSQL(create_Search_Table_String);
			TableLock.put(tablename, new Object());
	}
	
	public void truncateTable(){
		synchronized (lock) {
			for (Map.Entry<String, Object> entry : TableLock.entrySet()) {
				this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+ entry.getKey());
			}
			TableLock.clear();
		}
	}

	private String creatTableQuery(String table, String columnName) {
		String query = "CREATE TABLE IF NOT EXISTS " + table + " ("
				+ Search_Track_Columns[0] + " INTEGER PRIMARY KEY, "
				+ columnName + ");";
		return query;
	}

	private String fieldString(String[] columns) {
		StringBuilder retString = new StringBuilder();
		for (int i = 1; i < columns.length; i++) {
			retString.append(columns[i]);
			if (i != columns.length - 1)
				retString.append(", ");
		}
		return retString.toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addRecording(long startTime, long endTime, byte recording[],
			int leftIndex, int rightIndex) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA synchronous=OFF");
		db.beginTransaction();
		// Array positions are relative to startTime, so slot i describes time startTime + i.
		// Positions whose time reaches endTime are skipped.
		for (int i = leftIndex; i <= rightIndex; i++) {
			long time = startTime + i;
			if (time < endTime) {
				// For time 21, index is 21 / 8 = 2 and offset is (21 % 8) * 4 = 20, so the slot
				// occupies bits 20 to 23 of row 2.
				long index = time / 8;
				int offset = ((int) (time % 8)) * 4;
				long value = (0b0000 | recording[i]) << offset;
				// Each table covers 14400 time units, which is 1800 rows. For example, time 30000
				// goes to TrackTableName2.
				String tempTableName = TrackTableName
						+ String.valueOf(time / 14400);
				
				Object tempLock;
				// Holding the global lock makes the check-then-create atomic, so two threads
				// cannot both create and register the same table.
				synchronized (lock) {
					if(!TableLock.containsKey(tempTableName)){
						createTable(tempTableName);
					}
					tempLock = TableLock.get(tempTableName);		
				}
				
				synchronized (tempLock) {
					Cursor c = db.query(tempTableName,
							new String[] { Search_Track_Columns[2] },
							Search_Track_Columns[1] + " = "
									+ String.valueOf(index), null, null, null,
							null, "1");
					// A new row starts with just this slot. An existing row is ORed, so the other
					// seven slots keep their bits.
					if (c.getCount() == 0) {
						ContentValues mapValues = new ContentValues();
						mapValues.put(Search_Track_Columns[1], index);
						mapValues.put(Search_Track_Columns[2], value);
						db.insert(tempTableName, null, mapValues);
					} else {
						c.moveToFirst();
						long trackNumber = c.getLong(c
								.getColumnIndex(Search_Track_Columns[2]));
						trackNumber = trackNumber | value;
						ContentValues mapValues = new ContentValues();
						mapValues.put(Search_Track_Columns[1], index);
						mapValues.put(Search_Track_Columns[2], trackNumber);
						db.update(tempTableName, mapValues,
								Search_Track_Columns[1] + " = "
										+ String.valueOf(index), null);
					}
					c.close();
				}
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.execSQL("PRAGMA synchronous=NORMAL");
	}

	public void addEvent(long startTime, long endTime, byte eventType[],
			byte eventLevel[], int leftIndex, int rightIndex) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("PRAGMA synchronous=OFF");
		db.beginTransaction();
		try {
		for (int i = leftIndex; i <= rightIndex; i++) {
			long time = startTime + i;
			if (time < endTime) {
				long index = time / 8;
				int offset = ((int) (time % 8)) * 4;
				// Bit 3 is always set, eventType is shifted by 2 and eventLevel by 1. For example,
				// level 1 and type 1 give 2 | 8 | 4 = 14 before the offset shift.
				long value = ((long) ((eventLevel[i] << 1) | 0b1000 | (eventType[i] << 2))) << offset;
				String tempTableName = TrackTableName
						+ String.valueOf(time / 14400);
				
				Object tempLock;
				synchronized (lock) {												
					// Unlike addRecording, this only looks up the lock and never creates the
					// table.
					tempLock = TableLock.get(tempTableName);		
				}
				
				synchronized (tempLock) {
					Cursor c = db.query(tempTableName,
							new String[] { Search_Track_Columns[2] },
							Search_Track_Columns[1] + " = "
									+ String.valueOf(index), null, null, null,
							null, "1");

					long trackNumber;
					try {
						c.moveToFirst();
						trackNumber = c.getLong(c
								.getColumnIndex(Search_Track_Columns[2]));
						trackNumber = trackNumber | value;
					} finally {
						c.close();
					}

					ContentValues mapValues = new ContentValues();
					mapValues.put(Search_Track_Columns[1], index);
					mapValues.put(Search_Track_Columns[2], trackNumber);
					db.update(tempTableName, mapValues,
							Search_Track_Columns[1] + " = "
									+ String.valueOf(index), null);

				}
			}
		}
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}
}
