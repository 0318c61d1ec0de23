/*
 * Names the two places a TV wall setting can come from and lets them travel in a Parcel by name.
 */
package acti.com.tvwall;

import android.os.Parcel;
import android.os.Parcelable;

public enum TvWallSettingPlace implements Parcelable
{
	OverView, LiveView;
	
	/**
	 * Looks up by ordinal, so 0 is OverView and 1 is LiveView; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static TvWallSettingPlace getStatus(int value)
	{
		return values()[value];
	}
	
	public static final Parcelable.Creator<TvWallSettingPlace> CREATOR = new Parcelable.Creator<TvWallSettingPlace>()
	{
		public TvWallSettingPlace createFromParcel(Parcel in)
		{
			return valueOf(in.readString());
		}

		@Override
		public TvWallSettingPlace[] newArray(int size)
		{
			return new TvWallSettingPlace[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Because the name is written rather than the ordinal, valueOf in createFromParcel finds
		// the same constant even if the constants are reordered.
		dest.writeString(name());
	}
}
