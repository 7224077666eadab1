/*
 * Holds a delivery contact record of five strings, filled from a JSON object by initAddress and
 * carried between Android components as a Parcelable; writeToParcel and CREATOR must keep the same
 * field order.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Address implements Parcelable {
	public String contact, address, phone, time, remark;
	
	/**
	 * Passes each key of obj to setParam after turning its value into a string, so a JSON number
	 * or null arrives as text; keys that setParam does not list are ignored.
	 */
	public void initAddress(JSONObject obj) throws JSONException {
		for (Iterator<?> objIt = obj.keys(); objIt.hasNext();) {
			String key = objIt.next().toString();
			String value = obj.get(key.toString()).toString();
			setParam(key, value);
		}
	}
	
	private void setParam(String key, String value) throws JSONException {		
		if (key.equals("contact")) {
			contact = value;
		} else if (key.equals("address")) {
			address = value;
		} else if (key.equals("phone")) {
			phone = value;
		} else if (key.equals("remark")) {
			remark = value;
		} else if (key.equals("time")) {
			time = value;
		}
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes contact, address, phone, time, remark in that order, and createFromParcel reads them
	 * back in the same order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(contact);
		dest.writeString(address);
		dest.writeString(phone);
		dest.writeString(time);
		dest.writeString(remark);
	}
	
	public static final Parcelable.Creator<Address> CREATOR
	= new Creator<Address>() {

		public Address createFromParcel(Parcel source) {
			Address a = new Address();
			a.contact = source.readString();
			a.address = source.readString();
			a.phone = source.readString();
			a.time = source.readString();
			a.remark = source.readString();
			return a;
		}

		public Address[] newArray(int size) {
			return new Address[size];
		}		
	};

}
