/*
 * Holds one order line: goods id, count, unit price and name. It is filled from JSON keys, or from
 * a parcel written in the order goods_id, count, price, goods_name.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGood implements Parcelable {
	public int goods_id;
	public int count;
	public float price;
	public String goods_name;

	/**
	 * Unknown keys are skipped, and non-numeric goods_id, count or price text throws
	 * NumberFormatException.
	 */
	public void initOrderGood(JSONObject obj) throws JSONException {
		@SuppressWarnings("rawtypes")
		Iterator objIt = obj.keys();
		while (objIt.hasNext()) {
			String key = objIt.next().toString();
			setParam(key, obj.get(key.toString()).toString());
		}
	}

	private void setParam(String key, String value) throws JSONException {
		if (key.equals("goods_id")) {
			this.goods_id = Integer.parseInt(value);
		} else if (key.equals("count")) {
			this.count = Integer.parseInt(value);
		} else if (key.equals("price")) {
			// Stored as a float, so a decimal price such as "0.1" is held only to float precision.
			this.price = Float.parseFloat(value);
		} else if (key.equals("goods_name")) {
			this.goods_name = value;
		}
	}

	/**
	 * Reads follow writeToParcel's order exactly, since the parcel carries no field names.
	 */
	public static final Parcelable.Creator<OrderGood> CREATOR = new Creator<OrderGood>() {
		public OrderGood createFromParcel(Parcel source) {
			OrderGood mOrderGood = new OrderGood();
			mOrderGood.goods_id = source.readInt();
			mOrderGood.count = source.readInt();
			mOrderGood.price = source.readFloat();
			mOrderGood.goods_name = source.readString();
			return mOrderGood;
		}

		public OrderGood[] newArray(int size) {
			return new OrderGood[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(goods_id);
		dest.writeInt(count);
		dest.writeFloat(price);
		dest.writeString(goods_name);
	}
}
