// Stand-in for com.google.android.gms.maps.MapView (Play services maps): a FrameLayout that draws its GoogleMap plainly
// (background, polylines, marker icons, open info windows, my-location button) and turns taps into marker clicks and
// one-finger drags into camera moves.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Callbacks come on the next turn of the main thread, as from the real map. */
    static void postMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        postMain(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE8E4D8);
        Projection projection = map.getProjection();
        for (Polyline polyline : map.polylines)
            polyline.draw(canvas, projection, paint);
        for (Marker marker : map.markers)
            marker.draw(canvas, projection, getResources(), paint);
        RectF button = map.myLocationButton();
        if (button != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(button, paint);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 6, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    break;
                dragging = true;
                if (map.getUiSettings().isScrollGesturesEnabled() && event.getPointerCount() == 1) {
                    Point centre = new Point(Math.round(getWidth() / 2f - (x - lastX)), Math.round(getHeight() / 2f - (y - lastY)));
                    map.moveCamera(CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(centre)));
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging)
                    map.performClick(x, y);
                break;
        }
        return true;
    }
}
