/*
 * Holds one merchant record that is filled from a JSON object and passed between Android
 * components as a Parcelable. initMerchant walks every key of the object and hands the value's
 * text form to setParam. setParam converts that text to the matching field's type and ignores keys
 * it does not know. The img_list text is also parsed into imgList of Img objects, both when read
 * from JSON and when rebuilt from a parcel. writeToParcel and CREATOR must handle the same fields
 * in the same order, and only the img_list text is parcelled, not imgList itself.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Merchant implements Parcelable {
	public int merchant_id;  	// 商家id
	public String merchant_name;// 商家名称
	public int merchant_type_id; // 商家类型id
	public String description;//商家的描述
	public double latitude;//商家的纬度坐标
	public double longitude;//商家的经度坐标
	public String mobile; 	// 商家移动电话
	public String phone;//商家的固定电话
	public int start_send_price; // 商家的起送价格
	public String personal_price; // 人均价格
	public String address;
	public String send_limit_distance;//送货距离的限制
	public String start_time;//商家营业开始时间
	public String end_time;//商家营业结束时间
	public String img_logo;//商家的头像
	public String distance;//商家距离坐标点的距离
	public String send_time;//商家的送货时间
	public int recommend_level;// 商家的首页推荐
	public int recommend_level_2;// 商家的同一分类下的列表推荐
	public int recommend_level_3;// 商家的搜索推荐
	public int business_status;// 商家的营业状态
	public String goods_type_list;// 商家的产品分类集合
	public int order_count;//当前商家的订单总数
	public String employee_count;//商家的员工的数量的范围
	public String img_list;//商家图片列表
	
	/**
	 * Parsed form of img_list. It stays null until an img_list key or a non-empty parcelled
	 * img_list has been seen.
	 */
	public ArrayList<Img> imgList;
	
	public int activity_id;
	public String activity_info;
	public float activity_sub_money;

	/**
	 * Nested arrays and objects reach setParam as their JSON text through toString, and a JSON
	 * null arrives as the text "null". A JSONException from a nested parse stops the loop, leaving
	 * fields set by earlier keys in place.
	 */
	public void initMerchant(JSONObject obj)throws JSONException {		
		@SuppressWarnings("rawtypes")
		Iterator objIt = obj.keys();
		while(objIt.hasNext()){
			String key = objIt.next().toString();
			setParam(key, obj.get(key.toString()).toString());
		}
	}
	
	/**
	 * Numeric fields are parsed from text, so a non-numeric value throws NumberFormatException,
	 * which is unchecked and escapes even though only JSONException is declared. Keys are matched
	 * exactly and case-sensitively, and each call overwrites one field, so a repeated key keeps
	 * its last value.
	 */
	private void setParam(String key,String value)throws JSONException {
		if(key.equals("merchant_id")){
			this.merchant_id = Integer.parseInt(value);
		}else if(key.equals("merchant_name")){
			this.merchant_name = value;
		}else if(key.equals("merchant_type_id")){
			this.merchant_type_id = Integer.parseInt(value);
		}else if(key.equals("description")){
			this.description = value;
		}else if(key.equals("latitude")){
			this.latitude = Double.parseDouble(value);
		}else if(key.equals("longitude")){
			this.longitude = Double.parseDouble(value);
		}else if(key.equals("mobile")){
			this.mobile = value;
		}else if(key.equals("phone")){
			this.phone = value;
		}else if(key.equals("start_send_price")){
			// The text is parsed as a float and then truncated toward zero, so "12.5" gives 12 and
			// "-0.9" gives 0.
			this.start_send_price = (int) Float.parseFloat(value);
		}else if(key.equals("personal_price")){
			this.personal_price = value;
		}else if(key.equals("address")){
			this.address = value;
		}else if(key.equals("send_limit_distance")){
			this.send_limit_distance = value;
		}else if(key.equals("start_time")){
			this.start_time = value;
		}else if(key.equals("end_time")){
			this.end_time = value;
		}else if(key.equals("img_logo")){			
			img_logo = value;
		}else if(key.equals("distance")){
			this.distance = value;
		}else if(key.equals("send_time")){
			this.send_time = value;
		}else if(key.equals("recommend_level")){
			this.recommend_level = Integer.parseInt(value);
		}else if(key.equals("recommend_level_2")){
			this.recommend_level_2 = Integer.parseInt(value);
		}else if(key.equals("recommend_level_3")){
			this.recommend_level_3 = Integer.parseInt(value);
		}else if(key.equals("business_status")){
			this.business_status = Integer.parseInt(value);
		}else if(key.equals("goods_type_list"))
		{
			this.goods_type_list = value;
		}else if(key.equals("order_count")){
			this.order_count = Integer.parseInt(value);			
		}else if(key.equals("employee_count")){
			this.employee_count = value;			
		}else if(key.equals("img_list")){
			this.img_list = value;
			// The existing list is reused, so a second img_list key replaces the images rather
			// than appending to them; a new list is made only on first use.
			if(imgList != null)imgList.clear();
			else 
				imgList = new ArrayList<Img>();		
			// There is no empty check on this path, so an empty string or "null" value throws
			// JSONException from the JSONArray constructor. Each element must be a JSON object, or
			// the cast throws ClassCastException.
			JSONArray jsonArray = new JSONArray(img_list);
			Img img;
			for(int i=0;i<jsonArray.length();i++){
				img = new Img();
				img.initImg((JSONObject)jsonArray.get(i));
				imgList.add(img);
			}						
		}else if(key.equals("activity_id")){
			this.activity_id = Integer.parseInt(value);
		}else if(key.equals("activity_info")){
			this.activity_info = value;
		}else if(key.equals("activity_sub_money")){
			this.activity_sub_money = Float.parseFloat(value);
		}
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, since the parcel carries no
	 * names; any new field must go at the same position on both sides.
	 */
	public static final Parcelable.Creator<Merchant> CREATOR = new Creator<Merchant>() {
        public Merchant createFromParcel(Parcel source) {
        	Merchant mMerchant = new Merchant();
        	mMerchant.merchant_id = source.readInt();
        	mMerchant.merchant_name = source.readString();
        	mMerchant.merchant_type_id = source.readInt();
        	mMerchant.description = source.readString();
        	mMerchant.latitude = source.readDouble();
        	mMerchant.longitude = source.readDouble();
        	mMerchant.mobile = source.readString();
        	mMerchant.phone = source.readString();
        	mMerchant.start_send_price = source.readInt();
        	mMerchant.personal_price = source.readString();
        	mMerchant.address = source.readString();
        	mMerchant.send_limit_distance = source.readString();
        	mMerchant.start_time = source.readString();
        	mMerchant.end_time = source.readString();
        	mMerchant.img_logo = source.readString();
        	mMerchant.distance = source.readString();
        	mMerchant.send_time = source.readString();
        	mMerchant.recommend_level = source.readInt();
        	mMerchant.recommend_level_2 = source.readInt();
        	mMerchant.recommend_level_3 = source.readInt();
        	mMerchant.business_status = source.readInt();
        	mMerchant.goods_type_list = source.readString();
        	mMerchant.order_count = source.readInt();
        	mMerchant.employee_count =source.readString();
        	mMerchant.img_list = source.readString();
        	// The imgList rebuild sits between reading img_list and activity_id but reads nothing
        	// from the parcel, so the remaining reads stay aligned. A null or empty img_list
        	// leaves imgList null.
        	if(mMerchant.img_list != null && mMerchant.img_list.length() > 0){
        		if(mMerchant.imgList != null)mMerchant.imgList.clear();
    			else 
    				mMerchant.imgList = new ArrayList<Img>();		
    			try {
    				JSONArray jsonArray = new JSONArray(mMerchant.img_list);
    				Img img;
    				for(int i=0;i<jsonArray.length();i++){
    					img = new Img();
    					img.initImg((JSONObject)jsonArray.get(i));
    					mMerchant.imgList.add(img);
    				}
    				
    			} catch (JSONException e) {
    				// A malformed img_list is logged and swallowed so the rest of the parcel is
    				// still read; imgList keeps any images parsed before the failure.
    				e.printStackTrace();
    			}        				
    		}
        	mMerchant.activity_id = source.readInt();
        	mMerchant.activity_info = source.readString();
        	mMerchant.activity_sub_money = source.readFloat();
            return mMerchant;  
        }
  
        public Merchant[] newArray(int size) {
            return new Merchant[size];  
        }
    };

	public int describeContents() {		
		return 0;
	}

	/**
	 * Writes only primitive and string fields; the reader rebuilds imgList from img_list.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(merchant_id);
    	dest.writeString(merchant_name);
    	dest.writeInt(merchant_type_id);
    	dest.writeString(description);
    	dest.writeDouble(latitude);
    	dest.writeDouble(longitude);
    	dest.writeString(mobile);
    	dest.writeString(phone);
    	dest.writeInt(start_send_price);
    	dest.writeString(personal_price);
    	dest.writeString(address);
    	dest.writeString(send_limit_distance);
    	dest.writeString(start_time);
    	dest.writeString(end_time);
    	dest.writeString(img_logo);
    	dest.writeString(distance);
    	dest.writeString(send_time);
    	dest.writeInt(recommend_level);
    	dest.writeInt(recommend_level_2);
    	dest.writeInt(recommend_level_3);
    	dest.writeInt(business_status);
    	dest.writeString(goods_type_list);
    	dest.writeInt(order_count);    	
    	dest.writeString(employee_count);
    	dest.writeString(img_list);
    	dest.writeInt(activity_id);
    	dest.writeString(activity_info);    	
    	dest.writeFloat(activity_sub_money);
	}
}
