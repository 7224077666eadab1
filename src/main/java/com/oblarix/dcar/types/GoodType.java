/*
 * Describes a goods category with an id, a numeric type and a name, read from JSON and passed as a
 * Parcelable. getGoodType turns JSON array text into a list by running initGoodType on each
 * element. writeToParcel and CREATOR share one field order.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodType implements Parcelable {
	public int goods_type_id, type;
	public String goods_type_name;
	
	/**
	 * Each element must be a JSON object, or the cast throws ClassCastException; the list keeps
	 * the array's order.
	 */
	public static ArrayList<GoodType> getGoodType(String str) throws JSONException{
		JSONArray jsonArray = new JSONArray(str);
		ArrayList<GoodType> gtList = new ArrayList<GoodType>();
		for (int i = 0; i < jsonArray.length(); i++){
			GoodType gt = new GoodType();
			gt.initGoodType((JSONObject)jsonArray.get(i));
			gtList.add(gt);
		}
		return gtList;
	}

	public void initGoodType(JSONObject obj) throws JSONException {
		for (Iterator<?> objIt = obj.keys(); objIt.hasNext();) {
			String key = objIt.next().toString();
			String value = obj.get(key.toString()).toString();
			setParam(key, value);
		}
	}
	
	/**
	 * goods_type_id and type need integer text, or NumberFormatException is thrown; keys other
	 * than these three are ignored.
	 */
	private void setParam(String key, String value) throws JSONException {		
		if (key.equals("goods_type_id")) {
			goods_type_id = Integer.parseInt(value);
		} else if (key.equals("type")) {
			type = Integer.parseInt(value);
		} else if (key.equals("goods_type_name")) {
			goods_type_name = value;
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(goods_type_id);
		dest.writeInt(type);
		dest.writeString(goods_type_name);
	}
	
	public static final Parcelable.Creator<GoodType> CREATOR
	= new Creator<GoodType>() {

		public GoodType createFromParcel(Parcel source) {
			GoodType gt = new GoodType();
			gt.goods_type_id = source.readInt();
			gt.type = source.readInt();
			gt.goods_type_name = source.readString();
			return gt;
		}

		public GoodType[] newArray(int size) {
			return new GoodType[size];
		}		
	};

}
