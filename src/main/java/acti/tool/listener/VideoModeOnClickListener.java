/*
 * Routes taps on the video detail screen's toolbar buttons to the matching action: popup panels
 * and dialogs, digital PTZ mode, manual recording, extended digital output, two-way audio,
 * sub-item navigation and playback time jumps. One of the two setVideoParameter overloads must run
 * before the first click, because onClick reads the panels, dialogs, views and device data they
 * store. The MonitorFragment overload also installs the UI-lock listener, while the Monitor
 * overload leaves any earlier one in place. Server requests are built from either the CMS source
 * record or the site login data and sent through content.executeHttpGet.
 */
package acti.tool.listener;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.DetailViewContent.ButtonType;
import acti.mobile.client.detail.view.Monitor;
import acti.mobile.client.detail.view.MonitorFragment;
import acti.mobile.client.detail.view.PTZHandler;
import acti.mobile.client.detail.view.PTZHandler.PTZOption;
import acti.mobile.client.detail.view.SubItemDetailView;
import acti.mobile.client.detail.view.VideoModeDetailViewContent;
import acti.tool.quickaction.QuickAction;
import acti.tool.view.DateTimePickerDialog;
import acti.tool.view.ListDialog;
import acti.tool.view.PlaybackTool;
import acti.tool.view.SlideableToolBar;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendeza.connection.MessageStream;
import com.zendeza.connection.Transfer;
import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.List;

public class VideoModeOnClickListener implements View.OnClickListener{

	private QuickAction ptzPanel;
	private QuickAction DOPanel;
	/**
	 * When set and reporting a locked UI, every click is ignored; when null, clicks are never
	 * blocked.
	 */
	private PlaybackUILockListener PlaybackUILockListener;
	/**
	 * Snapshot and digital PTZ redraw use monitor first and fall back to monitorF, so whichever
	 * overload was called decides which view receives those calls.
	 */
	private Monitor monitor;
	private MonitorFragment monitorF;
	private QuickAction PTZSpeedPanel;
	private DetailView.Mode currentMode;
	private SingleDialog singleDialog;
	private ExtendedDevice extendedDevice;
	private ListDialog presentPointDialog;
	private ListDialog presetTourDialog;
	private ListDialog streamDialog;
	private QuickAction playbackSpeedPanel;
	private DateTimePickerDialog dateTimePickerDialog;
	private PlaybackTool playbackTool;
	private QuickAction timeTrackScalePanel;
	private LinearLayout DIOFrame;
	private ImageView DIOIcon;
	/**
	 * Passed unchanged as the port argument when building the extended digital output URL in the
	 * dio_frame handler.
	 */
	private String itemPort;
	private Context context;
	/**
	 * Cached from the extended device by setVideoParameter; a null device leaves the previous
	 * values untouched, so the DIO handler may then build URLs from stale or null ids.
	 */
	private String extendedDeviceId, extendedDeviceSrc, extendedDeviceIdInSrc;
	private SlideableToolBar toolBar;
	private ImageView manualRecord, manualRecordWarning;
	private VideoModeDetailViewContent content;

	/**
	 * Stores only the content; every other field stays null until a setVideoParameter overload
	 * fills it, so clicks before that point would dereference null panels.
	 */
	public VideoModeOnClickListener(VideoModeDetailViewContent content)
	{
		this.content = content;
	}
	
	/**
	 * Overload for fragment-hosted video that, unlike the Monitor overload, also stores the
	 * UI-lock listener consulted at the start of onClick.
	 */
	public void setVideoParameter(MonitorFragment monitor, QuickAction ptzPanel
			 ,ListDialog presentPointDialog
			 ,ListDialog presetTourDialog
			 ,ListDialog streamDialog
			 ,SlideableToolBar toolBar
			 ,ImageView manualRecord
			 ,ImageView manualRecordWarning
			 ,QuickAction DOPanel
			 ,QuickAction playbackSpeedPanel
			 ,QuickAction ptzSpeedPanel
			 ,DateTimePickerDialog dateTimePickerDialog
			 ,PlaybackTool playbackTool
			 ,QuickAction timeTrackScalePanel
			 ,LinearLayout DIOFrame
			 ,ImageView DIOIcon
			 ,String itemPort
			 ,Context context
			 ,SingleDialog singleDialog
			 ,ExtendedDevice ed
			 ,DetailView.Mode currentMode
			 ,PlaybackUILockListener PlaybackUILockListener)
	{
		this.monitorF = monitor;
		this.ptzPanel = ptzPanel;
		this.presentPointDialog = presentPointDialog;
		this.presetTourDialog = presetTourDialog;
		this.streamDialog = streamDialog;
		this.toolBar = toolBar;
		this.manualRecord = manualRecord;
		this.manualRecordWarning = manualRecordWarning;
		this.DOPanel = DOPanel;
		this.PTZSpeedPanel = ptzSpeedPanel;
		this.playbackSpeedPanel = playbackSpeedPanel;
		this.dateTimePickerDialog = dateTimePickerDialog;
		this.playbackTool = playbackTool;
		this.timeTrackScalePanel = timeTrackScalePanel;
		this.DIOFrame = DIOFrame;
		this.DIOIcon = DIOIcon;
		this.itemPort = itemPort;
		this.context = context;
		this.singleDialog = singleDialog;
		extendedDevice = ed;
		this.currentMode = currentMode;
		// The three ids are copied out here so the DIO handler can build URLs without going back
		// to the device object.
		if(extendedDevice!=null)
		{
			extendedDeviceId = extendedDevice.getId();
			extendedDeviceSrc = extendedDevice.getSourceId();
			extendedDeviceIdInSrc = extendedDevice.getDeviceId();
		}
		this.PlaybackUILockListener = PlaybackUILockListener;
	}
	
	/**
	 * Overload for a Monitor-hosted view; it does not assign PlaybackUILockListener, so clicks
	 * stay unlocked unless the other overload set a listener earlier.
	 */
	public void setVideoParameter(Monitor monitor, QuickAction ptzPanel
			 ,ListDialog presentPointDialog
			 ,ListDialog presetTourDialog
			 ,ListDialog streamDialog
			 ,SlideableToolBar toolBar
			 ,ImageView manualRecord
			 ,ImageView manualRecordWarning
			 ,QuickAction DOPanel
			 ,QuickAction playbackSpeedPanel
			 ,QuickAction ptzSpeedPanel
			 ,DateTimePickerDialog dateTimePickerDialog
			 ,PlaybackTool playbackTool
			 ,QuickAction timeTrackScalePanel
			 ,LinearLayout DIOFrame
			 ,ImageView DIOIcon
			 ,String itemPort
			 ,Context context
			 ,SingleDialog singleDialog
			 ,ExtendedDevice ed
			 ,DetailView.Mode currentMode)
	{
		this.monitor = monitor;
		this.ptzPanel = ptzPanel;
		this.presentPointDialog = presentPointDialog;
		this.presetTourDialog = presetTourDialog;
		this.streamDialog = streamDialog;
		this.toolBar = toolBar;
		this.manualRecord = manualRecord;
		this.manualRecordWarning = manualRecordWarning;
		this.DOPanel = DOPanel;
		this.PTZSpeedPanel = ptzSpeedPanel;
		this.playbackSpeedPanel = playbackSpeedPanel;
		this.dateTimePickerDialog = dateTimePickerDialog;
		this.playbackTool = playbackTool;
		this.timeTrackScalePanel = timeTrackScalePanel;
		this.DIOFrame = DIOFrame;
		this.DIOIcon = DIOIcon;
		this.itemPort = itemPort;
		this.context = context;
		this.singleDialog = singleDialog;
		extendedDevice = ed;
		this.currentMode = currentMode;
		if(extendedDevice!=null)
		{
			extendedDeviceId = extendedDevice.getId();
			extendedDeviceSrc = extendedDevice.getSourceId();
			extendedDeviceIdInSrc = extendedDevice.getDeviceId();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Any true lock status swallows the tap entirely, including popup closing.
		if(PlaybackUILockListener == null || !PlaybackUILockListener.getLockUIStatus())
		{
			// resource ids are not constant in a library module, so no switch
			int viewId = v.getId();
			if (viewId == R.id.snapshot)
			{
						content.closePopWindow(ButtonType.Snapshot);
						
						// On Android 6 and later without storage permission, this tap only
						// requests it with request code 0; no snapshot is taken until a later tap
						// after the grant.
						if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(content.getActivity(), permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
							ActivityCompat.requestPermissions(content.getActivity(), new String[]{permission.WRITE_EXTERNAL_STORAGE}, 0);
						else
						{
							if(monitor != null)
								monitor.snapshot();
							else if(monitorF != null)
								monitorF.snapshot();
						}
			}
			else if (viewId == R.id.ptz)
			{
						// The showing state is captured before closePopWindow runs, and the panel
						// is shown only if it was not already showing, so tapping an open panel
						// leaves it closed instead of reopening it.
						boolean PTZisShow = ptzPanel.isShow();
						content.closePopWindow(ButtonType.PTZ);
						if (!PTZisShow) 
			            {
							ptzPanel.show(v);
			            }
			}
			else if (viewId == R.id.stream_switcher)
			{
						final boolean streamIsShow = streamDialog.isShowing();
						content.closePopWindow(ButtonType.StreamSwitcher);
						if (!streamIsShow) 
			            {
							streamDialog.show(toolBar);
			            }
			}
			else if (viewId == R.id.present_point)
			{
						boolean isShow = presentPointDialog.isShowing();
						content.closePopWindow(ButtonType.PresetPoint);
						if (!isShow) 
			            {
							// The preset point list is reset before each show, while the stream
							// and preset tour dialogs are shown without a reset.
							presentPointDialog.reset();
							presentPointDialog.show(toolBar);
			            }
			}
			else if (viewId == R.id.preset_tour)
			{
						final boolean presetTourIsShow = presetTourDialog.isShowing();
						content.closePopWindow(ButtonType.PresetTour);
						if (!presetTourIsShow) 
			            {
							presetTourDialog.show(toolBar);
			            }
			}
			else if (viewId == R.id.manual_record)
			{
						Device recordDev = content.getDevice();
						content.closePopWindow(ButtonType.ManualRecording);
			            // running is the new requested state, the inverse of the current flag; for
			            // example, a device not recording gives running true, which sends "start",
			            // activates the button and lights the red warning.
			            boolean running = !recordDev.isRecord();
			            recordDev.setRecord(running);
			            String url, id, pwd;
			            // CMS builds the URL from the device's source IP, HTTP port and id within
			            // that source, with the source's credentials. Other products use the site
			            // login host and port, the device's own id and the login credentials.
			            if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
			            {
			            	Source src = DataManager.getInstance().getSource(recordDev.getSourceId());
			            	if(running)
					        {              	  
			            	  url = UrlManager.getInstance().getManualRecordUrl(src.getIP(), src.getHTTPPort(), recordDev.getDeviceId(), "start");
			            	  manualRecord.setActivated(true);
			            	  manualRecordWarning.setBackgroundResource(R.drawable.header_red_light_2x);
			            	  // Repeats the value already set on the device by the earlier
			            	  // setRecord, so the flag matches the chosen branch either way.
			            	  recordDev.setRecord(true);
			            	  
					        }              	  
					        else
					        {
				               url = UrlManager.getInstance().getManualRecordUrl(src.getIP(), src.getHTTPPort(), recordDev.getDeviceId(), "stop"); 
				               manualRecord.setActivated(false);
			            	   manualRecordWarning.setBackgroundResource(R.drawable.header_gray_light_2x);
					           recordDev.setRecord(false);
					        }
					            
					        id = src.getAccount();
					        pwd = src.getPassword();
			            }
			            else
			            {
			            	SitesListData sitesListData = DataManager.getInstance().getSitesListData();
			            	if(running)
					        {              	  
			            	  url = UrlManager.getInstance().getManualRecordUrl(sitesListData.LoginHost, sitesListData.LoginPort, recordDev.getId(), "start");
			            	  manualRecord.setActivated(true);
			            	  manualRecordWarning.setBackgroundResource(R.drawable.header_red_light_2x);
			            	  recordDev.setRecord(true);
			            	  
					        }              	  
					        else
					        {
				               url = UrlManager.getInstance().getManualRecordUrl(sitesListData.LoginHost, sitesListData.LoginPort, recordDev.getId(), "stop"); 
				               manualRecord.setActivated(false);
			            	   manualRecordWarning.setBackgroundResource(R.drawable.header_gray_light_2x);
					           recordDev.setRecord(false);
					        }
					            
					        id = DataManager.getInstance().getSitesListData().LoginAccount;
					        pwd = DataManager.getInstance().getSitesListData().LoginPassword;
			            }
			             
			            // The request goes out with the button and light already updated, and the
			            // message stream is then told the new recording state; a failed request
			            // does not roll these back here.
			            content.executeHttpGet(url, id, pwd);
			            MessageStream ms = (MessageStream)content.getMessageStream();
			            ms.setMediaRecordStatus(running);
			}
			else if (viewId == R.id.digital_ptz)
			{
						PTZHandler pTZHandler = content.getPTZHandler();
						content.closePopWindow(ButtonType.PTZ);
						// Both Digital and Pause count as being inside digital PTZ, so a tap in
						// either state stops PTZ, redraws the video and deactivates the button.
						if(pTZHandler.getPTZOption() == PTZOption.Digital || pTZHandler.getPTZOption() == PTZOption.Pause)//leave digital PTZ status
						{
							pTZHandler.stopPTZ();
							if(monitor != null)
								monitor.reDraw();
							else if(monitorF != null)
								monitorF.reDraw();
							content.getDigitalPtz().setActivated(false);
						}
						else//enter digital PTZ status
						{		
							// The button's tag must hold a non-null Boolean or unboxing throws;
							// true starts digital PTZ, false enters the paused option, and both
							// activate the button.
							if((Boolean)content.getDigitalPtz().getTag())
								pTZHandler.startPTZDigital();
							else
								pTZHandler.pausePTZ();
							content.getDigitalPtz().setActivated(true);
						}
			}
			else if (viewId == R.id.Do)
			{
						final boolean doIsShow = DOPanel.isShow();
						content.closePopWindow(ButtonType.DigitalOutput);
						if (!doIsShow) 
			            {	
							DOPanel.show(v);
			            }
			}
			else if (viewId == R.id.playback_speed)
			{
						final boolean playbackSpeedIsShow = playbackSpeedPanel.isShow();
						// Passes ButtonType.None to closePopWindow, as the PTZ speed handler does,
						// instead of a button-specific type.
						content.closePopWindow(ButtonType.None);
						if (!playbackSpeedIsShow) 
			            {	
							playbackSpeedPanel.show(v);
			            }
			}
			else if (viewId == R.id.ptz_speed)
			{
						final boolean ptzSpeedIsShow = PTZSpeedPanel.isShow();
						content.closePopWindow(ButtonType.None);
						if (!ptzSpeedIsShow)
			            {
				            Device dev = content.getDevice();
					        // The speed panel is scrolled to the device's default speed index each
					        // time it opens, so a previous scroll position is not kept.
					        PTZSpeedPanel.setScroll(dev.getDefaultSpeedIndex());
					        PTZSpeedPanel.show(v);
			            }
			}
			else if (viewId == R.id.date_time_picker)
			{
						content.closePopWindow(ButtonType.DateTimePicker);
						// Toggles on the dialog's own showing state after popups are closed;
						// opening seeds the picker with the playback tool's current time.
						if(dateTimePickerDialog.isShowing())
							dateTimePickerDialog.dismiss();
						else
							dateTimePickerDialog.show(playbackTool.getCurrentTime());
			}
			else if (viewId == R.id.time_track_scale)
			{
						final boolean timeTrackScaleOutputIsShow = timeTrackScalePanel.isShow();
						content.closePopWindow(ButtonType.TimeTrackScale);
						if (!timeTrackScaleOutputIsShow)
			            {		
							timeTrackScalePanel.show(v);
			            }
			}
			else if (viewId == R.id.dio_frame)
			{
						// The frame's tag must be a non-null Boolean; when false the tap does
						// nothing, not even closing popups.
						final boolean DIOisShow = (Boolean)DIOFrame.getTag();
						if(DIOisShow)
						{
							String dioURL, account, password;
							SitesListData sitesListData = DataManager.getInstance().getSitesListData();
						    // The icon's tag and the URL choice are read under a lock on DIOIcon,
						    // so a concurrent tag update cannot change the state between the check
						    // and the URL build; the request itself is sent after the lock is
						    // released.
						    synchronized (DIOIcon)
							{
								// A false icon tag sends output value "1" and a true tag sends
								// "0". The tag itself is not changed here, so the displayed state
								// depends on code elsewhere updating it.
								if(!(Boolean)DIOIcon.getTag())
								{
									if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
									{
						              // Uses the cached source id and in-source device id from
						              // setVideoParameter, while the non-CMS branch uses the
						              // extended device's own id.
						              Source src = DataManager.getInstance().getSource(extendedDeviceSrc);
						              account = src.getAccount();
						              password = src.getPassword();
						              dioURL = UrlManager.getInstance().getExtendedDOUrl(src.getIP(), src.getHTTPPort(), extendedDeviceIdInSrc, itemPort, "1");
									}
									else
									{
										account = sitesListData.LoginAccount;
										password = sitesListData.LoginPassword;
										dioURL = UrlManager.getInstance().getExtendedDOUrl(sitesListData.LoginHost, sitesListData.LoginPort, extendedDeviceId, itemPort, "1");
									}
								}
								else
								{
									if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS)
									{
						              Source src = DataManager.getInstance().getSource(extendedDeviceSrc);
						              account = src.getAccount();
						              password = src.getPassword();
						              dioURL = UrlManager.getInstance().getExtendedDOUrl(src.getIP(), src.getHTTPPort(), extendedDeviceIdInSrc, itemPort, "0");
									}
									else
									{
										account = sitesListData.LoginAccount;
										password = sitesListData.LoginPassword;
										dioURL = UrlManager.getInstance().getExtendedDOUrl(sitesListData.LoginHost, sitesListData.LoginPort, extendedDeviceId, itemPort, "0");
									}
								}
								
							}
						    content.executeHttpGet(dioURL, account, password);
						}
			}
			else if (viewId == R.id.audio_talk)
			{
						content.closePopWindow(ButtonType.Audio_Talk);
						
						// Same permission pattern as snapshot, with microphone access: the first
						// tap without permission only requests it.
						if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(content.getActivity(), permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED))
							ActivityCompat.requestPermissions(content.getActivity(), new String[]{permission.RECORD_AUDIO}, 0);
						else
						{
				    		Transfer transfer = content.getTransfer();	
				    		// A null transfer makes the tap a no-op; otherwise the transfer's
				    		// running state is toggled and the button's activated state mirrors
				    		// the new state.
				    		if(transfer != null)
					        {
					        	if(!transfer.isRunning())
					        	{
					        		transfer.startTransfer();
				            		v.setActivated(true);
					        	}
					        	else
					        	{
					        		transfer.stopTransfer();
				            		v.setActivated(false);
					        	}
					        }	
						}
			}
			else if (viewId == R.id.subitem)
			{
						// Names are added in item order, so the index chosen in the dialog maps
						// directly back to the same item below.
						List<String> nameList = new ArrayList<String>();
				        for (int i = 0; i < extendedDevice.getItems().size(); i++) {
				          nameList.add(extendedDevice.getItems().get(i).getName());
				        }
				        
				         singleDialog.showListDialog(R.string.choose_device, nameList.toArray(new String[0]), new DialogInterface.OnClickListener()
				         {
				           public void onClick(DialogInterface arg0, int which)
				           {
				             // Guards against indexes outside the item list, for example a
				             // negative value or a list that shrank while the dialog was open.
				             if ((which >= 0) && (which < extendedDevice.getItems().size())) {
				               Item item = extendedDevice.getItems().get(which);
				               Intent intent = new Intent(context, SubItemDetailView.class);
				               intent.putExtra("Extended Device id", extendedDevice.getId());
				               intent.putExtra("Extended Device src", extendedDevice.getSourceId());
				               intent.putExtra("Extended Device id in src", extendedDevice.getDeviceId());
				               intent.putExtra("Item id", item.getId());
				               // context must be an Activity, since its launching intent is read
				               // to forward view, map and page extras to the sub-item screen;
				               // absent extras fall back to 0 or null.
				               intent.putExtra("addViewSelect", ((Activity)context).getIntent().getIntExtra("addViewSelect", 0));
				               intent.putExtra("SourceId", ((Activity)context).getIntent().getStringExtra("SourceId"));
				               intent.putExtra("ViewId", ((Activity)context).getIntent().getStringExtra("ViewId"));
				               intent.putExtra("ChildIndex", ((Activity)context).getIntent().getIntExtra("Current Page", 0));
				               intent.putExtra("ListIndex", content.getlistIndex());
				               intent.putExtra("GoogleMapViewIndex", ((Activity)context).getIntent().getIntExtra("GoogleMapViewIndex", 0));
				               intent.putExtra("GoogleMapViewId", ((Activity)context).getIntent().getStringExtra("GoogleMapViewId"));
				               intent.putExtra("GoogleMapOnViewDeviceKey", ((Activity)context).getIntent().getStringExtra("GoogleMapOnViewDeviceKey"));
				               // Only Live passes Live's ordinal; every other current mode,
				               // including null, opens the sub-item screen in Playback.
				               if (DetailView.Mode.Live == currentMode) {
				                 intent.putExtra("Mode Index", DetailView.Mode.Live.ordinal());
				               } else {
				                 intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
				               }
				               context.startActivity(intent);
				             }
				            
				           }
				         });
			}
			else if (viewId == R.id.to_current_time)
			{
						content.closePopWindow(ButtonType.GoToCurrentTime);
						// Jumps playback to 15000 ms before the device clock's now; for example, a
						// clock reading of 1,000,000 ms sets the time to 985,000 ms.
						playbackTool.setCurrentTime(System.currentTimeMillis()-15000);
			}
		}
	}

}
