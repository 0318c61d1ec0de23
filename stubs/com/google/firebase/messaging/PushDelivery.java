// Stand-in for the push service's delivery to this device (the Play services host handing a message to the app): a
// message for this device's token goes, as the service would send it, to the app's messaging service (the service the
// manifest declares for com.google.firebase.MESSAGING_EVENT) through startService, with the data map as extras.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Map;

public final class PushDelivery {
    private PushDelivery() {
    }

    /** False when no app runs in this process, the token is not this device's, or no service takes the message. */
    public static boolean deliver(String token, Map<String, String> data) {
        final Application app = ActivityThread.currentApplication();
        if (app == null || token == null || !token.equals(FirebaseInstanceId.getInstance().getToken()))
            return false;
        final Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null)
            return false;
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        for (Map.Entry<String, String> entry : data.entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.startService(intent);
            }
        });
        return true;
    }
}
