/*
 * Returns the next line from the reader, or null at the end of the stream, or the text lossConnect
 * when reading throws an IOException.
 */
package acti.tool.parser;

import acti.data.struct.MessageEvent;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;

public class DeviceMessageEventParser {
	public String parse(BufferedReader br) {
		MessageEvent event = new MessageEvent();
		try {
			return br.readLine();
			
		} catch (IOException l) {
			Log.d("look","===========");
			l.printStackTrace();
			return "lossConnect";
			
		}
		
	}
}
