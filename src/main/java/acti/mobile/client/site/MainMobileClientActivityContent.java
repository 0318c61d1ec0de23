/*
 * Builds a RelativeLayout holding a ListView of sites and binds it through an inner BaseAdapter
 * that draws one row per SitesListData entry. In edit mode each row shows a delete icon and an
 * edit icon whose clicks go back to the owning dialog fragment. Otherwise the row icon reflects
 * the server type, and tapping a row starts that site's login sequence. The data list belongs to
 * the caller and is read by position in getCount, getView and both click paths, so it must stay in
 * step with what the ListView has drawn. A row tap resets global DataManager and notification
 * state before handing the site to the fragment's loginConn.
 */
package acti.mobile.client.site;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.VideoServer;
import acti.mobile.client.GetModificationDataService;
import acti.mobile.client.notification.NotificationHandler;
import acti.tool.db.SiteDBHelper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/***
 * A ListView Adapter class for MainMobileClient
 */
public class MainMobileClientActivityContent implements AdapterView.OnItemClickListener{
	/** a data list used to put site list data **/
    private ArrayList<SitesListData> data;
    /** a ListView for binding data **/
    public ListView listView;
    private View contentView;
    private Context context;
    
    /**
     * Receives delete and edit requests and owns loginConn and the loading indicator; onItemClick
     * does nothing while this is null.
     */
    private MainMobileClientDialogFragment activity;
    
    /** a boolean checking whether it is in edit mode or not**/
    private boolean isEdit;
    
    /**
     * Minimum height in pixels, applied once to each newly inflated row.
     */
    private int itemHeight;

    private MyAdapter adapter;
	/***
	 * Constructor for MainMobileClientActivityContent to set this is in preview mode or edit mode
	 *
	 */
	public MainMobileClientActivityContent(Context _context,MainMobileClientDialogFragment _activity,ArrayList<SitesListData> _data,int _itemHeight,int _width,int _height,boolean _isEdit){
        context = _context;
        itemHeight = _itemHeight;
		data = _data;
		isEdit = _isEdit;
        activity = _activity;

		contentView = new RelativeLayout(context); // 設定一個RelativeLayout
		// The outer layout gets the caller's fixed size and the list fills it through MATCH_PARENT
		// below.
		RelativeLayout.LayoutParams resLayout = new RelativeLayout.LayoutParams(_width, _height); // 設定LayoutParams的大小及型態
		contentView.setLayoutParams(resLayout); // 將LayoutPamams給RelativeLayout
		listView = (ListView) LayoutInflater.from(context).inflate(R.layout.list_view,
				null);

		RelativeLayout.LayoutParams listViewParams = null;
		
		int dialog_width = JUtil.dip2px(context, 960);
		
		listViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		listViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);	//set to the center of parent
		listView.setLayoutParams(listViewParams);

		((RelativeLayout) contentView).addView(listView);
		
		
		// Row taps open a site only in preview mode; in edit mode the only actions are the per-row
		// icon clicks wired in getView.
		if(!isEdit){
			listView.setOnItemClickListener(this);
		}

        // set adapter of this listView
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
	}

	/***
	 * method to get the function UI
	 * 
	 * @return the content view holding the list
	 */
	public View getContentView() {
		// Tagging the view with this object lets code that holds only the view reach the adapter
		// owner through getTag.
		contentView.setTag(MainMobileClientActivityContent.this);
		return contentView;
	}
	
	 /**
	  * Holds the row position captured at bind time; onClick reads that entry from data and
	  * dispatches by the clicked view's id: the type icon, which shows a delete image in edit
	  * mode, asks for deletion, and the edit icon asks for editing.
	  */
	 class ItemImageClick implements  View.OnClickListener{
		  private int position;

		  public ItemImageClick(int _position){
			  position = _position;
		  }
		@Override
		public void onClick(View v) {
			int id = v.getId();
			SitesListData data1 = data.get(position);
			if(id == R.id.SiteTypeImg){
				//Delete site
				activity.delectDialog(data1);
			}else if(id==R.id.EditCellImage){
				//Edit site
				activity.editItem(data1);
			}
		}
	 }
	

	
	/**
	 * Caches a row's four child views in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder{

		public ImageView icon;
		public TextView info;
		public ProgressBar progress;
		public ImageView edit;
	}
	
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from data by position, never through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			
			// A new row is inflated only when the ListView has no recycled one; otherwise the
			// holder is taken back from the tag.
			if(convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.serversite_view_list_item,null);
				
				convertView.setMinimumHeight(itemHeight);
				
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.SiteTypeImg);
				viewHolder.info = (TextView) convertView.findViewById(R.id.ServerNameCellTitleStr);
				viewHolder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
				viewHolder.edit = (ImageView) convertView.findViewById(R.id.EditCellImage);
				convertView.setTag(viewHolder);
				
				// The id is set only on first inflation, so a recycled row keeps the position it
				// was first built for.
				convertView.setId(position);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.info.setText(data.get(position).name);
				
			// Listeners are replaced on every bind, so a recycled row's clicks point at its
			// current position.
			if(isEdit){
				viewHolder.edit.setVisibility(View.VISIBLE);
				viewHolder.icon.setImageResource(R.drawable.manage_site_delete2x);
				viewHolder.icon.setOnClickListener(new ItemImageClick(position));
				viewHolder.edit.setOnClickListener(new ItemImageClick(position));
			}else{
				//Check the type of image !!
				//In setting page , need a difference UI
				switch(ProductInfo.ServerType.getType(data.get(position).type_id)){
				// Types without a case of their own fall to default and also get the NVR icon; for
				// example, a ZNR or Cloud site shows server_nvr2x.
				case NVR:
                case BKS:
                case MediaServer:
                case ENR:
					 viewHolder.icon.setImageResource(R.drawable.server_nvr2x);
					break;
				case CMS:
					viewHolder.icon.setImageResource(R.drawable.server_cms2x);
					break;
				case VideoServer:
                case Cam:
                case Device:
					viewHolder.icon.setImageResource(R.drawable.site_camera2x);
					break;
				default:
					viewHolder.icon.setImageResource(R.drawable.server_nvr2x);
					break;
				}
			}
			

			// Applied after setText so long site names are cut with an ellipsis at the end.
			JUtil.setTextEllipsizeToEnd(viewHolder.info);
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        // Taps are ignored while a login or device connection is still running, so only one
        // connect sequence runs at a time.
        if(activity!=null && !activity.loginConn.isRunning() && !MainMobileClientDialogFragment.mDeviceConnectionHandler.isRunning()) {
            // Shared state is reset before the new site is stored, so data from a previously
            // opened site is not carried over.
            DataManager.getInstance().init();
            NotificationHandler.getInstance().init(context);

            SitesListData site = data.get(position);
            activity.setOnItemClickIndex(position);
            DataManager.getInstance().setSitesListData(site);
            ProductInfo.ServerType serverType = ProductInfo.ServerType.getType(site.type_id);
            NotificationHandler.getInstance().init(context);
            Intent intent = new Intent(context, GetModificationDataService.class);
            // The modification-data service is stopped before switching to another site.
            context.stopService(intent);
            // Every branch passes the type and site to loginConn before starting an action. ZNR,
            // Cloud and the camera types each start their own action, and all other types start
            // the product-info action. Only the camera branch skips startLoading.
            switch (serverType) {
                case MediaServer:
                    activity.startLoading();
                    activity.loginConn.setParameter(serverType, site);
                    activity.loginConn.startProductionInfoAction();
                    break;
                case NVR:
                    activity.startLoading();
                    activity.loginConn.setParameter(serverType, site);
                    activity.loginConn.startProductionInfoAction();
                    break;
                case CMS:
                    activity.startLoading();
                    activity.loginConn.setParameter(serverType, site);
                    activity.loginConn.startProductionInfoAction();
                    break;
                case ENR:
                    activity.startLoading();
                    activity.loginConn.setParameter(serverType, site);
                    activity.loginConn.startProductionInfoAction();
                    break;
                case Cam:
                case VideoServer:
                case Device:
                    // Only the first joined row is read; when the cursor is empty, a VideoServer
                    // with unset fields is stored.
                    if (serverType == ProductInfo.ServerType.VideoServer) {    //For video server, read its info from the database
                        SiteDBHelper helper = new SiteDBHelper(context);
                        Cursor c = helper.selectWithJoin(site.SITE_ID);
                        VideoServer videoServer = new VideoServer();
                        if (c.getCount() > 0) {
                            c.moveToPosition(0);
                            videoServer.name = c.getString(c.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[1]));
                            // Channel values are stored as strings and parsed here, so a
                            // non-numeric value throws NumberFormatException.
                            videoServer.channels = Integer.valueOf(c.getString(c.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[2])));
                            videoServer.selectedChannel = Integer.valueOf(c.getString(c.getColumnIndex(SiteDBHelper.DeviceServerTable_Field[3])));
                        }
                        // The cursor and helper are closed before the video server is published to
                        // DataManager.
                        c.close();
                        helper.close();

                        DataManager.getInstance().setVideoServer(videoServer);
                    }
                    activity.loginConn.setParameter(serverType, site);
                    activity.loginConn.startCamSystemInfoAction();
                    break;
                case Cloud:
                    activity.startLoading();
                    activity.loginConn.setParameter(serverType, site);
                    activity.loginConn.startCloudInfoAction();
                    break;
                case ZNR:
                    activity.startLoading();
                    activity.loginConn.setParameter(serverType, site);
                    activity.loginConn.startZNRDeviceInfoAction();
                    break;
                default:
                    activity.startLoading();
                    activity.loginConn.setParameter(serverType, site);
                    activity.loginConn.startProductionInfoAction();
                    break;
            }
        }
	}
}
