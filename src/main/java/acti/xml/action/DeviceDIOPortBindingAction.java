/*
 * Fetches the device's DIO port bindings with an HTTP GET. When the parse result is 1, it stores a
 * map of "DO" and "DI" byte lists in DataManager's device entry. DI ports are the channel keys
 * whose binding list contains selectedChannel. DO ports are the caller's DIOPortConfig entries
 * whose value is "DO". run reads both setters' values, so they should be set before start, and the
 * listener gets only the success flag.
 */
package acti.xml.action;

import acti.data.struct.DataManager;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.parser.DeviceDIOPortBindingParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class DeviceDIOPortBindingAction extends Action {

	private HashMap<String, String> DIOPortConfig;
	private String selectedChannel;

	/**
	 * Device id to update; run uses "0" when setParameter left it null.
	 */
	private String id = null;

	public void start() {
		super.start();
		request = new HttpGet(url);
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		super.stop();
	}

	public void setParameter(String par1, String par2, String par3,
			OnActionFinishedListener evt, String id) {
		super.setParameter(par1, par2, par3, evt);
		this.id = id;
	}

	public void setDIOPortConfig(HashMap<String, String> result) {
		DIOPortConfig = result;
	}

	public void setSelectedChannel(String ch) {
		selectedChannel = ch;
	}

	public void run() {
		boolean verify_result = true;
		try {
			request = addAuthHeader(request);
			HttpResponse res = client.execute(request);
			if (res.getStatusLine().getStatusCode() == 200) {
				DeviceDIOPortBindingParser parser = new DeviceDIOPortBindingParser();
				int parse_result = parser.parse(res.getEntity().getContent());
				// 1 stores the bindings; 0 keeps verify_result true but stores nothing; any other
				// value reports failure.
				if (parse_result == 1) {
					if (id == null)
						id = "0";

					HashMap<String, ArrayList<Byte>> io_port_config = new HashMap<String, ArrayList<Byte>>();
					ArrayList<Byte> DO_Port = new ArrayList<Byte>();
					ArrayList<Byte> DI_Port = new ArrayList<Byte>();

					HashMap<String, String[]> map = parser.getResult();

					Iterator<String> keys = map.keySet().iterator();

					// Read once, then used by both the DI and the DO loop to decide port
					// numbering.
					int DIOType = DataManager.getInstance().getDevice(id)
							.getDIOType();
					while (keys.hasNext()) {
						String ch = keys.next();
						String[] value = map.get(ch);
						for (int i = 0; i < value.length; i++) {
							// Example with type 0: channel keys "3" and "4" whose lists both
							// contain selectedChannel each add port 3, so DI can hold duplicates;
							// the break stops after the first match within a key.
							if (value[i].equals(selectedChannel)) {
								// DIO type 0: even port numbers map to the preceding odd port
								if (DIOType == 0)
									DI_Port.add((byte) (Byte.valueOf(ch) % 2 == 0 ? (Byte
											.valueOf(ch) - 1)
											: (Byte.valueOf(ch))));
								else
									DI_Port.add(Byte.valueOf(ch));
								break;
							}
						}
					}

					// Port keys go through Byte.valueOf, so they must be decimal numbers from -128
					// to 127; otherwise, or if DIOPortConfig is null, the exception is caught and
					// false is reported.
					keys = DIOPortConfig.keySet().iterator();
					while (keys.hasNext()) {
						String port = keys.next();
						String setting = DIOPortConfig.get(port);
						if (setting.equals("DO")) {
							if (DIOType == 0)
								DO_Port.add((byte) (Byte.valueOf(port) % 2 == 0 ? (Byte
										.valueOf(port) - 1) : (Byte
										.valueOf(port))));
							else
								DO_Port.add(Byte.valueOf(port));
						}
					}
					// Only DO is sorted; DI keeps the HashMap's iteration order.
					Collections.sort(DO_Port);

					io_port_config.put("DO", DO_Port);
					io_port_config.put("DI", DI_Port);
					// Only reached when the parse result is 1, so failures and a result of 0 never
					// call setDIOConfig.
					DataManager.getInstance().getDevice(id)
							.setDIOConfig(io_port_config);

				} else if (parse_result == 0) {
				} else {
					verify_result = false;
				}
			} else {
				verify_result = false;
			}

		} catch (Exception e) {
			verify_result = false;
		}
		client.getConnectionManager().shutdown();

		isRuning = false;

		synchronized (listenerLock) {
			if (listener != null) {
				listener.onFinished(XmlHandler.XmlType.DeviceDIOPortBinding, verify_result, null);
			}
		}
	}
}
