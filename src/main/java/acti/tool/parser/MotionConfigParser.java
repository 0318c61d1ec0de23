/*
 * Reads motion-region lines for a device, appends each region as a four-corner rectangle to the
 * device's motion list, and records an enabled flag for each region key. A null id means device
 * "0", which is created and registered in DataManager's device map if absent. Each line must hold
 * a quoted, comma-separated record of key, enabled flag ("1" means enabled), then left, top, right
 * and bottom. An empty motion list first gets a blank entry, so parsed regions start at index 1. A
 * new enable map is built on each call and set on the device.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class MotionConfigParser {
    private String id;

    public MotionConfigParser(String id) {

        this.id = id;
    }

    public boolean parse(InputStream is) {

        try {
            ActiLog.getInstance().log("Start MotionConfigParser");
            Device device = null;
            if(id == null) {

                // Locking the shared config map makes the check and the put a single step for any
                // other code that also synchronizes on it.
                synchronized(DataManager.getInstance().getDeviceConfig()) {

                    if(!DataManager.getInstance().getDeviceConfig().containsKey("0")) {
                        device = new Device();
                        device.setId("0");

                        DataManager.getInstance().getDeviceConfig().put("0", device);
                    } else {
                        device = DataManager.getInstance().getDevice("0");
                    }
                }
            } else {
                device = DataManager.getInstance().getDevice(id);
            }

            ArrayList<ArrayList<Point>> motionList = device.getMotionList();

            // The blank first entry keeps parsed regions at index 1 and later; it is only added
            // when the list is empty.
            if(motionList.size() == 0) {
                ArrayList<Point> motion = new ArrayList<Point>();
                motionList.add(motion);
            }

            HashMap<String, Boolean> motionEnableList = new HashMap<String, Boolean>();

            BufferedReader buffer = new BufferedReader(new InputStreamReader(is));

            String line = null;

            while((line = buffer.readLine()) != null) {

                ArrayList<Point> newMotion = new ArrayList<Point>();

                // Takes the text between the first and last single quote. For example,
                // x='2,1,0.1,0.2,0.5,0.6'; gives key "2", enabled, l 0.1, t 0.2, r 0.5 and b 0.6.
                // A line without quotes makes substring throw and parse return false.
                String content = line.substring(line.indexOf('\'') + 1, line.lastIndexOf('\'')).trim();

                String[] item = content.split(",");

                String key = item[0];

                if(item[1].equals("1"))
                    motionEnableList.put(key, true);
                else
                    motionEnableList.put(key, false);

                float l, t, r, b;

                l = Float.valueOf(item[2]);
                t = Float.valueOf(item[3]);
                r = Float.valueOf(item[4]);
                b = Float.valueOf(item[5]);

                // The corners are added in the order (l,t), (r,t), (r,b), (l,b), tracing the
                // rectangle's edge in one direction.
                Point point = new Point();
                point.x = l;
                point.y = t;
                newMotion.add(point);

                point = new Point();
                point.x = r;
                point.y = t;
                newMotion.add(point);

                point = new Point();
                point.x = r;
                point.y = b;
                newMotion.add(point);

                point = new Point();
                point.x = l;
                point.y = b;
                newMotion.add(point);

                motionList.add(newMotion);
            }

            device.setMotionList(motionList);

            device.setMotionEnableList(motionEnableList);

            is.close();

            ActiLog.getInstance().log("End MotionConfigParser");

            return true;

        } catch (Exception e) {

            ActiLog.getInstance().log("MotionConfigParser Error");

            // The stream is closed on failure as well; any error from closing is ignored so the
            // method still returns false.
            try { is.close(); } catch (Exception ignored) {}

            return false;
        }
    }
}
