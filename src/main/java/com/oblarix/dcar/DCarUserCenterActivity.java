/*
 * Shows the logged-in account's center screen and switches between a merchant layout and a
 * regular-user layout by the login user's isBusiness flag. onCreate fills the chosen layout from
 * DCarApplication's login user and, unless the "refresh" extra is false, asks LoginAccesser for
 * fresh details. update() receives that JSON, replaces the global user while keeping its sid,
 * saves the JSON under "dcar_sid", broadcasts LOGIN and redraws the layout. Regular users change
 * their avatar through a dialog that opens the gallery or camera helpers, and onActivityResult
 * uploads the resulting bitmap through UpdateUserInfoAccesser.
 */
package com.oblarix.dcar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.LoginAccesser;
import com.oblarix.dcar.accesser.UpdateUserInfoAccesser;
import com.oblarix.dcar.api.CallBack;
import com.oblarix.dcar.api.CameraLibrary;
import com.oblarix.dcar.api.ImageLibrary;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.User;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class DCarUserCenterActivity extends BaseActivity implements Observer {
	private TextView integralTView, nickTView, applyfor;
	private LoginAccesser mLoginAccesser;
	/**
	 * Cached copy of the login user's flag; update() rewrites it when refreshed details change the
	 * account kind.
	 */
	private boolean isBusiness;
	private View businessLayout, userLayout, logoutBTN;
	private ImageLibrary imageLibrary;
	private CameraLibrary cameraLibrary;
	/**
	 * Built only by initDialog, which runs for regular users; update() builds it late if a
	 * refreshed account turns out to be a regular one.
	 */
	private Dialog customDialog;
	private View dialogView;
	private ImageView userIcon;
	private TextView mnickTView;
	private UpdateUserInfoAccesser mUpdateUserInfoAccesser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_user_center);

		// The login user must be non-null here, because it is dereferenced at once; onResume later
		// finishes the screen when it is gone.
		isBusiness = DCarApplication.getLoginUser().isBusiness;
		businessLayout = findViewById(R.id.business);
		userLayout = findViewById(R.id.user);
		businessLayout.setVisibility(isBusiness ? View.VISIBLE : View.GONE);
		userLayout.setVisibility(!isBusiness ? View.VISIBLE : View.GONE);

		logoutBTN = findViewById(R.id.logout);
		// initView must run before initUser or initBusiness, because they write into the views it
		// looks up, and it creates the image helpers that the restore calls below need.
		initView();

		if (isBusiness) {
			initBusiness();
		} else {
			initUser();
			initDialog();
		}
		// Recreated while the gallery or camera was open: the helpers get their sizes back.
		if (savedInstanceState != null) {
			imageLibrary.restore(this, 120, 120);
			cameraLibrary.restore(this, 120, 120);
		}

		mUpdateUserInfoAccesser = new UpdateUserInfoAccesser();
		mUpdateUserInfoAccesser.addObserver(this);

		mLoginAccesser = new LoginAccesser();
		mLoginAccesser.addObserver(this);
		Preferences.getInfo("user_name");
		Preferences.getInfo("user_password");
		// The extra defaults to true, so only a caller passing false skips the detail request.
		if (getIntent().getBooleanExtra("refresh", true))
			mLoginAccesser.getUserDetail(DCarApplication.getLoginUser().sid);
	}

	private void initView() {
		integralTView = (TextView) findViewById(R.id.integral);
		nickTView = (TextView) findViewById(R.id.nick);
		applyfor = (TextView) findViewById(R.id.applyfor);

		imageLibrary = new ImageLibrary();
		cameraLibrary = new CameraLibrary();
		userIcon = (ImageView) findViewById(R.id.user_icon);

		// Looked up inside businessLayout, so the merchant nick gets its own view even though
		// R.id.nick is also looked up activity-wide for nickTView.
		mnickTView = (TextView) businessLayout.findViewById(R.id.nick);
	}

	private void initUser() {
		businessLayout.setVisibility(View.GONE);
		userLayout.setVisibility(View.VISIBLE);
		integralTView.setText(Html.fromHtml(getString(R.string.user_integral,
				DCarApplication.getLoginUser().score)));
		nickTView.setText(DCarApplication.getLoginUser().nick_name);
		// Each known audit state picks its own label; any other value, such as 1, leaves the
		// layout's text unchanged.
		if (DCarApplication.getLoginUser().audit_merchant == 0)
			applyfor.setText("我要开店");
		else if (DCarApplication.getLoginUser().audit_merchant == 2)
			applyfor.setText("待审核中");
		else if (DCarApplication.getLoginUser().audit_merchant == 3)
			applyfor.setText("审核失败");

		// the placeholder avatar is not downloaded
		if (!DCarApplication.getLoginUser().big_avatar.endsWith("none.jpg"))
			DownloadUtil.getInstance().addTask(
					this,
					new ImageViewDownloadTask(this,
							DCarApplication.getLoginUser().big_avatar, userIcon));
	}

	private void initBusiness() {
		businessLayout.setVisibility(View.VISIBLE);
		userLayout.setVisibility(View.GONE);
		mnickTView.setText(DCarApplication.getLoginUser().nick_name);
	}

	/**
	 * Both the gallery and the camera requests use request code 0 and a 120 by 120 size, the same
	 * size that onCreate passes to restore.
	 */
	private void initDialog() {
		customDialog = new Dialog(this, R.style.CustomDialogStyle);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialogView = View.inflate(this, R.layout.dialog_select_photo, null);
		dialogView.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						customDialog.dismiss();
					}
				});
		dialogView.findViewById(R.id.loc_photo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						imageLibrary.getImage(DCarUserCenterActivity.this, 0,
								120, 120);
					}
				});
		dialogView.findViewById(R.id.camera).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cameraLibrary.takePicture(DCarUserCenterActivity.this,
								0, 120, 120);
					}
				});
		customDialog.setContentView(dialogView);

	}

	public void onBack(View v) {
		finish();
	}

	public void onChangePassword(View v) {
		Intent i = new Intent();
		i.setClass(this, DCarPasswordEditActivity.class);
		startActivity(i);
	}

	public void onLogout(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("你确定退出当前用户?");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Clears the in-memory user, tells DCarHomeActivity through the LOGOUT
						// broadcast, then empties the saved sid JSON and credentials so update()
						// cannot rebuild this login from preferences.
						DCarApplication.user = null;
						Intent intent = new Intent(DCarHomeActivity.LOGOUT);
						sendBroadcast(intent);
						Preferences.saveSid("dcar_sid", "");
						Preferences.saveInfo("user_name", "");
						Preferences.saveInfo("user_password", "");
						finish();
					}
				});
		builder.create().show();
	}

	public void onPhoto(View v) {
		customDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The apply result is handled first and returns early; it only marks the account as
		// pending (2) locally, without a server refresh.
		if (requestCode == DCarApplication.APPLY_REQUSET_CODE && resultCode == DCarApplication.APPLY_RESULT_CODE_OK) {
			applyfor.setText("待审核中");
			DCarApplication.user.audit_merchant = 2;
			return;
		}

		// Photo results count only on RESULT_OK; a camera result may come from the capture or the
		// crop step, and the null check keeps the old icon and skips the upload when no bitmap is
		// ready.
		if (resultCode == RESULT_OK) {
			Bitmap bmUser = null;
			if (requestCode == CallBack.GET_IMAGE) {
				imageLibrary.onActivityResult(requestCode, resultCode, data);
				userIcon.setImageBitmap(imageLibrary.getImage());
				bmUser = imageLibrary.getImage();
			} else if (requestCode == CallBack.CAPTURE_IMAGE || requestCode == CallBack.CROP_IMAGE) {
				cameraLibrary.onActivityResult(requestCode, resultCode, data);
				if (cameraLibrary.getImage() != null) {
					userIcon.setImageBitmap(cameraLibrary.getImage());
					bmUser = cameraLibrary.getImage();
				}
			}
			customDialog.dismiss();
			if (bmUser != null) {
				// Uploads under the global user's sid; the accesser's reply reaches update(),
				// which only acts on LoginAccesser.
				mUpdateUserInfoAccesser.upDateUserIcon(
						DCarApplication.user.sid, bmUser);
			}
		}
	}

	public void onBEdit(View v) {
		Intent i = new Intent();
		i.setClass(this, DCarInfoEditBActivity.class);
		// Each merchant action passes the login user's merchant_id so the next screen opens that
		// merchant's data.
		i.putExtra("merchant_id", DCarApplication.getLoginUser().merchant_id);
		startActivity(i);
	}

	public void onCookbook(View v) {
		Intent i = new Intent();
		i.setClass(this, DCarCookbookActivity.class);
		i.putExtra("merchant_id", DCarApplication.getLoginUser().merchant_id);
		startActivity(i);
	}

	public void onComment(View v) {
		Intent i = new Intent();
		i.setClass(this, DCarCommentListActivity.class);
		i.putExtra("merchant_id", DCarApplication.getLoginUser().merchant_id);
		startActivity(i);
	}

	public void onAlbums(View v) {
		Intent i = new Intent();
		i.setClass(this, DCarAlbumsActivity.class);
		i.putExtra("merchant_id", DCarApplication.getLoginUser().merchant_id);
		i.putExtra("isMerchant", true);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the screen from showing once the login user has been cleared.
		if (DCarApplication.getLoginUser() == null)
			finish();
	}

	public void onExchange(View v) {
		Intent i = new Intent();
		i.setClass(this, DCarExchangeActivity.class);
		startActivity(i);
	}

	public void onApplyfor(View view) {
		// State 0 opens the edit screen in apply mode; a successful return is caught in
		// onActivityResult by APPLY_REQUSET_CODE.
		if (DCarApplication.getLoginUser().audit_merchant == 0) {
			Intent i = new Intent();
			i.setClass(this, DCarInfoEditBActivity.class);
			i.putExtra("isApply", true);
			startActivityForResult(i, DCarApplication.APPLY_REQUSET_CODE);
		} else if (DCarApplication.getLoginUser().audit_merchant == 1) {

		} else if (DCarApplication.getLoginUser().audit_merchant == 2) {
			Toast.makeText(this, "正在审核中,请耐心等待", 3000).show();
		} else if (DCarApplication.getLoginUser().audit_merchant == 3) {
			Toast.makeText(this, "审核失败,请与我们工作人员联系:13000000000", 3000).show();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof LoginAccesser) {
			if (data != null) {
				User user = new User();
				try {
					user.initUser((JSONObject) data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A status_code of 1 means success; anything else shows the server's
				// status_message.
				if (user.status_code == 1) {
					// If the global user is gone, it is rebuilt from the JSON saved under
					// "dcar_sid", which holds the full user JSON plus its sid as written below.
					if (DCarApplication.getLoginUser() == null) {
						String sid = Preferences
								.getSid("dcar_sid");
						if (sid != null && sid.length() > 0) {
							DCarApplication.user = new User();
							try {
								DCarApplication.user
										.initUser(new JSONObject(sid));
							} catch (JSONException e) {
								e.printStackTrace();
								DCarApplication.user = null;
							}
						}
					}
					if (DCarApplication.getLoginUser() != null) {
						// The fresh user keeps the current session sid, and the same sid is
						// written into the response JSON, so the saved copy can rebuild a user
						// that still carries it.
						user.sid = DCarApplication.getLoginUser().sid;
						DCarApplication.user = null;
						DCarApplication.user = user;
						Intent intent = new Intent(DCarHomeActivity.LOGIN);
						sendBroadcast(intent);

						try {
							((JSONObject) data).put("sid",
									user.sid);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						Preferences.saveSid(
								"dcar_sid",
								((JSONObject) data).toString());
						// Redraws the layout for the refreshed account kind, since the server may
						// report a different kind than the one the screen was built for.
						if (user.isBusiness) {
							isBusiness = true;
							initBusiness();
						} else {
							isBusiness = false;
							initUser();
							if (customDialog == null)
								initDialog();
						}
					}
				} else {
					if (user.status_message.length() > 0)
						Toast.makeText(DCarApplication.getContext(),
								user.status_message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
