/*
 * Process-wide holder of one String-to-Integer map, created on the first getInstance call.
 */
package acti.data.struct;

import java.util.HashMap;

public class NetworkDIOSearchListData{
	private static NetworkDIOSearchListData instance;
	private HashMap<String, Integer> list = new HashMap<String, Integer>();
	public static NetworkDIOSearchListData getInstance(){
		if(instance == null){
			instance = new NetworkDIOSearchListData();
		}
		return instance;
	}
	/**
	 * Replaces the held map with the caller's own object, so a null argument makes the getter
	 * return null.
	 */
	public void setNetworkDIOSearchListData(HashMap<String, Integer> list){
		this.list = list;
	}
	public HashMap<String, Integer> getNetworkDIOSearchListData(){
		return list;
	}
}
