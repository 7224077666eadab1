/*
 * Requests the goods list for one merchant through Goods iGetGoodsListForType and passes the reply
 * to observers without parsing; a null result shows a toast.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessAllGoodlistAccesser extends BaseAccesser{
	

	@Override
	public void onFinish(Object result) {
		// Observers receive whatever doInBackground returned, or null.
		super.onFinish(result);
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "获取商户失败", Toast.LENGTH_SHORT).show();
	}
	
	public void getAllGoodlist(int merchant_id){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Goods");
		params.put("m", "iGetGoodsListForType");
		JSONObject js = new JSONObject();
		try {
			js.put("merchant_id", merchant_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
