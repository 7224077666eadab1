/*
 * Screen for either editing an existing merchant's shop details or submitting a new shop
 * application, chosen by the "isApply" intent extra. In edit mode it first loads the merchant
 * through BusinessDetailAccesser and fills the form from the result. Saving validates every field
 * locally and then hands the values to BusinessEditAccesser or BusinessApplyAccesser. All three
 * accessors report back to the single update method, which tells them apart by type. Coordinates
 * can also be filled from the application's locating manager through onLoc(Loc), and the two
 * opening times are picked in 24-hour time dialogs that start from the shour/sminute and
 * ehour/eminute fields.
 */
package com.oblarix.dcar;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.oblarix.dcar.LBS.LOCCallback;
import com.oblarix.dcar.LBS.Loc;
import com.oblarix.dcar.accesser.BusinessApplyAccesser;
import com.oblarix.dcar.accesser.BusinessDetailAccesser;
import com.oblarix.dcar.accesser.BusinessEditAccesser;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.types.Merchant;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class DCarInfoEditBActivity extends BaseActivity implements Observer, LOCCallback {

	/**
	 * -1 when the intent carries no "merchant_id"; it is only sent to the server in edit mode.
	 */
	private int merchant_id;
	/**
	 * Decides which accessor exists: edit mode creates the edit and detail accessors, apply mode
	 * only the apply accessor, so onSave must take the same branch that onCreate did.
	 */
	private boolean isApply;

	private BusinessApplyAccesser mBusinessApplyAccesser;
	private BusinessEditAccesser mBusinessEditAccesser;
	private BusinessDetailAccesser mBusinessDetailAccesser;
	private EditText lonTextView, latTextView, address, content, name, phone, mobile,employeeNumber,start_send_price;
	
@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dcar_info_edit_b);

		// Focus goes to the title rather than to the first EditText.
		TextView title = (TextView) this.findViewById(R.id.title);
		title.requestFocus();
		title.setFocusableInTouchMode(true);

		this.merchant_id = getIntent().getIntExtra("merchant_id", -1);

		this.isApply = getIntent().getBooleanExtra("isApply", false);

		if (this.isApply) {
			Button but_b = (Button) findViewById(R.id.but_b);
			but_b.setText("申请");
			
		}

		this.lonTextView = (EditText) findViewById(R.id.lon);
		this.latTextView = (EditText) findViewById(R.id.lat);
		this.content = (EditText) findViewById(R.id.content);
		this.name = (EditText) findViewById(R.id.name);
		this.address = (EditText) findViewById(R.id.address);
		this.phone = (EditText) findViewById(R.id.phone);
		this.mobile = (EditText) findViewById(R.id.mobile);
		this.employeeNumber = (EditText) findViewById(R.id.employeeNumber);
		this.start_send_price =(EditText) findViewById(R.id.start_send_price);
		this.time_s = (TextView) findViewById(R.id.time_s);
		this.time_e = (TextView) findViewById(R.id.time_e);
		
		// Registered on every start, so a location fix that arrives while this screen is open
		// fills the form even without pressing the locate button.
		DCarApplication.getLBSManagement().setLOCCallback(this);

		if (!isApply) {
			
			this.mBusinessEditAccesser = new BusinessEditAccesser();
			this.mBusinessEditAccesser.addObserver(this);

			this.mBusinessDetailAccesser = new BusinessDetailAccesser();
			this.mBusinessDetailAccesser.addObserver(this);

			// Dismissing this dialog cancels the pending detail request; update hides it again
			// when the result arrives.
			DialogAPI.showProgressDialog(this,
					"获取店铺信息...", new DialogInterface.OnDismissListener() {

						public void onDismiss(DialogInterface dialog) {
							mBusinessDetailAccesser.cancel();
						}
					}).show();

			this.mBusinessDetailAccesser.getMerchant(merchant_id);
		} else {
			
			this.mBusinessApplyAccesser = new BusinessApplyAccesser();
			this.mBusinessApplyAccesser.addObserver(this);
		}

	}

	public void onBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// The application's locating manager outlives this screen, so it must not keep it.
		DCarApplication.getLBSManagement().setLOCCallback(null);
		super.onDestroy();
	}

	public void onLoc(View v) {

		DialogAPI.showProgressDialog(this, "正在获取地理位置中...",
				new DialogInterface.OnDismissListener() {

					public void onDismiss(DialogInterface dialog) {
						DCarApplication.getLBSManagement().setLOCCallback(null);
					}
				}).show();
		// the dismiss above, also run when a fix arrives, drops the callback: set it for this round
		DCarApplication.getLBSManagement().setLOCCallback(this);

		if (!DCarApplication.getLBSManagement().mIsStart) {
			DCarApplication.getLBSManagement().startLoc();
		}

	}

	public void onToLoc(View v) {

		// Checks the same ranges as onSave, longitude 70 to 140 and latitude 0 to 55, before
		// passing the raw strings on to the map screen.
		String longitude = this.lonTextView.getText().toString();
		String latitude = this.latTextView.getText().toString();

		if (longitude == null || longitude.length() == 0) {
			Toast.makeText(this, "请输入经度", 3000).show();
			return;
		} else {
			
			double c_longitude = parseCoordinate(longitude);
			if (c_longitude > 140 || c_longitude < 70) {
				
				Toast.makeText(this, "请输入有效的经度值", 3000).show();
				return;
			}

		}

		if (latitude == null || latitude.length() == 0) {
			Toast.makeText(this, "请输入纬度", 3000).show();
			return;
		} else {			
			
			double c_latitude = parseCoordinate(latitude);
			if (c_latitude > 55 || c_latitude < 0) {
				
				Toast.makeText(this, "请输入有效的纬度值", 3000).show();
				return;
			}
		}

		Intent i = new Intent();
		i.setClass(this, DCarSimpleMapActivity.class);
		i.putExtra("longitude", longitude);
		i.putExtra("latitude", latitude);
		this.startActivity(i);

	}

	/**
	 * A coordinate typed as text; one that is not a number, such as a lone "." or "-", reads as -1,
	 * which is outside both ranges checked.
	 */
	private static double parseCoordinate(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Stops at the first failing field with a toast, in form order, so only one problem is
	 * reported per tap.
	 */
	public void onSave(View v) {

		String merchantName = this.name.getText().toString();
		String description = this.content.getText().toString();
		String longitude = this.lonTextView.getText().toString();
		String latitude = this.latTextView.getText().toString();
		String mobileNumber = this.mobile.getText().toString();
		String phoneNumber = this.phone.getText().toString();		
		String startSendPrice = this.start_send_price.getText().toString();
		String addressText = this.address.getText().toString();
		String startTime = this.time_s.getText().toString();
		String endTime = this.time_e.getText().toString();
		String employeeCount = this.employeeNumber.getText().toString();

		if (merchantName == null || merchantName.length() == 0) {
			Toast.makeText(this, "请输入店名", 3000).show();
			return;
		}

		if (longitude == null || longitude.length() == 0) {
			Toast.makeText(this, "请输入经度", 3000).show();
			return;
		} else {
			
			// Once this check and the latitude one pass, both strings parsed successfully, so the
			// later Double.parseDouble calls cannot throw; text that does not parse reads as -1
			// and fails here instead.
			double c_longitude = parseCoordinate(longitude);
			if (c_longitude > 140 || c_longitude < 70) {
				
				Toast.makeText(this, "点击橙色按钮可以获取准确的经纬度", 3000).show();
				return;
			}

		}

		if (latitude == null || latitude.length() == 0) {
			Toast.makeText(this, "请输入纬度", 3000).show();
			return;
		} else {
			
			double c_latitude = parseCoordinate(latitude);
			if (c_latitude > 55 || c_latitude < 0) {
				
				Toast.makeText(this, "点击橙色按钮可以获取准确的经纬度", 3000).show();
				return;
			}
		}
		if (addressText == null || addressText.length() == 0) {
			Toast.makeText(this, "请输入店铺所在地址", 3000).show();
			return;
		}

		if (phoneNumber == null || phoneNumber.length() == 0) {

			Toast.makeText(this, "请输入联系电话", 3000).show();
			return;
		}

		// Accepts a landline, with an optional area code of 0 plus two or three digits and a dash,
		// a seven- or eight-digit number starting 2 to 9, and an optional dash and extension of up
		// to four digits, such as "010-61234567-12"; or an 11-digit mobile starting 13, 14, 15 or
		// 18, such as "13812345678".
		if (!phoneNumber.matches("^(0[0-9]{2,3}\\-)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?$")&&!phoneNumber.matches("^(13|14|15|18)\\d{9}$")) {
			Toast.makeText(this, "请输入正确的手机号或座机号", 3000).show();
			return;
		}

		if (mobileNumber == null || mobileNumber.length() == 0) {

			Toast.makeText(this, "请输入手机号", 3000).show();
			return;
		}

		// The mobile field takes only the 11-digit mobile form, with no landline alternative.
		if (!mobileNumber.matches("^(13|14|15|18)\\d{9}$")) {
			Toast.makeText(this, "请输入正确的手机号", 3000).show();
			return;
		}
		
		// Employee count and minimum delivery price are only checked for being non-empty; they are
		// sent as the typed text.
		if(employeeCount != null && employeeCount.length() != 0) {
			// pass
		}else{
			Toast.makeText(this, "请输入店铺员工人数", 3000).show();
			return;
		}
		
		if(startSendPrice != null && startSendPrice.length() != 0) {
			// pass
		}else{
			Toast.makeText(this, "请输入外卖起送价格", 3000).show();
			return;
		}
		
		// Blank times fall back to "9:00" and "23:00" before the format check, so an empty field
		// never blocks saving.
		if (startTime == null || startTime.length() == 0) {			
			startTime = "9:00";
		} 
		// Hour 0 to 23 and minute 0 to 59, with leading zeros optional: "9:5", "09:05" and "23:59"
		// pass, "24:00" and "9:60" do not.
		if (!startTime.matches("^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])$")) {
			Toast.makeText(this, "请按HH:mm格式输入时间，如：00:00", 3000).show();
			return;
		}
		
		if (endTime == null || endTime.length() == 0) {
			endTime = "23:00";
		} 
		if (!endTime.matches("^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])$")) {
			Toast.makeText(this, "请按HH:mm格式输入时间，如：23:59", 3000).show();
			return;
		}
		
		// These progress dialogs have no dismiss listener, so dismissing them does not cancel the
		// request; update hides them when a result arrives.
		if (!isApply) {			
			DialogAPI.showProgressDialog(this, "保存中...", null).show();
			this.mBusinessEditAccesser.merchantEditInfo(
					DCarApplication.getLoginUser().sid, merchantName,
					description, Double.parseDouble(latitude),
					Double.parseDouble(longitude), mobileNumber,
					phoneNumber, startSendPrice, addressText, startTime, endTime, employeeCount);

		} else {			
			DialogAPI.showProgressDialog(this, "提交申请中...", null).show();
			this.mBusinessApplyAccesser.apply(DCarApplication.getLoginUser().sid,
					merchantName, description,
					Double.parseDouble(latitude),
					Double.parseDouble(longitude), mobileNumber, phoneNumber, startSendPrice,
					addressText, startTime, endTime, employeeCount);
		}

	}

	@Override
	public void update(Observable observable, Object data) {

		// Hidden before dispatching, because every accessor result, success or failure, ends the
		// wait.
		DialogAPI.hideDialog();

		if (observable instanceof BusinessDetailAccesser) {

			// A null result means the load failed, and the screen closes, since there is nothing
			// to edit.
			if (data != null) {

				Merchant tm = (Merchant) data;

				this.content.setText(tm.description);
				this.name.setText(tm.merchant_name);
				this.address.setText(tm.address);
				this.phone.setText(tm.phone);
				this.mobile.setText(tm.mobile);
				// Numbers are turned into text by concatenating with "".
				this.employeeNumber.setText(""+(tm.employee_count));
				this.start_send_price.setText(""+tm.start_send_price);
				// indexOf(":") > 0 requires at least one character before the colon, so time[0] is
				// not empty; "08:30" seeds the start picker with shour 8 and sminute 30.
				if (tm.start_time != null && tm.start_time.length() > 0
						&& tm.start_time.indexOf(":") > 0) {

					String[] time = tm.start_time.split(":");

					
				shour = Integer.parseInt(time[0]);
				sminute = Integer.parseInt(time[1]);

				}
				// The label shows the server text as it is, even when it was not split into picker
				// values.
				time_s.setText(tm.start_time);

				if (tm.end_time != null && tm.end_time.length() > 0
						&& tm.end_time.indexOf(":") > 0) {

					String[] time = tm.end_time.split(":");

				
				ehour = Integer.parseInt(time[0]);
				eminute = Integer.parseInt(time[1]);
				}
				time_e.setText(tm.end_time);

				this.lonTextView.setText(tm.longitude + "");
				this.latTextView.setText(tm.latitude + "");

			} else {

				Toast.makeText(this, "请求失败", 3000).show();
				finish();
			}
		} else if (observable instanceof BusinessEditAccesser) {

			if (data != null) {

				// Stays 0 when the JSON lacks "status_code", which reports the save as failed.
				int status_code = 0;

				try {

					status_code = ((JSONObject) data).getInt("status_code");

				} catch (JSONException e) {

					e.printStackTrace();
				}

				if (status_code == 1) {
					
					Toast.makeText(this, "保存成功", 3000).show();
				} else {

					Toast.makeText(this, "保存失败", 3000).show();
				}

			} else {

				Toast.makeText(this, "保存失败", 3000).show();
			}
		} else if (observable instanceof BusinessApplyAccesser) {

			if (data != null) {

				int status_code = 0;

				try {

					status_code = ((JSONObject) data).getInt("status_code");

				} catch (JSONException e) {

					e.printStackTrace();
				}

				if (status_code == 1) {
					
					Toast.makeText(this, "提交申请成功,请耐心等待我们的工作人员与您联系", 3000).show();
					
					// Only a successful application returns this result code to the caller and
					// closes the screen; a failed one leaves the form open for another try.
					this.setResult(DCarApplication.APPLY_RESULT_CODE_OK);
					this.finish();

				} else {

					Toast.makeText(this, "提交申请失败,请稍候再试", 3000).show();
				}

			} else {

				Toast.makeText(this, "提交申请失败,请稍候再试", 3000).show();
			}
		}
	}

	@Override
	public void onLoc(Loc loc) {

		// Hiding the dialog opened by onLoc(View) also runs its dismiss listener.
		DialogAPI.hideDialog();

		this.lonTextView.setText(loc.longitude + "");
		this.latTextView.setText(loc.latitude + "");
		
		// The located place name replaces whatever address was typed.
		address.setText(loc.allname);
		
	}

	/**
	 * Assigned in onCreate together with the other views; the hour and minute fields are 0 until
	 * loaded or picked, so in apply mode both pickers open at 0:00.
	 */
	private TextView time_s, time_e;
	int shour, sminute, ehour, eminute;

	public void onStime(View v) {

		

		TimePickerDialog timedia = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {

						shour = hourOfDay;
						sminute = minute;

						// Only the minute is zero-padded: hour 9 and minute 5 give "9:05", which
						// still matches the format check in onSave.
						if (sminute < 10) {

							time_s.setText(shour + ":0" + sminute);
						} else {

							time_s.setText(shour + ":" + sminute);
						}

					}

				}, shour, sminute, true);

		timedia.show();

	}

	public void onEtime(View v) {

	

		TimePickerDialog timedia = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {

						// Stored so that reopening the picker starts from the last chosen end
						// time.
						ehour = hourOfDay;
						eminute = minute;

						if (eminute < 10) {

							time_e.setText(ehour + ":0" + eminute);
						} else {

							time_e.setText(ehour + ":" + eminute);
						}

					}

				}, ehour, eminute, true);

		timedia.show();
	}
}
