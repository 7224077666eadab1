/*
 * Sends the Merchant iImgDelete request for one album image URL and turns the reply into a
 * Merchant for observers. A null reply, a server error, malformed JSON or a status_code other than
 * 1 all end with observers receiving null.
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

public class BusinessAlbumsDeleteAccesser extends BaseAccesser {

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
			// Either exception above leaves dataObject null, so observers receive null after the
			// toast.
			if (dataObject == null)
				super.onFinish(dataObject);
			else{
				// status_code starts at 0, so a missing or unreadable field is treated like any
				// value other than 1 and yields null.
				int status_code = 0 ;
				try {
					status_code = dataObject.getInt("status_code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(status_code != 1){
					super.onFinish(null);					
				}else {

					Merchant tm = new Merchant();
					try {
						tm.initMerchant(dataObject);
					} catch (JSONException e) {
						e.printStackTrace();
						// a partly filled Merchant is no answer: observers get null
						tm = null;
					}
					super.onFinish(tm);					
				}
				
			}
				
		}
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
	}
	
	public void deleteAlbums(String sid, String photo) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("m", "iImgDelete");
		params.put("c", "Merchant");
		JSONObject js = new JSONObject();
		try {
			js.put("sid", sid);
			js.put("img_url", photo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON body travels as a string under p, next to the fixed c and m values.
		params.put("p", js.toString());
		execute(params);
	}
}
