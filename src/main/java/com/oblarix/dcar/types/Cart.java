/*
 * Models a merchant's cart built from a JSON object whose cart_goods_list text is expanded into
 * OrderGood items. initCart sends each key to setParam, which parses the numeric fields and hands
 * the goods text to initOrderGoodList. Parcelling carries only the scalar fields and the raw goods
 * text, and createFromParcel rebuilds orderGoodList from that text, so the list itself is never
 * written to the parcel.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cart implements Parcelable {

	public String merchant_name, merchant_phone, cart_goods_list;
    public int merchant_id, cart_id;
    public float total_price;
    public ArrayList<OrderGood> orderGoodList;
    
	public void initCart(JSONObject obj) throws JSONException {
		for (Iterator<?> objIt = obj.keys(); objIt.hasNext();) {
			String key = objIt.next().toString();
			String value = obj.get(key.toString()).toString();
			setParam(key, value);
		}
	}
	
	/**
	 * Integer.parseInt and Float.parseFloat throw NumberFormatException on text such as "12.5" for
	 * an id, or "null"; keys not listed here are skipped.
	 */
	private void setParam(String key, String value) throws JSONException {		
		if (key.equals("merchant_id")) {
			merchant_id = Integer.parseInt(value);
		} else if (key.equals("merchant_name")) {
			merchant_name = value;
		} else if (key.equals("cart_id")) {
			cart_id = Integer.parseInt(value);
		} else if (key.equals("cart_goods_list")) {
			cart_goods_list = value;
			initOrderGoodList(cart_goods_list);
		} else if (key.equals("total_price")) {
			total_price = Float.parseFloat(value);
		} else if (key.equals("merchant_phone")) {
			merchant_phone = value;
		}
	}
	
	/**
	 * Null or empty text leaves orderGoodList as it was. Otherwise an existing list is cleared and
	 * refilled in array order, so calling this twice does not duplicate items. A JSONException
	 * from an element partway through leaves the list holding only the items before it.
	 */
	public void initOrderGoodList(String cart_goods_list) throws JSONException {
		if (cart_goods_list != null && cart_goods_list.length() > 0) {
			JSONArray array = new JSONArray(cart_goods_list);
			if (orderGoodList == null) {
				orderGoodList = new ArrayList<OrderGood>();
			} else {
				orderGoodList.clear();
			}
			for (int i = 0; i < array.length(); i++) {
				OrderGood ordergood = new OrderGood();
				ordergood.initOrderGood(array.getJSONObject(i));
				orderGoodList.add(ordergood);
			}
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(merchant_id);
		dest.writeString(merchant_name);
		dest.writeString(merchant_phone);
		dest.writeInt(cart_id);
		dest.writeFloat(total_price);
		dest.writeString(cart_goods_list);
	}
	
	public static final Parcelable.Creator<Cart> CREATOR
	= new Creator<Cart>() {

		public Cart createFromParcel(Parcel source) {
			Cart c = new Cart();
			c.merchant_id = source.readInt();
			c.merchant_name = source.readString();
			c.merchant_phone = source.readString();
			c.cart_id = source.readInt();
			c.total_price = source.readFloat();
			c.cart_goods_list = source.readString();
			// Malformed goods text is only printed here, and the cart is still returned with
			// orderGoodList unset or partly filled.
			try {
				c.initOrderGoodList(c.cart_goods_list);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return c;
		}

		public Cart[] newArray(int size) {
			return new Cart[size];
		}		
	};
}
