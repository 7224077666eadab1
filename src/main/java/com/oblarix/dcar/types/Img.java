/*
 * initImg passes each value to setParam as its string form, so a numeric img_id of 3 becomes "3";
 * only img_id and img_path are kept.
 */
package com.oblarix.dcar.types;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One picture of a merchant's img_list: {"img_id": 3, "img_path": URL}. img_id stays null when the
 * server leaves it out.
 */
public class Img {
	public String img_id;
	public String img_path;

	public Img() {
	}

	/**
	 * Unknown keys are ignored. Absent keys keep their defaults.
	 */
	public void initImg(JSONObject obj) throws JSONException {
		@SuppressWarnings("rawtypes")
		Iterator objIt = obj.keys();
		while (objIt.hasNext()) {
			String key = objIt.next().toString();
			// A JSON null value becomes the text "null", not a Java null.
			setParam(key, obj.get(key).toString());
		}
	}

	private void setParam(String key, String value) throws JSONException {
		if (key.equals("img_id")) {
			this.img_id = value;
		} else if (key.equals("img_path")) {
			this.img_path = value;
		}
	}
}
