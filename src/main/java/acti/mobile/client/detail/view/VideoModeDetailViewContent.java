/*
 * Shows one camera-linked element (a device, an extended device, one of its items, or a POS
 * terminal) in live or playback mode and drives its toolbar. The flow is fixed: newInstance or
 * initVideoModeDetailViewContent sets up the context and server type. initView resolves the device
 * and builds the monitor through initShow. setParameter fills the toolbar from permissions and
 * server type. startShow or resumeShow starts video, event streams and audio talk, and pause or
 * stop releases them. Status callbacks post ControlStatus messages to MyHandler, which changes the
 * views on its own looper thread. Device commands such as presets, tours and digital outputs
 * become server-specific URLs sent through HttpGetTool, or through HttpPutTool for ZNR. The
 * stream_switcher tag carries the current stream id between setParameter, the dialog listener,
 * startShow and getToolSettings.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.com.util.ZnrUtil;
import acti.data.struct.AudioTalkTransferParameter;
import acti.data.struct.CameraAudioTalkTransferParameter;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.MobileMessageEvent;
import acti.data.struct.NetworkDIOEvent;
import acti.data.struct.POS;
import acti.data.struct.PlaybackAction;
import acti.data.struct.Preset;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.data.struct.ToolbarPanel;
import acti.tool.listener.BookmarkListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.VideoModeOnClickListener;
import acti.tool.quickaction.ActionItem;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.AccessFilterDialog;
import acti.tool.view.AddBookmarkDialog;
import acti.tool.view.CarParkFilterDialog;
import acti.tool.view.ClearableEditText;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.FilterDialog_new;
import acti.tool.view.FragmentFilterDialog;
import acti.tool.view.ListDialog;
import acti.tool.view.NetworkDIOFilterDialog;
import acti.tool.view.TimeTrackFilterDialog;
import acti.xml.action.GetPatrolListAction;
import acti.xml.action.XmlHandler;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.AudioTalkTransfer;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.connection.HttpPutTool;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.Stream;
import com.zendeza.connection.Transfer;
import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the listener for its own panels, monitor, toolbar, event stream and audio transfer,
 * passing itself to their setters. It implements OnActionFinishedListener so mXmlHandler can
 * return the patrol-list result through onFinished. The state in the fields below is rebuilt by
 * initView, initShow and setParameter each time the view is created.
 */
public class VideoModeDetailViewContent extends DetailViewContent  implements OnActionFinishedListener{

	/**
	 * Context given to initVideoModeDetailViewContent rather than taken from getActivity.
	 * resumeShow and pause cast it to Activity to read and write intent extras, so it must be an
	 * Activity.
	 */
	private Context mContext;
	/**
	 * Device whose video is shown. For an ExtendedDevice, Item or POS element it is the first
	 * linked device looked up in DataManager; otherwise it is the element itself. Permissions,
	 * stream modes, presets and outputs are all read from it.
	 */
	private Device mDevice;
	/**
	 * Element chosen for display. Its StructType selects the monitor class, the filter dialog, the
	 * title format and the kind of event stream started in startShow.
	 */
	private Element mElement;
	private VideoModeOnClickListener mOnClickListener;
	private int mLayoutID;


	/**
	 * Title bar that setParameter gives ptzHandler as its touch listener.
	 */
	private  RelativeLayout mCameraTitleFrame;
	/**
	 * dio_text, dio_icon and dio_frame are looked up only for a network DIO sub item, so they stay
	 * null otherwise. Every use is guarded by mIsNetworkDIOSubItem or by a null check.
	 */
	private  TextView dio_text;
	private  ImageView dio_icon;
	private  LinearLayout dio_frame;
	/**
	 * Digital output panel. Each ActionItem id is an output port index into mIsDigitalOutputOn,
	 * while a click's position is the item's slot in the panel.
	 */
	private  QuickAction mDOPanel;
	/**
	 * Header light that is red while the device records and gray otherwise. setParameter, initView
	 * and the Manual_Record messages update it.
	 */
	private  ImageView manual_record_warning;
	/**
	 * Shows the current PTZ speed icon and is the button that opens mPTZSpeedPanel. It is made
	 * visible only while optical PTZ is active.
	 */
	private  ImageView ptz_speed;
	private QuickAction mPlaybackSpeedPanel;
	private QuickAction mPTZSpeedPanel;
	private QuickAction mTimeTrackScalePanel;
	/**
	 * Dialog handed to mOnClickListener for ExtendedDevice and Item elements.
	 */
	private SingleDialog singleDialog; 
	/**
	 * Event stream created in startShow or taken over in resumeShow. pause keeps it for reuse;
	 * stop ends it and drops the reference.
	 */
	private Stream mMessageStream;
	/**
	 * Audio talk transfer created in startShow. Its running state restores the audioTalk button
	 * after rotation through DetailView.ToolSettings.
	 */
	private Transfer mTransfer;
	/**
	 * Product type read once in initVideoModeDetailViewContent. Nearly every branch that builds
	 * URLs, chooses credentials or fills the toolbar depends on it.
	 */
	private ProductInfo.ServerType mServerType;
	/**
	 * PTZ mode panel. Its item positions 0, 1 and 2 mean close, digital and optical in
	 * onItemClick.
	 */
	private QuickAction mPTZPanel;
	/**
	 * The three list dialogs share dialogListener and are told apart by the PanelId ordinal that
	 * initShow gives each one.
	 */
	private ListDialog mPresentPointDialog;
	private ListDialog mPresetTourDialog; 
	private ListDialog mStreamDialog;
	private DateTimePickerDialog mDateTimePickerDialog;
	private	AddBookmarkDialog mBookmarkDialog;
	private BookmarkListener mBookmarkListener;
	/**
	 * Runs the patrol-list request started in startShow. Both pause and stop stop it.
	 */
	private XmlHandler mXmlHandler;
	/**
	 * Error dialog. pause stores its last message in the intent so resumeShow can show it again.
	 */
	private SingleDialog  mErrorDialog;
	/**
	 * Event filter dialog whose concrete class follows the ExtendedDevice or Item type. It stays
	 * null for Device and POS elements.
	 */
	private FilterDialog_new mEventFilterDialog2;
	/**
	 * Always built as a TimeTrackFilterDialog. MyHandler relies on this when it casts the field
	 * for UPDATE_TIME_TRACK_FILTER.
	 */
	private FilterDialog_new mTimeTrackFilterDialog;
	/**
	 * On/off state per output port index. It is taken from the device in setParameter, toggled in
	 * onItemClick and written back to the device by pause and stop.
	 */
	private boolean[] mIsDigitalOutputOn;
	/**
	 * Created in initVideoModeDetailViewContent. A Handler built without a Looper argument is
	 * bound to the calling thread's looper, so every ControlStatus message is handled on that
	 * thread.
	 */
	private MyHandler myHandler;
	/**
	 * True only when the element is a DI or DO Item. It decides whether the DIO header views are
	 * looked up and whether DIO events are listened for.
	 */
	private boolean mIsNetworkDIOSubItem;
	/**
	 * Mode of the last startShow or resumeShow call. MyHandler and bookmark read it to decide
	 * playback-only behavior.
	 */
	private DetailView.Mode mCurrentMode;
	/**
	 * httpPutTool and httpGetTool are created on first use and reused for every later command.
	 */
	private HttpPutTool httpPutTool;

	private HttpGetTool httpGetTool;

	// Handles selections in the preset point, preset tour and stream dialogs
	private AdapterView.OnItemClickListener dialogListener = new AdapterView.OnItemClickListener()
	{
		// Each branch builds a device command URL and picks credentials by server type. Most types
		// use the site login, ERCServer and Cloud use the device's own account, and CMS uses the
		// linked Source's account. The id argument is compared with the PanelId ordinals that
		// initShow assigns to the three dialogs.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// position indexes getPTZPresets directly. This works because setParameter fills
			// mPresentPointDialog from that same list, in the same order.
			if(id == ToolbarPanel.PanelId.PresetPoint.ordinal())
			{
				String url;
				String ID;
				String pwd;
				// Cam sites are addressed at the site login host and port, so the preset id alone
				// selects the preset.
				if(mServerType == ProductInfo.ServerType.Cam)
				{
					url = UrlManager.getInstance().getCamPresetGoUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(mDevice.getPTZPresets().get(position).id));
					ID = DataManager.getInstance().getSitesListData().LoginAccount;
					pwd = DataManager.getInstance().getSitesListData().LoginPassword;
				}
				else if(mServerType == ProductInfo.ServerType.ZNR)
				{
					// ZNR needs both the device id and the preset id in the URL, and receives the
					// command as PUT below.
					url = UrlManager.getInstance().getZNRGotoPatrolsUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, mDevice.getId(), String.valueOf(mDevice.getPTZPresets().get(position).id));
					ID = DataManager.getInstance().getSitesListData().LoginAccount;
					pwd = DataManager.getInstance().getSitesListData().LoginPassword;
				}
				else if(mServerType == ProductInfo.ServerType.VideoServer)
				{
					// Video servers address the preset through DataManager's selected channel
					// instead of a device id.
					url = UrlManager.getInstance().getVSPresetGOUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(mDevice.getPTZPresets().get(position).id));
					ID = DataManager.getInstance().getSitesListData().LoginAccount;
					pwd = DataManager.getInstance().getSitesListData().LoginPassword;
				}
				else if(mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud)
				{
					// A device with no channel is addressed as a single camera. One with a channel
					// uses the video-server URL for that channel, on the device's own IP and HTTP
					// port.
					if(mDevice.getChannel() == null)
						url = UrlManager.getInstance().getCamPresetGoUrl(mDevice.getIP(), mDevice.getHTTPPort(), String.valueOf(mDevice.getPTZPresets().get(position).id));
					else
						url = UrlManager.getInstance().getVSPresetGOUrl(mDevice.getIP(), mDevice.getHTTPPort(), mDevice.getChannel(), String.valueOf(mDevice.getPTZPresets().get(position).id));
					ID = mDevice.getAccount();
					pwd = mDevice.getPassword();
				}
				else if(mServerType == ProductInfo.ServerType.CMS)
				{
					Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
					// ONVIF media is addressed by the preset token rather than the numeric id. A
					// first entry whose token is ONVIF-HOME goes to the home URL, and a Source
					// whose product id contains ENR gets the ENR variant.
					if(mDevice.getMediaType() != null && mDevice.getMediaType().contains("ONVIF"))
					{
						String token = mDevice.getPTZPresets().get(position).Token;
						if(position == 0 && token.equals("ONVIF-HOME"))
							url = UrlManager.getInstance().getONVIFPresetHomeUrl(source.getIP(), source.getHTTPPort(), mDevice.getDeviceId(), mDevice.getDefaultLive());
						else if(source.getProductId().toUpperCase().contains("ENR"))
							url = UrlManager.getInstance().getENRONVIFPresetUrl(source.getIP(), source.getHTTPPort(), mDevice.getId(), String.valueOf(mDevice.getPTZPresets().get(position).id), token);
						else
							url = UrlManager.getInstance().getONVIFPresetUrl(source.getIP(), source.getHTTPPort(), mDevice.getDeviceId(), token, mDevice.getDefaultLive());
					}
					else
						url = UrlManager.getInstance().getPresetUrl(source.getIP(), source.getHTTPPort(), mDevice.getDeviceId(), String.valueOf(mDevice.getPTZPresets().get(position).id));
					ID = source.getAccount();
					pwd = source.getPassword();
				}
				else
				{
					// The remaining server types repeat the CMS logic against the site login. Here
					// ENR is recognised by server type instead of by the Source product id.
					if(mDevice.getMediaType() != null && mDevice.getMediaType().contains("ONVIF"))
					{
						String token = mDevice.getPTZPresets().get(position).Token;
						if(position == 0 && token.equals("ONVIF-HOME"))
							url = UrlManager.getInstance().getONVIFPresetHomeUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, mDevice.getId(), mDevice.getDefaultLive());
						else if(mServerType == ProductInfo.ServerType.ENR)
							url = UrlManager.getInstance().getENRONVIFPresetUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, mDevice.getId(), String.valueOf(mDevice.getPTZPresets().get(position).id), token);
						else
							url = UrlManager.getInstance().getONVIFPresetUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, mDevice.getId(), token, mDevice.getDefaultLive());
					}
					else
						url = UrlManager.getInstance().getPresetUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, mDevice.getId(), String.valueOf(mDevice.getPTZPresets().get(position).id));
					ID = DataManager.getInstance().getSitesListData().LoginAccount;
					pwd = DataManager.getInstance().getSitesListData().LoginPassword;
				}
				System.out.println(url);
				// ZNR servers receive preset and tour commands as HTTP PUT; every other type uses
				// GET.
				if(mServerType == ProductInfo.ServerType.ZNR)
					executeHttpPut(url, ID, pwd);
				else
					executeHttpGet(url, ID, pwd);
			}
			else if(id == ToolbarPanel.PanelId.PresetTour.ordinal())
			{
				// Position 0 in the tour list means no tour; any other position starts the tour at
				// that index.
				String url;
				String ID;
				String pwd;
				if(mServerType == ProductInfo.ServerType.Cam)
				{
					// Example: position 2 whose tour id is 5 sends the state TOUR5, while position
					// 0 sends DISABLE.
					String tour = position != 0 ? "TOUR" + mDevice.getPresetTours().get(position).id : "DISABLE";
					url = UrlManager.getInstance().getCamPresetTourState(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, tour);
					ID = DataManager.getInstance().getSitesListData().LoginAccount;
					pwd = DataManager.getInstance().getSitesListData().LoginPassword;
				}
				else if(mServerType == ProductInfo.ServerType.ZNR)
				{
					// ZNR passes the id of the tour at the chosen position even for position 0,
					// with the action Stop instead of Start.
					String action = position == 0 ? "Stop" : "Start";
					url = UrlManager.getInstance().getZNRPatrolsUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, mDevice.getId(), mDevice.getPresetTours().get(position).id, action);
					ID = DataManager.getInstance().getSitesListData().LoginAccount;
					pwd = DataManager.getInstance().getSitesListData().LoginPassword;
				}
				else if(mServerType == ProductInfo.ServerType.VideoServer)
				{
					String tour = position != 0 ? "TOUR" + mDevice.getPresetTours().get(position).id : "DISABLE";
					url = UrlManager.getInstance().getVSPresetTourState(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), tour);
					ID = DataManager.getInstance().getSitesListData().LoginAccount;
					pwd = DataManager.getInstance().getSitesListData().LoginPassword;
				}
				else if(mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud)
				{
					String tour = position != 0 ? "TOUR" + mDevice.getPresetTours().get(position).id : "DISABLE";
					if(mDevice.getChannel() == null)
						url = UrlManager.getInstance().getCamPresetTourState(mDevice.getIP(), mDevice.getHTTPPort(), tour);
					else
						url = UrlManager.getInstance().getVSPresetTourState(mDevice.getIP(), mDevice.getHTTPPort(), mDevice.getChannel(), tour);
					ID = mDevice.getAccount();
					pwd = mDevice.getPassword();
				}
				else if(mServerType == ProductInfo.ServerType.CMS)
				{
					Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
					ID = source.getAccount();
					pwd = source.getPassword();
					// The stop URL is the default. For a real tour it is sent first and then
					// replaced by the start URL, so two requests go out in that order.
					url = UrlManager.getInstance().getStopPresetTourUrl(source.getIP(), source.getHTTPPort(), mDevice.getDeviceId());
					if(position != 0)
					{
						executeHttpGet(url, ID, pwd); //stop the running tour first
						url = UrlManager.getInstance().getPresetTourUrl(source.getIP(), source.getHTTPPort(), mDevice.getDeviceId(), mDevice.getPresetTours().get(position).id);
					}
				}
				else
				{
					// As for CMS, the stop URL is prepared with the site login and replaced by a
					// start URL for any position other than 0.
					ID = DataManager.getInstance().getSitesListData().LoginAccount;
					pwd = DataManager.getInstance().getSitesListData().LoginPassword;
					url = UrlManager.getInstance().getStopPresetTourUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, mDevice.getId());
					if(position != 0)
					{
						executeHttpGet(url, ID, pwd); //stop the running tour first
						url = UrlManager.getInstance().getPresetTourUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, mDevice.getId(), mDevice.getPresetTours().get(position).id);
					}
				}
				// Tour commands follow the same rule as presets: PUT for ZNR, GET otherwise.
				if(mServerType == ProductInfo.ServerType.ZNR)
					executeHttpPut(url, ID, pwd);
				else
					executeHttpGet(url, ID, pwd);

				// Storing the position on the device lets setParameter restore the selection and
				// the activated state of presetTour after the view is rebuilt.
				mDevice.setPresetTourPosition(position);
				if(mDevice.getPresetTourPosition() != 0 )
					presetTour.setActivated(true);
				else presetTour.setActivated(false);
			}
			else if(id == ToolbarPanel.PanelId.Stream.ordinal())
			{
				// ONVIF streams on non-ZNR servers are identified by profile token. All other
				// cases use the stream number as a 1-based string.
				if(mDevice.getMediaType() != null && mDevice.getMediaType().contains("ONVIF") && mServerType != ProductInfo.ServerType.ZNR)
				{
					String token = mDevice.getProfiles().get(position).Token;
					// The stream restarts only when the chosen id differs from the stream_switcher
					// tag, which holds the current id. Reselecting the same entry does nothing.
					if(!((String) stream_switcher.getTag()).equals(token))
					{
						stream_switcher.setTag(token);
						// The choice is saved in the per-channel setting list under listIndexkey,
						// or under the element id when there is no key. setParameter reads it back
						// to choose the starting stream.
						if(listIndexkey != null)
							DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(listIndexkey, token);
						else
							DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(mElement.getId(), token);
						// The current live stream is stopped before the new profile is started.
						monitorF.stop();
						monitorF.startShow(token);
					}
				}
				else
				{
					int [] resID = mServerType == ProductInfo.ServerType.ZNR && mDevice.getMediaType().contains("ONVIF") ? new int[]{R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,R.drawable.onvif_media_enable_2x,R.drawable.onvif_media_enable_2x}
					: new int []{R.drawable.media_icon_enable2x, R.drawable.media2_icon_enable2x,R.drawable.media3_icon_enable_2x ,R.drawable.media4_icon_enable_2x,R.drawable.media5_icon_enable_2x,R.drawable.media6_icon_enable_2x};
					// Only the loop pass equal to position acts, so at most six plain streams can
					// be chosen. Example: position 1 gives stream id 2 and icon resID[1].
					for(int i = 0; i < 6; i++)
					{
						if(i == position)
						{
							String streamId = String.valueOf(position + 1);
							if(!((String) stream_switcher.getTag()).equals(streamId))
							{
								stream_switcher.setTag(streamId);
								if(listIndexkey != null)
									DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(listIndexkey, streamId);
								else
									DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().put(mElement.getId(), streamId);

								// In playback on Cam, VideoServer, ERCServer or Cloud, the new
								// stream plays from the current playback time. In every other case
								// the live stream is restarted.
								if(mCurrentMode == DetailView.Mode.Playback && (mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer || mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud))
								{
									monitorF.stopPlayback();
									monitorF.startPlayback(playbackTool.getCurrentTime(), (String) stream_switcher.getTag(), DetailViewContent.PlaybackSource.Origin);
								}
								else
								{
									monitorF.stop();
									monitorF.startShow(streamId);
								}
								// The switcher icon shows the number of the selected stream, or
								// the ONVIF icon on ZNR ONVIF devices.
								stream_switcher.setBackgroundResource(resID[i]);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Reuses the fragment registered under tag when one exists, otherwise creates and initialises
	 * a new one. Either way, the layout id is written into its arguments before the transaction is
	 * committed.
	 */
	public static VideoModeDetailViewContent newInstance(Context context,int layoutId, 
			FragmentManager fragmentManager, int contentId, String tag) {
		VideoModeDetailViewContent fragment = (VideoModeDetailViewContent) fragmentManager.findFragmentByTag(tag);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();	
		// An existing fragment keeps its Bundle; only layoutId is overwritten so onCreateView
		// inflates the requested layout.
		Bundle args = (fragment == null) ? new Bundle() : fragment.getArguments();
		args.putInt("layoutId", layoutId);

		// A new fragment gets its context, handler and server type through
		// initVideoModeDetailViewContent before it is added under contentId.
		if (fragment == null) {
			fragment = new VideoModeDetailViewContent();
			fragment.initVideoModeDetailViewContent(context,layoutId);
			fragment.setArguments(args);
			fragmentTransaction.add(contentId,fragment, fragment.getTag());

		} else {
			// Detaching and reattaching an existing fragment makes the FragmentManager destroy and
			// recreate its view, which runs onCreateView again with the new layout.
			if (!fragment.isDetached())
				fragmentTransaction.detach(fragment);
			fragmentTransaction.attach(fragment);
		}
		// commitAllowingStateLoss lets the commit go through even after the activity state was
		// saved. executePendingTransactions then applies it before the fragment is returned to the
		// caller.
		fragmentTransaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();//this method will be call Immediately
		return fragment;
	}

	/**
	 * Inflates the layout from the arguments and hands it to setContent. After recreation it
	 * checks the activity's FragmentManager for filter or bookmark dialogs still open. It copies
	 * their state into DataManager, dismisses them and sets flags that setParameter uses to reopen
	 * them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The view is inflated without attaching it to container, because the FragmentManager
		// attaches the returned view itself.
		ViewGroup v = (ViewGroup) inflater.inflate(args.getInt("layoutId"), container, false);
		setContent(mContext,args.getInt("layoutId"),v);

		if(savedInstanceState != null )
		{

			FragmentFilterDialog mFragmentFilterDialog = null;
			mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track));
			if(mFragmentFilterDialog!=null) //store Timetrack Filter dialog setting
			{
				mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track));
				// Flag order is motion, DI, sound, auto track, bookmark. TimeTrackFilterListener2
				// reads the pad dialog in the same order, and timeTrackFilter consumes the saved
				// array once.
				boolean [] mTimetrackFilter = new boolean [5];
				mTimetrackFilter[0] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.motion_check)).isChecked();
				mTimetrackFilter[1] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.di_check)).isChecked();
				mTimetrackFilter[2] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.sound_check)).isChecked();
				mTimetrackFilter[3] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.auto_track_check)).isChecked(); 
				mTimetrackFilter[4] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.bookmark_check)).isChecked(); 
				DataManager.getInstance().setTimetrackFilter(mTimetrackFilter);
				mFragmentFilterDialog.dismiss();

				// setParameter sees IsFilterOPEN and the filter type, and reopens the time track
				// dialog once the new view is set up.
				DataManager.getInstance().setIsFilterOPEN(true); //need to reopen timetrack dialog
				DataManager.getInstance().setFilterType(getResources().getString(R.string.filter_time_track));
			}
			mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.setBookmark_title));
			if(mFragmentFilterDialog!=null) //store bookmark add dialog setting
			{
				View v2 =  mFragmentFilterDialog.getContentLayout();
				// The bookmark name and description are saved, with empty text stored as an empty
				// string. When no bookmark dialog is open, the saved bookmark data is cleared so
				// stale text is not reused.
				if(((EditText) v2.findViewById(R.id.description_edit)).getText().toString().length() > 0)
					DataManager.getInstance().putBookMarkData("Description",((EditText) v2.findViewById(R.id.description_edit)).getText().toString());
				else
					DataManager.getInstance().putBookMarkData("Description", "");
				if(((ClearableEditText) v2.findViewById(R.id.name_edit)).getText().toString().length() > 0)
					DataManager.getInstance().putBookMarkData("Name",((ClearableEditText) v2.findViewById(R.id.name_edit)).getText().toString());
				else
					DataManager.getInstance().putBookMarkData("Name", "");
				// The old dialog is dismissed once its text is held in DataManager.
				mFragmentFilterDialog.dismiss();
			}
			else  DataManager.getInstance().clearnBookMarkData();

			mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
			if(mFragmentFilterDialog!=null) 
				if(mFragmentFilterDialog.getVcontext().findViewById(R.id.allowed_check)!= null)
				{
					boolean [] events = new boolean [15];
					events[0] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.allowed_check)).isChecked();
					events[1] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_check)).isChecked();
					events[2] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.not_forund_check)).isChecked();
					events[3] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.unknown_check)).isChecked();
					events[4] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.expiration_check)).isChecked();
					events[5] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_time_zone_check)).isChecked();
					events[6] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.egress_check)).isChecked();
					events[7] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.duress_check)).isChecked();
					events[8] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.alarm_check)).isChecked();
					events[9] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.arm_check)).isChecked();
					events[10] =  ((CheckBox) mFragmentFilterDialog .getVcontext().findViewById(R.id.disarm_check)).isChecked();
					events[11] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_loss_check)).isChecked(); 
					events[12] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_recovery_check)).isChecked();
					events[13] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_loss_check)).isChecked();
					events[14] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_recovery_check)).isChecked();

					DataManager.getInstance().setExtendedFilterData(events);
					mFragmentFilterDialog.dismiss();

					DataManager.getInstance().setIsFilterOPEN(true); //need to reopen filter dialog
					DataManager.getInstance().setFilterType(getResources().getString(R.string.filter));
				}//Access System
				else if(mFragmentFilterDialog.getVcontext().findViewById(R.id.digital_on_check)!= null)
				{
					boolean [] events = new boolean [2];
					events[0] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.digital_on_check)).isChecked();
					events[1] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.digital_off_check)).isChecked();
					mFragmentFilterDialog.dismiss();
					DataManager.getInstance().setExtendedFilterData(events);
					DataManager.getInstance().setIsFilterOPEN(true);
					// The literal DIO is matched again in setParameter to decide that the event
					// filter, not the time track filter, must be reopened.
					DataManager.getInstance().setFilterType("DIO");
				} //Network DIO System

		}  //store open dialog settings when the fragment is recreated
		return v;
	}

	/**
	 * Must run before the view is created, because onCreateView passes mContext to setContent.
	 * newInstance calls it only for a newly built fragment.
	 */
	public void initVideoModeDetailViewContent(Context context,int layoutID)
	{
		mContext = context;
		mLayoutID = layoutID;
		myHandler = new MyHandler();
		mXmlHandler = new XmlHandler();
		// Patrol-list results come back to this instance through onFinished.
		mXmlHandler.setListener(this);

		mServerType = DataManager.getInstance().getProductInfo().getProduct();
		// Two separate dialogs: mErrorDialog for login and audio errors, and singleDialog handed
		// to the click listener.
		mErrorDialog = new SingleDialog(context);
		singleDialog = new SingleDialog(context);

	}

	/**
	 * Resolves mDevice and the DIO flag before initShow, which reads both to pick the monitor and
	 * look up views. initShow must also run before initView(mode), which uses the monitor and
	 * ptz_speed it creates. An ExtendedDevice, Item or POS element needs at least one linked
	 * device.
	 */
	@Override
	public void initView(Element element,DetailView.Mode mode) {

		mElement = element;
		if (element.getStructType() == Element.StructType.ExtendedDevice)
			mDevice =  DataManager.getInstance().getDevice(((ExtendedDevice) element).getLinkedDevices().get(0).id);
		else if (element.getStructType() == Element.StructType.Item)
			mDevice =  DataManager.getInstance().getDevice(((Item) element).getLinkedDevices().get(0).id);
		else if (element.getStructType() == Element.StructType.POS)
			mDevice =  DataManager.getInstance().getDevice(((POS) element).getLinkedDevices().get(0).id);
		else  mDevice = (Device) element;

		// Only DI and DO items count as network DIO sub items; other items and all non-Item
		// elements clear the flag.
		if(element.getStructType() == Element.StructType.Item ) 
		{
			Item item = (Item)element;
			if(item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
				mIsNetworkDIOSubItem = true;
			else mIsNetworkDIOSubItem = false;
		}//find out if it is network dio or its sub items.
		else mIsNetworkDIOSubItem = false;

		initShow();
		initView(mode);
		
		// Cloud hides the playback speed button here; MyHandler shows it again on SUCCESS in
		// playback mode.
		if(mServerType == ProductInfo.ServerType.Cloud)
		{
			playbackSpeed.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the header title from the element and server type. It then sets live or playback
	 * visibility for the DIO frame, playback speed and record light, and initialises the monitor
	 * with ptzHandler.
	 */
	@Override
	public void initView(DetailView.Mode mode) {

		String name = "";
		// For a plain Device, Cam and VideoServer sites show the site name. Other servers show the
		// device id and name, prefixed by the source id and name when the device belongs to a
		// Source.
		if(mElement.getStructType() == Element.StructType.Device)
		{
			if(mServerType == ProductInfo.ServerType.Cam)
				name = DataManager.getInstance().getSitesListData().name;
			else if(mServerType == ProductInfo.ServerType.VideoServer)
				name = DataManager.getInstance().getSitesListData().name;
			else
			{
				if (mDevice.getSourceId() != null)
				{
					Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
					name = mDevice.getSourceId() +
							" " +source.getName() + " " +
							mDevice.getDeviceId() + " " +
							mDevice.getName();
				}
				else
				{
					name = mDevice.getId() +" "+  mDevice.getName();
				}
			}

		}
		else if (mElement.getStructType() == Element.StructType.ExtendedDevice)
		{
			// Only the ExtendedDevice branch records the mode here; other element types get
			// mCurrentMode from startShow or resumeShow.
			mCurrentMode = mode;
			ExtendedDevice device = (ExtendedDevice) mElement;
			if (mServerType != ProductInfo.ServerType.CMS)
				name =  device.getId() + 
				" " + device.getName();
			else
			{
				Source source = DataManager.getInstance().getSource(device.getSourceId());
				name =  source.getId() +
						" "+ source.getName()+" " +
						device.getDeviceId() + " " +
						device.getName();
			}
		}
		else if (mElement.getStructType() == Element.StructType.Item)
		{
			// Example for a CMS Item: the source id, source name, parent's device id, parent's
			// name and item name joined by spaces, such as 3 Main 12 Lobby Reader1.
			Item item = (Item) mElement;
			ExtendedDevice extend = item.getParent();
			if (mServerType != ProductInfo.ServerType.CMS)
				name = extend.getId() +
				" " + extend.getName() +" " +
				item.getName();
			else
			{
				Source source = DataManager.getInstance().getSource(extend.getSourceId());
				name = source.getId() +
						" "+ source.getName()+" " +
						extend.getDeviceId() + " " +
						extend.getName() +" " +
						item.getName();

			}
		}
		else if (mElement.getStructType() == Element.StructType.POS)
		{
			POS pos = (POS)mElement;
			if (mServerType != ProductInfo.ServerType.CMS)
				name =  pos.getId() + 
				" " + pos.getName();
			else
			{
				Source source = DataManager.getInstance().getSource(pos.getSourceId());
				name =  source.getId() +
						" "+ source.getName()+" " +
						pos.getDeviceId() + " " +
						pos.getName();
			}
		}

		title.setText(name);
		JUtil.setTextEllipsizeToEnd(title);
		ptz_speed.setVisibility(View.GONE);

		// In live mode the DIO header is shown for a DI or DO item whose parent grants live view,
		// and playback speed stays hidden.
		if(mode == DetailView.Mode.Live)
		{
			if(mIsNetworkDIOSubItem && ((Item) mElement).getParent().getExtendedDevicePermission().Live)
			{
				dio_frame.setVisibility(View.VISIBLE);
				dio_text.setText(mElement.getName());
			}
			playbackSpeed.setVisibility(View.GONE);

			// monitor takes precedence when it is set; otherwise monitorF is used. The last
			// argument is false in live mode and true in playback.
			if(monitor != null)
				monitor.initView(mElement,ptzHandler,false);
			else if(monitorF != null)
				monitorF.initView(mElement,ptzHandler,false);

			// The record light appears only when both live view and manual-record permission are
			// granted, and its color follows mDevice.isRecord.
			if(mDevice.getDevicePermission().getLive())
			{
				if(mDevice.getDevicePermission().getLiveManaulRecord())
				{
					manual_record_warning.setVisibility(View.VISIBLE);
					if(mDevice.isRecord())
						manual_record_warning.setBackgroundResource(R.drawable.header_red_light_2x);
					else
						manual_record_warning.setBackgroundResource(R.drawable.header_gray_light_2x);
				}
				else manual_record_warning.setVisibility(View.GONE);
			}

		}//Live mode
		else
		{
			if(monitor != null)
				monitor.initView(mElement,ptzHandler,true);
			else if(monitorF != null)
				monitorF.initView(mElement,ptzHandler,true);
			playbackSpeed.setVisibility(View.GONE);

			manual_record_warning.setVisibility(View.GONE);
			// dio_frame is null unless the element is a network DIO sub item.
			if(dio_frame!=null)
				dio_frame.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses the monitor class from the element type and looks up the header views. It creates
	 * every panel and dialog and registers this instance as their listener. Finally it wires the
	 * monitor to playbackTool and to the connection and UI-lock callbacks.
	 */
	@Override
	protected void initShow() {
		super.initShow();

		// Devices, network DIO extended devices and DI or DO items use CameraMonitorFragment.
		// Doors and readers use AccessOSDMonitor, parking stations use ParkOSDMonitor, and POS
		// uses POSOSDMonitor. An extended device of any other type leaves monitorF unchanged.
		if(mElement.getStructType() == Element.StructType.Device)
			monitorF = new CameraMonitorFragment(contentView.findViewById(R.id.monitor));
		else if(mElement.getStructType() == Element.StructType.ExtendedDevice)
		{
			ExtendedDevice device = new ExtendedDevice();
			device = (ExtendedDevice) mElement;
			if(device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO)
				monitorF = new CameraMonitorFragment(contentView.findViewById(R.id.monitor));
			else if(device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
				monitorF = new AccessOSDMonitor(contentView.findViewById(R.id.monitor));
		}
		else if(mElement.getStructType() == Element.StructType.Item)
		{
			Item item = (Item) mElement;
			if(item.getItemType() == Item.ItemType.Station)
				monitorF = new ParkOSDMonitor(contentView.findViewById(R.id.monitor));
			else if(item.getItemType() == Item.ItemType.Reader)
				monitorF = new AccessOSDMonitor(contentView.findViewById(R.id.monitor));
			else if(item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
				monitorF = new CameraMonitorFragment(contentView.findViewById(R.id.monitor));
		}
		else if(mElement.getStructType() == Element.StructType.POS)
			monitorF = new POSOSDMonitor(contentView.findViewById(R.id.monitor));

		// Header views are looked up from contentView after the monitor is created.
		manual_record_warning = (ImageView) contentView.findViewById(R.id.manual_record_warning);
		mCameraTitleFrame = (RelativeLayout) contentView.findViewById(R.id.camera_title_frame);
		ptz_speed = (ImageView) contentView.findViewById(R.id.ptz_speed);
		if(mIsNetworkDIOSubItem)
		{
			dio_frame = (LinearLayout) contentView.findViewById(R.id.dio_frame);
			dio_icon = (ImageView) contentView.findViewById(R.id.dio_icon);
			dio_text = (TextView) contentView.findViewById(R.id.dio_text);
		}

		// All three list dialogs report to dialogListener; the ids set below let it tell them
		// apart.
		mPresentPointDialog = new ListDialog(mContext, dialogListener, null);
		mPresetTourDialog = new ListDialog(mContext, dialogListener, null);
		mStreamDialog = new ListDialog(mContext, dialogListener, null);
		mPTZPanel = new QuickAction(mContext, QuickAction.NORMAL_ICON);
		mTimeTrackScalePanel = new QuickAction(mContext, QuickAction.NORMAL_ICON);
		mPlaybackSpeedPanel = new QuickAction(mContext, QuickAction.SMALL_ICON);
		mPTZSpeedPanel = new QuickAction(mContext, QuickAction.SMALL_ICON);
		mDOPanel = new QuickAction(mContext, QuickAction.NORMAL_ICON);
		// ptzHandler wraps monitorF, so it must be built after monitorF is chosen above.
		ptzHandler = new PTZHandler(mContext, monitorF);
		mDateTimePickerDialog = new DateTimePickerDialog(mContext);

		mPresentPointDialog.setId(ToolbarPanel.PanelId.PresetPoint.ordinal());
		mPresetTourDialog.setId(ToolbarPanel.PanelId.PresetTour.ordinal());
		mStreamDialog.setId(ToolbarPanel.PanelId.Stream.ordinal());
		// Each QuickAction reports clicks to onItemClick on this instance, identified by the
		// PanelId ordinal set next to it.
		mPTZPanel.setOnActionItemClickListener(this);
		mPTZPanel.setId(ToolbarPanel.PanelId.PTZ.ordinal());
		mPlaybackSpeedPanel.setOnActionItemClickListener(this);
		mPlaybackSpeedPanel.setId(ToolbarPanel.PanelId.PlaybackSpeed.ordinal());
		mPTZSpeedPanel.setOnActionItemClickListener(this);
		mPTZSpeedPanel.setId(ToolbarPanel.PanelId.PTZSpeed.ordinal());
		mTimeTrackScalePanel.setOnActionItemClickListener(this);
		mTimeTrackScalePanel.setId(ToolbarPanel.PanelId.TimeTrackScale.ordinal());

		mBookmarkListener = new BookmarkListener(mContext);
		mBookmarkDialog = new AddBookmarkDialog(mContext, mBookmarkListener);
		mTimeTrackFilterDialog = new TimeTrackFilterDialog(mContext, new TimeTrackFilterListener2());

		// Network DIO and door devices get dialogs that report to FilterListener2; parking devices
		// get one that reports to EventFilterListener. Doors and sub-item lists get true when the
		// device has items, which lets the dialog offer per-item choices.
		if(mElement.getStructType() == Element.StructType.ExtendedDevice)
		{
			ExtendedDevice device = (ExtendedDevice) mElement;
			if(device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO)
				mEventFilterDialog2 = new NetworkDIOFilterDialog(mContext, new FilterListener2());
			else if(device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park)
				mEventFilterDialog2 = new CarParkFilterDialog(mContext, new EventFilterListener());
			else if(device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
			{
				if(device.getItems().size() > 0)
					mEventFilterDialog2 = new AccessFilterDialog(mContext, new FilterListener2(), true);
				else
					mEventFilterDialog2 = new AccessFilterDialog(mContext, new FilterListener2(), false);
			}

			if(device.getItems().size() > 0)
				mEventFilterDialog2.setSubItems(device.getItems(), true);
			else
				mEventFilterDialog2.setSubItems(device.getItems(), false);
		}
		else if(mElement.getStructType() == Element.StructType.Item)
		{
			// For an Item, the sub-item list comes from its parent device, for both the event
			// dialog and the time track dialog.
			Item item = (Item) mElement;
			if(item.getItemType() == Item.ItemType.DI || item.getItemType() == Item.ItemType.DO)
				mEventFilterDialog2 = new NetworkDIOFilterDialog(mContext, new FilterListener2());
			else if(item.getItemType() == Item.ItemType.Station)
				mEventFilterDialog2 = new CarParkFilterDialog(mContext, new EventFilterListener());
			else if(item.getItemType() == Item.ItemType.Reader)
				mEventFilterDialog2 = new AccessFilterDialog(mContext, new FilterListener2(), false);

			if(mEventFilterDialog2 != null)
				mEventFilterDialog2.setSubItems(((Item) mElement).getParent().getItems(), false);
			mTimeTrackFilterDialog.setSubItems(((Item) mElement).getParent().getItems(), false);
		}

		// When a pad-style filter fragment is already present under these tags, the phone-style
		// dialogs are refreshed with the current Filter so both hold the same settings.
		if((FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track)) != null)
		{
			if(mTimeTrackFilterDialog != null)
				mTimeTrackFilterDialog.setData(getFilter());
		}
		if((FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter)) != null)
		{
			if(mEventFilterDialog2 != null)
			{
				mEventFilterDialog2.setData(getFilter());
				if(mElement.getStructType() == Element.StructType.Item)
				{
					Item item = (Item) mElement;
					// An item counts as linked when per-item event filters exist; the dialog then
					// edits the entry for this item id.
					if(getFilter().getItemEventFilterEnable()!= null && getFilter().getItemEventFilterEnable().size()>0 )
						mEventFilterDialog2.isLinkedItem(true, item.getId());
					else
						mEventFilterDialog2.isLinkedItem(false, null);
				}
				else
					mEventFilterDialog2.isLinkedItem(false, null);
			}
		}

		mDOPanel.setOnActionItemClickListener(this);
		mDOPanel.setId(ToolbarPanel.PanelId.DO.ordinal());

		// One VideoModeOnClickListener handles every toolbar button. setParameter later gives it
		// the panels and views it drives.
		mOnClickListener = new VideoModeOnClickListener(this);
		playbackSpeed.setOnClickListener(mOnClickListener);
		ptz_speed.setOnClickListener(mOnClickListener);

		if(monitor != null)
		{
			monitor.setConnectStatusChangeListener(this);
			monitor.setPlaybackTool(playbackTool);
		}
		else if(monitorF != null)
		{
			monitorF.setConnectStatusChangeListener(this);
			monitorF.setOnHttpGetListener(OnHttpGetListener);
			monitorF.setPlaybackUILockListener(PlaybackUILockListener);
			monitorF.setPlaybackTool(playbackTool);
		}
		// Date and time changes from the picker are delivered to this instance.
		mDateTimePickerDialog.setOnDateTimeChangedListener(this);

		int animStyle;
		// Panels opened from the toolbar grow from the right in landscape and from the center in
		// portrait. Both speed panels always grow from the right.
		if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			animStyle = QuickAction.ANIM_GROW_FROM_RIGHT;
		else animStyle = QuickAction.ANIM_GROW_FROM_CENTER;
		mPTZPanel.setAnimStyle(animStyle);
		mTimeTrackScalePanel.setAnimStyle(animStyle);
		mDOPanel.setAnimStyle(animStyle);
		mPlaybackSpeedPanel.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
		mPTZSpeedPanel.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);

		if(mIsNetworkDIOSubItem && ((Item) mElement).getParent().getExtendedDevicePermission().Live)
		{
			// Only DO items make the frame clickable. Both tags start as false until an UPDATE_DIO
			// message reports the port state.
			if(((Item) mElement).getItemType() == Item.ItemType.DO)
			{
				dio_frame.setTag(false);
				dio_frame.setOnClickListener(mOnClickListener);
			}
			dio_frame.setVisibility(View.VISIBLE);
			dio_icon.setTag(false);
		}
	}

	@Override
	public View getContentView() {

		return contentView;
	}

	@Override
	public long getPlaybackCurrentTime() {
		return playbackTool.getCurrentTime();
	}

	/**
	 * Takes over a stream, event stream and transfer kept from a previous instance instead of
	 * opening new ones. It attaches this instance's listeners through fresh ListenerGroup objects.
	 */
	@Override
	public void resumeShow(DetailView.Mode mode, long startTime, Stream stream, Stream messageStream, Transfer transfer)
	{
		mCurrentMode = mode;
		if(mode == DetailView.Mode.Live)
		{
			// Live video resumes only with live permission, on the stream id held in the
			// stream_switcher tag.
			if(mDevice.getDevicePermission().getLive())
				monitorF.resumeShow((String) stream_switcher.getTag(), stream);

			if(messageStream != null)
			{
				mMessageStream = messageStream;
				// The manual record listener is always set. The other listener depends on the
				// element: DIO events for a DI or DO item, access events for a door or reader,
				// parking events for a station, and POS events for a POS element.
				ListenerGroup group = new ListenerGroup();
				group.ManualRecordListener = this;
				if(mIsNetworkDIOSubItem)
					group.NetworkDIOEventListener = this;
				else if(mElement.getStructType() == Element.StructType.ExtendedDevice)
				{
					ExtendedDevice device = new ExtendedDevice();
					device = (ExtendedDevice) mElement;
					if(device.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door)
						group.AccessListener = monitorF;
				}
				else if(mElement.getStructType() == Element.StructType.Item)
				{
					Item item = (Item) mElement;
					if(item.getItemType() == Item.ItemType.Station)
						group.CarParkListener = monitorF;
					else if(item.getItemType() == Item.ItemType.Reader)
						group.AccessListener = monitorF;
				}
				else if(mElement.getStructType() == Element.StructType.POS)
					group.POSListener = monitorF;
				messageStream.resume(group);
			}

			if(transfer != null)
			{
				mTransfer = transfer;
				ListenerGroup group = new ListenerGroup();
				group.TransferStatusListener = this;
				mTransfer.resumeTransfer(group);
			}
		}
		else if(mDevice.getDevicePermission().getPlayback())
		{
			if(monitor != null)
			{
				if(stream_switcher.getTag() == null)
					monitor.resumePlayback(startTime, stream, null);
				else monitor.resumePlayback(startTime, stream, (String) stream_switcher.getTag());
			}
			else if(monitorF != null)
			{
				if(stream_switcher.getTag() == null)
					monitorF.resumePlayback(startTime, stream, null);
				else monitorF.resumePlayback(startTime, stream, (String) stream_switcher.getTag());
			}
		}

		// Messages stored in the intent by pause are shown again here. A BookmarkErrorMessage of 0
		// means there is none.
		if(((Activity)mContext).getIntent().getIntExtra("BookmarkErrorMessage", 0) != 0)
			mBookmarkListener.showMessage(((Activity)mContext).getIntent().getIntExtra("BookmarkErrorMessage", 0));
		if(((Activity)mContext).getIntent().getStringExtra("ErrorMessage") != null)
			mErrorDialog.showMessage(R.string.loginFailErrorTitle, ((Activity)mContext).getIntent().getStringExtra("ErrorMessage"), null);
	}

	/**
	 * Rebuilds the toolbar for the given mode. It clears the panels, wires listeners, and shows or
	 * hides each tool by permission and server type. It fills the PTZ, speed, DO, stream and time
	 * scale choices and reopens any dialog recorded before recreation. toolSetting is null on a
	 * first show and carries the previous state after rotation.
	 */
	@Override
	public void setParameter(DetailView.ToolSettings toolSetting,DetailView.Mode mode,String streamId)  //change oriention 
	{

		// Clearing first keeps repeated calls, such as after rotation, from adding a second set of
		// items.
		mPTZPanel.removeAllActionItem();
		mPlaybackSpeedPanel.removeAllActionItem();
		mPTZSpeedPanel.removeAllActionItem();
		mTimeTrackScalePanel.removeAllActionItem();
		mDOPanel.removeAllActionItem();

		toolBar.setOnStatusChangeListener(this);
		ptz.setOnClickListener(mOnClickListener);
		presentPoint.setOnClickListener(mOnClickListener);
		presetTour.setOnClickListener(mOnClickListener);
		snapshot.setOnClickListener(mOnClickListener);
		manualRecord.setOnClickListener(mOnClickListener);
		DO.setOnClickListener(mOnClickListener);
		stream_switcher.setOnClickListener(mOnClickListener);
		digitalPtz.setOnClickListener(mOnClickListener);
		dateTimePicker.setOnClickListener(mOnClickListener);
		timeTrackScale.setOnClickListener(mOnClickListener);
		audioTalk.setOnClickListener(mOnClickListener);
		mCameraTitleFrame.setOnTouchListener(ptzHandler);
		subItem.setOnClickListener(mOnClickListener);
		goToCurrent.setOnClickListener(mOnClickListener);

		// Touching the area outside the popups calls onTouch, which closes them.
		popWindowOutsidView.setOnTouchListener(this);

		// Live mode hides every playback-only tool first.
		if(mode == DetailView.Mode.Live)
		{
			playbackTool.setVisibility(View.GONE);
			digitalPtz.setVisibility(View.GONE);
			dateTimePicker.setVisibility(View.GONE);
			timeTrackScale.setVisibility(View.GONE);
			subItem.setVisibility(View.GONE);
			playbackSourceSwitch.setVisibility(View.GONE);
			goToCurrent.setVisibility(View.GONE);

			// Live tools require live permission. On ERCServer and Cloud the device must also
			// report ready; other server types do not check readiness.
			if(mDevice.getDevicePermission().getLive() &&( mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud) && mDevice.isDeviceReady()	|| (mDevice.getDevicePermission().getLive()  && mServerType != ProductInfo.ServerType.ERCServer && mServerType != ProductInfo.ServerType.Cloud ))
			{
				// PTZ, preset and snapshot tools are hidden when the device's mobile UUID equals
				// the UUID held by DataManager.
				if(!mDevice.getMoblieUUID().equals(DataManager.getInstance().getUUID()))
				{
					boolean isPtzEnable = mDevice.isPTZEnable();

					// Three columns fit close, digital and optical; without PTZ hardware only
					// close and digital are added.
					if( isPtzEnable )
						mPTZPanel.setColumn(3);
					else mPTZPanel.setColumn(2);
					ptz.setVisibility(View.VISIBLE);
					ptz.setEnabled(true);

					// Item ids 0, 1 and 2 match the positions that onItemClick handles for the PTZ
					// panel.
					ActionItem mPTZ_Close = new ActionItem(0,R.drawable.close_ptz_selector,R.drawable.icon_bg_2x);
					mPTZ_Close.setSticky(false);
					mPTZPanel.addActionItem(mPTZ_Close);

					PTZHandler.PTZOption saveOption = PTZHandler.PTZOption.None;
					int speedIndex = mDevice.getDefaultSpeedIndex();

					// A saved PTZ mode is restored only when toolSetting comes from a different
					// orientation, so a same-orientation rebuild starts with no PTZ active.
					if(toolSetting!= null  && toolSetting.orientation != mContext.getResources().getConfiguration().orientation)
						saveOption = toolSetting.ptzOption;

					if(saveOption == PTZHandler.PTZOption.None)
						ptz.setActivated(false);
					else  ptz.setActivated(true);
					// The digital PTZ entry is enabled on every device, with or without PTZ
					// hardware.
					ActionItem mDigitalPTZ = new ActionItem(1,R.drawable.toolbar_digital_ptz_background,R.drawable.icon_bg_2x);
					mPTZPanel.addActionItem(mDigitalPTZ);
					mPTZPanel.setActionItemIconEnabled(1, true);

					if(saveOption == PTZHandler.PTZOption.Digital)
					{
						mPTZPanel.setActionItemIconActive(1, true);
						ptzHandler.startPTZDigital();
					}
					else  mPTZPanel.setActionItemIconActive(1, false);

					if(isPtzEnable)
					{
						// Ten speed levels. The device's default speed index gets the focus icon
						// and sets the ptz_speed image, and the tenth item gets the closing
						// background. An index outside 0 to 9 leaves every item unfocused.
						int [] enable = new int[]{R.drawable.speed_x1_enable_2x,R.drawable.speed_x2_enable_2x,R.drawable.speed_x3_enable_2x,R.drawable.speed_x4_enable_2x,R.drawable.speed_x5_enable_2x,R.drawable.speed_x6_enable_2x,R.drawable.speed_x7_enable_2x,R.drawable.speed_x8_enable_2x,R.drawable.speed_x9_enable_2x,R.drawable.speed_x10_enable_2x};
						int [] focus = new int[]{R.drawable.speed_x1_focus_2x,R.drawable.speed_x2_focus_2x,R.drawable.speed_x3_focus_2x,R.drawable.speed_x4_focus_2x,R.drawable.speed_x5_focus_2x,R.drawable.speed_x6_focus_2x,R.drawable.speed_x7_focus_2x,R.drawable.speed_x8_focus_2x,R.drawable.speed_x9_focus_2x,R.drawable.speed_x10_focus_2x};

						mPTZSpeedPanel.setColumn(1);//Always in Optical Mode
						ActionItem mOpticalPTZ = new ActionItem(2,R.drawable.toolbar_optical_ptz_background,R.drawable.icon_bg_2x);
						mPTZPanel.addActionItem(mOpticalPTZ);

						if(mDevice.getPTZPresets() !=null && mDevice.getPTZPresets().size()>0)
							presentPoint.setVisibility(View.VISIBLE);
						else presentPoint.setVisibility(View.GONE);

						if(mDevice.getPresetTours()!=null && mDevice.getPresetTours().size()>0)
							presetTour.setVisibility(View.VISIBLE);
						else presetTour.setVisibility(View.GONE);

						if(mDevice.getDevicePermission().getLivePTZ())
						{
							mPTZPanel.setActionItemIconEnabled(2, true);
							if(saveOption == PTZHandler.PTZOption.Optical)
							{
								mPTZPanel.setActionItemIconActive(2, true);
								ptzHandler.startPTZOptical();
							}
							else  mPTZPanel.setActionItemIconActive(2, false);

							for(int i = 0 ; i <10; i++)
							{
								ActionItem temp = null;
								if(i!=speedIndex)
									temp = new ActionItem(i,enable[i]);
								else
								{
									ptz_speed.setImageResource(enable[i]);
									temp = new ActionItem(i,focus[i]);
								}
								
								if(i==9)
									temp.setBackground(R.drawable.speed_menu_bg_2);
								else
									temp.setBackground(R.drawable.speed_menu_bg_1);
								
								
								mPTZSpeedPanel.addActionItem(temp);

							}
							ptzHandler.setPTZSpeedIndex(speedIndex);


							// Names are added in getPTZPresets order, so a dialog position equals
							// the preset index used by dialogListener.
							if(mDevice.getPTZPresets() !=null )
							{
								ArrayList<String> infoList = new ArrayList<String>();
								for(Preset preset : mDevice.getPTZPresets())
									infoList.add(preset.Name);

								mPresentPointDialog.setList(infoList);
							}
							if(mDevice.getPresetTours()!=null)
							{
								ArrayList<String> infoList = new ArrayList<String>();
								ArrayList<Device.Tour> TourList = mDevice.getPresetTours();
								for (int i = 0; i < TourList.size(); i++) {
									infoList.add(TourList.get(i).Name);
								}
								mPresetTourDialog.setList(infoList);


								// Restores the highlighted tour and the activated state from the
								// position saved on the device; 0 means no tour.
								mPresetTourDialog.setLastPosition(mDevice.getPresetTourPosition());

								if(mDevice.getPresetTourPosition() != 0 )
									presetTour.setActivated(true);
								else presetTour.setActivated(false);
							}
						}
						else
						{
							// Without live PTZ permission, the optical entry and both preset
							// buttons stay disabled, though they may still be visible.
							mPTZPanel.setActionItemIconEnabled(2, false);
							presentPoint.setEnabled(false);
							presetTour.setEnabled(false);
						}

					}
					else
					{
						presentPoint.setVisibility(View.GONE);
						presetTour.setVisibility(View.GONE);
					}
					snapshot.setVisibility(View.VISIBLE);
				}
				else
				{
					ptz.setVisibility(View.GONE);
					presentPoint.setVisibility(View.GONE);
					presetTour.setVisibility(View.GONE);
					snapshot.setVisibility(View.GONE);
				}

				// Devices whose unit type is Mobile get none of the record, audio, DO or stream
				// tools.
				if(!mDevice.getUnitType().equals("Mobile"))
				{
					if(mServerType != ProductInfo.ServerType.ZNR)
					{
						// Manual record is offered only on servers other than Cam, VideoServer,
						// ERCServer and ZNR, and is enabled only with manual-record permission.
						if(mServerType != ProductInfo.ServerType.Cam && mServerType != ProductInfo.ServerType.VideoServer && mServerType != ProductInfo.ServerType.ERCServer)
						{
							manualRecord.setVisibility(View.VISIBLE);
							if(mDevice.getDevicePermission().getLiveManaulRecord())
							{
								manualRecord.setEnabled(true);
								if(mDevice.isRecord())
								{
									manualRecord.setActivated(true);
									manual_record_warning.setBackgroundResource(R.drawable.header_red_light_2x);
								}
								else
								{
									manualRecord.setActivated(false);
									manual_record_warning.setBackgroundResource(R.drawable.header_gray_light_2x);
								}
							}
							else manualRecord.setEnabled(false);
						}
						else manualRecord.setVisibility(View.GONE);

						// Audio talk needs a known, non-ONVIF media type. After rotation its
						// activated state follows whether the kept transfer is still running.
						if(mDevice.getMediaType() != null && !mDevice.getMediaType().contains("ONVIF") )
						{
							audioTalk.setVisibility(View.VISIBLE);
							audioTalk.setActivated(false);
							if(mDevice.getDevicePermission().getLiveSendAudio())
							{
								audioTalk.setEnabled(true);

								if(toolSetting!= null)
								{
									if(toolSetting.transfer.isRunning())
										audioTalk.setActivated(true);
									else audioTalk.setActivated(false);
								}
							}
							else audioTalk.setEnabled(false);
						}
						else audioTalk.setVisibility(View.GONE);


						// DO starts hidden and inactive; the checks below show it only when the
						// device has outputs.
						DO.setVisibility(View.GONE);
						DO.setActivated(false);
						mIsDigitalOutputOn = mDevice.getDigitalOutputState();


						// DO tools are considered when the media is not ONVIF, or is ONVIF with at
						// least one output token, or when the server is neither NVR nor CMS.
						if(((mDevice.getMediaType() == null) || (!mDevice.getMediaType().equals("ONVIF")) || (mDevice.getMediaType().equals("ONVIF") &&(mDevice.getONFIVToken() != null) && mDevice.getONFIVToken().size()>0))
								||( (mServerType != ProductInfo.ServerType.NVR) && (mServerType != ProductInfo.ServerType.CMS) ))
						{
							if(mDevice.getOutput() > 0  )
							{


								if(mDevice.getDevicePermission().getLiveSendDO())
								{
									mDOPanel.setColumn(4);

									// Without a DIO configuration, initDO builds the panel,
									// listing every output for Cam and VideoServer and at most two
									// otherwise. With a configuration, its DO list gives the port
									// indices, each shown with the on or off icon for that index.
									HashMap<String,ArrayList<Byte>> config = mDevice.getDIOConfig();
									if(config == null)
									{
										if(mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer)
											initDO(true);
										else initDO(false);
									}
									else 
									{

										TypedArray on = mContext.getResources().obtainTypedArray(R.array.do_on_list);
										TypedArray off = mContext.getResources().obtainTypedArray(R.array.do_off_list);
										ArrayList<Byte> list = config.get("DO");
										for(int i = 0; i < list.size() ; i++)
										{
											if(mIsDigitalOutputOn!= null)
											{
												DO.setVisibility(View.VISIBLE);
												// The DO button becomes visible once a state array
												// exists, and activated when any configured port is
												// on. A missing state array adds no items.
												if(mIsDigitalOutputOn[(int) list.get(i)])
												{
													DO.setActivated(true);
													mDOPanel.addActionItem(new ActionItem(list.get(i),on.getResourceId((int) list.get(i), 0),R.drawable.icon_bg_2x));
												}
												else
													mDOPanel.addActionItem(new ActionItem(list.get(i),off.getResourceId((int) list.get(i), 0),R.drawable.icon_bg_2x));
											}
										}

										mDOPanel.fillTrackFull(R.drawable.icon_bg_2x);  //this will fill the rest of Tracks to Panel .
										// The TypedArrays are returned with recycle once the icon
										// ids have been read.
										on.recycle();
										off.recycle();
									}

								}
								else 
								{
									// Without send-DO permission the button is shown but disabled.
									DO.setVisibility(View.VISIBLE);
									DO.setEnabled(false);
								}
							}
						}
					}
					else
					{

						DO.setVisibility(View.GONE);
						audioTalk.setVisibility(View.GONE);
						manualRecord.setVisibility(View.GONE);

					}


					// Stream switching is offered for ONVIF devices with more than one profile, or
					// for DUAL, TRIPLE or FIVE stream modes, except on ENR. ENR is judged by
					// server type when there is no Source, and by a Source product id starting
					// with ENR otherwise. 4VGA and 6VGA modes can switch only on Cam, ERCServer
					// and Cloud.
					if( ((mDevice.getSourceId() == null)  && (mDevice.getMediaType() != null) && (mDevice.getMediaType().contains("ONVIF")) && mDevice.getProfiles().size()>1 && mServerType != ProductInfo.ServerType.ENR ) 
							||(mDevice.getSourceId() != null) &&(mDevice.getMediaType() != null) && (mDevice.getMediaType().contains("ONVIF")) && mDevice.getProfiles().size()>1 && !DataManager.getInstance().getSource(mDevice.getSourceId()).getProductId().startsWith("ENR")
							|| ((mDevice.getSourceId() == null) && (mDevice.getStreamMode() == Device.StreamMode.DUAL || mDevice.getStreamMode() == Device.StreamMode.TRIPLE || mDevice.getStreamMode() == Device.StreamMode.FIVE) 
									&&  mServerType != ProductInfo.ServerType.ENR )
									|| ((mDevice.getSourceId() != null) && (mDevice.getStreamMode() == Device.StreamMode.DUAL || mDevice.getStreamMode() == Device.StreamMode.TRIPLE || mDevice.getStreamMode() == Device.StreamMode.FIVE ) && !DataManager.getInstance().getSource(mDevice.getSourceId()).getProductId().startsWith("ENR"))
									|| mDevice.getStreamMode() == Device.StreamMode._4VGA && ((mServerType == ProductInfo.ServerType.Cam)		|| (mServerType == ProductInfo.ServerType.ERCServer)|| (mServerType == ProductInfo.ServerType.Cloud))
									|| mDevice.getStreamMode() == Device.StreamMode._6VGA && ((mServerType == ProductInfo.ServerType.Cam)		|| (mServerType == ProductInfo.ServerType.ERCServer)|| (mServerType == ProductInfo.ServerType.Cloud)))  
					{// This Device  Can Switch Stream Now
						ArrayList<String> Streamlist = new ArrayList<String>();
						stream_switcher.setVisibility(View.VISIBLE);

						// The starting stream comes from toolSetting after rotation; otherwise it
						// is the per-channel setting saved under listIndexkey or the element id.
						String id ="2";
						if(toolSetting!=null) id = toolSetting.streamId;
						else if(listIndexkey!=null)
							id = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(listIndexkey);
						else id = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(mElement.getId()); //decide which Stream will show up


						if(mDevice.getMediaType() != null && mDevice.getMediaType().contains("ONVIF") && mServerType != ProductInfo.ServerType.ZNR )
						{   	
							stream_switcher.setBackgroundResource(R.drawable.onvif_media_enable_2x);

							ArrayList<Device.Profile> profiles = mDevice.getProfiles();
							// For ONVIF the list shows profile names, and the dialog preselects
							// the profile whose token equals the starting id.
							for(int i=0; i <profiles.size(); i++)
							{
								String name = profiles.get(i).Name ;
								String token = profiles.get(i).Token;
								Streamlist.add(name);

								if(id.equals(token))
									mStreamDialog.setLastPosition(i);
							}
						}

						else{
							// Stream count by mode: DUAL 2, TRIPLE 3, 4VGA 4, FIVE 5, 6VGA 6.
							// Example: TRIPLE with id 3 lists Media Stream 1 to 3, shows resID[2]
							// and preselects position 2.
							int number =2;
							if(mDevice.getStreamMode() == Device.StreamMode._6VGA) number = 6;
							else if(mDevice.getStreamMode() == Device.StreamMode._4VGA) number = 4;
							else if(mDevice.getStreamMode() == Device.StreamMode.TRIPLE) number = 3;
							else if(mDevice.getStreamMode() == Device.StreamMode.FIVE) number = 5;



							int [] resID = mServerType == ProductInfo.ServerType.ZNR && mDevice.getMediaType().contains("ONVIF") ? new int[]{R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,R.drawable.onvif_media_enable_2x,R.drawable.onvif_media_enable_2x}
							: new int []{R.drawable.media_icon_enable2x, R.drawable.media2_icon_enable2x,R.drawable.media3_icon_enable_2x ,R.drawable.media4_icon_enable_2x,R.drawable.media5_icon_enable_2x,R.drawable.media6_icon_enable_2x};
							for(int i=1; i <=number; i++)
							{
								// ZNR ONVIF entries are labelled Profile0 upward, while their ids
								// stay 1-based.
								if(mServerType == ProductInfo.ServerType.ZNR && mDevice.getMediaType().contains("ONVIF") )
									Streamlist.add("Profile" + String.valueOf(i-1));
								else Streamlist.add("Media Stream " + String.valueOf(i));
								
								if(String.valueOf(i).equals(id))
								{
									stream_switcher.setBackgroundResource(resID[i-1]);
									mStreamDialog.setLastPosition(i-1);
								}
							}
						}

						// The list is set after the loop, and the tag is set after the list, which
						// dialogListener reads when a stream is picked.
						mStreamDialog.setList(Streamlist);
						stream_switcher.setTag(id); //must be stored first
					}
					else 
					{
						ZnrUtil.Log("tester", "device.getStreamMode()"+mDevice.getStreamMode());
						stream_switcher.setVisibility(View.GONE);
						// Without switching, the tag still gets the device's default live stream
						// so startShow has a stream id to open.
						stream_switcher.setTag(mDevice.getDefaultLive());
					}
					// Protocols 2 and 3 hide the switcher but keep the tag set above.
					byte protocol = DataManager.getInstance().getSitesListData().protocol;
					if( protocol ==3 || protocol ==2)
						stream_switcher.setVisibility(View.GONE);
				}
				else 
				{
					DO.setVisibility(View.GONE);
					manualRecord.setVisibility(View.GONE);
					manual_record_warning.setVisibility(View.GONE);
					stream_switcher.setVisibility(View.GONE);
					audioTalk.setVisibility(View.GONE);
				}

			}
			else
			{
				DO.setVisibility(View.GONE);
				ptz.setVisibility(View.GONE);
				presentPoint.setVisibility(View.GONE);
				presetTour.setVisibility(View.GONE);
				snapshot.setVisibility(View.GONE);
				manualRecord.setVisibility(View.GONE);
				manual_record_warning.setVisibility(View.GONE);
				stream_switcher.setVisibility(View.GONE);
				audioTalk.setVisibility(View.GONE);
			}

			if(mElement.getStructType() == Element.StructType.ExtendedDevice )
			{
				ExtendedDevice device = (ExtendedDevice) mElement;
				// The sub item button needs both items and live permission on the extended device.
				if(device.getItems().size() > 0  && device.getExtendedDevicePermission().Live)
				{
					subItem.setBackgroundResource(R.drawable.item_select_2x);
					subItem.setVisibility(View.VISIBLE);
				}
				// Door monitors get the current event and item filters, so live access events are
				// filtered from the start.
				if(device.getExtendedDeviceType().equals(ExtendedDevice.ExtendedDeviceType.Door))
					((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
			}
			else if(mElement.getStructType() == Element.StructType.Item )
				{
				Item item = (Item) mElement;
				// A reader uses its own entry in the per-item event filter map when the map is
				// non-empty, otherwise the shared event filter.
				if(item.getItemType() == Item.ItemType.Reader)
				{
					if(getFilter().getItemEventFilterEnable()!= null && getFilter().getItemEventFilterEnable().size()>0)
						((CameraMonitorFragment)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(((Item)mElement).getId()));
					else
						((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable());
				}
			}

		}//LIVE_MODE
		else
		{
			// Playback hides every live-only tool before the playback tools are decided.
			ptz.setVisibility(View.GONE);
			manualRecord.setVisibility(View.GONE);
			stream_switcher.setVisibility(View.GONE);
			presentPoint.setVisibility(View.GONE);
			presetTour.setVisibility(View.GONE);
			DO.setVisibility(View.GONE);
			subItem.setVisibility(View.GONE);
			playbackSourceSwitch.setVisibility(View.GONE);
			audioTalk.setVisibility(View.GONE);

			// Without playback permission all playback tools are hidden, except on Cloud, which
			// keeps them.
			if(!mDevice.getDevicePermission().getPlayback() && mServerType != ProductInfo.ServerType.Cloud)
			{
				playbackSpeed.setVisibility(View.GONE);
				playbackTool.setVisibility(View.GONE);
				digitalPtz.setVisibility(View.GONE);
				dateTimePicker.setVisibility(View.GONE);
				snapshot.setVisibility( View.GONE);
				timeTrackScale.setVisibility(View.GONE);
				playbackSourceSwitch.setVisibility(View.GONE);
				goToCurrent.setVisibility(View.GONE);

			}
			else
			{
				// On Cloud the source switch starts at Origin and is shown only with playback
				// permission. Without permission the tag is Cloud and the switch stays hidden.
				if(mServerType == ProductInfo.ServerType.Cloud) // original recording can be selected if the channel has playback permission
				{
					if(mDevice.getDevicePermission().getPlayback())
					{
						playbackSourceSwitch.setVisibility(View.VISIBLE);
						playbackSourceSwitch.setTag(DetailViewContent.PlaybackSource.Origin);
					}
					else playbackSourceSwitch.setTag(DetailViewContent.PlaybackSource.Cloud);
				}

				// As in live mode, digital PTZ is restored only when toolSetting comes from a
				// different orientation.
				PTZHandler.PTZOption digitalOption =  PTZHandler.PTZOption.None;
				if(toolSetting!= null  && toolSetting.orientation != mContext.getResources().getConfiguration().orientation)
					digitalOption = toolSetting.ptzOption;

				digitalPtz.setEnabled(true);
				if(digitalOption == PTZHandler.PTZOption.None)
					digitalPtz.setActivated(false);
				else
				{
					digitalPtz.setActivated(true);
					ptzHandler.startPTZDigital();
				}

				int [] speed;
				int [] speedFocus;
				// Speed sets differ: Cam and VideoServer have four entries (x1, x2, x4, x8), ZNR
				// one (x1), and others six (f, x1/2, x1, x2, x4, x8). The stored play-rate index
				// uses the six-entry scale.
				if(mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer)
				{
					speed = new int []{R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x,
							R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x};
					speedFocus = new int []{R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x,
							R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x};
				}else if(mServerType == ProductInfo.ServerType.ZNR){
					speed = new int []{R.drawable.speed_x1_enable_2x};
					speedFocus = new int []{R.drawable.speed_x1_focus_2x};

				}
				else 
				{
					speed = new int []{R.drawable.speed_f_enable_2x,R.drawable.speed_x1_2_enable_2x,R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x,
							R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x};
					speedFocus = new int []{R.drawable.speed_f_focus_2x,R.drawable.speed_x1_2_focus_2x,R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x,
							R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x};
				}


				int [] button = {R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x,
						R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x,
						R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x};
				int [] focus = {R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x,
						R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x,
						R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x};
				// Visible time span per scale entry, in milliseconds: 300000 is 5 minutes, rising
				// to 14400000 for 4 hours, in the same order as the icons.
				long [] duration = {300000,600000,1800000,3600000,7200000,14400000};

				playbackParameter = DataManager.getInstance().getPlaybackParameter();

				mPlaybackSpeedPanel.setColumn(1);//Always in Optical Mode
				mTimeTrackScalePanel.setColumn(3);
				// One loop fills both panels: all six scale entries, and speed entries only while
				// i is within the speed set.
				for(int i = 0 ; i <6; i++)
				{
					if(i<speed.length)
					{
						int InputIndex = 0;
						if(mServerType != ProductInfo.ServerType.ZNR ) InputIndex =  playbackParameter.getPlayRateIndex();
						// Example: a stored index of 3 (x2) becomes panel slot 1 on Cam or
						// VideoServer. ZNR keeps index 0, so its single x1 entry is always
						// focused.
						if(mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer) InputIndex = InputIndex - 2; //for panel index
						ActionItem temp = null;
						if(i==InputIndex ) 
						{
							playbackSpeed.setImageResource(speed[i]);
							temp = new ActionItem(i,speedFocus[i]);
						}
						else temp = new ActionItem(i, speed[i]);

						// The last speed entry gets the closing background, whichever set is in
						// use.
						if(i== speed.length-1)
							temp.setBackground(R.drawable.speed_menu_bg_2);
						else
							temp.setBackground(R.drawable.speed_menu_bg_1);

						mPlaybackSpeedPanel.addActionItem(temp);
					}
					ActionItem temp = null;
					// The focused scale entry also sets the playback tool's visible time span.
					if(i==playbackParameter.getDurationIndex())
					{
						playbackTool.setScreenTime(duration[i]);
						temp = new ActionItem(i, focus[i],R.drawable.icon_bg_2x);
					}
					else temp =  new ActionItem(i, button[i],R.drawable.icon_bg_2x);

					mTimeTrackScalePanel.addActionItem(temp);
				}

				// Stream switching in playback is offered only on Cam, VideoServer, ERCServer and
				// Cloud, with the same stream counts as live mode.
				if(mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer || mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud)
				{

					if( (mDevice.getStreamMode() == Device.StreamMode.DUAL || mDevice.getStreamMode() == Device.StreamMode.TRIPLE || mDevice.getStreamMode() == Device.StreamMode.FIVE || mDevice.getStreamMode() == Device.StreamMode._4VGA || mDevice.getStreamMode() == Device.StreamMode._6VGA))
					{// This Device  Can Switch Stream Now
						stream_switcher.setVisibility(View.VISIBLE);
						ArrayList<String> Streamlist = new ArrayList<String>();
						String id ="2";
						if(toolSetting!=null) id = toolSetting.streamId;
						else if(listIndexkey!=null)
							id = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(listIndexkey);
						else id = DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(mElement.getId()); //decide which Stream will show up

						int number =2;
						int [] resID = new int[]{R.drawable.media_icon_enable2x, R.drawable.media2_icon_enable2x,R.drawable.media3_icon_enable_2x ,R.drawable.media4_icon_enable_2x,R.drawable.media5_icon_enable_2x,R.drawable.media6_icon_enable_2x};
						if (mServerType == ProductInfo.ServerType.ZNR && mDevice.getMediaType().contains("ONVIF"))
						{
							resID = new int[]{R.drawable.onvif_media_enable_2x, R.drawable.onvif_media_enable_2x,R.drawable.onvif_media_enable_2x ,R.drawable.onvif_media_enable_2x,R.drawable.onvif_media_enable_2x,R.drawable.onvif_media_enable_2x};
						}

						if(mDevice.getStreamMode() == Device.StreamMode._6VGA) number = 6;
						else if(mDevice.getStreamMode() == Device.StreamMode._4VGA) number = 4;
						else if(mDevice.getStreamMode() == Device.StreamMode.TRIPLE) number = 3;
						else if(mDevice.getStreamMode() == Device.StreamMode.FIVE) number = 5;
						for(int i=1; i <=number; i++)
						{
							if(mServerType == ProductInfo.ServerType.ZNR && mDevice.getMediaType().contains("ONVIF"))
								Streamlist.add("Profile" + String.valueOf(i-1));
							else
								Streamlist.add("Media Stream " + String.valueOf(i));
							if(String.valueOf(i).equals(id))
							{
								stream_switcher.setBackgroundResource(resID[i-1]);
								mStreamDialog.setLastPosition(i-1);
							}
						}

						mStreamDialog.setList(Streamlist);
						stream_switcher.setTag(id); //must be stored first
					}
					else 
					{
						// When switching is not possible, the tag still takes the saved
						// per-channel stream id so playback opens that stream.
						if (listIndexkey != null){
							stream_switcher.setTag(DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(listIndexkey));
						}
						else 
							stream_switcher.setTag(DataManager.getInstance().getSingleChannelSettingList().get(listIndex).getStreamIdList().get(mElement.getId())); //can't switch stream

					}
				}

				// With playback allowed, the digital PTZ, date picker, snapshot, time scale and
				// go-to-current tools are shown for every server type.
				digitalPtz.setVisibility(View.VISIBLE);
				dateTimePicker.setVisibility(View.VISIBLE);
				snapshot.setVisibility( View.VISIBLE);
				timeTrackScale.setVisibility(View.VISIBLE);
				// The playback tool is given the element and the time track filter. For extended
				// devices and items the monitor also gets the event filter, per item when a
				// per-item map exists.
				if(mElement.getStructType() == Element.StructType.Device )
				{
					playbackTool.setParameter(mDevice, DisplayMode.Camera);
					playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
				}
				else if(mElement.getStructType() == Element.StructType.ExtendedDevice )
				{
					((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
					playbackTool.setParameter((ExtendedDevice)mElement, DisplayMode.Camera);
					playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
				}
				else if(mElement.getStructType() == Element.StructType.Item )
				{
					if(getFilter().getItemEventFilterEnable()!= null && getFilter().getItemEventFilterEnable().size()>0)
						((CameraMonitorFragment)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(((Item)mElement).getId()));
					else
						((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable());
					playbackTool.setParameter((Item)mElement, DisplayMode.Camera);
					playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
				}
				else if(mElement.getStructType() == Element.StructType.POS)
				{
					playbackTool.setParameter(((POS)mElement), DisplayMode.Camera);
					playbackTool.setEnableFilter(getFilter().getTimeTrackFilterEnable());
				}

				goToCurrent.setVisibility(View.VISIBLE);

				// Time track changes are delivered to whichever monitor exists, monitor first.
				if(monitor != null)
					playbackTool.setOnTimetrackerChangedListener(monitor);
				else if(monitorF != null)
					playbackTool.setOnTimetrackerChangedListener(monitorF);


			}

			if(mElement.getStructType() == Element.StructType.ExtendedDevice )
			{
				ExtendedDevice device = (ExtendedDevice) mElement;
				// In playback, the sub item button requires the extended device's playback
				// permission.
				if(device.getItems().size() > 0  && device.getExtendedDevicePermission().Playback)
				{
					subItem.setBackgroundResource(R.drawable.item_select_2x);
					subItem.setVisibility(View.VISIBLE);
				}
			}
		}

		// Tools stay disabled until MyHandler handles a SUCCESS status, which enables them.
		setButtonEnable(false);

		// The bookmark listener is pointed at the current device on every call, so a rebuilt view
		// bookmarks the right camera.
		mBookmarkListener.setBookmarkParameter(mDevice,mBookmarkDialog); //set new device to bookmakListener

		// The click listener gets every view and panel it drives. Device and POS elements pass
		// null for the context, dialog, extended device and mode. Items pass their parent device
		// and, for DI or DO, the port.
		if(mElement.getStructType() == Element.StructType.Device || mElement.getStructType() == Element.StructType.POS)
		{
			mOnClickListener.setVideoParameter(monitorF,mPTZPanel, mPresentPointDialog, mPresetTourDialog, mStreamDialog, toolBar, manualRecord, manual_record_warning, mDOPanel,mPlaybackSpeedPanel,mPTZSpeedPanel,mDateTimePickerDialog,playbackTool,mTimeTrackScalePanel,dio_frame,dio_icon,null, null,null,null,null,PlaybackUILockListener);
		}
		else if(mElement.getStructType() == Element.StructType.ExtendedDevice )
		{
			mOnClickListener.setVideoParameter(monitorF,mPTZPanel, mPresentPointDialog, mPresetTourDialog, mStreamDialog,toolBar, manualRecord, manual_record_warning, mDOPanel,mPlaybackSpeedPanel,mPTZSpeedPanel,mDateTimePickerDialog,playbackTool,mTimeTrackScalePanel,dio_frame,dio_icon,null, mContext,singleDialog,(ExtendedDevice)mElement,mode,PlaybackUILockListener);
		}	
		else if(mElement.getStructType() == Element.StructType.Item )
		{
			ExtendedDevice extend =((Item) mElement).getParent();
			Item item = (Item)mElement;
			String port =  null;
			if(mIsNetworkDIOSubItem)
				port = item.getItemType() == Item.ItemType.DI ? ((DI)item).getPort():((DO)item).getPort();
			mOnClickListener.setVideoParameter(monitorF,mPTZPanel, mPresentPointDialog, mPresetTourDialog, mStreamDialog,toolBar, manualRecord, manual_record_warning, mDOPanel,mPlaybackSpeedPanel,mPTZSpeedPanel,mDateTimePickerDialog,playbackTool,mTimeTrackScalePanel,dio_frame,dio_icon,port, mContext,singleDialog,extend,mode,PlaybackUILockListener);
		}

		// After recreation, saved bookmark data reopens the bookmark dialog.
		if(DataManager.getInstance().getBookMarkData("acc")!= null) bookmark();  //if this fragment is recreated .
		if(DataManager.getInstance().getIsFilterOPEN()) // if this fragment is recreated ,reopen filter
		{
			// The flag is cleared before reopening so the dialog is restored only once. The event
			// filter is reopened for non-Device elements whose saved type is the filter title or
			// DIO; otherwise the time track filter is.
			DataManager.getInstance().setIsFilterOPEN(false);

			if(mElement.getStructType() != Element.StructType.Device && (DataManager.getInstance().getFilterTyp().equals(getResources().getString(R.string.filter)) ||  DataManager.getInstance().getFilterTyp().equals("DIO") )) 
			{
				DataManager.getInstance().setFilterType("");
				eventFilter();
			}
			else timeTrackFilter();
		}
		else DataManager.getInstance().cleanItemsFilterEnable();
	}


	private void initDO(boolean isCam)  //Builds the DO panel items from the current output states
	{
		TypedArray on = mContext.getResources().obtainTypedArray(R.array.do_on_list);
		TypedArray off = mContext.getResources().obtainTypedArray(R.array.do_off_list);
		if(mIsDigitalOutputOn != null)
		{
			// Port indices start at 0 when the company name is AXIS and at 1 otherwise.
			// mIsDigitalOutputOn must reach the highest index used.
			int initValue =0;
			if(mDevice.getCompanyName() != null && mDevice.getCompanyName().equals("AXIS")  )
			{
				initValue = 0;
			}
			else
			{
				initValue = 1;
			}
			if(mDevice.getOutput() > 0  )
			{
				DO.setVisibility(View.VISIBLE);
				DO.setActivated(false);
			}


			// Example: three outputs on a non-AXIS device add ports 1 and 2 when isCam is false,
			// and ports 1, 2 and 3 when it is true.
			for(int i = 0; i < mDevice.getOutput() ; i++)
			{
				DO.setVisibility(View.VISIBLE);
				int index = i + initValue;

				if(i<2 || isCam)// only the first two outputs unless all are allowed
				{
					if(mIsDigitalOutputOn[index])
					{
						DO.setActivated(true);
						mDOPanel.addActionItem(new ActionItem(index,on.getResourceId(index, 0),R.drawable.icon_bg_2x));
					}
					else
						mDOPanel.addActionItem(new ActionItem(index,off.getResourceId(index, 0),R.drawable.icon_bg_2x));
				}
			}
		}
		// The arrays are recycled even when the state array is null and nothing was added.
		on.recycle();
		off.recycle();
	}

	/**
	 * Click handler of the time track filter dialog. Apply copies the chosen flags into the Filter
	 * and the playback tool; any other button clears the flags saved in DataManager. The dialog is
	 * dismissed in both cases.
	 */
	public class TimeTrackFilterListener2 implements View.OnClickListener  {
		@Override
		public void onClick(View v) {

			if(v.getId() == R.id.apply  )
			{
				if(mTimeTrackFilterDialog != null )
				{
					// Phone flow: the dialog's own flags become the shared time track filter and
					// refresh the playback tool at once.
					boolean[] filter = mTimeTrackFilterDialog.getTimeTrackFilter();
					Filter mFilter = getFilter();
					mFilter.setTimeTrackFilterEnable(filter);
					setFilter(mFilter);
					playbackTool.setEnableFilter(filter);
				}//Phone
				else // Pad
				{
					// When no dialog object exists, the pad-style fragment's checkboxes are read
					// in the same five-flag order as in onCreateView.
					FragmentFilterDialog mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track));
					if(mFragmentFilterDialog!=null ) 
					{
						boolean [] mTimetrackFilter = new boolean [5];
						mTimetrackFilter[0] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.motion_check)).isChecked();
						mTimetrackFilter[1] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.di_check)).isChecked();
						mTimetrackFilter[2] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.sound_check)).isChecked();
						mTimetrackFilter[3] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.auto_track_check)).isChecked(); 
						mTimetrackFilter[4] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.bookmark_check)).isChecked(); 
						DataManager.getInstance().setTimetrackFilter(mTimetrackFilter);
					}		

				}

			}
			else
			{
				// Any button other than apply discards the flags saved from a recreated pad
				// dialog.
				DataManager.getInstance().clearnTimetrackFilter();
			}

			if(mTimeTrackFilterDialog != null )
				mTimeTrackFilterDialog.dismiss();//Phone
			else // Pad
			{
				FragmentFilterDialog mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter_time_track));
				if(mFragmentFilterDialog!=null ) 
					mFragmentFilterDialog.dismiss();
			}
		} 
	}

	/**
	 * Stores the time track flags per item when a per-item map exists, under the item id plus
	 * _Track (item 7 becomes 7_Track). Otherwise it stores them as the shared flags. The playback
	 * tool is updated either way.
	 */
	public class TimeTrackFilterListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			Filter mFilter = getFilter();
			if(mElement.getStructType() == Element.StructType.Item && mFilter.getItemEventFilterEnable() != null  )
			{
				mFilter.getItemEventFilterEnable().put(mElement.getId()+"_Track", mTimeTrackFilterDialog.getTimeTrackFilter());
			}else
			{
				mFilter.setTimeTrackFilterEnable(mTimeTrackFilterDialog.getTimeTrackFilter());
			}
			setFilter(mFilter);
			playbackTool.setEnableFilter(mTimeTrackFilterDialog.getTimeTrackFilter());
		}
	}

	/**
	 * Applies the CarParkFilterDialog's choice: per-item event filters for an Item with a per-item
	 * map, otherwise the shared event and item filters. The monitor then gets this item's entry or
	 * the shared filter.
	 */
	public class EventFilterListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			Filter mFilter = getFilter();
			if(mElement.getStructType() == Element.StructType.Item && mFilter.getItemEventFilterEnable() != null  )
			{
				if(mEventFilterDialog2!=null )
					mFilter.setItemEventFilterEnable(mEventFilterDialog2.getItemsEventFilter());

				setFilter(mFilter);

				if(getFilter().getItemEventFilterEnable()!= null && getFilter().getItemEventFilterEnable().size()>0)
					((CameraMonitorFragment)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(((Item)mElement).getId()));
				else
					((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable());
			}
			else
			{
				if(mEventFilterDialog2!=null )
				{
					mFilter.setEventFilterEnable(mEventFilterDialog2.getEventFilter());
					mFilter.setItemFilterEnable(mEventFilterDialog2.getItemsFilter());
				}

				setFilter(mFilter);

				if(mElement.getStructType() == Element.StructType.ExtendedDevice)
				{
					((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
				}
				else
				{
					if(getFilter().getItemEventFilterEnable()!= null && getFilter().getItemEventFilterEnable().size()>0)
						((CameraMonitorFragment)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(((Item)mElement).getId()));
					else
						((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable());
				}



			}

		}
	}

	/**
	 * Applies or cancels the network DIO and access filter dialogs. Apply stores the dialog's
	 * choice in the Filter and passes it to the monitor. Cancel on an Item restores its per-item
	 * flags from DataManager's copy, when one exists.
	 */
	public class FilterListener2 implements View.OnClickListener  {
		@Override
		public void onClick(View v) {

			if(v.getId() == R.id.apply)
			{
				Filter mFilter = getFilter();
				if(mEventFilterDialog2!= null &&( mFilter != null))
				{
					// Item elements with a per-item map update only the per-item event filters.
					if(mElement.getStructType() == Element.StructType.Item && mFilter.getItemEventFilterEnable() != null  )
					{

						mFilter.setItemEventFilterEnable(mEventFilterDialog2.getItemsEventFilter());

						setFilter(mFilter);

						if(getFilter().getItemEventFilterEnable()!= null && getFilter().getItemEventFilterEnable().size()>0)
							((CameraMonitorFragment)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(mElement.getId()),getFilter().getItemFilterEnable());
						else
							((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable(),getFilter().getItemFilterEnable());
					}
					else
					{
						mFilter.setEventFilterEnable(mEventFilterDialog2.getEventFilter());

						// When a pad-style fragment is open, its checkboxes replace the event
						// flags read from the dialog above. It uses 15 flags for access or 2 for
						// network DIO, and also saves them in DataManager.
						if(getActivity()!=null  && getActivity().getFragmentManager() != null)
							if((FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter))!= null)
							{
								FragmentFilterDialog mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
								if(mFragmentFilterDialog.getVcontext().findViewById(R.id.allowed_check)!= null)
								{
									boolean [] events = new boolean [15];
									events[0] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.allowed_check)).isChecked();
									events[1] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_check)).isChecked();
									events[2] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.not_forund_check)).isChecked();
									events[3] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.unknown_check)).isChecked();
									events[4] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.expiration_check)).isChecked();
									events[5] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.denied_time_zone_check)).isChecked();
									events[6] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.egress_check)).isChecked();
									events[7] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.duress_check)).isChecked();
									events[8] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.alarm_check)).isChecked();
									events[9] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.arm_check)).isChecked();
									events[10] =  ((CheckBox) mFragmentFilterDialog .getVcontext().findViewById(R.id.disarm_check)).isChecked();
									events[11] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_loss_check)).isChecked(); 
									events[12] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.interface_network_recovery_check)).isChecked();
									events[13] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_loss_check)).isChecked();
									events[14] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.network_recovery_check)).isChecked();

									DataManager.getInstance().setExtendedFilterData(events);
									mFragmentFilterDialog.dismiss();
									mFilter.setEventFilterEnable(events);
								}//Access System
								else if(mFragmentFilterDialog.getVcontext().findViewById(R.id.digital_on_check)!= null)
								{
									boolean [] events = new boolean [2];
									events[0] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.digital_on_check)).isChecked();
									events[1] =  ((CheckBox) mFragmentFilterDialog.getVcontext().findViewById(R.id.digital_off_check)).isChecked();
									mFragmentFilterDialog.dismiss();
									DataManager.getInstance().setExtendedFilterData(events); //store to DataManager for getting the last setting after orientation
									mFilter.setEventFilterEnable(events);
								} //Network DIO System
							}

						mFilter.setItemFilterEnable(mEventFilterDialog2.getItemsFilter());

						setFilter(mFilter);


						// An item reads its own entry from the per-item map when the map is
						// non-empty.
						if(mElement.getStructType() == Element.StructType.Item)
						{
							if(getFilter().getItemEventFilterEnable()!= null && getFilter().getItemEventFilterEnable().size()>0)
								((CameraMonitorFragment)monitorF).setFilter(getFilter().getItemEventFilterEnable().get(((Item)mElement).getId()),getFilter().getItemFilterEnable());
							else
								((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable()
										,getFilter().getItemFilterEnable());
						}
						else ((CameraMonitorFragment)monitorF).setFilter(getFilter().getEventFilterEnable()
								,getFilter().getItemFilterEnable());
					}


				}			

			}
			else if(mElement != null && mElement.getStructType() == Element.StructType.Item && DataManager.getInstance().getExtendedItemFilterData()!= null ) //restore the stored item filter
			{
				// Cancel copies the saved flags back into the item's existing array element by
				// element, so the array held by the Filter changes in place. The saved copy must
				// be at least as long as that array.
				for(int i = 0; i < getFilter().getItemEventFilterEnable().get(((Item)mElement).getId()).length ;i++ )
					getFilter().getItemEventFilterEnable().get(((Item)mElement).getId())[i] = DataManager.getInstance().getExtendedItemFilterData()[i];
			}

			// Dismisses the dialog object if there is one, otherwise the pad-style fragment.
			if(mEventFilterDialog2!= null )
				mEventFilterDialog2.dismiss();
			else // Pad
			{
				FragmentFilterDialog mFragmentFilterDialog = (FragmentFilterDialog) getActivity().getFragmentManager().findFragmentByTag(getResources().getString(R.string.filter));
				if(mFragmentFilterDialog!=null )
					mFragmentFilterDialog.dismiss();
			}
		}
	}

	/**
	 * Dismisses every open panel and list dialog. The error alert closes only while the bookmark
	 * dialog is showing, and the global menu stays open when the caller is its own button.
	 */
	@Override
	public void closePopWindow(DetailViewContent.ButtonType buttonType) {
		if(mPTZPanel.isShow())
			mPTZPanel.dismiss();
		if(mTimeTrackScalePanel.isShow())
			mTimeTrackScalePanel.dismiss();
		if(mDOPanel.isShow())
			mDOPanel.dismiss();
		if(mPlaybackSpeedPanel.isShow())
			mPlaybackSpeedPanel.dismiss();
		if(mPTZSpeedPanel.isShow())
			mPTZSpeedPanel.dismiss();
		if(mBookmarkDialog.isShow() &&mErrorDialog.isAlertShowing() )
			mErrorDialog.dissmissAlert();
		if(mStreamDialog.isShowing())
			mStreamDialog.dismiss();
		if(mPresentPointDialog.isShowing())
			mPresentPointDialog.dismiss();
		if(mPresetTourDialog.isShowing())
			mPresetTourDialog.dismiss();
		if(buttonType != DetailViewContent.ButtonType.Global_Menu && mGlobalMenuList.isShow())
			mGlobalMenuList.dismiss();
	}

	/**
	 * Ends the current mode. Live stops the monitor, writes the output states back to the device,
	 * and ends and drops the event stream and transfer. Playback stops the monitor's playback.
	 * Clearing the stream_switcher tag and closing popups apply to both modes.
	 */
	@Override
	public void stop(DetailView.Mode mode) {

		// Unlike pause, both monitor references are stopped when present.
		if(mode == DetailView.Mode.Live)
		{
			if(monitor != null)
				monitor.stop();
			if(monitorF != null)
				monitorF.stop();

			// Writing the states back lets the next setParameter rebuild the DO panel with the
			// last toggled values.
			mDevice.setDigitalOutputState(mIsDigitalOutputOn);

			if(mMessageStream!=null)
			{
				mMessageStream.stop();
				mMessageStream =null;
			}

			if(mTransfer!=null)
			{
				mTransfer.exit();
				mTransfer = null;
			}
			if(mXmlHandler!=null)
				mXmlHandler.stop();
		}
		else
		{
			if(mDateTimePickerDialog.isShowing())
				mDateTimePickerDialog.dismiss();
			if(monitor != null)
				monitor.stopPlayback();
			if(monitorF != null)
				monitorF.stopPlayback();
		}
		// The cleared tag is set again by the next setParameter.
		stream_switcher.setTag(null);
		closePopWindow(DetailViewContent.ButtonType.None);
	}

	/**
	 * Like stop, but streams and the transfer are paused and kept so getToolSettings and
	 * resumeShow can reuse them, and the stream tag is kept.
	 */
	@Override
	public void pause(DetailView.Mode mode) {

		if(mode == DetailView.Mode.Live)
		{
			if(monitor != null)
				monitor.pause();
			else if(monitorF != null)
				monitorF.pause();

			mDevice.setDigitalOutputState(mIsDigitalOutputOn);

			if(mMessageStream!=null)
				mMessageStream.pause();

			if(mTransfer!=null)
				mTransfer.pauseTransfer();
			if(mXmlHandler!=null)
				mXmlHandler.stop();
		}
		else
		{
			if(mDateTimePickerDialog.isShowing())
				mDateTimePickerDialog.dismiss();
			if(monitor != null)
				monitor.pausePlayback();
			else if(monitorF != null)
				monitorF.pausePlayback();
		}

		closePopWindow(DetailViewContent.ButtonType.None);

		// The pending error messages are stored in the activity intent; resumeShow reads them back
		// and shows them again.
		if( mBookmarkListener  != null)
			((Activity)mContext).getIntent().putExtra("BookmarkErrorMessage",mBookmarkListener.getErrorMessage()); //shown again in resumeShow
		if( mErrorDialog != null)
			((Activity)mContext).getIntent().putExtra("ErrorMessage",mErrorDialog.getErrorMessage()); //shown again in resumeShow
	}

	/**
	 * Starts the chosen mode. Live opens video on the tagged stream, prepares the audio talk
	 * transfer and starts an event stream matching the element. Playback starts from startTime at
	 * the origin source. Afterwards it reports any storage or audio permission failure left in
	 * DataManager.
	 */
	@Override
	public void startShow(DetailView.Mode mode,long startTime) {

		mCurrentMode = mode;
		if(mode == DetailView.Mode.Live)
		{
			if(mDevice.getDevicePermission().getLive())
			{	
				SitesListData data = DataManager.getInstance().getSitesListData();
				// The stream id comes from the stream_switcher tag set by setParameter, so
				// setParameter must run before startShow.
				monitorF.startShow((String) stream_switcher.getTag());

				// Cam, VideoServer, ERCServer and Cloud talk through the control port with
				// CameraAudioTalkTransferParameter. ERCServer and Cloud use the device's own
				// account; Cam and VideoServer use the site login. Other servers use the HTTP port
				// and a device id.
				if(mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer || mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud)
				{
					CameraAudioTalkTransferParameter parameter = new CameraAudioTalkTransferParameter();
					if(mServerType == ProductInfo.ServerType.ERCServer|| mServerType == ProductInfo.ServerType.Cloud)
					{
						parameter.account = mDevice.getAccount();
						parameter.password = mDevice.getPassword();
						parameter.ip = mDevice.getIP();
						parameter.controlPort = mDevice.getControlPort();
						parameter.connectTimeOut = mDevice.getTimeout();
						parameter.transferStatusListener = this;
						mTransfer = new AudioTalkTransfer(parameter);
					}
					else if(mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer)
					{
						parameter.account = data.LoginAccount;
						parameter.password = data.LoginPassword;
						parameter.ip = data.LoginHost;
						parameter.controlPort = mDevice.getControlPort();
						parameter.connectTimeOut = data.TimeoutValue;
						parameter.transferStatusListener = this;
						mTransfer = new AudioTalkTransfer(parameter);
					}
				}
				else
				{
					if(mServerType == ProductInfo.ServerType.CMS)
					{
						Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
						AudioTalkTransferParameter parameter = new AudioTalkTransferParameter();
						parameter.account = source.getAccount();
						parameter.password = source.getPassword();
						parameter.ip = source.getIP();
						parameter.httpPort = source.getHTTPPort();
						parameter.deviceId = mDevice.getDeviceId();
						parameter.connectTimeOut = data.TimeoutValue;
						parameter.listener = this;
						mTransfer = new AudioTalkTransfer(parameter);
					}
					else
					{
						AudioTalkTransferParameter parameter = new AudioTalkTransferParameter();
						parameter.account = data.LoginAccount;
						parameter.password = data.LoginPassword;
						parameter.ip = data.LoginHost;
						parameter.httpPort = data.LoginPort;
						parameter.deviceId = mDevice.getId();
						parameter.connectTimeOut = data.TimeoutValue;
						parameter.listener = this;
						mTransfer = new AudioTalkTransfer(parameter);
					}
				}


				// For a Device, only CMS, NVR and ENR create an event stream. Other server types
				// create none, which is why the null check below is needed.
				if(mElement.getStructType() == Element.StructType.Device )
				{
					if(mServerType == ProductInfo.ServerType.CMS)
					{
						Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
						MessageParameter parameter = new MessageParameter();
						parameter.userId =source.getAccount();
						parameter.password =source.getPassword();
						parameter.ip =source.getIP();
						parameter.port =source.getHTTPPort();
						parameter.connectTimeOut =data.TimeoutValue;
						parameter.cameraId = mDevice.getDeviceId();
						parameter.ManualRecordListener = this;
						mMessageStream = new MessageStream(parameter);
					}
					else 
					{
						if(mServerType == ProductInfo.ServerType.NVR || mServerType == ProductInfo.ServerType.ENR )
						{
							MessageParameter parameter = new MessageParameter();
							parameter.userId =data.LoginAccount;
							parameter.password =data.LoginPassword;
							parameter.ip =data.LoginHost;
							parameter.port =data.LoginPort;
							parameter.connectTimeOut =data.TimeoutValue;
							parameter.cameraId =mDevice.getId();
							parameter.ManualRecordListener =this;
							// Mobile units also receive location events through
							// onMobileListenerEventReceived.
							if(mDevice.getUnitType().equals("Mobile"))
								parameter.MobileListener =this;
							mMessageStream = new MessageStream(parameter);
						}
					}


					if(mMessageStream!=null)
					{
						((MessageStream)mMessageStream).setMediaRecordStatus(mDevice.isRecord());
						mMessageStream.start();
					}

					// The patrol list is fetched only for CMS and NVR devices that have tours. Its
					// result arrives in onFinished and updates the tour selection.
					if(mDevice.getPresetTours()!= null )
					{
						if(mServerType == ProductInfo.ServerType.CMS)
						{
							Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
							GetPatrolListAction action = new GetPatrolListAction();
							action.setParameter(UrlManager.getInstance().getPatrolList(source.getIP(), source.getHTTPPort()),source.getAccount(),source.getPassword(),this);
							action.setId(mDevice.getDeviceId());
							mXmlHandler.start(action);
						}
						else
						{
							if(mServerType == ProductInfo.ServerType.NVR )
							{
								GetPatrolListAction action = new GetPatrolListAction();
								action.setParameter(UrlManager.getInstance().getPatrolList(data.LoginHost, data.LoginPort),data.LoginAccount,data.LoginPassword,this);
								action.setId(mDevice.getId());
								mXmlHandler.start(action);
							}
						}
					}
				}//Device
				else if(mElement.getStructType() == Element.StructType.ExtendedDevice )
				{
					// Extended devices always get an event stream. Doors also route access events
					// to the monitor, along with the door's id.
					ExtendedDevice device = (ExtendedDevice) mElement;
					MessageParameter parameter = new MessageParameter();
					if(mServerType == ProductInfo.ServerType.CMS)
					{
						Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
						parameter.userId = source.getAccount();
						parameter.password = source.getPassword();
						parameter.ip = source.getIP();
						parameter.port = source.getHTTPPort();
						parameter.cameraId = mDevice.getDeviceId();
						parameter.cmsDeviceId = device.getId();

						if(device.getExtendedDeviceType().equals(ExtendedDevice.ExtendedDeviceType.Door))
						{
							parameter.AccessListener = monitorF;
							parameter.deviceId = device.getDeviceId();
						}
					}
					else
					{
						parameter.userId = data.LoginAccount;
						parameter.password = data.LoginPassword;
						parameter.ip = data.LoginHost;
						parameter.port = data.LoginPort;
						parameter.cameraId = mDevice.getId();
						parameter.cmsDeviceId = device.getId();

						if(device.getExtendedDeviceType().equals(ExtendedDevice.ExtendedDeviceType.Door))
						{
							parameter.AccessListener = monitorF;
							parameter.deviceId = device.getId();
						}
					}
					// The timeout and record listener apply to both CMS and site-login extended
					// devices.
					parameter.connectTimeOut = data.TimeoutValue;
					parameter.ManualRecordListener = this;
					mMessageStream = new MessageStream(parameter);

					((MessageStream)mMessageStream).setMediaRecordStatus(mDevice.isRecord());
					mMessageStream.start();

				}//Extended Device
				else if(mElement.getStructType() == Element.StructType.Item )
				{
					Item item = (Item)mElement;
					MessageParameter parameter = new MessageParameter();
					// Station, DI or DO, and Reader items each open an event stream addressed to
					// their parent device. DI or DO items send DIO events to this instance;
					// stations and readers send theirs to the monitor.
					if(item.getItemType() == Item.ItemType.Station)
					{
						if(mServerType == ProductInfo.ServerType.CMS)
						{
							Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
							parameter.userId = source.getAccount();
							parameter.password = source.getPassword();
							parameter.ip = source.getIP();
							parameter.port = source.getHTTPPort();
							parameter.cameraId = mDevice.getDeviceId();
							parameter.deviceId = ((Item)mElement).getParent().getDeviceId();
						}
						else
						{
							parameter.userId = data.LoginAccount;
							parameter.password = data.LoginPassword;
							parameter.ip = data.LoginHost;
							parameter.port = data.LoginPort;
							parameter.cameraId = mDevice.getId();
							parameter.deviceId = ((Item)mElement).getParent().getId();
						}
						parameter.connectTimeOut = data.TimeoutValue;
						parameter.ManualRecordListener = this;
						parameter.ParkLiveListener = monitorF;
						mMessageStream = new MessageStream(parameter);
					}
					else if(((Item)mElement).getItemType() == Item.ItemType.DI || ((Item)mElement).getItemType() == Item.ItemType.DO)
					{
						ExtendedDevice device = ((Item) mElement).getParent();
						if(mServerType == ProductInfo.ServerType.CMS)
						{
							Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
							parameter.userId = source.getAccount();
							parameter.password = source.getPassword();
							parameter.ip = source.getIP();
							parameter.port = source.getHTTPPort();
							parameter.cameraId = mDevice.getDeviceId();
							parameter.deviceId = device.getDeviceId();
							parameter.cmsDeviceId = device.getId();
						}
						else
						{
							parameter.userId = data.LoginAccount;
							parameter.password = data.LoginPassword;
							parameter.ip = data.LoginHost;
							parameter.port = data.LoginPort;
							parameter.cameraId = mDevice.getId();
							parameter.deviceId = device.getId();
							parameter.cmsDeviceId = device.getId();
						}
						parameter.connectTimeOut = data.TimeoutValue;
						parameter.NetworkDIOLiveListener =  this;  //network DIO sub item live view
						parameter.ManualRecordListener = this;
						mMessageStream = new MessageStream(parameter); 
					}
					else if(((Item)mElement).getItemType() == Item.ItemType.Reader)
					{
						if(mServerType == ProductInfo.ServerType.CMS)
						{
							Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
							parameter.userId = source.getAccount();
							parameter.password = source.getPassword();
							parameter.ip = source.getIP();
							parameter.port = source.getHTTPPort();
							parameter.cameraId = mDevice.getDeviceId();
							parameter.deviceId = ((Item)mElement).getParent().getDeviceId();
						}
						else
						{
							parameter.userId = data.LoginAccount;
							parameter.password = data.LoginPassword;
							parameter.ip = data.LoginHost;
							parameter.port = data.LoginPort;
							parameter.cameraId = mDevice.getId();
							parameter.deviceId = ((Item)mElement).getParent().getId();
						}

						parameter.connectTimeOut = data.TimeoutValue;
						parameter.ManualRecordListener = this;
						parameter.AccessListener = monitorF;
						mMessageStream = new MessageStream(parameter);
					}
					((MessageStream)mMessageStream).setMediaRecordStatus(mDevice.isRecord());
					mMessageStream.start();

				}//Item
				else if(mElement.getStructType() == Element.StructType.POS )
				{
					POS pos = (POS) mElement;
					MessageParameter parameter = new MessageParameter();
					if(mServerType == ProductInfo.ServerType.CMS)
					{
						Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
						parameter.userId = source.getAccount();
						parameter.password = source.getPassword();
						parameter.ip = source.getIP();
						parameter.port = source.getHTTPPort();
						parameter.cameraId = mDevice.getDeviceId();
						parameter.deviceId = pos.getDeviceId();
					}
					else
					{
						parameter.userId = data.LoginAccount;
						parameter.password = data.LoginPassword;
						parameter.ip = data.LoginHost;
						parameter.port = data.LoginPort;
						parameter.cameraId = mDevice.getId();
						parameter.deviceId = pos.getId();
					}
					parameter.connectTimeOut = data.TimeoutValue;
					parameter.ManualRecordListener = this;
					parameter.POSLiveListener = monitorF;
					mMessageStream = new MessageStream(parameter);
					((MessageStream)mMessageStream).setMediaRecordStatus(mDevice.isRecord());
					mMessageStream.start();

				}//POS
			}
		}//live Mode !!!!
		else
		{
			// Playback starts only with playback permission, from startTime, on the tagged stream
			// or with a null stream id when no tag is set.
			if(mDevice.getDevicePermission().getPlayback())
			{
				if(stream_switcher.getTag() == null)
					monitorF.startPlayback(startTime,null,DetailViewContent.PlaybackSource.Origin);
				else monitorF.startPlayback(startTime,(String) stream_switcher.getTag(),DetailViewContent.PlaybackSource.Origin);
			}
		}//Playback MODE!!!



		// On API level M and later, a permission failure left in DataManager is shown as a toast.
		if(DataManager.getInstance().getShowPermission()!= null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if(DataManager.getInstance().getShowPermission().equals("android.permission.WRITE_EXTERNAL_STORAGE"))
				((CameraMonitorFragment) monitorF).showSnapShotToast(R.string.SavePhotoFailMsg);
			else if(DataManager.getInstance().getShowPermission().equals("android.permission.RECORD_AUDIO"))
				((CameraMonitorFragment) monitorF).showSnapShotToast(R.string.audio_out_fail);

			// Clearing the saved permission makes the toast appear once.
			DataManager.getInstance().setShowPermissionInfo(null);
		}//Android 6.0 no permission

	}

	/**
	 * Permission-gated buttons stay disabled without permission, even when enable is true.
	 */
	private void setButtonEnable(boolean enable)
	{
		ptz.setEnabled(enable);
		presentPoint.setEnabled(enable&& mDevice.getDevicePermission().getLivePTZ());
		presetTour.setEnabled(enable&& mDevice.getDevicePermission().getLivePTZ());
		snapshot.setEnabled(enable);
		DO.setEnabled(enable&& mDevice.getDevicePermission().getLiveSendDO());
		digitalPtz.setEnabled(enable);
		audioTalk.setEnabled(enable&& mDevice.getDevicePermission().getLiveSendAudio());

	}

	/**
	 * Sends the current state of the given output index, so onItemClick must toggle
	 * mIsDigitalOutputOn before calling it. URL and credentials follow the server type as in
	 * dialogListener. ONVIF outputs use the output token at that index with the state active or
	 * inactive.
	 */
	private void triggerDo(int index)
	{
		String url = "";
		String ID="";
		String pwd = "";
		if(mServerType == ProductInfo.ServerType.Cam  )
		{
			url = UrlManager.getInstance().getCamDOUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort, String.valueOf(index), mDevice.getOutputValue(mIsDigitalOutputOn[index]));
			ID =DataManager.getInstance().getSitesListData().LoginAccount;
			pwd =DataManager.getInstance().getSitesListData().LoginPassword;
		}
		else if(mServerType == ProductInfo.ServerType.VideoServer)
		{
			url = UrlManager.getInstance().getVSDOUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort,String.valueOf(DataManager.getInstance().getVideoServer().selectedChannel), String.valueOf(index), mDevice.getOutputValue(mIsDigitalOutputOn[index]));
			ID =DataManager.getInstance().getSitesListData().LoginAccount;
			pwd =DataManager.getInstance().getSitesListData().LoginPassword;

		}
		else if(mServerType == ProductInfo.ServerType.ERCServer || mServerType == ProductInfo.ServerType.Cloud)
		{
			// As with presets, a device without a channel gets the camera URL and one with a
			// channel gets the video-server URL, both on its own address.
			if(mDevice.getChannel() == null)
			{
				url = UrlManager.getInstance().getCamDOUrl(mDevice.getIP(), mDevice.getHTTPPort(), String.valueOf(index), mDevice.getOutputValue(mIsDigitalOutputOn[index]));
				ID =mDevice.getAccount();
				pwd =mDevice.getPassword();
			}
			else
			{
				url = UrlManager.getInstance().getVSDOUrl(mDevice.getIP(), mDevice.getHTTPPort(), mDevice.getChannel(), String.valueOf(index), mDevice.getOutputValue(mIsDigitalOutputOn[index]));
				ID =mDevice.getAccount();
				pwd =mDevice.getPassword();
			}
		}
		else if(mServerType == ProductInfo.ServerType.CMS)
		{
			Source source = DataManager.getInstance().getSource(mDevice.getSourceId());
			// For CMS and the default branch, an index beyond the state array leaves the URL
			// empty, so no request is sent.
			if(index < mIsDigitalOutputOn.length)
			{
				if("ONVIF".equals(mDevice.getMediaType()))
				{
					String status = mIsDigitalOutputOn[index] ? "active" : "inactive";
					url = UrlManager.getInstance().getONVIFDOUrl(source.getIP(), source.getHTTPPort(),mDevice.getDeviceId(), mDevice.getONFIVToken().get(index),status);	
				}
				else
				{
					url	 = UrlManager.getInstance().getDOUrl(source.getIP(), source.getHTTPPort() , mDevice.getDeviceId(),String.valueOf(index),mDevice.getOutputValue(mIsDigitalOutputOn[index]));
				}

				ID =source.getAccount();
				pwd =source.getPassword();
			}
		}
		else
		{
			if(index < mIsDigitalOutputOn.length)
			{
				if("ONVIF".equals(mDevice.getMediaType()))
				{
					String status = mIsDigitalOutputOn[index] ? "active" : "inactive";
					url = UrlManager.getInstance().getONVIFDOUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort,mDevice.getId(), mDevice.getONFIVToken().get(index),status);	
				}
				else
				{
					url	= UrlManager.getInstance().getDOUrl(DataManager.getInstance().getSitesListData().LoginHost, DataManager.getInstance().getSitesListData().LoginPort , mDevice.getId(),String.valueOf(index),mDevice.getOutputValue(mIsDigitalOutputOn[index]))	;
				}

				ID =DataManager.getInstance().getSitesListData().LoginAccount;
				pwd =DataManager.getInstance().getSitesListData().LoginPassword;
			}
		}
		// The request goes out only when the URL, account and password are all non-empty.
		if(!url.equals("") &&!ID.equals("")  &&!pwd.equals(""))
			executeHttpGet(url,ID,pwd);
	}

	@Override
	public PTZHandler getPTZHandler() {
		return ptzHandler;
	}

	/**
	 * Captures PTZ mode, PTZ speed, stream id, the video stream, the event stream and the
	 * transfer, so the next instance can continue them through setParameter and resumeShow.
	 * Returns null when no monitor has a stream.
	 */
	@Override
	public DetailView.ToolSettings getToolSettings() {

		// monitor is checked first; otherwise monitorF's stream is used.
		if(monitor != null && monitor.getStream()!= null )
		{
			DetailView.ToolSettings mToolSettings = new DetailView.ToolSettings();

			mToolSettings.ptzOption = ptzHandler.getPTZOption();
			mToolSettings.PTZSpeedIndex = ptzHandler.getPTZSpeedIndex();
			if(stream_switcher.getTag() != null)
				mToolSettings.streamId = (String) stream_switcher.getTag();
			mToolSettings.stream = monitor.getStream();
			mToolSettings.messageStream = mMessageStream;
			mToolSettings.transfer = mTransfer;

			return mToolSettings;
		}
		else if(monitorF!= null && monitorF.getStream()!= null )
		{
			DetailView.ToolSettings mToolSettings = new DetailView.ToolSettings();

			mToolSettings.ptzOption = ptzHandler.getPTZOption();
			mToolSettings.PTZSpeedIndex = ptzHandler.getPTZSpeedIndex();
			if(stream_switcher.getTag() != null)
				mToolSettings.streamId = (String) stream_switcher.getTag();
			mToolSettings.stream = monitorF.getStream();
			mToolSettings.messageStream = mMessageStream;
			mToolSettings.transfer = mTransfer;

			return mToolSettings;
		}
		else
			return null;
	}

	/**
	 * Applies ControlStatus messages to the views on the thread whose looper it was created on.
	 * Callbacks that post here therefore leave those views alone themselves.
	 */
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			// The message's what is the ControlStatus ordinal set by sendMessage.
			ControlStatus status = ControlStatus.getStatus(msg.what);
			switch(status)
			{
			// When the connection is up, tools are enabled and playback speed is shown in
			// playback. Paused digital PTZ restarts, and optical PTZ shows its speed icon. A true
			// digitalPtz tag records the connected state.
			case SUCCESS :
				setButtonEnable(true);
				if(mCurrentMode == DetailView.Mode.Playback)  playbackSpeed.setVisibility(View.VISIBLE);
				if(ptzHandler.getPTZOption() == PTZHandler.PTZOption.Pause)
					ptzHandler.startPTZDigital();
				else
				if(ptzHandler.getPTZOption() == PTZHandler.PTZOption.Optical)
					ptz_speed.setVisibility(View.VISIBLE);	

				digitalPtz.setTag(true);
				break;
			// No content disables the tools but keeps DO enabled. Digital PTZ is paused, not
			// stopped, so SUCCESS can restart it when the option reads Pause.
			case NO_CONTENT :
				setButtonEnable(false);
				DO.setEnabled(true);

				if(mPTZPanel.isShow())
					mPTZPanel.dismiss();
				if(ptzHandler.getPTZOption() == PTZHandler.PTZOption.Digital)
					ptzHandler.pausePTZ();
				if(mPresentPointDialog.isShowing())
					mPresentPointDialog.dismiss();
				if(mPresetTourDialog.isShowing())
					mPresetTourDialog.dismiss();

				if(mCurrentMode == DetailView.Mode.Playback)  playbackSpeed.setVisibility(View.VISIBLE);
				digitalPtz.setTag(false);

				break;
			// Video loss stops any PTZ fully and hides both speed indicators, but keeps DO usable.
			case VIDEO_LOSS :
				setButtonEnable(false);
				DO.setEnabled(true);

				if(mPTZPanel.isShow())
					mPTZPanel.dismiss();
				if(ptzHandler.getPTZOption() != PTZHandler.PTZOption.None)
					stopPTZ();
				if(mPresentPointDialog.isShowing())
					mPresentPointDialog.dismiss();
				if(mPresetTourDialog.isShowing())
					mPresetTourDialog.dismiss();

				playbackSpeed.setVisibility(View.GONE);
				ptz_speed.setVisibility(View.GONE);


				break;
			// Disconnection disables DO too, and closes the DO and playback speed panels.
			case DISCONNECTION :

				setButtonEnable(false);
				if(mPTZPanel.isShow())
					mPTZPanel.dismiss();
				if(ptzHandler.getPTZOption() != PTZHandler.PTZOption.None)
					stopPTZ();
				if(mPresentPointDialog.isShowing())
					mPresentPointDialog.dismiss();
				if(mPresetTourDialog.isShowing())
					mPresetTourDialog.dismiss();
				if(mDOPanel.isShow())
					mDOPanel.dismiss();

				playbackSpeed.setVisibility(View.GONE);
				mPlaybackSpeedPanel.dismiss();
				ptz_speed.setVisibility(View.GONE);

				break;
			// Record state changes update the button, the header light and the device flag
			// together.
			case Manual_Record_On :
				manualRecord.setActivated(true);
				manual_record_warning.setBackgroundResource(R.drawable.header_red_light_2x);
				mDevice.setRecord(true);
				break;
			case Manual_Record_Off :
				manualRecord.setActivated(false);
				manual_record_warning.setBackgroundResource(R.drawable.header_gray_light_2x);
				mDevice.setRecord(false);
				break;
			// A false tag on dio_frame marks the DIO connection as lost; UPDATE_DIO sets it back
			// to true.
			case DIO_Connect_Loss :
				dio_frame.setTag(false);
				dio_icon.setImageResource(R.drawable.connect_loss_2x);
				break;
			case UPDATE_DIO :
				dio_frame.setTag(true);
				boolean isEnable =msg.getData().getBoolean("isEnable");
				// The icon's tag carries the port state read from the bundle, and the icon differs
				// for DI and DO items.
				synchronized (dio_icon) 
				{
					Item item = (Item) mElement;
					dio_icon.setTag(isEnable);
					if(isEnable)
					{
						if(item.getItemType() == Item.ItemType.DI)
							dio_icon.setImageResource(R.drawable.di_on_light_2x);
						else dio_icon.setImageResource(R.drawable.do_on_light_2x);
					}
					else
					{
						if(item.getItemType() == Item.ItemType.DI)
							dio_icon.setImageResource(R.drawable.di_off_light_2x);
						else dio_icon.setImageResource(R.drawable.do_off_light_2x);
					}
				}
				break;
			// An audio output failure stops the transfer, resets the button and shows an error
			// dialog.
			case SHOW_AUDIO_OUT_ERROR :
				mTransfer.stopTransfer();
				audioTalk.setActivated(false);
				mErrorDialog.showMessage(R.string.loginFailErrorTitle, R.string.audio_out_fail ,null);
				break;
			// Applies the tour position reported by onFinished to the dialog, the device and the
			// button state.
			case UPDATE_PRESET_TOUR :
				int Position = msg.getData().getInt("Position");
				mPresetTourDialog.setLastPosition(Position);

				mDevice.setPresetTourPosition(Position);

				if(mDevice.getPresetTourPosition() != 0 )
					presetTour.setActivated(true);
				else presetTour.setActivated(false);
				break;
			case Clearn_BookMark :
				clearnBookMark();
				break;
			case UPDATE_TIME_TRACK_FILTER :
				if(mTimeTrackFilterDialog!=null)
					((TimeTrackFilterDialog)mTimeTrackFilterDialog).update();
				break;
			case UpdateFilter:
				if(mEventFilterDialog2!=null)
					mEventFilterDialog2.update();
				break;
			case UPDATE_BOOKMARK :
				if(mBookmarkDialog!=null)
					mBookmarkDialog.afterTextChanged(null, null);
				break;
			default:
				break;
			}
		}


	}

	/**
	 * Both helpers create their tool on first use and reuse it for later requests.
	 */
	public  void  executeHttpPut(String url,String ID,String Password)
	{
		if(httpPutTool == null) 
			httpPutTool = new HttpPutTool();
		httpPutTool.execute(url,ID,Password);
	}
	public  void  executeHttpGet(String url,String ID,String Password)
	{
		if(httpGetTool == null) 
			httpGetTool = new HttpGetTool();
		httpGetTool.execute(url,ID,Password);
	}

	/**
	 * Posting through myHandler moves the work from the caller's thread to the handler's thread;
	 * ControlStatus.getStatus decodes the ordinal.
	 */
	private void sendMessage(ControlStatus status,Bundle bundle)
	{
		Message msg = new Message();
		msg.what = status.ordinal();
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}
	private void sendMessage(ControlStatus status)
	{
		Message msg = new Message();
		msg.what = status.ordinal();
		myHandler.sendMessage(msg);
	}

	private void removeMessage(ControlStatus status)
	{
		myHandler.removeMessages(status.ordinal());
	}

	/**
	 * Pending SUCCESS and VIDEO_LOSS messages are removed first, so an older status cannot be
	 * applied after a newer one. Any status other than Success, VideoLoss or No_Content is treated
	 * as a disconnection.
	 */
	@Override
	public void onConnectStatusChange(OnConnectStatusChangeListener.ConnectStatus status)
	{
		removeMessage(ControlStatus.SUCCESS);
		removeMessage(ControlStatus.VIDEO_LOSS);
		if(status == OnConnectStatusChangeListener.ConnectStatus.Success)  sendMessage(ControlStatus.SUCCESS);
		else if(status == OnConnectStatusChangeListener.ConnectStatus.VideoLoss)  sendMessage(ControlStatus.VIDEO_LOSS);
		else if(status == OnConnectStatusChangeListener.ConnectStatus.No_Content)	sendMessage(ControlStatus.NO_CONTENT);
		else sendMessage(ControlStatus.DISCONNECTION);
	}

	/**
	 * Handles clicks in the PTZ, playback speed, PTZ speed, time scale and DO panels, telling them
	 * apart by the PanelId ordinal each was given in initShow.
	 */
	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) 
	{
		if( source.getId() == ToolbarPanel.PanelId.PTZ.ordinal()  )
		{
			// Position 0 stops whichever PTZ mode is active. Positions 1 and 2 switch to digital
			// or optical only when that mode is not already on.
			if(pos==0 && ptzHandler.getPTZOption()!= PTZHandler.PTZOption.None )
			{
				ptz_speed.setVisibility(View.GONE);
				if(mPTZSpeedPanel.isShow())
					mPTZSpeedPanel.dismiss();
				stopPTZ();
				monitorF.reDraw();
			}//Stop All PTZ
			else if(pos==1 && ptzHandler.getPTZOption()!= PTZHandler.PTZOption.Digital)
			{
				ptz_speed.setVisibility(View.GONE);
				ptzHandler.startPTZDigital();
				mPTZPanel.setActionItemIconActive(1, true);
				mPTZPanel.setActionItemIconActive(2, false);
				ptz.setActivated(true);
			}//Digital PTZ
			else if(pos==2 && ptzHandler.getPTZOption()!= PTZHandler.PTZOption.Optical)
			{
				ptz_speed.setVisibility(View.VISIBLE);
				// Digital PTZ is stopped and the monitor redrawn before optical control starts.
				ptzHandler.stopPTZ();
				monitorF.reDraw();
				ptzHandler.startPTZOptical();
				mPTZPanel.setActionItemIconActive(1, false);
				mPTZPanel.setActionItemIconActive(2, true);
				ptz.setActivated(true);
			}//Optical PTZ
		}
		else if(source.getId() == ToolbarPanel.PanelId.PlaybackSpeed.ordinal())
		{

			// Speed changes are ignored while the playback UI is locked. On servers other than
			// Cam, VideoServer, ERCServer and ZNR, the UI is locked for the play-rate change.
			if(!PlaybackUILockListener.getLockUIStatus())
			{
				if(DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.Cam && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.VideoServer && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer &&  DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ZNR )
					PlaybackUILockListener.LockUI(PlaybackAction.Playback_Set_PlayRate) ;

				int [] id ;
				int [] focus_id;
				String[]  mode ;

				// These are the same speed sets as in setParameter; mode holds the rate string
				// sent to the playback tool for each panel position.
				if(mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer  )
				{
					id = new int []{R.drawable.speed_x1_enable_2x, R.drawable.speed_x2_enable_2x,R.drawable.speed_x4_enable_2x, R.drawable.speed_x8_enable_2x};
					focus_id = new int []{R.drawable.speed_x1_focus_2x, R.drawable.speed_x2_focus_2x,R.drawable.speed_x4_focus_2x, R.drawable.speed_x8_focus_2x};
					mode = new String []{"1.0","2.0","4.0","8.0"};
				}
				else if(mServerType == ProductInfo.ServerType.ZNR )
				{
					id = new int []{R.drawable.speed_x1_enable_2x};
					focus_id = new int []{R.drawable.speed_x1_focus_2x};
					mode = new String []{"1.0"};
				}
				else
				{
					id = new int []{R.drawable.speed_f_enable_2x,R.drawable.speed_x1_2_enable_2x,R.drawable.speed_x1_enable_2x,R.drawable.speed_x2_enable_2x,R.drawable.speed_x4_enable_2x,R.drawable.speed_x8_enable_2x};
					focus_id = new int []{R.drawable.speed_f_focus_2x,R.drawable.speed_x1_2_focus_2x,R.drawable.speed_x1_focus_2x,R.drawable.speed_x2_focus_2x,R.drawable.speed_x4_focus_2x,R.drawable.speed_x8_focus_2x};
					mode = new String []{"f","0.5","1.0","2.0","4.0","8.0"};
				}

				// Only the chosen position gets the focus icon; the others are reset to their
				// normal icons.
				for(int i = 0 ; i < mode.length ; i++)
				{
					if(i == pos)
					{
						mPlaybackSpeedPanel.setActionItemIcon(i, focus_id[i]);
						playbackSpeed.setImageResource(id[i]);
						if(mServerType != ProductInfo.ServerType.ZNR )
						{
							// Step mode f on servers other than Cam pauses playback, shows the
							// step tip and waits 350 ms before the mode is set.
							if(mServerType != ProductInfo.ServerType.Cam && mode[i].equals("f"))//step-by-step mode
							{
								playbackTool.pause(true);
								((CameraMonitorFragment)monitorF).onPlaybackStatusChanged(false);
								((CameraMonitorFragment)monitorF).showStepByStepTip();
								try {
									Thread.sleep(350);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// The direction is always Forward; the rate string comes from mode at
							// the chosen position.
							playbackTool.setPlayMode("Forward",mode[i]);
							playbackSpeed.setTag(pos);

							if(mServerType != ProductInfo.ServerType.Cam && mServerType != ProductInfo.ServerType.VideoServer)
							{
								// Entering step mode moves the current time to the current frame.
								// When the previous rate on the six-entry scale was f and the new
								// position is not 0, playback is paused and the mode set again.
								if(mode[i].equals("f"))
									playbackTool.setCurrentTime( playbackTool.getCurrentFrameTime());
								if(mode[playbackParameter.getPlayRateIndex()].equals("f") && i != 0) //last mode is "f" change to normal mode ,must stop first
								{
									playbackTool.pause(true);
									((CameraMonitorFragment)monitorF).onPlaybackStatusChanged(false);
									playbackTool.setPlayMode("Forward",mode[i]);
								}

							}
						}
					}
					else
					{
						mPlaybackSpeedPanel.setActionItemIcon(i, id[i]);

					}
				}
				// Converts the Cam and VideoServer panel slot back to the six-entry rate index: slot 0 (x1)
				// becomes 2 and slot 3 (x8) becomes 5. Other server types store pos unchanged.
				int dex = pos;
				if(mServerType == ProductInfo.ServerType.Cam || mServerType == ProductInfo.ServerType.VideoServer) dex = dex + 2;
				playbackParameter.setPlayRateIndex(dex);
			}
		}
		else if(source.getId() == ToolbarPanel.PanelId.PTZSpeed.ordinal())
		{

			// The chosen PTZ speed goes to ptzHandler and is stored as the device default, which
			// setParameter uses to focus the same entry next time.
			int [] id = new int []{R.drawable.speed_x1_enable_2x,R.drawable.speed_x2_enable_2x,R.drawable.speed_x3_enable_2x,R.drawable.speed_x4_enable_2x,R.drawable.speed_x5_enable_2x,R.drawable.speed_x6_enable_2x,R.drawable.speed_x7_enable_2x,R.drawable.speed_x8_enable_2x,R.drawable.speed_x9_enable_2x,R.drawable.speed_x10_enable_2x};
			int [] focus = new int []{R.drawable.speed_x1_focus_2x,R.drawable.speed_x2_focus_2x,R.drawable.speed_x3_focus_2x,R.drawable.speed_x4_focus_2x,R.drawable.speed_x5_focus_2x,R.drawable.speed_x6_focus_2x,R.drawable.speed_x7_focus_2x,R.drawable.speed_x8_focus_2x,R.drawable.speed_x9_focus_2x,R.drawable.speed_x10_focus_2x};

			for(int i = 0 ; i < id.length ; i++)
			{
				if(i == pos)
				{
					mPTZSpeedPanel.setActionItemIcon(i, focus[i]);
					ptz_speed.setImageResource(id[i]);
					//Set PTZ Speed Here
					ptzHandler.setPTZSpeedIndex(pos);
					mDevice.setDefaultSpeedIndex(pos);
				}
				else mPTZSpeedPanel.setActionItemIcon(i, id[i]);
			}
		}
		else if(source.getId() == ToolbarPanel.PanelId.TimeTrackScale.ordinal())
		{
			// Reselecting the current scale does nothing. Otherwise the focus moves, the index is
			// saved in playbackParameter and the visible span changes.
			if( playbackParameter.getDurationIndex() != pos )
			{
				int [] button = {R.drawable.duration_icon_05min_enable_2x, R.drawable.duration_icon_10min_enable_2x,
						R.drawable.duration_icon_30min_enable_2x, R.drawable.duration_icon_01hour_enable_2x,
						R.drawable.duration_icon_02hour_enable_2x, R.drawable.duration_icon_04hour_enable_2x};
				int [] focus = {R.drawable.duration_icon_05min_focus_2x, R.drawable.duration_icon_10min_focus_2x,
						R.drawable.duration_icon_30min_focus_2x, R.drawable.duration_icon_01hour_focus_2x,
						R.drawable.duration_icon_02hour_focus__2x, R.drawable.duration_icon_04hour_focus_2x};
				long [] duration = {300000,600000,1800000,3600000,7200000,14400000};
				for(int i = 0 ; i < 6 ; i++)
				{
					if(i == pos)
					{
						mTimeTrackScalePanel.setActionItemIcon(i, focus[i]);
						playbackParameter.setDurationIndex(i);
						playbackTool.setScreenTime(duration[i]);

					}
					else mTimeTrackScalePanel.setActionItemIcon(i, button[i]);
				}
			}

		}
		else if(source.getId() == ToolbarPanel.PanelId.DO.ordinal() )
		{		
			// actionId is the output port index stored in the ActionItem, while pos is its slot in
			// the panel. Example: on a non-AXIS device the item at slot 0 has actionId 1.
			if(actionId >= 0)
			{
				// The state is flipped before triggerDo, which sends the new value.
				mIsDigitalOutputOn[actionId] = !mIsDigitalOutputOn[actionId];


				if(mIsDigitalOutputOn[actionId])
				{	
					TypedArray on = mContext.getResources().obtainTypedArray(R.array.do_on_list);

					mDOPanel.setActionItemIcon(pos,on.getResourceId(actionId, 0));
					on.recycle();
				}
				else
				{
					TypedArray off = mContext.getResources().obtainTypedArray(R.array.do_off_list);
					mDOPanel.setActionItemIcon(pos, off.getResourceId(actionId, 0));
					off.recycle();
				}



				triggerDo(actionId);

				boolean isEnable = false;
				// The DO button stays activated while any output is on.
				for(int i = 0 ; i < mIsDigitalOutputOn.length ; i++)
				{

					if(mIsDigitalOutputOn[i])
					{
						isEnable = true;
						break;
					}
				}

				if(isEnable)
				{
					DO.setActivated(true);
				}
				else
				{
					DO.setActivated(false);
				}

			}
		}
	}

	/**
	 * Stops PTZ and resets both PTZ menu entries and both PTZ buttons.
	 */
	private void stopPTZ()
	{
		ptzHandler.stopPTZ();
		mPTZPanel.setActionItemIconActive(1, false);
		mPTZPanel.setActionItemIconActive(2, false);
		ptz.setActivated(false);
		digitalPtz.setActivated(false);
	}

	@Override
	public void onStartScroll() {
		// Scrolling closes every popup, including the global menu.
		closePopWindow(DetailViewContent.ButtonType.StartScroll);
	}

	public Device getDevice() {

		return mDevice;
	}

	public ImageView getDigitalPtz() {

		return digitalPtz;
	}

	/**
	 * getMessageStream and getTransfer return the same references that getToolSettings packs.
	 */
	public Stream getMessageStream() {

		return mMessageStream;
	}

	public Transfer getTransfer() {

		return mTransfer;
	}


	/**
	 * Posts the record state to MyHandler so the button and light change on the handler's thread.
	 */
	@Override
	public void onReceivedManualRecordStatus(boolean isEnable) {

		if(isEnable)
			sendMessage(ControlStatus.Manual_Record_On);
		else sendMessage(ControlStatus.Manual_Record_Off);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Any touch outside a popup closes all popups. Returning false lets the touch continue to
		// other handlers.
		closePopWindow(DetailViewContent.ButtonType.None);
		return false;
	}

	/**
	 * Reloads the event filter dialog from the current Filter and shows it. An open dialog is
	 * dismissed first so it is shown with fresh data. For items, an UpdateFilter message posted
	 * after show resets the sub-item data.
	 */
	@Override
	public void eventFilter() {

		closePopWindow(DetailViewContent.ButtonType.Filter);

		if(mEventFilterDialog2!= null){

			if(mEventFilterDialog2.isShow())
				mEventFilterDialog2.dismiss();

			mEventFilterDialog2.setData(getFilter());
			

			if(mElement.getStructType() == Element.StructType.Item)
			{
				Item item = (Item) mElement;
				if(getFilter().getItemEventFilterEnable()!= null && getFilter().getItemEventFilterEnable().size()>0 )
					mEventFilterDialog2.isLinkedItem(true, item.getId());
				else
					mEventFilterDialog2.isLinkedItem(false, null);
			}
			else
				mEventFilterDialog2.isLinkedItem(false, null);

			mEventFilterDialog2.show();
			
			if(mElement.getStructType() == Element.StructType.Item)
				sendMessage(ControlStatus.UpdateFilter); //for reset sub filter data
		}
	}

	@Override
	public void timeTrackFilter() {

		closePopWindow(DetailViewContent.ButtonType.Filter);


		// An open dialog is dismissed first so it shows the freshly set data.
		if(mTimeTrackFilterDialog.isShow())
			mTimeTrackFilterDialog.dismiss();

		// Flags saved in DataManager by onCreateView override the Filter once and are then
		// cleared, so a later open uses the Filter alone.
		Filter mFilter = getFilter();
		if(DataManager.getInstance().getTimetrackFilter()!= null)
		{
			mFilter.setTimeTrackFilterEnable(DataManager.getInstance().getTimetrackFilter());
			DataManager.getInstance().clearnTimetrackFilter();
		}
		mTimeTrackFilterDialog.setData(mFilter);
		if(mElement.getStructType() == Element.StructType.Item)
			mTimeTrackFilterDialog.setSubItemTimeFilter(mElement.getId());

		// UPDATE_TIME_TRACK_FILTER is posted after show, so the dialog is updated once it is
		// displayed.
		mTimeTrackFilterDialog.show();

		sendMessage(ControlStatus.UPDATE_TIME_TRACK_FILTER);
	}

	/**
	 * Opens the add-bookmark dialog at the current time: wall-clock time in live mode, the
	 * playback position in playback. Playback is paused first.
	 */
	@Override
	public void bookmark() 
	{
		if(playbackTool != null && mCurrentMode == DetailView.Mode.Playback )
			playbackTool.pause(true);

		// The showing state is read before closePopWindow, and a dialog that is already showing is
		// not reset.
		boolean isBookmakShowing = mBookmarkDialog.isShow();

		closePopWindow(DetailViewContent.ButtonType.Bookmark);

		if(!isBookmakShowing){
			long Time = System.currentTimeMillis();

			if(mCurrentMode == DetailView.Mode.Playback )
				Time = playbackTool.getCurrentTime();

			// The dialog gets the site login account, the device and the chosen time.
			mBookmarkDialog.setData(DataManager.getInstance().getSitesListData().LoginAccount, mDevice,Time);
			mBookmarkDialog.show();
			
			// UPDATE_BOOKMARK, posted after show, lets the handler refresh the dialog's text
			// state.
			sendMessage(ControlStatus.UPDATE_BOOKMARK);
		}
	}



	private void clearnBookMark()
	{
		if(mBookmarkDialog != null)
			mBookmarkDialog.clien();
	}


	@Override
	public void onTransferDisconnect() {

		// The audio error is posted only when no alert is showing, and a pending one is removed
		// first, so at most one is queued.
		if( mErrorDialog.isAlertShowing() != true)
		{
			removeMessage(ControlStatus.SHOW_AUDIO_OUT_ERROR);
			sendMessage(ControlStatus.SHOW_AUDIO_OUT_ERROR);
		}
	}


	@Override
	public void onTransferConnect() {

	}

	/**
	 * A null list means the DIO connection dropped. Otherwise the first event whose port and io
	 * match this item (input for DI, output for DO) sets the state. The element must be a DI or DO
	 * item, the only case that registers this listener.
	 */
	@Override
	public void onNetworkDIOEventReceived(ArrayList<NetworkDIOEvent> list) {

		if(list != null )
		{
			Item item =(Item) mElement;
			String port = "";
			String io = "";

			if(item.getItemType() == Item.ItemType.DI)
			{
				DI di = (DI) item;
				port = di.getPort();
				io = "input";
			}
			else 
			{
				DO _do = (DO) item;
				port = _do.getPort();
				io = "output";
			}

			// isEnable starts false: code 101 turns it on, 102 turns it off, and any other code on
			// a matching event reports off.
			boolean isEnable = false;
			for( int i =0; i<list.size() ; i++)
			{
				NetworkDIOEvent event = list.get(i);
				if(event.port.equals(port) && event.io.equals(io))
				{	
					if(event.code.equals("101"))
						isEnable = true;
					else if(event.code.equals("102"))
						isEnable = false;

					Bundle bundle = new Bundle();
					bundle.putBoolean("isEnable", isEnable);
					sendMessage(ControlStatus.UPDATE_DIO,bundle);
					break;
				}
			}
		}
		else 
			sendMessage(ControlStatus.DIO_Connect_Loss);
	}

	@Override
	public void onMobileListenerEventReceived(ArrayList<MobileMessageEvent> list) 
	{
		if(list!= null) //the last event holds the current location
		{
			// An empty list changes nothing.
			int length = list.size();
			if(length > 0 )
			{
				MobileMessageEvent event = list.get(length-1);
				// An event with eventActive on stores its coordinates on the device; any other
				// value stores 0 for both.
				if(event.eventActive.equals("on"))
				{
					mDevice.setLatitude(event.Latitude);
					mDevice.setLongitude(event.Longitude);
				}
				else
				{
					mDevice.setLatitude("0");
					mDevice.setLongitude("0");
				}
			}
		}
	}

	@Override
	public void onFinished(XmlHandler.XmlType type, boolean isSuccess, Object object) {

		// A successful patrol-list result is the running tour's position as an Integer, passed to
		// MyHandler as UPDATE_PRESET_TOUR. A null object leaves the selection unchanged.
		if(type == XmlHandler.XmlType.GetPatrolList)
		{
			if(object != null)
			{
				Integer Position =(Integer) object;
				Bundle bundle = new Bundle();
				bundle.putInt("Position", Position);
				sendMessage(ControlStatus.UPDATE_PRESET_TOUR,bundle);
			}
		}
	}

	/**
	 * Ordinals double as Message.what codes, so sendMessage and getStatus must use this same enum.
	 * getStatus throws ArrayIndexOutOfBoundsException for a code outside the range.
	 */
	enum ControlStatus{
		DI1_DISABLE,
		DI1_ENABLE,
		DI2_DISABLE,
		DI2_ENABLE,
		DI3_DISABLE,
		DI3_ENABLE,
		DI4_DISABLE,
		DI4_ENABLE,
		SUCCESS,
		VIDEO_LOSS,
		DISCONNECTION,
		NO_CONTENT,
		Bookmark_Faill,
		Manual_Record_On,
		Manual_Record_Off,
		DIO_FRAME_GONE,
		UPDATE_DIO,
		DIO_Connect_Loss,
		SHOW_AUDIO_OUT_ERROR,
		UPDATE_PRESET_TOUR,
		UPDATE_TIME_TRACK_FILTER,
		Clearn_BookMark,
		UPDATE_BOOKMARK,
		UpdateFilter;
		public static ControlStatus getStatus( int  ordinal)
		{
			return ControlStatus.values()[ordinal];
		}
	}//Control Message Enum

}
