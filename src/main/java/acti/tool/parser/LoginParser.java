/*
 * Treats a login as successful when the first line of the response starts with LOGIN; an empty
 * stream or a read error gives false.
 */
package acti.tool.parser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LoginParser {
	public boolean parse(InputStream inputStream){
        String response = null; 
        try 
        { 
            // Read response 
            InputStreamReader isr = new InputStreamReader(inputStream); 
            BufferedReader br = new BufferedReader(isr);              
            response = br.readLine(); 
            return (response != null && response.startsWith("LOGIN"));
        } catch (Exception e){ 
            return false; 
        }
    }
}
