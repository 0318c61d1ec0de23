/*
 * Stores camera events and per-device snapshot images in the tables set up by the base helper.
 * addDataToTable writes a batch of events into the before table in one transaction, and setData
 * builds totalList as it goes: a flat list where a day title is followed by "day,rowId" entries
 * for that day. setData also tracks which entry is nearest in time to the search time.
 * getDataFromBeforeTable turns a row id from such an entry back into a CameraEvent. Snapshots are
 * stored and fetched by device id and event time.
 */
package acti.tool.db;

import acti.data.struct.CameraEvent;
import acti.data.struct.Event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SearchEventDBHelper extends SearchDBHelper {

	public SearchEventDBHelper(Context context) {
		super(context);
		// setData and getDataFromBeforeTable address these columns by position, so reordering this
		// array changes which field goes where.
		Search_Event_Columns = new String[]{ "KEY_ID", "ID",  "DEVICE_ID", "TIME", "TIME_IN_UTC",
				"BIAS", "DAY_LOGHT_BIAS", "STREAM_ID", "CODE", "LICENSEPLATENUMBER", "CONFIDENCE",
				"IDENTIFICATION", "SENDER" };

		SnapShot_Colums = new String[]{ "KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"};
	}
	
	@Override
	public void addDataToTable(ArrayList<Event> eventDatas, boolean isAppendBeforeTable) {

		// Held for the whole batch because setData also changes totalList and the nearest-event
		// fields.
		synchronized (beforeTableLock) {
			
			SQLiteDatabase db = this.getWritableDatabase();
			// Turns off SQLite's disk sync for the batch to speed up the inserts; it is set back
			// to NORMAL once the transaction ends.
			db.execSQL("PRAGMA synchronous=OFF"); 
			db.beginTransaction();
			
			if (isAppendBeforeTable) {
				// Prepending walks the batch from its end, so each event goes to the list front
				// and the batch keeps its order there.
				for (int i = eventDatas.size()-1; i>=0; i--) {
					setData(eventDatas.get(i), db, true);
				}
			} else {
				for (int i = 0; i<eventDatas.size(); i++) {
					setData(eventDatas.get(i), db, false);
				}
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=NORMAL");
 
		}

	}

	/**
	 * Casts to CameraEvent, so every event passed in must be one.
	 */
	private void setData(Event eventData, SQLiteDatabase db, boolean isAppendBeforeTable){
		ContentValues contactValues = new ContentValues();
		CameraEvent myeve = ((CameraEvent) eventData);
		contactValues.put(Search_Event_Columns[1], myeve.id); // "ID"
		contactValues.put(Search_Event_Columns[2], eventData.deviceId);  // "DEVICE_ID"
		contactValues.put(Search_Event_Columns[3], eventData.Time);   //"TIME"
		contactValues.put(Search_Event_Columns[4], eventData.TimeInUTC);   //"TIME_IN_UTC"
		contactValues.put(Search_Event_Columns[5], myeve.Bias);  //BIAS
		contactValues.put(Search_Event_Columns[6], myeve.DaylightBias);  // DAY_LOGHT_BIAS
		contactValues.put(Search_Event_Columns[7], myeve.streamId);  // STREAM_ID
		contactValues.put(Search_Event_Columns[8], myeve.code);  // CODE
		contactValues.put(Search_Event_Columns[9], myeve.licensePlateNumber);  //LICENSEPLATENUMBER
		contactValues.put(Search_Event_Columns[10], myeve.confidence);  //CONFIDENCE
		contactValues.put(Search_Event_Columns[11], myeve.Identification_SN);  // IDENTIFICATION
		contactValues.put(Search_Event_Columns[12], myeve.sender);  //SENDER

		// insert returns the new KEY_ID, or -1 if the row could not be stored.
		beforeTableCount = db.insert(BeforeTableName, null, contactValues);

		String lineTitle = sdf.format(eventData.TimeInUTC);
			// Example: with an empty list, an event on day D stored as row 5 gives [D, "D,5"].
			if (totalList.size() <= 0) {
				totalList.add(0, lineTitle);
				totalList.add(1, lineTitle + "," + String.valueOf(beforeTableCount));

			} else {
				String temptitle = "";
				// When prepending, the first element is normally a title with no comma, so the cut
				// leaves it as it is.
				if (isAppendBeforeTable) {
					temptitle = totalList.get(0);
					if (temptitle.indexOf(",") != -1) {
						temptitle = temptitle.substring(0, temptitle.indexOf(","));
					}
				} else {
					// When appending, the last element is an entry "day,rowId", so only the part
					// before the comma is compared.
					temptitle = totalList.get(totalList.size() - 1);
					if (temptitle.indexOf(",") != -1) {
						temptitle = temptitle.substring(0, totalList.get(totalList.size() - 1).indexOf(","));
					}
				}

				if (temptitle.equals(lineTitle)) {
					if (isAppendBeforeTable) {
						// Continuing the example, a prepended same-day row 4 gives [D, "D,4",
						// "D,5"]; the nearest index moves up one so it still marks the same entry.
						totalList.add(1, lineTitle + "," + String.valueOf(beforeTableCount));
						nearestEventIndex++;
					} else {
						totalList.add(totalList.size(), lineTitle + "," + String.valueOf(beforeTableCount));
					}

				} else {
					if (isAppendBeforeTable) {
						// A new day adds both a title and an entry at the front, shifting every
						// older position by two.
						totalList.add(0, lineTitle);
						totalList.add(1, lineTitle + "," + String.valueOf(beforeTableCount));
						nearestEventIndex += 2;
					} else {
						totalList.add(totalList.size(), lineTitle);
						totalList.add(totalList.size(), lineTitle + "," + String.valueOf(beforeTableCount));
					}

				}
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
			// A zero nearestEventTime means no event has been seen yet, so the first event always
			// becomes the nearest.
			if (isNewSearch) {
				if (nearestEventTime == 0 ||
						Math.abs(searchTime - eventData.TimeInUTC) < Math
								.abs(searchTime - nearestEventTime)) {
					if (isAppendBeforeTable) {
						// A prepended entry always sits at index 1, right after the title just
						// before it.
						nearestEventIndex = 1;
						nearestEventTime = eventData.TimeInUTC;
					} else {
						nearestEventIndex = totalList.size()-1;
						nearestEventTime = eventData.TimeInUTC;
					}
				}
			}
	}

	/**
	 * If no row matches, the CameraEvent comes back with its default field values.
	 */
	public Event getDataFromBeforeTable(String key_ID) {
		CameraEvent eventData = new CameraEvent();

		synchronized (beforeTableLock) {
			 SQLiteDatabase db = this.getWritableDatabase();

			Cursor eventCursor = db.query(BeforeTableName, /* table */
					Search_Event_Columns, /* column */
					"KEY_ID = ?", /* selections */
					new String[]{key_ID}, /* selections args */
					null, /* group by */
					null, /* having */
					"KEY_ID", /* order by */
					null); /* limit */

			int[] eventColumnIndex = new int[Search_Event_Columns.length];

			for (int i = 0; i < Search_Event_Columns.length; i++) {
				eventColumnIndex[i] = eventCursor.getColumnIndex(Search_Event_Columns[i]);
			}

			if (eventCursor.getCount() > 0) {
				eventCursor.moveToPosition(0);
				// The key is read as text and parsed, so it must hold an integer.
				eventData.rowIndex = Integer.valueOf(eventCursor.getString(eventColumnIndex[0]));
				eventData.id = eventCursor.getString(eventColumnIndex[1]);
				eventData.deviceId = eventCursor.getString(eventColumnIndex[2]);
				eventData.Time = eventCursor.getString(eventColumnIndex[3]);
				eventData.TimeInUTC = eventCursor.getLong(eventColumnIndex[4]);
				eventData.Bias = eventCursor.getString(eventColumnIndex[5]);
				eventData.DaylightBias = eventCursor.getString(eventColumnIndex[6]);
				eventData.streamId = eventCursor.getString(eventColumnIndex[7]);
				eventData.code = eventCursor.getString(eventColumnIndex[8]);
				eventData.licensePlateNumber = eventCursor.getString(eventColumnIndex[9]);
				eventData.confidence = eventCursor.getString(eventColumnIndex[10]);
				eventData.Identification_SN = eventCursor.getString(eventColumnIndex[11]);
				eventData.sender = eventCursor.getString(eventColumnIndex[12]);
			}
			eventCursor.close();
		}
		return eventData;
	}
	
	/**
	 * Repeated device and time pairs are kept as separate rows, since the table has no unique rule
	 * on them.
	 */
	public  void addSnapshotToPortTable(String deviceId, long eventTime,byte[] snapshot) {
		synchronized (portSnapshotLock) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			
			ContentValues contactValues = new ContentValues();
			contactValues.put(SnapShot_Colums[1], deviceId); // "DEVICE_ID"
			contactValues.put(SnapShot_Colums[2], eventTime);  // "EVENT_TIME"
			contactValues.put(SnapShot_Colums[3], snapshot);  //"SNAPSHOT_DATA"

			db.insert(PortSnapshotTableName, null, contactValues);
		
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
				
	}
	
	public byte[] getSnapshotFromPortTable(String deviceId, long eventTime) {
		synchronized (portSnapshotLock) {
			 SQLiteDatabase db = this.getWritableDatabase();

			// The time is put into the SQL text as a number, while the device id is bound;
			// String.valueOf makes a null device id match the text "null".
			Cursor snapshotCursor = db.query(PortSnapshotTableName, /* table */
					SnapShot_Colums, /* column */
					"EVENT_TIME=" + String.valueOf(eventTime) + " AND DEVICE_ID=?", /* selections */
					new String[]{String.valueOf(deviceId)}, /* selections args */
					null, /* group by */
					null, /* having */
					"KEY_ID", /* order by */
					null); /* limit */

			int[] eventColumnIndex = new int[SnapShot_Colums.length];

			for (int i = 0; i < SnapShot_Colums.length; i++) {
				eventColumnIndex[i] = snapshotCursor.getColumnIndex(SnapShot_Colums[i]);
			}

			// Returns null when nothing matches, but an empty array when a row matches with a null
			// blob, so callers can tell the two apart.
			if (snapshotCursor.getCount() <= 0) {
				snapshotCursor.close();
				return null;
			}

			// With duplicates, the row with the lowest KEY_ID, the one inserted first, is used.
			snapshotCursor.moveToPosition(0);
			byte[] eventSnapshot = snapshotCursor.getBlob(eventColumnIndex[3]);
			
			snapshotCursor.close();
			 
			if (eventSnapshot != null) {
				return eventSnapshot;
			} else {
				return new byte[0];
			}

		}
	}
}
