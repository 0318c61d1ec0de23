/*
 * Reads a line-based "key = value" device description and works out the product kind, recording it
 * either in the DataManager singleton (ProductInfo, VideoServer, device "0") or on the existing
 * Device found by id. Lines are handled in stream order, and some depend on earlier ones: the TCD
 * flag from Production ID decides the Unit Type outcome, and Channel lines only matter when no
 * device was given. Several branches return or break early, skipping the rest of the text. parse
 * returns true when a product was recognised, false for ENR or ECD unit types, when no Production
 * ID line was seen, or on any exception; isNB and isOldDevice are read afterwards.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;
import acti.data.struct.ProductInfo;
import acti.data.struct.VideoServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceTypeParser {
	private Device device;
	private boolean mIsNB;
	private boolean mIsOldDevice;

	/**
	 * With a null id the parser works in standalone mode and later creates its own device "0";
	 * otherwise it updates the device DataManager already holds.
	 */
	public DeviceTypeParser(String deviceId) {
		if (deviceId != null)
			device = DataManager.getInstance().getDevice(deviceId);
		else
			device = null;
	}

	public boolean parse(InputStream inputStream) {
		try {
			ActiLog.getInstance().log("Start DeviceTypeParser");
			VideoServer videoServer = new VideoServer();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream));
			String readLine = null;
			// mIsNB is not reset here, so it keeps its value from an earlier parse unless a
			// Firmware Version line appears.
			mIsOldDevice = false;
			boolean IsTCD1 = false;
			while ((readLine = reader.readLine()) != null) {
				if (readLine.startsWith("Production ID")) {
					// The value is the text after the first '=', trimmed.
					String production_id = readLine
							.substring(readLine.indexOf("=") + 1).trim();
					videoServer.name = production_id;

					// These three model branches differ only in the channel count written to the
					// VideoServer: 1 here, 4 and 8 below.
					if (production_id.contains("SED2120")
							|| production_id.contains("SED2140")) {
						mIsOldDevice = true;
						if (device == null) {
							ProductInfo productInfo = new ProductInfo();
							productInfo.setProduct("VideoServer");
							DataManager.getInstance().setProductInfo(
									productInfo);
							videoServer.channels = 1;
							// Keeps the channel the user had already selected on a previous
							// VideoServer; defaults to channel 1.
							if (DataManager.getInstance().getVideoServer() != null)
								videoServer.selectedChannel = DataManager
										.getInstance().getVideoServer()
										.selectedChannel;
							else
								videoServer.selectedChannel = 1;
							DataManager.getInstance().setVideoServer(
									videoServer);
							DataManager.getInstance().getProductInfo()
									.setOldDevice(true);
							setDeviceInfo(production_id);
						} else {
							device.setOldDevice(true);
							setDeviceInfo();
						}
						// Returns at once, so later lines such as Firmware Version are not read.
						return true;
					} else if (production_id.contains("SED2320Q")) {
						mIsOldDevice = true;
						if (device == null) {
							ProductInfo productInfo = new ProductInfo();
							productInfo.setProduct("VideoServer");
							DataManager.getInstance().setProductInfo(
									productInfo);
							videoServer.channels = 4;
							if (DataManager.getInstance().getVideoServer() != null)
								videoServer.selectedChannel = DataManager
										.getInstance().getVideoServer()
										.selectedChannel;
							else
								videoServer.selectedChannel = 1;
							DataManager.getInstance().setVideoServer(
									videoServer);
							DataManager.getInstance().getProductInfo()
									.setOldDevice(true);
							setDeviceInfo(production_id);
						} else {
							device.setOldDevice(true);
							setDeviceInfo();
						}
						return true;
					} else if (production_id.contains("SED2610")) {
						mIsOldDevice = true;
						if (device == null) {
							ProductInfo productInfo = new ProductInfo();
							productInfo.setProduct("VideoServer");
							DataManager.getInstance().setProductInfo(
									productInfo);
							videoServer.channels = 8;
							if (DataManager.getInstance().getVideoServer() != null)
								videoServer.selectedChannel = DataManager
										.getInstance().getVideoServer()
										.selectedChannel;
							else
								videoServer.selectedChannel = 1;
							DataManager.getInstance().setVideoServer(
									videoServer);
							DataManager.getInstance().getProductInfo()
									.setOldDevice(true);
							setDeviceInfo(production_id);
						} else {
							device.setOldDevice(true);
							setDeviceInfo();
						}
						return true;
					} else if (production_id.contains("CAM5321")
							|| production_id.contains("CAM5322")
							|| production_id.contains("CAM6510")
							|| production_id.contains("CAM6520")
							|| production_id.contains("CAM6610")
							|| production_id.contains("CAM6620")
							|| production_id.contains("CAM6630")
							|| production_id.contains("CAM7321")) {
						// These camera models get product "Cam" and no VideoServer record.
						mIsOldDevice = true;
						if (device == null) {
							ProductInfo productInfo = new ProductInfo();
							productInfo.setProduct("Cam");
							DataManager.getInstance().setProductInfo(
									productInfo);
							DataManager.getInstance().getProductInfo()
									.setOldDevice(true);
							setDeviceInfo(production_id);
						} else {
							device.setChannel(null);
							device.setOldDevice(true);
							setDeviceInfo();
						}
						return true;
					} else {
						// Checks the whole line, not only the value, for "TCD"; the flag decides
						// the Unit Type branch further on.
						IsTCD1 = readLine.contains("TCD");
					}
				} else if (readLine.startsWith("Firmware Version")) {
					// Takes the text after the last '-', so a value like "X-Y-NB" gives "NB".
					String firmware_version = readLine
							.substring(readLine.lastIndexOf("-") + 1);
					if (firmware_version.equals("NB")) {
						mIsNB = true;
					} else {
						mIsNB = false;
					}
				} else if (readLine.startsWith("Channel") && device == null) {
					// A non-numeric value throws and parse returns false.
					videoServer.channels = Integer.valueOf(
							readLine.substring(readLine.indexOf("=") + 1)
							.trim());
					if (DataManager.getInstance().getVideoServer() != null)
						videoServer.selectedChannel = DataManager
								.getInstance().getVideoServer()
								.selectedChannel;
					else
						videoServer.selectedChannel = 1;
					DataManager.getInstance().setVideoServer(videoServer);
				} else if (readLine.startsWith("Unit Type")) {
					String unitType = readLine
							.substring(readLine.indexOf("=") + 1).trim();
					// ENR and ECD units are rejected outright, even after a Production ID line was
					// read.
					if (unitType.contains("ENR")) {
						return false;
					} else if (unitType.contains("ECD")) {
						return false;
					} else if (unitType.equals("Quad Server")) {
						if (device == null) {
							ProductInfo productInfo = new ProductInfo();
							productInfo.setProduct("Cam");
							DataManager.getInstance().setProductInfo(
									productInfo);
						} else {
							device.setChannel(null);
						}
						break;
					}  else {
						// A plain Video Server keeps reading so that a later Channel line can
						// still fill the VideoServer; every other unit type is a camera and stops
						// the loop.
						if (unitType.equals("Video Server") && !IsTCD1) {
							if (device == null) {
								ProductInfo productInfo = new ProductInfo();
								productInfo.setProduct("VideoServer");
								DataManager.getInstance().setProductInfo(
										productInfo);
							}
						} else {
							if (device == null) {
								ProductInfo productInfo = new ProductInfo();
								productInfo.setProduct("Cam");
								DataManager.getInstance().setProductInfo(
										productInfo);
							} else {
								device.setChannel(null);
							}
							break;
						}
					}
				}
			}

			// name is only set by a Production ID line, so a text without one is rejected.
			if (videoServer.name == null) {
				return false;
			} else {
				inputStream.close();
				ActiLog.getInstance().log("End DeviceTypeParser");
				return true;
			}
		} catch (Exception e) {
			ActiLog.getInstance().log("DeviceTypeParser Error");
			try { inputStream.close(); } catch (Exception closeError) { }
			return false;
		}
	}

	/**
	 * Builds device "0" named after the production id and registers it in DataManager's device
	 * config, replacing any entry with that id.
	 */
	private void setDeviceInfo(String deviceName) {
		device = new Device();
		device.setId("0");
		device.setName(deviceName);
		setDeviceInfo();
		DataManager.getInstance().getDeviceConfig().put("0", device);
	}

	/**
	 * Gives the device no inputs or outputs, no PTZ, a single stream with default live "1", and
	 * live-only permissions with playback and manual recording turned off.
	 */
	private void setDeviceInfo() {
		device.setInput(0);
		device.setOutput(0);
		device.setPTZEnable(false);
		DevicePermission permission = new DevicePermission();
		permission.setLive(true);
		permission.setLiveManaulRecord(false);
		permission.setLivePTZ(true);
		permission.setLiveSendDO(true);
		permission.setPlayback(false);
		permission.setLiveSendAudio(true);
		device.setDevicePermission(permission);
		device.setDefaultLive("1");
		device.setStreamMode(Device.StreamMode.SINGLE);
	}
	
	public boolean isNB() {
		return mIsNB;
	}
	
	public boolean isOldDevice() {
		return mIsOldDevice;
	}
}
