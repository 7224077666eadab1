/*
 * initArea passes each key to setParam, which builds child Areas for "list" recursively, so one
 * call on the root yields the whole tree. The tree moves between components as a Parcelable whose
 * write and read orders must match. A new field has to go in the same position in writeToParcel
 * and in CREATOR.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One node of the area tree in config.json (province > city > district > landmark):
 * {"id": 1, "name": "北京", "list": [children…]}. mAreaArray holds the children and stays null
 * when "list" is missing.
 */
public class Area implements Parcelable {
	public int id;
	public String name;
	public ArrayList<Area> mAreaArray;

	public Area() {
	}

	/**
	 * Unknown keys are ignored. Children are parsed recursively.
	 */
	public void initArea(JSONObject obj) throws JSONException {
		@SuppressWarnings("rawtypes")
		Iterator objIt = obj.keys();
		while (objIt.hasNext()) {
			String key = objIt.next().toString();
			setParam(key, obj.get(key));
		}
	}

	private void setParam(String key, Object value) throws JSONException {
		if (key.equals("id")) {
			// Accepts a number or a numeric string, such as 7 or "7". Anything else throws
			// NumberFormatException, which is not a JSONException.
			this.id = Integer.parseInt(value.toString());
		} else if (key.equals("name")) {
			this.name = value.toString();
		} else if (key.equals("list")) {
			// "list" may also arrive as a JSON array encoded in a string, which is parsed again
			// here.
			JSONArray jsonArray = value instanceof JSONArray ? (JSONArray) value
					: new JSONArray(value.toString());
			// An empty array gives an empty list, not null.
			mAreaArray = new ArrayList<Area>();
			for (int i = 0; i < jsonArray.length(); i++) {
				Area area = new Area();
				// getJSONObject throws when an element is not an object, which aborts the whole
				// parse.
				area.initArea(jsonArray.getJSONObject(i));
				mAreaArray.add(area);
			}
		}
	}

	/**
	 * Read order: id, name, then the children (null stays null). This matches writeToParcel.
	 */
	public static final Parcelable.Creator<Area> CREATOR = new Creator<Area>() {
		public Area createFromParcel(Parcel source) {
			Area mArea = new Area();
			mArea.id = source.readInt();
			mArea.name = source.readString();
			mArea.mAreaArray = source.createTypedArrayList(Area.CREATOR);
			return mArea;
		}

		public Area[] newArray(int size) {
			return new Area[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		// writeTypedList writes each child through its own writeToParcel, so the whole subtree is
		// flattened recursively.
		dest.writeTypedList(mAreaArray);
	}
}
