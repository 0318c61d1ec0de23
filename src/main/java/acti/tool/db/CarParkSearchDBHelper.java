/*
 * Persists car-park events from a search in the SQLite table named by BeforeTableName and reads
 * single rows back by key. addDataToTable writes a batch in one transaction under beforeTableLock.
 * setData inserts each ParkEvent and grows the inherited totalList of date headers with
 * "date,rowId" entries. It also moves nearestEventIndex when rows are put in front of it.
 * getDataFromBeforeTable uses a row ID from totalList to rebuild a ParkEvent.
 */
package acti.tool.db;

import acti.data.struct.Event;
import acti.data.struct.ParkEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class CarParkSearchDBHelper extends SearchDBHelper{

	public CarParkSearchDBHelper(Context context) {
		super(context);
		// setData and getDataFromBeforeTable rely on these positions, with KEY_ID at index 0
		// filled in by the database.
		Search_Event_Columns = new String[]{"KEY_ID", "ITEMID", "TIMEINUTC", "TIME", "CREATEDATETIME", "CODE", "STATION", "NUMBER", "DESCRIPTION", "DEVICEID"};
		SnapShot_Colums = new String[]{"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
	}

	@Override
	public void addDataToTable(ArrayList<Event> eventList, boolean isBefore) {
		synchronized(beforeTableLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// The whole batch runs without per-write disk syncs inside a single transaction;
			// NORMAL sync mode returns once it is committed.
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			// Because each before-row is prepended, iterating in reverse keeps totalList in the
			// same order as eventList.
			if(isBefore) {
				for(int i=eventList.size()-1;i>=0;i--) 
					setData(eventList.get(i), db, isBefore);
			} else {
				for(int i=0;i<eventList.size();i++)
					setData(eventList.get(i), db, isBefore);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}

	private void setData(Event event, SQLiteDatabase db, boolean isBefore) {
		ContentValues values = new ContentValues();
		// Every element must be a ParkEvent, or this cast throws and the batch stops.
		ParkEvent parkEvent = (ParkEvent)event;
		values.put(Search_Event_Columns[1], parkEvent.itemId); // ITEMID
		values.put(Search_Event_Columns[2], parkEvent.TimeInUTC); // TIMEINUTC
		values.put(Search_Event_Columns[3], parkEvent.Time); // TIME
		values.put(Search_Event_Columns[4], parkEvent.createdatetime); // CREATEDATETIME
		values.put(Search_Event_Columns[5], parkEvent.code); // CODE
		values.put(Search_Event_Columns[6], parkEvent.station); // STATION
		values.put(Search_Event_Columns[7], parkEvent.number); // NUMBER
		values.put(Search_Event_Columns[8], parkEvent.description); // DESCRIPTION
		values.put(Search_Event_Columns[9], parkEvent.deviceId); // DEVICEID
		// The returned row ID, -1 on failure, is kept so the totalList entry can point back to
		// this row.
		beforeTableCount = db.insert(BeforeTableName, null, values);

		// totalList holds a date header followed by "date,rowId" entries for that date
		String str = sdf.format(event.TimeInUTC);
		// The first row of a search adds a header for its date plus its entry, giving two items.
		if(totalList.size() <= 0) {
			totalList.add(0, str);
			totalList.add(1, str+","+String.valueOf(beforeTableCount));
		} else {
			String endTime;
			if(isBefore) {
				endTime = totalList.get(0).indexOf(",") != -1 ? totalList.get(0).substring(0, totalList.indexOf(",")) : totalList.get(0);
			} else {
				endTime = totalList.get(totalList.size()-1).indexOf(",") != -1 ? totalList.get(totalList.size()-1).substring(0, totalList.get(totalList.size()-1).indexOf(",")) : totalList.get(totalList.size()-1);
			}
			// Example in before mode: with [D2, D2,9], a D2 event stored as row 8 puts D2,8 at
			// index 1, while a D1 event stored as row 8 adds D1 and D1,8 in front, shifting the
			// old entries by two.
			if(endTime.equals(str)) {
				if(isBefore) {
					totalList.add(1, str+","+String.valueOf(beforeTableCount));
					nearestEventIndex++;
				} else {
					totalList.add(totalList.size(), str+","+String.valueOf(beforeTableCount));
				}
			} else {
				if(isBefore) {
					totalList.add(0, str);
					totalList.add(1, str+","+String.valueOf(beforeTableCount));
					nearestEventIndex+=2;
				} else {
					totalList.add(totalList.size(), str);
					totalList.add(totalList.size(), str+","+String.valueOf(beforeTableCount));
				}
			}
		}
		if(isNewSearch) {
			// 0 means there is no nearest event yet; otherwise the event with the smaller absolute
			// gap from searchTime wins, and a tie keeps the earlier choice.
			if(nearestEventTime == 0L || Math.abs(searchTime-event.TimeInUTC) < Math.abs(searchTime-nearestEventTime)) {
				if(isBefore) {
					nearestEventIndex = 1;
					nearestEventTime = event.TimeInUTC;
				} else {
					nearestEventIndex = totalList.size()-1;
					nearestEventTime = event.TimeInUTC;
				}
			}
		}
	}

	@Override
	public Event getDataFromBeforeTable(String selectionArgs) {
		synchronized(beforeTableLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			Cursor cursor = db.query(BeforeTableName, Search_Event_Columns, "KEY_ID = ?", new String[]{selectionArgs}, null, null, "KEY_ID", null);
			int[] index = new int[Search_Event_Columns.length];
			for(int i=0;i<Search_Event_Columns.length;i++)
				index[i] = cursor.getColumnIndex(Search_Event_Columns[i]);
			ParkEvent parkEvent = new ParkEvent();
			// An unmatched key leaves every field at the ParkEvent default, and the caller still
			// gets an object back.
			if(cursor.getCount() > 0) {
				cursor.moveToPosition(0);
				parkEvent.rowIndex = Integer.valueOf(cursor.getString(index[0]));
				parkEvent.itemId = cursor.getString(index[1]);
				parkEvent.TimeInUTC = cursor.getLong(index[2]);
				parkEvent.Time = cursor.getString(index[3]);
				parkEvent.createdatetime = cursor.getString(index[4]);
				parkEvent.code = cursor.getString(index[5]);
				parkEvent.station = cursor.getString(index[6]);
				parkEvent.number = cursor.getString(index[7]);
				parkEvent.description = cursor.getString(index[8]);
				parkEvent.deviceId = cursor.getString(index[9]);
			}
			cursor.close();
			return parkEvent;
		}
	}

	@Override
	public void addSnapshotToPortTable(String portId, long evtTime, byte[] img) {
	}

	@Override
	public byte[] getSnapshotFromPortTable(String portId, long evtTime) {
		return null;
	}
}
