// Stand-in for com.google.android.gms.maps.model.Marker (Play services maps): a marker on the map with its position,
// title, snippet, icon, visibility and info-window state; drawn and hit-tested for MapView.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final View view;
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private boolean visible = true, infoWindowShown;

    /** Made by GoogleMap.addMarker: owner is the map's list, view the MapView to redraw. */
    public Marker(MarkerOptions options, List<Marker> owner, View view) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        this.owner = owner;
        this.view = view;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        view.invalidate();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        view.invalidate();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        view.invalidate();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        view.invalidate();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        view.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    /** The icon's rectangle in view pixels; without an icon a 20 dp pin. */
    public RectF getScreenBounds(Projection projection, Resources resources) {
        Point p = projection.toScreenLocation(position);
        Bitmap bitmap = icon == null ? null : icon.getBitmap(resources);
        float pin = 20 * resources.getDisplayMetrics().density;
        float w = bitmap == null ? pin : bitmap.getWidth(), h = bitmap == null ? pin : bitmap.getHeight();
        return new RectF(p.x - anchorU * w, p.y - anchorV * h, p.x - anchorU * w + w, p.y - anchorV * h + h);
    }

    public boolean contains(Projection projection, Resources resources, float x, float y) {
        return visible && position != null && getScreenBounds(projection, resources).contains(x, y);
    }

    public void draw(Canvas canvas, Projection projection, Resources resources, Paint paint) {
        if (!visible || position == null)
            return;
        RectF r = getScreenBounds(projection, resources);
        Bitmap bitmap = icon == null ? null : icon.getBitmap(resources);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        if (bitmap != null && !bitmap.isRecycled())
            canvas.drawBitmap(bitmap, null, r, paint);
        else
            canvas.drawOval(r, paint);
        if (infoWindowShown && title != null) {
            paint.setTextSize(14 * resources.getDisplayMetrics().density);
            float w = paint.measureText(title), pad = paint.getTextSize() / 3;
            RectF box = new RectF(r.centerX() - w / 2 - pad, r.top - paint.getTextSize() - 3 * pad, r.centerX() + w / 2 + pad, r.top - pad);
            paint.setColor(Color.WHITE);
            canvas.drawRect(box, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(title, box.left + pad, box.bottom - 1.5f * pad, paint);
        }
    }
}
