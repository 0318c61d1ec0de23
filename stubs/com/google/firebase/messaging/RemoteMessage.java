// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase push service): a push message's data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<String, String>();

    /** The data map holds every non-null extra of the bundle, as a string. */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value != null)
                data.put(key, String.valueOf(value));
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
