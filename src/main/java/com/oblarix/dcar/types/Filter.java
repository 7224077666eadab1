/*
 * Holds search filter values as ints: four sorting or limit options, a merchant type and four
 * location ids. getJson serializes only price, distance, appraisal and time, and initFilter reads
 * those four plus merchant_type_id. The location ids are set only directly or by unparcelling. The
 * Parcelable pair copies all nine ints in one fixed order.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Filter implements Parcelable {
	public int price, distance, appraisal, time, merchant_type_id;
	public int provinceId, cityId, areaId, landmarksId;
	
	/**
	 * A JSONException from put is printed and the text of whatever was added so far is returned,
	 * so the result is never null.
	 */
	public String getJson() {
		JSONObject js = new JSONObject();
		try {
			js.put("price", price);
			js.put("distance", distance);
			js.put("appraisal", appraisal);
			js.put("time", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}
	
	public void initFilter(JSONObject obj) throws JSONException {
		for (Iterator<?> objIt = obj.keys(); objIt.hasNext();) {
			String key = objIt.next().toString();
			String value = obj.get(key.toString()).toString();
			setParam(key, value);
		}
	}
	
	/**
	 * Every recognized value must be integer text: "3" sets the field to 3, while "3.0" or "null"
	 * throws NumberFormatException.
	 */
	private void setParam(String key, String value) throws JSONException {		
		if (key.equals("price")) {
			price = Integer.parseInt(value);
		} else if (key.equals("distance")) {
			distance = Integer.parseInt(value);
		} else if (key.equals("appraisal")) {
			appraisal = Integer.parseInt(value);
		} else if (key.equals("time")) {
			time = Integer.parseInt(value);
		} else if (key.equals("merchant_type_id")) {
			merchant_type_id = Integer.parseInt(value);
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(price);
		dest.writeInt(distance);
		dest.writeInt(appraisal);
		dest.writeInt(time);
		dest.writeInt(merchant_type_id);
		dest.writeInt(provinceId);
		dest.writeInt(cityId);
		dest.writeInt(areaId);
		dest.writeInt(landmarksId);
	}
	
	public static final Parcelable.Creator<Filter> CREATOR
	= new Creator<Filter>() {

		public Filter createFromParcel(Parcel source) {
			Filter f = new Filter();
			f.price = source.readInt();
			f.distance = source.readInt();
			f.appraisal = source.readInt();
			f.time = source.readInt();
			f.merchant_type_id = source.readInt();
			f.provinceId = source.readInt();
			f.cityId = source.readInt();
			f.areaId = source.readInt();
			f.landmarksId = source.readInt();
			return f;
		}

		public Filter[] newArray(int size) {
			return new Filter[size];
		}		
	};

}
