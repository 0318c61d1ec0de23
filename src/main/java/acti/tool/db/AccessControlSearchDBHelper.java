/*
 * Stores access-control events from a search in the SQLite table named by BeforeTableName and
 * reads them back one row at a time by key. addDataToTable writes a batch inside one transaction
 * under beforeTableLock. For each row, setData also updates the inherited totalList index and the
 * nearest-event position. getDataFromBeforeTable rebuilds an AccessEvent from a row ID that
 * totalList records. The inherited fields totalList, nearestEventIndex, nearestEventTime,
 * searchTime and isNewSearch are shared state that setData changes on every insert.
 */
package acti.tool.db;

import acti.data.struct.AccessEvent;
import acti.data.struct.Event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class AccessControlSearchDBHelper extends SearchDBHelper{

	public AccessControlSearchDBHelper(Context context) {
		super(context);
		// Order is significant: setData and getDataFromBeforeTable address columns by position, so
		// index 0 must stay KEY_ID and each later slot must match the field mapped to it.
		Search_Event_Columns = new String[]{"KEY_ID", "ITEMID", "TIMEINUTC", "TIME", "CREATEDATETIME", "CODE", "INTERFACE", "SITE", "DESCRIPTION", "DEVICEID", "SRCTYPE", "IDNUMBER", "MEMBERNUMBER", "MEMBERNAME", "CARDNUMBER"};
		SnapShot_Colums = new String[]{"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
	}

	@Override
	public void addDataToTable(ArrayList<Event> eventList, boolean isBefore) {
		synchronized(beforeTableLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Turning off synchronous writes for the batch cuts disk syncs; the NORMAL setting is
			// restored after the transaction ends.
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			// Older results are walked from last to first because each one is put at the front of
			// totalList, so the list ends up in the batch's own order.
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
		// The list must hold AccessEvent objects; any other Event subtype makes this cast throw.
		AccessEvent accessEvent = (AccessEvent)event;
		values.put(Search_Event_Columns[1], accessEvent.itemId); // ITEMID
		values.put(Search_Event_Columns[2], accessEvent.TimeInUTC); // TIMEINUTC
		values.put(Search_Event_Columns[3], accessEvent.Time); // TIME
		values.put(Search_Event_Columns[4], accessEvent.createdatetime); // CREATEDATETIME
		values.put(Search_Event_Columns[5], accessEvent.code); // CODE
		values.put(Search_Event_Columns[6], accessEvent.access_interface); // INTERFACE
		values.put(Search_Event_Columns[7], accessEvent.site); // SITE
		values.put(Search_Event_Columns[8], accessEvent.description); // DESCRIPTION
		values.put(Search_Event_Columns[9], accessEvent.deviceId); // DEVICEID
		values.put(Search_Event_Columns[10], accessEvent.type); // SRCTYPE
		values.put(Search_Event_Columns[11], accessEvent.IDNumber); // IDNUMBER
		values.put(Search_Event_Columns[12], accessEvent.memberNum); // MEMBERNUMBER
		values.put(Search_Event_Columns[13], accessEvent.memberName); // MEMBERNAME
		values.put(Search_Event_Columns[14], accessEvent.CardNumber); // CARDNUMBER
		// insert returns the new row ID, or -1 if the row failed; that ID is what the totalList
		// entries record.
		beforeTableCount = db.insert(BeforeTableName, null, values);

		// totalList holds a date header followed by "date,rowId" entries for that date
		String str = sdf.format(event.TimeInUTC);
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
			if(endTime.equals(str)) {
				if(isBefore) {
					// Inserting at position 1 shifts every later entry down by one, so
					// nearestEventIndex is moved with it to keep pointing at the same event.
					totalList.add(1, str+","+String.valueOf(beforeTableCount));
					nearestEventIndex++;
				} else {
					totalList.add(totalList.size(), str+","+String.valueOf(beforeTableCount));
				}
			} else {
				if(isBefore) {
					totalList.add(0, str);
					totalList.add(1, str+","+String.valueOf(beforeTableCount));
					// A header and an entry are both inserted at the front, so the tracked index
					// shifts by two.
					nearestEventIndex+=2;
				} else {
					totalList.add(totalList.size(), str);
					totalList.add(totalList.size(), str+","+String.valueOf(beforeTableCount));
				}
			}
		}
		if(isNewSearch) {
			// A nearestEventTime of 0 means none has been chosen yet. Example: with searchTime
			// 1000 and a current nearest of 900 (gap 100), an event at 1050 (gap 50) replaces it,
			// while one at 850 (gap 150) does not.
			if(nearestEventTime == 0L || Math.abs(searchTime-event.TimeInUTC) < Math.abs(searchTime-nearestEventTime)) {
				if(isBefore) {
					// In before mode the new entry always sits at index 1, right after the front
					// header.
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
			AccessEvent accessEvent = new AccessEvent();
			// With no matching row the method returns an empty AccessEvent, not null.
			if(cursor.getCount() > 0) {
				cursor.moveToPosition(0);
				accessEvent.rowIndex = Integer.valueOf(cursor.getString(index[0]));
				accessEvent.itemId = cursor.getString(index[1]);
				accessEvent.TimeInUTC = cursor.getLong(index[2]);
				accessEvent.Time = cursor.getString(index[3]);
				accessEvent.createdatetime = cursor.getString(index[4]);
				accessEvent.code = cursor.getString(index[5]);
				accessEvent.access_interface = cursor.getString(index[6]);
				accessEvent.site = cursor.getString(index[7]);
				accessEvent.description = cursor.getString(index[8]);
				accessEvent.deviceId = cursor.getString(index[9]);
				accessEvent.type = cursor.getString(index[10]);
				accessEvent.IDNumber = cursor.getString(index[11]);
				accessEvent.memberNum = cursor.getString(index[12]);
				accessEvent.memberName = cursor.getString(index[13]);
				accessEvent.CardNumber = cursor.getString(index[14]);
			}
			cursor.close();
			return accessEvent;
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
