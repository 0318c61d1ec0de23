package acti.tool.db;

import acti.data.struct.Event;
import acti.data.struct.NetworkDIOEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Redefines the column arrays for network DIO events. Snapshots are not stored for this event
 * type.
 */
public class NetworkDIOSearchDBHelper extends SearchDBHelper {

	public NetworkDIOSearchDBHelper(Context context) {
		super(context);
		
		// Network DIO Event Table Columns
		Search_Event_Columns = new String[] { 
				"KEY_ID", // 0
				"DEVICEID", // 1
				"TIMEINUTC", // 2
				"TIME", // 3
				"IO", // 4
				"PORT", // 5
				"CODE", // 6
				"ITEMID" // 7
		};
		SnapShot_Colums = new String[] {
				"KEY_ID",
				"DEVICE_ID",
				"EVENT_TIME",
				"SNAPSHOT_DATA"
		};
	}
	
	/**
	 * Insert new <code>Event</code>s to before table.
	 * 
	 * @param _eventList
	 * @param isLiveRequest
	 */
	@Override
	public void addDataToTable(ArrayList<Event> _eventList, boolean isLiveRequest) {
		synchronized(beforeTableLock){
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			
			if(isLiveRequest){ // Insert data from top  to bottom but keep the original order
				for(int i= _eventList.size()-1;i>=0;i--){
					setData(_eventList.get(i), db, isLiveRequest);
				}
			} else {
				for(int i= 0;i<_eventList.size();i++){
					setData(_eventList.get(i), db, isLiveRequest);
				}
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}
	
	private void setData(Event _event , SQLiteDatabase _db , boolean isLiveRequest ){
		ContentValues eventValues = new ContentValues();
		NetworkDIOEvent eventNetworkDIO = (NetworkDIOEvent) _event;
		
		eventValues.put(Search_Event_Columns[1], eventNetworkDIO.deviceId);
		eventValues.put(Search_Event_Columns[2], eventNetworkDIO.TimeInUTC);
		eventValues.put(Search_Event_Columns[3],
				eventNetworkDIO.Time);
		eventValues.put(Search_Event_Columns[4], eventNetworkDIO.io);
		eventValues.put(Search_Event_Columns[5], eventNetworkDIO.port);
		eventValues.put(Search_Event_Columns[6], eventNetworkDIO.code);
		eventValues.put(Search_Event_Columns[7], eventNetworkDIO.itemId);
		
		// beforeTableCount holds the row id of the last insert, which is written into totalList as
		// "date,rowid".
		beforeTableCount = _db.insert(BeforeTableName, null, eventValues);
		String date = sdf.format(_event.TimeInUTC);
		// totalList holds a bare date header followed by "date,rowid" entries for that date.
		// Example: an empty list plus row 5 on date D gives ["D", "D,5"].
		if (totalList.size() <= 0) {
			// There is no data in this table
			totalList.add(0, date);
			totalList.add(1, date + "," + String.valueOf(beforeTableCount)); 
		} else { // There is data in this table
			String tempDate;
			if(isLiveRequest){
				tempDate = (totalList.get(0).indexOf(",")!= -1)?
						totalList.get(0).substring(0, totalList.indexOf(","))
						: totalList.get(0) ;
			} else {
				tempDate = (totalList.get(totalList.size()-1).indexOf(",")!= -1)?
						totalList.get(totalList.size()-1).substring(0, totalList.get(totalList.size()-1).indexOf(","))
						: totalList.get(totalList.size()-1) ;
			}
			if(tempDate.equals(date)){ // EventDate is already exist
				if(isLiveRequest){ // Insert data from top  to bottom but keep the original order
					totalList.add(1, date + "," + String.valueOf(beforeTableCount));
					// Live rows are inserted at the front, which shifts existing entries down.
					// nearestEventIndex moves with them so it still points at the same entry.
					nearestEventIndex++;
				} else { // Insert data from bottom to top
					totalList.add(totalList.size(), date + "," + String.valueOf(beforeTableCount));
				}
			} else{ // EventDate is not exist
				if(isLiveRequest){ // Insert data from top  to bottom but keep the original order
					totalList.add(0, date);
					totalList.add(1, date + "," + String.valueOf(beforeTableCount));
					nearestEventIndex+=2;
				} else { // Insert data from bottom to top
					totalList.add(totalList.size(), date);
					totalList.add(totalList.size(), date + "," + String.valueOf(beforeTableCount));
				}
			} 
		}
		if(!isNewSearch){ // If isNewSearch is false do not need to modify the nearestEventTime & nearestEventIndex
			return;
		}
		// A nearestEventTime of 0 means no nearest event has been chosen yet.
		if(nearestEventTime == 0 || Math.abs(searchTime
				- _event.TimeInUTC) < Math.abs(searchTime
				- nearestEventTime)){ // If is new nearestEvent
			if(isLiveRequest){ // Insert data from top  to bottom but keep the original order
				// The row just inserted sits at position 1, right after its date header.
				this.nearestEventIndex = 1;
				this.nearestEventTime = _event.TimeInUTC;
			} else { // Insert data from bottom to top
				this.nearestEventIndex = totalList.size()-1;
				this.nearestEventTime = _event.TimeInUTC;
			}
		}
	}
	
	
	/**
	 * Get <code>Event</code> from before table and save to a <code>Event</code> instance.
	 * 
	 * @param _keyId
	 * @return NetworkDIOEvent
	 */
	@Override
	public Event getDataFromBeforeTable(String _keyId) {
		NetworkDIOEvent dataFromTable;
		synchronized(beforeTableLock){
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query(BeforeTableName,
					Search_Event_Columns, Search_Event_Columns[0]
							+ " = ?",
					new String[] { _keyId }, null, null,
					Search_Event_Columns[0], null);
			int[] columnIndex = new int[Search_Event_Columns.length];
			for (int i = 0; i < Search_Event_Columns.length; i++) {
				columnIndex[i] = cursor
						.getColumnIndex(Search_Event_Columns[i]);
			}
			
			dataFromTable = new NetworkDIOEvent();
			// When no row matches, this returns an empty NetworkDIOEvent rather than null.
			if (cursor.getCount() > 0) {
				cursor.moveToPosition(0);
				// 2 marks the event as read from the before table.
				dataFromTable.table = 2 ; // Default table is the before table
				
				dataFromTable.rowIndex = Integer.valueOf(cursor.getString(
						columnIndex[0]));
				dataFromTable.deviceId = cursor.getString(
						columnIndex[1]);
				dataFromTable.TimeInUTC = cursor.getLong(
						columnIndex[2]);
				dataFromTable.Time = cursor.getString(
						columnIndex[3]);
				dataFromTable.io = cursor.getString(
						columnIndex[4]);
				dataFromTable.port = cursor.getString(
						columnIndex[5]);
				dataFromTable.code = cursor.getString(
						columnIndex[6]);
				dataFromTable.itemId = cursor.getString(
						columnIndex[7]);
			}
			cursor.close();
		}
		return dataFromTable;
	}
	
	/**
	 * Both snapshot methods do nothing; the getter always returns null.
	 */
	@Override
	public void addSnapshotToPortTable(String _port, long _index,
			byte[] _imageBytes) {} ;
	
	@Override
	public byte[] getSnapshotFromPortTable(String _port, long _index) {
		return null;	} ;




}
