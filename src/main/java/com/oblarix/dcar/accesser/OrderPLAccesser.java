/*
 * Posts a comment on an order as a Comment/iAdd request and passes the unwrapped reply on. Comment
 * packs its ratings and text into a JSON string under p and calls the inherited execute. onFinish
 * unwraps the reply through DataParser.getAccessData, toasting a rejection message or calling
 * onFailure on a parse error, and passes on the JSONObject or null.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPLAccesser extends BaseAccesser {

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

	public void Comment(String sid, int app_id, int id_in_app, int order_id,
			int score, int grade , int grade_2, int grade_3, String content, String description) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iAdd");
		params.put("c", "Comment");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			js.put("app_id", app_id);
			js.put("id_in_app", id_in_app);
			js.put("grade", grade);
			js.put("grade_2", grade_2);
			js.put("grade_3", grade_3);
			// A null or empty content leaves the key out entirely, so content "" sends no content
			// field, whereas description is put unconditionally.
			if (content != null && content.length() > 0) {
				js.put("content", content);
			}
			js.put("order_id", order_id);
			// status is fixed at 5 for every comment, whatever the arguments.
			js.put("status", 5);
			js.put("score", score);
			js.put("description", description);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
