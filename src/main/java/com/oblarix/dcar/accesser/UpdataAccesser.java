/*
 * Asks the server whether an upgrade is available through a Common/iUpgrade request. checkAPK
 * JSON-encodes a fixed platform value with the given version string and CONFIG_VERSION under p,
 * then calls the inherited execute. onFinish unwraps the reply through DataParser.getAccessData
 * and passes on the JSONObject, or null after a toasted rejection or onFailure.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdataAccesser extends BaseAccesser {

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

	public void checkAPK(String v, int CONFIG_VERSION) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iUpgrade");
		params.put("c", "Common");

		JSONObject js = new JSONObject();

		try {
			// platform is hard-coded to 1 on every call, so only v and CONFIG_VERSION vary between
			// requests.
			js.put("platform", 1);
			js.put("version_number", v);
			js.put("CONFIG_VERSION", CONFIG_VERSION);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
