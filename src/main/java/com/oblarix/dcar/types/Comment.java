/*
 * Represents a review record read from a JSON object and passed between components as a
 * Parcelable. initComment sends each key to setParam, which parses the seven integer fields and
 * keeps the text fields as they are. It also turns create_time from seconds into a formatted local
 * time string. The parcel carries that formatted string and not the original seconds, so a
 * restored Comment cannot be reformatted from it.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.oblarix.dcar.util.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {
	public int comment_id, app_id, id_in_app, grade, grade_2, grade_3, create_user_id;
	public String big_avatar, content, middle_avatar, small_avatar, merchant_name, username, create_time;
	
	public void initComment(JSONObject obj) throws JSONException {
		for (Iterator<?> objIt = obj.keys(); objIt.hasNext();) {
			String key = objIt.next().toString();
			String value = obj.get(key.toString()).toString();
			setParam(key, value);
		}
	}
	
	/**
	 * When Constants.DEBUG is on, every key and value is logged at error level with an empty tag,
	 * including keys that match no branch.
	 */
	private void setParam(String key, String value) throws JSONException {
		if (Constants.DEBUG) Log.e("", "key:"+key+" value:"+value);
		// Integer fields throw NumberFormatException on decimals and on JSON null, whose string
		// form is "null".
		if (key.equals("comment_id")) {
			comment_id = Integer.parseInt(value);
		} else if (key.equals("app_id")) {
			app_id = Integer.parseInt(value);
		} else if (key.equals("grade")) {
			grade = Integer.parseInt(value);
		} else if (key.equals("grade_2")) {
			grade_2 = Integer.parseInt(value);
		} else if (key.equals("grade_3")) {
			grade_3 = Integer.parseInt(value);
		} else if (key.equals("create_user_id")) {
			create_user_id = Integer.parseInt(value);
		} else if (key.equals("id_in_app")) {
			id_in_app = Integer.parseInt(value);
		} else if (key.equals("content")) {
			content = value;
		} else if (key.equals("big_avatar")) {
			big_avatar = value;
		} else if (key.equals("middle_avatar")) {
			middle_avatar = value;
		} else if (key.equals("small_avatar")) {
			small_avatar = value;
		} else if (key.equals("merchant_name")) {
			merchant_name = value;
		} else if (key.equals("username")) {
			username = value;
		} else if (key.equals("create_time")) {
			// value is a Unix timestamp in seconds
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			// Seconds are scaled to milliseconds, so "90" becomes 90000 ms. The result is
			// formatted in the device's default time zone, and a non-numeric value throws
			// NumberFormatException.
			date.setTime(Long.parseLong(value)*1000);
			create_time = formatter.format(date);
		}
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes seven ints and then seven strings. Parcel keeps no field names, so createFromParcel
	 * must read them in exactly this order.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(comment_id);
		dest.writeInt(app_id);
		dest.writeInt(id_in_app);
		dest.writeInt(grade);
		dest.writeInt(grade_2);
		dest.writeInt(grade_3);
		dest.writeInt(create_user_id);
		dest.writeString(content);
		dest.writeString(big_avatar);
		dest.writeString(middle_avatar);
		dest.writeString(small_avatar);
		dest.writeString(merchant_name);
		dest.writeString(username);
		dest.writeString(create_time);
	}
	
	public static final Parcelable.Creator<Comment> CREATOR
	= new Creator<Comment>() {

		public Comment createFromParcel(Parcel source) {
			Comment c = new Comment();
			c.comment_id = source.readInt();
			c.app_id = source.readInt();
			c.id_in_app = source.readInt();
			c.grade = source.readInt();
			c.grade_2 = source.readInt();
			c.grade_3 = source.readInt();
			c.create_user_id = source.readInt();
			c.content = source.readString();
			c.big_avatar = source.readString();
			c.middle_avatar = source.readString();
			c.small_avatar = source.readString();
			c.merchant_name = source.readString();
			c.username = source.readString();
			c.create_time = source.readString();
			return c;
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}		
	};

}
