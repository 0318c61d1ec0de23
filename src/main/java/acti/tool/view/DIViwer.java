/*
 * A LinearLayout that shows icons for active digital inputs, IVS events and sound detection,
 * wrapped into up to eight rows. The constructor builds eight row layouts and one ImageView per
 * icon, all sized from the width of one input icon bitmap. setDevice marks in canShow which input
 * numbers may appear, and refreshDI, refreshIVS and refreshSD store the latest index arrays and
 * redraw under the object lock. refreshViews clears every row and places the icons again. onLayout
 * replays that refresh once, when the width and so numInRow first become known.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendeza.data.IVSEventTable;

import java.util.ArrayList;
import java.util.HashMap;

public class DIViwer extends LinearLayout {

    /**
     * One view per input icon, indexed directly by the byte values in DIIndex.
     */
    private ImageView[] DIImage;
    /**
     * Icon arrays keyed by IVSEventTable request code; the bytes stored in IVSIndex under the same
     * key index into these arrays.
     */
    private HashMap<Integer, ImageView[]> IVSImage;
    private ImageView[] SDImage;

    /**
     * Latest index arrays; every byte is used as an array index into DIImage or SDImage.
     */
    private byte[] DIIndex, SDIndex;
    private HashMap<Integer, byte[]> IVSIndex;
    /**
     * canShow[n] allows input n to appear; only the constructor sets false, so later setDevice
     * calls add inputs without removing any.
     */
    private boolean[] canShow;

    /**
     * Icons per row, -1 until the first layout computes it.
     */
    private int numInRow;
    private final int _1DIP = JUtil.dip2px(getContext(),1.0f);
    private int itemWidth;

    public DIViwer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Eight rows with a 1dp bottom gap leave room for at most 8 × numInRow icons; refreshViews
        // adds nothing when no row has space.
        for (int i = 0; i < 8; i++) {
            LinearLayout linearLayout = new LinearLayout(context);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, _1DIP);
            linearLayout.setLayoutParams(layoutParams);

            addView(linearLayout);
        }

        // The decoded bitmap width of one input icon sets the slot width; each icon is that width
        // minus 2dp with 1dp margins on both sides, so every slot is exactly itemWidth wide.
        int size = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.di_1_2x).getWidth();
        itemWidth = size;
        numInRow = -1;

        //set DI view
        int[] DIIconArray = {
                R.drawable.di_0_2x, R.drawable.di_1_2x, R.drawable.di_2_2x,
                R.drawable.di_3_2x, R.drawable.di_4_2x, R.drawable.di_5_2x,
                R.drawable.di_6_2x, R.drawable.di_7_2x, R.drawable.di_8_2x,
                R.drawable.di_9_2x, R.drawable.di_10_2x, R.drawable.di_11_2x,
                R.drawable.di_12_2x, R.drawable.di_13_2x, R.drawable.di_14_2x,
                R.drawable.di_15_2x, R.drawable.di_16_2x
        };
        DIImage = new ImageView[DIIconArray.length];
        canShow = new boolean[DIIconArray.length];

        for (int i = 0; i < DIImage.length; i++) {
            canShow[i] = false;
            DIImage[i] = new ImageView(context);
            DIImage[i].setBackgroundResource(DIIconArray[i]);
            LayoutParams layoutParams = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(_1DIP, 0, _1DIP, 0);
            DIImage[i].setLayoutParams(layoutParams);
        }

        //set IVS view
        IVSImage = new HashMap<>();
        IVSIndex = new HashMap<>();

        int[] tamperIconArray = {R.drawable.tamper_0_2x,R.drawable.tamper_1_2x};
        ImageView[] tamperView = new ImageView[tamperIconArray.length];
        for(int i=0; i<tamperView.length; i++){
            tamperView[i] = new ImageView(context);
            tamperView[i].setBackgroundResource(tamperIconArray[i]);
            LayoutParams layoutParams = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(_1DIP, 0, _1DIP, 0);
            tamperView[i].setLayoutParams(layoutParams);
        }
        IVSImage.put(IVSEventTable.REQ_TAMPERING_NOTIFICATIONS, tamperView);

        int[] smokeIconArray = {R.drawable.smoke_0_2x, R.drawable.smoke_1_2x,
                R.drawable.smoke_2_2x,R.drawable.smoke_3_2x,R.drawable.smoke_4_2x,
                R.drawable.smoke_5_2x, R.drawable.smoke_6_2x, R.drawable.smoke_7_2x,
                R.drawable.smoke_8_2x, R.drawable.smoke_9_2x, R.drawable.smoke_10_2x,
                R.drawable.smoke_11_2x, R.drawable.smoke_12_2x, R.drawable.smoke_13_2x,
                R.drawable.smoke_14_2x, R.drawable.smoke_15_2x, R.drawable.smoke_16_2x};
        ImageView[] smokeView = new ImageView[smokeIconArray.length];
        for(int i=0; i<smokeView.length; i++){
            smokeView[i] = new ImageView(context);
            smokeView[i].setBackgroundResource(smokeIconArray[i]);
            LayoutParams layoutParams = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(_1DIP, 0, _1DIP, 0);
            smokeView[i].setLayoutParams(layoutParams);
        }
        IVSImage.put(IVSEventTable.REQ_SMOKE_NOTIFICATIONS,smokeView);

        // Both entries use the same image, so an IVS value of 0 or 1 shows the same icon.
        int[] shockIconArray = {R.drawable.shock_2x,R.drawable.shock_2x};
        ImageView[] shockView = new ImageView[shockIconArray.length];
        for(int i=0; i<shockView.length; i++){
            shockView[i] = new ImageView(context);
            shockView[i].setBackgroundResource(shockIconArray[i]);
            LayoutParams layoutParams = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(_1DIP, 0, _1DIP, 0);
            shockView[i].setLayoutParams(layoutParams);
        }
        IVSImage.put(IVSEventTable.REQ_SHOCK_NOTIFICATIONS, shockView);

        int[] trackingIconArray = {R.drawable.auto_tracking_2x,R.drawable.auto_tracking_2x };
        ImageView[] trackingView = new ImageView[trackingIconArray.length];
        for(int i=0; i<trackingView.length; i++){
            trackingView[i] = new ImageView(context);
            trackingView[i].setBackgroundResource(trackingIconArray[i]);
            LayoutParams layoutParams = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(_1DIP, 0, _1DIP, 0);
            trackingView[i].setLayoutParams(layoutParams);
        }
        IVSImage.put(IVSEventTable.REQ_TRACKING_NOTIFICATIONS, trackingView);

        //set SD view
        int[] SDIconArray = {R.drawable.sound_2x};
        SDImage = new ImageView[SDIconArray.length];
        for (int i = 0; i < SDImage.length; i++) {
            SDImage[i] = new ImageView(context);
            SDImage[i].setBackgroundResource(SDIconArray[i]);
            LayoutParams layoutParams = new LayoutParams(itemWidth - _1DIP * 2, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(_1DIP, 0, _1DIP, 0);
            SDImage[i].setLayoutParams(layoutParams);
        }
    }



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs only on the first layout and is not recomputed later; for example a 300px wide view
        // with 40px slots gives 7. Data that arrived earlier was placed while numInRow was -1,
        // when no row accepts icons, so it is redrawn here.
        if (numInRow == -1) {
            numInRow = getWidth() / itemWidth;
            synchronized (this) {
                if (DIIndex != null || (IVSIndex != null && IVSIndex.size() > 0) || SDIndex != null) {
                    refreshViews();
                }
            }
        }
    }

    /**
     * DIIndex and SDIndex are kept, so the next refresh of any kind brings those icons back.
     */
    public void clearView() {
        for (int j = 0; j < getChildCount(); j++) {
            ((LinearLayout) getChildAt(j)).removeAllViews();
        }
        if (IVSIndex != null) {
            IVSIndex.clear();
        }
    }

    /**
     * With a DI list in the device config, every listed input becomes showable; only a null config
     * falls through to initDI, where the product type decides.
     */
    public void setDevice(Device device) {
        ProductInfo.ServerType serverType = DataManager.getInstance().getProductInfo().getProduct();
        HashMap<String, ArrayList<Byte>> data = device.getDIOConfig();
        if (data != null) {
            ArrayList<Byte> arrayList = data.get("DI");
            for (int j = 0; j < arrayList.size(); j++) {
                canShow[arrayList.get(j)] = true;
            }
        } else {
            if (serverType == ProductInfo.ServerType.Cam ||
                    serverType == ProductInfo.ServerType.VideoServer ||
                    serverType == ProductInfo.ServerType.ENR) {
                initDI(true, device);
            } else {
                initDI(false, device);
            }
        }
    }

    /**
     * Walks inputs 0 through device.getInput() inclusive; 0 to 2 are always marked, higher ones
     * only with allowAll. For example getInput() 4 with allowAll false marks 0, 1 and 2.
     */
    private void initDI(boolean allowAll, Device device) {
        for (int i = 0; i <= device.getInput(); i++) {
            if (i <= 2) {
                canShow[i] = true;
            } else if (allowAll) {
                canShow[i] = true;
            }
        }
    }

    /**
     * Each refresh method swaps in its array and redraws under the same lock as onLayout, so a
     * refresh and the first-layout replay do not interleave.
     */
    public void refreshDI(byte[] data) {
        synchronized (this) {
            DIIndex = data;
            refreshViews();
        }
    }


    /**
     * The array for one request code replaces the earlier array for that code; other codes keep
     * theirs.
     */
    public void refreshIVS(byte[] data, int responseIndex) {
        synchronized (this) {
           IVSIndex.put(responseIndex,data);
            refreshViews();
        }
    }

    public void refreshSD(byte[] data) {
        synchronized (this) {
            SDIndex = data;
            refreshViews();
        }
    }


    /**
     * Removing every child first detaches the icons so they can be added again. Inputs go first,
     * then IVS events in HashMap key order, then sound. Each array is walked from its end and each
     * icon goes to the front of the lowest row with room: with numInRow 3 and inputs [1,2,5,7],
     * the bottom row becomes 2,5,7 and the row above it holds 1.
     */
    private void refreshViews() {
        for (int j = 0; j < getChildCount(); j++) {
            ((LinearLayout) getChildAt(j)).removeAllViews();
        }

        if (DIIndex != null) {
            for (int j = DIIndex.length - 1; j >= 0; j--) {
                // Inputs not marked in canShow are skipped before any row is searched.
                if (canShow[DIIndex[j]]) {
                    for (int k = getChildCount() - 1; k >= 0; k--) {
                        final LinearLayout linearLayout = (LinearLayout) getChildAt(k);
                        if (linearLayout.getChildCount() < numInRow) {
                            linearLayout.addView(DIImage[DIIndex[j]], 0);
                            break;
                        }
                    }
                }
            }
        }

        //add IVS event
        if(IVSIndex.size() > 0){
            for(int i : IVSIndex.keySet()){
                byte[] IVS = IVSIndex.get(i);
                ImageView[] views = IVSImage.get(i);

                for(int j=IVS.length-1; j>=0; j--){
                    for (int k = getChildCount() - 1; k >= 0; k--) {
                        LinearLayout linearLayout = (LinearLayout) getChildAt(k);
                        if(linearLayout.getChildCount() < numInRow){
                            // A value past the end of the icon array still ends the row search but
                            // adds nothing.
                            if(views.length > IVS[j]){
                                linearLayout.addView(views[IVS[j]], 0);
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (SDIndex != null) {
            for (int j = SDIndex.length - 1; j >= 0; j--) {
                    for (int k = getChildCount() - 1; k >= 0; k--) {
                        final LinearLayout linearLayout = (LinearLayout) getChildAt(k);
                        if (linearLayout.getChildCount() < numInRow) {
                            // Sound icons ignore canShow, and SDImage holds one view, so only
                            // index 0 maps to an icon.
                            linearLayout.addView(SDImage[SDIndex[j]], 0);
                            break;
                        }
                    }
            }
        }
    }
}
