/*
 * Keeps received notification messages in one SQLite table behind a single shared helper instance.
 * On insert, each NotificationMessage field is turned into a string column, and on read the
 * columns are parsed back into a NotificationMessage. The table schema is built from the
 * NotificationMsgTable_Columns array, and the insert and read methods address columns by their
 * position in that array, so reordering it changes both the schema and the field mapping.
 * insertTable and updateData commit their transaction only when a row was actually written.
 * insertTable, getLastUnReadData, updateData and getSnapshot all hold tableLock while they work.
 */
package acti.tool.db;

import acti.com.util.JLog;
import acti.data.struct.NotificationMessage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class NotificationMsgDBHelper extends SQLiteOpenHelper {
	
	private static final String DatabaseName = "MobileClientDB.db";
	private static final String NotificationMsgTable = "NotificationMessageTable";
	/**
	 * Schema version passed to SQLiteOpenHelper; an existing database with a lower stored version
	 * goes through onUpgrade.
	 */
	private static final int lastReadDbVersion = 2015;
	
	/**
	 * Column order doubles as the field map: index 0 is the integer primary key, 28 holds the
	 * snapshot blob and 29 the read flag, and the methods below use these positions directly.
	 */
	private static String[] NotificationMsgTable_Columns = new String[]{
		"ID","Time", "EventID", "Code", "Title", "Port", "Active", "Description", 
		"Sender", "Longitude", "Latitude", "SourceArn", "TopicArn", "SourceKey", 
		"ChannelID", "ChannelType", "ChannelName", "ChannelStream", "ChannelUid", "ChannelLink",
		"ItemID","ItemName","ItemUid", "ItemLink","EventTime","Reaction", "Metadata", "NotifyID", "SNAPSHOT_DATA", "Read",
		"Site_ID","Site_Name","Site_Host","Site_Port","Site_Account","Site_Password","SiteServerType"
	};
	private static NotificationMsgDBHelper instance = null;
	// Serializes table access across threads
	private Object tableLock = new Object(); 
	
	private Context context;
	
	/**
	 * Lazily creates the one shared helper; being synchronized, two concurrent first calls cannot
	 * build two helpers. Only the context from the first call is kept, and later arguments are
	 * ignored once the instance exists.
	 */
	public static synchronized NotificationMsgDBHelper getInstance(Context context) {
		if(instance == null)
			instance = new NotificationMsgDBHelper(context);
		return instance;
	}
	
	private NotificationMsgDBHelper(Context context) {
		super(context, DatabaseName, null, lastReadDbVersion);
		this.context = context;
	}

	/**
	 * Runs when the database has no table yet; the statement is column 0 as primary key plus the
	 * remaining columns joined by fieldString.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTableQuery = createTableQuery(NotificationMsgTable, fieldString(NotificationMsgTable_Columns));
		db.execSQL(createTableQuery);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a stored version of 2014 gets the table dropped and recreated, which discards its
		// stored messages; any other lower version commits an empty transaction and keeps the rows
		// as they are.
		if (newVersion > oldVersion) {
			boolean successflag = false;

			db.beginTransaction();
			try {
				if (oldVersion == 2014) {
					db.execSQL("DROP TABLE IF EXISTS " + NotificationMsgTable);
					String createTableQuery = createTableQuery(NotificationMsgTable, fieldString(NotificationMsgTable_Columns));
					db.execSQL(createTableQuery);
				}
				successflag = true;
			} catch (SQLException e) {
				JLog.d("DevTag", "DataBase Upgrade Error " + e.getMessage());
				// Rethrown after logging so SQLiteOpenHelper sees the failure; the finally block
				// still ends the transaction without marking it successful.
				throw e;
			} finally {
				// The transaction is committed unless the rebuild failed; then endTransaction
				// rolls back, so a failed rebuild leaves the old table in place.
				if (successflag) db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Produces for example CREATE TABLE IF NOT EXISTS NotificationMessageTable (ID INTEGER PRIMARY
	 * KEY, Time, EventID, ..., SiteServerType); only ID gets a declared type, and SQLite accepts
	 * the typeless columns, which then hold the strings and blob written here.
	 */
	private static String createTableQuery(String tableName, String value) {
		StringBuilder table = new StringBuilder();
		table.append("CREATE TABLE IF NOT EXISTS ");
		table.append(tableName);
		table.append(" (");
		table.append(NotificationMsgTable_Columns[0] + " INTEGER PRIMARY KEY");
		table.append(", ");
		table.append(value);
		table.append(");");
		JLog.d("DevTag", "creatTableQuery " + table.toString());
		return table.toString();
	}
	
	/**
	 * Starts at 1 because createTableQuery writes column 0 itself with its primary key type;
	 * separators go only between names, so {ID, A, B} yields "A, B".
	 */
	private static String fieldString(String[] columns) {
		StringBuilder fields = new StringBuilder();
		for (int i = 1; i < columns.length; i++) {
			fields.append(columns[i]);
			if (i != columns.length - 1)
				fields.append(", ");
		}
		return fields.toString();
	}

	// Drops the first row once the table holds more than 256 rows, then inserts
	public String insertTable(NotificationMessage obj) {
		// The full query is used only for its row count. With 257 or more rows, the first row the
		// cursor returns is deleted before the insert, so the table settles at 257 rows after each
		// insert.
		synchronized (tableLock) {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			Cursor c = db.query(NotificationMsgTable, null, null, null, null, null, null);
			if(c.getCount() > 256){
				c.moveToFirst();
				// The delete runs inside the open transaction, so a failed insert below rolls it
				// back as well.
				getWritableDatabase().delete(NotificationMsgTable, NotificationMsgTable_Columns[0] +" =? ", new String[]{c.getString(0)});
			}
			
			ContentValues values = new ContentValues();
			// Time and several other columns are written as empty strings, and SNAPSHOT_DATA (28)
			// is not set at all, so a new row's snapshot is NULL until a later update sets it.
			values.put(NotificationMsgTable_Columns[1], "");
			// Null fields become an empty string rather than SQL NULL, so reads give back "" for
			// them.
			values.put(NotificationMsgTable_Columns[2], obj.id != null ? String.valueOf(obj.id) : "");
			values.put(NotificationMsgTable_Columns[3], obj.code != null ? String.valueOf(obj.code) : "");
			values.put(NotificationMsgTable_Columns[4], obj.title != null ? String.valueOf(obj.title) : "");
			values.put(NotificationMsgTable_Columns[5], obj.port != null ? String.valueOf(obj.port) : "");
			values.put(NotificationMsgTable_Columns[6], obj.active != null ? String.valueOf(obj.active) : "");
			values.put(NotificationMsgTable_Columns[7], obj.description != null ? String.valueOf(obj.description) : "");
			values.put(NotificationMsgTable_Columns[8], obj.identifyInfo != null ? String.valueOf(obj.identifyInfo) : "");
			values.put(NotificationMsgTable_Columns[9], obj.longitude != null ? String.valueOf(obj.longitude) : "");
			values.put(NotificationMsgTable_Columns[10], obj.latitude != null ? String.valueOf(obj.latitude) : "");
			values.put(NotificationMsgTable_Columns[11], obj.sourceArn != null ? String.valueOf(obj.sourceArn) : "");
			values.put(NotificationMsgTable_Columns[12], "");
			values.put(NotificationMsgTable_Columns[13], obj.sourceKey != null ? String.valueOf(obj.sourceKey) : "");
			values.put(NotificationMsgTable_Columns[14], obj.channel != null ? String.valueOf(obj.channel) : "");
			values.put(NotificationMsgTable_Columns[15], obj.channelType != null ? String.valueOf(obj.channelType) : "");
			values.put(NotificationMsgTable_Columns[16], obj.channelName != null ? String.valueOf(obj.channelName) : "");
			values.put(NotificationMsgTable_Columns[17], "");
			values.put(NotificationMsgTable_Columns[18], "");
			values.put(NotificationMsgTable_Columns[19], obj.channelLink != null ? String.valueOf(obj.channelLink) : "");
			values.put(NotificationMsgTable_Columns[20], obj.ItemID != null ? String.valueOf(obj.ItemID) : "");
			values.put(NotificationMsgTable_Columns[21], obj.ItemName != null ? String.valueOf(obj.ItemName) : "");
			values.put(NotificationMsgTable_Columns[22], "");
			values.put(NotificationMsgTable_Columns[23], obj.ItemLink != null ? String.valueOf(obj.ItemLink) : "");
			// Written without a null check and parsed back on read with Long.valueOf, Byte.valueOf
			// and Integer.valueOf, so the stored text has to stay numeric.
			values.put(NotificationMsgTable_Columns[24], String.valueOf(obj.eventTime));
			values.put(NotificationMsgTable_Columns[25], String.valueOf(obj.reaction));
			values.put(NotificationMsgTable_Columns[26], "");
			values.put(NotificationMsgTable_Columns[27], String.valueOf(obj.notificationID));
			// Stored as the text String.valueOf gives for the flag; getLastUnReadData selects rows
			// whose text is exactly "false".
			values.put(NotificationMsgTable_Columns[29], String.valueOf(obj.isRead));

			values.put(NotificationMsgTable_Columns[30], obj.siteID != null ? String.valueOf(obj.siteID) : "");
			values.put(NotificationMsgTable_Columns[31], obj.siteName != null ? String.valueOf(obj.siteName) : "");
			values.put(NotificationMsgTable_Columns[32], obj.siteIP != null ? String.valueOf(obj.siteIP) : "");
			values.put(NotificationMsgTable_Columns[33], obj.sitePort != null ? String.valueOf(obj.sitePort) : "");
			values.put(NotificationMsgTable_Columns[34], obj.siteAccount != null ? String.valueOf(obj.siteAccount) : "");
			values.put(NotificationMsgTable_Columns[35], obj.sitePassword != null ? String.valueOf(obj.sitePassword) : "");
			values.put(NotificationMsgTable_Columns[36], String.valueOf(obj.siteServerType));

			// insert returns the new row id or -1, and only a real id commits; otherwise
			// endTransaction rolls back the insert and any delete above. The id is returned as
			// text, so a failure reaches callers as "-1".
			long index = db.insert(NotificationMsgTable, null, values);
			c.close();
			if(index != -1)
				db.setTransactionSuccessful();
			db.endTransaction();
				
			return String.valueOf(index);
		}
	}
	
	public ArrayList<NotificationMessage> getLastUnReadData() {
		synchronized (tableLock) {
			ArrayList<NotificationMessage> data = new ArrayList<NotificationMessage>();
			SQLiteDatabase db = getWritableDatabase();
			// Filters on Read = 'false', orders by ID descending and limits to 1, so the list
			// holds at most the newest unread message, or is empty.
			Cursor c = db.query(NotificationMsgTable, NotificationMsgTable_Columns,
							NotificationMsgTable_Columns[29] + " = ? ", new String[]{ "false" },
																				null, null, NotificationMsgTable_Columns[0] + " DESC ", "1"	);
			// index[k] is the cursor position of array column k, letting the copies below use
			// array positions; every column is requested, so none maps to -1.
			int[] index = new int[NotificationMsgTable_Columns.length];
			for (int i = 0; i < NotificationMsgTable_Columns.length; i++)
				index[i] = c.getColumnIndex(NotificationMsgTable_Columns[i]);

			for (int i = 0; i < c.getCount(); i++) {
				c.moveToPosition(i);
				NotificationMessage obj = new NotificationMessage();
				obj.notifyDBIndex = c.getString(index[0]);
				obj.id = c.getString(index[2]);
				obj.code = c.getString(index[3]);
				obj.title = c.getString(index[4]);
				obj.port = c.getString(index[5]);
				obj.active = c.getString(index[6]);
				obj.description = c.getString(index[7]);
				obj.identifyInfo = c.getString(index[8]);
				obj.longitude = c.getString(index[9]);
				obj.latitude = c.getString(index[10]);
				obj.sourceArn = c.getString(index[11]);
				obj.sourceKey = c.getString(index[13]);
				obj.channel = c.getString(index[14]);
				obj.channelType = c.getString(index[15]);
				obj.channelName = c.getString(index[16]);
				obj.channelLink = c.getString(index[19]);
				obj.ItemID = c.getString(index[20]);
				obj.ItemName = c.getString(index[21]);
				obj.ItemLink = c.getString(index[23]);
				// Parses text written by insertTable; a row whose EventTime, Reaction or NotifyID
				// text is not numeric makes these calls throw NumberFormatException.
				obj.eventTime = Long.valueOf(c.getString(index[24]));
				obj.reaction = Byte.valueOf(c.getString(index[25]));
				obj.notificationID = Integer.valueOf(c.getString(index[27]));
				obj.snapshot = c.getBlob(index[28]);
				obj.isRead = Boolean.valueOf(c.getString(index[29]));

				obj.siteID = c.getString(index[30]);
				obj.siteName = c.getString(index[31]);
				obj.siteIP = c.getString(index[32]);
				obj.sitePort = c.getString(index[33]);
				obj.siteAccount = c.getString(index[34]);
				obj.sitePassword = c.getString(index[35]);
				obj.siteServerType = c.getString(index[36]);

				data.add(obj);
			}
			c.close();
			return data;
		}
	}

	/**
	 * 更新指定資料
	 * 根據index
	 * @param index 要更新的資料的index 
	 */
	public boolean updateData(String index, ContentValues values){
		// Commits only when at least one row with that ID changed; when none matches, the
		// transaction ends without success and false is returned. Keys in values must be names
		// from the column array.
		synchronized (tableLock) {
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			boolean flag = true;
			if(db.update(NotificationMsgTable, values,
					NotificationMsgTable_Columns[0] + " = ? ",
					new String[]{ index }) < 1)
				flag = false;

			if(flag)
				db.setTransactionSuccessful();
			db.endTransaction();
			
			return flag;
		}
	}
	
	public byte[] getSnapshot(String dataID) {
		synchronized (tableLock) {
			// Expects a row with dataID to exist: on an empty result the cursor is on no row and
			// getBlob throws.
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.query(NotificationMsgTable, NotificationMsgTable_Columns,
					NotificationMsgTable_Columns[0] + " = ? ", new String[]{ dataID }, null, null, null, null);
			c.moveToPosition(0);
			
			byte[] snapshot = c.getBlob(c.getColumnIndex(NotificationMsgTable_Columns[28]));
			c.close();
			return snapshot;
		}
	}

	public NotificationMessage selectNotifiMsg(String ID)
	{
		// Same field mapping as getLastUnReadData, but for the one row whose ID matches, read
		// through the readable database; the ID must exist or the reads after moveToFirst throw.
		String selection = NotificationMsgTable_Columns[0]+" = ? ";
		String[] args = new String[] { ID };
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(NotificationMsgTable, null, selection, args, null, null, null);
		NotificationMessage obj = new NotificationMessage();
		int[] index = new int[NotificationMsgTable_Columns.length];
		for(int i=0;i<NotificationMsgTable_Columns.length;i++)
			index[i] = c.getColumnIndex(NotificationMsgTable_Columns[i]);

		c.moveToFirst();
		obj.notifyDBIndex = c.getString(index[0]);
		obj.id = c.getString(index[2]);
		obj.code = c.getString(index[3]);
		obj.title = c.getString(index[4]);
		obj.port = c.getString(index[5]);
		obj.active = c.getString(index[6]);
		obj.description = c.getString(index[7]);
		obj.identifyInfo = c.getString(index[8]);
		obj.longitude = c.getString(index[9]);
		obj.latitude = c.getString(index[10]);
		obj.sourceArn = c.getString(index[11]);
		obj.sourceKey = c.getString(index[13]);
		obj.channel = c.getString(index[14]);
		obj.channelType = c.getString(index[15]);
		obj.channelName = c.getString(index[16]);
		obj.channelLink = c.getString(index[19]);
		obj.ItemID = c.getString(index[20]);
		obj.ItemName = c.getString(index[21]);
		obj.ItemLink = c.getString(index[23]);
		obj.eventTime = Long.valueOf(c.getString(index[24]));
		obj.reaction = Byte.valueOf(c.getString(index[25]));
		obj.notificationID = Integer.valueOf(c.getString(index[27]));
		obj.snapshot = c.getBlob(index[28]);
		obj.isRead = Boolean.valueOf(c.getString(index[29]));

		obj.siteID = c.getString(index[30]);
		obj.siteName = c.getString(index[31]);
		obj.siteIP = c.getString(index[32]);
		obj.sitePort = c.getString(index[33]);
		obj.siteAccount = c.getString(index[34]);
		obj.sitePassword = c.getString(index[35]);
		obj.siteServerType = c.getString(index[36]);
		c.close();

		return obj;
	}
}
