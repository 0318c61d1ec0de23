/*
 * Manages one SQLite database file that holds two event tables and two snapshot tables, together
 * with in-memory state for a date-grouped list of stored event rows and the search that list
 * belongs to. The tables are not made in onCreate: callers run createTable, which also resets the
 * counters and the list, and truncateTable drops all four. Subclasses must fill
 * Search_Event_Columns and SnapShot_Colums before createTable, because query building reads them.
 * Statements on each table run inside that table's own lock object.
 */
package acti.tool.db;

import acti.data.struct.Event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public abstract class SearchDBHelper extends SQLiteOpenHelper {
	
	/**
	 * Passed to the base helper as the schema version; onCreate and onUpgrade are empty, so a
	 * version change leaves existing tables as they are.
	 */
	protected static final int lastReadDbVersion = 2015;
	protected static final String DatabaseName = "MobileClientDB.db";

	/**
	 * Not constants because setIsLinkDevice appends to them; each statement reads the name current
	 * at call time.
	 */
	protected String BeforeTableName = "BeforeSearchEvent";
	protected String AfterTableName = "AfterSearchEvent";
	protected String PortSnapshotTableName = "PortSnapshotTableName";
	protected String LandSnapshotTableName = "LandSnapshotTableName";
	/**
	 * Both counts are reset to 0 by createTable; the subclass then overwrites the before count
	 * with each insert's returned row id.
	 */
	protected long beforeTableCount;
	protected long afterTableCount;
	protected String[] Search_Event_Columns;
	protected String[] SnapShot_Colums;
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Null until createTable runs, so reSetTotalListData and inserts must come after createTable.
	 */
	protected ArrayList<String> totalList;
	protected long nearestEventTime;
	protected int nearestEventIndex;
	protected long searchTime;
	protected boolean isNewSearch;
	/**
	 * One lock per table, so work on different tables does not block each other.
	 */
	protected Object beforeTableLock = new Object();
	protected Object afterTableLock = new Object();
	protected Object landSnapshotLock = new Object();
	protected Object portSnapshotLock = new Object();

	protected SearchDBHelper(Context context) {
		super(context, DatabaseName, null, lastReadDbVersion);
	}

	/**
	 * Appends on every call, so a second call gives names ending "_isLink_isLink"; call it before
	 * createTable so later statements reach tables that exist.
	 */
	public void setIsLinkDevice(){
		BeforeTableName += "_isLink";
		AfterTableName += "_isLink";
		PortSnapshotTableName += "_isLink";
		LandSnapshotTableName += "_isLink";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Uses "IF NOT EXISTS", so calling it again keeps existing rows while the counters and list
	 * still start over.
	 */
	public void createTable() {
		afterTableCount = 0;
		beforeTableCount = 0;
		totalList = new ArrayList<String>();
		
		String beforeTableQuery = creatTableQuery(BeforeTableName, fieldString(Search_Event_Columns));
		String afterTableQuery = creatTableQuery(AfterTableName, fieldString(Search_Event_Columns));
		String portSnapshotTableQuery = creatTableQuery(PortSnapshotTableName, fieldString(SnapShot_Colums));
		String landSnapshotTableQuery = creatTableQuery(LandSnapshotTableName, fieldString(SnapShot_Colums));
		synchronized (beforeTableLock) {
			this.getWritableDatabase().execSQL(beforeTableQuery);
		}

		synchronized (afterTableLock) {
			this.getWritableDatabase().execSQL(afterTableQuery);
		}

		synchronized (landSnapshotLock) {
			this.getWritableDatabase().execSQL(landSnapshotTableQuery); 
		}

		synchronized (portSnapshotLock) {
			this.getWritableDatabase().execSQL(portSnapshotTableQuery);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Drops rather than deletes rows, so createTable must run again before the next insert or
	 * query.
	 */
	public void truncateTable() {

		synchronized (beforeTableLock) {
			this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + BeforeTableName);
		}

		synchronized (afterTableLock) {
			this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + AfterTableName);
		}

		synchronized (landSnapshotLock) {
			this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + LandSnapshotTableName);
		}

		synchronized (portSnapshotLock) {
			this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + PortSnapshotTableName);
		}

	}

	/**
	 * The key column name is always taken from Search_Event_Columns, even for snapshot tables;
	 * this works because both arrays start with "KEY_ID". As an INTEGER PRIMARY KEY it becomes
	 * SQLite's rowid, so insert returns it. The other columns get no declared type.
	 */
	private String creatTableQuery(String tableName, String fieldString) {
		String query = "";

		query = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + Search_Event_Columns[0] + " INTEGER PRIMARY KEY, "
				+ fieldString + ");";

		return query;
	}

	// Joins all columns except the first (the primary key) with ", "
	private String fieldString(String[] fields) {
		// Example: {"KEY_ID","DEVICE_ID","EVENT_TIME","SNAPSHOT_DATA"} gives "DEVICE_ID,
		// EVENT_TIME, SNAPSHOT_DATA".
		String fieldString = "";
		for (int i = 1; i < fields.length; i++) {
			fieldString += fields[i];
			if (i != fields.length - 1) {
				fieldString += ", ";
			}
		}
		return fieldString;
	}

	public long getAfterTableCount() {
		return afterTableCount;
	}

	public long getBeforeTableCount() {
		return beforeTableCount;
	}

	public ArrayList<String> getTotalListData() {
		return totalList;
	}

	/**
	 * Prepares for a new search: empties the list and sets isNewSearch so the next inserts track
	 * the event nearest to searchTime.
	 */
	public void reSetTotalListData(long searchTime) {
		totalList.clear();
		this.searchTime = searchTime;
		nearestEventIndex = 0;
		nearestEventTime = 0;
		isNewSearch = true;
	}

	public void setIsNewSearch(boolean isNewSearch) {
		this.isNewSearch = isNewSearch;
	}

	public int getNearestEventIndex() {
		return nearestEventIndex;
	}

	public abstract void addDataToTable(ArrayList<Event> eventDatas, boolean isAppendBeforeTable);

	public abstract Event  getDataFromBeforeTable(String key_ID);

	public abstract  void addSnapshotToPortTable(String deviceId, long eventTime, byte[] snapshot);
	
	public abstract byte[] getSnapshotFromPortTable(String deviceId, long eventTime);

	
}
