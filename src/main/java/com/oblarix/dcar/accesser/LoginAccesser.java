/*
 * Sends login and user-detail requests through the User controller. Unwraps each reply with
 * DataParser.getAccessData before handing it to BaseAccesser's onFinish, or hands on null if
 * parsing fails.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAccesser extends BaseAccesser {

	@Override
	public void onFinish(Object result) {
		if(result==null){
			super.onFinish(result);
		}else{
			JSONObject dataObject = null;
			try {
				dataObject = DataParser.getAccessData(result.toString());
			} catch (AccesserException e) {
				Toast.makeText(DCarApplication.getContext(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				onFailure();
			}
			super.onFinish(dataObject);
		}
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
	}

	public void Login(String mobile, String password) {
		// An 11-digit string starting with 13, 14, 15 or 18 counts as a mobile number. Anything
		// else, such as 17 followed by nine digits, is sent as nick_name. A null mobile throws
		// NullPointerException here.
		boolean isMobile = mobile.matches("^(13|14|15|18)\\d{9}$");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iLogin");
		params.put("c", "User");
		JSONObject js = new JSONObject();
		try {
			if (isMobile)
				js.put("mobile", mobile);
			else
				js.put("nick_name", mobile);
			js.put("password", password);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);

	}

	/**
	 * Sends a request holding only the sid.
	 */
	public void getUserDetail(String sid) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iDetail");
		params.put("c", "User");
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
