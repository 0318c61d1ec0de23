// Stand-in for com.google.android.gms.maps.Projection (Play services maps): Web-Mercator between LatLng and view pixels
// for the camera at the time it was taken (256 dp world at zoom 0, camera target at the view centre, bearing and tilt ignored).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double world, cx, cy;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        world = 256 * density * Math.pow(2, camera.zoom);
        cx = x(camera.target.longitude);
        cy = y(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * world;
    }

    private double y(double latitude) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(width / 2.0 + x(location.longitude) - cx),
                (int) Math.round(height / 2.0 + y(location.latitude) - cy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (cx + point.x - width / 2.0) / world, y = (cy + point.y - height / 2.0) / world;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
