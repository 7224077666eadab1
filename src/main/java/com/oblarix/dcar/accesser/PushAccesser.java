/*
 * Polls the server for reminders with a Common/iGetRemind request that carries only sid. The
 * public isFinsh flag tracks whether a poll is in flight: push clears it before sending, and
 * onFinish sets it again before any other branch. The reply is unwrapped through
 * DataParser.getAccessData and passed on as a JSONObject or null.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAccesser extends BaseAccesser {

	/**
	 * Starts true, so a new instance reads as idle before its first push.
	 */
	public boolean isFinsh = true;

	@Override
	public void onFinish(Object data) {
		// Set before the null check, so a null reply still marks the poll as finished.
		isFinsh = true;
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

	public void push(String sid) {
		isFinsh = false;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iGetRemind");
		params.put("c", "Common");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
