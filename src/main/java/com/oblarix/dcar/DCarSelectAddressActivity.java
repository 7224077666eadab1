/*
 * Collects the contact, address, phone, meal time and remark for an order, or only contact and
 * phone in pickup mode, then passes them with the merchant and goods list to
 * DCarOrderConfirmActivity. Saved entries are kept as a JSON array string under the "user_address"
 * preference, which onCreate reads into addJSONArray and addressMap. The first entry prefills the
 * form, and onHistory lists every entry for picking. onOk validates the input; for delivery it
 * runs mThread off the main thread to insert or update the entry and save it, then mHandler opens
 * the confirm screen, while pickup skips the save and goes straight to mHandler.
 */
package com.oblarix.dcar;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.Address;
import com.oblarix.dcar.types.GOOD;
import com.oblarix.dcar.types.Merchant;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCarSelectAddressActivity extends BaseActivity{
	private static final String EXPAND = "expand";
	private static final String COLLAPSE = "collapse";
	/**
	 * Format for addressMap keys, so contact, address and phone together identify a saved entry.
	 * For example, contact "A", address "B" and phone "13800000000" give
	 * "contact=A,address=B,phone=13800000000"; time and remark are not part of the key.
	 */
	private static final String KEY_ADDRESS = "contact=%1$s,address=%2$s,phone=%3$s";
	private LinearLayout historyLayout;
	private TextView historyTitle;
	private RadioGroup mainRadioGroup;
	private RadioButton RadioButton1;
	private RadioButton RadioButton2;
	private EditText sc_contact;
	private EditText sc_address;
	private EditText sc_phone;
	private TextView sc_time;
	private EditText sc_remark;
	private TextView[] cityTextView;
	private int cityCurrentIndex = -1;
	private ArrayList<GOOD> orderGoodArray = new ArrayList<GOOD>();
	private Merchant mMerchant;
	private Address addAddress;
	/**
	 * Saved entries as parsed from preferences, newest first; onCreate prefills the form from
	 * index 0. mThread replaces or edits this array on a worker thread and then saves all of it.
	 */
	private JSONArray addJSONArray;
	/**
	 * Maps KEY_ADDRESS strings to entries, which lets mThread tell a new entry from one that is
	 * already saved.
	 */
	private HashMap<String,Address> addressMap = new HashMap<String,Address>();
	
	/**
	 * True while RadioButton2 is checked. In that state the address field is disabled, not
	 * required and not stored, and nothing is saved to preferences.
	 */
	private boolean pickup = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_select_address);
		mMerchant = getIntent().getParcelableExtra("mMerchant");
		orderGoodArray = getIntent().getParcelableArrayListExtra("orderGoodArray");
		// With no goods list there is nothing to order, so the screen is asked to close.
		if(orderGoodArray==null)
			finish();
		
		// Must run before the prefill below, which reads addJSONArray.
		getHistoryAddress();
		
		historyLayout = (LinearLayout) findViewById(R.id.history_layout);
		historyTitle = (TextView) findViewById(R.id.history_title);
		// Starts as COLLAPSE so the first onHistory call expands the list.
		historyTitle.setTag(COLLAPSE);
		historyTitle.requestFocus();
		historyTitle.setFocusableInTouchMode(true);
		
		((TextView)findViewById(R.id.sc_contact_title)).setText(Html.fromHtml(getString(R.string.sc_contact)));
		((TextView)findViewById(R.id.sc_address_title)).setText(Html.fromHtml(getString(R.string.sc_address)));
		((TextView)findViewById(R.id.sc_phone_title)).setText(Html.fromHtml(getString(R.string.sc_phone)));
		
		mainRadioGroup = (RadioGroup)findViewById(R.id.mainRadioGroup);
		RadioButton1 = (RadioButton) findViewById(R.id.RadioButton1);
		RadioButton2 = (RadioButton) findViewById(R.id.RadioButton2);
		sc_contact = (EditText)findViewById(R.id.sc_contact);
		sc_address = (EditText)findViewById(R.id.sc_address);
		sc_phone = (EditText)findViewById(R.id.sc_phone);
		sc_time = (TextView)findViewById(R.id.sc_time);
		sc_remark = (EditText)findViewById(R.id.sc_remark);
		
		// Prefills the form from the most recent saved entry.
		if(addJSONArray != null && addJSONArray.length() > 0){
			Address add = new Address();
			try {
				add.initAddress((JSONObject) addJSONArray.get(0));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			sc_contact.setText(add.contact);
			sc_address.setText(add.address);
			sc_phone.setText(add.phone);
			if(add.time != null && add.time.length() > 0){
				isSetTime = true;
				// A stored time such as "12:05" sets hour 12 and minute 5, which become the start
				// values of the picker in onTime. A time with no ':' after its first character is
				// shown as it is but leaves hour and minute unchanged.
				if(add.time.indexOf(":") > 0){
					String[] time = add.time.split(":");
					hour = Integer.parseInt(time[0]);
					minute = Integer.parseInt(time[1]);
				}
				sc_time.setText(add.time);
			}else{
				isSetTime = false;
				// With isSetTime false, onOk saves an empty time instead of this placeholder text.
				sc_time.setText("选择就餐时间");
			}
			sc_remark.setText(add.remark);
		}
		
		mainRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					if(checkedId == R.id.RadioButton2){
						pickup = true;
						sc_address.setEnabled(false);
					}else{
						pickup = false;
						sc_address.setEnabled(true);
					}
				}
		});
		
		// The screen starts in delivery mode.
		mainRadioGroup.check(R.id.RadioButton1);
	}
	
	/**
	 * A missing or empty saved string gives an empty array. Each entry is also added to addressMap
	 * under its KEY_ADDRESS key, so when the array holds duplicates the key points to the last one
	 * parsed.
	 */
	private void getHistoryAddress() {
		String strAdd = Preferences.getAddress("user_address");
		
		
		if(strAdd==null||strAdd.length()==0){
			addJSONArray = new JSONArray();
		}else{
			try {
				addJSONArray = new JSONArray(strAdd);
				for(int i=0;i<addJSONArray.length();i++){
					Address add=new Address();
					add.initAddress((JSONObject) addJSONArray.get(i));
					String key = String.format(KEY_ADDRESS, add.contact,add.address,add.phone);
					addressMap.put(key, add);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}

	private TextView creatTextView(String str) {
		TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.textview, null);
		textView.setText(str);
		textView.setTextAppearance(this, R.style.grey_lv3_5);
		return textView;
	}
	
	public void onBack(View v){
		finish();
	}
	
	/**
	 * Toggles the history list under historyTitle and does nothing when no entries are saved. The
	 * tag on the clicked view holds the state, and a missing tag counts as COLLAPSE.
	 */
	public void onHistory(View v){
		if(addJSONArray==null || addJSONArray.length()==0){
			return;
		}
		
		Object TAG = v.getTag();
		String tagStr;
		if(TAG==null){
			tagStr=COLLAPSE;
		}else{
			tagStr=TAG.toString();
		}
		
		if(tagStr.equals(COLLAPSE)){
			
			LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,  
					LinearLayout.LayoutParams.WRAP_CONTENT);  
			// The list is rebuilt from addJSONArray on each expand, so entries saved earlier in
			// this session appear too: a divider, then one row per entry, newest first.
			historyLayout.removeAllViews();
			
			ImageView imview = new ImageView(this);
			imview.setImageResource(R.drawable.line_deepgray);
			historyLayout.addView(imview, params);
			
			for(int i=0;i<addJSONArray.length();i++){
				Address add = new Address();
				try {
					add.initAddress((JSONObject) addJSONArray.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listitem_history, null);
				((TextView)layout.findViewById(R.id.address)).setText(add.address);
				((TextView)layout.findViewById(R.id.phone)).setText(add.phone);
				((TextView)layout.findViewById(R.id.name)).setText(add.contact);
				// Each row carries its parsed Address, so the click handler fills the form without
				// parsing again.
				layout.setTag(add);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Object TAG = v.getTag();
						if(TAG!=null){
							Address add = (Address) TAG;
							sc_contact.setText(add.contact);
							sc_address.setText(add.address);
							sc_phone.setText(add.phone);
							if(add.time != null && add.time.length() > 0){
								isSetTime = true;
								if(add.time.indexOf(":") > 0){
									String[] time = add.time.split(":");
									hour = Integer.parseInt(time[0]);
									minute = Integer.parseInt(time[1]);
								}
								sc_time.setText(add.time);
							}else{
								isSetTime = false;
								sc_time.setText("选择就餐时间");
							}
							sc_remark.setText(add.remark);
							
							// Picking a row also collapses the list, leaving the title in the same
							// state as a second tap on it.
							historyLayout.removeAllViews();
							historyTitle.setTag(COLLAPSE);
							historyTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.public_sanjiao_l, 0);
						}
					}
				});
				
				historyLayout.addView(layout, params);
			}
			historyTitle.setTag(EXPAND);
			historyTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sanjiao_down, 0);
			
		}else{
			historyLayout.removeAllViews();
			historyTitle.setTag(COLLAPSE);
			historyTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.public_sanjiao_l, 0);
		}
		
	}

	/**
	 * Checks the contact, then the address (delivery only), then the phone, and stops with a toast
	 * at the first failure before building addAddress.
	 */
	public void onOk(View v){
		String contact = sc_contact.getText().toString();
		if(contact == null|| contact.length()==0){
			Toast.makeText(this, "请输入联系人名字", Toast.LENGTH_LONG).show();
			return;
		}
		
		String address = sc_address.getText().toString();
		if(!pickup && (address==null || address.length()==0)){
			Toast.makeText(this, "请输入送餐目的地地址", Toast.LENGTH_LONG).show();
			return;
		}
		
		String phone = sc_phone.getText().toString();
		if(phone==null||phone.length()==0){
			Toast.makeText(this, "请输入联系人电话", Toast.LENGTH_LONG).show();
			return;
		}
		
		// A phone number passes as either a landline or a mobile number. A landline has an
		// optional area code of 0 plus 2 or 3 digits and a hyphen, a local number of 7 or 8 digits
		// starting 2-9, and an optional extension of 1 to 4 digits, e.g. "010-62345678-12". A
		// mobile number is 11 digits starting 13, 14, 15 or 18, e.g. "13812345678".
		if(!(phone.matches("^(0[0-9]{2,3}\\-)?([2-9][0-9]{6,7})(\\-[0-9]{1,4})?$")) && !(phone.matches("^(13|14|15|18)\\d{9}$"))){
			Toast.makeText(this, "请输入正确的手机号或座机号", Toast.LENGTH_LONG).show();
			return;
		}
		
		String remark = sc_remark.getText().toString();
		
		addAddress = new Address();
		addAddress.contact = contact;
		if(!pickup)
			addAddress.address = address;
		addAddress.phone = phone;
		// Only a time picked in the dialog or loaded from an entry is stored. Otherwise sc_time
		// holds the placeholder, so an empty string is stored instead.
		if(isSetTime){
			addAddress.time = sc_time.getText().toString();
		}else{
			addAddress.time = "";
		}
		addAddress.remark = remark;
		
		if(!pickup){
			// Delivery saves the entry on a worker thread behind a progress dialog, and mThread
			// posts to mHandler when it is done.
			DialogAPI.showProgressDialog(this, "", null).show();
			new Thread(mThread).start();
		}else{
			// Pickup has no address to save, so it goes straight to the confirm screen.
			mHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Runs on the worker thread that onOk starts, and reads addAddress, addressMap and
	 * addJSONArray, which are set on the main thread.
	 */
	Runnable mThread = new Runnable() {
		@Override
		public void run() {
			String key = String.format(KEY_ADDRESS, addAddress.contact,addAddress.address,addAddress.phone);
			Address tadd = addressMap.get(key);
			if(addJSONArray == null){
				addJSONArray = new JSONArray();
			}
			// An unknown key gets a new entry inserted before the others at index 0, which is the
			// slot onCreate prefills from. A known key rewrites time and remark on every stored
			// entry with the same contact, address and phone.
			if(tadd == null){
				JSONObject ob = new JSONObject();
				try {
					ob.put("contact", addAddress.contact);
					ob.put("address", addAddress.address);
					ob.put("phone", addAddress.phone);
					ob.put("time", addAddress.time);
					ob.put("remark", addAddress.remark);
					// Builds a new array with the new entry first and then copies the old entries
					// after it, so [X, Y] becomes [new, X, Y].
					JSONArray newest = new JSONArray().put(ob);
					for(int i=0;i<addJSONArray.length();i++)
						newest.put(addJSONArray.get(i));
					addJSONArray = newest;
					addressMap.put(key, addAddress);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				try {
					for(int i=0;i<addJSONArray.length();i++){
						Address add = new Address();
						add.initAddress((JSONObject) addJSONArray.get(i));
						if(add.contact.equals(addAddress.contact) && add.address.equals(addAddress.address) && add.phone.equals(addAddress.phone)){
							((JSONObject)addJSONArray.get(i)).put("remark",addAddress.remark);
							((JSONObject)addJSONArray.get(i)).put("time",addAddress.time);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Both branches end here, and so does a JSONException, so the whole current array
			// replaces the saved string each time.
			Preferences.saveAddress("user_address", addJSONArray.toString());
			mHandler.sendEmptyMessage(0);
		}
	};
	
	/**
	 * Built while the activity is constructed on the main thread, so the message from mThread is
	 * handled there, where the dialog can be hidden and an activity started.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			DialogAPI.hideDialog();
			Intent i = new Intent();
			i.setClass(DCarSelectAddressActivity.this,DCarOrderConfirmActivity.class);
			i.putExtra("mMerchant", mMerchant);
			i.putExtra("addAddress",addAddress);
			i.putExtra("orderGoodArray", orderGoodArray);
			// Started for a result so that onActivityResult can close this screen once an order is
			// completed.
			startActivityForResult(i, DCarApplication.ORDER_REQUSET_CODE);
			
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the confirm screen ends with ORDER_RESULT_CODE_OK, the same code is passed further back and this
		// screen closes too.
		if(requestCode == DCarApplication.ORDER_REQUSET_CODE && resultCode == DCarApplication.ORDER_RESULT_CODE_OK){
			setResult(DCarApplication.ORDER_RESULT_CODE_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    //时间设置
   boolean isSetTime;
   int hour;
   int minute;
    /**
     * Opens a 24-hour time picker at hour and minute. These are 0 and 0 until an entry or an
     * earlier pick sets them.
     */
    public void onTime(View v){
        new TimePickerDialog(this,
            new TimePickerDialog.OnTimeSetListener() {//选择时间监听 
            @Override 
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) { 
                isSetTime = true;
                hour = hourOfDay;
                minute = minuteOfHour;
                // Only the minute is padded, so 9 and 5 give "9:05" and 14 and 30 give "14:30".
                if(minute<10)
                    sc_time.setText(hour+":0"+minute);
                else
                    sc_time.setText(hour+":"+minute);
            }
        },                    //初始化 dialog ,最后Boolean 类型true表示使用 24小时制
        hour,minute,true).show();//初始时间 
    }

    //备注处理//1个checkbox 对应一个msg+","
	public void onCheckBox(View v) {
		// Keeps the remark as a comma-separated list of checkbox labels. Checking a box appends
		// its label unless the label already occurs in the text, and unchecking removes it.
		CheckBox chekbox = (CheckBox) v;
		String str = chekbox.getText().toString();
		String mark =sc_remark.getText().toString();
		if(chekbox.isChecked()){
    		//写入
    		if(mark==null||mark.length()==0){//没有备注，直接写入
        		sc_remark.setText(str);
    		}else{//有备注，需要在最后面拼接
    			// indexOf matches substrings, so a label that is already part of longer text
    			// counts as present.
    			int start = mark.indexOf(str);
    			if(start>=0){//有这条备注，什么也不做
					return;
    			}else{//没有这条备注，写入
    				sc_remark.setText(mark + "," + str);
    			}
    		}
    		//写入完成后，将光标移动到最后
    		sc_remark.setSelection(sc_remark.getText().toString().length());
    	}else{
    		//移除
    		int start = mark.indexOf(","+str);
			// Trace for the label "b": "a,b,c" loses ",b" and becomes "a,c". "b,c" has no ",b" but
			// starts with "b,", so it becomes "c". A lone "b" is removed by the plain replace
			// below, which leaves an empty text.
			int start1 = mark.indexOf(str);
			
			if(start>=0){
				mark=mark.replace(","+str, "");
			}else if(mark.startsWith(str+",")){
				mark=mark.substring(str.length()+1);
			}
			
			// start1 was found in the text before the steps above, so if the label occurred at
			// all, each remaining occurrence of it is removed as well.
			if(start1>=0){
				mark=mark.replace(str, "");
			}
			//写入完成后，将光标移动到最后
			sc_remark.setText(mark);
			sc_remark.setSelection(mark.length());
    	}
	}
}
