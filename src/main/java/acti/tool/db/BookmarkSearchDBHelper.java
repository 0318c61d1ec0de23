/*
 * Keeps bookmark search results in a local SQLite table and, separately, snapshot images keyed by
 * device and event time. addDataToTable inserts a batch under beforeTableLock in one transaction.
 * setData extends the inherited totalList of date headers and row-ID entries and tracks which
 * entry lies nearest searchTime. getDataFromBeforeTable turns one stored row back into a Bookmark.
 * The snapshot methods share a separate portSnapshotLock, so image writes and reads do not wait on
 * event batches.
 */
package acti.tool.db;

import acti.data.struct.Bookmark;
import acti.data.struct.Event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class BookmarkSearchDBHelper extends SearchDBHelper{

	public BookmarkSearchDBHelper(Context context) {
		super(context);
		// setData and getDataFromBeforeTable use these positions as indexes, so reordering or
		// inserting a name moves every mapping after it.
		Search_Event_Columns = new String[]{"KEY_ID", "UID", "NAME", "CREATOR", "DEVICEID", "TIMEINUTC", "TIME", "BOOKMARKSTARTTIME", "BOOKMARKENDTIME", "CREATEDATETIME", "DESCRIPTION", "CREATOR_SRC"};
		SnapShot_Colums = new String[]{"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
	}

	@Override
	public void addDataToTable(ArrayList<Event> eventList, boolean isBefore) {
		synchronized(beforeTableLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Synchronous writes are off only for this batch, so the inserts do not each wait on a
			// disk sync; NORMAL is set again at the end.
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			// Walking backward while each row goes to the front of totalList leaves the rows in
			// the batch's original order.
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
		Bookmark bookmark = (Bookmark)event;
		values.put(Search_Event_Columns[1], bookmark.uid); // UID
		values.put(Search_Event_Columns[2], bookmark.name); // NAME
		values.put(Search_Event_Columns[3], bookmark.creator); // CREATOR
		values.put(Search_Event_Columns[4], bookmark.deviceId); // DEVICEID
		values.put(Search_Event_Columns[5], bookmark.TimeInUTC); // TIMEINUTC
		values.put(Search_Event_Columns[6], bookmark.Time); // TIME
		values.put(Search_Event_Columns[7], bookmark.bookmarkstarttime); // BOOKMARKSTARTTIME
		values.put(Search_Event_Columns[8], bookmark.bookmarkendtime); // BOOKMARKENDTIME
		values.put(Search_Event_Columns[9], bookmark.createdatetime); // CREATEDATETIME
		values.put(Search_Event_Columns[10], bookmark.description); // DESCRIPTION
		values.put(Search_Event_Columns[11], bookmark.creator_src); // CREATOR_SRC
		// beforeTableCount receives the row ID from insert (-1 on failure), which becomes the
		// second half of each "date,rowId" entry.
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
			// Example in after mode: with totalList [D1, D1,5], a D1 event stored as row 6 appends
			// D1,6; a D2 event stored as row 7 then appends D2 and D2,7.
			if(endTime.equals(str)) {
				if(isBefore) {
					totalList.add(1, str+","+String.valueOf(beforeTableCount));
					// Front inserts push the tracked entry one place later here (two in the
					// new-date branch), so the index is bumped to match.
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
			// Only a new search tracks the nearest event; a strictly smaller gap from searchTime
			// is required, so a tie keeps the earlier pick.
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
			Bookmark bookmark = new Bookmark();
			// If the key matches nothing, a Bookmark with default fields is returned rather than
			// null.
			if(cursor.getCount() > 0) {
				cursor.moveToPosition(0);
				// KEY_ID is read as text and parsed, so rowIndex holds the same ID stored in
				// totalList.
				bookmark.rowIndex = Integer.valueOf(cursor.getString(index[0]));
				bookmark.uid = cursor.getString(index[1]);
				bookmark.name = cursor.getString(index[2]);
				bookmark.creator = cursor.getString(index[3]);
				bookmark.deviceId = cursor.getString(index[4]);
				bookmark.TimeInUTC = cursor.getLong(index[5]);
				bookmark.Time = cursor.getString(index[6]);
				bookmark.bookmarkstarttime = cursor.getString(index[7]);
				bookmark.bookmarkendtime = cursor.getString(index[8]);
				bookmark.createdatetime = cursor.getString(index[9]);
				bookmark.description = cursor.getString(index[10]);
				bookmark.creator_src = cursor.getString(index[11]);
			}
			cursor.close();
			return bookmark;
		}
	}

	@Override
	public void addSnapshotToPortTable(String portId, long evtTime, byte[] img) {
		synchronized(portSnapshotLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put(SnapShot_Colums[1], portId); // DEVICE_ID
			cv.put(SnapShot_Colums[2], evtTime); // EVENT_TIME
			cv.put(SnapShot_Colums[3], img); // SNAPSHOT_DATA
			db.insert(PortSnapshotTableName, null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}

	@Override
	public byte[] getSnapshotFromPortTable(String portId, long evtTime) {
		synchronized(portSnapshotLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			// Rows are sorted by KEY_ID, so if several snapshots share a device and time, the
			// earliest inserted one is returned.
			Cursor cursor = db.query(PortSnapshotTableName, SnapShot_Colums, "EVENT_TIME="+String.valueOf(evtTime)+" AND DEVICE_ID=?", new String[]{String.valueOf(portId)}, null, null, "KEY_ID", null);
			int[] index = new int[SnapShot_Colums.length];
			for(int i=0;i<SnapShot_Colums.length;i++)
				index[i] = cursor.getColumnIndex(SnapShot_Colums[i]);
			// There are three outcomes: null when no row matches, an empty array when the row's
			// image is null, otherwise the stored bytes.
			if(cursor.getCount() > 0) {
				cursor.moveToPosition(0);
				byte[] img = cursor.getBlob(index[3]);
				cursor.close();
				if(img != null)
					return img;
				return new byte[]{};
			}
			cursor.close();
			return null;
		}
	}
}
