/*
 * Fetches one merchant's details through Merchant iDetail by merchant_id. Observers receive a
 * Merchant built by initMerchant, or null when the request or the parse fails.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;
import com.oblarix.dcar.types.Merchant;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessDetailAccesser extends BaseAccesser{
	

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
			// A server-error toast or a JSON failure leaves dataObject null, and observers then
			// receive null.
			if (dataObject == null)
				super.onFinish(dataObject);
			else{
				// If initMerchant throws, the error is only printed and this same Merchant object
				// is still delivered.
				Merchant tm = new Merchant();
				try {
					tm.initMerchant(dataObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onFinish(tm);
			}
				
		}
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
	}
	
	public void getMerchant(int merchant_id){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iDetail");
		params.put("c", "Merchant");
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
