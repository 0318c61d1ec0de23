// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Play services maps): a marker image, a bitmap or a
// drawable resource read when first drawn.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    Bitmap getBitmap(Resources resources) {
        if (bitmap == null && resourceId != 0)
            bitmap = BitmapFactory.decodeResource(resources, resourceId);
        return bitmap;
    }
}
