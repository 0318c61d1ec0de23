// Stand-in for com.google.android.gms.maps.model.Polyline (Play services maps): a line on the map, drawn by MapView.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final View view;
    private final List<LatLng> points;
    private final int color;
    private float width = 10;
    private boolean visible = true;

    /** Made by GoogleMap.addPolyline: owner is the map's list, view the MapView to redraw. */
    public Polyline(PolylineOptions options, List<Polyline> owner, View view) {
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
        this.owner = owner;
        this.view = view;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public void setWidth(float width) {
        this.width = width;
        view.invalidate();
    }

    public float getWidth() {
        return width;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }

    public void draw(Canvas canvas, Projection projection, Paint paint) {
        if (!visible || points.size() < 2)
            return;
        Path path = new Path();
        for (LatLng point : points) {
            Point p = projection.toScreenLocation(point);
            if (path.isEmpty())
                path.moveTo(p.x, p.y);
            else
                path.lineTo(p.x, p.y);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
