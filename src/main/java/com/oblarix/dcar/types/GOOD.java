/*
 * Represents one goods item parsed from a JSON object, plus MYOrderNumber and isOpenItem, which
 * setParam never sets. setParam converts the numeric fields and, for img_list, parses the text as
 * a JSON array and takes the first element's img_path as goodsImage. toJSONObject writes the
 * parsed fields back. The Parcelable pair also carries MYOrderNumber but leaves out isOpenItem.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GOOD implements Parcelable {
	public int goods_id, goods_type_id, self_goods_type_id, sell_count, sell_count_true, MYOrderNumber;
	public boolean isOpenItem;
	public String goods_name, merchant_name, goodsImage;
	private String img_list;
	public float price;

	/**
	 * MYOrderNumber starts at 0 and isOpenItem at false. createFromParcel builds through this
	 * constructor, so isOpenItem is false after unparcelling.
	 */
	public GOOD() {
		MYOrderNumber = 0;
		isOpenItem = false;
	}
	public void initGOOD(JSONObject obj) throws JSONException {
		for (Iterator<?> objIt = obj.keys(); objIt.hasNext();) {
			String key = objIt.next().toString();
			String value = obj.get(key.toString()).toString();
			setParam(key, value);
		}
	}
	
	/**
	 * img_list goes out as the raw text it was read in, not as a nested array, and MYOrderNumber
	 * and goodsImage are left out.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject js = new JSONObject();
		js.put("goods_id", goods_id);
		js.put("goods_name", goods_name);
		js.put("goods_type_id", goods_type_id);
		js.put("self_goods_type_id", self_goods_type_id);
		js.put("price", price);
		js.put("sell_count", sell_count);
		js.put("sell_count_true", sell_count_true);
		js.put("merchant_name", merchant_name);
		js.put("img_list", img_list);
		return js;
	}
	
	private void setParam(String key, String value) throws JSONException {		
		if (key.equals("goods_id")) {
			goods_id = Integer.parseInt(value);
		} else if (key.equals("goods_name")) {
			goods_name = value;
		} else if (key.equals("goods_type_id")) {
			goods_type_id = Integer.parseInt(value);
		} else if (key.equals("self_goods_type_id")) {
			self_goods_type_id = Integer.parseInt(value);
		} else if (key.equals("price")) {
			price = Float.parseFloat(value);
		} else if (key.equals("sell_count")) {
			sell_count = Integer.parseInt(value);
		} else if (key.equals("sell_count_true")) {
			sell_count_true = Integer.parseInt(value);
		} else if (key.equals("merchant_name")) {
			merchant_name = value;
		} else if (key.equals("img_list")) {
			img_list = value;
			// img_list must be JSON array text whose first element is an object with img_path, or
			// a JSONException reaches initGOOD's caller. An empty array leaves goodsImage
			// unchanged.
			JSONArray jsonArray = new JSONArray(img_list);
			if (jsonArray != null && jsonArray.length() > 0) {
				goodsImage = ((JSONObject)jsonArray.get(0)).getString("img_path");
			}
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(goods_id);
		dest.writeString(goods_name);
		dest.writeInt(goods_type_id);
		dest.writeInt(self_goods_type_id);
		dest.writeFloat(price);
		dest.writeInt(sell_count);
		dest.writeInt(sell_count_true);
		dest.writeString(merchant_name);
		dest.writeInt(MYOrderNumber);
		dest.writeString(img_list);
	}
	
	public static final Parcelable.Creator<GOOD> CREATOR
	= new Creator<GOOD>() {

		public GOOD createFromParcel(Parcel source) {
			GOOD g = new GOOD();
			g.goods_id = source.readInt();
			g.goods_name = source.readString();
			g.goods_type_id = source.readInt();
			g.self_goods_type_id = source.readInt();
			g.price = source.readFloat();
			g.sell_count = source.readInt();
			g.sell_count_true = source.readInt();
			g.merchant_name = source.readString();
			g.MYOrderNumber = source.readInt();
			g.img_list = source.readString();
			// Unlike setParam, this skips null or empty text and only prints a parse error, so the
			// item is still returned, just without goodsImage.
			if (g.img_list != null && g.img_list.length() > 0) {
				try {
					JSONArray jsonArray = new JSONArray(g.img_list);
					if (jsonArray != null && jsonArray.length() > 0) {
						g.goodsImage = ((JSONObject)jsonArray.get(0)).getString("img_path");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return g;
		}

		public GOOD[] newArray(int size) {
			return new GOOD[size];
		}		
	};

}
