/*
 * Requests a page of goods through Goods/iGetGoodsList and converts the reply's data_list array
 * into GOOD objects. getGoodslist sends only the non-negative filters. onFinish unwraps the reply
 * with DataParser.getAccessData and passes BaseAccesser's onFinish either null or an ArrayList of
 * GOOD.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;
import com.oblarix.dcar.types.GOOD;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodlistAccesser extends BaseAccesser {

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
			// A failed unwrap is passed on as null, while a reply with an empty data_list gives an
			// empty list.
			if(dataObject ==null){
				super.onFinish(dataObject);
			}else{
				ArrayList<GOOD> goodList = new ArrayList<GOOD>();
				// If data_list is missing or an element fails to parse, the error is only printed
				// and the goods collected before it are still delivered.
				try {
					JSONArray jsonArray = dataObject.getJSONArray("data_list");
					for (int i = 0; i < jsonArray.length(); i++) {
						GOOD tm = new GOOD();
						tm.initGOOD((JSONObject) jsonArray.get(i));
						goodList.add(tm);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onFinish(goodList);
			}
		}
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
	}
	
	// Negative arguments are left out of the request; page is sent one-based
	public void getGoodslist(int merchant_id,int goods_type_id, int type, int page, int page_size) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Goods");
		params.put("m", "iGetGoodsList");
		JSONObject js = new JSONObject();	
		try {
			if(merchant_id>=0){
				js.put("merchant_id", merchant_id);
			}
			if(goods_type_id>=0){
				js.put("goods_type_id", goods_type_id);
			}
			
			if(type>=0){
				js.put("type", type);
			}
			if(page>=0){
				// Page 0 is sent as 1, page 2 as 3.
				js.put("page", page+1);
			}
			if(page_size>=0){
				js.put("page_size", page_size);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());		
		execute(params);
	}
}
