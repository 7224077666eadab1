/*
 * Sends Merchant iEdit requests in four forms: a logo image, an album image, the full info form,
 * or only the business status. Images are JPEG-compressed at Constants.DEFAULT_QUALITY, wrapped in
 * a FileItem, read back as bytes and Base64-encoded into the JSON. Every reply passes through
 * DataParser.getAccessData and reaches observers as the data object, or as null when the request,
 * the server check or the JSON parse fails.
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

public class BusinessEditAccesser extends BaseAccesser{
	@Override
	public void onFinish(Object result) {
		if (result == null)
			super.onFinish(result);
		else{
			JSONObject dataObject = null;
			try {
				dataObject = DataParser.getAccessData(result.toString());
			} catch (AccesserException e) {
				Toast.makeText(DCarApplication.getContext(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				onFailure();
			}
			// There is no separate null check here: dataObject, which stays null after either
			// exception, is forwarded directly.
			super.onFinish(dataObject);
		}
	}
	
	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
	}
	
	public void merchantEditLogo(String sid, Bitmap bmUser){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iEdit");
		params.put("c", "Merchant");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The whole bitmap is compressed in memory, so a large image produces a correspondingly
		// large Base64 string inside the p parameter.
		bmUser.compress(Bitmap.CompressFormat.JPEG, Constants.DEFAULT_QUALITY, baos);
		FileItem file = new FileItem("image.jpg",baos.toByteArray());
		byte[] data = null;
		try {
			data = file.getContent();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		JSONObject js = new JSONObject();
		try {
			js.put("sid", sid);
			// sub_type_id is 1 here and 2 in merchantEditAlbum, and the image key is logo_data
			// here and img_data there; these are the only differences between the two uploads.
			js.put("app_id", 2);
			js.put("sub_type_id", 1);
			js.put("extension", "jpg");
			// Empty or unreadable image bytes leave the image key out, and the request is still
			// sent with only sid and the fixed fields.
			if (data != null && data.length>0)
				js.put("logo_data", Base64.encode(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
	
	public void merchantEditAlbum(String sid, Bitmap bmUser){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iEdit");
		params.put("c", "Merchant");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmUser.compress(Bitmap.CompressFormat.JPEG, Constants.DEFAULT_QUALITY, baos);
		FileItem file = new FileItem("image.jpg",baos.toByteArray());
		byte[] data = null;
		try {
			data = file.getContent();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		JSONObject js = new JSONObject();
		try {
			js.put("sid", sid);
			js.put("app_id", 2);
			js.put("sub_type_id", 2);
			js.put("extension", "jpg");
			if (data != null && data.length>0)
				js.put("img_data", Base64.encode(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
	
	/**
	 * Uses the same fields and encoding as BusinessApplyAccesser.apply but sends them to iEdit.
	 */
	public void merchantEditInfo(String sid, String merchant_name,   
			String description,  double latitude,double longitude, 
			String mobile, String phone, String start_send_price, 
			String address, String start_time, String end_time,
			String employee_count){
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iEdit");
		params.put("c", "Merchant");
		JSONObject js = new JSONObject();
		try {
			js.put("sid", sid);
			js.put("merchant_name", merchant_name);
			js.put("description", description);
			js.put("latitude", latitude);
			js.put("longitude", longitude);
			js.put("mobile", mobile);
			js.put("phone", phone); 
			js.put("start_send_price", start_send_price);
			js.put("address", address);
			js.put("start_time", start_time); 
			js.put("end_time", end_time);
			js.put("employee_count", employee_count);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
	
	/**
	 * Sends only sid and business_status, and no other merchant field.
	 */
	public void editBusinessStatus(String sid, int status){		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iEdit");
		params.put("c", "Merchant");
		JSONObject js = new JSONObject();
		try {
			js.put("sid", sid);
			js.put("business_status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
