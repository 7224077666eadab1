/*
 * Unwraps a JSON reply string: it succeeds only when its "code" equals ACCESS_OK, then returns the
 * nested "data" object.
 */
package com.oblarix.dcar.accesser.DataParser;

import org.json.JSONException;
import org.json.JSONObject;

public class DataParser
{
	public static JSONObject getAccessData(String rec) throws AccesserException, JSONException
	{
		JSONObject jsonObject = new JSONObject(rec);
		int code = jsonObject.getInt("code");

		if (code != AccesserException.ACCESS_OK)
		{
			// Any other code, such as 10002, is rethrown carrying that code.
			throw new AccesserException(code);
		}

		return jsonObject.getJSONObject("data");
	}
}
