/*
 * Reads a plain-text system info listing line by line, taking values after '=', and applies them
 * to a Device in DataManager. With no id, device "0" is created or reused, given live permissions
 * without playback, and named from the listing. With an id, the existing device keeps its live and
 * playback flags and its name. After reading, the streaming mode text and MAX_VIDEO_STREAMS choose
 * the stream mode and may override the PTZ flag. Any exception, such as a missing DI, DO or
 * Motions line, logs an error and makes parse return false.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemInfoParser {
	
	/**
	 * A null id selects the path that builds or reuses device "0".
	 */
	private String id;
	
	public SystemInfoParser(String id) {
		this.id = id;
	}
	
    public boolean parse(InputStream istream)
    {
        try
        {
			ActiLog.getInstance().log("Start SystemInfoParser");
			
			// input, output and motions default to "", which Integer.valueOf rejects, so the
			// listing has to contain DI, DO and Motions lines for parse to succeed.
			String name = "", input = "", output = "", motions = "", ptzEnable = "0",
					streamMode = "Single Stream", maxVideoStreams = "";
			String stringResult;
			BufferedReader br = new BufferedReader(new InputStreamReader(istream));
			Device device;
			int dioType = 0;
			boolean supportAudioOut = true;
			
			// Branch order matters because matching is by prefix: "DIO Type" is tested before
			// "DI", or a "DIO Type = 2" line would be read as the DI count.
			while((stringResult = br.readLine()) != null) {
				if(stringResult.startsWith("Production ID")) {
					name = stringResult.substring(stringResult.indexOf("=")+1).trim();
				} else if(stringResult.startsWith("DIO Type")) {
						// A non-integer DIO Type throws and makes parse fail.
						dioType = Integer.valueOf(stringResult.substring(stringResult.indexOf("=")+1).trim());
				} else if(stringResult.startsWith("DI")) {
					input = stringResult.substring(stringResult.indexOf("=")+1).trim();
				} else if(stringResult.startsWith("DO")) {
					output = stringResult.substring(stringResult.indexOf("=")+1).trim();
				} else if(stringResult.startsWith("Motions")) {
					motions = stringResult.substring(stringResult.indexOf("=")+1).trim();
				} else if(stringResult.startsWith("PT_ENABLE")) {
					ptzEnable = stringResult.substring(stringResult.indexOf("=")+1).trim();
				} else if(stringResult.startsWith("Unit Type") && stringResult.contains("PTZ")) {
					ptzEnable = "1";
				} else if(stringResult.startsWith("ZOOM_CAP") && stringResult.contains("OPTICAL")) {
					ptzEnable = "1";
				} else if(stringResult.startsWith("STREAMING MODE") && stringResult.substring(0, stringResult.indexOf("=")).trim().equals("STREAMING MODE")) {
					streamMode = stringResult.substring(stringResult.indexOf("=")+1).trim();
				} else if(stringResult.startsWith("MAX_VIDEO_STREAMS")) {
					maxVideoStreams = stringResult.substring(stringResult.indexOf("=")+1).trim();
				} else if(stringResult.startsWith("OEM_MODEL_NAME")) {
					// Takes the text between the first and last single quote; an empty model name
					// keeps the Production ID name, and a later Production ID line still replaces
					// it.
					String modelName = stringResult.substring(stringResult.indexOf("'")+1, stringResult.lastIndexOf("'")).trim();
					
					if(!modelName.equals("")) {
						name = modelName;
					}
				} else if(stringResult.startsWith("Audio =")) {
					// Audio out counts as supported only when the value is exactly "2"; a line
					// without the space before '=' does not match this branch.
					if(!stringResult.substring(stringResult.indexOf("=")+1).trim().equals("2")) {
						supportAudioOut = false;
					} else {
						supportAudioOut = true;
					}
				}
			}
			
			if(this.id == null) {
				// Locks the shared device map so that finding or creating device "0" and storing
				// it happen as one step for code locking the same map.
				synchronized (DataManager.getInstance().getDeviceConfig()) {
					if(!DataManager.getInstance().getDeviceConfig().containsKey("0")) {
						device = new Device();
						device.setId("0");
						DataManager.getInstance().getDeviceConfig().put("0", device);
					} else {
						device = DataManager.getInstance().getDevice("0");
					}
				}

				//Setup permission
				DevicePermission sDevicePermission = new DevicePermission();
				sDevicePermission.setLive(true);
				sDevicePermission.setLiveManaulRecord(false);
				sDevicePermission.setLivePTZ(true);
				sDevicePermission.setLiveSendDO(true);
				sDevicePermission.setPlayback(false);
				sDevicePermission.setLiveSendAudio(true);
				device.setDevicePermission(sDevicePermission);
			} else {
				// The device with this id is expected to exist already; its live and playback
				// flags carry over into the new permission object.
				device = DataManager.getInstance().getDevice(this.id);
				DevicePermission sDevicePermission = new DevicePermission();
				sDevicePermission.setLive(device.getDevicePermission().getLive());
				sDevicePermission.setLiveManaulRecord(false);
				sDevicePermission.setLivePTZ(true);
				sDevicePermission.setLiveSendDO(true);
				sDevicePermission.setPlayback(device.getDevicePermission().getPlayback());
				sDevicePermission.setLiveSendAudio(true);
				device.setDevicePermission(sDevicePermission);
			}
			
			// Tests run in this order, so text containing both "dual" and "eptz" gives DUAL;
			// "Triple" with MAX_VIDEO_STREAMS "5" gives FIVE.
			if(streamMode.toLowerCase().contains("quad")) {
				device.setStreamMode(Device.StreamMode.QUAD);
			} else if(streamMode.toLowerCase().contains("dual")) {
				device.setStreamMode(Device.StreamMode.DUAL);
			} else if(streamMode.toLowerCase().contains("triple")) {
				if(maxVideoStreams.equals("5")) {
					device.setStreamMode(Device.StreamMode.FIVE);
				} else {
					device.setStreamMode(Device.StreamMode.TRIPLE);
				}
			} else if(streamMode.toLowerCase().contains("6vga")) {
				// These modes set PTZ after all lines are read, overriding any PTZ value from the
				// listing: off for 6vga, 4vga and fisheye_view, and on for eptz.
				ptzEnable = "0";
				device.setStreamMode(Device.StreamMode._6VGA);
			} else if(streamMode.toLowerCase().contains("4vga")) {
				ptzEnable = "0";
				device.setStreamMode(Device.StreamMode._4VGA);
			} else if(streamMode.toLowerCase().contains("eptz")) {
				ptzEnable = "1";

				// A MAX_VIDEO_STREAMS value outside "", "1", "2", "3" and "5", e.g. "4", leaves
				// the device's stream mode unchanged.
				if(maxVideoStreams.equals("") || maxVideoStreams.equals("1")) {
					device.setStreamMode(Device.StreamMode.SINGLE);
				} else if(maxVideoStreams.equals("2")) {
					device.setStreamMode(Device.StreamMode.DUAL);
				} else if(maxVideoStreams.equals("3")) {
					device.setStreamMode(Device.StreamMode.TRIPLE);
				} else if(maxVideoStreams.equals("5")) {
					device.setStreamMode(Device.StreamMode.FIVE);
				}
			} else if(streamMode.toLowerCase().contains("fisheye_view")) {
				ptzEnable = "0";

				if(maxVideoStreams.equals("") || maxVideoStreams.equals("1")) {
					device.setStreamMode(Device.StreamMode.SINGLE);
				} else if(maxVideoStreams.equals("2")) {
					device.setStreamMode(Device.StreamMode.DUAL);
				} else if(maxVideoStreams.equals("3")) {
					device.setStreamMode(Device.StreamMode.TRIPLE);
				} else if(maxVideoStreams.equals("5")) {
					device.setStreamMode(Device.StreamMode.FIVE);
				}
			} else {
				device.setStreamMode(Device.StreamMode.SINGLE);
			}

			//Setup Input, Output, Motion
			device.setInput(Integer.valueOf(input));
			device.setOutput(Integer.valueOf(output));
			device.setMotions(Integer.valueOf(motions));
			
			//Setup Model Name
			if(this.id == null) {
				device.setName(name);
			}
			
			//Setup PTZ
			if(ptzEnable.equals("1"))
				device.setPTZEnable(true);
			else
				device.setPTZEnable(false);
			
			// The default live value is set to "1" for every device this parser handles.
			device.setDefaultLive("1");

			device.setDIOType(dioType);
			//Setup Audio
			device.setSupportAudioOut(supportAudioOut);
			
			// The stream is closed here when parsing succeeds and in the catch block when it fails.
			istream.close();
			
			ActiLog.getInstance().log("End SystemInfoParser");

			return true;
        }
        catch(Exception e)
        {
        	ActiLog.getInstance().log("SystemInfoParser Error");
        	// The close error is ignored so that the method still returns false.
        	try { istream.close(); } catch(Exception closeError) { }
            return false;
        }
    }
}
