/*
 * Callback that reports an event status code together with a Bundle of data.
 */
package acti.tool.listener;

import android.os.Bundle;

public interface MapLiveListener {
    void onEventStatusChange(int status, Bundle bundle);
}
