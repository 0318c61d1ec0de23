package com.zendeza.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

/*
 * Base bean whose fields are read, written and parcelled through reflection.
 */

public class Bean implements IBean, Parcelable {
	@Override
	public String get(String fieldName) {
		try {
			if (fieldName == null || fieldName.equals("")|| fieldName.equals("#text"))
				return "";
			// Only fields declared by the runtime class itself are found; a missing field, a
			// non-String value, null, or any reflection failure all give an empty string.
			Field field = this.getClass().getDeclaredField(fieldName);
			if (field.get(this) instanceof String) {
				String value = ((String) field.get(this));
				return (value == null ? "" : value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void set(String fieldName, Object fieldValue) {
		try {
			if (fieldName == null || fieldName.equals("")|| fieldName.equals("#text"))
				return;
			// A null value is ignored, so set cannot clear a field back to null.
			if(fieldValue != null){
				Field field = this.getClass().getDeclaredField(fieldName);
				field.set(this,fieldValue);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String[] getFieldName() {
		// Names only the runtime class's own declared fields, not inherited ones.
		Field[] field = this.getClass().getDeclaredFields();
		String str[] = new String[field.length];
		for (int i = 0; i < field.length; i++) {
			str[i] = field[i].getName();
		}
		return str;
	}

	public Bean() {

	}

	public Bean(Parcel source) {
		try {
			Field[] fields = this.getClass().getDeclaredFields();
			// Reads back what writeToParcel writes, field by field in the same order and types.
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getType() == String.class) {
					fields[i].set(this, source.readString());
				} else if (Bean.class.isAssignableFrom(fields[i].getType())) {
					Bean bean = readBean(source);
					fields[i].set(this, bean);
				} else if (fields[i].getType() == ArrayList.class) {
					Class<?> type = (Class<?>) ((ParameterizedType) fields[i].getGenericType()).getActualTypeArguments()[0];
					ArrayList list = source.createTypedArrayList((Parcelable.Creator) type.getField("CREATOR").get(null));
					fields[i].set(this, list);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			Field[] fields = this.getClass().getDeclaredFields();
			// Fields are written in getDeclaredFields order by their declared type, null ones too;
			// types other than String, ArrayList and Bean write nothing.
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].getType() == String.class) {
					dest.writeString((String) fields[i].get(this));
				} else if (fields[i].getType() == ArrayList.class) {
					dest.writeTypedList((ArrayList) fields[i].get(this));
				} else if (Bean.class.isAssignableFrom(fields[i].getType())) {
					Bean bean = (Bean) fields[i].get(this);
					writeBean(dest, bean);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a nested bean inline after its class name (null for a null bean, with nothing after):
	 * only its String and Bean fields are written, recursively, null ones too.
	 */
	private void writeBean(Parcel dest, Bean bean)
			throws IllegalArgumentException, IllegalAccessException {
		dest.writeString(bean == null ? null : bean.getClass().getName());
		if (bean == null)
			return;
		Field[] fields = bean.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getType() == String.class) {
				dest.writeString((String) fields[i].get(bean));
			} else if (Bean.class.isAssignableFrom(fields[i].getType())) {
				Bean nBean = (Bean) fields[i].get(bean);
				writeBean(dest, nBean);
			}
		}
	}

	/**
	 * Reads a nested bean as writeBean writes it: its class name, then its String and Bean fields.
	 */
	private Bean readBean(Parcel source) throws Exception {
		String name = source.readString();
		if (name == null)
			return null;
		Bean bean = (Bean) Class.forName(name).newInstance();
		Field[] fields = bean.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getType() == String.class) {
				fields[i].set(bean, source.readString());
			} else if (Bean.class.isAssignableFrom(fields[i].getType())) {
				fields[i].set(bean, readBean(source));
			}
		}
		return bean;
	}

	public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
		@Override
		public Bean createFromParcel(Parcel source) {
			return new Bean(source);
		}

		@Override
		public Bean[] newArray(int size) {
			return new Bean[size];
		}

	};
}
