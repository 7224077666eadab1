/*
 * Holds one goods category with its goods, parsed from JSON, rebuilt from a parcel and turned back
 * into JSON. Only the raw goods_list text crosses a parcel, and CREATOR re-parses that text into
 * goodarry. toJSONObject instead serialises goodarry, so it reflects items changed in memory,
 * while a parcel carries only the last goods_list text.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantGoodList implements Parcelable{
	public int goods_type_id;
	public int type;
	public String goods_type_name;
	private String goods_list;
	/**
	 * Starts as an empty list, so it is non-null unless a parcelled goods_list fails to parse.
	 */
	public ArrayList<GOOD> goodarry  = new ArrayList<GOOD>();

	public void initMerchantGoodList(JSONObject obj)throws JSONException {		
		@SuppressWarnings("rawtypes")
		Iterator objIt = obj.keys();
		while(objIt.hasNext()){
			String key = objIt.next().toString();			
			setParam(key, obj.get(key.toString()).toString());			
		}
	}
	
	
	/**
	 * 返回整个类对象的JSONObject
	 * @return
	 * @throws JSONException
	 */
	public JSONObject toJSONObject() throws JSONException
	{
		// goods_list is always emitted as an array, which is empty when goodarry is null or has no
		// items.
		JSONObject js = new JSONObject();
		js.put("goods_type_id", goods_type_id);
		js.put("type", type);
		js.put("goods_type_name", goods_type_name);
		JSONArray jarray = new JSONArray();
		if(goodarry != null && goodarry.size() > 0)
		{
			for(int i = 0; i < goodarry.size(); i++ )
				jarray.put(goodarry.get(i).toJSONObject());
		}

		js.put("goods_list",jarray);
		return js;
	}
	
	
	
	
	
	private void setParam(String key,String value)throws JSONException {
		if(key.equals("goods_type_id")){
			this.goods_type_id = Integer.parseInt(value);
		}else if(key.equals("type")){
			this.type = Integer.parseInt(value);
		}else if(key.equals("goods_type_name")){
			this.goods_type_name = value;
		}else if(key.equals("goods_list")){
			this.goods_list = value;
			// Reusing the list means a repeated goods_list key replaces the goods instead of
			// appending to them.
			if(goodarry != null)goodarry.clear();
			else 
				goodarry = new ArrayList<GOOD>();		
			// An empty or "null" goods_list value throws JSONException here, and each element must
			// be a JSON object for the cast.
			JSONArray jsonArray = new JSONArray(goods_list);
			GOOD good;
			for(int i=0;i<jsonArray.length();i++){
				good = new GOOD();
				good.initGOOD((JSONObject)jsonArray.get(i));		
				goodarry.add(good);
			}
		}
	}
	public static final Parcelable.Creator<MerchantGoodList> CREATOR = new Creator<MerchantGoodList>() {
        public MerchantGoodList createFromParcel(Parcel source) {
        	MerchantGoodList mMerchantGoodList = new MerchantGoodList();
        	mMerchantGoodList.goods_type_id = source.readInt();
	        mMerchantGoodList.type = source.readInt();
	        mMerchantGoodList.goods_type_name = source.readString();
	        mMerchantGoodList.goods_list = source.readString();	
	        
	        // With a null or empty goods_list, the method returns the fresh empty goodarry from
	        // the field initializer.
	        if(mMerchantGoodList.goods_list != null && mMerchantGoodList.goods_list.length() > 0){	        	
			if(mMerchantGoodList.goodarry != null)mMerchantGoodList.goodarry.clear();
			else 
				mMerchantGoodList.goodarry = new ArrayList<GOOD>();
			try {
				JSONArray jsonArray = new JSONArray(mMerchantGoodList.goods_list);
				GOOD mGood;
				for(int i=0;i<jsonArray.length();i++){

					mGood = new GOOD();
					mGood.initGOOD((JSONObject)jsonArray.get(i));
					mMerchantGoodList.goodarry.add(mGood);
				}
				return mMerchantGoodList;
			} catch (JSONException e) {
				// A parse failure sets goodarry to null, so code using a parcelled copy must allow
				// for a null list.
				mMerchantGoodList.goodarry = null;
				e.printStackTrace();
			}
        	}
			return mMerchantGoodList;  
	       
        }
  
        public MerchantGoodList[] newArray(int size) {
            return new MerchantGoodList[size];  
        }
    };
    
	public int describeContents() {		
		return 0;
	}

	/**
	 * goodarry is not written; the receiver rebuilds it from goods_list.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(goods_type_id);
		dest.writeInt(type);
    	dest.writeString(goods_type_name);
    	dest.writeString(goods_list);
	}
}
