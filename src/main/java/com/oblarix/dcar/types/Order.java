/*
 * Holds one order read from JSON or a parcel, with helpers that turn its status into a label and a
 * drawable. initOrder passes each key's text to setParam, which parses numbers and formats
 * epoch-second timestamps as local-time strings. For the cart key, setParam builds mCart from the
 * cart JSON through initCart. The parcel carries the cart text and the already formatted time
 * strings, and CREATOR calls initCart again so mCart exists on the receiving side. The four time
 * fields start as empty strings, so a key missing from the JSON leaves them empty, not null.
 */
package com.oblarix.dcar.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblarix.dcar.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Parcelable {
	public int order_id;// 订单id
	public int cart_id;// 购物车id
	public String send_phone;// 送货手机号码
	public String send_username;// 送货联系人姓名
	public String reserve_phone;// 预留号码
	public String requirement_remark;// 送货要求
	public String send_time;// 送货时间
	public String send_address;// 送货地址
	public int status;// 订单状态
	public String cart;// 购物车内容String
	public String create_time = "";
	public String confirm_time = "";
	public String ps_time = "";
	public String receipt_time = "";

	// 本地内容
	public Cart mCart;

	public void initOrder(JSONObject obj) throws JSONException {
		@SuppressWarnings("rawtypes")
		Iterator objIt = obj.keys();
		while (objIt.hasNext()) {
			String key = objIt.next().toString();
			setParam(key, obj.get(key.toString()).toString());
		}
	}
	
	/**
	 * Maps status 1 to 6 to a fixed label; any other value, including the default 0, gives an
	 * empty string.
	 */
	public String getStatus(){
		String str = "";
		switch(status){
		case 1:str = "等待确认";break;
		case 2:str = "等待配送";break;
		case 3:str = "等待收货";break;
		case 4:str = "等待评价";break;
		case 5:str = "已完成";break;
		case 6:str = "已被取消";break;
		}
		return str;
	}
	
	/**
	 * Starts from the status-1 drawable, so statuses outside 1 to 6 show that image; statuses 2
	 * and 3 share one drawable.
	 */
	public int getStatusImage(){
		int src = R.drawable.wddd_dengdaiqueren;
		switch(status){
		case 1:src = R.drawable.wddd_dengdaiqueren;break;
		case 2:src = R.drawable.wddd_dengdaishouhuo;break;
		case 3:src = R.drawable.wddd_dengdaishouhuo;break;
		case 4:src = R.drawable.wddd_dengdaipingjia;break;
		case 5:src = R.drawable.wddd_dingdanwancheng;break;
		case 6:src = R.drawable.wddd_yibeiquxiaodingdan;break;
		}
		return src;
	}
	
	/**
	 * Keys not listed are ignored, and the numeric keys throw NumberFormatException on non-numeric
	 * text.
	 */
	private void setParam(String key, String value) throws JSONException {
		if (key.equals("order_id")) {
			this.order_id = Integer.parseInt(value);
		} else if (key.equals("cart_id")) {
			this.cart_id = Integer.parseInt(value);
		} else if (key.equals("send_phone")) {
			this.send_phone = value;
		} else if (key.equals("send_username")) {
			this.send_username = value;
		} else if (key.equals("reserve_phone")) {
			this.reserve_phone = value;
		} else if (key.equals("requirement_remark")) {
			this.requirement_remark = value;
		} else if (key.equals("send_time")) {
			this.send_time = value;
		} else if (key.equals("send_address")) {
			this.send_address = value;
		} else if (key.equals("status")) {
			this.status = Integer.parseInt(value);
		} else if (key.equals("cart")) {
			// The raw cart text is kept so that it can be parcelled, and mCart is rebuilt from it
			// at once.
			this.cart = value;

			initCart(this.cart);

		} else if (key.equals("create_time")) {
			// The value is seconds since the epoch, and multiplying by 1000 gives the milliseconds
			// Date expects; for example, "60" becomes 60000 ms. The pattern uses the device's
			// default time zone and locale.
			DateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			date.setTime(Long.parseLong(value) * 1000);
			this.create_time = format.format(date);
		} else if (key.equals("confirm_time")) {
			DateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			date.setTime(Long.parseLong(value) * 1000);
			this.confirm_time = format.format(date);
		} else if (key.equals("start_send_time")) {
			DateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			date.setTime(Long.parseLong(value) * 1000);
			this.ps_time = format.format(date);
		} else if (key.equals("receipt_time")) {
			DateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			date.setTime(Long.parseLong(value) * 1000);
			this.receipt_time = format.format(date);
		}
	}

	/**
	 * 通过购物车的json文件初始化购物车类
	 * 
	 * @param cart
	 * @throws JSONException
	 */
	public void initCart(String cart) throws JSONException {
		// The old cart is dropped first, so null or empty text leaves mCart null rather than
		// stale. mCart is assigned before the JSON is parsed, so text that is not a JSON object
		// throws and leaves a new, uninitialised Cart.
		if (mCart != null)
			this.mCart = null;
		if (cart != null && cart.length() != 0) {
			this.mCart = new Cart();
			this.mCart.initCart(new JSONObject(cart));
		}
	}

	/**
	 * Reads must match writeToParcel field for field. mCart is never written and comes only from
	 * the cart text.
	 */
	public static final Parcelable.Creator<Order> CREATOR = new Creator<Order>() {
		public Order createFromParcel(Parcel source) {
			Order mOrder = new Order();
			mOrder.order_id = source.readInt();
			mOrder.cart_id = source.readInt();
			mOrder.send_phone = source.readString();
			mOrder.send_username = source.readString();
			mOrder.reserve_phone = source.readString();
			mOrder.requirement_remark = source.readString();
			mOrder.send_time = source.readString();
			mOrder.send_address = source.readString();
			mOrder.status = source.readInt();
			mOrder.cart = source.readString();
			mOrder.create_time = source.readString();
			mOrder.confirm_time = source.readString();
			mOrder.ps_time = source.readString();
			mOrder.receipt_time = source.readString();
			// A malformed cart text is logged and not rethrown, so the order still arrives with
			// its other fields.
			try {
				mOrder.initCart(mOrder.cart);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return mOrder;
		}

		public Order[] newArray(int size) {
			return new Order[size];
		}
	};

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(order_id);
		dest.writeInt(cart_id);
		dest.writeString(send_phone);
		dest.writeString(send_username);
		dest.writeString(reserve_phone);
		dest.writeString(requirement_remark);
		dest.writeString(send_time);
		dest.writeString(send_address);
		dest.writeInt(status);
		dest.writeString(cart);
		dest.writeString(create_time);
		dest.writeString(confirm_time);
		dest.writeString(ps_time);
		dest.writeString(receipt_time);
	}

}
