/*
 * Holds one gift entry with score, title, description and image URL, all kept as strings. It is
 * filled from a JSON object or read back from a parcel.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Present implements Parcelable {
	public String score;// 积分
	public String title;// 标题
	public String description;// 描述
	public String img_url;// 图片网络地址
	/**
	 * Every value is kept in its text form, so score is never parsed and a JSON null becomes the
	 * string "null".
	 */
	public void initPresent(JSONObject obj)throws JSONException {		
		@SuppressWarnings("rawtypes")
		Iterator objIt = obj.keys();
		while(objIt.hasNext()){
			String key = objIt.next().toString();
			setParam(key, obj.get(key.toString()).toString());
		}
	}
	private void setParam(String key,String value)throws JSONException
	{
    	if(key.equals("score")){
    		this.score = value;
    	}else if(key.equals("title")){
    		this.title = value;
    	}else if(key.equals("description")){
    		this.description = value;
    	}else if(key.equals("img_url")){
    		this.img_url = value;
    	}
	}
	/**
	 * Reads the four strings in the same order that writeToParcel writes them.
	 */
	public static final Parcelable.Creator<Present> CREATOR = new Creator<Present>() {
        public Present createFromParcel(Parcel source) {
        	Present mPresent = new Present();
        	mPresent.score = source.readString();
        	mPresent.title = source.readString();
        	mPresent.description = source.readString();
        	mPresent.img_url = source.readString();
            return mPresent;  
        }
  
        public Present[] newArray(int size) {
            return new Present[size];  
        }
    };
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(score);
    	dest.writeString(title);
    	dest.writeString(description);
    	dest.writeString(img_url);
	}
	

}
