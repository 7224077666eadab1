/*
 * Loads pages of orders and turns the reply into a list of Order objects. Each of the three
 * request methods builds an Order/iGetOrderList request with its arguments JSON-encoded under p.
 * They differ only in whether status and merchant_id are sent, and page and page_size are sent
 * only when non-negative. onFinish unwraps the reply via DataParser.getAccessData, reads its
 * data_list array and fills one Order per element through initOrder, so callers receive either
 * null or an ArrayList of Order.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;
import com.oblarix.dcar.types.Order;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderlistAccesser extends BaseAccesser {

	@Override
	public void onFinish(Object data) {
		JSONObject json = null;
		if (data == null) {
			super.onFinish(data);
			return;
		}
		try {
			json = DataParser.getAccessData(data.toString());
		} catch (AccesserException e) {
			String message = e.getErrorMessage();
			Toast.makeText(DCarApplication.getContext(), message,
					Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			onFailure();
		}
		// A null here comes from a rejected reply, whose message was toasted, or from an
		// unparsable one after onFailure, and it is passed on in place of a list.
		if (json == null) {
			super.onFinish(json);
			return;
		}
		ArrayList<Order> orderList = new ArrayList<Order>();
		// If data_list is missing or an element fails to parse, the JSONException is caught below
		// and the orders built so far are delivered, so a reply without data_list yields an empty
		// list rather than null.
		try {
			JSONArray jsonArray = json.getJSONArray("data_list");

			for (int i = 0; i < jsonArray.length(); i++) {
				Order tm = new Order();
				tm.initOrder((JSONObject) jsonArray.get(i));
				orderList.add(tm);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onFinish(orderList);
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败",
				Toast.LENGTH_SHORT).show();

	}

	public void getOrderlist(String sid, int page, int page_size) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Order");
		params.put("m", "iGetOrderList");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			// the server counts pages from 1
			if (page >= 0) {
				// page 0 goes out as 1 and page 2 as 3, while a negative page leaves the key out.
				js.put("page", page + 1);
			}

			// A negative page_size likewise omits the key, but 0 is still sent.
			if (page_size >= 0) {
				js.put("page_size", page_size);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}

	public void getOrderlist(String sid, String status, int page, int page_size) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Order");
		params.put("m", "iGetOrderList");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			if (page >= 0) {
				js.put("page", page + 1);
			}

			if (page_size >= 0) {
				js.put("page_size", page_size);
			}

			// A null or empty status sends no status filter, so "" behaves like the three-argument
			// overload.
			if (status != null && status.length() > 0) {
				js.put("status", status);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}

	public void getOrderlistByMerchantId(String sid, int merchant_id,
			String status, int page, int page_size) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Order");
		params.put("m", "iGetOrderList");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			// merchant_id is always sent here, even when it is 0.
			js.put("merchant_id", merchant_id);
			if (page >= 0) {
				js.put("page", page + 1);
			}

			if (page_size >= 0) {
				js.put("page_size", page_size);
			}

			if (status != null && status.length() > 0) {
				js.put("status", status);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}

}
