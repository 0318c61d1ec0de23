/*
 * Holds one user-defined entry (a type, id, name, view type, index and an Element) and makes it
 * Parcelable, so it can be written to and rebuilt from an Android Parcel. writeToParcel and
 * CREATOR must keep the same field order; the type is sent as a string and the element as a nested
 * parcelable.
 */
package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

public class UserDefinedItem implements Parcelable
{
	private DataManager.Type type;
	private String id, name, viewType;
	private int index;
	private Element element;

	public void setType(DataManager.Type type)
	{
		this.type = type;
	}

	/**
	 * Matches strType exactly against the names of eight Type constants. Any other string leaves
	 * the current type unchanged, and null throws NullPointerException.
	 */
	public void setType(String strType)
	{
		if(strType.equals(DataManager.Type.All.name()))
			type = DataManager.Type.All;
		else if(strType.equals(DataManager.Type.Device.name()))
			type = DataManager.Type.Device;
		else if(strType.equals(DataManager.Type.NetworkDIO.name()))
			type = DataManager.Type.NetworkDIO;
		else if(strType.equals(DataManager.Type.Door.name()))
			type = DataManager.Type.Door;
		else if(strType.equals(DataManager.Type.POS.name()))
			type = DataManager.Type.POS;
		else if(strType.equals(DataManager.Type.DI.name()))
			type = DataManager.Type.DI;
		else if(strType.equals(DataManager.Type.DO.name()))
			type = DataManager.Type.DO;
		else if(strType.equals(DataManager.Type.Reader.name()))
			type = DataManager.Type.Reader;
	}

	public DataManager.Type getType()
	{
		return type;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setViewType(String viewType)
	{
		this.viewType = viewType;
	}

	public String getViewType()
	{
		return viewType;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getIndex()
	{
		return index;
	}

	public void setElement(Element element)
	{
		this.element = element;
	}

	public Element getElement()
	{
		return element;
	}

	/**
	 * Order must match createFromParcel: type string, id, name, viewType, index, then element. The
	 * type is written with toString and read back with valueOf, so both must give the constant's
	 * name; a null type throws here.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(type.toString());
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(viewType);
		dest.writeInt(index);
		dest.writeParcelable(element, 0);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<UserDefinedItem> CREATOR = new Parcelable.Creator<UserDefinedItem>()
	{
		@Override
		public UserDefinedItem createFromParcel(Parcel in)
		{
			UserDefinedItem item = new UserDefinedItem();
			item.type = DataManager.Type.valueOf(in.readString());
			item.id = in.readString();
			item.name = in.readString();
			item.viewType = in.readString();
			item.index = in.readInt();

			// A ClassCastException is swallowed, leaving element null while the fields already
			// read are kept.
			try
			{
				item.element = in.readParcelable(Element.class.getClassLoader());
			}
			catch(ClassCastException e)
			{
			}

			return item;
		}

		@Override
		public UserDefinedItem[] newArray(int size)
		{
			return new UserDefinedItem[size];
		}
	};
}
