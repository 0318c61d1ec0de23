/*
 * Reads PTZ preset lines from a key-value text stream and adds each preset to a device held by
 * DataManager. The device is resolved first. With no id, device "0" is fetched, or created and
 * registered under a lock on the device-config map, so concurrent parsers share one instance;
 * otherwise the device with the given id is used. Returns true once the stream is fully read, or
 * false after logging on any exception. The stream is closed in finally either way.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.Preset;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PTZPresetConfigParser {
    private String id;

    public PTZPresetConfigParser(String id) {
        this.id = id;
    }

    public boolean parse(InputStream inputStream) {
        try {
            ActiLog.getInstance().log("Start PTZPresetConfigParser");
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
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String s = br.readLine();
                if (s == null)
                    break;
                // Only PTZ_PRESET_GET lines with a comma count. The text between the first and
                // last single quote is split, so PTZ_PRESET_GET='3,1,Door' gives id 3 and name
                // Door, ignoring the middle fields. A non-numeric id throws and returns false, but
                // presets added before it stay on the device.
                if (s.startsWith("PTZ_PRESET_GET") && s.indexOf(",") != -1) {
                    String ptzPresetContent = s.substring(s.indexOf('\'') + 1, s.lastIndexOf('\''));
                    Preset preset = new Preset();
                    preset.id = Integer.valueOf(ptzPresetContent.substring(0, ptzPresetContent.indexOf(',')));
                    preset.Name = ptzPresetContent.substring(ptzPresetContent.lastIndexOf(',') + 1);
                    device.addPTZPreset(preset);
                }
            }
            inputStream.close();
            ActiLog.getInstance().log("End PTZPresetConfigParser");
            return true;
        } catch (Exception e) {
            ActiLog.getInstance().log("PTZPresetConfigParser Error");
            return false;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }
}
