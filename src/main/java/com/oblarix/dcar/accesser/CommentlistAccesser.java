/*
 * Loads a page of comments through Comment iGetCommentList and delivers them to observers as an
 * ArrayList of Comment built from the reply's data_list, or as null when the request or the parse
 * fails. The request always carries merchant_id, id_in_app and app_id 3, while sid, page and
 * page_size are added only when valid.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;
import com.oblarix.dcar.types.Comment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentlistAccesser extends BaseAccesser{
	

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
				ArrayList<Comment> orderList = new ArrayList<Comment>();
				try {
					JSONArray jsonArray = dataObject.getJSONArray("data_list");
					// A bad entry ends the loop, and the comments parsed before it are still
					// delivered.
					for (int i = 0; i < jsonArray.length(); i++) {
						Comment tm = new Comment();
						tm.initComment((JSONObject) jsonArray.get(i));
						orderList.add(tm);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onFinish(orderList);
			}
			
		}
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
	}
	
	public void getCommentList(String sid, int merchant_id, int id_in_app, int page, int page_size){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Comment");
		params.put("m", "iGetCommentList");
		JSONObject js = new JSONObject();
		try {
			// A null or empty sid is left out, so the list can be requested without one.
			if(sid != null && sid.length()>0){
				js.put("sid", sid);
			}
			js.put("merchant_id", merchant_id);
			js.put("app_id", 3);
			js.put("id_in_app", id_in_app);
			// A negative page or page_size leaves that key out; page is sent one-based, so page 0
			// becomes 1.
			if(page >=0){
				js.put("page", page + 1);
			}
			if(page_size >=0){
				js.put("page_size", page_size);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		params.put("p", js.toString());
		execute(params);
	}
}
