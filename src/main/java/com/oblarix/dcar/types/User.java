/*
 * Holds the user's profile and status fields parsed from a JSON object, and is Serializable rather
 * than Parcelable. setParam fills fields by key and sets isBusiness from audit_merchant. Bad score
 * and order_count text is tolerated, while other numeric keys throw.
 */
package com.oblarix.dcar.types;

import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable{
	/**
	 * 序列化标记值
	 */
	private static final long serialVersionUID = 3363552107165731603L;
	public int status_code;
	public String status_message;
	public String sid;
	public int user_id;
	public String nick_name;//昵称
	public String mobile;//手机号码
	public String big_avatar;//头像url
	public String middle_avatar;//头像url
	public String small_avatar;//头像url
	public int merchant_id;//商家id
	public int audit_merchant;//是否是商家审核接口;0未审核，1已审核,2未提交
	public int score;//积分
	public int order_count;//用户订单总数
	public String merchant_logo;//商家头像
	public int business_status;//商家状态0未提交，1审核中2审核通过，3审核不通过4已持业务停止
	//以下由本地赋值(audit_merchant)
	public boolean isBusiness = false;//app中是否是商家
	public int activity_1_join_count;// 返回0 不能再抽奖 1可以抽奖

	public void initUser(JSONObject obj)throws JSONException {		
		@SuppressWarnings("rawtypes")
		Iterator objIt = obj.keys();
		while(objIt.hasNext()){
			String key = objIt.next().toString();
			setParam(key, obj.get(key.toString()).toString());
		}
	}
	/**
	 * Numeric keys other than score and order_count throw NumberFormatException on non-numeric
	 * text, and unknown keys are ignored.
	 */
	private void setParam(String key,String value)throws JSONException {	
		
		if(key.equals("status_code")){
			this.status_code =Integer.parseInt(value);
		}else if(key.equals("status_message")){
			this.status_message = value;
		}else if(key.equals("sid")){
			this.sid = value;
		}else if(key.equals("user_id")){
			this.user_id = Integer.parseInt(value);
		}else if(key.equals("nick_name")){
			this.nick_name = value;
		}else if(key.equals("mobile")){
			this.mobile= value;	
		}else if(key.equals("big_avatar")){
			this.big_avatar= value;			
		}else if(key.equals("middle_avatar")){
			this.middle_avatar= value;			
		}else if(key.equals("small_avatar")){
			this.small_avatar= value;			
		}else if(key.equals("merchant_id")){
			this.merchant_id = Integer.parseInt(value);
		}else if(key.equals("audit_merchant")){
			this.audit_merchant = Integer.parseInt(value);
			// isBusiness is true only for audit_merchant 1, and 0, 2 or any other value gives
			// false. It changes only when this key arrives.
			this.isBusiness = this.audit_merchant == 1?true:false;
		}else if(key.equals("score")){
			// A non-numeric score is ignored, and the previous value stays, which is 0 for a new
			// object.
			try
			{
				this.score = Integer.parseInt(value);
			}catch(NumberFormatException e)
			{ } 
		}else if(key.equals("order_count")){
			// Same tolerance as score: bad text leaves order_count unchanged.
			try
			{ 
				this.order_count = Integer.parseInt(value);
			}catch(NumberFormatException e)
			{ }
			
		}else if(key.equals("merchant_logo")){
			this.merchant_logo = value;			
		}else if(key.equals("business_status")){
			this.business_status = Integer.parseInt(value);
		}
		else if(key.equals("activity_1_join_count")){
			this.activity_1_join_count = Integer.parseInt(value);
		}

		
	}

}
