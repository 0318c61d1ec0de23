/*
 * Parses a line-based reply into a map from the first comma-separated field of each quoted value
 * to the fields after it. parse returns 1 on success, 0 as soon as a line contains ERROR, and -1
 * on any exception, such as a line without quotes.
 */
package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class DeviceDIOPortBindingParser {
	private HashMap<String, String[]> result;
	
	public int parse(InputStream is) {
		try {
			result = new HashMap<String, String[]>();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			
			while ((line = br.readLine()) != null) {
				if (line.contains("ERROR")) return 0;
				
				// For example, the value "1,2,3" maps key "1" to ["2","3"]; a later line with the
				// same key replaces the earlier entry.
				String value = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
				String[] binding = value.split(",");
				String[] list = new String[binding.length - 1];
				
				for (int i = 0; i < list.length; ++i) {
					list[i] = binding[i+1];
				}
				
				result.put(binding[0], list);
			}
			
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	public HashMap<String, String[]> getResult() {
		return result;
	}
}
