/*
 * Sends a Common/iOption request carrying one call_merchant value; both the reply and any failure
 * are dropped.
 */
package com.oblarix.dcar.accesser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionCommonAccesser extends BaseAccesser {

	// The response is ignored
	@Override
	public void onFinish(Object result) {
	}

	/**
	 * Failures are silent as well: no toast is shown.
	 */
	@Override
	public void onFailure() {
	}

	public void option(String call_merchant) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iOption");
		params.put("c", "Common");
		JSONObject js = new JSONObject();
		try {
			js.put("call_merchant", call_merchant);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);

	}
}
