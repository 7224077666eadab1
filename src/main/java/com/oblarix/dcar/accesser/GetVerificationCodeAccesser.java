/*
 * Requests a verification code for a mobile number through User/iGetTokenByMobile, unwrapping the
 * reply with DataParser.getAccessData in onFinish before passing it to BaseAccesser's onFinish.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVerificationCodeAccesser extends BaseAccesser{

	@Override
	public void onFinish(Object result) {
		if(result==null){
			super.onFinish(result);
		}else{
			// Stays null when either parse exception is caught, so the superclass then receives
			// null.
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
	
	/*
	 * c:User m:iGetTokenByMobile p:{"mobile":...,"optoin":"find_password"/"regist"}
	 */
	public void getVC(String mobile) {
		// The one-argument form requests the regist variant.
		getVC(mobile, false);
	}
	
	public void getVC(String mobile, boolean isfindpw) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "User");
		params.put("m", "iGetTokenByMobile");
		JSONObject js = new JSONObject();
		try {
			js.put("mobile", mobile);
			// The flag chooses the "optoin" value: true sends find_password, false sends regist.
			if(isfindpw){
				js.put("optoin", "find_password");
			}else{
				js.put("optoin", "regist");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("p", js.toString());	
		execute(params);
	}
}
