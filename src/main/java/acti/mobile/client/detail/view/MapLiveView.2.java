package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.AppManager;
import acti.com.framework.DialogFragmentManager;
import acti.com.framework.JActivity;
import acti.com.util.SingleDialog;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.Map;
import acti.data.struct.SitesListData;
import acti.mobile.client.ViewSelectionActivity;
import acti.mobile.client.channel.preview.Overview;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.view.GlobalMenuFactory;
import acti.tool.view.GlobalMenuList;
import acti.xml.action.TVWallSettingAction;
import acti.xml.action.XmlHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zendeza.connection.BaseConnection;
import com.zendeza.connection.HttpAuthenticate;
import com.zendeza.data.UrlManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener{

    private Map map;
    private String userName;
    private String userPassword;
    private Matrix matrix = new Matrix();
    private XmlHandler mXmlHandler;
    private XmlHandler msgXmlHandler;
    private SingleDialog singleDialog;
    private float viewWidth, viewHeight;
    private Bitmap myBitmap = null;

    private HashMap<String, ArrayList<String>> deviceEventList;
    private HashMap<String, HashMap<String,String>> parkEventlist;
    private HashMap<String, String> networkLoss;
    private HashMap<String, String> videoLoss;
    private HashMap<String, String[]> getNetworkDIO;
    private HashMap<String, String> sourceNetworkLoss;
    private HashMap<String, TimeOutMsg> access;
    private HashMap<String, TimeOutMsg> posEvent;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, TimeOutMsg>> parkTimeOutEvent;
    private boolean firstScale = false;
    private boolean isThreadRunning = false;

    private ImageView menu;
    private GlobalMenuList mGlobalMenuList;
    private View toolbarTip;
    private class TimeOutMsg {
    	String code;
    	long time;
    	boolean isNetworkLoss;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.global_menu){
        	// the global menu button
        	if(!mGlobalMenuList.isShow()){
        		mGlobalMenuList.show(menu, false);
        	} else {
        		mGlobalMenuList.dismiss();
        	}
        } else {
        	// Any click other than the menu button first closes an open menu.
        	mGlobalMenuList.dismiss();
        	if(id == R.id.back){
        		finish();
        	}else if(id == R.id.toolbar_tip){
                SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + " Preferences", Context.MODE_PRIVATE); 
                // The key is prefixed with the orientation, e.g. "1:isToolBarTipVisible", so
                // dismissing the tip in one orientation leaves it visible in the other.
                sharedPreferences.edit().putBoolean(String.valueOf(orientation)+":isToolBarTipVisible", false).apply();
                toolbarTip.setVisibility(View.GONE);
        	}
         }
    }

	@Override
	public void onItemClick(int code) {
		if(code == GlobalMenuFactory.Send_To_TV_Wall){
			DataManager.getInstance().setTVWallData(map, DisplayMode.Map);
			// The device id is put on the intent before the settings request starts.
			getIntent().putExtra("TVWallDeviceId", map.getId());
			getTvWallSettingXml();
		}else if(code == GlobalMenuFactory.Navigation_Menu){
	        // This intent is used only by the second list item, which reopens this activity.
	        Intent intent = new Intent(MapLiveView.this, MapLiveView.class);
			String[] items = {
					getResources().getString(
							R.string.SiteMenu_item_Str),
					getResources().getString(
							R.string.ViewSelectionMenu_Item_Str),
					getResources()
							.getString(
									R.string.ChannelPreviewMenu_Item_Str) };
			singleDialog.showListDialog(
					R.string.ListMenuAlertDialogTitle, items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							switch (which) {
							// Site: needChangePage 1 is set, then the whole map and preview stack
							// is finished, including ViewSelectionActivity.
							case 0:
								DialogFragmentManager.needChangePage = 1;
								AppManager
										.finishActivity(GoogleMapOnView.class);
								AppManager
                                    .finishActivity(MapLiveView.class);
								AppManager.finishActivity(DetailView.class);
								AppManager.finishActivity(Overview.class);
								AppManager
										.finishActivity(ViewSelectionActivity.class);
								break;
							case 1:
								DialogFragmentManager.needChangePage = 2;
								AppManager
										.finishActivity(GoogleMapOnView.class);
								AppManager
                                    .finishActivity(MapLiveView.class);
								AppManager.finishActivity(DetailView.class);
								AppManager.finishActivity(Overview.class);
                                 // This activity is restarted with changeGoogleMapView -1 only
                                 // when it was opened with addViewSelect 1 and the isViewSelect
                                 // preference is false.
                                 if(getIntent().getIntExtra("addViewSelect", 0) == 1 && !getSharedPreferences(getPackageName()+" Preferences", Context.MODE_PRIVATE).getBoolean("isViewSelect", false)){
                                     AppManager.finishActivity(ViewSelectionActivity.class);
                                     Bundle bundle = new Bundle();
                                   bundle.putInt("changeGoogleMapView", -1);
                                   intent.putExtras(bundle);
                                   MapLiveView.this.startActivity(intent);
                                 }
								
								break;	
							// Channel preview: only the map and detail screens close, so Overview
							// stays on top and needChangePage is left unchanged.
							case 2:
								AppManager
										.finishActivity(GoogleMapOnView.class);
								AppManager
                                    .finishActivity(MapLiveView.class);
								AppManager.finishActivity(DetailView.class);

								break;	
							default:
								break;
							}
						}
					});
		}	
	}

    public void getTvWallSettingXml() {
        showLoading();
        TVWallSettingAction action = new TVWallSettingAction();
        SitesListData sitesListData = DataManager.getInstance().getSitesListData();
        action.setParameter(UrlManager.getInstance().getTVWallSettingUrl(sitesListData.LoginHost, sitesListData.LoginPort),
                sitesListData.LoginAccount, sitesListData.LoginPassword, this);
        mXmlHandler.start(action);
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        getIntent().putExtra("XmlHandler", mXmlHandler);
        getIntent().putExtra("MsgXmlHandler", msgXmlHandler);
        MapMatrixData.getInstance().setMatrix(matrix);
        // The view centre is half the view size, e.g. a 1080x1920 view gives (540, 960).
        MapMatrixData.getInstance().setViewCenter(viewWidth/2, viewHeight/2);
        // Each collection is stored only when non-empty. An empty one leaves any value saved by an
        // earlier pause in place.
        if(deviceEventList!=null && deviceEventList.size()>0){
        	MapMatrixData.getInstance().setDeviceEvent(deviceEventList);
        }
        
        if(networkLoss!=null && networkLoss.size()>0){
        	MapMatrixData.getInstance().setNetworkLossEvent(networkLoss);
        }
        if(videoLoss!=null && videoLoss.size()>0){
        	MapMatrixData.getInstance().setVideoLossEvent(videoLoss);
        }
        if(getNetworkDIO!=null && getNetworkDIO.size()>0){
        	getIntent().putExtra("getNetworkDIO", getNetworkDIO);
        }
        if(sourceNetworkLoss!=null && sourceNetworkLoss.size()>0){
        	getIntent().putExtra("sourceNetworkLoss", sourceNetworkLoss);
        }
        
        if(access!=null && access.size()>0){
        	getIntent().putExtra("access", access);
        }
        if(posEvent!=null && posEvent.size()>0){
        	getIntent().putExtra("posEvent", posEvent);
        }
        if(parkEventlist!=null && parkEventlist.size()>0){
        	getIntent().putExtra("parkEventlist", parkEventlist);
        }
        if(parkTimeOutEvent!=null && parkTimeOutEvent.size()>0){
        	getIntent().putExtra("parkTimeOutEvent", parkTimeOutEvent);
        }
        
        // Both flags are reset so the next resume runs its first-scale step again.
        isThreadRunning = false;
        firstScale = false;
        // This is cleared only after being put into the intent. It runs together with the reset
        // flags below, so the next resume starts fresh.
        if (getNetworkDIO != null)
            getNetworkDIO.clear();
        removeMessage();

    }
    
    @Override
    protected void onStop(){
    	super.onStop();
        // removeMessage also runs in onPause, so it is called on both pause and stop.
        removeMessage();
    }

	public Bitmap getBitmapFromURL(String path) {
        // The decoded map is cached in MapMatrixData, so only the first call downloads. Later
        // calls return the cached bitmap whatever path they pass.
        if (MapMatrixData.getInstance().getMapImage() == null) {
            try {
                HttpClient client = BaseConnection.getHttpClient(5);
                HttpGet request = new HttpGet(path);
                HttpAuthenticate auth = new HttpAuthenticate(request, userName,
                        userPassword, true);
                HttpResponse response = client.execute((HttpGet) auth
                        .getAuthHeader());
                InputStream is = response.getEntity().getContent();
                byte[] w = readFully(is);

                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inInputShareable = true;
                option.inPurgeable = true;

                int length = w.length;
                int sampleSize = 1;
                // The sample size grows by one for each halving it takes to bring the payload
                // under 1 MB. For example, a 3 MB payload halves to 1.5 MB (size 2), then to 0.75
                // MB (size 3), so it decodes with inSampleSize 3. Payloads under 1 MB keep size 1.
                while (length >= 1 * 1024 * 1024) {
                    length /= 2;
                    sampleSize++;
                }
                option.inSampleSize = sampleSize;

                myBitmap = BitmapFactory.decodeByteArray(w, 0, w.length, option);
                is.close();
                MapMatrixData.getInstance().setMapImage(myBitmap);
                return myBitmap;
            } catch (IllegalStateException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return MapMatrixData.getInstance().getMapImage();
        }
        // Any exception during download or decode ends here with null. IllegalStateException is
        // swallowed without a stack trace.
        return null;
    }

    // Simply read the readable bytes of given stream.

    private byte[] readFully(InputStream is) throws IOException {
        // The stream is copied in 8 KB chunks until read returns -1.
        byte[] buff = new byte[1024 * 8];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count;
        while ((count = is.read(buff)) != -1) {
            out.write(buff, 0, count);
        }
        // This closes the stream it was given, so callers must not read from it afterwards.
        is.close();
        return out.toByteArray();
    }
}
