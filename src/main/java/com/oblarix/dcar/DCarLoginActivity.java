/*
 * Login screen that checks the user name and password locally, sends them through LoginAccesser,
 * and handles the reply in update. A successful reply is parsed into a User, kept as the
 * application's current user, announced by broadcast, and persisted together with the typed
 * credentials. The screen then either opens the user center or just closes, depending on the
 * "isexit" extra.
 */
package com.oblarix.dcar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.LoginAccesser;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.User;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class DCarLoginActivity extends BaseActivity implements Observer {
	private EditText userET, passwordET;
	private LoginAccesser loginAccesser;
	/**
	 * When true, a successful login only closes this screen instead of also opening the user
	 * center.
	 */
	private boolean isexit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dcar_login);

		TextView title = (TextView) this.findViewById(R.id.title);
		title.requestFocus();
		title.setFocusableInTouchMode(true);

		this.isexit = this.getIntent().getBooleanExtra("isexit", false);

		this.loginAccesser = new LoginAccesser();
		this.loginAccesser.addObserver(this);

		this.userET = (EditText) findViewById(R.id.user);
		this.passwordET = (EditText) findViewById(R.id.password);

	}

	public void onBack(View v) {
		finish();
	}

	public void onLogin(View v) {

		String userStr = userET.getText().toString();
		String passwordStr = passwordET.getText().toString();
		if (userStr == null || userStr.length() == 0) {

			Toast.makeText(DCarLoginActivity.this, "请输入用户名", Toast.LENGTH_LONG).show();
			return;
		}
		if (passwordStr == null || passwordStr.length() == 0) {
			
			Toast.makeText(DCarLoginActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
			return;
		}else if (passwordStr.length() <6) {
			
			Toast.makeText(DCarLoginActivity.this, "请输入至少6位的密码。", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (this.loginAccesser != null) {
			
			// The accessor itself is the dialog's dismiss listener.
			DialogAPI.showProgressDialog(DCarLoginActivity.this, "登录中...", this.loginAccesser).show();
			this.loginAccesser.Login(userStr, passwordStr);
		}
	}

	public void onPassword(View v) {

		Intent i = new Intent();
		i.setClass(this, DCarFindPWActivity.class);
		startActivity(i);
	}

	public void onRegistration(View v) {

		Intent i = new Intent();
		i.setClass(this, DCarRegistrationActivity.class);
		// The registration result is not handled: onActivityResult only calls super.
		this.startActivityForResult(i, DCarApplication.REGISTRATION_REQUSET_CODE);//注册页面
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		
		super.onActivityResult(requestCode, resultCode, data);
		
		
		
	}

	@Override
	public void update(Observable observable, Object data) {
		
		DialogAPI.hideDialog();
		if (data != null) {

			User user = new User();

			// If parsing throws, the user keeps whatever status_code it had before, and only a
			// value of 1 counts as success.
			try {
				user.initUser((JSONObject) data);
			} catch (JSONException e) {

				e.printStackTrace();
			}

			if (user.status_code == 1) {

				Toast.makeText(DCarApplication.getContext(), "登录成功。",
						Toast.LENGTH_SHORT).show();

				// Stored before the broadcast so that receivers of the reload see the new user.
				DCarApplication.user = user;

				Intent intent = new Intent(DCarHomeActivity.LOGIN);
				intent.putExtra("reload", true);
				this.sendBroadcast(intent);

				// The whole reply JSON is saved under "dcar_sid", and the user name and password
				// as typed.
				Preferences.saveSid("dcar_sid", ((JSONObject) data).toString());

				Preferences.saveInfo("user_name", userET.getText().toString());
				Preferences.saveInfo("user_password", passwordET.getText()
						.toString());

				if (!this.isexit) {
					
					Intent i = new Intent();
					i.setClass(this, DCarUserCenterActivity.class);
					i.putExtra("refresh", false);
					startActivity(i);
				}

				finish();

			} else if (user.status_message.length() > 0){

				Toast.makeText(DCarApplication.getContext(),
						user.status_message, Toast.LENGTH_SHORT).show();
			}

		}
	}
}
