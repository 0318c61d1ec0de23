/*
 * Reads control, video and RTSP ports from a key-value text stream and stores them on a device in
 * DataManager. All lines are read before the device is touched, so a failure while reading leaves
 * the device unchanged. The device is "0" when no id was given, created and registered under a
 * lock on the device-config map if absent; otherwise it is the device with that id. Returns true
 * on success, or false after logging and closing the stream on any exception.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Parser for all port settings
 */
public class PortParser {
    private String id;

    public PortParser(String id) {
        this.id = id;
    }

    public boolean parse(InputStream inputStream) {
        try {
            ActiLog.getInstance().log("Start PortParser");
            // These defaults remain when the stream has no matching line; a later matching line
            // overrides an earlier one.
            String controlPort = "6001";
            String videoPort = "6002";
            String RTSPPort = "7070";
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String s = br.readLine();
                if (s == null)
                    break;
                if (s.startsWith("PORT_CONTROL")) {
                    // The value is the trimmed text between the first and last single quote, so
                    // PORT_CONTROL=' 80 ' gives 80. A line without quotes throws, and parse
                    // returns false.
                    controlPort = s.substring(s.indexOf('\'') + 1, s.lastIndexOf('\'')).trim();
                } else if (s.startsWith("PORT_VIDEO")) {
                    videoPort = s.substring(s.indexOf('\'') + 1, s.lastIndexOf('\'')).trim();
                } else if (s.startsWith("V2_PORT_RTSP")) {
                    RTSPPort = s.substring(s.indexOf('\'') + 1, s.lastIndexOf('\'')).trim();
                }
            }
            Device device;
            if (id == null) {
                synchronized (DataManager.getInstance().getDeviceConfig()) {
                    if (!DataManager.getInstance().getDeviceConfig().containsKey("0")) {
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
            device.setControlPort(controlPort);
            device.setVideoPort(videoPort);
            device.setRTSPPort(RTSPPort);
            inputStream.close();
            ActiLog.getInstance().log("End PortParser");
            return true;
        } catch (Exception e) {
            ActiLog.getInstance().log("PortParser Error");
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            return false;
        }
    }
}
