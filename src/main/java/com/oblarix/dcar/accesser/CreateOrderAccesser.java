/*
 * Builds order-creation requests for Order/iCreate and unwraps the reply. Both createOrder
 * variants and createOrderGuest put the goods, merchant and optional delivery details into one
 * JSON object, store it as the "p" entry beside "c" and "m", and pass the map to execute. The
 * reply comes back through onFinish, which unwraps it with DataParser.getAccessData before handing
 * it to BaseAccesser's onFinish.
 */
package com.oblarix.dcar.accesser;

import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.accesser.DataParser.AccesserException;
import com.oblarix.dcar.accesser.DataParser.DataParser;
import com.oblarix.dcar.types.Address;
import com.oblarix.dcar.types.GOOD;
import com.oblarix.dcar.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderAccesser extends BaseAccesser{ 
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
			super.onFinish(dataObject);
		}
	}

	@Override
	public void onFailure() {
		Toast.makeText(DCarApplication.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * activity_id and activity_sub_money are sent only when greater than zero, so passing 0 and
	 * 0f, as the four-argument overload does, leaves both keys out of the request.
	 */
	public void createOrder(ArrayList<GOOD> orderGoodArray, String sid, int merchant_id, Address addAddress, int activity_id, float activity_sub_money) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Order");
		params.put("m", "iCreate");
		JSONObject js = new JSONObject();	
		try {
			js.put("sid", sid);
			js.put("merchant_id", merchant_id);
			if(activity_id>0){
				js.put("activity_id", activity_id);
			}
			if(activity_sub_money>0){
				js.put("activity_sub_money", activity_sub_money);
			}
			
			StringBuilder goods_ids=new StringBuilder();
			StringBuilder goods_counts=new StringBuilder();
			StringBuilder prices=new StringBuilder();
			
			String end  =",";
			// Joins the goods into three parallel comma-separated strings in list order, with no
			// trailing comma: ids 3 and 7 give "3,7". Position i in each string describes the same
			// good, and an empty list yields three empty strings.
			for(int i=0;i<orderGoodArray.size();i++)
			{	
				GOOD gd=orderGoodArray.get(i);
				
				if(i==orderGoodArray.size()-1)
				{				
					goods_ids.append(gd.goods_id);
					goods_counts.append(gd.MYOrderNumber);
					prices.append(gd.price);
					
				}else
				{
					goods_ids.append(gd.goods_id+end);
					goods_counts.append(gd.MYOrderNumber+end);
					prices.append(gd.price+end);				
				
				}
				
			}
			js.put("goods_ids", goods_ids.toString());
			js.put("goods_counts", goods_counts.toString());
			js.put("prices", prices.toString());
			// Delivery fields are added only for a non-null address, and each value goes through
			// Util.filter first.
			if(addAddress!=null){
				js.put("send_username", Util.filter(addAddress.contact));
				js.put("send_address", Util.filter(addAddress.address));
				js.put("send_phone", Util.filter(addAddress.phone));
				js.put("send_time", Util.filter(addAddress.time));
				js.put("requirement_remark", Util.filter(addAddress.remark));	
			}				
		} catch (JSONException e) {
			// A JSONException is only printed, so the request is still sent with whatever keys
			// were put before it.
			e.printStackTrace();
		}		
		
		params.put("p", js.toString());		
		execute(params);
	}
	/**
	 * 游客模式下单专用
	 * @param orderGoodArray
	 * @param nick_name
	 * @param password
	 * @param merchant_id
	 * @param addAddress
	 */
	public void createOrderGuest(ArrayList<GOOD> orderGoodArray, String nick_name, String password, int merchant_id, Address addAddress) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("c", "Order");
		params.put("m", "iCreate");
		JSONObject js = new JSONObject();	
		try {
			// Identifies the buyer by nick_name and password instead of a sid, and sends no
			// activity keys.
			js.put("nick_name", nick_name);
			js.put("password", password);
			js.put("merchant_id", merchant_id);
			
			StringBuilder goods_ids=new StringBuilder();
			StringBuilder goods_counts=new StringBuilder();
			StringBuilder prices=new StringBuilder();
			
			String end  =",";
			for(int i=0;i<orderGoodArray.size();i++)
			{	
				GOOD gd=orderGoodArray.get(i);
				
				if(i==orderGoodArray.size()-1)
				{				
					goods_ids.append(gd.goods_id);
					goods_counts.append(gd.MYOrderNumber);
					prices.append(gd.price);
					
				}else
				{
					goods_ids.append(gd.goods_id+end);
					goods_counts.append(gd.MYOrderNumber+end);
					prices.append(gd.price+end);				
				
				}
				
			}
			js.put("goods_ids", goods_ids.toString());
			js.put("goods_counts", goods_counts.toString());
			js.put("prices", prices.toString());
			// Unlike createOrder, the address fields here are sent as given, without Util.filter.
			if(addAddress!=null){
				js.put("send_username", addAddress.contact);
				js.put("send_address", addAddress.address);
				js.put("send_phone", addAddress.phone);
				js.put("send_time", addAddress.time);
				js.put("requirement_remark", addAddress.remark);	
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}				
		params.put("p", js.toString());		
		execute(params);
	}

	public void createOrder(ArrayList<GOOD> orderGoodArray, String sid,
			int merchant_id, Address addAddress) {
		createOrder(orderGoodArray, sid, merchant_id, addAddress, 0, 0f);
	}
}
