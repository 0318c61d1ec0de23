package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DisplayMode;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.data.struct.LinkedDevice;
import acti.data.struct.POS;
import acti.data.struct.ProductInfo;
import acti.mobile.client.notification.NotificationHandler;
import acti.mobile.client.notification.NotificationSendFragmentDialog;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.zendeza.connection.HttpGetTool;
import com.zendeza.data.UrlManager;
import java.util.ArrayList;
import java.util.List;

/**
 * Map screen that opens a list dialog of actions for a chosen map element. The actions are live,
 * playback, sending a notification, sending to the TV wall and switching a DO.
 */
public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener
{
	private SingleDialog singleDialog;
	private HttpGetTool httpGetTool = new HttpGetTool();
	
	private static final int networkDIODialog 	= 4;
	private String mapId;
	
	/**
	 * Builds the action list for a device, extended device or POS map element. Labels are shown in
	 * the order they are added, and any other type gives an empty list.
	 */
	public void mapDialog(String deviceId, String deviceUid, String type, String deviceType, String itemId)
	{
    	List<String> list = new ArrayList<String>();
    	ArrayList<Boolean> enabled = new ArrayList<Boolean>();
    	
    	final String mapElementId 	= deviceId;
    	final String mapElementType = type;
    	final String extendedDeviceType = deviceType;
    	final String mapExtendedDeviceId = itemId;
    	
    	// Position of this element, passed to DetailView as Current Page.
    	final int index = setMapElementList(deviceUid);
    	
    	
    	if( type.equals("device") )
    	{
    		Device device = DataManager.getInstance().getDeviceConfig().get(deviceId);
    		
    		list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
    		enabled.add(device.getDevicePermission().getLive());
    		
    		list.add(getResources().getString(R.string.playback));
    		// On an ERCServer playback is always offered. Elsewhere it follows the device's
    		// playback permission: a device without it on a CMS gets a disabled row.
    		if( !device.getDevicePermission().getPlayback() && DataManager.getInstance().getProductInfo().getProduct() != ProductInfo.ServerType.ERCServer )
    			enabled.add(false);
    		else
    			enabled.add(true);
    		
    		if(DataManager.getInstance().getSitesListData().bHasSNS)
    		{
    			list.add(getResources().getString(R.string.notification_send));
    			// Sending a notification needs live permission and a server flag of exactly 1.
    			enabled.add(device.getDevicePermission().getLive()&&(DataManager.getInstance().getServerPermission().PermitSendNotification==1?true:false));
    		}
    		
    		if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() )
    		{
    			list.add(getResources().getString(R.string.send_to_tv_wall));
    			enabled.add(JUtil.hasTvWallPermission() && device.getDevicePermission().getLive());
    		}
    	}
    	else if( type.equals("extendedDevice") )
    	{
    	    ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(deviceId);

   	    	list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
	    	enabled.add(extendedDevice.getExtendedDevicePermission().Live);
	    	
	    	list.add(getResources().getString(R.string.playback));
	    	enabled.add(extendedDevice.getExtendedDevicePermission().Playback);
    		
    	    if(DataManager.getInstance().getSitesListData().bHasSNS)
    		{
				list.add(getResources().getString(R.string.notification_send));
				enabled.add(extendedDevice.getExtendedDevicePermission().Live&&(DataManager.getInstance().getServerPermission().PermitSendNotification==1?true:false));
			}
    		
    		if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() )
    		{
    			list.add(getResources().getString(R.string.send_to_tv_wall));
    			enabled.add(JUtil.hasTvWallPermission() && extendedDevice.getExtendedDevicePermission().Live);
    		}
    	}
    	else if( type.equals("pos") )
    	{
    		POS pos = DataManager.getInstance().getPOSConfig().get(deviceId);
    		
    		// Add Live
			list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
			enabled.add(pos.getPOSPermission().Live);
    		
    		// Add Playback
			list.add(getResources().getString(R.string.playback));
	    	enabled.add(pos.getPOSPermission().Playback);
	    	
	    	if(DataManager.getInstance().getSitesListData().bHasSNS)
    		{
				list.add(getResources().getString(R.string.notification_send));
				enabled.add(pos.getPOSPermission().Live&&(DataManager.getInstance().getServerPermission().PermitSendNotification==1?true:false));
			}
	    	
	    	if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() )
    		{
    			list.add(getResources().getString(R.string.send_to_tv_wall));
    			enabled.add(JUtil.hasTvWallPermission() && pos.getPOSPermission().Live);
    		}
    	}
    	
    	// The list and enabled entries are built in step. Both must keep the same length and
    	// order, since row i uses enabled[i].
    	singleDialog.showListDialog(R.string.ListAlertDialogTitle, list.toArray(new String[0]), enabled, new DialogInterface.OnClickListener()
    	{
    		
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialogInterface.dismiss();
				
				Intent intent = null;
				
				// Taps outside the list range are ignored.
				if( which >= 0 && which < list.size() )
       	        {
					String pageName = list.get(which);
					// Choices are matched by their displayed text, not by position, because rows
					// are left out depending on SNS and TV wall support. Every label in the list
					// must therefore stay distinct.
					if( pageName.equals(getResources().getString(R.string.ListAlertDialogLiveItemStr) ) )
        	        {
						intent = new Intent();
						intent.setClass(getApplicationContext(), DetailView.class);
						intent.putExtra("Current Page", index);
						intent.putExtra("Mode Index", DetailView.Mode.Live.ordinal());
						// Map Index carries this activity's own Current Page extra, or -1 if it
						// was started without one.
						intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
						intent.putExtra("eMapID", mapId);
        	        }
					else if( pageName.equals(getResources().getString(R.string.playback)))
					{
						intent = new Intent();
						intent.setClass(getApplicationContext(), DetailView.class);
						intent.putExtra("Current Page", index);
						intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
						intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
						intent.putExtra("eMapID", mapId);
					}
					else if( pageName.equals(getResources().getString(R.string.send_to_tv_wall)))
					{
						if( mapElementType.equals("device") )
						{
							Device device = DataManager.getInstance().getDeviceConfig().get(mapElementId);
							if( device != null )
							{
								DataManager.getInstance().setTVWallData(device, device.getDefaultDisplayMode());
								// The id is stored on this activity's own intent before the
								// request starts, so it is already set when the request runs.
								getIntent().putExtra("TVWallDeviceId", device.getId());
								getTvWallSettingXml();
							}
						}
						else if( mapElementType.equals("extendedDevice") )
						{
							// These types are sent to the TV wall as the whole extended device.
							// DO, DI, Station and Reader send the single item named by itemId, and
							// nothing is sent if that item is missing.
							if( extendedDeviceType.equals("NetworkDIO") || extendedDeviceType.equals("Park") || extendedDeviceType.equals("Door") )
							{
								ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(mapElementId);
								DataManager.getInstance().setTVWallData(extendedDevice, extendedDevice.getDefaultDisplayMode());
								getIntent().putExtra("TVWallDeviceId", extendedDevice.getId());
								getTvWallSettingXml();
							}
							else if( extendedDeviceType.equals("DO") || extendedDeviceType.equals("DI") || extendedDeviceType.equals("Station") || extendedDeviceType.equals("Reader"))
					    	{
					    		ExtendedDevice extendedDevice = (ExtendedDevice)DataManager.getInstance().getExtendedDeviceConfig().get(mapElementId);
					    		Item item = extendedDevice.getItem(mapExtendedDeviceId);
					    		if( item != null )
					    		{
					    			DataManager.getInstance().setTVWallData(item, item.getDefaultDisplayMode());
					    			getIntent().putExtra("TVWallDeviceId", item.getId());
									getTvWallSettingXml();
					    		}
					    	}
						}
						else if( mapElementType.equals("pos") )
						{
							POS pos = DataManager.getInstance().getPOSConfig().get(mapElementId);
							if( pos != null )
							{
								DataManager.getInstance().setTVWallData(pos, pos.getDefaultDisplayMode());
								getIntent().putExtra("TVWallDeviceId", pos.getId());
								getTvWallSettingXml();
							}
						}
					}
					else if(pageName.equals(getResources().getString(R.string.notification_send)))
        	    	{
						
        	        	// Every topic, group and user gets a fresh filter of its own struct type
        	        	// before the send dialog opens. This clears any filtering left from an
        	        	// earlier use.
        	        	for(int j=0; j<NotificationHandler.getInstance().getTopicList().size(); j++)
    	        			((Element)NotificationHandler.getInstance().getTopicList().get(j)).setFilter(new Filter(Element.StructType.Topic)); 
    	        	
    	        	
    	        	for(int k=0; k<NotificationHandler.getInstance().getGroupList().size(); k++)
    	    			((Element)NotificationHandler.getInstance().getGroupList().get(k)).setFilter(new Filter(Element.StructType.UserGroup));
    	        	
    	        	for(int i=0; i<NotificationHandler.getInstance().getUserList().size(); i++)
    	    			((Element)NotificationHandler.getInstance().getUserList().get(i)).setFilter(new Filter(Element.StructType.User));
    	        	
					Element element = null;
					NotificationSendFragmentDialog dialog = new NotificationSendFragmentDialog();		
					Bundle b = new Bundle();
    	            // deviceType can be null for cameras and POS, so it is null-checked before the
    	            // item types are compared. Item types report their parent as the device and
    	            // add their own id and uid.
    	            if(extendedDeviceType!=null&&(extendedDeviceType.equals("DO") || extendedDeviceType.equals("DI") || extendedDeviceType.equals("Station") || extendedDeviceType.equals("Reader")))
    	            {
    	            	ExtendedDevice extendedDevice = (ExtendedDevice)DataManager.getInstance().getExtendedDeviceConfig().get(mapElementId);
			    		Item item = extendedDevice.getItem(mapExtendedDeviceId);
			    		b.putString("deviceId", item.getParent().getId());
			    		b.putString("deviceUID", item.getParent().getUID());
			    		b.putString("itemId", item.getId());
			    		b.putString("itemUID", item.getUID());
            		  	b.putString("deviceType", "ExtendedDevice");
					  
    	            }
    	            else
    	            {
        	        	if( mapElementType.equals("device") )
        	        	{
    						element = DataManager.getInstance().getDeviceConfig().get(mapElementId);
    						
    	            		b.putString("deviceType", "Camera");
        	        	}
        	        	else if( extendedDeviceType!=null&&(extendedDeviceType.equals("NetworkDIO") || extendedDeviceType.equals("Park") || extendedDeviceType.equals("Door")) )
        	        	{
    						element = DataManager.getInstance().getExtendedDeviceConfig().get(mapElementId);
            		  	  b.putString("deviceType", "ExtendedDevice");
    					}
        	        	else if( mapElementType.equals("pos") )
        	        	{
    						element = DataManager.getInstance().getPOSConfig().get(mapElementId);
    						
    	            		b.putString("deviceType", "POS");
        	        	}
        	        	
					  b.putString("deviceId", element.getId());
					  b.putString("deviceUID", element.getUID());
        	        	
    	            }
					dialog.setArguments(b);
					
					dialog.show(getFragmentManager().beginTransaction(), "NotificationSendDialog");    	    
				}
				
       	        
				if( intent != null )
				{
					// The pending device event is cleared before DetailView opens. Request code 0
					// is used for every map entry.
					MapMatrixData.getInstance().setDeviceEvent(null);
       	        	startActivityForResult(intent, 0);
				}
       	        				
			}
			}
        });
	}
	
	/**
	 * Action dialog for a digital output, with a toggle row whose icon reflects doValue.
	 */
	private void networkDIODialog(String deviceUid, String doValue, String ip, String port, String account, String password, String ioNumber, String pageName, String doName, String cmsDeviceUid, String doUid)
	{
		List<String> list = new ArrayList<String>();
		final List<String> finalList = list;
		List<Boolean> enabled = new ArrayList<Boolean>();
		
		final List<Boolean> finalEnabled = enabled;
		final String ipAddress 		= ip;
		final String portNumber 	= port;
		final String id 			= account;
		final String key 			= password;
		final String itemUid 		= deviceUid;
		final String versionCode 	= doValue;
		final String itemId 		= ioNumber;
		final String DOName 		= doName;
		final String CMSDeviceUid 	= cmsDeviceUid;
		final String extendedDeviceId = doUid;
		
		ExtendedDevice extendedDevice = null;
		
		// On CMS the extended device is keyed by the CMS device uid; on other products it is keyed
		// by the item uid. The same choice is repeated when the TV wall entry is chosen.
		if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS )
			extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(CMSDeviceUid);
		else
			extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(itemUid);
		
		/* $ Add DO Name $ */
		list.add(DOName);
		enabled.add(true);
		
		/* $ Add Live $ */
		list.add(getResources().getString(R.string.ListAlertDialogLiveItemStr));
		enabled.add(extendedDevice.getExtendedDevicePermission().Live);
		
		/* $ Add Playback $ */
		list.add(getResources().getString(R.string.playback));
		enabled.add(extendedDevice.getExtendedDevicePermission().Playback);
		
		/* $ Add TV Wall $ */
		if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS && JUtil.hasTvWallList() )
		{
			boolean isEnable = JUtil.hasTvWallPermission() && extendedDevice.getExtendedDevicePermission().Live;
			// A device shown as a camera by default also needs live permission on its first linked
			// device before it can be sent to the TV wall.
			if( extendedDevice.getDefaultDisplayMode() == DisplayMode.Camera )
			{
				isEnable = isEnable && DataManager.getInstance().getDevice(extendedDevice.getLinkedDevices().get(0).id).getDevicePermission().getLive();
			}
			list.add(getResources().getString(R.string.send_to_tv_wall));
			enabled.add(isEnable);
		}
		
		// Position passed to DetailView as Current Page for live and playback.
		final int index = setMapElementList(pageName);
		
		final ArrayAdapter<String> adapter  = new ArrayAdapter<String>(getApplicationContext(), R.layout.dialog_list_with_icon, list)
		{
			 @Override
        	 public View getView(final int position, View convertView, ViewGroup parent)
			 {
			 	LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 	View view = inflater.inflate(R.layout.dialog_list_with_icon, null);
			 	ImageView ckechkBox = (ImageView)view.findViewById(R.id.ckecker);
            	TextView textViewName = (TextView)view.findViewById(R.id.text);
      		 	// Only "101" shows the switch as on; every other value, including "102", shows it
      		 	// as off.
      		 	int resId = versionCode.equals("101") ? R.drawable.switch_on_2x : R.drawable.switch_off_2x;
      		 	Drawable statusImage = getResources().getDrawable(resId);
            	/*$ Set properties $*/
      		 	textViewName.setText(finalList.get(position));
      		 	textViewName.setPadding(10, 0, 0, 0);
            	
            	// Only the DO name row shows the switch state; every other row shows a transparent
            	// image.
            	if( finalList.get(position).equals(DOName) )
            		ckechkBox.setImageDrawable(statusImage);
            	else
            		ckechkBox.setImageDrawable(getResources().getDrawable(android.R.color.transparent));
            		
            	// Even with a null listener, setting a click listener makes the row clickable. The
            	// row then takes the touch itself, and the dialog's item listener never sees a tap
            	// on a disabled entry.
            	if( !finalEnabled.get(position) )
            	{
            		textViewName.setEnabled(false);
            		view.setEnabled(false);
            		view.setOnClickListener(null);
            	}
            	
            	return view;
			 }
		};
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ListAlertDialogTitle);
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int which)
        	{
        		Intent intent = null;
        		
        		if( which >= 0 && which < finalList.size() )
        		{
        			/* $ Activate $ */
        			String cmd = finalList.get(which);
        			
        			// This is checked before the fixed labels, so a DO named the same as a
        			// localized label such as the live label runs the toggle instead.
        			if( cmd.equals(DOName) )
        			{
        				String paramValue = null, url = null;
        				// The command is the opposite of the current state. With doValue "102" it
        				// sends "uid,3,101" and "1" in the URL; with any other value it sends
        				// "102" and "0". The CMS device uid is used as the first field when one
        				// was given.
        				if( versionCode.equals("102") )
        				{
        					if( CMSDeviceUid != null )
        						paramValue = CMSDeviceUid + "," + itemId + "," + "101";
        					else
        						paramValue = itemUid + "," + itemId + "," + "101";
        					
        					url = UrlManager.getInstance().getExtendedDOUrl(ipAddress, portNumber, itemUid, itemId, "1");
        				}
        				else
        				{
        					if( CMSDeviceUid != null )
        						paramValue = CMSDeviceUid + "," + itemId + "," + "102";
        					else
        						paramValue = itemUid + "," + itemId + "," + "102";
        					
        					url = UrlManager.getInstance().getExtendedDOUrl(ipAddress, portNumber, itemUid, itemId, "0");
        				}
        				httpGetTool.execute(url, id, key, paramValue);
        			}
        			else if( cmd.equals(getResources().getString(R.string.ListAlertDialogLiveItemStr) ) )
            	    {
						intent = new Intent();
						intent.setClass(getApplicationContext(), DetailView.class);
						intent.putExtra("Current Page", index);
						intent.putExtra("Mode Index", DetailView.Mode.Live.ordinal());
						intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
						intent.putExtra("eMapID", mapId);
            	    }
            		else if( cmd.equals(getResources().getString(R.string.playback)))
            		{
						intent = new Intent();
						intent.setClass(getApplicationContext(), DetailView.class);
						intent.putExtra("Current Page", index);
						intent.putExtra("Mode Index", DetailView.Mode.Playback.ordinal());
						intent.putExtra("Map Index", getIntent().getIntExtra("Current Page", -1));
						intent.putExtra("eMapID", mapId);
            		}
            		else if( cmd.equals(getResources().getString(R.string.send_to_tv_wall)))
            		{
						ExtendedDevice extendedDevice = null;
						if( DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS )
							extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(CMSDeviceUid);
						else
							extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(itemUid);
						
						// The item is looked up by doUid, not by the io number used in the DO
						// command.
						Item item = extendedDevice.getItem(extendedDeviceId);
						if( item != null )
			    		{
			    			DataManager.getInstance().setTVWallData(item, item.getDefaultDisplayMode());
			    			getIntent().putExtra("TVWallDeviceId", item.getId());
							getTvWallSettingXml();
			    		}
            		}
            		
            		/* $ Go to DetailView $ */
        			if( intent != null )
        			{
        				MapMatrixData.getInstance().setDeviceEvent(null);
        				startActivityForResult(intent, 0);
        			}
        		}
        		
        		// The dialog is dismissed after every tap, including one out of range.
        		dialog.dismiss();
        	}
        });
        
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
        
        final AlertDialog dialog = builder.create();
        dialog.show();
	}
}
