/*
 * Submits user feedback as a Common/iFeedback request and passes the unwrapped reply on.
 * Suggestion runs the content and contact strings through Util.filter, JSON-encodes them with type
 * under p and calls the inherited execute. onFinish unwraps the reply through
 * DataParser.getAccessData and passes on the JSONObject, or null after a toasted rejection or
 * onFailure.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;
import com.oblarix.dcar.util.Util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionAccesser extends BaseAccesser {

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
		super.onFinish(json);
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败",
				Toast.LENGTH_SHORT).show();

	}

	public void Suggestion(String content, String contact, int type) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iFeedback");
		params.put("c", "Common");

		JSONObject js = new JSONObject();

		try {
			// Only the two free-text fields go through Util.filter, and type is sent unchanged.
			js.put("content", Util.filter(content));
			js.put("contact", Util.filter(contact));
			js.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
