package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * GPS data for data object.<br>
 * GPSAttribute Class<BR>
 *
 */

public class GPSAttribute implements Parcelable
{
	/**
	 * GPSMode for GPSAttribute.<BR>
	 * Auto or manual.
	 */
	public enum GPSMode {
		Auto,
		Manual;

		/**
		 * Maps an ordinal back to a mode: 0 is Auto and 1 is Manual. Any other value throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static GPSMode getStatus(int ordinal) {
			return (GPSMode.values()[ordinal]);
		}
	};

	/** GPS enable status. */
	private boolean GPSEnable;

	/**
	 * GPS position latitude for data object.
	 */
	private String Latitude;

	/**
	 * GPS position longitude for data object.
	 */
	private String Longitude;

	/**
	 * GPS position zoom level for data object.
	 */
	private String Zoom;

	/**
	 * GPS mode for data object.
	 */
	private GPSMode Mode;

	public GPSAttribute()
	{
		// New attributes start in Manual mode, disabled, with all position strings null.
		Mode = GPSMode.Manual;
	}

	/**
	 * Set data object GPS enable status.
	 * 
	 * @param GPSEnable
	 *            GPS enable.
	 */
	public void setGPSEnable(boolean GPSEnable)
	{
		this.GPSEnable = GPSEnable;
	}

	/**
	 * Get data object GPS enable status.
	 * 
	 * @return GPS enable.
	 */
	public boolean isGPSEnable()
	{
		return GPSEnable;
	}

	/**
	 * Set data object GPS position latitude.
	 * 
	 * @param Latitude
	 *            GPS position latitude.
	 */
	public void setLatitude(String Latitude)
	{
		this.Latitude = Latitude;
	}

	/**
	 * Get data object GPS position latitude.
	 * 
	 * @return GPS position latitude.
	 */
	public String getLatitude()
	{
		return Latitude;
	}

	/**
	 * Set data object GPS position longitude.
	 * 
	 * @param Longitude
	 *            GPS position longitude.
	 */
	public void setLongitude(String Longitude)
	{
		this.Longitude = Longitude;
	}

	/**
	 * Get data object GPS position longitude.
	 * 
	 * @return GPS position longitude.
	 */
	public String getLongitude()
	{
		return this.Longitude;
	}

	/**
	 * Set data object GPS position zoom level.
	 * 
	 * @param Zoom
	 *            GPS position zoom level.
	 */
	public void setZoom(String Zoom)
	{
		this.Zoom = Zoom;
	}

	/**
	 * Get data object GPS position zoom level.
	 * 
	 * @return GPS position zoom level.
	 */
	public String getZoom()
	{
		return this.Zoom;
	}

	/**
	 * Set data object mode {@link GPSMode}.
	 * 
	 * @param Mode mode {@link GPSMode}.
	 */
	public void setGPSMode(GPSMode Mode)
	{
		// Accepts null, but a null mode makes writeToParcel throw.
		this.Mode = Mode;
	}

	/**
	 * Get data object mode {@link GPSMode}.
	 * 
	 * @return mode {@link GPSMode}.
	 */
	public GPSMode getGPSMode()
	{
		return this.Mode;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Field order here must match createFromParcel exactly. The flag travels as 1 or 0.
		dest.writeInt(GPSEnable ? 1 : 0);
		dest.writeString(Latitude);
		dest.writeString(Longitude);
		dest.writeString(Zoom);
		// Mode must be non-null when written. It travels by name and is read back with valueOf, so
		// renaming a constant breaks reading.
		dest.writeString(Mode.toString());
	}

	/**
	 * Reads a GPSAttribute back from a Parcel.<br>
	 * {@link GPSAttribute}
	 */
	public static final Parcelable.Creator<GPSAttribute> CREATOR = new Parcelable.Creator<GPSAttribute>()
	{
		@Override
		public GPSAttribute createFromParcel(Parcel in)
		{
			GPSAttribute result = new GPSAttribute();
			// Any value other than 1 reads as disabled.
			result.GPSEnable = in.readInt() == 1;
			result.Latitude = in.readString();
			result.Longitude = in.readString();
			result.Zoom = in.readString();
			result.Mode = GPSMode.valueOf(in.readString());
			return result;
		}

		@Override
		public GPSAttribute[] newArray(int size)
		{
			return new GPSAttribute[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}
}
