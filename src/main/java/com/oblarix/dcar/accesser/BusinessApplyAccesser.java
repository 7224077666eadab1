/*
 * Submits a merchant application through Merchant iApply, with the form fields packed as JSON. The
 * data object returned by DataParser.getAccessData is forwarded to observers. A null reply, a
 * server error reported through AccesserException, or malformed JSON all end with observers
 * receiving null, and the last two first show a toast.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessApplyAccesser extends BaseAccesser{
	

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
			if (dataObject == null)
				super.onFinish(dataObject);
			else{	
				super.onFinish(dataObject);
				}
		}
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
	}
	
	public void apply(String sid, String merchant_name,   
			String description,  double latitude,double longitude, 
			String mobile, String phone, String start_send_price, 
			String address, String start_time, String end_time,
			String employee_count){
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iApply");
		params.put("c", "Merchant");
		JSONObject js = new JSONObject();
		try {
			js.put("sid", sid);
			js.put("merchant_name", merchant_name);
			js.put("description", description);
			// Latitude and longitude are sent as JSON numbers, while the price, the times and the
			// employee count are sent as strings, exactly as passed in.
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
		// execute checks connectivity first; when the device is offline, observers get null and no
		// request is sent.
		execute(params);
	}
}
