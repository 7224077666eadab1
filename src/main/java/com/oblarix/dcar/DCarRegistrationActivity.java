/*
 * Registers a new user and runs the cooldown on the verification-code button. Both accessers
 * report to update, which branches on the observable's type. A registration reply with status 1
 * returns REGISTRATION_RESULT_CODE_OK and finishes. A verification-code reply with status 1
 * disables the button and starts a background thread that posts counter values once per second to
 * mHandler, which relabels the button on the main thread and re-enables it when the count reaches
 * COUNTER_. The volatile counter is shared by that thread, update and onDestroy.
 */
package com.oblarix.dcar;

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
import com.oblarix.dcar.types.User;
import com.oblarix.dcar.util.Util;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User registration in the application.
 */
public class DCarRegistrationActivity extends BaseActivity implements Observer {

	/********************************
	 * Accessers
	 ********************************/
	private RegistationAccesser mRegistationAccesser;

	/********************************
	 * Components
	 ********************************/
	private EditText nickET;
	private EditText phoneET;
	private EditText passwordET;
	private EditText verificationET;
	private Button getVerificationcode;

	/**
	 * Cooldown length in ticks; with a one-second sleep per tick it lasts about 60 seconds.
	 */
	private static final int COUNTER_ = 60;
	/**
	 * volatile because the countdown thread and the main thread (update, onDestroy) both read and
	 * write it.
	 */
	volatile int counter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_registration);
		TextView title = (TextView) findViewById(R.id.title);
		// Focus goes to the title so no input field holds focus when the screen opens.
		title.requestFocus();
		title.setFocusableInTouchMode(true);

		mRegistationAccesser = new RegistationAccesser();
		mRegistationAccesser.addObserver(this);

		nickET = (EditText) this.findViewById(R.id.nick);
		phoneET = (EditText) this.findViewById(R.id.phone);
		passwordET = (EditText) this.findViewById(R.id.password);
		verificationET = (EditText) this.findViewById(R.id.verificationcode);
		getVerificationcode = (Button) this.findViewById(R.id.getVerificationcode);
		// The field is declared further down the class; Java allows this, and it must be set
		// before onGetVerificationcode runs.
		mGetVerificationCodeAccesser = new GetVerificationCodeAccesser();
		mGetVerificationCodeAccesser.addObserver(this);
	}

	/**
	 * Handles the registration button click.
	 */
	public void onRegistration(View v) {
		String nickStr = nickET.getText().toString();
		String phoneStr = phoneET.getText().toString();
		String passwordStr = passwordET.getText().toString();
		String getVerificationcodeStr = verificationET.getText().toString();

		// Checks run in order (nickname, phone, password, code) and the first failure shows its
		// toast and stops the submit.
		if (nickStr == null || (nickStr.length() == 0)) {
			Toast.makeText(this, "请输入用昵称", 3000).show();
		} else {
			if (nickStr.length() < 2) {
				Toast.makeText(this, "昵称至少2个字符", 3000).show();
			} else {
				if (Util.hasSpecialChars(nickStr)) {
					Toast.makeText(this, "输入的昵称不能包括特性字符", 3000).show();
				} else {
					// Accepts exactly 11 digits starting 13, 14, 15 or 18: "13812345678" passes,
					// "12812345678" and the 10-digit "1381234567" fail.
					if (phoneStr == null || (!phoneStr.matches("^(13|14|15|18)\\d{9}$"))) {
						Toast.makeText(this, "请输入正确的手机号", 3000).show();
					} else {
						if (passwordStr == null || (passwordStr.matches("[0-9a-zA-Z]{6,16}") == false)) {
							Toast.makeText(this, "密码为6-16位英文或数字组成", 3000).show();
						} else {
							if (getVerificationcodeStr == null || (getVerificationcodeStr.length() == 0)) {
								Toast.makeText(this, "请输入验证码", 3000).show();
							} else {
								if (mRegistationAccesser != null) {
									DialogAPI.showProgressDialog(this, "注册中...", mRegistationAccesser).show();
									mRegistationAccesser.Registation(nickStr, phoneStr, passwordStr, getVerificationcodeStr);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the get verification code button click.
	 */
	public void onGetVerificationcode(View v) {
		String phoneStr = phoneET.getText().toString();
		// Same phone rule as registration, so a code is only requested for a number registration
		// would accept.
		if (phoneStr == null || (!phoneStr.matches("^(13|14|15|18)\\d{9}$"))) {
			Toast.makeText(this, "请输入正确的手机号", 3000).show();
		} else {
			DialogAPI.showProgressDialog(this, "", mGetVerificationCodeAccesser).show();
			mGetVerificationCodeAccesser.getVC(phoneStr);
		}
	}

	/**
	 * Handles the Back press.
	 */
	public void onBack(View v) {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// Pushing counter past COUNTER_ makes the loop condition false after its current sleep and
		// increment, so the countdown thread stops instead of posting to a destroyed screen.
		counter = COUNTER_+1;
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {
		DialogAPI.hideDialog();
		if (observable instanceof RegistationAccesser) {
			if (data != null) {
				User user = new User();
				try {
					user.initUser((JSONObject) data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only status_code 1 counts as success; if initUser throws, the User keeps
				// whatever state the partial parse left.
				if (user.status_code == 1) {
					Toast.makeText(DCarApplication.getContext(), "注册成功。", Toast.LENGTH_SHORT).show();
					// REGISTRATION_RESULT_CODE_OK is set only on successful registration.
					setResult(DCarApplication.REGISTRATION_RESULT_CODE_OK);
					finish();
				} else {
					// On failure nothing is shown unless the server sent a non-empty message.
					if (user.status_message.length() > 0) {
						Toast.makeText(DCarApplication.getContext(), user.status_message, Toast.LENGTH_SHORT).show();
					}
				}
			}
		} else if (observable instanceof GetVerificationCodeAccesser) {
			if (data != null) {
				try {
					// A status other than 1, or a parse failure, shows nothing and leaves the
					// button clickable.
					int status_code = Integer.parseInt(((JSONObject) data).getString("status_code"));
					if (status_code == 1) {
						Toast.makeText(DCarApplication.getContext(), "获取验证码成功，请耐心等待。", Toast.LENGTH_SHORT).show();
						getVerificationcode.setClickable(false);
						getVerificationcode.setTextAppearance(this, R.style.grey_lv4);
						// Reset before the thread starts so each countdown begins at 0.
						counter = 0;
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Posts counter values 0 to 60, 61 messages one second apart; the
								// label shows 60 at counter 0 and 1 at counter 59, and counter 60
								// re-enables the button.
								while (counter <= COUNTER_) {
									mHandler.sendEmptyMessage(counter);
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									counter++;
								}
								// Reset after the loop so the shared counter is back at 0 once the
								// countdown ends.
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
		}
	}

	/********************************
	 * Accessers
	 ********************************/
	private GetVerificationCodeAccesser mGetVerificationCodeAccesser;

	/**
	 * Created with the no-argument constructor during activity construction, so messages are
	 * handled on the main thread where the button may be changed.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the counter value; when COUNTER_ minus it reaches 0 the button is
			// restored, e.g. what=60 gives 0.
			if (COUNTER_ - msg.what <= 0) {
				getVerificationcode.setClickable(true);
				getVerificationcode.setText("获取验证码");
				getVerificationcode.setTextAppearance(DCarRegistrationActivity.this, R.style.white_lv4);
			} else {
				getVerificationcode.setText("获取验证码(" + (COUNTER_ - msg.what) + ")");
			}
			super.handleMessage(msg);
		};
	};
}
