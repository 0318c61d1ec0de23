/*
 * Adds an on-screen event list (OSD) over the camera view and sizes its rows to the frame height
 * and the device's font style. initView selects the font style and creates the handler, and
 * prepareData then works out how many rows fit and clears the list. Filter changes and refresh
 * requests become Update_OSDList messages, and the handler turns these into
 * adapter.notifyDataSetChanged calls on its own thread. OSDLock guards filter swaps. Subclasses
 * supply the adapter.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.FontStyle;
import acti.data.struct.Item;
import acti.data.struct.POS;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.Stream;

import java.util.ArrayList;
import java.util.HashMap;

public class OSDMonitor extends CameraMonitorFragment {

	protected RelativeLayout OSDFrame;
	protected ListView OSDEventList;
	protected TextView parkIU;
	public MyHandler mMyHandler;
	/**
	 * Visible row count, capped at fontStyle.DisplayRow by prepareData.
	 */
	protected int Cell_Count;
	protected int One_Cell_Hight;
	/**
	 * Playback only: rows that fit along the screen's longer side.
	 */
	protected int query_Cell_Count;

	protected ArrayList<Event> OSDdata;
	/**
	 * Replaced whole by setFilter under OSDLock; indexed per event type by the adapter.
	 */
	protected boolean[] eventFilter;											//filter rolling event
	protected HashMap<String,Boolean> itemsFilter;								//filter parking item
	
	public MyAdapter adapter;
	protected FontStyle fontStyle;

	protected Object OSDLock;
	/**
	 * The list is disabled and not clickable, so its rows only display; OSDdata and OSDLock exist
	 * here, before initView runs.
	 */
	public OSDMonitor(View subLayout) {
		super(subLayout);
		OSDFrame = (RelativeLayout) subLayout.findViewById(R.id.OSD_frame);
		OSDEventList = (ListView)subLayout.findViewById(R.id.OSD_event_list);
		parkIU = (TextView)subLayout.findViewById(R.id.park_IU);
		OSDEventList.setEnabled(false);
		OSDEventList.setClickable(false);
		OSDdata = new ArrayList<Event>();
		OSDLock = new Object();
	
	}

	/**
	 * An Item takes its parent's font style. Any other struct type leaves fontStyle unchanged, and
	 * prepareData needs it set. The Handler is built on the calling thread's looper.
	 */
	@Override
	public void initView(Element element, PTZHandler PTZControlHandler, boolean is_HD_Resolution) {
		super.initView(element, PTZControlHandler, is_HD_Resolution);
		mMyHandler = new MyHandler();
		if (element.getStructType() == Element.StructType.ExtendedDevice){
			fontStyle = ((ExtendedDevice) element).getFontStyle();
		} else if(element.getStructType() == Element.StructType.Item){
			fontStyle = ((Item) element).getParent().getFontStyle();
		} else if(element.getStructType() == Element.StructType.POS){
			fontStyle = ((POS) element).getFontStyle();
		}
	}

	@Override
	public void startShow(String capture_id) {
		super.startShow(capture_id);
		OSDFrame.setVisibility(View.VISIBLE);
	}

	@Override
	public void resumeShow(String capture_id, Stream stream) {
		super.resumeShow(capture_id, stream);
		OSDFrame.setVisibility(View.VISIBLE);
	}
	/**
	 * Example with 1px per dp, live view, frame 200px: content 195, cell 30, Cell_Count 6, and the
	 * remainder 15 split over 6 rows adds 2, so each row is 32px. Playback subtracts 25dp instead
	 * of 5dp to match the larger top margin set in adjustOSDList.
	 */
	protected void prepareData(){
		int contentHeight = OSDFrame.getHeight() - 
				((isPlayback) ? JUtil.dip2px(context, 25) : JUtil.dip2px(context, 5));
		int oneCellDpi =  JUtil.dip2px(context, 30);
		Cell_Count = contentHeight/oneCellDpi;
		One_Cell_Hight = (oneCellDpi + contentHeight%oneCellDpi/Cell_Count) ;		
		
		if(isPlayback){
			WindowManager wm = (WindowManager) 
					context.getSystemService(Context.WINDOW_SERVICE);
			int height = wm.getDefaultDisplay().getHeight();
			int width = wm.getDefaultDisplay().getWidth();
			// Using the longer side gives a count that holds in either orientation.
			query_Cell_Count = ((height>width) ? height:width) / One_Cell_Hight; 
		}
		if(Cell_Count>fontStyle.DisplayRow) {	
			Cell_Count =  Integer.valueOf(fontStyle.DisplayRow);
		}
		OSDdata.clear();
		adjustOSDList();
	}
	private void adjustOSDList(){
		// Top margin of 25dp in playback or 5dp live, matching the height taken off in
		// prepareData.
		RelativeLayout.LayoutParams lp = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		int right_left = JUtil.dip2px(context, 5);
		int top_bottom = JUtil.dip2px(context, 5);
		int big_top = JUtil.dip2px(context, 25);
		
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.leftMargin = right_left;
		lp.rightMargin = right_left;				
		if(!isPlayback)
			lp.topMargin = top_bottom;	
		else
			lp.topMargin = big_top;
		OSDEventList.setLayoutParams(lp);
	}
	/*******************************
	 * Over Write Monitor API
	 *******************************/
	public void stop() {
		// The overlay is hidden before the base stop runs.
		OSDFrame.setVisibility(View.GONE);
		super.stop();
	}

	public void pause() {
		OSDFrame.setVisibility(View.GONE);
		super.pause();
	}
	/**
	 * Defaults report zero rows, so nothing appears until a subclass overrides them.
	 */
	protected abstract class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int id, View view, ViewGroup v) {
			return null;
		}
		
	}
	/**
	 * Also drops any pending list refresh; needs mMyHandler, which initView creates.
	 */
	@Override
	protected void removeMessage(){
		super.removeMessage();
		mMyHandler.removeMessages(Update_OSDList);
		
	}
	/**
	 * Update_OSDList refreshes the adapter, which must be set by then; other messages go to the
	 * default Handler.
	 */
	public class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {	
			switch(msg.what){
			case Update_OSDList:
				adapter.notifyDataSetChanged();
				return;
			}
			super.handleMessage(msg);

		}
		
	}
	/**
	 * A delay of 0 posts at once; any other value is a delay in milliseconds.
	 */
	protected void sendMessage(int what, long delay){
		Message msg = new Message();
		msg.what = what;
		if(delay==0)
			mMyHandler.sendMessage(msg);
		else {
			mMyHandler.sendMessageDelayed(msg, delay);
		}
	}
	/**
	 * Swaps the filter under OSDLock and posts a refresh, so the adapter updates on the handler's
	 * thread instead of the caller's.
	 */
	public void setFilter(boolean[] filter){		
		synchronized(OSDLock){
			this.eventFilter = filter;	
			if(OSDEventList != null)sendMessage(Update_OSDList, 0);
		}
		
	}
	public void setFilter(boolean[] filter,HashMap<String,Boolean> itemFilter){			
		synchronized(OSDLock){
			this.eventFilter = filter;
			this.itemsFilter = itemFilter;
			if(OSDEventList != null)sendMessage(Update_OSDList, 0);
		}
	} 
	/**
	 * Caches a row's text view so recycled rows skip findViewById.
	 */
	protected class ViewHolder{
		TextView info;
	}
}
