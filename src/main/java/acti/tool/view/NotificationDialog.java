/*
 * Shows the latest unread notifications in a paged alert dialog, one page per message with its
 * time, title, site, device, sender, description and a snapshot image. show() reloads the messages
 * from the database helper, resizes the per-page image and progress arrays to match, builds the
 * dialog the first time through initView(), and returns to page 0. When the current page is
 * created or a page is selected, getSnapshot() either decodes stored bytes, marks the snapshot as
 * unavailable, or starts a download tool. The download callback decodes and scales the image,
 * writes the raw bytes to the database and to the in-memory message, and posts to MyHandler, which
 * sets the image on the current page. The positive button starts the dispatcher service for the
 * message on screen.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.DialogFragmentManager;
import acti.com.util.JUtil;
import acti.data.struct.NotificationMessage;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.tool.db.NotificationMsgDBHelper;
import acti.tool.listener.NotificationSnapshotListener;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.NotificationSnapShotDownloadTool;
import com.zendeza.data.UrlManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("deprecation")
public class NotificationDialog implements NotificationSnapshotListener, DialogInterface.OnClickListener, android.content.DialogInterface.OnDismissListener{
	
	private ViewPager pager;
	private AlertDialog dialog;
	/**
	 * Indexed by pager position and reallocated in show() to data.size(); an entry stays null
	 * until the adapter instantiates that page, which getSnapshot() checks before using it.
	 */
	private ImageView img[];
	private ProgressBar loading[];
	private RelativeLayout.LayoutParams img_params;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private SlidePagerAdapter adapter;
	/**
	 * Message codes for MyHandler; pending bitmapReceived messages are removed on show() and on
	 * page change so an old image is not applied to a newly shown page.
	 */
	private final int showDialog = 0;
	private final int bitmapReceived = 1;
	private MyHandler myHandler;
	private NotificationSnapShotDownloadTool snapShotDownloadTool;
	/**
	 * Side length in pixels of the square snapshot view; it stays 0 until the first page has been
	 * laid out, and it sets both the requested snapshot resolution and the decode downsampling.
	 */
	private int width = 0;
	private ArrayList<NotificationMessage> data;
	private Context context;
	private NotificationMsgDBHelper dbHelper;
	/**
	 * Last decoded snapshot, handed from the download callback to MyHandler.
	 */
	private Bitmap bitmap;
	private boolean mIsScreenLock;

	/**
	 * The dialog itself is not built here; that waits for the first show().
	 */
	public NotificationDialog(Context context, boolean isScreenLock){
		this.context = context;
		myHandler = new MyHandler();
		data = new ArrayList<NotificationMessage>();
		dbHelper = NotificationMsgDBHelper.getInstance(context);
		mIsScreenLock = isScreenLock;
	}
	
	/**
	 * A running download and queued images refer to positions in the old list, so both are
	 * cancelled before the list is replaced.
	 */
	public void show(DialogInterface.OnDismissListener listener){
		//如果dialog正在要開新的數據要取消前一次的動作
		if(snapShotDownloadTool != null){
			snapShotDownloadTool.stop();
			snapShotDownloadTool = null;
		}
		myHandler.removeMessages(bitmapReceived);
		//抓取需要顯示的數據
		data = dbHelper.getLastUnReadData();
		img = new ImageView[data.size()];
		loading = new ProgressBar[data.size()];
		//如果是第一次要初始化dialog
		if(dialog == null){
			initView();
		}
		// getItemPosition() returns POSITION_NONE, so this makes the pager rebuild every page,
		// which refills the newly allocated arrays.
		adapter.notifyDataSetChanged();
		//回到第一頁
		pager.setCurrentItem(0, false);
		//設定OnDismiss的監聽
		dialog.setOnDismissListener(listener);
		if(!dialog.isShowing()){
			dialog.show();
		}
	}
	
	/**
	 * Must run before any pager or dialog access; show() calls it once when dialog is still null.
	 */
	public void initView(){
		View root = LayoutInflater.from(context).inflate(R.layout.notification_dialog, null);
		pager = (ViewPager)root.findViewById(R.id.viewPager);
		leftArrow = (ImageView)root.findViewById(R.id.left);
		rightArrow = (ImageView)root.findViewById(R.id.right);
		adapter = new SlidePagerAdapter();
		pager.setAdapter(adapter);
		pager.setCurrentItem(0, false);
		PageChangedListener listener = new PageChangedListener();
		pager.setOnPageChangeListener(listener);
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle(R.string.app_name);
		builder.setPositiveButton(R.string.open, this);
		// A null listener means the negative button only closes the dialog.
		builder.setNegativeButton(R.string.close, null);
		builder.setView(root);
		dialog = builder.create();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.format = PixelFormat.TRANSPARENT;
		if(!mIsScreenLock){
			// Without a screen lock the dialog becomes a system alert window rather than an
			// ordinary application window; FLAG_SHOW_WHEN_LOCKED is added in both cases.
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		}
		params.flags = params.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		dialog.getWindow().setAttributes(params);
		// Touches outside do not close the dialog, but the back key still cancels it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(this);
	}
	
	/**
	 * A null snapshot means no fetch has been tried yet, and an empty array means an earlier fetch
	 * was recorded as failed.
	 */
	public void getSnapshot(int position){
		//如果有取圖的動作先取消掉
		if(snapShotDownloadTool != null){
			snapShotDownloadTool.stop();
			snapShotDownloadTool = null;
		}
		// That page has not been instantiated yet; the adapter calls this again when it creates
		// the current page.
		if(img[position] == null){
			//dialog內的image尚未create出來
			return;
		}else{
			//如果有快照就直接顯示
			byte[] bitmap = data.get(position).snapshot;
			if(bitmap == null){
				//事件發生未超過30分鐘才去取圖
				if(System.currentTimeMillis() - data.get(position).eventTime < 1800000){
					//取得snapshot url
					String url = getURL(position);
					if(!url.equals("")){
						// The notifyDBIndex is passed so the callback can find the matching row
						// and message by index rather than by pager position.
						snapShotDownloadTool = new NotificationSnapShotDownloadTool(url, data.get(position).siteAccount, data.get(position).sitePassword, this, data.get(position).notifyDBIndex);
						snapShotDownloadTool.start();
					}else{
						//事件無法取得快照
						setSnapshotNull(position);
					}
				}else{
					//事件無法取得快照
					setSnapshotNull(position);
				}
			}else{
				// Non-empty bytes are decoded directly; an empty array shows the failure image.
				if(!bitmap.equals(new byte[0]) && bitmap.length != 0){
					Bitmap bmp = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
					img[position].setImageBitmap(bmp);
				}else{
					img[position].setImageResource(R.drawable.notify_imag_catch_fail);
					img[position].setBackgroundColor(Color.parseColor("#808080"));
				}
				loading[position].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Camera, VideoServer and ERC server types get a credentialed URL by channel. Other types
	 * request a square snapshot at the event time from the channel (Camera), the channel link
	 * (POS), or the item link or channel link (ExtendedDevice). "" is returned when no source
	 * applies.
	 */
	private String getURL(int position){
		String url = "";
		if(data.get(position).siteServerType.contains("Cam") || data.get(position).siteServerType.contains("VideoServer") || data.get(position).siteServerType.contains("ERC")){
			url = UrlManager.getInstance().getERCSnapshotUrl(data.get(position).siteIP, data.get(position).sitePort, data.get(position).siteAccount, data.get(position).sitePassword, data.get(position).channel);
		}else {
			//以width決定snapshot解析度
			String width2String = "";
			if(width != 0){
				width2String = getResolution(width);
			}else{
				// Used before the first page has been measured, giving "200x200".
				width2String = "200";
			}
			if(data.get(position).channelType.contains("Camera")){
				url = UrlManager.getInstance().getNotifiSnapshotUrl(data.get(position).siteIP, data.get(position).sitePort, data.get(position).channel, String.valueOf(data.get(position).eventTime), width2String+"x"+width2String);
			}else if(data.get(position).channelType.contains("POS") && !data.get(position).channelLink.equals("")){
				url = UrlManager.getInstance().getNotifiSnapshotUrl(data.get(position).siteIP, data.get(position).sitePort, data.get(position).channelLink, String.valueOf(data.get(position).eventTime), width2String+"x"+width2String);
			}else if(data.get(position).channelType.contains("ExtendedDevice")){
				if(!data.get(position).ItemID.equals("")){
					if(!data.get(position).ItemLink.equals("")){
						url = UrlManager.getInstance().getNotifiSnapshotUrl(data.get(position).siteIP, data.get(position).sitePort, data.get(position).ItemLink, String.valueOf(data.get(position).eventTime), width2String+"x"+width2String);
					}
				}else if(!data.get(position).channelLink.equals("")){
					url = UrlManager.getInstance().getNotifiSnapshotUrl(data.get(position).siteIP, data.get(position).sitePort, data.get(position).channelLink, String.valueOf(data.get(position).eventTime), width2String+"x"+width2String);
				}
			}
		}
		
		return url;
	}
	
	public String getResolution(int width){
		// Rounds down to a multiple of 4, for example 347 - 347 % 4 = 344.
		return String.valueOf(width-(width%4));
	}
	
	/**
	 * The empty array is written both in memory and in the database, so later visits take the
	 * stored-bytes branch and show the failure image without fetching again.
	 */
	private void setSnapshotNull(int position){
		ContentValues  value = new ContentValues();
		value.put("SNAPSHOT_DATA", new byte[0]);
		data.get(position).snapshot = new byte[0];
		dbHelper.updateData(data.get(position).notifyDBIndex, value);
		img[position].setImageResource(R.drawable.notify_imag_catch_fail);
		img[position].setBackgroundColor(Color.parseColor("#808080"));
		loading[position].setVisibility(View.GONE);
	}
	
	/**
	 * Created in the constructor, so it runs on that thread's looper; view updates from the
	 * download callback go through here.
	 */
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case showDialog:
				adapter.notifyDataSetChanged();
				pager.setCurrentItem(0, false);
				if(!dialog.isShowing()){
					dialog.show();
				}
				break;
			case bitmapReceived:
				// Targets whichever page is current, not the message that was downloaded; this
				// relies on page changes stopping the download and removing queued messages.
				int currentItem = pager.getCurrentItem();
				img[currentItem].setImageBitmap(bitmap);
				ProgressBar load = loading[currentItem]; 
				loading[currentItem].setVisibility(View.GONE);
				break;
			}
		}
	}
	
	private class SlidePagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Forces every page to be destroyed and rebuilt on notifyDataSetChanged(), because the
			// data list is replaced wholesale.
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View root = LayoutInflater.from(context).inflate(R.layout.notification_dialog_item, null);
			TextView eventTime = (TextView)root.findViewById(R.id.eventTime);
			TextView event = (TextView)root.findViewById(R.id.event);
			TextView site = (TextView)root.findViewById(R.id.site);
			TextView device = (TextView)root.findViewById(R.id.device_name);
			TextView sender = (TextView)root.findViewById(R.id.sender_name);
			TextView description = (TextView)root.findViewById(R.id.description);
			img[position] = (ImageView)root.findViewById(R.id.notify_image);
			loading[position] = (ProgressBar)root.findViewById(R.id.loading);

			//init string to view
			eventTime.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(data.get(position).eventTime)));
			event.setText(String.valueOf(data.get(position).title));
			site.setText(String.valueOf(data.get(position).siteName));
			device.setText(String.valueOf(data.get(position).channelName));
			sender.setText(data.get(position).identifyInfo);
			// Line breaks are removed so the description stays on one line.
			description.setText(data.get(position).description.replace("\r\n", "").replace("\n", ""));
			img[position].setBackgroundColor(Color.BLACK);
			img[position].setClickable(false);

			//set width and height of ImageView
			if(width == 0){
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img[position].getLayoutParams();
				final RelativeLayout.LayoutParams page_params = (RelativeLayout.LayoutParams) pager.getLayoutParams();
				img[position].post(new Runnable() {
					@Override
					public void run() {
						width = pager.getWidth()/3;
						if(width < JUtil.dip2px(context, 115)){
							width = JUtil.dip2px(context, 115);
						}
						params.height = width;
						params.width = width;
						page_params.height = width+JUtil.dip2px(context, 20);
						img[pager.getCurrentItem()].setLayoutParams(params);
						pager.setLayoutParams(page_params);
						img_params = params;
					}
				});
			}else{
				img[position].setLayoutParams(img_params);
			}
			//如果是現在的畫面就去取圖
			if(pager.getCurrentItem() == position){
				getSnapshot(position);
				adjustArrow(position);
			}
			container.addView(root);
			return root;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	private class PageChangedListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Drops any image still queued for the previous page before fetching for the new one.
			myHandler.removeMessages(bitmapReceived);
			getSnapshot(position);
			adjustArrow(position);
		}
	}
	
	/**
	 * With 3 messages, position 0 shows only the right arrow, position 2 only the left, and
	 * position 1 both; a single message hides both.
	 */
	private void adjustArrow(int position){
		if(data.size() > 1){
			if(position == 0){
				leftArrow.setVisibility(View.INVISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}else if(position == data.size()-1){
				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.INVISIBLE);
			}else{
				leftArrow.setVisibility(View.VISIBLE);
				rightArrow.setVisibility(View.VISIBLE);
			}
		}else{
			leftArrow.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Does nothing when the dialog has not been built or is not showing.
	 */
	public void Dissmiss(){
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	/**
	 * Requires the dialog to exist, so show() must have run first.
	 */
	public void setListenerNull(){
		dialog.setOnDismissListener(null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, ActivityDispatcher.class);
		intent.putExtra("isFromNotifi", true);
		intent.putExtra("Site_id", data.get(pager.getCurrentItem()).siteID);
		intent.putExtra("NotifyDBIndex", data.get(pager.getCurrentItem()).notifyDBIndex);
		intent.putExtra("NotificationID", data.get(pager.getCurrentItem()).notificationID);
		context.startService(intent);
		if(DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient) != null){
			DialogFragmentManager.getInstance().clearStatus(DialogFragmentManager.getInstance().getCommonDialogFragment(DialogFragmentManager.FragmentType.MainMoblieClient));
		}
	}

	@Override
	public void onSnapshotDataReceived(byte[] bitmap, String notifyDBIndex) {
		//resolve snapshot
		if(snapShotDownloadTool != null){
			snapShotDownloadTool.stop();
			snapShotDownloadTool = null;
		}
		// Payloads over 1 MiB are first decoded at half width and half height.
		if(bitmap.length > 1024*1024){
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inInputShareable = true;
			option.inPurgeable = true;
			option.inSampleSize=2;
			this.bitmap = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length,option);
		}else{
			this.bitmap = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
		}
		if(this.bitmap != null){
			BitmapFactory.Options option_hd = new BitmapFactory.Options();
			option_hd.inInputShareable = true;
			option_hd.inPurgeable = true;
			if(width != 0){
				if(width < this.bitmap.getWidth()){
					// The second decode starts again from the raw bytes, and the factor comes from
					// the first decode's width. For a 2560 px image, the first pass gives 1280 px;
					// 1280 / 300 gives 4, and decoding the raw bytes at 4 gives 640 px.
					int inSampleSize = this.bitmap.getWidth()/width;
					option_hd.inSampleSize=inSampleSize;
					this.bitmap = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length,option_hd);
				}
			}
		}
		
		// The raw bytes are stored, not the scaled bitmap. The database row comes from
		// notifyDBIndex; the in-memory item is the one with the same notifyDBIndex.
		ContentValues value = new ContentValues();
		value.put("SNAPSHOT_DATA", bitmap);
		for(NotificationMessage item : data){
			if(notifyDBIndex.equals(item.notifyDBIndex)){
				item.snapshot = bitmap;
				break;
			}
		}
		dbHelper.updateData(notifyDBIndex, value);
		// Moves the view update onto the handler's thread.
		Message message = new Message();
		message.what = bitmapReceived;
		myHandler.sendMessage(message);
	}
	
	/**
	 * Requires the pager, so initView() must already have run.
	 */
	public void setCurrentItem(int position){
		pager.setCurrentItem(position, false);
	}
	
	public int getCurrentItem(){
		return pager.getCurrentItem();
	}

	/**
	 * Registered in initView(), but show() always replaces it with the caller's listener.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
	}
}
