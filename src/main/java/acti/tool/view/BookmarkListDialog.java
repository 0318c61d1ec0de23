/*
 * Lists bookmarks in a CustomDialog, one row per bookmark reading "<Time> <name>". Tapping a row
 * opens a BookmarkDetailDialog for that bookmark and closes the list. setData swaps the list the
 * adapter reads, and show opens the dialog before initView builds the list view and its adapter.
 * dismiss closes both the list and any detail dialog it opened.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.Bookmark;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BookmarkListDialog implements AdapterView.OnItemClickListener {

	private CustomDialog bookmarkDialog;
	private Context context;
	/**
	 * Starts empty, so a list shown before setData has zero rows.
	 */
	private ArrayList<Bookmark> bookmarkList = new ArrayList<Bookmark>();
	private BookmarkDetailDialog detailDialog;
	private ListView listView;


	public BookmarkListDialog(Context context,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener cancelListener) {
		this.context = context;
		bookmarkDialog = new CustomDialog(context);
		bookmarkDialog.setParameters(
				R.string.bookmark_select_title,
				R.layout.bookmark_list,
				listener,
				cancelListener,
				false,
				true);
	}
	
	
	/**
	 * Keeps the caller's list by reference; the adapter reads it whenever rows are drawn.
	 */
	public void setData(ArrayList<Bookmark> list){
		this.bookmarkList = list;
	}
	
	public void show(){
		bookmarkDialog.show();
		initView();
	}

	/**
	 * The divider is 1 dp, converted to pixels by JUtil.dip2px.
	 */
	public void initView() {
		listView = (ListView) bookmarkDialog.getDialog().findViewById(R.id.bookmarkList);
		listView.setBackgroundColor(Color.TRANSPARENT);
		listView.setDivider(context.getResources().getDrawable(R.drawable.phone_zero_divider_horizontal_gray));
		listView.setDividerHeight(JUtil.dip2px(context, 1f));
		listView.setOnItemClickListener(this);
		MyAdapter adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * Closes the list only if it is showing, then any detail dialog opened from it.
	 */
	public void dismiss(){
		if (bookmarkDialog != null && bookmarkDialog.isShow()){
			bookmarkDialog.dismiss();
		}
		detailDialogDismiss();
	}
	
	public boolean isShow(){
		if (bookmarkDialog != null){
			return bookmarkDialog.isShow();
		}else{
			return false;
		}
	}


	/**
	 * Rows are built from bookmarkList by position alone.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return bookmarkList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tView = null;
			// The row's TextView is cached in the view tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.bookmarklist_item, null);
				// 45 here is raw pixels, not dp.
				convertView.setMinimumHeight(45);
				tView = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(tView);
			}else{
				tView = (TextView) convertView.getTag();
			}
			convertView.setBackgroundResource(R.drawable.item_middle_bg);
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// Time is shown exactly as stored, not reformatted.
			tView.setText(bookmarkList.get(position).Time + " " + bookmarkList.get(position).name);
			JUtil.setTextEllipsizeToEnd(tView);
			return convertView;
		}

	}


	/**
	 * Each tap builds a new detail dialog and replaces the reference that detailDialogDismiss
	 * checks; the list is dismissed after the detail opens.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		detailDialog = new BookmarkDetailDialog(context, null, null);
		detailDialog.setData(bookmarkList.get(position));
		detailDialog.show();
		bookmarkDialog.dismiss();
	}
	
	private void detailDialogDismiss(){
		if (detailDialog != null && detailDialog.isShow()){
			detailDialog.dismiss();
		}
	}


}
