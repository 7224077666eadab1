/*
 * Sends an order status change to the server as an Order/iEdit request and passes the unwrapped
 * reply on. The two request methods differ only in whether merchant_id is included, and both
 * encode their arguments as a JSON string under p before calling the inherited execute. onFinish
 * hands on the JSONObject from DataParser.getAccessData, or null when the reply is null or
 * rejected, and shows a rejection's message as a toast.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderEditAccesser extends BaseAccesser {

	@Override
	public void onFinish(Object data) {
		JSONObject json = null;
		if (data == null) {
			super.onFinish(data);
			return;
		}
		// Only an AccesserException produces a toast here, and a JSONException shows nothing.
		try {
			json = DataParser.getAccessData(data.toString());
		} catch (AccesserException e) {
			String message = e.getErrorMessage();
			Toast.makeText(DCarApplication.getContext(), message,
					Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			// parse errors are passed on as a null result
		}
		super.onFinish(json);
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败",
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * status is forwarded exactly as given, with no range check in this method.
	 */
	public void orderEdit(String sid, int order_id, int status) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iEdit");
		params.put("c", "Order");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			js.put("order_id", order_id);
			js.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}

	/**
	 * Same request as orderEdit, with merchant_id added to the JSON arguments.
	 */
	public void orderBEdit(String sid, int merchant_id, int order_id, int status) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iEdit");
		params.put("c", "Order");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			js.put("merchant_id", merchant_id);
			js.put("order_id", order_id);
			js.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
