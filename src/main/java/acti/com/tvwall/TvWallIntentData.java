/*
 * Carries TV wall navigation state between dialog fragments as a Parcelable bundle argument. It
 * holds the page and list position the user came from, the selected wall and screen, and strings
 * for screen display. writeToParcel writes every field with writeValue, and CREATOR reads them
 * back in the same order, so the two sequences must change together.
 */
package acti.com.tvwall;

import acti.mobile.client.detail.view.DetailView;

import android.os.Parcel;
import android.os.Parcelable;

public class TvWallIntentData implements Parcelable {
    public TvWallSettingPlace fromActivity;//从哪个页面过来的
    public int pageNumberInActivity;//pager的页面索引
    public int selectIndexInTotal;//选中的索引
    /**
     * Holds an ordinal of DetailView.Mode, Live by default.
     */
    public int mode = DetailView.Mode.Live.ordinal();
    public Boolean hasDisplayMode = false;
    //screen list need data
    public String tvWallId;//选中的id
    public String ScreenId;//选中的id
    public String layoutproto;
    public String rect;
    public String deviceIdInCMS;
    public String streamId;
    public String screenName;
    public String currentTime;

    public static final Creator<TvWallIntentData> CREATOR = new Creator<TvWallIntentData>() {
        @Override
        public TvWallIntentData createFromParcel(Parcel source) {
            TvWallIntentData pw = new TvWallIntentData();
            // Each read consumes the next writeValue entry, so a reordered or skipped line shifts
            // every later field into the wrong slot and breaks the casts.
            pw.fromActivity = TvWallIntentData.getClassLoaderTvWallSettingPlace(source);
            // The int fields are written boxed, so they read back as Integers that are unboxed
            // here.
            pw.pageNumberInActivity = TvWallIntentData.getClassLoaderInteger(source);
            pw.selectIndexInTotal = TvWallIntentData.getClassLoaderInteger(source);
            pw.tvWallId = TvWallIntentData.getClassLoaderString(source);
            pw.ScreenId = TvWallIntentData.getClassLoaderString(source);
            pw.layoutproto = TvWallIntentData.getClassLoaderString(source);
            pw.rect = TvWallIntentData.getClassLoaderString(source);
            pw.deviceIdInCMS = TvWallIntentData.getClassLoaderString(source);
            pw.streamId = TvWallIntentData.getClassLoaderString(source);
            pw.screenName = TvWallIntentData.getClassLoaderString(source);
            pw.currentTime = TvWallIntentData.getClassLoaderString(source);
            pw.mode = TvWallIntentData.getClassLoaderInteger(source);
            pw.hasDisplayMode = TvWallIntentData.getClassLoaderBoolean(source);
            return pw;
        }

        @Override
        public TvWallIntentData[] newArray(int size) {
            return new TvWallIntentData[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(fromActivity);
        dest.writeValue(pageNumberInActivity);
        dest.writeValue(selectIndexInTotal);
        dest.writeValue(tvWallId);
        dest.writeValue(ScreenId);
        dest.writeValue(layoutproto);
        dest.writeValue(rect);
        dest.writeValue(deviceIdInCMS);
        dest.writeValue(streamId);
        dest.writeValue(screenName);
        dest.writeValue(currentTime);
        dest.writeValue(mode);
        dest.writeValue(hasDisplayMode);
    }

    /**
     * readValue needs a class loader to rebuild types outside the platform, so this class's loader
     * is passed for every field.
     */
    private static TvWallSettingPlace getClassLoaderTvWallSettingPlace(Parcel source) {
        return (TvWallSettingPlace) source.readValue(TvWallIntentData.class.getClassLoader());
    }

    private static Integer getClassLoaderInteger(Parcel source) {
        return (Integer) source.readValue(TvWallIntentData.class.getClassLoader());
    }

    private static String getClassLoaderString(Parcel source) {
        return (String) source.readValue(TvWallIntentData.class.getClassLoader());
    }

    private static Boolean getClassLoaderBoolean(Parcel source) {
        return (Boolean) source.readValue(TvWallIntentData.class.getClassLoader());
    }
}
