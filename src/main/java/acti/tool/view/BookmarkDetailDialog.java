/*
 * Shows one stored Bookmark read-only in a CustomDialog that reuses the bookmark layout. The
 * editable name and description are hidden behind plain text views, and the time arrows are
 * removed. setData must come before show, because show opens the dialog and only then does
 * initView read the bookmark and look up its views. Start and end times arrive as
 * epoch-millisecond strings, where "0" means none, and the device label depends on the server
 * type.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Bookmark;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BookmarkDetailDialog {

	private CustomDialog bookmarkDialog;
	private TextView Creator;
	private TextView Device;
	private TextView Time;
	private TextView StartTime;
	private TextView EndTime;
	private TextView Name;
	private TextView Description;
	private ClearableEditText edit_Name;
	private EditText edit_Description;
	private ImageView StartArrow;
	private ImageView EndArrow;

	private Bookmark bookmark;

	/**
	 * Passes the title, the bookmark layout and both click listeners to
	 * CustomDialog.setParameters.
	 */
	public BookmarkDetailDialog(Context context,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener cancelListener) {
		bookmarkDialog = new CustomDialog(context);
		bookmarkDialog.setParameters(
						R.string.bookmark_detail_title,
						R.layout.bookmark,
						listener,
						cancelListener,
						true,false);
	}
	
	public void setData(Bookmark bookmark){
		this.bookmark = bookmark;
	}
	
	/**
	 * Views are looked up through getDialog only after the dialog has been shown.
	 */
	public void show(){
		bookmarkDialog.show();
		initView();
	}
	
	private void initView() {
		Creator = (TextView) bookmarkDialog.getDialog().findViewById(R.id.creator_text);
		Device = (TextView) bookmarkDialog.getDialog().findViewById(R.id.device_text);
		Time = (TextView) bookmarkDialog.getDialog().findViewById(R.id.time_text);
		StartTime = (TextView) bookmarkDialog.getDialog().findViewById(R.id.start_time_text);
		EndTime = (TextView) bookmarkDialog.getDialog().findViewById(R.id.end_time_text);
		Name = (TextView) bookmarkDialog.getDialog().findViewById(R.id.name_text);
		Description = (TextView) bookmarkDialog.getDialog().findViewById(R.id.description_text);
		edit_Name = (ClearableEditText) bookmarkDialog.getDialog().findViewById(R.id.name_edit);
		edit_Description = (EditText) bookmarkDialog.getDialog().findViewById(R.id.description_edit);
		StartArrow = (ImageView) bookmarkDialog.getDialog().findViewById(R.id.start_time_arrow);
		EndArrow = (ImageView) bookmarkDialog.getDialog().findViewById(R.id.end_time_arrow);
		// Removing the touch listener and focus keeps the hidden name and description edits from
		// taking input.
		edit_Name.setOnTouchListener(null);
		edit_Name.setFocusable(false);
		edit_Description.setFocusable(false);
		edit_Name.setVisibility(View.GONE);
		edit_Description.setVisibility(View.GONE);
		Name.setVisibility(View.VISIBLE);
		Description.setVisibility(View.VISIBLE);
		StartArrow.setVisibility(View.GONE);
		EndArrow.setVisibility(View.GONE);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Name.setText(bookmark.name);
		// An empty creator_src shows the creator alone; otherwise it is added in brackets, e.g.
		// "admin (web)".
		if (bookmark.creator_src.equals("")){
			Creator.setText(bookmark.creator);
		}else{
			Creator.setText(bookmark.creator + " (" + bookmark.creator_src + ")");
		}
		Time.setText(bookmark.Time);
		// "0" shows a blank label; any other value is parsed as milliseconds and formatted in the
		// device's default time zone.
		if (bookmark.bookmarkstarttime.equals("0")){
			StartTime.setText("");
		}else{
			StartTime.setText(sdf.format(new Date(Long.parseLong(bookmark.bookmarkstarttime))));
		}
		if (bookmark.bookmarkendtime.equals("0")){
			EndTime.setText("");
		}else {
			EndTime.setText(sdf.format(new Date(Long.parseLong(bookmark.bookmarkendtime))));
		}
		Description.setText(bookmark.description);


		// On a CMS server the device is labelled with its source, as "<source id> <source name>
		// <device id> <device name>"; other server types show "<id> <name>".
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS) {
			Device device = DataManager.getInstance().getDevice(bookmark.deviceId);
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			Device.setText(source.getId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName());
		}else 
		{
			Device device = DataManager.getInstance().getDevice(bookmark.deviceId);
			Device.setText(device.getId() + " " + device.getName());
		}


	}
	
	public void dismiss(){
		if (bookmarkDialog != null){
			bookmarkDialog.dismiss();
		}
	}
	
	public boolean isShow(){
		if (bookmarkDialog != null){
			return bookmarkDialog.isShow();
		}else{
			return false;
		}
	}
	
	
	
}
