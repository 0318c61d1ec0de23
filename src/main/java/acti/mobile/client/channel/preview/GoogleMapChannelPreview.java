/*
 * Shows a map location as a still image instead of a live map. startShow and resumeShow attach a
 * MapFragment, tagged with the position string, into R.id.map_layout and ask for the GoogleMap
 * asynchronously. onMapReady turns off all interaction and moves the camera to a location chosen
 * by a fallback chain. Once the tiles have loaded, onMapLoaded requests a snapshot, and
 * onSnapshotReady shows that bitmap in snapshotView and hides the progress frame. initView must
 * run before the map is ready, because onMapReady reads the GoogleMapView element that initView
 * stores.
 */
package acti.mobile.client.channel.preview;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Element;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.GPSAttribute;
import acti.data.struct.GoogleMapMode;
import acti.data.struct.GoogleMapView;
import acti.data.struct.Item;
import acti.data.struct.POS;
import acti.tool.view.RecyclingBitmapDrawable;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMapChannelPreview extends ChannelPreview implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.SnapshotReadyCallback
{
	/**
	 * Taken from the sub layout and cast to Activity to reach the fragment manager, so the sub
	 * layout must be inflated in an Activity.
	 */
	private Context context;
	/**
	 * Set only in onMapReady, so getMapSnapshot does nothing until the map has been delivered.
	 */
	private GoogleMap mapV2;
	private MapFragment mMapFragment;
	/**
	 * The stored element; onMapReady's GoogleMap parameter shadows it, which is why that method
	 * reads it as this.googleMap.
	 */
	private GoogleMapView googleMap;

	public GoogleMapChannelPreview(View subLayout)
	{
		super(subLayout);		
		this.subLayout = subLayout;
		context = subLayout.getContext();
	}
	

    /**
     * The cast throws ClassCastException if the element is not a GoogleMapView.
     */
    public void initView(Element element)
    {
    	lockView.setVisibility(View.GONE);
    	progressBarFrame.setVisibility(View.VISIBLE);
    	googleMap = (GoogleMapView) element;
    }

	public void startShow(int position)
	{
        progressBarFrame.setVisibility(View.VISIBLE);
        // Each position reuses its own fragment; for example, position 3 looks up and adds under
        // the tag "3".
        mMapFragment = (MapFragment) ((Activity)context).getFragmentManager().findFragmentByTag(String.valueOf(position));
        FragmentTransaction fragmentTransaction = ((Activity)context).getFragmentManager()
                .beginTransaction();
         if (mMapFragment == null)
         {
             mMapFragment = MapFragment.newInstance();
             fragmentTransaction.add(
            		 R.id.map_layout,
            		 mMapFragment, String.valueOf(position));
         }
         else
         {
             // Detaching and then attaching in one transaction rebuilds the existing fragment's
             // view, and only an attached fragment is detached first.
             if (!mMapFragment.isDetached())
            	 fragmentTransaction.detach(mMapFragment);
             fragmentTransaction.attach(mMapFragment);
         }
         // executePendingTransactions runs the commit at once, so the fragment is in place before
         // onResume and getMapAsync are called on it.
         fragmentTransaction.commitAllowingStateLoss();
         ((Activity)context).getFragmentManager().executePendingTransactions();
         mMapFragment.onResume();
         mMapFragment.getMapAsync(this);
	}
	
	/**
	 * Same attach sequence as startShow, except the fragment's onResume is not called directly.
	 */
	public void resumeShow(int position){
        progressBarFrame.setVisibility(View.VISIBLE);
        mMapFragment = (MapFragment) ((Activity)context).getFragmentManager().findFragmentByTag(String.valueOf(position));
        FragmentTransaction fragmentTransaction = ((Activity)context).getFragmentManager()
                .beginTransaction();
         if (mMapFragment == null)
         {
             mMapFragment = MapFragment.newInstance();
             fragmentTransaction.add(
            		 R.id.map_layout,
            		 mMapFragment, String.valueOf(position));
         }
         else
         {
             if (!mMapFragment.isDetached())
            	 fragmentTransaction.detach(mMapFragment);
             fragmentTransaction.attach(mMapFragment);
         }
         fragmentTransaction.commitAllowingStateLoss();
         ((Activity)context).getFragmentManager().executePendingTransactions();
         mMapFragment.getMapAsync(this);
		
	}
	
	/**
	 * Recycles the bitmap behind the shown drawable (the cast assumes a BitmapDrawable) but leaves
	 * the drawable set and hidden; stop also clears it.
	 */
	public void pause()
	{
        progressBarFrame.setVisibility(View.VISIBLE);
        snapshotView.setVisibility(View.INVISIBLE);
		if (snapshotView.getDrawable() != null)
		{
			((BitmapDrawable)snapshotView.getDrawable()).getBitmap().recycle();
			snapshotView.getDrawable().setCallback(null);
		}
		progressBarFrame.setVisibility(View.VISIBLE);
		bitmap = null;
	}
	
	public void stop()
	{
        progressBarFrame.setVisibility(View.VISIBLE);
        if (snapshotView.getDrawable() != null)
		{
			((BitmapDrawable)snapshotView.getDrawable()).getBitmap().recycle();
			snapshotView.getDrawable().setCallback(null);
		}
		// Unlike pause, stop also removes the drawable from snapshotView.
		snapshotView.setImageDrawable(null);
		progressBarFrame.setVisibility(View.VISIBLE);
		bitmap = null;
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		if (googleMap != null)
		{
			mapV2 = googleMap;
			// Gestures and all controls are turned off so the map acts as a still image; the
			// fragment view is also made unclickable below.
			mapV2.getUiSettings().setAllGesturesEnabled(false);
			mapV2.getUiSettings().setZoomControlsEnabled(false);
			if (mapV2.getUiSettings().isCompassEnabled())
			mapV2.getUiSettings().setCompassEnabled(false);
			mapV2.getUiSettings().setMyLocationButtonEnabled(false);
			mapV2.getUiSettings().setIndoorLevelPickerEnabled(false);
			mapV2.getUiSettings().setMapToolbarEnabled(false);
			// Used when no location source applies: the camera goes to (0, 0) at zoom 15.
			double lat = 0, lng = 0;
			float zoom = 15;
			// Tracking mode tries, in order: the target element, the element's own stored
			// coordinates, the site list's manual coordinates, and then the phone's location. For
			// example, a target with manual GPS enabled, latitude 25.0, longitude 121.5, live
			// permission and no zoom lands at (25.0, 121.5) with zoom 15.
			if (this.googleMap.getGoogleMapMode() == GoogleMapMode.Tracking)
			{
				Element element = this.googleMap.getTrackingTarget();
				if (this.googleMap != null)
				{
					// The target is used only when its GPS mode is Manual and enabled, both
					// coordinates are non-null, and getDevicePermission grants live access.
					if (element != null && element.getGPSMode() == GPSAttribute.GPSMode.Manual 
							&& element.getGPSEnable() && element.getLatitude() != null 
							&& element.getLongitude() != null && getDevicePermission(element))
					{
						lat = Double.valueOf(element.getLatitude());
						lng = Double.valueOf(element.getLongitude());
						if (this.googleMap.getZoom() != null)
							zoom = Float.valueOf(this.googleMap.getZoom());
					}
					else if (this.googleMap.getLatitude() != null 
							&& this.googleMap.getLongitude() != null 
							&& this.googleMap.getZoom() != null)
					{
						lat = Double.valueOf(this.googleMap.getLatitude());
						lng = Double.valueOf(this.googleMap.getLongitude());
						zoom = Float.valueOf(this.googleMap.getZoom());
					}
					else if (DataManager.getInstance().getSitesListData().gpsMode == GPSAttribute.GPSMode.Manual 
					&& DataManager.getInstance().getSitesListData().latitude != 404.0 
					&& DataManager.getInstance().getSitesListData().longitude != 404.0 )
					{
						lat = DataManager.getInstance().getSitesListData().latitude;
						lng  = DataManager.getInstance().getSitesListData().longitude ;
					}
					else if (DataManager.getInstance().getMobileLocation().isGPSEnable())
					{
						lat = Double.valueOf(DataManager.getInstance().getMobileLocation().getLatitude());
						lng  = Double.valueOf(DataManager.getInstance().getMobileLocation().getLongitude()) ;
					}
					mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
				}
			}
			else
			{
				// Outside tracking mode the chain is the same minus the target element, and every
				// fallback uses zoom 15.
				if (this.googleMap.getLatitude() != null 
						&& this.googleMap.getLongitude() != null 
						&& this.googleMap.getZoom() != null)
					mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(Double.valueOf(this.googleMap.getLatitude()), Double.valueOf(this.googleMap.getLongitude())), 
							Float.valueOf(this.googleMap.getZoom())));
				else if (DataManager.getInstance().getSitesListData().gpsMode == GPSAttribute.GPSMode.Manual 
				&& DataManager.getInstance().getSitesListData().latitude != 404.0 
				&& DataManager.getInstance().getSitesListData().longitude != 404.0 )
					mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							DataManager.getInstance().getSitesListData().latitude, 
							DataManager.getInstance().getSitesListData().longitude), 15));
				else if (DataManager.getInstance().getMobileLocation().isGPSEnable())
					mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
							Double.valueOf(DataManager.getInstance().getMobileLocation().getLatitude()),
							Double.valueOf(DataManager.getInstance().getMobileLocation().getLongitude())), 15));
				else
					mapV2.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15));
			}

			// The snapshot waits for onMapLoaded, so it is taken only after the map reports that
			// it has finished loading.
			mapV2.setOnMapLoadedCallback(this);
			mMapFragment.getView().setClickable(false);
		}
	}

    /**
     * Returns the live permission for each element kind; an Item uses its parent ExtendedDevice's
     * permission, a Source is always allowed, and any other kind is refused.
     */
    private boolean getDevicePermission(Element element)
    {
        if (element.getStructType() == Element.StructType.Device)
            return ((Device)element).getDevicePermission().getLive();
        else if (element.getStructType() == Element.StructType.ExtendedDevice)
            return ((ExtendedDevice)element).getExtendedDevicePermission().Live;
        else if (element.getStructType() == Element.StructType.Item)
            return ((Item)element).getParent().getExtendedDevicePermission().Live;
        else if (element.getStructType() == Element.StructType.POS)
            return ((POS)element).getPOSPermission().Live;
        else if (element.getStructType() == Element.StructType.Source)
            return true;

        return false;
    }
	
	
	@Override
	public void onMapLoaded() {
		getMapSnapshot();
	}
	
	private void getMapSnapshot() {
		if (mapV2 != null)
		{
			mapV2.snapshot(this);
		}
	}
	
	@Override
	public void onSnapshotReady(Bitmap bitmap) {
		progressBarFrame.setVisibility(View.GONE);
		snapshotView.setVisibility(View.VISIBLE);
		this.bitmap = bitmap;
		snapshotView.setImageDrawable(new RecyclingBitmapDrawable(context.getResources(), bitmap));
	}
	
	/**
	 * Pauses the fragment, then removes it and runs the removal at once; mMapFragment still refers
	 * to the removed fragment afterwards.
	 */
	public void RemoveFragment()
	{
        if (mMapFragment != null) {
        	mMapFragment.onPause();
            FragmentTransaction fragmentTransaction = ((Activity)context).getFragmentManager().beginTransaction();
            fragmentTransaction.remove(mMapFragment);
            fragmentTransaction.commitAllowingStateLoss();
            ((Activity)context).getFragmentManager().executePendingTransactions();                
        }
	}
	
	/**
	 * Forwards a low-memory signal to the fragment, if one has been created.
	 */
	public void lowMemory()
	{
        if (mMapFragment != null) {
        	mMapFragment.onLowMemory();         
        }
		
	}

}
