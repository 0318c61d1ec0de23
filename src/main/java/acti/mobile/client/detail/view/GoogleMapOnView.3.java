package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.GPSAttribute;
import acti.data.struct.GlobalItem;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.PlaybackParameter;
import acti.data.struct.Preset;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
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
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.GoogleMapFilterDialog_new;
import acti.tool.view.GoogleMapSearchView;
import acti.tool.view.ListDialog;
import acti.tool.view.PlaybackTool;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;

/**
 * Activity that shows a map view in live or playback mode. setParameter rebuilds every toolbar,
 * frame and title for the current mode, map layer and map mode.
 */
public class GoogleMapOnView extends JActivity implements View.OnClickListener, GlobalMenuListListener, GoogleMap.OnMarkerClickListener, OnSlideableToolBarChangedListener, AdapterView.OnItemClickListener, OnMapReadyCallback, DialogInterface.OnClickListener, MapLiveListener, GoogleMap.OnCameraMoveListener, SearchViewListener,
	OnActionItemClickListener, OnTimetrackerChangedListener, OnConnectStatusChangeListener, GoogleMapSourceGPSListener, OnActionFinishedListener, OnDateTimeChangedListener, SensorEventListener, MapStatusChangeListener, View.OnTouchListener, PlaybackUILockListener, DialogFragmentReturnListener {
	private boolean followCompass;
	private boolean isSetCurrentTime;
	private int compassModeIndex;
	private int modeIndex;
	private GoogleMapMode googleMapMode;
	private int mapLayer;
	private int screenHeight;
	private String lastTrackKey;
	private String currenTrackKey;
	private String currentSourceId;
	private long[] routDurationTimeList;
	private PlaybackParameter playbackParameter;
	private GoogleMap mapV2;
	private GoogleMapView viewData;
	private GlobalMenuList mGlobalMenuList;
	private ArrayList<GlobalItem> mLiveGlobalItems;
	private ArrayList<GlobalItem> mPlaybackGlobalItems;
	private PlaybackTool playbackTool;
	private QuickAction playbackSpeedPanel;
	private QuickAction timeTrackScalePanel;
	private GoogleMapFilterDialog_new filterDialog2;
	private GoogleMapSearchView searchView;
	private ListDialog presetDialog;
	private ListDialog routeDurationDialog;
	private RelativeLayout googleMapFrame;
	private RelativeLayout compassFrame;
	private RelativeLayout backToSourceframe;
	private RelativeLayout defaultViewFrame;
	private RelativeLayout reTrackingFrame;
	private Button compass;
	private Button playPauseButton;
	private Button backToSource;
	private Button defaultView;
	private Button reTracking;
	private ImageView preset;
	private ImageView mapMode;
	private ImageView goToCurrent;
	private ImageView playback;
	private ImageView menu;
	private ImageView search;
	private ImageView playbackSpeed;
	private ImageView dateTimePicker;
	private ImageView timeTrackScale;
	private ImageView routeDuration;
	private TextView noGPSavailable;
	private TextView title;
	private TextView frameTimeText;

	/**
	 * Hides every mode-specific control first, then turns on only those for the current mode. Each
	 * branch below therefore only has to switch things on. A control missed in this reset would
	 * stay visible after a mode change.
	 */
	public void setParameter() {
		dateTimePicker.setVisibility(View.GONE);			
		timeTrackScale.setVisibility(View.GONE);			
		goToCurrent.setVisibility(View.GONE);	
		playbackTool.setVisibility(View.GONE);
		playbackSpeed.setVisibility(View.GONE);
		playPauseButton.setVisibility(View.GONE);

		frameTimeText.setVisibility(View.GONE);	
		noGPSavailable.setVisibility(View.GONE);
		backToSourceframe.setVisibility(View.GONE);
		defaultViewFrame.setVisibility(View.GONE);
		reTrackingFrame.setVisibility(View.GONE);

		filterDialog2.setViewFrameVisibility(View.GONE);					
		playbackSpeedPanel.removeAllActionItem();
		timeTrackScalePanel.removeAllActionItem();
		// Restores the route duration dialog's selection from the view data, so it matches before
		// any mode-specific setup runs.
		routeDurationDialog.setLastPosition(viewData.getRouteDuration());

		showNoGPSavailable(false);

		if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
			dateTimePicker.setVisibility(View.VISIBLE);
			routeDuration.setVisibility(View.VISIBLE);
			timeTrackScale.setVisibility(View.VISIBLE);
			goToCurrent.setVisibility(View.VISIBLE);
			playback.setBackgroundResource(R.drawable.live_enable_2x);
			playbackSpeed.setVisibility(View.VISIBLE);
			playbackTool.setVisibility(View.VISIBLE);
			frameTimeText.setVisibility(View.VISIBLE);
			
			// In playback the map sits between the title frame and the playback tool. In landscape
			// it is also kept left of the scroller.
			RelativeLayout.LayoutParams layoutParams_playbackMode = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams_playbackMode.addRule(RelativeLayout.BELOW, R.id.camera_title_frame);
			layoutParams_playbackMode.addRule(RelativeLayout.ABOVE, R.id.playback_tool);
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				layoutParams_playbackMode.addRule(RelativeLayout.LEFT_OF, R.id.scroller);
			}
			googleMapFrame.setLayoutParams(layoutParams_playbackMode);
			
			playPauseButton.setVisibility(View.VISIBLE);
			
			playbackParameter = DataManager.getInstance().getPlaybackParameter();
			playbackSpeed.setOnClickListener(this);
			timeTrackScale.setOnClickListener(this);
			dateTimePicker.setOnClickListener(this);
			goToCurrent.setOnClickListener(this);
			playPauseButton.setOnClickListener(this);
			
			playbackSpeedPanel.setColumn(1);
			// Six time scale items in three columns give two rows. The speed panel uses one
			// column, so its five items stack vertically.
			timeTrackScalePanel.setColumn(3);
			
			// Durations in milliseconds, in the same order as the duration icons. For example,
			// 300000 ms is 5 minutes and 14400000 ms is 4 hours.
			long timeScale[] = { 300000L, 600000L, 1800000L, 3600000L, 7200000L, 14400000L };
			int speedResourceNormal[] = { R.drawable.speed_x1_2_enable_2x, R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x, R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x };
			int speedResource[] = { R.drawable.speed_x1_2_focus_2x, R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x, R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x };
			int timeScaleResourceEnable[] = { R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x, R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x, R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x };
			int timeScaleResourceFocus[] = { R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x, R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x, R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x };

			for (int i = 0; i < timeScale.length; i++) {
				ActionItem timeScaleActionItem;
				// Only the entry at the stored duration index is focused and sets the tool's
				// screen time. An index outside 0..5 focuses nothing and leaves the screen time
				// unchanged.
				if (i == playbackParameter.getDurationIndex()) {
					playbackTool.setScreenTime(timeScale[i]);
					timeScaleActionItem = new ActionItem(i, timeScaleResourceFocus[i], R.drawable.icon_bg_2x);
				}
				else {
					timeScaleActionItem = new ActionItem(i, timeScaleResourceEnable[i], R.drawable.icon_bg_2x);
				}
				timeTrackScalePanel.addActionItem(timeScaleActionItem);
				
				// There are five speeds but six time scales, so speed items are built only for the
				// first five loop passes.
				if (i < 5) {
					ActionItem speedActionItem;
					// A stored play rate index of 0 means none is set. It is defaulted to 2, which
					// selects item 1 (the x1 icon).
					if (playbackParameter.getPlayRateIndex() == 0 && i == 1) {
						playbackParameter.setPlayRateIndex(2);
						playbackSpeed.setImageResource(speedResourceNormal[i]);
						speedActionItem = new ActionItem(i, speedResource[i]);
					}
					else if (playbackParameter.getPlayRateIndex() > 0 && i == playbackParameter.getPlayRateIndex() - 1) {
						playbackParameter.setPlayRateIndex(i+1);
						playbackSpeed.setImageResource(speedResourceNormal[i]);
						speedActionItem = new ActionItem(i, speedResource[i]);
					}
					else{
						speedActionItem = new ActionItem(i, speedResourceNormal[i]);
					}
					// The last speed item gets its own background, unlike the four above it.
					if (i == 4) {
						speedActionItem.setBackground(R.drawable.speed_menu_bg_2);
					}
					else {
						speedActionItem.setBackground(R.drawable.speed_menu_bg_1);
					}
					playbackSpeedPanel.addActionItem(speedActionItem);
				}
			}

			playbackTool.setOnTimetrackerChangedListener(this);
			playbackTool.setParameter(viewData, DisplayMode.Unknow);
			mGlobalMenuList.setData(mPlaybackGlobalItems);
			// With no menu items, portrait uses INVISIBLE so the button keeps its space in the
			// title bar. Landscape uses GONE so it takes no room.
			if (mPlaybackGlobalItems.size() == 0) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
					menu.setVisibility(View.INVISIBLE);
				}else{
					menu.setVisibility(View.GONE);
				}
				
			}
			else {
				menu.setVisibility(View.VISIBLE);
			}
			
			long currentTime;
			// The intent's PlaybackTime is used only on the first pass, and -1 there means now.
			// The flag is then cleared, so later calls resume from the playback tool's own time
			// instead of jumping back.
			if (isSetCurrentTime) {
				currentTime = getIntent().getLongExtra("PlaybackTime", System.currentTimeMillis());
				if (currentTime == -1) {
					currentTime = System.currentTimeMillis();
				}
				isSetCurrentTime = false;
			}
			else {
				currentTime = playbackTool.getCurrentTime();
			}
			OnCurrentTimeChanged(currentTime);
			
			SitesListData siteList = DataManager.getInstance().getSitesListData();
			playbackTool.start(currentTime, siteList.LoginAccount);
		}
		else {
			RelativeLayout.LayoutParams layoutParams_liveMode = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams_liveMode.addRule(RelativeLayout.BELOW, R.id.camera_title_frame);
			if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
				layoutParams_liveMode.addRule(RelativeLayout.LEFT_OF, R.id.scroller);
			}else{
			    layoutParams_liveMode.addRule(RelativeLayout.ABOVE, R.id.scroller);
			}
			googleMapFrame.setLayoutParams(layoutParams_liveMode);
			
			playback.setBackgroundResource(R.drawable.playback_enable_2x);
			mGlobalMenuList.setData(mLiveGlobalItems);
			if (mLiveGlobalItems.size() == 0) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
					menu.setVisibility(View.INVISIBLE);
				}else{
					menu.setVisibility(View.GONE);
				}
			}
			else {
				menu.setVisibility(View.VISIBLE);
			}
		}

		// Layer 0 shows the filter frame. Any deeper layer shows the back-to-source button
		// instead.
		if (mapLayer == 0) {
			backToSourceframe.setVisibility(View.GONE);
			filterDialog2.setViewFrameVisibility(View.VISIBLE);
		}
		else {
			backToSourceframe.setVisibility(View.VISIBLE);
			filterDialog2.setViewFrameVisibility(View.GONE);
		}

		if (lastTrackKey != null) {
			reTrackingFrame.setVisibility(View.VISIBLE);
		}

		if (DataManager.getInstance().getMapPresetList() != null && DataManager.getInstance().getMapPresetList().size() > 0) {
			ArrayList<String> presetNameList = new ArrayList<String>();
			ArrayList<Preset> mapPreset = DataManager.getInstance().getMapPresetList();
			// Names are added in list order, so a position in the preset dialog matches the same
			// index in the preset list.
			for (int i = 0; i < mapPreset.size(); i++) {
				presetNameList.add(mapPreset.get(i).Name);
			}
			presetDialog.setList(presetNameList);

			preset.setVisibility(View.VISIBLE);
			preset.setEnabled(true);
		}
		else {
			preset.setVisibility(View.GONE);
		}

		// Lock mode: gestures, search, preset, back-to-source and default view are all disabled.
		// Re-tracking stays enabled.
		if (googleMapMode == GoogleMapMode.Lock) {
			playback.setEnabled(true);
			if (mapLayer == 0) {
				title.setText(viewData.getName());
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(viewData.getName());
				}
			}
			else {
				Source source = DataManager.getInstance().getSource(currentSourceId);
				title.setText(source.getId() + " " + source.getName());
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(source.getId() + " " + source.getName());
				}
			}
			mapMode.setBackgroundResource(R.drawable.map_lock_focus_2x);
			search.setVisibility(View.VISIBLE);
			search.setEnabled(false);
			if (preset.getVisibility() == View.VISIBLE) {
				preset.setEnabled(false);
			}
			if (backToSourceframe.getVisibility() == View.VISIBLE) {
				backToSource.setEnabled(false);
			}
			mapV2.getUiSettings().setAllGesturesEnabled(false);
			defaultViewFrame.setVisibility(View.VISIBLE);
			defaultView.setEnabled(false);
			if (reTrackingFrame.getVisibility() == View.VISIBLE) {
				reTracking.setEnabled(true);
			}
			
			// On a short landscape screen the compass is hidden when all side buttons are shown
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && ((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 260)) || (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 360))) && backToSourceframe.getVisibility() == View.VISIBLE && reTrackingFrame.getVisibility() == View.VISIBLE && defaultViewFrame.getVisibility() == View.VISIBLE&& compassFrame.getVisibility() == View.VISIBLE) {
				  compassFrame.setVisibility(View.GONE);
			  }else{
			        compassFrame.setVisibility(View.VISIBLE);
			  }
		}
		else if (googleMapMode == GoogleMapMode.Tracking) {
			removeOtherInfoWindows();
			defaultViewFrame.setVisibility(View.GONE);
			if (backToSourceframe.getVisibility() == View.VISIBLE) {
				backToSource.setEnabled(true);
			}
			search.setVisibility(View.GONE);
			preset.setVisibility(View.GONE);
			if(presetDialog.isShowing()){
				presetDialog.dismiss();
			}
			mapMode.setBackgroundResource(R.drawable.map_free_enable_2x);
			routeDuration.setEnabled(true);
			reTrackingFrame.setVisibility(View.VISIBLE);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && ((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 260)) || (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 360))) && backToSourceframe.getVisibility() == View.VISIBLE && reTrackingFrame.getVisibility() == View.VISIBLE && defaultViewFrame.getVisibility() == View.VISIBLE&& compassFrame.getVisibility() == View.VISIBLE) {
				  compassFrame.setVisibility(View.GONE);
			  }else{
			        compassFrame.setVisibility(View.VISIBLE);
			  }
			if (currenTrackKey != null) {
				// The tracked GPS list from the intent is forwarded once and then removed from the
				// intent. Later calls therefore do not resend it.
				ArrayList gpsList = (ArrayList) getIntent().getSerializableExtra("trackSourceEvent");
				if (gpsList != null && gpsList.size() > 0) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("sourceGPSList", gpsList);
					bundle.putString("key", currenTrackKey);
					sendMessage(8, bundle);

					getIntent().removeExtra("trackSourceEvent");
				}
			}
			
			acti.data.struct.GoogleMap selectedGoogleMap = (acti.data.struct.GoogleMap) DataManager.getInstance().getMapOnViewConfig().get(currenTrackKey);
			if (selectedGoogleMap != null) {
				Element selectedElement = selectedGoogleMap.getElement();
				// No-GPS is shown unless the map has a DefaultTarget marker. The other exception
				// is live mode with manual GPS enabled, both coordinates set and the map live.
				if (selectedGoogleMap.getMarker("DefaultTarget") == null && !(DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && selectedElement.getGPSMode() == GPSAttribute.GPSMode.Manual && selectedElement.getGPSEnable() && selectedGoogleMap.getElement().getLatitude() != null && selectedElement.getLongitude() != null && selectedGoogleMap.getLive())) {
					showNoGPSavailable(true);
				}
				else {
					showNoGPSavailable(false);
				}
				
				// The title is the view name, or the source's id and name, then "-", then the
				// element. For an item, the parent's device id is used when a source id is set,
				// otherwise the parent's id.
				String titleString = "";
				if (mapLayer == 0) {
					titleString = titleString + viewData.getName() + "-";
				}
				else {
					Source source = DataManager.getInstance().getSource(currentSourceId);
					titleString = titleString + source.getId() + " " + source.getName() + "-";
				}

				if (selectedElement.getStructType() == Element.StructType.Item) {
					Item item = (Item) selectedElement;
					if (selectedElement.getSourceId() != null) {
						titleString = titleString + item.getParent().getDeviceId() + " " + item.getParent().getName() + " " + item.getName();
					}
					else {
						titleString = titleString + item.getParent().getId() + " " + item.getParent().getName() + " " + item.getName();
					}
				}
				else {
					if (selectedElement.getSourceId() != null) {
						titleString = titleString + selectedElement.getDeviceId() + " " + selectedElement.getName();
					}
					else {
						titleString = titleString + selectedElement.getId() + " " + selectedElement.getName();
					}
				}
				
				title.setText(titleString);
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(titleString);
				}
				// When the route is not already shown, the old route and track list are dropped
				// and a fresh search starts. It always uses the first route duration entry.
				if (!selectedGoogleMap.getIsShowTracking()) {
					removeRoute(selectedGoogleMap.getKey());
					selectedGoogleMap.clearSourceTrackList();

					long startTime;
					if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback) {
						// If playback has no current time yet, the search starts 15000 ms (15 s)
						// before now.
						if (playbackTool == null || playbackTool.getCurrentTime() == 0 ) {
							startTime = System.currentTimeMillis() - 15000L;
						}
						else {
							startTime = playbackTool.getCurrentTime();
						}
					}
					else {
						startTime = System.currentTimeMillis();
					}
					// Live mode searches only when a DefaultTarget marker exists. Playback always
					// searches.
					if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback || (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && selectedGoogleMap.getMarker("DefaultTarget") != null)) {
						selectedGoogleMap.setFirstSearchTime(startTime);
						sourceGPSParser(selectedGoogleMap, String.valueOf(startTime), routDurationTimeList[0]);
					}
				}

				// The mode switch button offers the other mode. It is enabled only if the selected
				// map supports that mode.
				if (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
					if (selectedGoogleMap.getPlayback()) {
						playback.setBackgroundResource(R.drawable.playback_enable_2x);
						playback.setEnabled(true);
					}
					else {
						playback.setBackgroundResource(R.drawable.playback_disable_2x);
						playback.setEnabled(false);
					}
				}
				else {
					if (selectedGoogleMap.getLive()) {
						playback.setBackgroundResource(R.drawable.live_enable_2x);
						playback.setEnabled(true);
					}
					else {
						playback.setBackgroundResource(R.drawable.live_disable_2x);
						playback.setEnabled(false);
					}
				}
				
				if (mLiveGlobalItems != null) {
					GlobalItem sendToTVWall = getGlobalItemData(mLiveGlobalItems, GlobalMenuFactory.Send_To_TV_Wall);
					// Send to TV wall is enabled only for a CMS server with a TV wall list, TV
					// wall permission, a selected element and a live map. Every other case in this
					// branch disables it.
					if (sendToTVWall != null && DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList()) {

						if (JUtil.hasTvWallPermission() && selectedElement != null) {
							if (selectedGoogleMap.getLive()) {
								sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;
								sendToTVWall.isEnable = true;
							}
							else {
								sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
								sendToTVWall.isEnable = false;
							}
						}
						else {
							sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
							sendToTVWall.isEnable = false;
						}
					}
				}
			}
			else {
				// With no tracked map, the title falls back to the source (when an id is set) or
				// the view name.
				if (currentSourceId != null && !currentSourceId.equals("")) {
					Source source = DataManager.getInstance().getSource(currentSourceId);
					title.setText(source.getId() + " " + source.getName());
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						searchView.setTitle(source.getId() + " " + source.getName());
					}
				}
				else {
					title.setText(viewData.getName());
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						searchView.setTitle(viewData.getName());
					}
				}
				
				
				// Sent only in live mode, and only when the no-GPS label is hidden.
				if (noGPSavailable.getVisibility() == View.GONE && DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live) {
					Bundle bundle = new Bundle();
					bundle.putBoolean("isShow", true);
					sendMessage(12, bundle);
				}

				// With no tracked map there is nothing to send, so the TV wall item is always
				// disabled.
				if (mLiveGlobalItems != null) {
					GlobalItem sendToTVWall = getGlobalItemData(mLiveGlobalItems, GlobalMenuFactory.Send_To_TV_Wall);
					if (sendToTVWall != null) {
						sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
						sendToTVWall.isEnable = false;
					}
				}
			}
		}
		else {
			// Free mode: all gestures and navigation buttons are enabled.
			playback.setEnabled(true);
			if (mapLayer == 0) {
				title.setText(viewData.getName());
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(viewData.getName());
				}
			}
			else {
				Source source = DataManager.getInstance().getSource(currentSourceId);
				title.setText(source.getId() + " " + source.getName());
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					searchView.setTitle(source.getId() + " " + source.getName());
				}
			}
			mapMode.setBackgroundResource(R.drawable.map_lock_enable_2x);
			search.setVisibility(View.VISIBLE);
			search.setEnabled(true);
			defaultViewFrame.setVisibility(View.VISIBLE);
			defaultView.setEnabled(true);
			compass.setEnabled(true);
			if (backToSourceframe.getVisibility() == View.VISIBLE) {
				backToSource.setEnabled(true);
			}
			routeDuration.setEnabled(true);
			if (reTrackingFrame.getVisibility() == View.VISIBLE) {
				reTracking.setEnabled(true);
			}
			mapV2.getUiSettings().setAllGesturesEnabled(true);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE && ((DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Live && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 260)) || (DetailView.Mode.getStatus(modeIndex) == DetailView.Mode.Playback && screenHeight < JUtil.dip2px(GoogleMapOnView.this, 360))) && backToSourceframe.getVisibility() == View.VISIBLE && reTrackingFrame.getVisibility() == View.VISIBLE && defaultViewFrame.getVisibility() == View.VISIBLE&& compassFrame.getVisibility() == View.VISIBLE) {
				  compassFrame.setVisibility(View.GONE);
			  }else{
			        compassFrame.setVisibility(View.VISIBLE);
			  }
		
			if(mGlobalMenuList != null){
				GlobalItem sendToTVWall = getGlobalItemData(mLiveGlobalItems, GlobalMenuFactory.Send_To_TV_Wall);
				if (sendToTVWall != null) {
					// Outside CMS or without a TV wall list, the item's current state is left as
					// it was.
					if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS&& JUtil.hasTvWallList() ){
						if( JUtil.hasTvWallPermission()){
							sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_2x;
							sendToTVWall.isEnable = true;
						}else{
							sendToTVWall.icon = R.drawable.global_menu_sendtotvwall_disable_2x;
							sendToTVWall.isEnable = false;
						}
					}
				}
			}
		}
		// Follow is the only compass mode that keeps the camera tracking the heading. The other
		// modes reset the flag.
		followCompass = false;

		if (CompassMode.getStatus(compassModeIndex) == CompassMode.Manual || CompassMode.getStatus(compassModeIndex) == CompassMode.North) {
			compass.setBackgroundResource(R.drawable.map_button_direction_background);
		}
		else if (CompassMode.getStatus(compassModeIndex) == CompassMode.Follow) {
			followCompass = true;
			compass.setBackgroundResource(R.drawable.map_button_direction_follow_2x);
		}
	}
	
	/**
	 * Modes are looked up by ordinal: 0 Manual, 1 North, 2 Follow. Reordering them changes what
	 * stored indices mean.
	 */
	private static enum CompassMode {
		Manual, North, Follow;

		/**
		 * An index outside 0..2 throws ArrayIndexOutOfBoundsException.
		 */
		private static CompassMode getStatus(int value) {
			return values()[value];
		}
	};
}
