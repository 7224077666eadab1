/*
 * Queries Merchant iGetMerchantList and turns the data_list array in the reply into an ArrayList
 * of Merchant for observers. One form sends raw coordinate strings. The paged form turns a Filter
 * into request fields, using area ids when a province is chosen and distance plus coordinates
 * otherwise. Filter fields set to -1 mean no limit and are left out.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;
import com.oblarix.dcar.types.Filter;
import com.oblarix.dcar.types.Merchant;
import com.oblarix.dcar.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinesslistAccesser extends BaseAccesser{
	

	@Override
	public void onFinish(Object result) {
		JSONObject dataObject = null;
		if (result == null)
			super.onFinish(result);
		else{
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
				ArrayList<Merchant> merchantList = new ArrayList<Merchant>();
				try {
					// A JSON error partway through the array is only printed, so observers get the
					// merchants parsed up to that point, which may be an empty list.
					JSONArray jsonArray = dataObject.getJSONArray("data_list");
					for (int i = 0; i < jsonArray.length(); i++) {
						Merchant tm = new Merchant();
						tm.initMerchant((JSONObject) jsonArray.get(i));
						merchantList.add(tm);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onFinish(merchantList);
			}
		}
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "获取商户失败", Toast.LENGTH_SHORT).show();
	}
	
	public void getBusinesslistByLoc(String latitude,String longitude){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Merchant");
		params.put("m", "iGetMerchantList");
		JSONObject js = new JSONObject();
		try {
			js.put("latitude", latitude);
			js.put("longitude", longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
	
	/**
	 * Passes 0 for both coordinates, which the positivity checks below drop, so no location is
	 * sent.
	 */
	public void getBusinesslistByLoc(int page, Filter filter){
		getBusinesslistByLoc(page,  filter, 0d, 0d);
	}
	
	public void getBusinesslistByLoc(int page, Filter filter,double latitude,double longitude){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Merchant");
		params.put("m", "iGetMerchantList");
		JSONObject js = new JSONObject();
		try {
			// page is zero-based here and one-based in the request: page 0 is sent as 1.
			js.put("page", page + 1);
			js.put("page_size", Constants.MERCHANT_PAGE_SIZE);
			if(filter.price >= 0){
				//不限的情况下为-1
				js.put("start_send_price", filter.price);
			}
			// Area filters take priority: when a province is chosen, distance and coordinates are
			// not sent, and cityId, areaId and landmarksId are each sent only when positive.
			if(filter.provinceId > 0){
				js.put("area_1", filter.provinceId);
				if(filter.cityId > 0){
					js.put("area_2", filter.cityId);				
				}
				if(filter.areaId > 0){
					js.put("area_3", filter.areaId);
				}
				if(filter.landmarksId > 0 ){
					js.put("area_4", filter.landmarksId);
				}
			}else {
				// Example: panel index 3 gives 3*100+500 = 800 as max_distance.
				if(filter.distance >= 0){
					//不限的情况下为-1,初始面板从0开始【0对应500m】,此处转成实际数据
					js.put("max_distance", filter.distance*100+500);
				}
				// Only positive values are sent, so a coordinate at or below zero is dropped as if
				// it were unset.
				if(latitude > 0){
					js.put("latitude", latitude);
				}
				if(longitude > 0){
					js.put("longitude", longitude);
				}
			}
			// Example: appraisal index 0 gives recommend_level 5, and index 2 gives 3.
			if(filter.appraisal >= 0){
				//不限的情况下为-1,初始面板从0开始【0对应5分】,此处转成实际数据  5 - filter.appraisal
				js.put("recommend_level", 5-filter.appraisal);
			}
			if(filter.time >= 0){
				//不限的情况下为-1
				js.put("send_time", filter.time);
			}
			if(filter.merchant_type_id >= 0){
				js.put("merchant_type_id", filter.merchant_type_id);
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());
		execute(params);
	}
}
