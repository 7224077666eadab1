/*
 * Fills the confirmation screen from intent extras with one row for each ordered unit of every
 * dish, an optional discount row, the totals and the delivery details. onOk chooses the identity
 * to order under: the logged-in user's sid, a stored guest sid, or a guest account built from
 * device and install data. It then sends the request through CreateOrderAccesser. update handles
 * the reply, and on status 1 it stores a returned guest sid, counts the discount use, bumps the
 * daily order counter, starts the background service for the sid and finishes.
 */
package com.oblarix.dcar;

import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.oblarix.dcar.accesser.CreateOrderAccesser;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.service.ServiceManager;
import com.oblarix.dcar.types.Address;
import com.oblarix.dcar.types.GOOD;
import com.oblarix.dcar.types.Merchant;
import com.oblarix.dcar.util.Constants;
import com.oblarix.dcar.util.Util;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the ordered dishes, the total and the delivery details, then submits the order. On success
 * it returns result ORDER_RESULT_CODE_OK to the caller.
 */
public class DCarOrderConfirmActivity extends BaseActivity implements Observer{
	/**
	 * Replaced by the intent's list in onCreate; a missing list ends the activity at once.
	 */
	private ArrayList<GOOD> orderGoodArray = new ArrayList<GOOD>();

	private Merchant mMerchant;

	private Address addAddress;

	private LinearLayout orderlist;
	
	private LinearLayout orderinfo;

	private CreateOrderAccesser mCreateOrderAccesser;
	private boolean isGuest;
	/**
	 * The sid the order is placed under; onOk sets it, and update replaces it with the sid
	 * returned for a new guest.
	 */
	String usesid = "-1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mMerchant = getIntent().getParcelableExtra("mMerchant");
		this.addAddress = getIntent().getParcelableExtra("addAddress");
		this.orderGoodArray = getIntent().getParcelableArrayListExtra("orderGoodArray");
		// Without a goods list there is nothing to confirm, so the activity closes before any
		// layout is set.
		if (this.orderGoodArray == null) {
			finish();
			return;
		}
		setContentView(R.layout.dcar_order_confirm);

		orderlist = (LinearLayout) findViewById(R.id.orderlist);
		orderinfo = (LinearLayout) findViewById(R.id.orderinfo);
		
		initOrderList();
		
		initOrderinfo();
		
		mCreateOrderAccesser = new CreateOrderAccesser();
		mCreateOrderAccesser.addObserver(this);
	}
	
	//总共的分享数量 
	private int share;
	
	//总共的价格
	private float count;
	
	private void initOrderinfo(){
		if (addAddress!= null) {
			// Each detail row is 40dp tall and is added only when its field has text, except the
			// address, which always gets a row.
			LinearLayout.LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT, (int) Util.getDimension(
							DCarOrderConfirmActivity.this,
							TypedValue.COMPLEX_UNIT_DIP, 40f));
			
			if (addAddress.contact != null && addAddress.contact.length() > 0) {
				TextView info = new TextView(this);
				info.setTextAppearance(this, R.style.grey_lv3_5);
				info.setText(Html.fromHtml(getString(R.string.order_info_1,addAddress.contact)));
				orderinfo.addView(info,params);
			}
			
			if (addAddress.address != null && addAddress.address.length() > 0) {
				TextView info = new TextView(this);
				info.setTextAppearance(this, R.style.grey_lv3_5);
				info.setText(Html.fromHtml(getString(R.string.order_info_2,addAddress.address)));
				orderinfo.addView(info,params);
			}else {
				TextView info = new TextView(this);
				info.setTextAppearance(this, R.style.grey_lv3_5);
				info.setText(Html.fromHtml(getString(R.string.order_info_2,"自取")));
				orderinfo.addView(info,params);
			}
			
			if (addAddress.phone != null && addAddress.phone.length() > 0) {
				TextView info = new TextView(this);
				info.setTextAppearance(this, R.style.grey_lv3_5);
				info.setText(Html.fromHtml(getString(R.string.order_info_3,addAddress.phone)));
				orderinfo.addView(info,params);
			}
			
			if (addAddress.time != null && addAddress.time.length() > 0) {
				TextView info = new TextView(this);
				info.setTextAppearance(this, R.style.grey_lv3_5);
				info.setText(Html.fromHtml(getString(R.string.order_info_4,addAddress.time)));
				orderinfo.addView(info,params);
			}
			
			if (addAddress.remark != null && addAddress.remark.length() > 0) {
				TextView info = new TextView(this);
				info.setTextAppearance(this, R.style.grey_lv3_5);
				info.setText(Html.fromHtml(getString(R.string.order_info_5,addAddress.remark)));
				orderinfo.addView(info,params);
			}
		}
	}
	
	
	private void initOrderList(){
		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, (int) Util.getDimension(
						DCarOrderConfirmActivity.this,
						TypedValue.COMPLEX_UNIT_DIP, 40f));
		// Each dish adds MYOrderNumber identical rows, e.g. 2 of a dish priced 12 gives two rows,
		// adds 2 to share and 24 to count.
		for (int i = 0; i < orderGoodArray.size(); i++) {
			GOOD val = orderGoodArray.get(i);
			for (int j = 0; j < val.MYOrderNumber; j++) {
				LinearLayout layout = (LinearLayout) LayoutInflater.from(
						DCarOrderConfirmActivity.this).inflate(
						R.layout.listitem_order, null);
				((TextView) layout.findViewById(R.id.dishesPrice)).setText(""
						+ val.price);
				((TextView) layout.findViewById(R.id.dishesName))
						.setText(val.goods_name);
				orderlist.addView(layout, params);
			}
			// share and count start at zero and are only summed here, and initOrderList runs once
			// per onCreate, so they hold this order's totals.
			share += val.MYOrderNumber;
			count += (val.MYOrderNumber*val.price);
		}
		//活动优惠
		if (mMerchant.activity_id>0 && DCarApplication.getLoginUser()!=null && DCarApplication.getLoginUser()
				.sid != null
				&& DCarApplication.getLoginUser().sid.length() > 0 && DCarApplication.getLoginUser().activity_1_join_count<2) {
			//优惠列表
			LinearLayout layout = (LinearLayout) LayoutInflater.from(
					DCarOrderConfirmActivity.this).inflate(
							R.layout.listitem_order, null);
			((TextView) layout.findViewById(R.id.dishesPrice)).setText(""
					+ mMerchant.activity_sub_money);
			((TextView) layout.findViewById(R.id.dishesName))
			.setText("活动优惠");
			// The discount row appears only for a merchant with an activity, a logged-in user with
			// a non-empty sid, and fewer than two prior joins; the total then subtracts
			// activity_sub_money, e.g. 30 less 5 shows 25元.
			orderlist.addView(layout, params);
			//计算
			((TextView) findViewById(R.id.countPirce)).setText(new StringBuilder().append(count-mMerchant.activity_sub_money)
					.append("元").toString());
		}else {
			//不优惠
			((TextView) findViewById(R.id.countPirce)).setText(new StringBuilder().append(count)
					.append("元").toString());
		}
		((TextView) findViewById(R.id.share)).setText(new StringBuilder().append(share)
				.append("份").toString());
		((TextView) findViewById(R.id.merchantName)).setText(mMerchant.merchant_name);
	}

	/**
	 * 返回键
	 * 
	 * @param v
	 */
	public void onBack(View v) {
		finish();
	}

	/**
	 * 下单
	 * 
	 * @param v
	 */
	public void onOk(View v) {
		// Identity order: a logged-in sid first, then a guest sid stored by an earlier guest
		// order, and only without either a new guest account.
		isGuest = true;
		if (DCarApplication.getLoginUser() != null
				&& DCarApplication.getLoginUser().sid != null
				&& DCarApplication.getLoginUser().sid.length() > 0) {
			isGuest = false;
			usesid = DCarApplication.getLoginUser().sid;
		} else {
			usesid = Preferences.getGuestSID();
			if (usesid == null || usesid.length() == 0) {
				isGuest = true;
			} else {
				isGuest = false;
			}
		}

		// The progress dialog stays up until update hides it when the reply arrives.
		DialogAPI.showProgressDialog(this, "下单中...", mCreateOrderAccesser)
				.show();

		if (isGuest) {
			// getDeviceId needs the phone-state permission; its result forms part of the guest
			// account name.
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			// Guest orders are identified by "guest:" plus the device ID and this install's own
			// key, and opened with this install's own password.
			mCreateOrderAccesser.createOrderGuest(orderGoodArray, "guest:"
					+ imei + "-" + Preferences.getGuestKey("GuestName"),
					Preferences.getGuestKey("GuestPassword"), mMerchant.merchant_id, addAddress);
		} else {
			// Same test as in initOrderList, so the discount is sent only when it was shown in the
			// total.
			if (mMerchant.activity_id>0&& DCarApplication.getLoginUser()!=null && DCarApplication.getLoginUser()
					.sid != null
					&& DCarApplication.getLoginUser().sid.length() > 0 && DCarApplication.getLoginUser().activity_1_join_count<2) {
				//优惠
				mCreateOrderAccesser.createOrder(orderGoodArray, usesid,
						mMerchant.merchant_id, addAddress,mMerchant.activity_id,mMerchant.activity_sub_money);
			}else {
				//不优惠
				mCreateOrderAccesser.createOrder(orderGoodArray, usesid,
						mMerchant.merchant_id, addAddress);
			}	
		}
	}

	public void update(Observable observable, Object data) {
		DialogAPI.hideDialog();
		// A null or non-JSON reply only hides the dialog, and the screen stays open so the user
		// can try again.
		if (data != null && data instanceof JSONObject) {
			int status_code = 0;
			try {
				// If status_code is missing it stays 0, and the order is treated as not placed.
				status_code = ((JSONObject)data).getInt("status_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (status_code == 1) {
				// The sid returned for a new guest is saved so the next onOk finds it and orders
				// under it rather than as a new guest.
				if(isGuest){
					try {
						String guestSid = ((JSONObject)data).getString("sid");
						usesid = guestSid;
						Preferences.savaGuestSID(guestSid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if (mMerchant.activity_id>0 && DCarApplication.getLoginUser()!=null && DCarApplication.getLoginUser()
						.sid != null
						&& DCarApplication.getLoginUser().sid.length() > 0 && DCarApplication.getLoginUser().activity_1_join_count<2) {
					// The join count is raised in memory and also written into the JSON stored
					// under dcar_sid so it lasts, which hides the discount once it reaches 2.
					DCarApplication.getLoginUser().activity_1_join_count+=1;
					//保存活动参与的次数
					String sid = Preferences.getSid("dcar_sid");
					try {
						JSONObject jsob = new JSONObject(sid);
						jsob.put("activity_1_join_count", DCarApplication.getLoginUser()
								.activity_1_join_count);
						Preferences.saveSid("dcar_sid", jsob.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				
				// The counter is stored as year-month-day@n, with the month zero-based as
				// android.text.format.Time gives it; the same day adds one to n, e.g. 3 becomes 4,
				// while a new day or an empty value restarts at 1.
				if (Constants.LOC_LIMIT_NUMBER_ORDERS) {
					Time time = new Time();
					time.setToNow();
					String timeString = new StringBuilder().append(time.year)
							.append("-").append(time.month).append("-")
							.append(time.monthDay).toString();
					String orderNumber = Preferences.getOrderNumber();
					if (orderNumber != null && orderNumber.length() > 0) {
						String[] orderNumberInfo = orderNumber.split("@");
						if (orderNumberInfo[0].equals(timeString)) {
							int number = Integer
									.parseInt(orderNumberInfo[1]) + 1;
							Preferences.savaOrderNumber(new StringBuilder()
									.append(timeString).append("@")
									.append(number).toString());
						} else {
							Preferences.savaOrderNumber(new StringBuilder()
									.append(timeString).append("@1")
									.toString());
						}
					} else {
						Preferences.savaOrderNumber(new StringBuilder().append(
								timeString).append("@1").toString());
					}
				}
				// ORDER_RESULT_CODE_OK tells the map and menu activities to close as well.
				setResult(DCarApplication.ORDER_RESULT_CODE_OK);
				// A non-empty usesid starts the service under it; otherwise the logged-in user's
				// sid is tried, and with neither no service starts.
				if (usesid != null && usesid.length() > 0) {
					ServiceManager.getInstance().startService(getApplicationContext(),
							"user", usesid, 0, Constants.UDP_UDPFREQ_TIME, "android", R.drawable.ic_launcher,
									"外卖宝典", 1, 1,
							0);
				}else{
					if (DCarApplication.getLoginUser()!=null && DCarApplication.getLoginUser().sid != null
							&& DCarApplication.getLoginUser().sid.length() > 0) {
						ServiceManager.getInstance().startService(getApplicationContext(),
								"user", DCarApplication.getLoginUser().sid, 0, Constants.UDP_UDPFREQ_TIME, "android", R.drawable.ic_launcher,
										"外卖宝典", 1, 1,
								0);
					}
				}
				// The OK result was set above, so finishing here lets the callers close in turn.
				finish();
			}
		}
	}

}
