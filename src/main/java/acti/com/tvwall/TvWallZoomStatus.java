/*
 * Carries a translation, a view size and a scale through a Parcel, restoring all three in
 * createFromParcel.
 */
package acti.com.tvwall;

import android.os.Parcel;
import android.os.Parcelable;

public class TvWallZoomStatus implements Parcelable
{
	public float[] drawPoint;
	public float[] viewSize;
	public float saveScale;
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest , int flags)
	{
		// writeValue tags each field with its type, and createFromParcel must read the fields back
		// in this same order; null arrays come back as null.
		dest.writeValue(drawPoint);
		dest.writeValue(viewSize);
		dest.writeValue(saveScale);
	}
	
	public static final Parcelable.Creator<TvWallZoomStatus> CREATOR = new Parcelable.Creator<TvWallZoomStatus>()
	{
		public TvWallZoomStatus createFromParcel(Parcel in)
		{
			TvWallZoomStatus tvWallZoomStatus = new TvWallZoomStatus();
			tvWallZoomStatus.drawPoint = TvWallZoomStatus.getClassLoaderFloatArray(in);
			tvWallZoomStatus.viewSize = TvWallZoomStatus.getClassLoaderFloatArray(in);
			// saveScale is boxed to a Float when it is written, so it is read back as a Float and
			// then unboxed.
			tvWallZoomStatus.saveScale = (float)TvWallZoomStatus.getClassLoaderFloat(in);
			return tvWallZoomStatus;
		}

		@Override
		public TvWallZoomStatus[] newArray(int size)
		{
			return new TvWallZoomStatus[size];
		}
	};
	
    private static Float getClassLoaderFloat(Parcel in)
    {
        return (Float)in.readValue(TvWallZoomStatus.class.getClassLoader());
    }
    
    private static float[] getClassLoaderFloatArray(Parcel in)
    {
        return (float[])in.readValue(TvWallZoomStatus.class.getClassLoader());
    }
}
