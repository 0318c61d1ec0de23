/*
 * Stores POS transaction events in the inherited before table, and while inserting keeps the
 * inherited totalList as a date-grouped index of the new rows. addDataToTable writes a batch in
 * one transaction under beforeTableLock and hands each event to setData. setData inserts the row,
 * files its date and row id in totalList, and when isNewSearch is set moves nearestEventIndex and
 * nearestEventTime toward searchTime. getDataFromBeforeTable reads one row back into a POSEvent by
 * KEY_ID, and the port-table snapshot methods store and return nothing here.
 */
package acti.tool.db;

import acti.data.struct.Event;
import acti.data.struct.POSEvent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class POSSearchDBHelper extends SearchDBHelper{
	
	/**
	 * Replaces the inherited column lists after the superclass constructor has run; positions in
	 * Search_Event_Columns are what setData and getDataFromBeforeTable use, and KEY_ID at 0 is
	 * never written by setData.
	 */
	public POSSearchDBHelper(Context context) {
		super(context);
		Search_Event_Columns = new String[]{
				"KEY_ID", "DEVICE_ID", "TIMEINUTC", "TIME", 
				"CREATEDATETIME", "TYPE", "CODE", "INVOICENUMBER", 
				"DESCRIPTION", "QUANTITY", "PRICE", "EXTENDEDPRICE", 
				"PAYMENTMETHOD", "TENDERAMOUNT", "PAYMENTAMOUNT", "ORIGINALPRICE", 
				"NEWPRICE", "DISCOUNTPERCENTAGE", "TIMESTAMP", "CASHIER_ID", 
				"STATION_ID", "RECEIPT_TIME", "TOTALCOUNTED", "GRANDTOTAL",
				"CHANGE", "SUBCHECK", "INFOSTRING", "EVENTSTRING",
				"CURRENCYUNITSYMBOL", "DISCOUNTAMOUNT"
		};
		SnapShot_Colums = new String[]{
				"KEY_ID", "DEVICE_ID", "EVENT_TIME", "SNAPSHOT_DATA"
		};
	}

	/**
	 * Does nothing for POS data, and the matching getter below always returns null.
	 */
	@Override
	public void addSnapshotToPortTable(String deviceID, long time, byte[] data) {
		
	}

	@Override
	public byte[] getSnapshotFromPortTable(String deviceID, long time) {
		return null;
	}

	@Override
	public void addDataToTable(ArrayList<Event> list, boolean before) {
		synchronized (beforeTableLock) {
			SQLiteDatabase db = getWritableDatabase();
			// Synchronous writes are off during the bulk insert and set back to NORMAL after
			// commit; the whole batch is one transaction that is committed unconditionally.
			db.execSQL("PRAGMA synchronous=OFF");
			db.beginTransaction();
			// With before set, setData prepends to totalList, so walking the list from its end
			// keeps totalList in list order: for [A, B], B is prepended first and A then lands
			// ahead of it.
			if(before) {
				for (int i=list.size()-1;i>=0;i--) {
					setData(list.get(i), db, before);
				}
			} else {
				for (int i=0;i<list.size();i++) {
					setData(list.get(i), db, before);
				}
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.execSQL("PRAGMA synchronous=NORMAL");
		}
	}
	
	private void setData(Event object, SQLiteDatabase db, boolean before) {
		// Every event passed in must be a POSEvent; the cast throws otherwise.
		ContentValues values = new ContentValues();
		POSEvent posEvent = (POSEvent)object;
		values.put(Search_Event_Columns[1], posEvent.deviceId);
		values.put(Search_Event_Columns[2], posEvent.TimeInUTC);
		values.put(Search_Event_Columns[3], posEvent.Time);
		values.put(Search_Event_Columns[4], posEvent.createDateTime);
		values.put(Search_Event_Columns[5], posEvent.type);
		values.put(Search_Event_Columns[6], posEvent.code);
		values.put(Search_Event_Columns[7], posEvent.InvoiceNumber);
		values.put(Search_Event_Columns[8], posEvent.description);
		values.put(Search_Event_Columns[9], posEvent.quantity);
		values.put(Search_Event_Columns[10], posEvent.price);
		values.put(Search_Event_Columns[11], posEvent.extendedPrice);
		values.put(Search_Event_Columns[12], posEvent.paymentMethod);
		values.put(Search_Event_Columns[13], posEvent.tenderAmount);
		values.put(Search_Event_Columns[14], posEvent.paymentAmount);
		values.put(Search_Event_Columns[15], posEvent.originalPrice);
		values.put(Search_Event_Columns[16], posEvent.newPrice);
		values.put(Search_Event_Columns[17], posEvent.discountPercentage);
		values.put(Search_Event_Columns[18], posEvent.timeStamp);
		values.put(Search_Event_Columns[19], posEvent.cashierID);
		values.put(Search_Event_Columns[20], posEvent.stationID);
		values.put(Search_Event_Columns[21], posEvent.receiptTime);
		values.put(Search_Event_Columns[22], posEvent.totalCounted);
		values.put(Search_Event_Columns[23], posEvent.grandtotal);
		values.put(Search_Event_Columns[24], posEvent.change);
		values.put(Search_Event_Columns[25], posEvent.subCheck);
		values.put(Search_Event_Columns[26], posEvent.infoString);
		values.put(Search_Event_Columns[27], posEvent.EventString);
		values.put(Search_Event_Columns[28], posEvent.currencyUnitSymbol);
		values.put(Search_Event_Columns[29], posEvent.discountAmount);
		// The new row id is kept in beforeTableCount and becomes the number after the comma in
		// this row's totalList entry.
		beforeTableCount = db.insert(BeforeTableName, null, values);
		String strDate = sdf.format(object.TimeInUTC);
		// totalList mixes bare date headers and "date,rowId" entries; an empty list gets the
		// header at 0 and the entry at 1.
		if(totalList.size() <= 0) {
			totalList.add(0, strDate);
			totalList.add(1, strDate+","+String.valueOf(beforeTableCount));
		} else {
			// Compares against the date of the front element when prepending or the back element
			// when appending, taking the text before the comma, or the whole string for a header.
			String timeString = "";
			if(before) {
				timeString = totalList.get(0).indexOf(",") != -1 ? 
							totalList.get(0).substring(0, totalList.get(0).indexOf(",")) : totalList.get(0);
			} else {
				timeString =  totalList.get(totalList.size()-1).indexOf(",") != -1 ? 
						totalList.get(totalList.size()-1).substring(0, totalList.get(totalList.size()-1).indexOf(",")) : totalList.get(totalList.size()-1);
			}
				
			if(timeString.equals(strDate)) {
				if(before) {
					// Same date at the front: the entry goes right after the first header, pushing
					// every later element down one, so nearestEventIndex moves by 1 to keep
					// pointing at the same entry.
					totalList.add(1, strDate+","+String.valueOf(beforeTableCount));
					nearestEventIndex += 1;
				} else {
					totalList.add(totalList.size(), strDate+","+String.valueOf(beforeTableCount));
				}
			} else {
				// New date at the front: header and entry go to 0 and 1, shifting the rest by 2;
				// for example [D2, "D2,5"] plus row 6 on D1 becomes [D1, "D1,6", D2, "D2,5"], and
				// an index of 1 becomes 3.
				if(before) {
					totalList.add(0, strDate);
					totalList.add(1, strDate+","+String.valueOf(beforeTableCount));
					nearestEventIndex += 2;
				} else {
					totalList.add(totalList.size(), strDate);
					totalList.add(totalList.size(), strDate+","+String.valueOf(beforeTableCount));
				}
			}
		}
		// During a new search, the event closest in time to searchTime wins, and a
		// nearestEventTime of 0 means none has been seen yet. Its position is 1 when it was just
		// prepended and the last index when appended, replacing the shift made above.
		if(isNewSearch) {
			if(nearestEventTime == 0 || Math.abs(searchTime - object.TimeInUTC) < Math.abs(searchTime - nearestEventTime)) {
				if(before) {
					nearestEventIndex = 1;
					nearestEventTime = object.TimeInUTC;
				} else {
					nearestEventIndex = totalList.size()-1;
					nearestEventTime = object.TimeInUTC;
				}
			}
		}
	}

	@Override
	public Event getDataFromBeforeTable(String key) {
		synchronized (beforeTableLock) {
			SQLiteDatabase db = getWritableDatabase();
			// Looks the row up by KEY_ID; with no match the cursor is empty and a fresh POSEvent
			// with default fields is returned rather than null.
			Cursor c = db.query(BeforeTableName, Search_Event_Columns, "KEY_ID = ?", new String[]{key}, null, null, "KEY_ID", null);
			int[] index = new int[Search_Event_Columns.length];
			for(int i = 0;i < Search_Event_Columns.length;i++)
				index[i] = c.getColumnIndex(Search_Event_Columns[i]);
			POSEvent object = new POSEvent();
			if(c.getCount() > 0) {
				c.moveToPosition(0);
				// KEY_ID is read as text and parsed into the row index; EventString is read as an
				// int and TimeInUTC as a long, and the rest as strings.
				object.rowIndex = Integer.valueOf(c.getString(index[0]));
				object.deviceId = c.getString(index[1]);
				object.TimeInUTC = c.getLong(index[2]);
				object.Time = c.getString(index[3]);
				object.createDateTime = c.getString(index[4]);
				object.type = c.getString(index[5]);
				object.code = c.getString(index[6]);
				object.InvoiceNumber = c.getString(index[7]);
				object.description = c.getString(index[8]);
				object.quantity = c.getString(index[9]);
				object.price = c.getString(index[10]);
				object.extendedPrice = c.getString(index[11]);
				object.paymentMethod = c.getString(index[12]);
				object.tenderAmount = c.getString(index[13]);
				object.paymentAmount = c.getString(index[14]);
				object.originalPrice = c.getString(index[15]);
				object.newPrice = c.getString(index[16]);
				object.discountPercentage = c.getString(index[17]);
				object.timeStamp = c.getString(index[18]);
				object.cashierID = c.getString(index[19]);
				object.stationID = c.getString(index[20]);
				object.receiptTime = c.getString(index[21]);
				object.totalCounted = c.getString(index[22]);
				object.grandtotal = c.getString(index[23]);
				object.change = c.getString(index[24]);
				object.subCheck = c.getString(index[25]);
				object.infoString = c.getString(index[26]);
				object.EventString = c.getInt(index[27]);
				object.currencyUnitSymbol = c.getString(index[28]);
				object.discountAmount = c.getString(index[29]);
			}
			c.close();
			return object;
		}
	}
}
