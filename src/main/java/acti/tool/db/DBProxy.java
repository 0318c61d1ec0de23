/*
 * Bridges the app and the Android media store: it registers saved pictures, marks recorded videos
 * and lists marked videos for upload. Entries belonging to the app are recognized by the text
 * "MobileClient" in the image DESCRIPTION column or the video TAGS column. updateVideo sets that
 * tag, and getUploadVideoList returns only videos that carry it and whose file name also exists in
 * the MobileClient folder of external storage. addPicture relies on getCurrentUri to update an
 * existing tagged image rather than add a duplicate.
 */
package acti.tool.db;

import acti.data.struct.VideoInfo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DBProxy {
	private static DBProxy instance = null;
	
	/**
	 * Created lazily on the first call; the class holds no other state, so all callers share this
	 * one object.
	 */
	public static DBProxy getInstance() {
		if(instance == null) {
			instance = new DBProxy();
		}
		return instance;
	}

	public void addPicture(Context context, File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "MobileClient");
		// File times are in milliseconds, while DATE_ADDED is in seconds.
		values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified()/1000);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
		values.put(MediaStore.Images.Media.SIZE, file.length());
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				
		ContentResolver resolver = context.getContentResolver();
		
		// An existing tagged row with the same name is updated in place; otherwise a new row is
		// inserted.
		Uri uri = getCurrentUri(resolver, file.getName());
		if(uri != null) {
			resolver.update(uri, values, null, null);
		} else {
			resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
	}
	
	private Uri getCurrentUri(ContentResolver resolver, String fileName) {
		Uri uri = null;
		// Matches any path ending in the file name, then keeps only rows whose DESCRIPTION is
		// "MobileClient". The first such row wins.
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + " like ?", new String[]{"%/" + fileName}, null);
		if(cursor != null) {
			int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int descColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION);
			for(int i=0;i<cursor.getCount();i++) {
				cursor.moveToPosition(i);
				String desc = cursor.getString(descColumn);
				if(desc!=null && desc.equals("MobileClient")) {
					uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn));
					break;
				}
			}
			cursor.close();
		}
		return uri;
	}
	
	public void updateVideo(Context context, String description, Uri uri) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DESCRIPTION, description);
		// This tag is what getUploadVideoList filters on, while the caller's text goes to
		// DESCRIPTION.
		values.put(MediaStore.Video.Media.TAGS, "MobileClient");
		ContentResolver cr = context.getContentResolver();
		cr.update(uri, values, null, null);
	}
	
	public ArrayList<VideoInfo> getUploadVideoList(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		ArrayList<VideoInfo> list = new ArrayList<VideoInfo>();
		if(cursor != null) {
			int titleColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
			int durationColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
			int sizeColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
			int dateColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);
			int descColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TAGS);
			int idColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
			int pathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			int realDescColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DESCRIPTION);
			
			// Only names of files present in this folder are kept; if the folder is missing,
			// listFiles returns null, the map stays empty and no video is listed.
			File[] files = new File(Environment.getExternalStorageDirectory()+"/MobileClient").listFiles();
			HashMap<String, File> fileMap = new HashMap<String, File>();
			if(files != null) {
				for(int j=0;j<files.length;j++) {
					fileMap.put(files[j].getName(), files[j]);
				}
			}
			for(int i=0;i<cursor.getCount();i++) {
				cursor.moveToPosition(i);
				String desc = cursor.getString(descColumn);
				if(desc!=null && desc.equals("MobileClient")) {
					VideoInfo info = new VideoInfo();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					info.name = cursor.getString(titleColumn);
					long duration = cursor.getLong(durationColumn);
					long date = cursor.getLong(dateColumn);
					// DATE_TAKEN is in milliseconds; the end time adds the duration to it.
					info.startTime = sdf.format(date);
					info.endTime = sdf.format(date+duration);
					// Example: 125000 ms gives 125 s, so min 2 and sec 5, shown as 02:05. A clip
					// under one second would show 00:00, so it is raised to 00:01.
					long second = duration/1000;
					long sec = second%60;
					long min = second/60;
					if(sec==0L && min==0L) {
						sec = 1L;
					}
					if(sec<10) {
						info.duration = (min<10?"0":"")+String.valueOf(min)+":0"+String.valueOf(sec);
					} else {
						info.duration = (min<10?"0":"")+String.valueOf(min)+":"+String.valueOf(sec);
					}

					// Bytes are converted to megabytes and rounded half up to one decimal, so
					// 1572864 bytes gives 1.5.
					double size = (cursor.getDouble(sizeColumn)/1024)/1024;
					info.size = String.valueOf(new BigDecimal(size).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
					info.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn));
					info.path = cursor.getString(pathColumn);
					desc = cursor.getString(realDescColumn);
					// description stays at its VideoInfo default when the column is null.
					if(desc != null) {
						info.description = desc;
					}
					if(fileMap.containsKey(info.name)) {
						list.add(info);
					}
				}
			}
			cursor.close();
		}
		return list;
	}
}
