/*
 * Lazily created singleton, shared through getInstance(), that keeps map-view state: a transform
 * matrix, a first-entry flag, the view center, a string array, the map bitmap, and maps of device,
 * network-loss and video-loss events. The EMap flag gates the bitmap setter.
 */
package acti.mobile.client.detail.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.HashMap;

public class MapMatrixData {

	private static MapMatrixData instance;
	private Matrix matrix;
	private boolean firstInMap;
	private float x,y;
	private String[] temp;
	private Bitmap mapImage;
	private boolean EMap;
	private HashMap<String, ArrayList<String>> deviceEvent;
	private HashMap<String, String> networkLoss;
	private HashMap<String, String> videoLoss;
	
	public static MapMatrixData getInstance(){
		if(instance==null)
			instance = new MapMatrixData();
		return instance;
	}
	
	public void setMatrix(Matrix matrix){
		
		this.matrix = matrix;
		
	}
	
	public Matrix getMatrix(){
		
		return matrix;
		
	}
	
	public void setIsFirstIn(boolean InMap){
		
		this.firstInMap = InMap;
		
	}
	
	public boolean getFirstInMap(){
		
		return firstInMap;
		
	}
	
	public void setViewCenter(float x, float y){
		this.x = x;
		this.y = y;
	}
	
	public float getCenterX(){
		
		return x;
		
	}
	
	public float getCenterY(){
		
		return y;
		
	}
	
	public void setTemp(String[] data){
		
		this.temp = data;
	}
	
	public String[] getTemp(){
		
		return this.temp;
	}
	
	/**
	 * Ignored unless startEMap has been called and stopEMap has not been called since; in that
	 * case the earlier image is kept.
	 */
	public void setMapImage(Bitmap image){
		
		if(EMap)
			this.mapImage = image;
		
	}
	
	public Bitmap getMapImage(){
		
		if(mapImage != null)
			return mapImage;
		else
			return null;
	}

	/**
	 * Frees the bitmap's pixels and drops the reference. A stored image is required, otherwise
	 * mapImage.recycle() throws NullPointerException.
	 */
	public void imageRecycle() {
		
		mapImage.recycle();
		mapImage = null;
		
	}

	public void startEMap() {
		EMap = true;
	}

	public void stopEMap() {
		EMap = false;
	}

	public boolean getIsEmap() {
		return EMap;
	}
	
	/**
	 * A null argument clears the current map, creating an empty one if none exists, so the getter
	 * then returns an empty map rather than null. A non-null argument replaces the field with the
	 * caller's own map object. The network-loss and video-loss setters follow the same rule.
	 */
	public void setDeviceEvent(HashMap<String, ArrayList<String>> data){
		
		if(deviceEvent == null)
			deviceEvent = new HashMap<String, ArrayList<String>>();
		
		if(data == null){
			
			deviceEvent.clear();
			
		}else{
				deviceEvent = data;
		}

	}
	
	public HashMap<String, ArrayList<String>> getDeviceEvent(){
		
		return deviceEvent;
		
	}
	
	public void setNetworkLossEvent(HashMap<String, String> data){
		
		if(networkLoss == null)
			networkLoss = new HashMap<String, String>();
		
		if(data == null)
			networkLoss.clear();
		else
			networkLoss = data;
			
	}
	
	public HashMap<String, String> getNetworkLossEvent(){
		
		return networkLoss;
		
	}
	
	public void setVideoLossEvent(HashMap<String, String> data){
		
		if(videoLoss == null)
			videoLoss = new HashMap<String, String>();
		
		if(data == null)
			videoLoss.clear();
		else
			videoLoss = data;
			
	}
	
	public HashMap<String, String> getVideoLossEvent(){
		
		return videoLoss;
		
	}
	
}
