/*
 * Sends goods edit requests through Goods/iEditGoods: one method for goods with a goods_type_id,
 * one for goods with a free-text self_goods_type. Each compresses an optional bitmap to JPEG,
 * Base64-encodes it into the JSON "p" object and passes the map to execute. onFinish unwraps the
 * reply with DataParser.getAccessData before BaseAccesser's onFinish.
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

public class GoodEditAccesser extends BaseAccesser {

	@Override
	public void onFinish(Object result) {
		if(result==null){
			super.onFinish(result);
		}else{
			// Remains null after either parse exception, and null is what the superclass then
			// gets.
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

	public void editGoodSystem(String sid, int goods_id, String goods_name, String price, int goods_type_id,
			Bitmap bmUser) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Goods");
		params.put("m", "iEditGoods");	
		byte[] data = null;
		// With a null bitmap, or if FileItem.getContent throws, data stays null, no image keys are
		// sent and the request carries only the text fields.
		if(bmUser!=null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmUser.compress(Bitmap.CompressFormat.JPEG, Constants.DEFAULT_QUALITY, baos);
			FileItem file = new FileItem("image.jpg", baos.toByteArray());
			
			try {
				data = file.getContent();
			} catch (IOException e1) {
				e1.printStackTrace();
			}		
		}
		JSONObject js = new JSONObject();
		try {
			js.put("sid", sid);
			js.put("goods_id", goods_id);
			js.put("goods_name", goods_name);
			js.put("price", price);
			js.put("goods_type_id", goods_type_id);
			// Every edit is sent with status 1.
			js.put("status", 1);
			// img_data, app_id and sub_type_id (both of the latter fixed at 4) go together, and
			// only when there are image bytes.
			if(data!=null&&data.length>0){
				js.put("img_data", Base64.encode(data));
				js.put("app_id", 4);
				js.put("sub_type_id", 4);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());	
		execute(params);
	}
	
	/**
	 * Unlike editGoodSystem, this sends no goods_type_id; the type travels only as the
	 * self_goods_type string.
	 */
	public void editGoodCustom(String sid, int goods_id, String goods_name, String price, String self_goods_type,
			Bitmap bmUser) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Goods");
		params.put("m", "iEditGoods");	
		byte[] data = null;
		if(bmUser!=null){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmUser.compress(Bitmap.CompressFormat.JPEG, Constants.DEFAULT_QUALITY, baos);
			FileItem file = new FileItem("image.jpg", baos.toByteArray());
			
			try {
				data = file.getContent();
			} catch (IOException e1) {
				e1.printStackTrace();
			}		
		}
		JSONObject js = new JSONObject();
		try {
			js.put("sid", sid);
			js.put("goods_id", goods_id);
			js.put("goods_name", goods_name);
			js.put("price", price);
			js.put("self_goods_type", self_goods_type);
			js.put("status", 1);
			if(data!=null&&data.length>0){
				js.put("img_data", Base64.encode(data));
				js.put("app_id", 4);
				js.put("sub_type_id", 4);
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());	
		execute(params);
	}
}
