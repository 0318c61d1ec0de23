package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.Filter;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.Preset;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.ToolbarPanel;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSendFragmentDialog;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.GoogleMapSourceGPSListener;
import acti.tool.listener.MapLiveListener;
import acti.tool.listener.MapStatusChangeListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnActionItemClickListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnDateTimeChangedListener;
import acti.tool.listener.OnSlideableToolBarChangedListener;
import acti.tool.listener.OnTimetrackerChangedListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.listener.SearchViewListener;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.GoogleMapFilterDialog_new;
import acti.tool.view.ListDialog;
import acti.tool.view.PlaybackTool;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import com.zendeza.connection.GoogleMapPlaybackStream;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.Stream;
import com.zendeza.data.UrlManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map screen that shows devices as markers, with live and playback modes. Marker taps open an
 * action list, and the toolbar panels report their choices through onItemClick.
 */
public class GoogleMapOnView extends JActivity	implements View.OnClickListener, GlobalMenuListListener,
																														GoogleMap.OnMarkerClickListener, OnSlideableToolBarChangedListener, AdapterView.OnItemClickListener,
																														OnMapReadyCallback, DialogInterface.OnClickListener, MapLiveListener, GoogleMap.OnCameraMoveListener,
																														SearchViewListener, OnActionItemClickListener, OnTimetrackerChangedListener,
																														OnConnectStatusChangeListener, GoogleMapSourceGPSListener, OnActionFinishedListener,
																														OnDateTimeChangedListener, SensorEventListener,
																														MapStatusChangeListener, View.OnTouchListener, PlaybackUILockListener,
																														DialogFragmentReturnListener{
	private boolean keepCurrentTrackTime;
	private GlobalMenuList mGlobalMenuList;
	private ImageView preset;
	private ImageView playback;
	private QuickAction timeTrackScalePanel;
	private GoogleMapView viewData;
	private GoogleMap mapV2;
	private GoogleMapFilterDialog_new filterDialog2;
	private String currenTrackKey;
	private PlaybackTool playbackTool;
	private ProductInfo.ServerType mServerType;
	private HttpGetTool httpGetTool;
	private XmlHandler mXmlHandler;
	private SingleDialog singleDialog;
	private QuickAction playbackSpeedPanel;
	private ListDialog presetDialog;
	private ListDialog routeDurationDialog;
	/**
	 * Route durations, indexed by the position chosen in the route duration dialog. Index 0 is the
	 * duration used when a route is first shown.
	 */
	private long[] routDurationTimeList;
	private boolean isEventAlert;
	private boolean isLeaveGoogleMap;
	/**
	 * Keys of markers whose routes are currently drawn. Created on the first "show route" and null
	 * until then.
	 */
	private HashMap<String, Boolean> showRoteMap;
	private boolean isMove;
	private Stream playbackStream;
	private GoogleMapMode googleMapMode;
	private int modeIndex;

	/**
	 * Builds the marker action list. list and flagList must stay the same length and in the same
	 * order, because flagList[i] enables list[i]. The click handler matches the chosen label text
	 * against the string resources, so every label added here needs its own branch below.
	 */
	private void showDialog( final acti.data.struct.GoogleMap gm, final LatLng markerlatlng ) {
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<Boolean> flagList = new ArrayList<Boolean>();
		final Element element = gm.getElement();
		final String key = gm.getKey();
		// Tracking
		list.add( getResources().getString( R.string.tracking_target ) );
		// Tracking is disabled only for the marker that is already being tracked. Any other marker
		// can take over tracking.
		if ( this.googleMapMode == GoogleMapMode.Tracking && this.currenTrackKey != null && this.currenTrackKey.equals( gm.getKey() ) ) {
			flagList.add( false );
		}
		else {
			flagList.add( true );
		}
		// Show/Hide Track
		if ( !gm.getIsShowTracking() ) {
			list.add( getResources().getString( R.string.show_route ) );
		}
		else {
			list.add( getResources().getString( R.string.hide_route ) );
		}
		// Showing or hiding routes is disabled for every marker while tracking is active.
		if ( this.googleMapMode == GoogleMapMode.Tracking ) {
			flagList.add( false );
		}
		else {
			flagList.add( true );
		}
		if ( element.getStructType() == Element.StructType.Device ) {
			Device device = (Device)element;
			// Live
			list.add( getResources().getString( R.string.ListAlertDialogLiveItemStr ) );
			flagList.add( device.getDevicePermission().getLive() );
			// Playback
			list.add( getResources().getString( R.string.playback ) );
			// On an ERCServer, playback stays enabled even without the device's playback
			// permission.
			if ( !device.getDevicePermission().getPlayback() && this.mServerType != ProductInfo.ServerType.ERCServer ){
				flagList.add( false );
			}
			else{
				flagList.add( true );
			}
			// Send notification
			if (DataManager.getInstance().getSitesListData().bHasSNS && DetailView.Mode.getStatus(this.modeIndex)== DetailView.Mode.Live) {
				list.add( getResources().getString( R.string.notification_send ) );
				flagList.add( device.getDevicePermission().getLive() && DataManager.getInstance().getServerPermission().PermitSendNotification == 1 );
			}
			// Send to TVWall
			if (this.mServerType == ProductInfo.ServerType.CMS && JUtil.hasTvWallList()) {
				list.add( getResources().getString( R.string.send_to_tv_wall ) );
				// For a device in playback mode, sending to the TV wall depends on its playback
				// permission, not its live permission.
				if(DetailView.Mode.getStatus(this.modeIndex)== DetailView.Mode.Live) {
					flagList.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
				} else {
					flagList.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getPlayback());
				}
			}

		}
		else { // Other element types
			// Live
			list.add( getResources().getString( R.string.ListAlertDialogLiveItemStr ) );
			flagList.add( gm.getLive() );
			// Playback
			list.add( getResources().getString( R.string.playback ) );
			flagList.add( gm.getPlayback() );
			// Send notification
			if (DataManager.getInstance().getSitesListData().bHasSNS && DetailView.Mode.getStatus(this.modeIndex)== DetailView.Mode.Live) {
				list.add( getResources().getString( R.string.notification_send ) );
				flagList.add( gm.getLive() && DataManager.getInstance().getServerPermission().PermitSendNotification == 1 );
			}
			// Send to TVWall
			if (this.mServerType == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() && DetailView.Mode.getStatus(this.modeIndex) == DetailView.Mode.Live) {
				list.add( getResources().getString( R.string.send_to_tv_wall ) );
				flagList.add( JUtil.hasTvWallPermission() && gm.getLive() );
			}
		}
		// Close message
        if (gm.getInfoWindowIsShow()) {
			// Close message is offered only when no target is tracked, or in the event alert case.
			if (this.currenTrackKey == null) {
				list.add(getResources().getString(R.string.close_message));
				flagList.add(true);
			// EventAlert
			} else if (this.currenTrackKey.equals("") && this.isEventAlert) {
				list.add(getResources().getString(R.string.close_message));
				flagList.add(true);
			}
		}
		this.singleDialog.showListDialog( R.string.ListAlertDialogTitle, list.toArray( new String[0] ), flagList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface view, int position ) {
				view.dismiss();
				// Guards against a position outside the list, such as a negative value from the
				// dialog.
				if ( position >= 0 && position < list.size() ) {
					String selected = list.get( position );
					if ( selected.equals( getResources().getString( R.string.ListAlertDialogLiveItemStr ) ) ) { // Live
						Intent intent = new Intent();
						intent.setClass( getApplicationContext(), DetailView.class );
						intent.putExtra( "Current Page", 0 );
						intent.putExtra( "Mode Index", DetailView.Mode.Live.ordinal() );
						intent.putExtra( "GoogleMapOnViewDeviceKey", key );
						intent.putExtra( "GoogleMapViewId", getIntent().getStringExtra( "ViewId" ) );
						// Passes this screen's own page index, defaulting to 0, so the detail view
						// can return to the same map page.
						intent.putExtra( "GoogleMapViewIndex", getIntent().getIntExtra( "Current Page", 0 ) );
						// These flags are set before leaving, so the track time and the leaving
						// state survive while the detail view is open.
						GoogleMapOnView.this.keepCurrentTrackTime = true;
						isLeaveGoogleMap = true;
						startActivity( intent );
						GoogleMapOnView.this.showLoading();
					}
					else if ( selected.equals( getResources().getString( R.string.playback ) ) ) { // Playback
						Intent intent = new Intent();
						intent.setClass( getApplicationContext(), DetailView.class );
						intent.putExtra( "Current Page", 0 );
						intent.putExtra( "Mode Index", DetailView.Mode.Playback.ordinal() );
						intent.putExtra( "GoogleMapOnViewDeviceKey", key );
						intent.putExtra( "GoogleMapViewId", getIntent().getStringExtra( "ViewId" ) );
						intent.putExtra( "GoogleMapViewIndex", getIntent().getIntExtra( "Current Page", 0 ) );
						GoogleMapOnView.this.keepCurrentTrackTime = true;
						isLeaveGoogleMap = true;
						startActivity( intent );
						GoogleMapOnView.this.showLoading();
					}
					else if (selected.equals(getResources().getString(R.string.close_message))) {
						((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(key)).removeInfowWindow();
					}
					else if (selected.equals(getResources().getString(R.string.send_to_tv_wall))) {
						Element data = ((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(key)).getElement();
						DataManager.getInstance().setTVWallData(data, data.getDefaultDisplayMode());
						getIntent().putExtra("TVWallDeviceId", data.getId());
						getTvWallSettingXml();
					}
					else if ( selected.equals( getResources().getString( R.string.tracking_target ) ) ) { // Tracking target
						GoogleMapOnView.this.googleMapMode = GoogleMapMode.Tracking;
						GoogleMapOnView.this.currenTrackKey = key;
						// Resets isMove before the camera is moved programmatically, then records
						// the marker position as the target's temporary position.
						GoogleMapOnView.this.isMove = false;
						GoogleMapOnView.this.mapV2.moveCamera( CameraUpdateFactory.newLatLng( markerlatlng ) );
						((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get( key )).setTempLatLng( markerlatlng );
						setParameter();
						// Drop the routes of every other target
						if(showRoteMap != null){
							// Once tracking starts, only the tracked target keeps its route. Every
							// other shown route is removed from the map and its source track list
							// is cleared.
							for (String routeKey : showRoteMap.keySet()){
								if(!routeKey.equals(currenTrackKey)){
									acti.data.struct.GoogleMap googleMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(routeKey);
									GoogleMapOnView.this.removeRoute(routeKey);
									googleMap.clearSourceTrackList();
								}
							}
						}
					}
					else if ( selected.equals( getResources().getString( R.string.show_route ) ) ) { // Show route
						((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get( key )).setIsShowTracking( true );

						// The route search starts at the current time in live mode. In playback
						// mode it starts at the playback position, or 15000 ms (15 s) before now
						// if there is no playback tool or its time is 0.
						long current = System.currentTimeMillis();
						if ( DetailView.Mode.getStatus( GoogleMapOnView.this.modeIndex ) == DetailView.Mode.Playback ) {
							if ( GoogleMapOnView.this.playbackTool != null && GoogleMapOnView.this.playbackTool.getCurrentTime() != 0 ) {
								current = GoogleMapOnView.this.playbackTool.getCurrentTime();
							}
							else {
								current = System.currentTimeMillis() - 15000;
							}
						}
						((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get( key )).setFirstSearchTime( current );
						// A newly shown route always uses the first duration,
						// routDurationTimeList[0], whatever duration was chosen earlier.
						sourceGPSParser( (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get( key ), String.valueOf( current ),
								GoogleMapOnView.this.routDurationTimeList[0] );

						if(showRoteMap == null)
							showRoteMap = new HashMap<String, Boolean>();
						showRoteMap.put( ((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get( key )).getKey(), true );
					}
					else if ( selected.equals( getResources().getString( R.string.hide_route ) ) ) { // Hide route
						((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get( key )).setIsShowTracking( false );
						removeRoute( ((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get( key )).getKey() );
						((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(key)).clearSourceTrackList();
						showRoteMap.remove( ((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get( key )).getKey());
					}
					else if ( selected.equals( getResources().getString( R.string.notification_send ) ) ) { // Send notification
						// Each recipient list gets a filter for its own type before the send
						// dialog opens.
						for ( int i = 0; i < NotificationHandler.getInstance().getTopicList().size(); i++ ) {
							((Element) NotificationHandler.getInstance().getTopicList().get( i )).setFilter( new Filter( Element.StructType.Topic ) );
						}
						for ( int i = 0; i < NotificationHandler.getInstance().getGroupList().size(); i++ ) {
							((Element) NotificationHandler.getInstance().getGroupList().get( i )).setFilter( new Filter( Element.StructType.UserGroup ) );
						}
						for ( int i = 0; i < NotificationHandler.getInstance().getUserList().size(); i++ ) {
							((Element) NotificationHandler.getInstance().getUserList().get( i )).setFilter( new Filter( Element.StructType.User ) );
						}

						NotificationSendFragmentDialog dialog = new NotificationSendFragmentDialog();
						Bundle bundle = new Bundle();
						Element element = ((acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(key)).getElement();
						// For an item, the ids of both its parent device and the item itself are
						// passed, and the type is sent as "ExtendedDevice". For other element
						// types, deviceType is set only for Device, ExtendedDevice and POS, and is
						// left out otherwise.
						if (element.getStructType() == Element.StructType.Item) {
							Item item = (Item)element;
							bundle.putString("deviceId", item.getParent().getId());
							bundle.putString("deviceUID", item.getParent().getUID());
							bundle.putString("itemId", item.getId());
							bundle.putString("itemUID", item.getUID());
							bundle.putString("deviceType", "ExtendedDevice");
						} else {
							bundle.putString("deviceId", element.getId());
							bundle.putString("deviceUID", element.getUID());
							if(element.getStructType() == Element.StructType.Device){
								bundle.putString("deviceType", "Camera");
							}else if(element.getStructType() == Element.StructType.ExtendedDevice){
								bundle.putString("deviceType", "ExtendedDevice");
							}else if(element.getStructType() == Element.StructType.POS) {
								bundle.putString("deviceType", "POS");
							}
						}
						dialog.setArguments(bundle);
						dialog.show(getFragmentManager().beginTransaction(), "NotificationSendDialog");
					}
				}
			}
		} );
	}

	/**
	 * Shows the loading indicator and requests the TV wall settings with the stored login. This
	 * activity is passed as the listener that receives the result.
	 */
	public void getTvWallSettingXml() {
		showLoading();
		TVWallSettingAction action = new TVWallSettingAction();
		SitesListData sl = DataManager.getInstance().getSitesListData();
		action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(sl.LoginHost, sl.LoginPort), sl.LoginAccount, sl.LoginPassword, this);
		this.mXmlHandler.start(action);
	}

	/**
	 * Creates the HTTP tool on first use and reuses it for later requests.
	 */
	private void executeHttpGet( String url, String account, String pwd ) {
		if ( this.httpGetTool == null ) {
			this.httpGetTool = new HttpGetTool();
		}
		this.httpGetTool.execute( url, account, pwd );
	}

	@Override
	public void onStartScroll() {
		closePopWindow( DetailViewContent.ButtonType.StartScroll );
	}

	/**
	 * Dismisses every open popup before another control takes over. The global menu stays open
	 * only when it is the control that triggered the call.
	 */
	public void closePopWindow( DetailViewContent.ButtonType buttonType ) {
		if ( buttonType != DetailViewContent.ButtonType.Global_Menu && this.mGlobalMenuList.isShow() ) {
			this.mGlobalMenuList.dismiss();
		}
		if ( buttonType == DetailViewContent.ButtonType.Search && this.mGlobalMenuList.isShow() ) {
			this.mGlobalMenuList.dismiss();
		}
		if ( this.playbackSpeedPanel.isShow() ) {
			this.playbackSpeedPanel.dismiss();
		}
		if ( this.presetDialog.isShowing() ) {
			this.presetDialog.dismiss();
		}
		if ( this.routeDurationDialog.isShowing() ) {
			this.routeDurationDialog.dismiss();
		}
		// The single list dialog is dismissed here only while the filter dialog is showing.
		if ( this.filterDialog2.isShow() && this.singleDialog.isListShowing() ) {
			this.singleDialog.dissmissList();
		}
		if ( this.timeTrackScalePanel.isShow() ) {
			this.timeTrackScalePanel.dismiss();
		}
	}

	@Override
	public void onItemClick( AdapterView<?> arg0, View view, int position, long id ) {
		// The id is the ordinal of the toolbar panel, which tells apart the preset list and the
		// route duration list that share this handler.
		if ( id == ToolbarPanel.PanelId.MapPreset.ordinal() ) {
			Preset preset = (Preset) DataManager.getInstance().getMapPresetList().get( position );
			// Preset coordinates and zoom are stored as strings. A non-numeric value makes
			// Double.valueOf or Float.valueOf throw NumberFormatException.
			this.mapV2.moveCamera( CameraUpdateFactory.newLatLngZoom( new LatLng( Double.valueOf( preset.Latitude ), Double.valueOf( preset.Longitude ) ), Float.valueOf( preset.Zoom ) ) );
		}
		else if ( id == ToolbarPanel.PanelId.RouteDuration.ordinal() ) {
			// The chosen position becomes the index into routDurationTimeList. It is also saved as
			// the dialog's last position so the choice is shown again next time.
			this.viewData.setRouteDuration( position );
			this.routeDurationDialog.setLastPosition( position );
			// In playback mode the stream is cast to GoogleMapPlaybackStream, and its range is
			// updated to the newly chosen duration.
			if (DetailView.Mode.getStatus(this.modeIndex) == DetailView.Mode.Playback && this.playbackStream != null) {
				((GoogleMapPlaybackStream)this.playbackStream).setRangeTime( this.routDurationTimeList[this.viewData.getRouteDuration()]);
			}
		}
	}
}
