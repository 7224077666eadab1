/*
 * Resets a password in two steps through the same button, onPassword. First it validates the phone
 * number and asks GetVerificationCodeAccesser for a code. When the reply has status_code 1, hasvc
 * is set, the password and code fields appear, and a background thread counts 60 seconds, sending
 * one message per second to mHandler to update the code button. The second press validates the
 * phone, password and code and calls resetPassword. A status_code 1 from RegistationAccesser then
 * finishes the activity. update() tells the two replies apart by the observable's type.
 */
package com.oblarix.dcar;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.GetVerificationCodeAccesser;
import com.oblarix.dcar.accesser.RegistationAccesser;
import com.oblarix.dcar.api.DialogAPI;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class DCarFindPWActivity extends BaseActivity implements
		Observer{
	private GetVerificationCodeAccesser mGetVerificationCodeAccesser;
	private RegistationAccesser mRegistationAccesser;
	private EditText phoneET;
	private EditText verificationET;
	private EditText newpassword;
	private Button getVerificationcode;
	private Button bigBtn;
	/**
	 * Length of the countdown in seconds, with one handler message per second.
	 */
	private static final int COUNTER_ = 60;
	private View pwlayout;
	private View vclayout;
	/**
	 * Stays false until a code request succeeds; it switches onPassword from the request step to
	 * the reset step.
	 */
	private boolean hasvc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dcar_fpw);
		TextView title = ((TextView) findViewById(R.id.title));
		// Gives initial focus to the title instead of the first input field.
		title.requestFocus();
		title.setFocusableInTouchMode(true);
		getVerificationcode = (Button) findViewById(R.id.getVerificationcode);
		bigBtn = (Button) findViewById(R.id.bigBtn);
		pwlayout = findViewById(R.id.pwlayout);
		vclayout = findViewById(R.id.vclayout);
		// The password and code fields stay hidden until a code has been sent.
		pwlayout.setVisibility(View.GONE);
		vclayout.setVisibility(View.GONE);
		
		mGetVerificationCodeAccesser = new GetVerificationCodeAccesser();
		mGetVerificationCodeAccesser.addObserver(this);
		mRegistationAccesser = new RegistationAccesser();
		mRegistationAccesser.addObserver(this);
		phoneET = (EditText) findViewById(R.id.phone);
		newpassword = (EditText) findViewById(R.id.newpassword);
		verificationET = (EditText) findViewById(R.id.verificationcode);
	}

	public void onBack(View v) {
		finish();
	}

	public void onPassword(View v) {
		if(hasvc){
			String phoneStr = phoneET.getText().toString();
			String passwordStr = newpassword.getText().toString();
			String getVerificationcodeStr = verificationET.getText().toString();
			// Accepts exactly 11 digits beginning with 13, 14, 15 or 18.
			if (phoneStr == null || !phoneStr.matches("^(13|14|15|18)\\d{9}$")) {
				Toast.makeText(this, "请输入正确的手机号", 3000).show();
				return;
			}
			// The password must be 6 to 16 ASCII letters or digits.
			if (passwordStr == null || !passwordStr.matches("[0-9a-zA-Z]{6,16}")) {
				Toast.makeText(this, "密码为6-16位英文或数字组成", 3000).show();
				return;
			}
			if (getVerificationcodeStr == null || getVerificationcodeStr.length() == 0) {
				Toast.makeText(this, "请输入验证码", 3000).show();
				return;
			}
			if (mRegistationAccesser != null) {
				Dialog pd = DialogAPI.showProgressDialog(this, "重置密码中...", mRegistationAccesser);
				pd.show();
				mRegistationAccesser.resetPassword(phoneStr, passwordStr, getVerificationcodeStr);
			}
		}else{
			String phoneStr = phoneET.getText().toString();
			if (phoneStr == null || !phoneStr.matches("^(13|14|15|18)\\d{9}$")) {
				Toast.makeText(this, "请输入正确的手机号", 3000).show();
				return;
			}
			Dialog pd = DialogAPI.showProgressDialog(this, "", mGetVerificationCodeAccesser);
			pd.show();
			mGetVerificationCodeAccesser.getVC(phoneStr, true);
		}
	}

	/**
	 * Created when the activity is constructed on the UI thread, so handleMessage runs there.
	 * msg.what is the number of seconds elapsed. Example: what = 15 shows a remaining count of 45,
	 * and what = 60 makes the button clickable again with its normal label.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ((COUNTER_ - msg.what) <= 0) {
				getVerificationcode.setClickable(true);
				getVerificationcode.setText("获取验证码");
				getVerificationcode.setTextAppearance(DCarFindPWActivity.this,
						R.style.white_lv4);
			} else {
				getVerificationcode.setText("获取验证码(" + (COUNTER_ - msg.what)
						+ ")");
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Shared by the countdown thread and the UI thread, which resets it when a code is sent and
	 * raises it in onDestroy; volatile makes each side see the other's writes.
	 */
	volatile int counter = 0;

	@Override
	protected void onDestroy() {
		// Pushing counter past COUNTER_ makes the countdown loop exit at its next check.
		counter = COUNTER_ + 1;
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {
		// The progress dialog is closed for every reply; a null reply, or any status_code other
		// than 1, does nothing else.
		DialogAPI.hideDialog();
		if (observable instanceof GetVerificationCodeAccesser) {
			if (data != null) {
				try {
					JSONObject datao = (JSONObject) data;
					int status_code = Integer.parseInt(datao
							.getString("status_code"));
					if (status_code == 1) {
						Toast.makeText(DCarApplication.getContext(),
								"获取验证码成功，请耐心等待。", Toast.LENGTH_SHORT).show();
						hasvc = true;
						getVerificationcode.setClickable(false);
						getVerificationcode.setTextAppearance(this,
								R.style.grey_lv4);
						// The counter is reset before the thread starts, so the countdown begins
						// at 60.
						counter = 0;
						pwlayout.setVisibility(View.VISIBLE);
						vclayout.setVisibility(View.VISIBLE);
						bigBtn.setText("重置密码");
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Sends what = 0 through 60, 61 messages one second apart, so the
								// last one re-enables the button; the counter is then reset to 0.
								while (counter <= COUNTER_) {
									mHandler.sendEmptyMessage(counter);
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									counter++;
								}
								counter = 0;
							}
						}).start();
					} 

				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if (observable instanceof RegistationAccesser) {
			if (data != null) {
				try {
					JSONObject datao = (JSONObject) data;
					int status_code = Integer.parseInt(datao
							.getString("status_code"));
					// Only status_code 1 closes the screen; any other code leaves the form as it
					// is.
					if (status_code == 1) {
						Toast.makeText(DCarApplication.getContext(),
								"修改密码成功,请登录。", Toast.LENGTH_SHORT).show();
						finish();
					} 
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
