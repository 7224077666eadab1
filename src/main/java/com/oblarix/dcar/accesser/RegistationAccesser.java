/*
 * Handles two account requests on the User controller. Registation sends User/iRegistByMobileToken
 * and resetPassword sends User/iResetPasswordByToken, each with its arguments JSON-encoded under p
 * before the inherited execute. Both replies come back through the same onFinish, which unwraps
 * them via DataParser.getAccessData, toasts a rejection message or calls onFailure on a parse
 * error, and passes on the JSONObject or null.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistationAccesser extends BaseAccesser {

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

	public void Registation(String nick, String mobile, String password,
			String token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iRegistByMobileToken");
		params.put("c", "User");

		JSONObject js = new JSONObject();

		try {
			js.put("nick_name", nick);
			js.put("mobile", mobile);
			js.put("password", password);
			// group_id is fixed at 22 for every registration, and no argument changes it.
			js.put("group_id", 22);
			js.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
	
	/**
	 * Unlike Registation, this sends no nickname or group_id, and the token travels with the
	 * mobile and the new password.
	 */
	public void resetPassword(String mobile, String password, String token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iResetPasswordByToken");
		params.put("c", "User");

		JSONObject js = new JSONObject();

		try {
			js.put("mobile", mobile);
			js.put("password", password);
			js.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
