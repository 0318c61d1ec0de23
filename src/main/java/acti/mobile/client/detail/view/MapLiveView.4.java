package acti.mobile.client.detail.view;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import acti.xml.action.MessageAction;
import acti.xml.action.XmlHandler;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import com.zendeza.data.UrlManager;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener,View.OnTouchListener, GlobalMenuListListener, OnActionFinishedListener ,DialogFragmentReturnListener{
    private MyHandler myHandler;
    
    private HashMap<String, ArrayList<String>> deviceEventList;
    private Bitmap mapBitmap;
    private XmlHandler msgXmlHandler;
    
    

	/**
	 * Keeps up to 32 distinct event IDs per source. "on" adds an ID and "off" removes its first
	 * match; any other action changes nothing, and "off" for an unknown source is ignored.
	 */
	public synchronized void changeEventlist(String src, String EventId,String action,boolean checkTime)
	{
		ArrayList<String> tempList;
		if(deviceEventList.get(src)!=null)
		{
			tempList = new ArrayList<String>();
			tempList = deviceEventList.get(src);
			if(action.equals("off"))
			{
				
				for(int i=0;i<tempList.size();i++)
				{
					if(tempList.get(i).equals(EventId))
					{
						tempList.remove(i);
						break;
					}

				}
				
			}
			else if(action.equals("on"))
			{
				boolean ExistEvent = false;
				for(int i=0;i<tempList.size();i++)
				{
					if(tempList.get(i).equals(EventId))
					{
						ExistEvent = true;
						break;
					}

				}
				// The 33rd distinct ID is dropped silently, so older IDs are never evicted.
				if(tempList.size()<32 && !ExistEvent)	
					tempList.add(EventId);

				if(checkTime)
				{
					Bundle bundle = new Bundle();
					bundle.putString("src", src);
					bundle.putString("eventId", EventId);

					Message msg = new Message();
					msg.what = 5;
					msg.setData(bundle);
					// Posts message 5 carrying src and eventId 10 seconds later, even when the ID
					// was not added because it was a duplicate or the list already held 32.
					myHandler.sendMessageDelayed(msg, 10000);
				}
			}
			deviceEventList.put(src, tempList);
		}
		else
		{
			if(action.equals("on"))
			{
				tempList = new ArrayList<String>();
				tempList.add(EventId);
				deviceEventList.put(src, tempList);
				if(checkTime)
				{
					Bundle bundle = new Bundle();
					bundle.putString("src", src);
					bundle.putString("eventId", EventId);

					Message msg = new Message();
					msg.what = 5;
					msg.setData(bundle);
					myHandler.sendMessageDelayed(msg, 10000);
				}
			}

		}
		
	}

	/**
	 * Each call builds a new pool of at most 5 connections with 1 second connect and read
	 * timeouts. Only plain http on port 80 is registered, so https URLs cannot be executed.
	 */
	public static DefaultHttpClient getHttpClient() {
		
		BasicHttpParams params = new BasicHttpParams();
    	
		
		//設定連線超時和 Socket 超時    	
		HttpConnectionParams.setConnectionTimeout(params, 1000);    	
		HttpConnectionParams.setSoTimeout(params, 1000);
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);    	
	    HttpProtocolParams.setContentCharset(params, "UTF-8");
		ConnManagerParams.setMaxTotalConnections(params, 5);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();        
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    
	    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(manager, params);
	}
    
    
  	private float MaxScale = 1.0f;
  	private int mode = 0;          //用于记录拖拉图片移动的状态
  	private float angleHeight;
  	private float anglewidth;
  	private float firstx;
  	private float firsty;
  	private boolean isMaxScale;
  	private float viewWidth, viewHeight;
  	private float MinScale;
  	private Matrix matrix = new Matrix();    //用於對圖片進行移動和縮放變換的矩陣
  	private Matrix savedMatrix = new Matrix();   //設置對圖片變換的矩陣

  	//縮放時將比例限制在 MinScale 與 MaxScale 之間
    public void checkScale(){
    	float[] value = new float[9];
		matrix.getValues(value);
		
		// Mode 2 is the only mode clamped here; other modes leave the matrix unchanged.
		if (mode == 2) {
			if (value[Matrix.MSCALE_X]<MinScale)
				{

					// Dropping below MinScale resets both scale and position to MinScale at
					// firstx, firsty.
					matrix.setScale(MinScale, MinScale);
					matrix.postTranslate(firstx, firsty);
				}

			// isMaxScale lets this clamp run once; saving into savedMatrix makes later zoom steps
			// start from the clamped matrix.
			if (value[Matrix.MSCALE_X] > MaxScale && isMaxScale == false) {

				isMaxScale = true;
				matrix.setScale(MaxScale, MaxScale);
				matrix.postTranslate(value[Matrix.MTRANS_X],
						value[Matrix.MTRANS_Y]);
				savedMatrix.set(matrix);
			}
		}
    }
    
  //檢查當前圖片的邊界，防止圖片可以平移出邊界
  //平移有三種情況
    public void checkCenter(){

    	float[] value = new float[9];
		matrix.getValues(value);
		
		float x1 = value[Matrix.MTRANS_X];
		float y1 = value[Matrix.MTRANS_Y];
		// Edges are read once before any postTranslate below, so each correction uses the
		// pre-check position, not the result of an earlier shift.
		float x2 = value[Matrix.MTRANS_X] + mapBitmap.getWidth()
				* value[Matrix.MSCALE_X];
		float y2 = value[Matrix.MTRANS_Y] + mapBitmap.getHeight()
				* value[Matrix.MSCALE_Y];

		// Example: viewHeight 800, bitmap height 400 at scale 1 and angleHeight 100 gives
		// (800-400)/2 = 200 > 50, so the image is moved vertically to y = 200.
		if (((viewHeight - mapBitmap.getHeight()
			* value[Matrix.MSCALE_Y]) / 2) > angleHeight / 2
			&&
			viewWidth <= (mapBitmap.getWidth()
			* value[Matrix.MSCALE_X])
			){
			// 圖片高度小於螢幕：垂直置中，僅檢查左右邊界

			matrix.postTranslate(
					0,
					((viewHeight - mapBitmap.getHeight()
							* value[Matrix.MSCALE_Y]) / 2)
							- value[Matrix.MTRANS_Y]);

			// anglewidth/2 is the margin kept at each side; only one of these two shifts can fire,
			// since they need x1 on opposite sides of that margin.
			if (x1 < anglewidth / 2 && x2 < viewWidth - anglewidth / 2) {
				matrix.postTranslate(viewWidth - anglewidth / 2
						- x2, 0);

			}
			if (x1 > anglewidth / 2
					&& x2 > viewWidth
							- anglewidth / 2) {

				matrix.postTranslate(anglewidth / 2 - x1, 0);
			}
		} 
		else if (
				(viewWidth - mapBitmap.getWidth()
			* value[Matrix.MSCALE_X])  / 2 > anglewidth / 2
			&&
			viewHeight <= (mapBitmap.getHeight()
			* value[Matrix.MSCALE_Y])
			){
			// 圖片寬度小於螢幕：水平置中，僅檢查上下邊界
	   
	    	matrix.postTranslate(
	    			((viewWidth - mapBitmap.getWidth()
	    	* value[Matrix.MSCALE_X])  / 2)
	    	- value[Matrix.MTRANS_X],
	    	0);


	    	if (y1 > angleHeight / 2
					&& y2 > viewHeight
							- angleHeight / 2) {

				matrix.postTranslate(
						0,
						angleHeight / 2 - y1);
			}
			if (y1 < angleHeight / 2 && y2 < viewHeight
					- angleHeight / 2) {
				matrix.postTranslate(0, viewHeight
						- angleHeight / 2 - y2);
			}    	
	   }
		else {

			if (x1 < anglewidth / 2
					&& x2 < viewWidth - anglewidth / 2) {

				matrix.postTranslate(viewWidth
						- anglewidth / 2 - x2, 0);
			}
			if (x1 > anglewidth / 2
					&& x2 > viewWidth - anglewidth / 2) {

				matrix.postTranslate(anglewidth / 2 - x1, 0);
			}

			if (y1 > angleHeight / 2
					&& y2 > viewHeight - angleHeight / 2) {

				matrix.postTranslate(0, angleHeight / 2 - y1);
			}
			if (y1 < angleHeight / 2 && y2 < viewHeight
					- angleHeight / 2) {
				matrix.postTranslate(0, viewHeight
						- angleHeight / 2 - y2);
			}
			
		}
    }
	//計算兩個觸控點的距離
	public float spacing(MotionEvent event)
   {
           float x = event.getX(0) - event.getX(1); 
           float y = event.getY(0) - event.getY(1); 
           return (float) Math.sqrt(x * x + y * y);
   }
   
	//計算兩個觸控點的中點
   public void midPoint(PointF point, MotionEvent event)
   {
           float x = event.getX(0) + event.getX(1); 
           float y = event.getY(0) + event.getY(1); 
           point.set(x / 2, y / 2); 
   }
   
   private boolean isPointInImage(float x, float y)
   {
           float[] values = new float[9];
           matrix.getValues(values);
           // 圖片左上角與右下角的座標
           float x1 = values[2];
           float y1 = values[5];
           float x2 = x1 + mapBitmap.getWidth()*values[0];
           float y3 = y1 + mapBitmap.getHeight()*values[4];

           if (x >= x1 && x <= x2 && y >= y1 && y <= y3)
                   return true;
           return false;
   }
   
   
    private void StartMessage() {
		MessageAction action = new MessageAction();
	    action.setParameter(
	    		UrlManager.getInstance().getDeviceEventMessageUrl(DataManager.getInstance().getSitesListData().LoginHost,DataManager.getInstance().getSitesListData().LoginPort), 
	    									DataManager.getInstance().getSitesListData().LoginAccount,
	    									DataManager.getInstance().getSitesListData().LoginPassword,														
	    									this);		

	    msgXmlHandler.start(action);
	    msgXmlHandler.setListener(this);	
	}
    
    public void bitmapRecycle(Bitmap bitmap) {
		
		// Null or already recycled bitmaps are skipped, so repeated calls are harmless.
		if (bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();	
		}
	}
}
