/*
 * Fetches the list of presents through a Common/iGetOrderPresent request and turns the reply into
 * Present objects. getPresentlist sends an empty JSON object as p because the request takes no
 * arguments, then calls the inherited execute. onFinish unwraps the reply through
 * DataParser.getAccessData, builds one Present per data_list element via initPresent, and passes
 * on either null or the list.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;
import com.oblarix.dcar.types.Present;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentlistAccesser extends BaseAccesser {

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
		// Rejected or unparsable replies leave json null, and that null is passed on in place of a
		// list.
		if (json == null) {
			super.onFinish(json);
			return;
		}
		ArrayList<Present> merchantList = new ArrayList<Present>();
		// A missing data_list is caught below, so the presents built so far, possibly none, are
		// still delivered.
		try {
			JSONArray jsonArray = json.getJSONArray("data_list");

			for (int i = 0; i < jsonArray.length(); i++) {
				Present tm = new Present();
				tm.initPresent((JSONObject) jsonArray.get(i));
				merchantList.add(tm);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onFinish(merchantList);
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "获取奖品列表失败",
				Toast.LENGTH_SHORT).show();

	}

	public void getPresentlist() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Common");
		params.put("m", "iGetOrderPresent");

		JSONObject js = new JSONObject();
		params.put("p", js.toString());
		execute(params);
	}

}
