/*
 * Builds one page of a six-slot overview grid and drives its previews. It inflates the layout,
 * then setParameter gives each slot a preview class and a title composed from the slot element's
 * struct type. The start, resume, pause, stop and low-memory calls pass on to those previews.
 * setParameter must run before startShow or resumeShow, because they read the previews and
 * totalChannel it fills in. Tapping a slot frame usually opens a list dialog whose entries depend
 * on element type, server product and permissions. The chosen entry either launches a detail, map
 * or Google-map activity with the absolute channel index, or stores TV-wall data and asks the
 * hosting Overview activity for TV-wall settings.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.Child;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.Element.StructType;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.ExtendedDevice.ExtendedDeviceType;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.Item.ItemType;
import acti.data.struct.LinkedDevice;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo.ServerType;
import acti.data.struct.Source;
import acti.data.struct.TVWallController;
import acti.data.struct.WebController;
import acti.mobile.client.MapLock;
import acti.mobile.client.detail.view.DetailView;
import acti.mobile.client.detail.view.GoogleMapOnView;
import acti.mobile.client.detail.view.MapLiveView;
import acti.mobile.client.detail.view.MapMatrixData;
import acti.tool.view.GlobalMenuList;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Overview page of up to six channel tiles. Each slot 0..5 ties together one title, one clickable
 * camera frame and one preview layout. A slot maps to the absolute channel index
 * page * sizeOfOverview + slot
 * in the element list and in the view's child list.
 */
public class OverviewContentForSlide implements View.OnClickListener{
	/**
	 * Must match the six camera, title and preview ids wired in initShow. It is also the page
	 * offset into the element and child lists.
	 */
	private final int sizeOfOverview = 6;
	
	/**
	 * Set in the constructor and used throughout as an Activity, both to read the launching
	 * intent's extras and to start child activities; the click path also casts it to Overview.
	 */
	private Context context;
	private View contentView;
	/**
	 * The four arrays below are all indexed by slot 0..5. initShow fills titles, cameras and
	 * channelPreviewLayouts, and setParameter rebuilds channelPreviews on every call.
	 */
	private TextView[] titles;
	private RelativeLayout[] cameras;
	private ChannelPreview[] channelPreviews;	
	private View[] channelPreviewLayouts;	
	/**
	 * Becomes true only after startShow or resumeShow has run on the UI thread. It is cleared when
	 * the map live entry is chosen, so a second map launch is ignored until the page is started or
	 * resumed again.
	 */
	private boolean canAction;
	/**
	 * Monitor held while the map branch of onClick builds its dialog.
	 */
	private Object canActionLock = new Object();
	
	// Parameter
	private int page;
	/**
	 * Elements for this page, indexed by slot; setParameter reads entries 0..5, so the array needs
	 * at least six entries, and a null entry marks an empty slot.
	 */
	private Element[] elements;
	/**
	 * Resized to match the first preview layout each time startShow or resumeShow runs.
	 */
	private RelativeLayout mapLayout;
	
	/**
	 * Number of slots that received a typed preview in the last setParameter call; every lifecycle
	 * loop walks slots 0 to totalChannel - 1.
	 */
	private int totalChannel;
	
	/**
	 * One list dialog shared by all slots, dismissed before pause, stop and lowMemory reach the
	 * previews.
	 */
	private SingleDialog singleDialog;
	
	/**
	 * Dismissed at the start of every click, so setGlobalMenuList must be called before any slot
	 * can be tapped.
	 */
	private GlobalMenuList mGlobalMenuList;
	
	/**
	 * The layout is inflated and initShow binds its views before the context is stored, which
	 * works because initShow only touches contentView; the dialog is created with the stored
	 * context.
	 */
	public OverviewContentForSlide(Context context)//Overview
	{		
		// Inflated with no parent, so the caller attaches the view it gets from getContentView.
		contentView = LayoutInflater.from(context).inflate(R.layout.overview_content, null);
		titles = new TextView[sizeOfOverview];
		channelPreviews = new ChannelPreview[sizeOfOverview];
		cameras = new RelativeLayout[sizeOfOverview];		
		channelPreviewLayouts = new View[sizeOfOverview];
				
		initShow();// Initial contentView
		
		this.context = context;
		
		singleDialog = new SingleDialog(this.context);
	}
	
	/**
	 * Must be called before startShow or resumeShow. For each slot it picks a preview class from
	 * the element's struct type, initialises it and sets the title and click handling. When the
	 * activity was opened with a ViewId, per-slot stream and display choices come from that view's
	 * child list at index page * 6 + slot; for example, page 2 slot 3 reads child 15.
	 */
	public void setParameter(int currentPage, Element[] elements, RelativeLayout mapLayout)
	{
		this.page = currentPage;
		this.elements = elements;
		this.mapLayout = mapLayout;
		
		// Reset so that calling this again for another page recounts the filled slots instead of
		// adding to the old count.
		totalChannel = 0;
		for(int count = 0; count < sizeOfOverview; count++)
		{
			// Device slot: a camera preview, with its stream taken from the view child when a
			// ViewId is present.
			if(elements[count] != null && elements[count].getStructType() == StructType.Device)
			{
				Device device = (Device)elements[count];
				totalChannel++;
				
				// ChannelPreviews initial
				channelPreviews[count] = new CameraChannelPreview(channelPreviewLayouts[count]);
				((CameraChannelPreview)channelPreviews[count]).initView(device);
				
				String sourceName = "";
				String cameraName = "";
				String title = "";
				
				// A ViewId extra on the launching intent means the page shows a saved view, so the
				// view child's default stream wins; without it the device's own default live
				// stream is used.
				String fromClass = ((Activity)context).getIntent().getStringExtra("ViewId");
				if(fromClass != null){
					//ViewId
					Child child1 = DataManager.getInstance().getView(fromClass).getChildList().get((page * sizeOfOverview) + count);
					((CameraChannelPreview)channelPreviews[count]).setDefaultStreamId(child1.getDefaultStreamId());  // Only View
				}else{
					//SourceId
					((CameraChannelPreview)channelPreviews[count]).setDefaultStreamId(device.getDefaultLive());
				}
				
				// A device tied to a source gets a source prefix. For example, source id 1 named S
				// and device id 3 named D give "1 S 3 D"; without a source the title is just getId
				// plus the name.
				if(device.getSourceId() != null)
				{
					Source source = DataManager.getInstance().getSource(device.getSourceId());
					sourceName = source.getId() + " " + source.getName();
					cameraName = device.getDeviceId() + " " + device.getName();
					title = sourceName + " " + cameraName;
				}
				else
				{
					cameraName = device.getId() + " " + device.getName();
					title = cameraName;
				}
				                            
				// Title setting
				cameras[count].setBackgroundColor(Color.BLACK);
				// A filled slot gets a visible title, and its frame routes taps to onClick, which
				// maps the frame id back to this slot.
				titles[count].setVisibility(View.VISIBLE);
				cameras[count].setOnClickListener(this);
				titles[count].setText(title);
				JUtil.setTextEllipsizeToEnd(titles[count]);				
				

			}
			else if(elements[count] != null && elements[count].getStructType() == StructType.Map)
			{
				// Map slot: a MapView preview titled with the map's name; a tap later leads to
				// goToMapView.
				totalChannel++;
				
				// ChannelPreviews initial
				channelPreviews[count] = new MapView(channelPreviewLayouts[count]);
				((MapView)channelPreviews[count]).initView(elements[count]);
				
				String title = "";
				title = elements[count].getName();                                        
				
				// Title setting
				cameras[count].setBackgroundColor(Color.BLACK);
				titles[count].setVisibility(View.VISIBLE);
				cameras[count].setOnClickListener(this);
				titles[count].setText(title);
				JUtil.setTextEllipsizeToEnd(titles[count]);				
				

			}
			else if(elements[count] != null && elements[count].getStructType() == StructType.ExtendedDevice)
			{
				// Only NetworkDIO, Park and Door extended devices are handled; for any other
				// extended type this pass assigns nothing to the slot and does not count it.
				ExtendedDevice extendedDevice = (ExtendedDevice)elements[count];
				
				// The three accepted types share the same title and click setup; only the preview
				// class differs.
				if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) 
				{	                               
					totalChannel++;
                                
					// ChannelPreviews initial
					if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park) 
					{
						// Park uses the park preview, NetworkDIO the DIO preview, and Door falls
						// through to the access preview.
						channelPreviews[count] = new ParkChannelPreview(channelPreviewLayouts[count]);
					} 
					else if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO) 
					{
						channelPreviews[count] = new NetworkDIOChannelPreview(channelPreviewLayouts[count]);
					} 
					else 
					{
						channelPreviews[count] = new AccessChannelPreview(channelPreviewLayouts[count]);
					}
					channelPreviews[count].initView(extendedDevice);
                                
					String sourceName = "";
					String extendedDeviceName = "";
					String title = "";
					
					// The title follows the same source-prefix rule as a device: source id and
					// name, then device id and name, or the element's own id and name when there
					// is no source.
					if(extendedDevice.getSourceId() != null)
					{
						Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
						sourceName = source.getId() + " " + source.getName();
						extendedDeviceName =extendedDevice.getDeviceId() + " " + extendedDevice.getName();
						title = sourceName + " " + extendedDeviceName;
					}
					else
					{
						extendedDeviceName = extendedDevice.getId() + " " + extendedDevice.getName();
						title = extendedDeviceName;
					}
					                                            
					// Title setting
					cameras[count].setBackgroundColor(Color.BLACK);
					titles[count].setVisibility(View.VISIBLE);
					cameras[count].setOnClickListener(this);
					titles[count].setText(title);
					JUtil.setTextEllipsizeToEnd(titles[count]);					
					

				}
			}
			else if(elements[count] != null && elements[count].getStructType() == StructType.Item)
			{
				// Item slot: only DI, DO, Station and Reader items are shown, and each can appear
				// either as an event preview or as the camera linked to it.
				Item item = (Item)elements[count];
				DisplayMode displayMode;
				Child child = null;
				
				if(item.getItemType() == ItemType.DI || item.getItemType() == ItemType.DO || item.getItemType() == ItemType.Station || item.getItemType() == ItemType.Reader)
				{
					// Items have no title of their own beyond their name, so the parent extended
					// device supplies the id and name that start the title.
					ExtendedDevice extendedDevice = item.getParent();
					totalChannel++;
					
					// The display mode comes from the view child when a ViewId is present,
					// otherwise from the item; the child is kept so the camera branch can reuse
					// its stream id.
					String fromClass = ((Activity)context).getIntent().getStringExtra("ViewId");
					if(fromClass != null){
						//ViewId
						child = DataManager.getInstance().getView(fromClass).getChildList().get((page * sizeOfOverview) + count);
						displayMode = child.getDefaultDisplayMode();  // Only View
					}else{
						//SourceId
						displayMode = item.getDefaultDisplayMode();
					}
					
					// Map mode falls back to Event; Camera mode needs a valid linked device
					if(displayMode == DisplayMode.Map)
					{
						displayMode = DisplayMode.Event;
					}
					else if(displayMode == DisplayMode.Camera)
					{
						if(item.getLinkedDevices() == null || item.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id) == null)
						{
							displayMode = DisplayMode.Event;
						}
					}
					
					// The event preview class follows the item type: Station uses the park
					// preview, DI and DO use the DIO preview, and Reader uses the access preview.
					if(displayMode == DisplayMode.Event)
					{
						// ChannelPreviews initial
						if(item.getItemType() == ItemType.Station)
						{
							channelPreviews[count] = new ParkChannelPreview(channelPreviewLayouts[count]);
						}
						else if(item.getItemType() == ItemType.DI || item.getItemType() == ItemType.DO)
						{
							channelPreviews[count] = new NetworkDIOChannelPreview(channelPreviewLayouts[count]);
						}
						else
						{
							channelPreviews[count] = new AccessChannelPreview(channelPreviewLayouts[count]);
						}
						channelPreviews[count].initView(item);
					}
					else if(displayMode == DisplayMode.Camera)
					{
						// Reaching this branch means the fallback above has already confirmed that
						// the first linked device exists in DataManager.
						Device device = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
						// ChannelPreviews initial
						channelPreviews[count] = new CameraChannelPreview(channelPreviewLayouts[count]);
						channelPreviews[count].initView(device);
						// Inside a view the child's default stream is used, otherwise the linked
						// camera's default live stream.
						if(child != null){
							((CameraChannelPreview)channelPreviews[count]).setDefaultStreamId(child.getDefaultStreamId());   //View
						}else{
							((CameraChannelPreview)channelPreviews[count]).setDefaultStreamId(device.getDefaultLive());
						}
					}
					
					String sourceName = "";
					String extendedDeviceName = "";
					String ioDeviceName = "";
					String title = "";
					
					if(extendedDevice.getSourceId() != null)
					{
						Source source = DataManager.getInstance().getSource(extendedDevice.getSourceId());
						sourceName = source.getId() + " " + source.getName();
						extendedDeviceName =extendedDevice.getDeviceId() + " " + extendedDevice.getName();
						ioDeviceName = item.getName();
						title = sourceName + " " + extendedDeviceName + " " + ioDeviceName;
					}
					else
					{
						extendedDeviceName = extendedDevice.getId() + " " + extendedDevice.getName();
						ioDeviceName = item.getName();
						title = extendedDeviceName + " " + ioDeviceName;
					}
					                             
					// Title setting
					cameras[count].setBackgroundColor(Color.BLACK);
					titles[count].setVisibility(View.VISIBLE);
					cameras[count].setOnClickListener(this);
					titles[count].setText(title);
					JUtil.setTextEllipsizeToEnd(titles[count]);					
					

				}
			}
			else if(elements[count] != null && elements[count].getStructType() == StructType.POS)
			{
				// POS slot: it is always counted, and it shows either a POS event preview or the
				// first linked camera, using the same mode fallback as items.
				POS pos = (POS)elements[count];
				DisplayMode displayMode;
				Child child = null;
				totalChannel++;
				
				String fromClass = ((Activity)context).getIntent().getStringExtra("ViewId");
				if(fromClass != null){
					//ViewId
					child = DataManager.getInstance().getView(fromClass).getChildList().get((page * sizeOfOverview) + count);
					displayMode = child.getDefaultDisplayMode();  // Only View
				}else{
					//SourceId
					displayMode = pos.getDefaultDisplayMode();
				}		
				
				// Map mode falls back to Event; Camera mode needs a valid linked device
				if(displayMode == DisplayMode.Map)
				{
					displayMode = DisplayMode.Event;
				}
				else if(displayMode == DisplayMode.Camera)
				{
					if(pos.getLinkedDevices() == null || pos.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id) == null)
					{
						displayMode = DisplayMode.Event;
					}
				}
				
				// Event mode, including a Map mode that fell back to it, uses the POS preview
				// bound to the POS element itself.
				if(displayMode == DisplayMode.Event)
				{
					// ChannelPreviews initial
					channelPreviews[count] = new POSChannelPreview(channelPreviewLayouts[count]);
					channelPreviews[count].initView(pos);
				}
				else if(displayMode == DisplayMode.Camera)
				{
					// The linked device is known to exist here, because Camera mode survives the
					// fallback only when the lookup returned non-null.
					Device device = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id);
					// ChannelPreviews initial
					channelPreviews[count] = new CameraChannelPreview(channelPreviewLayouts[count]);
					channelPreviews[count].initView(device);
					if(child != null){
						((CameraChannelPreview)channelPreviews[count]).setDefaultStreamId(child.getDefaultStreamId());  //View
					}else{
						((CameraChannelPreview)channelPreviews[count]).setDefaultStreamId(device.getDefaultLive());
					}
					
				}
				
				String sourceName = "";
				String posName = "";
				String title = "";
				
				// The title follows the same source-prefix rule as devices, using the POS device
				// id and name after the source id and name.
				if(pos.getSourceId() != null)
				{
					Source source = DataManager.getInstance().getSource(pos.getSourceId());
					sourceName = source.getId() + " " + source.getName();
					posName = pos.getDeviceId() + " " + pos.getName();
					title = sourceName + " " + posName;
				}
				else
				{
					posName = pos.getId() + " " + pos.getName();
					title = posName;
				}
				                            
				// Title setting
				cameras[count].setBackgroundColor(Color.BLACK);
				titles[count].setVisibility(View.VISIBLE);
				cameras[count].setOnClickListener(this);
				titles[count].setText(title);
				JUtil.setTextEllipsizeToEnd(titles[count]);				
				
			}
			else if(elements[count] != null && elements[count].getStructType() == StructType.GoogleMap)
			{
				// Google map slot: the title starts as the map name and is extended only in
				// tracking mode with a target set.
				GoogleMapView googleMapView = (GoogleMapView)elements[count];
				totalChannel++;
				
				// ChannelPreviews initial
				channelPreviews[count] = new GoogleMapChannelPreview(channelPreviewLayouts[count]);
				channelPreviews[count].initView(googleMapView);
				
				String title = "";
				title = googleMapView.getName();
				
				if(googleMapView.getGoogleMapMode() == GoogleMapMode.Tracking && googleMapView.getTrackingTarget() != null)
				{
					Element element = googleMapView.getTrackingTarget();
					if(element.getStructType() == StructType.Item)
					{
						Item item = (Item)element;
						if(element.getSourceId() != null)
						{
							Source source = DataManager.getInstance().getSource(element.getSourceId());
							
							title = source.getId() + " " + source.getName();
							title += "-" + item.getParent().getDeviceId() + " " + item.getParent().getName() + " " + item.getName();
						}
						else
						{
							title += "-" + item.getParent().getId() + " " + item.getParent().getName() + " " + item.getName();
						}
					}
					else
					{
						if(element.getSourceId() != null)
						{
							Source source = DataManager.getInstance().getSource(element.getSourceId());
							
							title = source.getId() + " " + source.getName();
							title += "-" + element.getDeviceId() + " " + element.getName();
						}
						else
						{
							title += "-" + element.getId() + " " + element.getName();
						}
					}
				}
				
				// Title setting
								
				cameras[count].setBackgroundColor(Color.BLACK);
				titles[count].setVisibility(View.VISIBLE);
				cameras[count].setOnClickListener(this);
				titles[count].setText(title);
				JUtil.setTextEllipsizeToEnd(titles[count]);				
				
			}
			else if(elements[count] != null && elements[count].getStructType() == StructType.WebController)
			{
				// Web controller slot: a preview titled with the controller's name; a tap offers
				// only a TV-wall entry, and only on CMS.
				WebController webController = (WebController)elements[count];
				totalChannel++;
				
				// ChannelPreviews initial
				channelPreviews[count] = new WebControllerChannelPreview(channelPreviewLayouts[count]);
				channelPreviews[count].initView(webController);
				
				String title = webController.getName();
				                            
				// Title setting
				cameras[count].setBackgroundColor(Color.BLACK);
				titles[count].setVisibility(View.VISIBLE);
				cameras[count].setOnClickListener(this);
				titles[count].setText(title);
				JUtil.setTextEllipsizeToEnd(titles[count]);				
				
			}
			else if(elements[count] != null && elements[count].getStructType() == StructType.TVWallController)
			{
				// TV-wall controller slot: a preview and a title are set, but this branch
				// registers no click listener on the frame.
				TVWallController tvWallController = (TVWallController)elements[count];
				totalChannel++;
				
				// ChannelPreviews initial
				channelPreviews[count] = new TVWallControllerChannelPreview(channelPreviewLayouts[count]);
				channelPreviews[count].initView(tvWallController);
				
				String title = tvWallController.getName();
				                            
				// Title setting
				cameras[count].setBackgroundColor(Color.BLACK);
				titles[count].setVisibility(View.VISIBLE);
				titles[count].setText(title);
				JUtil.setTextEllipsizeToEnd(titles[count]);
				
			}
			else
			{
				// ChannelPreviews initial
				channelPreviews[count] = new ChannelPreview(channelPreviewLayouts[count]);
				// Null elements and struct types not matched above get a plain preview. The
				// frame's listener is cleared, a background image is set and the title is hidden,
				// so the slot shows as empty.
				channelPreviews[count].initView(elements[count]);
                                
				// Title setting
				cameras[count].setOnClickListener(null);
				cameras[count].setBackgroundResource(R.drawable.bg2x);
				titles[count].setVisibility(View.GONE);
				
			}
		}
	}
	
	/**
	 * Must be set before the first tap, since onClick dismisses this menu unconditionally.
	 */
	public void setGlobalMenuList(GlobalMenuList globalMenuList)
	{
		mGlobalMenuList = globalMenuList;
	}
	
	/**
	 * Posting to the first preview layout delays the work until after layout, when its width and
	 * height are known. The map layout takes that size and sits below the title frame, each
	 * counted slot is started with its slot index, and map actions are enabled.
	 */
	public void startShow()
	{		
		channelPreviewLayouts[0].post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams mapLayoutParams =  new RelativeLayout.LayoutParams(channelPreviewLayouts[0].getWidth(), channelPreviewLayouts[0].getHeight());
				mapLayoutParams.addRule(RelativeLayout.BELOW, R.id.title_frame);
				mapLayout.setLayoutParams(mapLayoutParams);
				
				for(int count = 0; count < totalChannel; count++)
				{
					// The slot index goes to each preview, which lets per-slot state such as the
					// MapLock entry cleared in stop line up with this grid position.
					channelPreviews[count].startShow(count);
				}
				
				// Determine first time to press
				canAction = true;
			}
		});				
	}
	
	/**
	 * Same sizing as startShow, but previews resume rather than start; canAction is re-enabled so
	 * a map can be opened again after returning.
	 */
	public void resumeShow()
	{
		channelPreviewLayouts[0].post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams mapLayoutParams =  new RelativeLayout.LayoutParams(channelPreviewLayouts[0].getWidth(), channelPreviewLayouts[0].getHeight());
				mapLayoutParams.addRule(RelativeLayout.BELOW, R.id.title_frame);
				mapLayout.setLayoutParams(mapLayoutParams);
				
				for(int count = 0; count < totalChannel; count++)
				{
					channelPreviews[count].resumeShow(count);
				}
				// Determine first time to press
				canAction = true;
			}
		});
	}

	/**
	 * The list dialog is closed first so no stale menu remains over paused previews.
	 */
	public void pause(){
		if(singleDialog.isListShowing())
			singleDialog.dissmissList();
		for(int count = 0; count < totalChannel; count++)
		{
			channelPreviews[count].pause();
		}
	}
	
	/**
	 * Besides stopping each counted preview, stop resets that slot's MapLock entry to 0.
	 */
	public void stop(){
		if(singleDialog.isListShowing())
			singleDialog.dissmissList();
		for(int count = 0; count < totalChannel; count++)
		{
			channelPreviews[count].stop();
			MapLock.getInstance().setMapViewLock(count, 0);
		}
	}
	
	/**
	 * Closes the dialog and tells each counted preview that memory is low.
	 */
	public void lowMemory(){
		if(singleDialog.isListShowing())
			singleDialog.dissmissList();
		for(int count = 0; count < totalChannel; count++)
		{
			channelPreviews[count].lowMemory();
		}
	}

	/**
	 * Holds the inflated page; the caller attaches it to its own container.
	 */
	public View getContentView()
	{
		return contentView;
	}
	
	/**
	 * Slot order here, camera1..6 to 0..5, must match getIndexInCameraView, getCameraViewInIndex
	 * and the goTo methods, or a tap would act on the wrong element.
	 */
	private void initShow()
	{
		titles[0] = (TextView) contentView.findViewById(R.id.camera1_title);
		titles[1] = (TextView) contentView.findViewById(R.id.camera2_title);                        
		titles[2] = (TextView) contentView.findViewById(R.id.camera3_title);
		titles[3] = (TextView) contentView.findViewById(R.id.camera4_title);
		titles[4] = (TextView) contentView.findViewById(R.id.camera5_title);
		titles[5] = (TextView) contentView.findViewById(R.id.camera6_title);                        
		
		channelPreviewLayouts[0] = contentView.findViewById(R.id.channel_preview1);                        
		channelPreviewLayouts[1] = contentView.findViewById(R.id.channel_preview2);
		channelPreviewLayouts[2] = contentView.findViewById(R.id.channel_preview3);
		channelPreviewLayouts[3] = contentView.findViewById(R.id.channel_preview4);
		channelPreviewLayouts[4] = contentView.findViewById(R.id.channel_preview5);
		channelPreviewLayouts[5] = contentView.findViewById(R.id.channel_preview6);

		cameras[0] = (RelativeLayout) contentView.findViewById(R.id.camera1);
		cameras[1] = (RelativeLayout) contentView.findViewById(R.id.camera2);
		cameras[2] = (RelativeLayout) contentView.findViewById(R.id.camera3);
		cameras[3] = (RelativeLayout) contentView.findViewById(R.id.camera4);
		cameras[4] = (RelativeLayout) contentView.findViewById(R.id.camera5);
		cameras[5] = (RelativeLayout) contentView.findViewById(R.id.camera6);
	}

	/**
	 * Builds a list dialog for the tapped slot. Titles and enabled flags go into two parallel
	 * lists at the same positions, and the dialog callback matches the chosen row by its text, so
	 * entries can be left out without shifting the handling. Live and playback open an activity
	 * for the slot's absolute index; the TV-wall entry stores data on DataManager and on the
	 * activity intent, then calls getTvWallSettingXml.
	 */
	@Override
	public void onClick(final View v) {
		mGlobalMenuList.dismiss();
		
		
		// Any id that is not one of the six frames maps to slot 0.
		final int index = getIndexInCameraView(v.getId());
		
		final ArrayList<String> listItemTitleList = new ArrayList<String>();
		final ArrayList<Boolean> listItemEnabledList = new ArrayList<Boolean>();
		
		// Device: live is enabled by the live permission. Playback is enabled by the playback
		// permission or by an ERCServer product. The TV-wall entry appears only on CMS with a
		// TV-wall list, and needs both TV-wall permission and live permission.
		if(elements[index].getStructType() == StructType.Device)
		{
			final Device device = (Device) elements[index];
			
			listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
			listItemEnabledList.add(device.getDevicePermission().getLive());
			listItemTitleList.add(context.getResources().getString(R.string.playback));
			if(device.getDevicePermission().getPlayback() || DataManager.getInstance().getProductInfo().getProduct() == ServerType.ERCServer) {
				listItemEnabledList.add(true);
			} else {
				listItemEnabledList.add(false);
			}
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
            	   {
            		   listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
            		   listItemEnabledList.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
            	   }
			
			// On a BKS product no dialog is shown; the tap goes straight to playback of this slot.
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.BKS){
				((Overview)context).showLoading();
				goToLiveView(v.getId(),DetailView.Mode.Playback.ordinal());
			}else{
				singleDialog.showListDialog(R.string.ListAlertDialogTitle, listItemTitleList.toArray(new String[0]), listItemEnabledList, new DialogInterface.OnClickListener() 
			 	{						
			 		@Override
					public void onClick(DialogInterface dialog, int which) 
					{
			 			dialog.dismiss();
			 			
			 			// Guards against an out-of-range row before the title lookup.
			 			if(which >= 0 && which < listItemTitleList.size())
			 			{
			 				String itemTitle = listItemTitleList.get(which);
				 			if(itemTitle.equals(context.getResources().getString(R.string.ListAlertDialogLiveItemStr)))
				 			{
				 				((Overview)context).showLoading();
				 				goToLiveView(v.getId(), DetailView.Mode.Live.ordinal());
				 			}
				 			else if(itemTitle.equals(context.getResources().getString(R.string.playback)))
				 			{
				 				((Overview)context).showLoading();
				 				goToLiveView(v.getId(), DetailView.Mode.Playback.ordinal());
				 			}
						 	else if(itemTitle.equals(context.getResources().getString(R.string.send_to_tv_wall)))
							{
						 		// The TV-wall flow reads its target from DataManager and from
						 		// these extras on the hosting activity's intent, so they are set
						 		// before getTvWallSettingXml is called.
						 		DataManager.getInstance().setTVWallData(device, DisplayMode.Camera);
						 		((Activity)context).getIntent().putExtra("TVWallDeviceId", device.getId());		
						 		String streamId = null;
						 		// The stream follows the same rule as setParameter: the view
						 		// child's default stream when a ViewId is present, otherwise the
						 		// device's default live stream.
						 		String fromClass = ((Activity)context).getIntent().getStringExtra("ViewId");
								if(fromClass != null){
									//ViewId
									Child child = DataManager.getInstance().getView(fromClass).getChildList().get((page * sizeOfOverview) + index);
									streamId = child.getDefaultStreamId();  // View
								}else{
									//SourceId
									streamId = device.getDefaultLive();
								}
						 		((Activity)context).getIntent().putExtra("StreamId", streamId);
								((Overview)context).getTvWallSettingXml();
							}
			 			}
					}
			 	});		
			}
			 					
		}
		else if(elements[index].getStructType() == StructType.Map)
		{
			// Map: live is always enabled, and a TV-wall entry is added on CMS with a TV-wall
			// list.
			synchronized(canActionLock)
			{				
				final Map map = (Map) elements[index];					
				
				listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
				listItemEnabledList.add(true);
				
				if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
	            {
	            	listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
	            	listItemEnabledList.add(JUtil.hasTvWallPermission());
	            }
				
				singleDialog.showListDialog(R.string.ListAlertDialogTitle, listItemTitleList.toArray(new String[0]), listItemEnabledList, new DialogInterface.OnClickListener() 
			 	{						
			 		@Override
					public void onClick(DialogInterface dialog, int which) 
					{
			 			dialog.dismiss();
			 			
			 			if(which >= 0 && which < listItemTitleList.size())
			 			{
			 				String itemTitle = listItemTitleList.get(which);
				 			if(itemTitle.equals(context.getResources().getString(R.string.ListAlertDialogLiveItemStr)))
				 			{
				 				// Only the first choice after startShow or resumeShow launches the
				 				// map. The flag is then cleared whether or not a launch happened,
				 				// and the map matrix is told its next entry is a first one.
				 				if(canAction)
				 				{
				 					goToMapView(v.getId());
				 				}
				 				
				 				// Determine first time to press
					 			canAction = false;
					 			MapMatrixData.getInstance().setIsFirstIn(true);
				 			}
						 	else if(itemTitle.equals(context.getResources().getString(R.string.send_to_tv_wall)))
							{
						 		// A map goes to the TV wall in Map display mode, and no stream id
						 		// extra is set in this case.
						 		DataManager.getInstance().setTVWallData(map, DisplayMode.Map);
						 		((Activity)context).getIntent().putExtra("TVWallDeviceId", map.getId());						 		
								((Overview)context).getTvWallSettingXml();
							}
			 			}
					}
			 	});			 					
			}
		}
		else if(elements[index].getStructType() == StructType.ExtendedDevice)
		{
			final ExtendedDevice extendedDevice = (ExtendedDevice)elements[index];
			
			// Other extended device types get no dialog, so a tap on them does nothing further.
			if (extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.NetworkDIO || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Park || extendedDevice.getExtendedDeviceType() == ExtendedDevice.ExtendedDeviceType.Door) 
			{				
				listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
				listItemEnabledList.add(extendedDevice.getExtendedDevicePermission().Live);
				listItemTitleList.add(context.getResources().getString(R.string.playback));
				listItemEnabledList.add(extendedDevice.getExtendedDevicePermission().Playback);
				if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
            	{
            		listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
            		listItemEnabledList.add(JUtil.hasTvWallPermission() && extendedDevice.getExtendedDevicePermission().Live);
            	}
				
				singleDialog.showListDialog(R.string.ListAlertDialogTitle, listItemTitleList.toArray(new String[0]), listItemEnabledList, new DialogInterface.OnClickListener() 
			 	{						
			 		@Override
					public void onClick(DialogInterface dialog, int which) 
					{
			 			dialog.dismiss();
			 			
			 			if(which >= 0 && which < listItemTitleList.size())
			 			{
			 				String itemTitle = listItemTitleList.get(which);
				 			if(itemTitle.equals(context.getResources().getString(R.string.ListAlertDialogLiveItemStr)))
				 			{				 				
				 				goToLiveView(v.getId(), DetailView.Mode.Live.ordinal());
				 			}
				 			else if(itemTitle.equals(context.getResources().getString(R.string.playback)))
				 			{
				 				goToLiveView(v.getId(), DetailView.Mode.Playback.ordinal());
				 			}
						 	else if(itemTitle.equals(context.getResources().getString(R.string.send_to_tv_wall)))
							{
						 		// An extended device always goes to the TV wall in Event mode,
						 		// with a null StreamId extra so no stream from an earlier choice
						 		// is passed on.
						 		DisplayMode defaultDisplayMode = DisplayMode.Event;
						 		DataManager.getInstance().setTVWallData(extendedDevice, defaultDisplayMode);
						 		((Activity)context).getIntent().putExtra("TVWallDeviceId", extendedDevice.getId());
						 		((Activity)context).getIntent().putExtra("StreamId", (String)null);
								((Overview)context).getTvWallSettingXml();
							}
			 			}
					}
			 	});
				
			}
		}
		else if(elements[index].getStructType() == StructType.Item)
		{
			final Item item = (Item)elements[index];				
			
			// Items outside DI, DO, Station and Reader get no dialog. Live and playback
			// permissions come from the parent extended device.
			if(item.getItemType() == ItemType.DI || item.getItemType() == ItemType.DO || item.getItemType() == ItemType.Station || item.getItemType() == ItemType.Reader)
			{
				listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
				listItemEnabledList.add(item.getParent().getExtendedDevicePermission().Live);
				listItemTitleList.add(context.getResources().getString(R.string.playback));
				listItemEnabledList.add(item.getParent().getExtendedDevicePermission().Playback);
				if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
				{
					listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
					
					// Whether TV wall is enabled depends on the display mode the slot would
					// actually use, so the same view-or-item lookup and fallback as setParameter
					// is repeated here.
					DisplayMode displayMode = DisplayMode.Event;
					Child child = null;
					String fromClass = ((Activity)context).getIntent().getStringExtra("ViewId");
					if(fromClass != null){
						//ViewId
						child = DataManager.getInstance().getView(fromClass).getChildList().get((page * sizeOfOverview) + index);
						displayMode = child.getDefaultDisplayMode();  // Only View
					}else{
						//SourceId
						displayMode = item.getDefaultDisplayMode();
					}		
					
					// Map mode falls back to Event; Camera mode needs a valid linked device
					if(displayMode == DisplayMode.Map)
					{
						displayMode = DisplayMode.Event;
					}
					else if(displayMode == DisplayMode.Camera)
					{
						if(item.getLinkedDevices() == null || item.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id) == null)
						{
							displayMode = DisplayMode.Event;
						}
					}
					
					// Example: with TV-wall permission and parent live permission, enabled starts
					// true; in Camera mode it stays true only if the linked camera also grants
					// live.
					boolean enabled = JUtil.hasTvWallPermission() && item.getParent().getExtendedDevicePermission().Live;
					
					if(displayMode == DisplayMode.Camera)
					{
						enabled = enabled && DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id).getDevicePermission().getLive();
					}
					
					listItemEnabledList.add(enabled);
				}
				
				singleDialog.showListDialog(R.string.ListAlertDialogTitle, listItemTitleList.toArray(new String[0]), listItemEnabledList, new DialogInterface.OnClickListener() 
			 	{						
			 		@Override
					public void onClick(DialogInterface dialog, int which) 
					{
			 			dialog.dismiss();
			 			
			 			if(which >= 0 && which < listItemTitleList.size())
			 			{
			 				String itemTitle = listItemTitleList.get(which);
				 			if(itemTitle.equals(context.getResources().getString(R.string.ListAlertDialogLiveItemStr)))
				 			{				 				
				 				goToLiveView(v.getId(), DetailView.Mode.Live.ordinal());
				 			}
				 			else if(itemTitle.equals(context.getResources().getString(R.string.playback)))
				 			{
				 				goToLiveView(v.getId(), DetailView.Mode.Playback.ordinal());
				 			}
						 	else if(itemTitle.equals(context.getResources().getString(R.string.send_to_tv_wall)))
							{
						 		// The mode is resolved again when the entry is chosen, so the
						 		// stored display mode matches what the preview used.
						 		DisplayMode displayMode = DisplayMode.Event;
						 		Child child = null;
						 		String streamId = null;
						 		String fromClass = ((Activity)context).getIntent().getStringExtra("ViewId");
								if(fromClass != null){
									//ViewId
									child = DataManager.getInstance().getView(fromClass).getChildList().get((page * sizeOfOverview) + index);
									displayMode = child.getDefaultDisplayMode();  //View
								}else{
									//SourceId
									displayMode = item.getDefaultDisplayMode();
								}		
								
								// Map mode falls back to Event; Camera mode needs a valid linked device
								if(displayMode == DisplayMode.Map)
								{
									displayMode = DisplayMode.Event;
								}
								else if(displayMode == DisplayMode.Camera)
								{
									if(item.getLinkedDevices() == null || item.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id) == null)
									{
										displayMode = DisplayMode.Event;
									}
								}
								
								// In Camera mode the camera's default live stream is used, unless
								// the view child carries a non-null stream id, which then
								// overrides it; in Event mode the stream stays null.
								if(displayMode == DisplayMode.Camera){
									Device device = DataManager.getInstance().getDevice(item.getLinkedDevices().get(0).id);
									streamId = device.getDefaultLive();
									if(child != null && child.getDefaultStreamId() != null){  //View
										streamId = child.getDefaultStreamId();
									}	
								}	
						 		
						 		// The item itself is stored with the resolved mode, even when that
						 		// mode is Camera.
						 		DataManager.getInstance().setTVWallData(item, displayMode);
						 		((Activity)context).getIntent().putExtra("TVWallDeviceId", item.getId());
						 		((Activity)context).getIntent().putExtra("StreamId", streamId);
								((Overview)context).getTvWallSettingXml();
							}
			 			}
					}
			 	});
			}
		}
		else if(elements[index].getStructType() == Element.StructType.POS)
		{
			// POS: live and playback follow the POS permission, and the TV-wall flag is computed
			// as for items, with the POS permission in place of the parent device's.
			final POS pos = (POS) elements[index];
			
			listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
			listItemEnabledList.add(pos.getPOSPermission().Live);
			listItemTitleList.add(context.getResources().getString(R.string.playback));
			listItemEnabledList.add(pos.getPOSPermission().Playback);
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
            {
            	listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
            	
            	DisplayMode displayMode = DisplayMode.Event;
            	String fromClass = ((Activity)context).getIntent().getStringExtra("ViewId");
            	Child child = null;
				if(fromClass != null){
					//ViewId
					child = DataManager.getInstance().getView(fromClass).getChildList().get((page * sizeOfOverview) + index);
					displayMode = child.getDefaultDisplayMode();  // Only View
				}else{
					//SourceId
					displayMode = pos.getDefaultDisplayMode();
				}		
				
				// Map mode falls back to Event; Camera mode needs a valid linked device
				if(displayMode == DisplayMode.Map)
				{
					displayMode = DisplayMode.Event;
				}
				else if(displayMode == DisplayMode.Camera)
				{
					if(pos.getLinkedDevices() == null || pos.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id) == null)
					{
						displayMode = DisplayMode.Event;
					}
				}
				
				// TV wall needs TV-wall permission and POS live permission, and in Camera mode
				// also the linked camera's live permission.
				boolean enabled = JUtil.hasTvWallPermission() && pos.getPOSPermission().Live;
				
				if(displayMode == DisplayMode.Camera)
				{
					enabled = enabled && DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id).getDevicePermission().getLive();
				}
				
				listItemEnabledList.add(enabled);
            }
			
			singleDialog.showListDialog(R.string.ListAlertDialogTitle, listItemTitleList.toArray(new String[0]), listItemEnabledList, new DialogInterface.OnClickListener() 
		 	{						
		 		@Override
				public void onClick(DialogInterface dialog, int which) 
				{
		 			dialog.dismiss();
		 			
		 			if(which >= 0 && which < listItemTitleList.size())
		 			{
		 				String itemTitle = listItemTitleList.get(which);
			 			if(itemTitle.equals(context.getResources().getString(R.string.ListAlertDialogLiveItemStr)))
			 			{				 				
			 				goToLiveView(v.getId(), DetailView.Mode.Live.ordinal());
			 			}
			 			else if(itemTitle.equals(context.getResources().getString(R.string.playback)))
			 			{
			 				goToLiveView(v.getId(), DetailView.Mode.Playback.ordinal());
			 			}
					 	else if(itemTitle.equals(context.getResources().getString(R.string.send_to_tv_wall)))
						{
					 		// Resolved once more at selection time, using the same view-or-POS
					 		// rule and fallback as setParameter.
					 		DisplayMode displayMode = DisplayMode.Event;
					 		Child child = null;
					 		String streamId = null;
					 		String fromClass = ((Activity)context).getIntent().getStringExtra("ViewId");
							if(fromClass != null){
								//ViewId
								child = DataManager.getInstance().getView(fromClass).getChildList().get((page * sizeOfOverview) + index);
								displayMode = child.getDefaultDisplayMode();  // Only View
							}else{
								//SourceId
								displayMode = pos.getDefaultDisplayMode();
							}		
							
							// Map mode falls back to Event; Camera mode needs a valid linked device
							if(displayMode == DisplayMode.Map)
							{
								displayMode = DisplayMode.Event;
							}
							else if(displayMode == DisplayMode.Camera)
							{
								if(pos.getLinkedDevices() == null || pos.getLinkedDevices().size() == 0 || DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id) == null)
								{
									displayMode = DisplayMode.Event;
								}
							}
							
							// As for items, a non-null view child stream overrides the linked
							// camera's default live stream.
							if(displayMode == DisplayMode.Camera){
								Device device = DataManager.getInstance().getDevice(pos.getLinkedDevices().get(0).id);
								streamId = device.getDefaultLive();
								if(child != null && child.getDefaultStreamId() != null){
									streamId = child.getDefaultStreamId();
								}	
							}
					 		DataManager.getInstance().setTVWallData(pos, displayMode);
					 		
					 		((Activity)context).getIntent().putExtra("TVWallDeviceId", pos.getId());
					 		((Activity)context).getIntent().putExtra("StreamId", streamId);
							((Overview)context).getTvWallSettingXml();
						}
		 			}
				}
		 	});
		}
		else if(elements[index].getStructType() == StructType.GoogleMap)
		{
			// Every accepted entry opens GoogleMapOnView rather than DetailView.
			final GoogleMapView googleMapView = (GoogleMapView) elements[index];
			
			// Tracking maps take their permissions from the tracked target. A non-tracking map,
			// or a tracking map with no target, offers live and playback, both enabled.
			if(googleMapView.getGoogleMapMode() == GoogleMapMode.Tracking && googleMapView.getTrackingTarget() != null)
			{
				// Entries and permissions mirror the tapped-element rules for the target's own
				// struct type.
				Element trackingTarget = googleMapView.getTrackingTarget();
				
				if(trackingTarget.getStructType() == StructType.Device)
				{
					final Device device = (Device) trackingTarget;
					
					listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
					listItemEnabledList.add(device.getDevicePermission().getLive());
					listItemTitleList.add(context.getResources().getString(R.string.playback));
					if(device.getDevicePermission().getPlayback() || DataManager.getInstance().getProductInfo().getProduct() == ServerType.ERCServer) {
						listItemEnabledList.add(true);
					} else {
						listItemEnabledList.add(false);
					}
					if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
	                {
	                    listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
	                    listItemEnabledList.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
	                }
				}
				else if(trackingTarget.getStructType() == StructType.ExtendedDevice)
				{
					final ExtendedDevice extendedDevice = (ExtendedDevice) trackingTarget;
					
					// Other extended types add no entries, so the dialog below is shown with empty
					// lists.
					if(extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.NetworkDIO || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Park || extendedDevice.getExtendedDeviceType() == ExtendedDeviceType.Door)
					{
						listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
						listItemEnabledList.add(extendedDevice.getExtendedDevicePermission().Live);
						listItemTitleList.add(context.getResources().getString(R.string.playback));
						listItemEnabledList.add(extendedDevice.getExtendedDevicePermission().Playback);
						if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
		                {
		                    listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
		                    listItemEnabledList.add(JUtil.hasTvWallPermission() && extendedDevice.getExtendedDevicePermission().Live);
		                }
					}
				}
				else if(trackingTarget.getStructType() == StructType.Item)
				{
					final Item item = (Item) trackingTarget;
					
					if(item.getItemType() == ItemType.DO || item.getItemType() == ItemType.DI || item.getItemType() == ItemType.Station || item.getItemType() == ItemType.Reader)
					{
						listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
						listItemEnabledList.add(item.getParent().getExtendedDevicePermission().Live);
						listItemTitleList.add(context.getResources().getString(R.string.playback));
						listItemEnabledList.add(item.getParent().getExtendedDevicePermission().Playback);
						if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
		                {
		                    listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
		                    listItemEnabledList.add(JUtil.hasTvWallPermission() && item.getParent().getExtendedDevicePermission().Live);
		                }
					}
				}
				else if(trackingTarget.getStructType() == StructType.POS)
				{
					final POS pos = (POS) trackingTarget;
					listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
					listItemEnabledList.add(pos.getPOSPermission().Live);
					listItemTitleList.add(context.getResources().getString(R.string.playback));
					listItemEnabledList.add(pos.getPOSPermission().Playback);
					if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
					{
						listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
						listItemEnabledList.add(JUtil.hasTvWallPermission() && pos.getPOSPermission().Live);
					}
					
				}
				else if(trackingTarget.getStructType() == StructType.Source)
				{					
					// A source target uses server-wide permission flags, where a value of 1 grants
					// the right.
					listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
					listItemEnabledList.add(DataManager.getInstance().getServerPermission().PermitLive == 1);
					listItemTitleList.add(context.getResources().getString(R.string.playback));
					listItemEnabledList.add(DataManager.getInstance().getServerPermission().PermitPlayback == 1);
					if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
					{
						listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
						listItemEnabledList.add(JUtil.hasTvWallPermission() && DataManager.getInstance().getServerPermission().PermitLive == 1);
					}
				}
			}
			else
			{
				listItemTitleList.add(context.getResources().getString(R.string.ListAlertDialogLiveItemStr));
				listItemEnabledList.add(true);
				listItemTitleList.add(context.getResources().getString(R.string.playback));
				listItemEnabledList.add(true);
				if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
				{
					listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
					listItemEnabledList.add(JUtil.hasTvWallPermission());
				}
			}
			
			// Live and playback hand the mode ordinal to goToGoogleMapView; the TV-wall entry
			// stores the map in Map mode.
			singleDialog.showListDialog(R.string.ListAlertDialogTitle, listItemTitleList.toArray(new String[0]), listItemEnabledList, new DialogInterface.OnClickListener() 
	 		{						
	 			@Override
				public void onClick(DialogInterface dialog, int which) 
				{
	 				dialog.dismiss();
	 				
	 				if(which >= 0 && which < listItemTitleList.size())
	 				{
		 				String itemTitle = listItemTitleList.get(which);
			 			if(itemTitle.equals(context.getResources().getString(R.string.ListAlertDialogLiveItemStr)))
			 			{
			 				goToGoogleMapView(v.getId(), DetailView.Mode.Live.ordinal());
			 			}
			 			else if(itemTitle.equals(context.getResources().getString(R.string.playback)))
			 			{
			 				goToGoogleMapView(v.getId(), DetailView.Mode.Playback.ordinal());
			 			}
			 			else if(itemTitle.equals(context.getResources().getString(R.string.send_to_tv_wall)))
			 			{
			 				DataManager.getInstance().setTVWallData(googleMapView, DisplayMode.Map);
			 				((Activity)context).getIntent().putExtra("TVWallDeviceId", "1");	    		 					
			 				((Overview)context).getTvWallSettingXml();
			 			}
	 				}
				}
	 		});
		}
		else if(elements[index].getStructType() == StructType.WebController)
		{
			// Without CMS and a TV-wall list no dialog is shown, so a tap does nothing; otherwise
			// the list holds only the TV-wall entry.
			final WebController webController = (WebController) elements[index];
			
			if(DataManager.getInstance().getProductInfo().getProduct() == ServerType.CMS && JUtil.hasTvWallList())
			{
				listItemTitleList.add(context.getResources().getString(R.string.send_to_tv_wall));
				listItemEnabledList.add(JUtil.hasTvWallPermission());
				
				singleDialog.showListDialog(R.string.ListAlertDialogTitle, listItemTitleList.toArray(new String[0]), listItemEnabledList, new DialogInterface.OnClickListener() 
		 		{						
		 			@Override
					public void onClick(DialogInterface dialog, int which) 
					{
		 				dialog.dismiss();
		 				
		 				if(which >= 0 && which < listItemTitleList.size())
		 				{
			 				String itemTitle = listItemTitleList.get(which);
				 			if(itemTitle.equals(context.getResources().getString(R.string.ListAlertDialogLiveItemStr)))
				 			{
				 				
				 			}
				 			else if(itemTitle.equals(context.getResources().getString(R.string.send_to_tv_wall)))
				 			{
				 				// A web controller is stored with the Unknow display mode, since
				 				// it has no camera, event or map mode.
				 				DataManager.getInstance().setTVWallData(webController, DisplayMode.Unknow);
				 				((Activity)context).getIntent().putExtra("TVWallDeviceId", "1");	    		 					
				 				((Overview)context).getTvWallSettingXml();
				 			}
		 				}
					}
		 		});
			}
		}
	}
	
	/**
	 * Inverse of getCameraViewInIndex; an id that matches no frame falls back to slot 0.
	 */
	private int getIndexInCameraView(int resId)
	{
		int index = 0;
		if(resId == R.id.camera1)
			index = 0;
		else if(resId == R.id.camera2)
			index = 1;                	
		else if(resId == R.id.camera3)
			index = 2;
		else if(resId == R.id.camera4)
			index = 3;
		else if(resId == R.id.camera5)
			index = 4;
		else if(resId == R.id.camera6)
			index = 5;
		
		return index;
	}
	
	/**
	 * Slots outside 0..5 return 0, which matches no frame, so goToLiveView then builds no intent.
	 */
	private int getCameraViewInIndex(int index)
	{
		int resId = 0;
		if(index == 0)
			resId = R.id.camera1;
		else if(index == 1)
			resId = R.id.camera2;                	
		else if(index == 2)
			resId = R.id.camera3;
		else if(index == 3)
			resId = R.id.camera4;
		else if(index == 4)
			resId = R.id.camera5;
		else if(index == 5)
			resId = R.id.camera6;
		
		return resId;
	}
	
	/**
	 * Lets the hosting activity open a slot directly; for example, page 1 with index 2 resolves to
	 * camera3 and launches DetailView with Current Page 8.
	 */
	public void goToSingleChannel(int index, byte mode)
	{
		goToLiveView(getCameraViewInIndex(index), mode);
	}
	
	/**
	 * Launches DetailView with request code 0. Current Page is the absolute channel index page * 6
	 * + slot, and Mode Index is a DetailView.Mode ordinal; for example, page 1 and camera4 give 9.
	 * An unknown id creates no intent, but the fragment cleanup below still runs.
	 */
	private void goToLiveView(int resId, int mode)
	{
		Intent intent = null;
		if(resId == R.id.camera1)
		{
			intent = new Intent(context, DetailView.class);                		 
			intent.putExtra("Current Page", page * sizeOfOverview);
			intent.putExtra("Mode Index", mode);
		}
		else if(resId == R.id.camera2)
		{
			intent = new Intent(context, DetailView.class);    		 				
			intent.putExtra("Current Page", page * sizeOfOverview + 1);
			intent.putExtra("Mode Index", mode);
		}                	
		else if(resId == R.id.camera3)
		{
			intent = new Intent(context, DetailView.class);    		 				
			intent.putExtra("Current Page", page * sizeOfOverview + 2);
			intent.putExtra("Mode Index", mode);
		}
		else if(resId == R.id.camera4)
		{
			intent = new Intent(context, DetailView.class);    		 				
			intent.putExtra("Current Page", page * sizeOfOverview + 3);
			intent.putExtra("Mode Index", mode);
		}
		else if(resId == R.id.camera5)
		{
			intent = new Intent(context, DetailView.class);    		 				
			intent.putExtra("Current Page", page * sizeOfOverview + 4);
			intent.putExtra("Mode Index", mode);
		}
		else if(resId == R.id.camera6)
		{
			intent = new Intent(context, DetailView.class);    		 				
			intent.putExtra("Current Page", page * sizeOfOverview + 5);
			intent.putExtra("Mode Index", mode);
		}
		
		// startActivityForResult
		if(intent != null)
		{
			// The launching intent's ViewId and SourceId are passed on, so the detail screen
			// resolves channels the same way as this page.
			intent.putExtra("ViewId", ((Activity)context).getIntent().getStringExtra("ViewId") );
			intent.putExtra("SourceId", ((Activity)context).getIntent().getStringExtra("SourceId") );
			// A titleName extra on the launching intent marks the add-view selection case for the
			// detail screen.
			if( ((Activity)context).getIntent().getExtras().getString("titleName") != null){
				intent.putExtra("addViewSelect", 1);
			}
			((Activity)context).startActivityForResult(intent, 0);
		}
		
		// Remove GoogleMapFragment to free memory
		for(int count = 0; count < totalChannel; count++)
		{
			// Only the first totalChannel slots are checked, and each of their elements is read,
			// so those entries must be non-null.
			if(elements[count].getStructType() == StructType.GoogleMap)
			{
				((GoogleMapChannelPreview)channelPreviews[count]).RemoveFragment();
			}
		}
	}
	
	/**
	 * Launches MapLiveView with request code 1 and Current Page set to the absolute index. The
	 * map's name and id from the tapped slot are added as mapTitle and mapId.
	 */
	private void goToMapView(int resId)
	{
		Intent intent = null;
		int index = 0;
		final Bundle mapDestination = new Bundle();
		if(resId == R.id.camera1)
		{
			index = 0;
			intent = new Intent(context, MapLiveView.class);
			intent.putExtra("Current Page", page * sizeOfOverview);
		}                	
		else if(resId == R.id.camera2)
		{
			index = 1;
			intent = new Intent(context, MapLiveView.class);
			intent.putExtra("Current Page", page * sizeOfOverview + 1);
		}
		else if(resId == R.id.camera3)		        			
		{
			index = 2;
			intent = new Intent(context, MapLiveView.class);
			intent.putExtra("Current Page", page * sizeOfOverview + 2);
		}
		else if(resId == R.id.camera4)		        			
		{
			index = 3;
			intent = new Intent(context, MapLiveView.class);
			intent.putExtra("Current Page", page * sizeOfOverview + 3);
		}
		else if(resId == R.id.camera5)		        			
		{
			index = 4;
			intent = new Intent(context, MapLiveView.class);
			intent.putExtra("Current Page", page * sizeOfOverview + 4);
		}
		else if(resId == R.id.camera6)		        			
		{
			index = 5;
			intent = new Intent(context, MapLiveView.class);                		 				
			intent.putExtra("Current Page", page * sizeOfOverview + 5);
		}
		
		// The slot index was derived from the same frame id as the intent, so these extras always
		// describe the map that was tapped.
		mapDestination.putString("mapTitle", elements[index].getName());
		mapDestination.putString("mapId", elements[index].getId());
		intent.putExtras(mapDestination);
		
		if(intent != null)
		{
			((Activity)context).startActivityForResult(intent, 1);
		}
		
		// Remove GoogleMapFragment to free memory
		for(int count = 0; count < totalChannel; count++)
		{
			if(elements[count].getStructType() == StructType.GoogleMap)
			{
				((GoogleMapChannelPreview)channelPreviews[count]).RemoveFragment();
			}
		}
	}
	
	/**
	 * Like goToLiveView, but it targets GoogleMapOnView with request code 1 and never adds the
	 * addViewSelect flag.
	 */
	private void goToGoogleMapView(int resId, int mode)
	{
		Intent intent = null;	        	
		if(resId == R.id.camera1)
		{
			intent = new Intent(context, GoogleMapOnView.class);  
			intent.putExtra("Current Page", page * sizeOfOverview);
			intent.putExtra("Mode Index", mode);
		}                	
		else if(resId == R.id.camera2)
		{
			intent = new Intent(context, GoogleMapOnView.class);  		        				
			intent.putExtra("Current Page", page * sizeOfOverview + 1);
			intent.putExtra("Mode Index", mode);
		}
		else if(resId == R.id.camera3)		        			
		{
			intent = new Intent(context, GoogleMapOnView.class);
			intent.putExtra("Current Page", page * sizeOfOverview + 2);
			intent.putExtra("Mode Index", mode);
		}
		else if(resId == R.id.camera4)		        			
		{
			intent = new Intent(context, GoogleMapOnView.class);
			intent.putExtra("Current Page", page * sizeOfOverview + 3);
			intent.putExtra("Mode Index", mode);
		}
		else if(resId == R.id.camera5)		        			
		{
			intent = new Intent(context, GoogleMapOnView.class);
			intent.putExtra("Current Page", page * sizeOfOverview + 4);
			intent.putExtra("Mode Index", mode);
		}
		else if(resId == R.id.camera6)		        			
		{           		 				
			intent = new Intent(context, GoogleMapOnView.class);
			intent.putExtra("Current Page", page * sizeOfOverview + 5);
			intent.putExtra("Mode Index", mode);
		}
		
		// startActivityForResult
		if(intent != null)
		{
			intent.putExtra("ViewId", ((Activity)context).getIntent().getStringExtra("ViewId") );
			intent.putExtra("SourceId", ((Activity)context).getIntent().getStringExtra("SourceId") );
			((Activity)context).startActivityForResult(intent, 1);
		}
		
		// Remove GoogleMapFragment to free memory
		for(int count = 0; count < totalChannel; count++)
		{
			if(elements[count].getStructType() == StructType.GoogleMap)
			{
				((GoogleMapChannelPreview)channelPreviews[count]).RemoveFragment();
			}
		}
	}
}
