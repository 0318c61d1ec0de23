/*
 * Callback that receives SourceGPS lists keyed by string, together with a folder name.
 */
package acti.tool.listener;

import acti.data.struct.SourceGPS;

import java.util.ArrayList;
import java.util.HashMap;

public interface GoogleMapSourceGPSListener {
    void onGoogleMapSourceGPSReceived(String Folder,HashMap<String,ArrayList<SourceGPS>> Gpss);
}
