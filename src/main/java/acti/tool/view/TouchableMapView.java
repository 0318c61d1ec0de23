/*
 * Extends the Maps MapView to watch raw touches and tell a MapStatusChangeListener when the camera
 * has rotated or moved. In dispatchTouchEvent it tracks the ids of the first and second pointer.
 * On each MOVE it compares the GoogleMap camera's bearing and target with a snapshot: a bearing
 * change while two pointers are down fires onMapRotate then onMapMove, and a target change fires
 * onMapMove. Nothing is tracked until setGoogleMap supplies a map, and every event is still passed
 * on to MapView. The GestureDetector callbacks do nothing and return false.
 */
package acti.tool.view;

import acti.tool.listener.MapStatusChangeListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

public class TouchableMapView extends MapView  implements GestureDetector.OnGestureListener
{
    /**
     * Set by setGoogleMap; while it is null, dispatchTouchEvent only forwards events.
     */
    private GoogleMap googleMap;
    /**
     * Bearing and target from the last snapshot; a MOVE reports only changes against these values,
     * then refreshes them.
     */
    private float mCurrentBearing;
    private LatLng mLatLng;
    private MapStatusChangeListener listener;

    /**
     * Sentinel meaning no pointer is being tracked in ptrID1 or ptrID2.
     */
    private final int INVALID_POINTER_ID = -1;
    /**
     * Id of the first finger, set on ACTION_DOWN; ptrID2 is set on ACTION_POINTER_DOWN and cleared
     * on POINTER_UP or CANCEL.
     */
    private int ptrID1;
    private int ptrID2;
    public TouchableMapView(Context context, AttributeSet attr)
    {
        super(context, attr);
        new GestureDetector(getContext(), this);
        ptrID1 = INVALID_POINTER_ID;
        ptrID2 = INVALID_POINTER_ID;
    }

    public void setListener(MapStatusChangeListener listener)
    {
        this.listener = listener;
    }

    public void setGoogleMap(GoogleMap googleMap)
    {
        this.googleMap = googleMap;
    }

    /**
     * The map handles every event as usual, because the bookkeeping only reads the camera and
     * always ends by calling super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {

        if(googleMap != null )
        {
            int action = event.getActionMasked();

            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                     // Snapshot the bearing and target at first touch. Later MOVE events compare
                     // against it; a MOVE without one takes the snapshot itself.
                     ptrID1 = event.getPointerId(event.getActionIndex());
                     mCurrentBearing = googleMap.getCameraPosition().bearing;
                     mLatLng = googleMap.getCameraPosition().target;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    ptrID2 = event.getPointerId(event.getActionIndex());
                    break;
                }
                // Example: snapshot bearing 0, two fingers down, camera bearing now 15, so
                // onMapRotate and onMapMove fire and the snapshot becomes 15. With one finger, a
                // bearing change falls to the else branch, which checks only the target.
                case  MotionEvent.ACTION_MOVE:
                {
                    // Two pointers down and the bearing changed: treat as rotation
                    if(ptrID1 != INVALID_POINTER_ID  && ptrID2!= INVALID_POINTER_ID &&
                            mCurrentBearing !=  googleMap.getCameraPosition().bearing)
                    {
                        if(listener != null ) {
                            listener.onMapRotate();
                            listener.onMapMove();
                        }
                        mCurrentBearing = googleMap.getCameraPosition().bearing;
                        mLatLng = googleMap.getCameraPosition().target;

                    }
                    else
                    {
                        // The snapshot is still null if no DOWN was seen after the map was set, so
                        // take it silently without notifying.
                        if(mLatLng == null)
                        {
                            mCurrentBearing = googleMap.getCameraPosition().bearing;
                            mLatLng = googleMap.getCameraPosition().target;
                        }
                        else if(!mLatLng.equals(googleMap.getCameraPosition().target))
                        {
                            mCurrentBearing = googleMap.getCameraPosition().bearing;
                            mLatLng = googleMap.getCameraPosition().target;
                            if(listener != null )
                                listener.onMapMove();
                        }
                    }
                    break;
                }
                // A final UP clears only the first pointer, because the second is cleared by its
                // own POINTER_UP.
                case MotionEvent.ACTION_UP:
                {
                    ptrID1 = INVALID_POINTER_ID;
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                {
                    ptrID1 = INVALID_POINTER_ID;
                    ptrID2 = INVALID_POINTER_ID;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                {
                    ptrID2 = INVALID_POINTER_ID;
                }
            }



        }
         return super.dispatchTouchEvent(event);
    }

    /**
     * None of these GestureDetector callbacks consumes the event.
     */
    @Override
    public boolean onDown(MotionEvent event) {

        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }


    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }
}
