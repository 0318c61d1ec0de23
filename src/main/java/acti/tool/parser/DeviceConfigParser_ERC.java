/*
 * Reads an XML device configuration with SAX and merges it into the shared device map held by
 * DataManager, keyed by the id attribute of each Device element. The handler keeps three things:
 * the current device id, the name of the tag last opened and the text gathered for it.
 * startElement sets them, characters appends text, and endElement copies that text onto the
 * matching Device field. Password text is Base64-decoded and then DES-decrypted with the key and
 * IV pair chosen by the encode attribute of the Password element. When a Device element closes,
 * its GPS flag is recomputed from its coordinates and live manual recording permission is switched
 * off.
 */
package acti.tool.parser;

import acti.com.util.ActiLog;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.DevicePermission;

import android.util.Base64;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceConfigParser_ERC {
	private enum MediaType {Standard, OldONVIF, NewONVIF};
	
	/**
	 * Parallel to DES_iv: index 0, 1 and 2 match the encode values DES_1, DES_2 and DES_3.
	 */
	private String[] DES_key = new String[] {"DESKEY_1", "DESKEY_2", "DESKEY_3"};
	private String[] DES_iv = new String[] {"DES_IV_1", "DES_IV_2", "DES_IV_3"};
	
	/**
	 * Returns true if the whole stream parsed without an exception and false on any exception,
	 * including one thrown from the handler; devices already added before a failure stay in
	 * DataManager.
	 */
	public boolean parse(InputStream is) {
		try {
			ActiLog.getInstance().log("Start DeviceConfigParser");
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			DeviceConfigHandler handler = new DeviceConfigHandler();
			sp.parse(is, handler);
			ActiLog.getInstance().log("End DeviceConfigParser");
			return true;
		} catch (Exception e) {
			ActiLog.getInstance().log("DeviceConfigParser Error");
			e.printStackTrace();
			return false;
		}
	}
	
	private class DeviceConfigHandler extends DefaultHandler {
		/**
		 * Id of the Device element currently open; every setter in endElement looks the device up
		 * by this id, so field elements are expected to appear inside a Device element.
		 */
		private String id;
		private String value;
		/**
		 * Local name of the element whose text is being collected; cleared in endElement so text
		 * between elements is not gathered.
		 */
		private String preTag;
		/**
		 * Chooses the key and IV slot; it starts at 0 and keeps its value until a later Password
		 * tag with a known encode value changes it.
		 */
		private int DES_index;
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			preTag = localName;
			// Reset so text from an earlier element does not carry into this one.
			value = null;
			
			if (localName.equals("Device")) {
				id = attributes.getValue("id");
				// An existing device is kept and its fields are overwritten by the child elements
				// that follow; only a new id gets a fresh Device with a new DevicePermission.
				if (DataManager.getInstance().getDeviceConfig().containsKey(id)) {
					@SuppressWarnings("unused")
					Device device = DataManager.getInstance().getDeviceConfig().get(attributes.getValue("id"));
				} else {
					Device device = new Device();
					device.setId(id);
					device.setDevicePermission(new DevicePermission());
					DataManager.getInstance().getDeviceConfig().put(id, device);					
				}
			}
			else if (localName.equals("Password"))
			{
				// Any encode value other than the three listed leaves DES_index as it was.
				String encode = attributes.getValue("encode");
				
				if (encode.equals("DES_1")) {
					DES_index = 0;
				} else if (encode.equals("DES_2")) {
					DES_index = 1;
				} else if (encode.equals("DES_3")) {
					DES_index = 2;
				} 
			}
		}
		
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			if (localName.equals("Device")){
				Device device = DataManager.getInstance().getDeviceConfig().get(id);
				
				// GPS stays enabled only if GPSEnable was 1 and both coordinates are present and
				// parse to nonzero numbers; for example, a latitude of "0" turns GPS off even when
				// GPSEnable is 1.
				if (device.getGPSEnable() == false || device.getLatitude() == null || device.getLongitude() == null || Double.valueOf(device.getLatitude()) == 0 || Double.valueOf(device.getLongitude()) == 0) {
					device.setGPSEnable(false);
				} else { 
					device.setGPSEnable(true);
				}
				
				device.getDevicePermission().setLiveManaulRecord(false);
			} 
			else if (preTag != null) {
				if (preTag.equals("Name")) {
					DataManager.getInstance().getDeviceConfig().get(id).setName(value);
				} else if (preTag.equals("GPSEnable")) {
					// Only the exact text 1 enables GPS; any other text disables it.
					if (value.equals("1")) {
						DataManager.getInstance().getDeviceConfig().get(id).setGPSEnable(true);
					} else {
						DataManager.getInstance().getDeviceConfig().get(id).setGPSEnable(false);
					}
				}
				else if (preTag.equals("GPSLatitude")) {
					DataManager.getInstance().getDeviceConfig().get(id).setLatitude(value);
				}
				else if (preTag.equals("GPSLongitude")) {
					DataManager.getInstance().getDeviceConfig().get(id).setLongitude(value);
				}
				else if (preTag.equals("HostName")) {
					DataManager.getInstance().getDeviceConfig().get(id).setIP(value);
				}
				else if (preTag.equals("UserID")) {
					DataManager.getInstance().getDeviceConfig().get(id).setAccount(value);
				}
				else if (preTag.equals("Password")) {
					// Stores the decrypted password, or null if decryption failed.
					DataManager.getInstance().getDeviceConfig().get(id).setPassword(this.DES_Decoded(value));
				}
				else if (preTag.equals("HTTPPort")) {
					DataManager.getInstance().getDeviceConfig().get(id).setHTTPPort(value);
				}
				else if (preTag.equals("ConnectionTimeout")) {
					DataManager.getInstance().getDeviceConfig().get(id).setTimeout(value);
				}
				else if (preTag.equals("ChannelNumber")) {
					DataManager.getInstance().getDeviceConfig().get(id).setChannel(value);
				}

			}

			// Cleared so that the closing tag of an enclosing element does not apply this field a
			// second time.
			preTag = null;
		}


		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

			if (preTag != null) {
				String str = new String(ch, start, length);

				// SAX may split one text node across several calls, so chunks are joined rather
				// than replaced.
				if (value == null) {
					value = str;
				} else {
					value += str;
				}
			}
		}

		/**
		 * Base64-decodes the message, then decrypts it with DES in CBC mode with PKCS5 padding,
		 * using the key and IV at DES_index read as ASCII bytes. The plaintext is turned into a
		 * String with the platform default charset. Returns null if any step throws, such as on
		 * bad Base64, a wrong key or bad padding.
		 */
		public String DES_Decoded(String message)
		{
			try {
				byte[] messageByte = Base64.decode(message.getBytes(), Base64.DEFAULT);
				
				Cipher decipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				DESKeySpec keySpec = new DESKeySpec(DES_key[DES_index].getBytes("ASCII"));
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey key = keyFactory.generateSecret(keySpec);
				IvParameterSpec iv = new IvParameterSpec(DES_iv[DES_index].getBytes("ASCII"));
				decipher.init(Cipher.DECRYPT_MODE, key, iv);
				byte[] decipherResult = decipher.doFinal(messageByte);
				return new String(decipherResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	}
}
