/*
 * Keeps one row per map key in the DeviceHasGPS table of the shared MobileClientDB.db file and
 * returns filtered lists of those keys. createTable must run before the other calls, because
 * onCreate is empty and nothing else creates the table; truncateTable drops it again.
 * addDataToTable inserts or updates a row by key. The query methods return the KEY column, and
 * some of them filter rows against the GoogleMap that DataManager's map-on-view config holds under
 * the same key. Every table operation runs under one shared lock object.
 */
package acti.tool.db;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GPSAttribute.GPSMode;
import acti.data.struct.GoogleMap;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo.ServerType;
import acti.mobile.client.detail.view.DetailView.Mode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DeviceHasGPSDBHelper extends SQLiteOpenHelper{
	
	private static final String DatabaseName = "MobileClientDB.db";
	/**
	 * Same file name and version as DeviceSearchTrackDBHelper, so both helpers open one database
	 * file.
	 */
	private static final int lastReadDbVersion = 2015;

	/**
	 * Counts only successful inserts since the last createTable; updates of an existing key leave
	 * it unchanged.
	 */
	private long TableCount ;																		// Table's record number
	private final String TableName = "DeviceHasGPS";
	/**
	 * Code everywhere below uses the array position, not the name: 0 key id, 1 struct type, 2 id,
	 * 3 name, 4 source id, 5 key. Reordering the array changes the meaning of every query.
	 */
	private String[] Columns = { 																	// Table's column name
		"KEY_ID",  					
		"STRUCT_TYPE",				
		"ID",		
		"NAME",			
		"SOURCEID",			
		"KEY",		
	};

	private Object TableLock = new Object();														// Add an Object for synchronized	
	
	public DeviceHasGPSDBHelper(Context context) {
		super(context, DatabaseName, null,
				lastReadDbVersion);
	}

	public void createTable() {
		// Reset before the table exists again; rows left by an earlier CREATE IF NOT EXISTS are
		// not counted.
		TableCount = 0;																				// Reset the table's record number 
		String create_Search_Table_String = creatTableQuery(TableName,
				fieldString(Columns));
		
		synchronized (TableLock) {																	// Lock this object when creating a table
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(create_Search_Table_String);
		}
	}
	
	public void truncateTable(){
		synchronized (TableLock) {																	// Lock this object when deleting a table
			SQLiteDatabase db = this.getWritableDatabase();
			// Drops the table instead of emptying it, so createTable must run again before the
			// next add or query.
			db.execSQL("DROP TABLE IF EXISTS "+ TableName);
		}
	}

	/**
	 * KEY_ID as INTEGER PRIMARY KEY aliases the rowid, so SQLite assigns it on insert. The other
	 * columns are declared without types.
	 */
	private String creatTableQuery(String table, String columnName) {
		String query = "CREATE TABLE IF NOT EXISTS " + table + " ("
				+ Columns[0] + " INTEGER PRIMARY KEY, "
				+ columnName + ");";
		return query;
	}

	/**
	 * Joins every name after index 0 with ", ". For example, {"KEY_ID","A","B"} becomes "A, B".
	 * For a one-element array it returns an empty string.
	 */
	private String fieldString(String[] columns) {
		StringBuilder retString = new StringBuilder();
		for (int i = 1; i < columns.length; i++) {
			retString.append(columns[i]);
			if (i != columns.length - 1)
				retString.append(", ");
		}
		return retString.toString();
	}

	/**
	 * Left empty: the table is created on demand by createTable, not when the database file opens.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public long getBeforeTableCount() {
		return this.TableCount;
	}
	
	// Add Data To Table
	public void addDataToTable(Element element,String key) {
		synchronized (TableLock) {																	// Lock this object then operate this table 
			SQLiteDatabase db = this.getWritableDatabase();
			// Turns off disk syncing for the write burst; it is set back to NORMAL after the
			// transaction ends.
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			ContentValues have_GPS_Tabel_Values = new ContentValues();
			// Store the extended device type for devices and items
			if(element.getStructType() == StructType.ExtendedDevice){
				ExtendedDevice extendedDevice = (ExtendedDevice) element;
				have_GPS_Tabel_Values.put(Columns[1], extendedDevice.getExtendedDeviceType().toString());
			}
			else if(element.getStructType() == StructType.Item){
				Item item = (Item) element;
				have_GPS_Tabel_Values.put(Columns[1], item.getParent().getExtendedDeviceType().toString());
			}
			else{
				have_GPS_Tabel_Values.put(Columns[1], element.getStructType()
						.toString());
			}
			// Import Source ID for CMS product
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS){	
				// Items take their parent's source id. For products other than CMS, SOURCEID stays
				// NULL, and neither "= ?" nor "in (?)" matches NULL.
				if(element.getStructType() == StructType.Item){
					have_GPS_Tabel_Values.put(Columns[4], ((Item)element).getParent().getSourceId());
				}
				else{
					have_GPS_Tabel_Values.put(Columns[4], element.getSourceId());
				}
			}
			have_GPS_Tabel_Values.put(Columns[2], element.getId());
			have_GPS_Tabel_Values.put(Columns[3], element.getName());
			have_GPS_Tabel_Values.put(Columns[5], key);
			// Looks up an existing row with the same key so the key stays unique in the table.
			Cursor cursor = db.query(TableName, Columns, Columns[5] + " = ?",
					new String[] { key }, null, null, null, null);
			// Table include the same key
			if(cursor.getCount() > 0 ){
				cursor.moveToPosition(0);
				// The update keeps the row's KEY_ID, so its position in KEY_ID-ordered results
				// does not change.
				db.update(TableName, have_GPS_Tabel_Values, Columns[0] + " = ?",
						new String[] { cursor.getString(cursor.getColumnIndex(Columns[0])) });
			}
			else{
				long affectedRows = db.insert(TableName, null,
						have_GPS_Tabel_Values);
				// insert returns -1 on failure, which leaves the count unchanged.
				this.TableCount = this.TableCount + (affectedRows != -1 ? 1 : 0);
			}
			cursor.close();
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}
	
	/**
	 * Returns true whether or not any row matched the key.
	 */
	public boolean deleteDataFromTable(String key) {
		synchronized (TableLock) {																	// Lock this object then operate this table 
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			// DELETE rows whose KEY = key in DeviceHasGPS
			db.delete(TableName, Columns[5] + "=?",
					new String[] { key });
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		}
	}
	
	public ArrayList<String> getDataFromTable() {
		synchronized (TableLock) {																	// Lock this object then operate this table 
			ArrayList<String> mapIDList;
			SQLiteDatabase db = this.getWritableDatabase();
			// SELECT * From DeviceHasGPS
			Cursor curd = db.query(TableName, Columns, null, null, null,
					null, Columns[0], null);
			int[] columnIndexBefore = new int[Columns.length];
			
			for (int i = 0; i < Columns.length; i++)
				columnIndexBefore[i] = curd.getColumnIndex(Columns[i]);
			mapIDList = new ArrayList<String>();
			for (int i = 0; i < curd.getCount(); i++) {
				curd.moveToPosition(i);
				//Notification or UserAlarm that need check event size
				if( curd.getString(columnIndexBefore[1]).equals(StructType.Notification.toString())||curd.getString(columnIndexBefore[1]).equals(StructType.UserAlarm.toString()) ){
					if(DataManager.getInstance().getMapOnViewConfig().get(curd.getString(columnIndexBefore[5])).getEventListSize()>0)
						mapIDList.add(curd.getString(columnIndexBefore[5]));
				}						
				else{
					mapIDList.add(curd.getString(columnIndexBefore[5]));
				}
			}
			curd.close();
			return mapIDList;
		}
	}
	
	/**
	 * Get Source & View Data From Table 
	 */
	public ArrayList<String> getDataFromTable_Source_View() {
		synchronized (TableLock) {																	// Lock this object then operate this table 
			ArrayList<String> mapIDList;
			SQLiteDatabase db = this.getWritableDatabase();
			// SELECT * From DeviceHasGPS
			Cursor curd = db.query(TableName, Columns, Columns[1] + " in (?,?) ", new String[]{StructType.Source.toString(),StructType.View.toString()}, null,
					null, Columns[0], null);
			int[] columnIndexBefore = new int[Columns.length];
			
			for (int i = 0; i < Columns.length; i++)
				columnIndexBefore[i] = curd.getColumnIndex(Columns[i]);
			mapIDList = new ArrayList<String>();
			for (int i = 0; i < curd.getCount(); i++) {
				curd.moveToPosition(i);
				mapIDList.add(curd.getString(columnIndexBefore[5]));
			}
			curd.close();
			return mapIDList;
		}
	}	
	
	/**
	 * Get All ActiView Data From Table By Source ID
	 * @param modifiedItem source ID
	 */
	public ArrayList<String> getDataFromTable_Source_AllDevice(String modifiedItem) {
		synchronized (TableLock) {																	// Lock this object then operate this table 
			ArrayList<String> mapIDList;
			SQLiteDatabase db = this.getWritableDatabase();
			// SELECT * From DeviceHasGPS
			Cursor curd = db.query(TableName, Columns, Columns[1] + " not in (?,?) AND " + Columns[4] + " in (?)"  , new String[]{StructType.Source.toString(),StructType.View.toString(),modifiedItem}, null,
					null, Columns[0], null);
			int[] columnIndexBefore = new int[Columns.length];
			
			for (int i = 0; i < Columns.length; i++)
				columnIndexBefore[i] = curd.getColumnIndex(Columns[i]);
			mapIDList = new ArrayList<String>();
			for (int i = 0; i < curd.getCount(); i++) {
				curd.moveToPosition(i);
				mapIDList.add(curd.getString(columnIndexBefore[5]));
			}
			curd.close();
			return mapIDList;
		}
	}
	
	/**
	 * Clears every Notification and UserAlarm row and always returns true.
	 */
	public boolean deleteOtherDataFromTable() {
		synchronized (TableLock) {																	// Lock this object then operate this table 
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			// DELETE Notification and UserAlarm rows in DeviceHasGPS
			db.delete(TableName, Columns[1] + " in (?,?) ",
					new String[] { StructType.Notification.toString(),StructType.UserAlarm.toString()});
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		}
	}
	
	public ArrayList<String> getDataFromTableBySorting(String select, String[] selectionArgs, Mode mode) {
		synchronized (TableLock) {																	// Lock this object then operate this table 
			ArrayList<String> mapIDList;
			SQLiteDatabase db = this.getWritableDatabase();
			// SELECT * From DeviceHasGPS
			Cursor curd = db.query(TableName, Columns, select , selectionArgs , null, null, "Length(" + Columns[3] + ") , " + Columns[3], null);
			int[] columnIndexBefore = new int[Columns.length];
			for (int i = 0; i < Columns.length; i++)columnIndexBefore[i] = curd.getColumnIndex(Columns[i]);
			mapIDList = new ArrayList<String>();
			for (int i = 0; i < curd.getCount(); i++) {
				curd.moveToPosition(i);
				// In Live mode, a key is kept only if GPS is enabled on the element or on the map,
				// and one of three position checks below passes. All other modes return every
				// matching row.
				if(mode == Mode.Live){
					GoogleMap map = DataManager.getInstance().getMapOnViewConfig().get(curd.getString(columnIndexBefore[5]));
					if(map.getElement().getGPSEnable() || map.getIsGPSEnable()){
						// First case: a current position exists and the element is not a
						// Notification or UserAlarm.
						if (map.getTempLatLng() != null && map.getElement().getStructType()!=StructType.Notification && map.getElement().getStructType()!=StructType.UserAlarm ){
							mapIDList.add(curd.getString(columnIndexBefore[5]));
						}
						else if(map.getElement().getGPSMode() != GPSMode.Auto && map.getElement().getLatitude()!=null && map.getElement().getLongitude()!=null && map.getLive()){				
							mapIDList.add(curd.getString(columnIndexBefore[5]));													
						}
						// Keep maps that still have a last known position
						else if(map.getLastTempLatLng() != null )					
							mapIDList.add(curd.getString(columnIndexBefore[5]));						
					}
				}
				else{
					mapIDList.add(curd.getString(columnIndexBefore[5]));								
				}
			}
			curd.close();
			return mapIDList;
		}
	}
	
	/**
	 * Get Source List
	 */
	public ArrayList<String> getSourceList() {
		synchronized (TableLock) {																	// Lock this object then operate this table 
			ArrayList<String> sourceList;
			SQLiteDatabase db = this.getWritableDatabase();
			// SELECT * From DeviceHasGPS
			Cursor curd = db.query(TableName, Columns, Columns[1] + " in (?) ", new String[]{StructType.Source.toString()}, null,
					null, null, null);
			int[] columnIndexBefore = new int[Columns.length];
			
			for (int i = 0; i < Columns.length; i++)
				columnIndexBefore[i] = curd.getColumnIndex(Columns[i]);
			sourceList = new ArrayList<String>();
			for (int i = 0; i < curd.getCount(); i++) {
				curd.moveToPosition(i);
				sourceList.add(curd.getString(columnIndexBefore[5]));
			}
			curd.close();
			return sourceList;
		}
	}
	
	/**
	 * Get Source's Device List
	 */
	public ArrayList<String> getSourceDeviceList(String sourceId) {
		synchronized (TableLock) {																	// Lock this object then operate this table 
			ArrayList<String> sourceDeviceList;
			SQLiteDatabase db = this.getWritableDatabase();
			// SELECT * From DeviceHasGPS
			Cursor curd = db.query(TableName, Columns, Columns[4] + " = ? ", new String[]{sourceId}, null, null, null, null);
			int[] columnIndexBefore = new int[Columns.length];
			
			for (int i = 0; i < Columns.length; i++)
				columnIndexBefore[i] = curd.getColumnIndex(Columns[i]);
			sourceDeviceList = new ArrayList<String>();
			for (int i = 0; i < curd.getCount(); i++) {
				curd.moveToPosition(i);
				if(curd.getString(columnIndexBefore[1]).equals(StructType.Notification.toString())||curd.getString(columnIndexBefore[1]).equals(StructType.UserAlarm.toString())){
					if(DataManager.getInstance().getMapOnViewConfig().get(curd.getString(columnIndexBefore[5])).getEventListSize()>0)
						sourceDeviceList.add(curd.getString(columnIndexBefore[5]));
				}						
				else{
					sourceDeviceList.add(curd.getString(columnIndexBefore[5]));
				}
			}
			curd.close();
			return sourceDeviceList;
		}
	}
		
}
