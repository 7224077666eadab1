/*
 * Fetches the goods type list through Goods/iGoodsType. Unwraps the reply with
 * DataParser.getAccessData before handing it to BaseAccesser's onFinish, or hands on null when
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

public class GoodTypeAccesser extends BaseAccesser {

	@Override
	public void onFinish(Object result) {
		if(result==null){
			super.onFinish(result);
		}else{
			// Stays null if either exception is caught.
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
	
	public void getGoodType(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Goods");
		params.put("m", "iGoodsType");
		// The call takes no arguments, so "p" is sent as an empty JSON object, "{}".
		JSONObject js = new JSONObject();
		
		params.put("p", js.toString());		
		execute(params);
	}
}
