/*
 * Reads a GPS_POSITION reply and keeps its comma-separated fields; parse returns true when the
 * status field before the first comma is 1. The getters parse field 1 as latitude and field 2 as
 * longitude. Each falls back to 404 when its field is missing or not a number, which includes the
 * case where parse never stored any fields.
 */
package acti.tool.parser;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceLocationParser 
{
	private LatLng deviceLatLng;
	private String[] temp = new String[3];
	private double lat;
	private double lng;
	public boolean parse(InputStream is) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = br.readLine();
			
			if (line != null && line.indexOf("GPS_POSITION=") >= 0) {
				String value = line.substring(line.indexOf("'") + 1, line.lastIndexOf("'"));
				String status = value.substring(0, value.indexOf(",")); 
				
				if (status.equals("1")) {
					//Position
					if (value.length() > 3) {
						//check value is normal
						temp = value.split(",");
					}
					return true;
				}
			}
			
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	public double getlat()
	{
		try {
			lat = Double.parseDouble(temp[1]);
		} catch (Exception e) {
			lat =404;
		}
		return lat;
	}
	public double getlng()
	{
		try {
			lng = Double.parseDouble(temp[2]);
		} catch (Exception e) {
			lng =404;
		}
		return lng;
	}
	/**
	 * Returns latitude first and longitude second, each read through the getters above, so either
	 * can be 404.
	 */
	public double [] getLatLng()
	{
		double [] latlng = new double []{getlat(),getlng()};
		return latlng;
	}
}
