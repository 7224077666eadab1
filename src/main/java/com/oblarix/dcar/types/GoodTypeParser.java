/*
 * Builds a GoodType list from a flat JSON object that maps ids to names, stamping every entry with
 * the type number the caller passes in.
 */
package com.oblarix.dcar.types;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodTypeParser {

	/**
	 * Entries follow the keys() iteration order; a non-numeric key throws NumberFormatException
	 * and stops the build.
	 */
	public static ArrayList<GoodType> ParserGoodType(JSONObject obj, int type) throws JSONException {
		Iterator<?> objIt = obj.keys();
		ArrayList<GoodType> arrayGoodType = new ArrayList<GoodType>();
		while (objIt.hasNext()) {
			String key = objIt.next().toString();
			String value = obj.get(key.toString()).toString();
			setParam(key, value, arrayGoodType, type);
		}
		
		return arrayGoodType;
	}
	
	// each key is a goods type id, its value the type name
	private static void setParam(String key, String value, ArrayList<GoodType> arrayGoodType, int type) throws JSONException {		
		GoodType mt = new GoodType();
		mt.goods_type_id = Integer.parseInt(key);
		mt.goods_type_name = value;
		mt.type = type;
		arrayGoodType.add(mt);
	}
}
