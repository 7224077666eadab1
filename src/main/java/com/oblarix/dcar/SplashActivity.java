/*
 * Shows a splash screen for at least SHOW_TIME ms while the app configuration loads off the main
 * thread, then opens DCarHomeActivity. A Timer task reads the saved config, falls back to
 * readConfigJson and saves it, parses it for CONFIG_VERSION and posts to mHandler, which on the
 * main thread starts the APK check and, if a session sid exists, a user-detail refresh. A receiver
 * for UP_APK and UP_CONFIG reacts to that check: UP_APK sets upapk, so the timer task does not
 * navigate away, and shows the update dialog instead.
 */
package com.oblarix.dcar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.preferences.Preferences;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class SplashActivity extends BaseActivity {
	private static final int SHOW_TIME = 3000;
	private int CONFIG_VERSION;
	private BroadcastReceiver mReceiver = null;
	/**
	 * Volatile because the receiver writes it on the main thread while the timer thread reads it
	 * in startActivity.
	 */
	private volatile boolean upapk = false;

	/**
	 * Created on the main thread with the activity, so handleMessage runs there even though the
	 * timer thread posts to it.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Uses CONFIG_VERSION set by the timer task before it posted; if parsing threw, the
			// field keeps the int default 0.
			DCarApplication.getContext()
					.checkAPK(CONFIG_VERSION);

			if (DCarApplication.getLoginUser() != null
					&& DCarApplication.getLoginUser().sid != null
					&& DCarApplication.getLoginUser().sid.length() > 0) {
				DCarApplication.getContext()
						.getUserDetail();
			}

			super.handleMessage(msg);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		Preferences.savaExit(false);
		setupBroadCast();

		// Runs 50 ms after onCreate on the Timer's own thread.
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
				long start = System.currentTimeMillis();

				String config = Preferences.getConfig();
				if (config == null || config.length() == 0) {
					config = DCarApplication.getContext().readConfigJson();
					Preferences.savaConfig(config);
				}

				try {
					CONFIG_VERSION = DCarApplication.getContext()
							.initCofig(config);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				mHandler.sendEmptyMessage(0);
				long end = System.currentTimeMillis();

				// keep the splash screen up for at least SHOW_TIME ms
				if ((end - start) < SHOW_TIME) {
					try {
						// For example, a load taking 1200 ms sleeps 1800 ms more, while one taking
						// 3500 ms does not sleep.
						Thread.sleep(SHOW_TIME - (end - start));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				startActivity();
			}
		}, 50);
	}

	private void startActivity() {
		// If UP_APK arrived before the wait ended, the splash stays up behind the update dialog.
		if (!upapk) {
			Intent intent = new Intent(this, DCarHomeActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void setupBroadCast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DCarHomeActivity.UP_APK);
		intentFilter.addAction(DCarHomeActivity.UP_CONFIG);

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					if (action.equals(DCarHomeActivity.UP_APK)) {
						upapk = true;
						String file_url = intent
								.getStringExtra("file_url");
						String status_message = intent
								.getStringExtra("status_message");
						String config_file_url = intent.getStringExtra("config_file_url");
						// The config is downloaded here only when there is no APK url but a config
						// url is present.
						if ((file_url == null || file_url.length() == 0) &&
								config_file_url != null && config_file_url.length() > 0) {
							DCarApplication.getContext().downloadConfig(config_file_url);
						}
						DialogAPI.showExitDialog(SplashActivity.this,
								status_message, file_url, true);
					} else if (action.equals(DCarHomeActivity.UP_CONFIG)) {
						String config_file_url = intent
								.getStringExtra("config_file_url");
						DCarApplication.getContext()
								.downloadConfig(config_file_url);
					}
				}
			}

		};
		// Only senders holding BROADCAST_PERMISSION can reach this receiver; onDestroy unregisters
		// it.
		registerReceiver(mReceiver, intentFilter, DCarHomeActivity.BROADCAST_PERMISSION, null);
	}

}
