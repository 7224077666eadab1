/*
 * Fetches one order's details from the server and hands the unwrapped reply to the inherited
 * completion path. Both getOrder overloads build a request map in which c and m select
 * Order/iDetail and p carries the arguments as a JSON string, then call the inherited execute.
 * onFinish unwraps the reply through DataParser.getAccessData and passes on the resulting
 * JSONObject, or null when the reply was null or could not be unwrapped.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAccesser extends BaseAccesser {

	@Override
	public void onFinish(Object data) {
		JSONObject json = null;
		if (data == null) {
			super.onFinish(data);
			return;
		}
		// An AccesserException shows its message as a toast and a JSONException goes to onFailure;
		// in both cases json stays null, and that null is what the final super.onFinish passes on.
		try {
			json = DataParser.getAccessData(data.toString());
		} catch (AccesserException e) {
			String message = e.getErrorMessage();
			Toast.makeText(DCarApplication.getContext(), message,
					Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			onFailure();
		}
		super.onFinish(json);
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败",
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * merchant_id is sent in addition to sid and order_id, while the two-argument overload leaves
	 * it out.
	 */
	public void getOrder(String sid, int merchant_id, int order_id) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Order");
		params.put("m", "iDetail");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			js.put("merchant_id", merchant_id);
			js.put("order_id", order_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}

	public void getOrder(String sid, int order_id) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Order");
		params.put("m", "iDetail");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			js.put("order_id", order_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
