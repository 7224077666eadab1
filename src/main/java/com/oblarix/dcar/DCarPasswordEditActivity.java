/*
 * Lets the logged-in user set a new password. onSubmit checks the two fields in a fixed order: new
 * password non-empty, confirmation non-empty, new password matching 6 to 16 ASCII letters or
 * digits, and both equal. Only when all pass does it show a progress dialog and send the request
 * through UpdateUserInfoAccesser. update, registered as observer in onCreate, hides the dialog and
 * finishes only on status_code 1; null data or any other code shows a failure toast and keeps the
 * screen open.
 */
package com.oblarix.dcar;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.oblarix.dcar.accesser.UpdateUserInfoAccesser;
import com.oblarix.dcar.api.DialogAPI;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity that use to edit 'password' in 'user information edit' of the
 * application.
 */
public class DCarPasswordEditActivity extends BaseActivity implements Observer {

	/********************************
	 * Accessers
	 ********************************/
	private UpdateUserInfoAccesser mUpdateUserInfoAccesser;

	/********************************
	 * Components
	 ********************************/
	private EditText newpw;
	private EditText confirmpw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_password_edit);

		newpw = (EditText) findViewById(R.id.newpw);
		confirmpw = (EditText) findViewById(R.id.confirmpw);

		mUpdateUserInfoAccesser = new UpdateUserInfoAccesser();
		// Registration must precede any request so the reply reaches update.
		mUpdateUserInfoAccesser.addObserver(this);
	}

	/**
	 * Edit the user password.
	 */
	public void onSubmit(View v) {
		String newpwStr = newpw.getText().toString();
		String confirmpwStr = confirmpw.getText().toString();
		if (newpwStr == null || (newpwStr.length() == 0)) {
			Toast.makeText(this, "请输入新密码", 3000).show();
		} else {
			if (confirmpwStr == null || (confirmpwStr.length() == 0)) {
				Toast.makeText(this, "请输入确认密码", 3000).show();
			} else {
				// The pattern must match the whole string: "abc12" (5 chars) fails, "abc123"
				// passes, and any non-ASCII letter or symbol fails.
				if (newpwStr == null || (!newpwStr.matches("[0-9a-zA-Z]{6,16}"))) {
					Toast.makeText(this, "新密码输入有误,密码为6-16位英文或数字组成", 3000).show();
				} else {
					// The confirmation is never checked against the pattern on its own; this
					// equality check makes it identical to the validated new password.
					if (!newpwStr.equals(confirmpwStr)) {
						Toast.makeText(this, "确认密码和新密码不一致,请重新输入", 3000).show();
						// Both fields are cleared so the user re-enters the pair.
						newpw.setText("");
						confirmpw.setText("");
					} else {
						DialogAPI.showProgressDialog(this, "修改密码中...",
								mUpdateUserInfoAccesser).show();
						// Only the login user's sid and the new password are sent; the
						// confirmation stays local.
						mUpdateUserInfoAccesser.upDateUserPW(DCarApplication
								.getLoginUser().sid, newpwStr);
					}
				}
			}
		}

	}

	/**
	 * Handles the Back press.
	 */
	public void onBack(View v) {
		finish();
	}

	@Override
	public void update(Observable observable, Object data) {
		DialogAPI.hideDialog();
		if (data != null) {
			// Stays -1 if the key is missing or not an integer, which falls to the failure toast.
			int status_code = -1;
			try {
				status_code = ((JSONObject) data).getInt("status_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (status_code == 1) {
				Toast.makeText(this, "修改密码成功", 3000).show();
				finish();
			} else {
				Toast.makeText(this, "修改密码失败", 3000).show();
			}
		} else {
			Toast.makeText(this, "修改密码失败", 3000).show();
		}
	}
}
