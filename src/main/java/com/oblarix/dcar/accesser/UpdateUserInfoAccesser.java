/*
 * Updates the current user's profile through User/iUpdate requests, sending either a new avatar
 * image or a new password. upDateUserIcon compresses a Bitmap to JPEG, Base64-encodes the bytes
 * into the JSON arguments under p and calls the inherited execute, while upDateUserPW sends sid
 * and password the same way. Both replies come back through one onFinish, which unwraps them via
 * DataParser.getAccessData and passes on the JSONObject, or null after a toasted rejection or
 * onFailure.
 */
package com.oblarix.dcar.accesser;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;
import com.oblarix.dcar.auth.FileItem;
import com.oblarix.dcar.util.Base64;
import com.oblarix.dcar.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserInfoAccesser extends BaseAccesser {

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

	public void upDateUserIcon(String sid, Bitmap bmUser) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iUpdate");
		params.put("c", "User");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Compression quality comes from Constants.DEFAULT_QUALITY, and bmUser must be non-null
		// because compress is called on it directly.
		bmUser.compress(Bitmap.CompressFormat.JPEG, Constants.DEFAULT_QUALITY, baos);

		// The bytes are wrapped in a FileItem named image.jpg and read back out, and if getContent
		// throws, data stays null.
		FileItem file = new FileItem("image.jpg", baos.toByteArray());
		byte[] data = null;
		try {
			data = file.getContent();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			// the avatar is sent as Base64 encoded JPEG
			if (data != null && data.length > 0) {
				// With no bytes, the avatar_data key is left out and the request carries only sid.
				js.put("avatar_data", Base64.encode(data));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}

	/**
	 * Uses the same User/iUpdate call as the avatar upload, with password in place of avatar_data.
	 */
	public void upDateUserPW(String sid, String password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iUpdate");
		params.put("c", "User");

		JSONObject js = new JSONObject();

		try {
			js.put("sid", sid);
			js.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
