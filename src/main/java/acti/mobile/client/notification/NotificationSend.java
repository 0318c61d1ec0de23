/*
 * Runs a two-page flow for sending a notification: the first page picks targets from the topics,
 * groups and users that NotificationHandler supplies, and the second takes a description. A target
 * counts as selected when flag [0] of its filter's getEventFilterEnable() array is true, so that
 * array holds the selection state. listData is the searchable subset of allData and holds the same
 * Element objects. Send passes every selected element, with the device and item ids read from the
 * launching intent, to NotificationHandler.notify, and onNotifySuccess closes the screen. The page
 * and target mode are saved into the intent in onPause and read back in onResume.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.view.ClearableEditText;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class NotificationSend extends JActivity implements View.OnClickListener, NotificationSendedListener, TextWatcher, ClearableEditTextListener{

	/**
	 * Shown as the denominator of the character counter, for example "5/128" after typing "hello".
	 */
	private final int Description_MaxLength = 128;
	
	private ImageView back, backToReset;
	private TextView next, send;
	private ClearableEditText searchText;
	private TextView txtCounting;
	private LinearLayout listFrame;
	private LinearLayout descriptionFrame;

	private ViewFlipper viewFlipper;
	
	/**
	 * These values are also the ViewFlipper child indexes of the two pages.
	 */
	private final int Target_Settings = 0;
	private final int Description_Settings = 1;  
	private int status; 
	
	private ListView list;
	private TextView listTitle;
	private DeviceListAdapter deviceListAdapter; 
	private ListCheckedChangedListener listCheckedChangedListener; 
	/**
	 * Held by the adapter while it reads listData.
	 */
	private Object lock;
	/**
	 * Filtered view of allData, rebuilt by the search field; it holds the same Element objects, so
	 * a toggle through it also changes allData.
	 */
	private ArrayList<Element> listData;
	private ArrayList<Element> allData;
	private SingleDialog singleDialog;
	private EditText description;
	/**
	 * Recounted from allData on each adjustNext call.
	 */
	private int listCheckCounter;


	private String str_Topic = "Topic";
	private String str_Mobile = "Mobile";;

	private String deviceType;
	private String deviceID;
	private String deviceUID;
	private String itemID;
	private String itemUID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_send);
		// Without a DataManager instance the activity finishes before any views or lists are set
		// up.
		if(DataManager.isInstanceNull()) {
			finish();
		} else { 
			// A missing extra becomes an empty string, so notify never receives null for these
			// five ids.
			deviceType = getIntent().getStringExtra("deviceType");
			if(deviceType == null) deviceType = "";
			deviceID = getIntent().getStringExtra("deviceId");
			if(deviceID == null) deviceID = "";
			deviceUID = getIntent().getStringExtra("deviceUID");
			if(deviceUID == null) deviceUID = "";
			itemID = getIntent().getStringExtra("itemId");
			if(itemID == null) itemID = "";
			itemUID = getIntent().getStringExtra("itemUID");
			if(itemUID == null) itemUID = ""; 
			
			// Registers this activity to receive the onNotify and onAlarm result callbacks.
			NotificationHandler.getInstance().setSendedListener(this);
			
			NotificationHandler.getInstance().setBaseView(this);
			
			initShow();
		}
	}

	private void initShow() {
		
		list = (ListView)findViewById(R.id.list);
		back = (ImageView)findViewById(R.id.back);
		backToReset = (ImageView)findViewById(R.id.back_to_reset);
		next = (TextView)findViewById(R.id.next);
		send = (TextView)findViewById(R.id.send); 
		searchText = (ClearableEditText)findViewById(R.id.search_text);  
		txtCounting = (TextView)findViewById(R.id.txt_counting);
		viewFlipper = (ViewFlipper)findViewById(R.id.viewflipper);
		description = (EditText)findViewById(R.id.description); 
		listFrame = (LinearLayout)findViewById(R.id.list_frame);
		descriptionFrame = (LinearLayout)findViewById(R.id.description_frame); 
		
		back.setOnClickListener(this);
		backToReset.setOnClickListener(this);
		send.setOnClickListener(this);
		next.setOnClickListener(this);
		searchText.setOnClickListener(this); 
		
		singleDialog = new SingleDialog(this);
		lock = new Object();
		listData = new ArrayList<Element>();
		deviceListAdapter = new DeviceListAdapter();
		list.setAdapter(deviceListAdapter);
		listCheckedChangedListener = new ListCheckedChangedListener();
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
		
		int width = wm.getDefaultDisplay().getWidth();
		
		// 960dp converted to pixels. On a display with density 2.0, for example, frames are capped
		// at 1920 px and centred when the display is wider.
		int maxWidth = JUtil.dip2px(this, 960.0F);
		
		LinearLayout.LayoutParams param;
		
		// Limit the content width on wide screens
		if(width > maxWidth) {
			param = new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		
		param.gravity = Gravity.CENTER_HORIZONTAL;
		
		listFrame.setLayoutParams(param);
		descriptionFrame.setLayoutParams(param);
		 
		allData = new ArrayList<Element>();
	
		// Rows appear in this order: topics, then groups, then users.
		allData.addAll(NotificationHandler.getInstance().getTopicList());
		allData.addAll(NotificationHandler.getInstance().getGroupList());
		allData.addAll(NotificationHandler.getInstance().getUserList());
		 
		listData = new ArrayList<Element>(); 
		listData.addAll(allData); 
	}
	
	/**
	 * Counts selections across allData rather than listData, so targets hidden by the search still
	 * enable Next.
	 */
	private void adjustNext() {
		
		listCheckCounter = 0;
		for(int index =0; index < allData.size(); ++index)
		{
			if(allData.get(index).getFilter().getEventFilterEnable()[0]) listCheckCounter++;
		} 
		if(listCheckCounter > 0) {
			next.setEnabled(true);
			next.setTextColor(Color.WHITE);
			next.setBackgroundResource(R.drawable.button_site_selector);
		} 
		else {
			next.setEnabled(false);
			next.setTextColor(Color.GRAY);
			next.setBackgroundResource(R.drawable.site_button_disable);
		}
	}
	
	/**
	 * Any status other than Description_Settings shows the target page.
	 */
	private void adjustPage() {
		switch(status) {
		case Description_Settings:
			viewFlipper.setDisplayedChild(Description_Settings); 
			break;
			
		default:
			viewFlipper.setDisplayedChild(Target_Settings);
			break;
				
				
		}
		adjustNext();
	}

	@Override
	protected void onResume() {
		super.onResume(); 
		
		description.addTextChangedListener(this);
		// Called once so the counter reflects text already present.
		afterTextChanged(description.getEditableText());
		
		searchText.setListener(this);
		// Reapplies the current search query to rebuild listData.
		searchText.afterTextChanged(searchText.getEditableText());
		
		// Both values default to 0, which gives TargetMode.All and the target page. An index
		// outside 0 to 3 throws in getStatus.
		targetMode = TargetMode.getStatus(getIntent().getIntExtra("TargetsMode", 0));
		status = getIntent().getIntExtra("Status", 0);  
		adjustPage();
		
	}

	@Override
	protected void onPause() {
		super.onPause(); 
		getIntent().putExtra("TargetsMode", targetMode.ordinal());
		getIntent().putExtra("Status", status);
		// The position of the first visible row is also stored.
		getIntent().putExtra("CurrentItem", list.getFirstVisiblePosition());  
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back) {
			finish();
		} else if(id == R.id.back_to_reset) {
			UIAdjuster.closeKeyBoard(this);
			// These guards stop the flipper from moving past either end.
			if(status != Target_Settings) { 
				showPrevious(); 
			}
		} else if(id == R.id.next) { 
			UIAdjuster.closeKeyBoard(this);
			if(status != Description_Settings) { 
				showNext();
			}
		} else if(id == R.id.send) { 

			// Collects from allData, so selected targets filtered out by the search are still
			// sent.
			ArrayList<Element> targets = new ArrayList<Element>();
			
			for(int index =0; index < allData.size(); ++index) {
				if(allData.get(index).getFilter().getEventFilterEnable()[0]) {
					targets.add(allData.get(index));  
				}
			}  
			
			NotificationHandler.getInstance().notify(targets, deviceType, deviceID, deviceUID, itemID, itemUID, description.getText().toString());
		}
	}
	
	private void showNext() {
		Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        viewFlipper.setInAnimation(inAnimation);
        viewFlipper.setOutAnimation(outAnimation);
		viewFlipper.showNext();
		// status is updated so that onPause saves the page now shown.
		status = Description_Settings;
	}

	private void showPrevious() {
		Animation inAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right); 
		viewFlipper.setInAnimation(inAnimation);
        viewFlipper.setOutAnimation(outAnimation);
		viewFlipper.showPrevious();
		status = Target_Settings;
	} 
	

	private class DeviceListAdapter extends BaseAdapter {

		@Override
		public int getCount() { 
			synchronized (lock) {
				return listData.size();
			}
		}
		
		@Override
		public Object getItem(int position) { 
			return null;
		}
		
		@Override
		public long getItemId(int position) { 
			return position;
		} 
		
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			synchronized (lock) {
				View view;
				ViewHolder holder;

				// A recycled row reuses the ViewHolder stored in its tag, and a new row is
				// inflated only when there is none.
				if (contentView == null) {
					view = LayoutInflater.from(NotificationSend.this).inflate(R.layout.notification_send_list_item, null);
					holder = new ViewHolder();

					holder.check = (CheckBox) view.findViewById(R.id.ckecker);
					holder.icon = (ImageView) view.findViewById(R.id.icon);
					holder.text = (TextView) view.findViewById(R.id.text);
 
					view.setTag(holder);

				} else { 
					view = contentView;
					holder = (ViewHolder) view.getTag();
				}
 
				view.setBackgroundResource(R.drawable.item_middle_bg);
 
				holder.text.setText(listData.get(position).getName()); 
				JUtil.setTextEllipsizeToEndForListView(holder.text);
				
				if(listData.get(position).getStructType() == StructType.Topic) { 
					holder.icon.setBackgroundResource(R.drawable.topic_2x);
				}
				else if(listData.get(position).getStructType() == StructType.UserGroup) { 
					holder.icon.setBackgroundResource(R.drawable.user_group_2x);
				}else if(listData.get(position).getStructType() == StructType.User || listData.get(position).getStructType() == StructType.Mobile) { 
					holder.icon.setBackgroundResource(R.drawable.user_2x);
				}
				
				// The whole row toggles the check state
				holder.check.setClickable(false);
				// The checkbox mirrors the element's flag every time the row is bound.
				holder.check.setChecked(listData.get(position).getFilter().getEventFilterEnable()[0]); 

				// The row id is its position in listData, which the click listener uses as an
				// index. It stays valid only until listData is rebuilt and the list re-binds.
				view.setId(position);
				view.setOnClickListener(listCheckedChangedListener);
				 
				return view;
			}
		}
	}

	private class ViewHolder {
		public ImageView icon;
		public TextView text;
		public CheckBox check;
	}

	private class ListCheckedChangedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId(); 
			ViewHolder holder = (ViewHolder) v.getTag();
			
			CheckBox check = holder.check;
			// Flips the flag on the shared Element. The counter change below is overwritten when
			// adjustNext recounts.
			listData.get(id).getFilter().getEventFilterEnable()[0] = !listData.get(id).getFilter().getEventFilterEnable()[0] ;
			check.setChecked(listData.get(id).getFilter().getEventFilterEnable()[0]);
			
			if(listData.get(id).getFilter().getEventFilterEnable()[0]) listCheckCounter++; 
			else listCheckCounter--; 
			
			adjustNext();
		}
	}

	@Override
	public void onFocusChange(View v, boolean focus) { 
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) { 
		
		// Counts characters of the whole text; for example, 12 characters show "12/128".
		txtCounting.setText(String.valueOf(s.toString().length()) + "/" + String.valueOf(Description_MaxLength));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { 
		
	}

	public enum TargetMode { All, Topics, Groups, Users; 
		public static TargetMode getStatus(int index) {
			// Maps a saved ordinal back to its constant: 2 gives Groups.
			return TargetMode.values()[index];
		}
	};
	private TargetMode targetMode; 
 
	@Override
	public void afterTextChanged(Editable s, ClearableEditText view) { 
		// A query that is empty or only whitespace shows everything. Otherwise the untrimmed query
		// is matched as a case-insensitive substring, so "lab" matches "Main Lab".
		if(s.toString().trim().length() == 0) { 
			listData.clear();
			listData.addAll(allData); 
		}
		else { 
			listData.clear(); 
			String searchFilter = searchText.getText().toString();
			
			for(int index =0; index < allData.size(); ++index)
			{
				if(StringUtils.containsIgnoreCase(allData.get(index).getName(), searchFilter)) {
					listData.add(allData.get(index)); 
				}
			}
		}
		// Makes the list re-bind its rows against the new listData.
		deviceListAdapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText view) {
		
	}

	@Override
	public void onNotifySuccess() { 
		// A successful send closes the screen, and the failure callbacks leave it open.
		finish();
	}

	@Override
	public void onNotifyFail() { 
		
	}

	@Override
	public void onAlarmSuccess() {
		
	}

	@Override
	public void onAlarmFail() {
		
	} 
	
	
}
