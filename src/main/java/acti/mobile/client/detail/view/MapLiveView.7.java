package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DI;
import acti.data.struct.DO;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Item;
import acti.data.struct.Map;
import acti.data.struct.POS;
import acti.data.struct.Source;
import acti.tool.listener.DialogFragmentReturnListener;
import acti.tool.listener.GlobalMenuListListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnHttpGetListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import com.zendeza.data.MapIcon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity that draws a live e-map with device, view, source, extended-device and POS markers and
 * their status overlays, and turns taps on markers into handler messages.
 */
public class MapLiveView extends JActivity implements View.OnClickListener, OnHttpGetListener, View.OnTouchListener,
        GlobalMenuListListener, OnActionFinishedListener, DialogFragmentReturnListener {

    private Bitmap mapBitmap;
    private boolean isBack;
    private boolean isThreadRunning;
    private boolean firstScale;
    /**
     * matrix is the transform currently drawn. beforMatrix holds an earlier transform whose zoom
     * and centre are restored when the map is entered again.
     */
    private Matrix matrix = new Matrix();
    private Matrix beforMatrix = new Matrix();
    private MyHandler myHandler;

    private float viewWidth,viewHeight;
    private float scaleX,scaleY,scaleMin;
    private float MinScale,saveScale;
    private float firstx,firsty;
    private int mode = 0;
    /**
     * This is the pending tap in the same coordinates as the drawn markers, and -1 means no tap.
     * The draw loop sets it back to -1 once a marker takes the tap.
     */
    float touchX;
    float touchY;
    private float deviceIconWidth,deviceIconHeight;
    private float extendDevicewidth,extendDeviceHeight;

    private HashMap<String,HashMap<String,String>> networkDIOMsg = new HashMap<String,HashMap<String,String>>();

    private ArrayList<Map.MapPOSChild> MapPOSChild;
    private ArrayList<Map.MapExtendedDevicesChild> MapExtendedDevicesChild;
    private HashMap<String, String> networkLoss;
    private HashMap<String, String> sourceNetworkLoss;
    private HashMap<String, ArrayList<String>> deviceEventList;
    private HashMap<String, TimeOutMsg> posEvent;
    private HashMap<String,TimeOutMsg> access;
    private Map map;
    /**
     * Key order is both the draw order and the order in which markers get the chance to take a
     * tap.
     */
    private TreeMap<Integer, Map.MapData> mapData;
    /**
     * Per unit key, this maps item id to the time its event was last recorded. Station icons light
     * for 10 s after that time.
     */
    private ConcurrentHashMap<String,ConcurrentHashMap<String,TimeOutMsg>> parkTimeOutEvent;
    private HashMap<String,HashMap<String,String>> parkEventlist;
    private HashMap<String, String> videoLoss;
    private HashMap<String, String> recordStatus;

    private String mapUrl;

    /**
     * This is the render loop for the map surface. When mapBitmap is null it loads the bitmap,
     * then on each pass it redraws the map and every marker and hands a pending touch to the first
     * marker it hits. It runs until isThreadRunning is cleared or the map stops being an e-map.
     */
    public class DrawMapBitmap implements Runnable {
        Canvas canvas;
        /**
         * The holder is captured when the runnable is created, so a later change to mapHolder is
         * not seen by this loop.
         */
        SurfaceHolder getHolder = mapHolder;

        public void run() {
            while (isThreadRunning) {
                // After a return to this screen, drawing pauses once for 300 ms. If the sleep is
                // interrupted, isBack stays set and the pause is tried again on the next pass.
                if (isBack) {
                    try {
                        Thread.sleep(300);
                        isBack = false;
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                if (mapBitmap == null){
                    mapBitmap = getBitmapFromURL(mapUrl);
                    // If getBitmapFromURL returned null, the division throws and the empty catch
                    // swallows it. The scales keep their old values, and because mapBitmap is
                    // still null the load is tried again on the next pass.
                    try {
                        // This is the fit-to-view scale. Example: a 1080x1920 view and a 2000x1000
                        // bitmap give scaleX 0.54 and scaleY 1.92, so scaleMin is 0.54. Capping it
                        // at 1 keeps smaller maps at their native size.
                        scaleX = viewWidth / mapBitmap.getWidth();
                        scaleY = viewHeight / mapBitmap.getHeight();
                        scaleMin = Math.min(scaleX, scaleY);
                        if (scaleMin > 1){
                            scaleMin = 1;
                        }
                    } catch (Exception e) {
                    }
                    if (mapBitmap != null){
                        // Message 3 is posted only after a bitmap has actually loaded.
                        Message message = new Message();
                        message.what = 3;
                        myHandler.sendMessageDelayed(message, 0);
                    }
                }
                if (getHolder != null && mapBitmap != null) {
                    try {
                        // The canvas is cleared every pass, so the finally block posts only a
                        // canvas that was locked in this pass. Every lockCanvas must be matched by
                        // exactly one unlockCanvasAndPost.
                        canvas = null;
                        if (MapMatrixData.getInstance().getIsEmap()) {
                            canvas = getHolder.lockCanvas();
                            Paint p = new Paint();
                            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            canvas.drawPaint(p);
                            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                            // The map bitmap is drawn with this paint's alpha over the black fill,
                            // so a higher transparency shows as a darker map rather than as
                            // see-through.
                            canvas.drawColor(Color.BLACK);

                            // Transparency is a percentage from 0 to 100 turned into an alpha from
                            // 255 down to 0, and the cast truncates: "40" gives 255 - 102 = 153,
                            // and "33" gives 170.85, stored as 170. A value that does not parse
                            // throws and is caught below, so that frame draws only the black fill.
                            int alpha = (int)(255-(Float.parseFloat(map.getTransparency())*255)/100);
                            p.setAlpha(alpha);
                            // Initial placement runs once and then clears firstScale, so later
                            // passes draw with whatever matrix the touch handling has left.
                            if (firstScale) {
                                // With the 0.54 example, the drawn width is 1080, equal to the
                                // view, and the height is 540, so firsty = (1920 - 540) / 2 = 690.
                                // The first two branches give the same offsets the last one would,
                                // because the matching side's difference is zero.
                                if (mapBitmap.getHeight() * scaleMin < viewHeight && mapBitmap.getWidth() * scaleMin == viewWidth)
                                {
                                    firstx = 0;
                                    firsty = Math.abs(viewHeight-mapBitmap.getHeight() * scaleMin)/2;
                                }
                                else if (mapBitmap.getWidth() * scaleMin < viewWidth && mapBitmap.getHeight() * scaleMin == viewHeight)
                                {
                                    firstx =Math.abs(viewWidth-mapBitmap.getWidth() * scaleMin)/2;
                                    firsty = 0;
                                }
                                else
                                {
                                    firstx =Math.abs(viewWidth-mapBitmap.getWidth() * scaleMin)/2;
                                    firsty = Math.abs(viewHeight-mapBitmap.getHeight() * scaleMin)/2;
                                }
                                saveScale = scaleMin;
                                MinScale = scaleMin;

                                float[] mapValues = new float[9];
                                beforMatrix.getValues(mapValues);
                                // The saved zoom is restored only when this is not the first entry
                                // and the saved scale is larger than the fit scale; otherwise the
                                // map is fitted and centred.
                                if(!MapMatrixData.getInstance().getFirstInMap() && mapValues[Matrix.MSCALE_X] > MinScale){
                                    float left = mapValues[Matrix.MTRANS_X] ;
                                    float top = mapValues[Matrix.MTRANS_Y];

                                    float right =  mapBitmap.getWidth() * mapValues[Matrix.MSCALE_X] + left;
                                    float bottom =  mapBitmap.getHeight() * mapValues[Matrix.MSCALE_Y] + top;

                                    // This simplifies to x = viewWidth/2 + left - centerX: the
                                    // saved layout is shifted so the point stored as the centre
                                    // lands in the middle of the view. Example: left -200,
                                    // viewWidth 1080, centerX 400 gives x = -60, a shift of 140
                                    // px.
                                    float x =  viewWidth /2 - (right - left)/2 + ((left + right)/2 - MapMatrixData.getInstance().getCenterX());
                                    float y =  viewHeight /2 - (bottom - top)/2 + ((top + bottom)/2 - MapMatrixData.getInstance().getCenterY());
                                        matrix.reset();
                                        // The saved X scale is used for both axes, so the restored
                                        // zoom is always uniform.
                                        matrix.setScale(mapValues[Matrix.MSCALE_X], mapValues[Matrix.MSCALE_X]);
                                        matrix.postTranslate(x,y);
                                        saveScale = mapValues[Matrix.MSCALE_X];
                                }
                                else{
                                    matrix.reset();
                                    matrix.setScale(scaleMin, scaleMin);
                                    matrix.postTranslate(firstx,firsty);
                                }
                                checkCenter();
                                firstScale = false;
                                MapMatrixData.getInstance().setIsFirstIn(false);
                            }

                            // left, top, width and height below describe the map rectangle as
                            // drawn on screen. All marker positions are percentages of this
                            // rectangle.
                            canvas.drawBitmap(mapBitmap, matrix, p);
                            float[] values = new float[9];
                            matrix.getValues(values);
                            float left = values[Matrix.MTRANS_X];
                            float top = values[Matrix.MTRANS_Y];
                            float height = mapBitmap.getHeight() * values[Matrix.MSCALE_Y];
                            float width = mapBitmap.getWidth() * values[Matrix.MSCALE_X];

                            Bitmap deviceBitmap = null;
                            Bitmap bitmapStatus = null;
                            // TreeMap iterates in ascending key order, which is the draw order:
                            // markers with higher keys are painted over those with lower keys.
                            for(Integer i : mapData.keySet()){
                                Map.MapData mapChild = mapData.get(i);
                                float x = 0;
                                float y = 0;

                                if(mapChild.objectType.equals("Device")){
                                    Map.MapDeviceChild child = (Map.MapDeviceChild)mapChild;
                                    int src = MapIcon.getInstance().deviceAngleDirection(child.angle,child.direction);
                                    deviceBitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), src);
                                    int xLength = child.x.length();
                                    int yLength = child.y.length();
                                    // substring(0, length) is the whole string, so the stored
                                    // coordinate is parsed as-is as a percentage.
                                    float absx = Float.parseFloat(child.x.substring(0,xLength));
                                    float absy = Float.parseFloat(child.y.substring(0,yLength));
                                    // A coordinate from 0 to 100 maps linearly into the drawn
                                    // width. Example: 25% of width 800 with left 40 gives 240.
                                    // Values above 100 pin to the right edge, and negative values
                                    // pin to the left edge.
                                    if(absx >= 0 && absx <= 100){
                                        x = (absx * width) / 100;
                                        x = x + left;
                                    }
                                    else if(absx > 100){
                                        x = (100 * width) / 100;
                                        x = x + left;
                                    }
                                    else{
                                        x = left;
                                    }
                                    // In the 0 to 100 range, y is placed the same way as x.
                                    // Example: 50% of height 600 below top 100 gives 400.
                                    if(absy >= 0 && absy <= 100){
                                        y = (absy * height) / 100;
                                        y = y + top;
                                    }
                                    else if(absy > 100){
                                        x = top + (100* height) / 100;
                                        y = 0;
                                    }
                                    else{
                                        y = top;
                                    }

                                    int loss = 0;
                                    int event = 0;
                                    // Every device placed on the map must be known to DataManager.
                                    // The fields of device are dereferenced below, and a null
                                    // aborts the rest of the frame through the outer catch.
                                    Device device = DataManager.getInstance().getDevice(child.deviceId);
                                    // Status is looked up under three key forms: the plain id,
                                    // "Device:" + id, and "Source:" + sourceId + "," + deviceId.
                                    // The Source form is used only when the device has a source.
                                    // In networkLoss, the value "off" marks a loss.
                                    if(networkLoss.get(child.deviceId)!=null&&networkLoss.get(child.deviceId).equals("off")||
                                            networkLoss.get("Device:"+child.deviceId)!=null&&networkLoss.get("Device:"+child.deviceId).equals("off")||
                                            device.getSourceId()!=null&&networkLoss.get("Source:"+device.getSourceId()+","+device.getDeviceId())!=null&&networkLoss.get("Source:"+device.getSourceId()+","+device.getDeviceId()).equals("off")||
                                            (recordStatus.get(child.deviceId)!=null && getNetworkLoss(recordStatus.get(child.deviceId)))||
                                            (recordStatus.get("Device:"+child.deviceId)!=null && getNetworkLoss(recordStatus.get("Device:"+child.deviceId)))||
                                            (recordStatus.get("Source:"+device.getSourceId()+","+device.getDeviceId())!=null && device.getSourceId()!=null && getNetworkLoss(recordStatus.get("Source:"+device.getSourceId()+","+device.getDeviceId())))){
                                        loss = 1;
                                    }
                                    // Event highlighting is suppressed while the device is in
                                    // network loss, so the loss overlay always takes precedence.
                                    if((getDeviceEvent("Device:"+child.deviceId)||getDeviceEvent(child.deviceId)||getDeviceEvent("Source:"+device.getSourceId()+","+device.getDeviceId()))&&loss!=1){
                                        event = 1;
                                    }

                                    // a touch only selects an icon while mode is neither 1 nor 2
                                    boolean clickFlag = false;
                                    if(mode != 2 && mode != 1){
                                        // A hit needs a pending touch (not -1) inside a box around
                                        // the marker centre. The box uses the icon height as its
                                        // horizontal size and the icon width as its vertical size.
                                        // Resetting touchX and touchY to -1 consumes the touch, so
                                        // only the first matching marker in mapData key order
                                        // receives it, even though later markers are drawn on top.
                                        if(touchX > (x - deviceIconHeight/2) && touchX < (x + deviceIconHeight/2) && touchY > (y - deviceIconWidth/2) && touchY < (y + deviceIconWidth/2) && touchX != -1 && touchY != -1) {
                                            touchX = -1;
                                            touchY = -1;
                                            clickFlag = true;
                                        }
                                    }
                                    int iconsrc=0;
                                    if(event == 0 || event == 2){
                                        iconsrc = MapIcon.getInstance().deviceIcon(child.deviceId, 0);
                                    }
                                    else{
                                        iconsrc = MapIcon.getInstance().deviceIcon(child.deviceId, 1);
                                    }
                                    Bitmap iconBitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);

                                    // The icon centre is clamped so the whole icon stays inside
                                    // the drawn map. Example: left 0, a 64 px icon and x = 10 move
                                    // x to 32. getWidth()/2 is integer division.
                                    if((x - iconBitmap.getWidth()/2)<left){
                                        x = left + iconBitmap.getWidth()/2;
                                    }else if((x + iconBitmap.getWidth()/2)>left+width){
                                        x = (left+width) - iconBitmap.getWidth()/2;
                                    }

                                    if((y - iconBitmap.getHeight()/2)<top){
                                        y = top + iconBitmap.getHeight()/2;
                                    }else if((y + iconBitmap.getHeight()/2)>top+height){
                                        y = (top+height) - iconBitmap.getHeight()/2;
                                    }

                                    // Units of type "Mobile" get no direction bitmap, only the
                                    // status icon.
                                    if(!DataManager.getInstance().getDevice(child.deviceId).getUnitType().equals("Mobile"))
                                        canvas.drawBitmap(deviceBitmap, x - deviceBitmap.getWidth() / 2, y - deviceBitmap.getHeight() / 2, null);
                                    canvas.drawBitmap(iconBitmap, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, null);

                                    int statusSrc = 0;
                                    // Loss clears event and selects the network-loss overlay. This
                                    // means a device in loss never gets event badges below.
                                    if(loss == 1){
                                        if(event == 1 || event == 0){
                                            event = 0;
                                        }
                                        statusSrc = R.drawable.map_status_network_loss;
                                    }
                                    else if (videoLoss.get(child.deviceId)!=null&&videoLoss.get(child.deviceId).equals("on")||
                                            videoLoss.get("Device:"+child.deviceId)!=null&&videoLoss.get("Device:"+child.deviceId).equals("on")||
                                            (device.getSourceId()!=null&&videoLoss.get("Source:"+device.getSourceId()+","+device.getDeviceId())!=null&&videoLoss.get("Source:"+device.getSourceId()+","+device.getDeviceId()).equals("on"))){
                                        statusSrc = R.drawable.map_status_video_loss;
                                    }
                                    if (statusSrc != 0) {
                                        bitmapStatus = BitmapFactory.decodeResource(MapLiveView.this.getResources(), statusSrc);
                                        // The overlay is anchored at the icon's top-left corner,
                                        // so it covers the icon rather than the direction bitmap.
                                        canvas.drawBitmap(bitmapStatus, x - iconBitmap.getWidth() / 2, y - iconBitmap.getHeight() / 2, null);
                                        // Each bitmap is decoded anew every frame and released
                                        // right after it is drawn, so nothing decoded outlives the
                                        // pass.
                                        bitmapRecycle(bitmapStatus);
                                    }
                                    if(event == 2 || clickFlag){
                                        myHandler.setNewSequence(child.sequence);
                                        myHandler.setDeviceId(child.deviceId);
                                        myHandler.setElementType("device");
                                        Message message = new Message();
                                        message.what = 1;
                                        myHandler.sendMessageDelayed(message, 0);
                                    }

                                    if(device.getSourceId() != null){
                                        Source source = DataManager.getInstance().getSource(device.getSourceId());
                                        // y - h/2 + h equals y + h/2, which puts the label at the
                                        // icon's bottom edge. Example: y 300 with a 64 px icon
                                        // gives 332.
                                        setName(device.getSourceId()+" "+source.getName()+ " " +device.getDeviceId()+" "+device.getName(), canvas, x,  y-iconBitmap.getHeight()/2+iconBitmap.getHeight());
                                    }
                                    else{
                                        setName(device.getId()+" "+device.getName(), canvas, x,   y-iconBitmap.getHeight()/2+iconBitmap.getHeight());
                                    }

                                    if(event == 1) {
                                        String key = null;
                                        // The event list is looked up in the order Source, then
                                        // Device, then plain id. This is the reverse of the order
                                        // used by the extended-device lookups below.
                                        if(device.getSourceId() != null && deviceEventList.get("Source:"+device.getSourceId()+","+device.getDeviceId()) != null){
                                            key = "Source:"+device.getSourceId()+","+device.getDeviceId();
                                        }
                                        else if(deviceEventList.get("Device:"+child.deviceId) != null){
                                            key = "Device:"+child.deviceId;
                                        }
                                        else if(deviceEventList.get(child.deviceId) != null){
                                            key = child.deviceId;
                                        }
                                        if(key != null) {
                                            ArrayList<String> arrayList = deviceEventList.get(key);
                                            for (int j = 0; j < arrayList.size(); j++) {
                                                // At most the first eight events get a badge. They
                                                // are numbered 1 to 8 in list order, and any further
                                                // entries are ignored.
                                                if (j < 8) {
                                                    MapIcon.getInstance().evenIcon(canvas, mapBitmap, iconBitmap, x, y, arrayList.get(j), getResources(), j + 1);
                                                }
                                            }
                                        }
                                    }
                                    bitmapRecycle(iconBitmap);
                                    bitmapRecycle(deviceBitmap);
                                }
                                else if(mapChild.objectType.equals("Views")){
                                    Map.MapViewsChild child = (Map.MapViewsChild)mapChild;
                                    // A view link is drawn, hit-tested and labelled only while
                                    // DataManager still knows that view id.
                                    if(DataManager.getInstance().getView(child.viewId) != null){
                                        x = getPoint(child.x, left, width, left, deviceIconWidth);
                                        y = getPoint(child.y, top, height, top, deviceIconHeight);
                                        Bitmap bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), R.drawable.view_linker_enable);
                                        canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight() / 2, null);

                                        if(mode != 2 && mode != 1 && touchX > (x - deviceIconHeight/2) && touchX < (x + deviceIconHeight/2) && touchY > (y - deviceIconWidth/2) && touchY < (y + deviceIconWidth/2) && touchX != -1 && touchY != -1) {
                                            touchX = -1;
                                            touchY = -1;
                                            myHandler.setId(child.viewId);
                                            myHandler.setType(DataManager.Type.View);
                                            Message message = new Message();
                                            message.what = 2;
                                            myHandler.sendMessageDelayed(message, 0);
                                        }

                                        String name = DataManager.getInstance().getView(child.viewId).getName();
                                        setName(name, canvas, x, (y-bitmap.getHeight()/2+bitmap.getHeight()));
                                        bitmapRecycle(bitmap);
                                    }
                                }
                                else if(mapChild.objectType.equals("Source")){
                                    Map.MapSourceLinkChild child = (Map.MapSourceLinkChild)mapChild;
                                    Source source = DataManager.getInstance().getSource(child.sourcesId);
                                    if(source != null){
                                        x = getPoint(child.x, left, width, left, deviceIconWidth);
                                        y = getPoint(child.y, top, height, top, deviceIconHeight);
                                        int iconsrc = 0;
                                        Bitmap bitmap = null;
                                        if(mode != 2 && mode != 1 && touchX > (x - deviceIconHeight/2) && touchX < (x + deviceIconHeight/2) && touchY > (y - deviceIconWidth/2) && touchY < (y + deviceIconWidth/2) && touchX != -1 && touchY != -1){
                                            touchX = -1;
                                            touchY = -1;
                                            // The same icon is drawn in both branches. A touch
                                            // only adds the selection message for the source.
                                            iconsrc = R.drawable.source_enable;
                                            bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                            canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                            myHandler.setId(child.sourcesId);
                                            myHandler.setType(DataManager.Type.Source);
                                            Message message = new Message();
                                            message.what = 2;
                                            myHandler.sendMessageDelayed(message, 0);
                                        }else{
                                            iconsrc = R.drawable.source_enable;
                                            bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                            canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                        }

                                        // For sources, the value "on" in sourceNetworkLoss marks a
                                        // loss, the opposite of the "off" used for devices above.
                                        if(sourceNetworkLoss.get("Source:"+child.sourcesId)!=null&&sourceNetworkLoss.get("Source:"+child.sourcesId).equals("on")){
                                            iconsrc = R.drawable.map_status_network_loss;
                                            bitmapStatus = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                            canvas.drawBitmap(bitmapStatus, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                            bitmapRecycle(bitmapStatus);
                                        }
                                        String name = DataManager.getInstance().getSource(child.sourcesId).getName();
                                        setName(child.sourcesId+" "+name, canvas, x, (y-bitmap.getHeight()/2+bitmap.getHeight()));
                                        bitmapRecycle(bitmap);
                                    }
                                }
                                else if(mapChild.objectType.equals("Extended")){
                                    Map.MapExtendedDevicesChild child = (Map.MapExtendedDevicesChild)mapChild;
                                    // Only these seven extended types are drawn. Any other type
                                    // gets no icon, label or hit test.
                                    if(child.type.equals("NetworkDIO") || child.type.equals("DI") ||
                                            child.type.equals("DO") || child.type.equals("Station") || child.type.equals("Door")
                                            || child.type.equals("Reader") || child.type.equals("Park")){
                                        x = getPoint(child.x, left, width, left, extendDevicewidth);
                                        y = getPoint(child.y, top, height, top, extendDeviceHeight);
                                        int iconsrc = 0;
                                        HashMap<String,ExtendedDevice> hashMap = DataManager.getInstance().getExtendedDeviceConfig();
                                        String extendId = child.extendedDevicesId;
                                        String itemId = child.itemid;
                                        String itemType = child.type;
                                        // Every extended device on the map must have an entry in
                                        // the extended device config. A null here aborts the rest
                                        // of the frame.
                                        String sourceId = hashMap.get(extendId).getSourceId();
                                        String deviceId = hashMap.get(extendId).getDeviceId();
                                        boolean loss = false;
                                        boolean time = false;
                                        String itemName = null;
                                        if(itemType.equals("NetworkDIO")){
                                            iconsrc = R.drawable.networkdio_map_icon;
                                            // For DIO items, any entry under one of the
                                            // "DIO_"-prefixed keys counts as a loss, whatever its
                                            // value.
                                            if(networkLoss.get("DIO_"+extendId)!=null || networkLoss.get("DIO_"+"Device:"+extendId)!=null || networkLoss.get("DIO_"+"Source:"+sourceId+","+deviceId)!=null){
                                                loss = true;
                                            }
                                            // The pressed icon is shown only when there is no loss
                                            // and at least one of the three message maps reports
                                            // the unit as on.
                                            if(!loss && (networkDIOMsg.get(extendId) != null || networkDIOMsg.get("Device:"+extendId)!=null || networkDIOMsg.get("Source:"+sourceId+","+deviceId)!=null) &&
                                                    ((networkDIOMsg.get(extendId) != null && isNetworkDIOOn(networkDIOMsg.get(extendId))) ||
                                                            (networkDIOMsg.get("Device:"+extendId) != null && isNetworkDIOOn(networkDIOMsg.get("Device:"+extendId))) ||
                                                            (networkDIOMsg.get("Source:"+sourceId+","+deviceId) != null && isNetworkDIOOn(networkDIOMsg.get("Source:"+sourceId+","+deviceId))))){
                                                iconsrc = R.drawable.networkdio_map_icon_press;
                                            }
                                        }
                                        else if(itemType.equals("Park")){
                                            iconsrc = R.drawable.carpark_icon;
                                            // The event list decides the park icon when any key
                                            // has an entry. The timeout events are consulted only
                                            // when no key has one.
                                            if(parkEventlist.get(extendId) == null && parkEventlist.get("Device:"+extendId) == null && parkEventlist.get("Source:"+sourceId+","+deviceId) == null) {
                                                if((parkTimeOutEvent.get(extendId) != null || parkTimeOutEvent.get("Device:"+extendId) != null || parkTimeOutEvent.get("Source:"+sourceId+","+deviceId) != null) &&
                                                        ((parkTimeOutEvent.get(extendId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get(extendId))) ||
                                                                (parkTimeOutEvent.get("Device:"+extendId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get("Device:"+extendId))) ||
                                                                (parkTimeOutEvent.get("Source:"+sourceId+","+deviceId) != null && hasParkTimeOutEvent(parkTimeOutEvent.get("Source:"+sourceId+","+deviceId))))){
                                                    iconsrc = R.drawable.carpark_icon_press;
                                                }
                                            }
                                            else if((parkEventlist.get(extendId) != null && hasParkEvent(parkEventlist.get(extendId))) ||
                                                    (parkEventlist.get("Device:"+extendId) != null && hasParkEvent(parkEventlist.get("Device:"+extendId))) ||
                                                    (parkEventlist.get("Source:"+sourceId+","+deviceId) != null && hasParkEvent(parkEventlist.get("Source:"+sourceId+","+deviceId)))){
                                                iconsrc = R.drawable.carpark_icon_press;
                                            }
                                        }
                                        else if(itemType.equals("DI")){
                                            iconsrc = R.drawable.networkdio_map_di_off;
                                            if(networkLoss.get("DIO_"+extendId)!=null || networkLoss.get("DIO_"+"Device:"+extendId)!=null || networkLoss.get("DIO_"+"Source:"+sourceId+","+deviceId)!=null){
                                                loss = true;
                                            }
                                            if(!loss && (networkDIOMsg.get(extendId) != null || networkDIOMsg.get("Device:"+extendId)!=null || networkDIOMsg.get("Source:"+sourceId+","+deviceId)!=null)){
                                                HashMap<String, String> dio;
                                                // The message map is taken in the order plain id,
                                                // then Device, then Source, and the first one
                                                // present wins.
                                                if(networkDIOMsg.get(extendId) != null)
                                                    dio = networkDIOMsg.get(extendId);
                                                else if(networkDIOMsg.get("Device:"+extendId)!=null)
                                                    dio = networkDIOMsg.get("Device:"+extendId);
                                                else
                                                    dio = networkDIOMsg.get("Source:"+sourceId+","+deviceId);
                                                // The port key is "input" followed by the DI item's
                                                // port number. Only the exact string "101" selects
                                                // the on icon.
                                                String inPort = "input"+((DI)hashMap.get(extendId).getItem(itemId)).getPort();
                                                if(dio.get(inPort) != null && dio.get(inPort).equals("101"))
                                                    iconsrc = R.drawable.networkdio_map_di_on;
                                            }
                                            itemName = hashMap.get(child.extendedDevicesId).getItem(String.valueOf(itemId)).getName();
                                        }
                                        else if(itemType.equals("DO")) {
                                            iconsrc = R.drawable.networkdio_map_do_off;
                                            if (networkLoss.get("DIO_" + extendId) != null || networkLoss.get("DIO_" + "Device:" + extendId) != null || networkLoss.get("DIO_" + "Source:"+sourceId+","+deviceId) != null) {
                                                loss = true;
                                            }
                                            if (!loss &&(networkDIOMsg.get(extendId) != null || networkDIOMsg.get("Device:" + extendId) != null || networkDIOMsg.get("Source:"+sourceId+","+deviceId)!=null)) {
                                                HashMap<String, String> dio;
                                                if(networkDIOMsg.get(extendId) != null)
                                                    dio = networkDIOMsg.get(extendId);
                                                else if(networkDIOMsg.get("Device:"+extendId)!=null)
                                                    dio = networkDIOMsg.get("Device:"+extendId);
                                                else
                                                    dio = networkDIOMsg.get("Source:"+sourceId+","+deviceId);
                                                // This mirrors the DI case, but with "output" and
                                                // the DO port.
                                                String outPort = "output" + ((DO) hashMap.get(extendId).getItem(itemId)).getPort();
                                                if (dio.get(outPort) != null && dio.get(outPort).equals("101"))
                                                    iconsrc = R.drawable.networkdio_map_do_on;
                                            }
                                        }
                                        else if(itemType.equals("Station")){
                                            Item parkItem = hashMap.get(child.extendedDevicesId).getItem(String.valueOf(itemId));
                                            String itemKey = String.valueOf(parkItem.getParent().getId())+";"+parkItem.getId();
                                            itemName = parkItem.getName();
                                            if(parkEventlist.get(extendId) == null && parkEventlist.get("Device:"+extendId) == null && parkEventlist.get("Source:"+sourceId+","+deviceId) == null) {
                                                if(parkTimeOutEvent.get(extendId) == null && parkTimeOutEvent.get("Device:"+extendId) == null && parkTimeOutEvent.get("Source:"+sourceId+","+deviceId) == null) {
                                                    iconsrc = R.drawable.station_icon;
                                                }
                                                else {
                                                    ConcurrentHashMap<String, TimeOutMsg> parkTimeOutmap  = null;
                                                    if(parkTimeOutEvent.get(extendId) != null) {
                                                        parkTimeOutmap = parkTimeOutEvent.get(extendId);
                                                    }
                                                    else if(parkTimeOutEvent.get("Device:"+extendId)!=null) {
                                                        parkTimeOutmap = parkTimeOutEvent.get("Device:"+extendId);
                                                    }
                                                    else if(parkTimeOutEvent.get("Source:"+sourceId+","+extendId)!=null) {
                                                        parkTimeOutmap = parkTimeOutEvent.get("Source:"+sourceId+","+extendId);
                                                    }
                                                    if(parkTimeOutmap != null && parkTimeOutmap.get(parkItem.getId()) != null) {
                                                        // The station stays highlighted for 10000 ms (10 s)
                                                        // after the stored time. Example: stored 1000 gives
                                                        // pressed up to 10999 and plain from 11000.
                                                        time = System.currentTimeMillis() - parkTimeOutmap.get(parkItem.getId()).time < 10000;
                                                        if (time) {
                                                            iconsrc = R.drawable.station_icon_press;
                                                        } else {
                                                            iconsrc = R.drawable.station_icon;
                                                        }
                                                    } else {
                                                        iconsrc = R.drawable.station_icon;
                                                    }
                                                }
                                            }
                                            else {
                                                HashMap<String, String> hashmap = null;
                                                if(parkEventlist.get(extendId) != null)
                                                    hashmap = parkEventlist.get(extendId);
                                                else if(parkEventlist.get("Device:"+extendId)!=null)
                                                    hashmap = parkEventlist.get("Device:"+extendId);
                                                else if(parkEventlist.get("Source:"+sourceId+","+extendId)!=null)
                                                    hashmap = parkEventlist.get("Source:"+sourceId+","+extendId);
                                                // If none of the three lookups matched, hashmap
                                                // stays null and the pressed icon is chosen. If the
                                                // item is absent or its value is "0", the plain icon
                                                // is chosen.
                                                if (hashmap != null && (hashmap.get(parkItem.getId()) == null || hashmap.get(parkItem.getId()).equals("0"))) {
                                                    iconsrc = R.drawable.station_icon;
                                                } else {
                                                    iconsrc = R.drawable.station_icon_press;
                                                }
                                            }
                                        }
                                        else if(itemType.equals("Door")){
                                            long nowtime = System.currentTimeMillis();
                                            iconsrc = R.drawable.map_access;
                                            String key = null;
                                            if(access.get(extendId) != null || access.get("Device:"+extendId) != null || access.get("Source:"+sourceId+","+deviceId) != null) {
                                                if (access.get(extendId) != null)
                                                    key = extendId;
                                                else if (access.get("Device:" + extendId) != null)
                                                    key = "Device:" + extendId;
                                                else if (access.get("Source:" + sourceId + "," + deviceId) != null)
                                                    key = "Source:" + sourceId + "," + deviceId;
                                                // codevalue is read before the entry may be replaced
                                                // below, but the replacement copies the same code.
                                                String codevalue = access.get(key).code;
                                                // A network loss shows the loss overlay unless the
                                                // code is "1003", which is handled below with the
                                                // stop icon.
                                                if (access.get(key).isNetworkLoss && !access.get(key).code.equals("1003")) {
                                                    loss = true;
                                                } else {
                                                    if (access.get(key).code.equals("1101") || access.get(key).code.equals("1102") || access.get(key).code.equals("1103") ||
                                                            access.get(key).code.equals("1104") || access.get(key).code.equals("1105") || access.get(key).code.equals("1106") ||
                                                            access.get(key).code.equals("1107") || access.get(key).code.equals("1108") || access.get(key).code.equals("1200") ||
                                                            access.get(key).code.equals("1202") || access.get(key).code.equals("1203")) {
                                                        // A time of 0 means the event has not yet been
                                                        // shown. It is stamped with the current time on
                                                        // first draw, so the 10 s window counts from when it
                                                        // first appears. The replacement entry keeps only
                                                        // the code, so its isNetworkLoss is false.
                                                        if (access.get(key).time == 0) {
                                                            TimeOutMsg timeMsg = new TimeOutMsg();
                                                            timeMsg.time = nowtime;
                                                            timeMsg.code = access.get(key).code;
                                                            access.put(key, timeMsg);
                                                        }
                                                        // During the window, "1101" selects the pressed icon
                                                        // and every other listed code selects the denied
                                                        // icon. Once the window has passed, the plain door
                                                        // icon returns.
                                                        time = nowtime - access.get(key).time < 10000;
                                                        if (time) {
                                                            if (codevalue.equals("1101"))
                                                                iconsrc = R.drawable.map_access_press;
                                                            else
                                                                iconsrc = R.drawable.map_access_denied;
                                                        }
                                                    } else if (access.get(key).code.equals("1003")) {
                                                        iconsrc = R.drawable.extended_device_stop;
                                                    }
                                                }
                                            }
                                        }
                                        else if(itemType.equals("Reader")){
                                            long nowtime = System.currentTimeMillis();
                                            iconsrc = R.drawable.map_reader;
                                            String key = null;
                                            // Reader keys append ";" + itemId, so each reader of
                                            // an extended device keeps its own access state.
                                            if(access.get(extendId+";"+itemId) != null || access.get("Device:"+extendId+";"+itemId) != null || access.get("Source:"+sourceId+","+deviceId+";"+itemId) != null) {
                                                if (access.get(extendId + ";" + itemId) != null)
                                                    key = extendId + ";" + itemId;
                                                else if (access.get("Device:" + extendId + ";" + itemId) != null)
                                                    key = "Device:" + extendId + ";" + itemId;
                                                else if (access.get("Source:" + sourceId + "," + deviceId + ";" + itemId) != null)
                                                    key = "Source:" + sourceId + "," + deviceId + ";" + itemId;
                                                if (access.get(key).isNetworkLoss && !access.get(key).code.equals("1003")) {
                                                    loss = true;
                                                } else {
                                                    if (access.get(key).code.equals("1101") || access.get(key).code.equals("1102") || access.get(key).code.equals("1103") ||
                                                            access.get(key).code.equals("1104") || access.get(key).code.equals("1105") || access.get(key).code.equals("1106") ||
                                                            access.get(key).code.equals("1107") || access.get(key).code.equals("1108") || access.get(key).code.equals("1200") ||
                                                            access.get(key).code.equals("1202") || access.get(key).code.equals("1203")) {
                                                        String codevalue = access.get(key).code;
                                                        // Same first-draw stamping as for doors: 0 means not
                                                        // yet shown.
                                                        if (access.get(key).time == 0) {
                                                            TimeOutMsg timeMsg = new TimeOutMsg();
                                                            timeMsg.time = nowtime;
                                                            timeMsg.code = access.get(key).code;
                                                            access.put(key, timeMsg);
                                                        }
                                                        time = nowtime - access.get(key).time < 10000;
                                                        if (time) {
                                                            if (codevalue.equals("1101"))
                                                                iconsrc = R.drawable.map_reader_press;
                                                            else
                                                                iconsrc = R.drawable.map_reader_denied;
                                                        }
                                                    } else if (access.get(key).code.equals("1003")) {
                                                        iconsrc = R.drawable.extended_device_stop;
                                                    }
                                                }
                                            }
                                            itemName = hashMap.get(child.extendedDevicesId).getItem(String.valueOf(itemId)).getName();
                                        }
                                        if(iconsrc != 0){
                                            Bitmap bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                            canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                            if(loss){
                                                iconsrc = R.drawable.map_status_network_loss;
                                                Bitmap bitmapstatus = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                                canvas.drawBitmap(bitmapstatus, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                                bitmapRecycle(bitmapstatus);
                                            }
                                            // Only DO items set v, parsing itemid as a 1-based
                                            // index into getItems(): "3" selects items.get(2). A
                                            // DO itemid that is not numeric throws and aborts the
                                            // frame. For other types v stays 0 and outputName
                                            // stays null.
                                            int v = 0;
                                            if(itemType.equals("DO")) {
                                                v = Integer.parseInt(child.itemid);
                                            }
                                            String outputName = null;
                                            if(v-1 >=0){
                                                outputName = hashMap.get(child.extendedDevicesId).getItems().get(v - 1).getName();
                                            }
                                            // Extended devices use their own icon size for the hit
                                            // box. The box is swapped in the same way as for the
                                            // other markers.
                                            if(mode != 2 && mode != 1 && touchX > (x - extendDeviceHeight/2) && touchX < (x + extendDeviceHeight/2) && touchY > (y - extendDevicewidth/2) && touchY < (y + extendDevicewidth/2) && touchX != -1 && touchY != -1){
                                                touchX = -1;
                                                touchY = -1;
                                                myHandler.setExtendedType(itemType);
                                                myHandler.setNewSequence(child.sequence);
                                                myHandler.setDeviceId(extendId);
                                                myHandler.setItemId(itemId);
                                                myHandler.setElementType("extendedDevice");
                                                Message message = new Message();
                                                message.what = 1;
                                                myHandler.sendMessageDelayed(message, 0);
                                            }
                                            String extendedName = hashMap.get(child.extendedDevicesId).getName();
                                            if(v-1 >= 0){
                                                // Labels read "sourceId sourceName deviceId name
                                                // item" when the unit has a source, and "id name
                                                // item" otherwise. The item part is left out when
                                                // there is none.
                                                if(hashMap.get(child.extendedDevicesId).getSourceId() == null){
                                                    extendedName = child.extendedDevicesId + " " + extendedName+" "+outputName;
                                                }
                                                else{
                                                    String device1 = hashMap.get(child.extendedDevicesId).getDeviceId();
                                                    String id = hashMap.get(child.extendedDevicesId).getSourceId();
                                                    extendedName = id + " " + DataManager.getInstance().getSource(id).getName()+" " + device1 + " " + extendedName+" "+outputName;
                                                }
                                            }
                                            else{
                                                if(hashMap.get(child.extendedDevicesId).getSourceId() == null){
                                                    extendedName = itemName != null ? (child.extendedDevicesId + " " + extendedName + " " + itemName) : (child.extendedDevicesId + " " + extendedName);
                                                }
                                                else{
                                                    String device1 = hashMap.get(child.extendedDevicesId).getDeviceId();
                                                    String id = hashMap.get(child.extendedDevicesId).getSourceId();
                                                    extendedName = itemName != null ? (id + " " + DataManager.getInstance().getSource(id).getName() + " " + device1 + " " + extendedName + " " + itemName) : (id + " " + DataManager.getInstance().getSource(id).getName() + " " + device1 + " " + extendedName);
                                                }
                                            }
                                            setName(extendedName, canvas, x, (y - bitmap.getHeight() / 2 + bitmap.getHeight()));
                                            bitmapRecycle(bitmap);
                                        }
                                    }
                                }
                                else if(mapChild.objectType.equals("POS")){
                                    Map.MapPOSChild child = (Map.MapPOSChild)mapChild;
                                    x = getPoint(child.x, left, width, left, deviceIconWidth);
                                    y = getPoint(child.y, top, height, top, deviceIconHeight);
                                    boolean time = false;
                                    long nowtime = System.currentTimeMillis();
                                    int iconsrc = R.drawable.map_pos;
                                    // POS state is looked up only by POSId, with no Device: or
                                    // Source: key forms. The listed codes light the icon for 10 s
                                    // from first draw.
                                    if(posEvent.get(child.POSId) != null && (posEvent.get(child.POSId).code.equals("1112")||posEvent.get(child.POSId).code.equals("1108")||posEvent.get(child.POSId).code.equals("1109")||posEvent.get(child.POSId).code.equals("1202")
                                            ||posEvent.get(child.POSId).code.equals("1351")||posEvent.get(child.POSId).code.equals("1352")||posEvent.get(child.POSId).code.equals("1312"))){
                                        // This is the first-draw stamp, as for doors. The
                                        // replacement entry drops isNetworkLoss.
                                        if(posEvent.get(child.POSId).time == 0){
                                            TimeOutMsg timemsg = new TimeOutMsg();
                                            timemsg.time = nowtime;
                                            timemsg.code = posEvent.get(child.POSId).code;
                                            posEvent.put(child.POSId, timemsg);
                                        }
                                        time = nowtime - posEvent.get(child.POSId).time<10000;
                                        if(time){
                                            iconsrc = R.drawable.map_pos_press;
                                        }
                                    }
                                    Bitmap bitmap = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                    canvas.drawBitmap(bitmap, x - bitmap.getWidth()/2, y - bitmap.getHeight() / 2, null);
                                    // The network-loss overlay is drawn whether or not the icon is
                                    // lit.
                                    if(posEvent.get(child.POSId) != null && posEvent.get(child.POSId).isNetworkLoss){
                                        iconsrc = R.drawable.map_status_network_loss;
                                        Bitmap bitmapstatus = BitmapFactory.decodeResource(MapLiveView.this.getResources(), iconsrc);
                                        canvas.drawBitmap(bitmapstatus, x - bitmap.getWidth()/2, y - bitmap.getHeight()/2, null);
                                        bitmapRecycle(bitmapstatus);
                                    }
                                    if(mode != 2 && mode != 1 && touchX > (x - deviceIconHeight/2) && touchX < (x + deviceIconHeight/2) && touchY > (y - deviceIconWidth/2) && touchY < (y + deviceIconWidth/2) && touchX != -1 && touchY != -1) {
                                        touchX = -1;
                                        touchY = -1;
                                        myHandler.setNewSequence(child.sequence);
                                        myHandler.setDeviceId(child.POSId);
                                        myHandler.setElementType("pos");
                                        Message message = new Message();
                                        message.what = 1;
                                        myHandler.sendMessageDelayed(message, 0);
                                    }
                                    // Every POS on the map must exist in the POS config, and a
                                    // sourced POS must have its source in DataManager.
                                    POS pos = DataManager.getInstance().getPOSConfig().get(child.POSId);
                                    if(pos.getSourceId() == null){
                                        String name = child.POSId+" "+pos.getName();
                                        setName(name, canvas, x, (y-bitmap.getHeight()/2+bitmap.getHeight()));
                                    }
                                    else{
                                        String sourceId = pos.getSourceId();
                                        String name = sourceId + " " +   DataManager.getInstance().getSource(sourceId).getName()+" " + String.valueOf(pos.getDeviceId())+" "+pos.getName();
                                        setName(name, canvas, x, (y-bitmap.getHeight()/2+bitmap.getHeight()));
                                    }
                                    bitmapRecycle(bitmap);
                                }
                            }

                        } else {
                            // the map is no longer shown as an e-map: stop the drawing thread
                            return;
                        }
                    } catch (Exception gf) {
                        // Any exception stops the remaining markers of this frame, but the finally
                        // block still posts whatever was drawn. An OutOfMemoryError is swallowed
                        // and the loop carries on with the next frame.
                        gf.printStackTrace();
                    } catch (OutOfMemoryError e) {

                    }
                    finally {
                        // 最後一定要做的事情
                        if (canvas != null)
                            getHolder.unlockCanvasAndPost(canvas);
                    }
                }
                // 把時間讓給其它的Thread
                Thread.yield();
            }
        }
    }

    /**
     * Timed status for a door, reader or POS: an event code, the time in epoch milliseconds at
     * which it was first drawn (0 means not yet drawn), and a network-loss flag.
     */
    private class TimeOutMsg {
        String code;
        long time;
        boolean isNetworkLoss;
    }
}
