/*
 * Keeps app-wide state for the rest of the app: the logged-in user, restored from a JSON string
 * saved under the key "dcar_sid", the parsed area list, the map engine and the auth holder, mostly
 * in static fields that other classes read. onCreate restores the user, starts the business
 * service for business users and then starts the map engine. Update checks, user-detail refreshes
 * and call reports go through accessers, and update results come back through update(), which
 * turns them into broadcasts or into a rewrite of the saved user JSON. Config text, whether
 * downloaded or read from assets, is parsed by initCofig into areaArray.
 */
package com.oblarix.dcar;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.oblarix.dcar.LBS.LBSManagement;
import com.oblarix.dcar.accesser.LoginAccesser;
import com.oblarix.dcar.accesser.OptionCommonAccesser;
import com.oblarix.dcar.accesser.UpdataAccesser;
import com.oblarix.dcar.auth.SimpleXAuth;
import com.oblarix.dcar.downloadqueue.DownloadTask;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.service.ServiceManager;
import com.oblarix.dcar.types.Area;
import com.oblarix.dcar.types.User;
import com.oblarix.dcar.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCarApplication extends Application implements Observer {
	public static DCarApplication mContext = null;
	/**
	 * Built once in onCreate; before that, getLBSManagement returns null.
	 */
	private static LBSManagement mLBSManagement;
	/**
	 * Created lazily by getSimpleXAuth and shared after that.
	 */
	private static SimpleXAuth simpleXAuth = null;
	/**
	 * Rebuilt in place by initCofig, so callers holding this list see new contents after a reload.
	 */
	public static ArrayList<Area> areaArray;
	private LoginAccesser mLoginAccesser;
	/**
	 * Null whenever no valid user JSON is saved; getLoginUser reloads it on demand.
	 */
	public static User user;
	private OptionCommonAccesser mOptionCommonAccesser;
	private UpdataAccesser mUpdataAccesser;

	public final static int ORDER_REQUSET_CODE = 0x0000ff01;
	public final static int ORDER_RESULT_CODE_OK = 0x0000ee01;

	public final static int REGISTRATION_REQUSET_CODE = 0x0000ff02;
	public final static int REGISTRATION_RESULT_CODE_OK = 0x0000ee02;

	public final static int PL_REQUSET_CODE = 0x0000ff03;
	public final static int PL_RESULT_CODE_OK = 0x0000ee03;

	public final static int APPLY_REQUSET_CODE = 0x0000ff04;
	public final static int APPLY_RESULT_CODE_OK = 0x0000ee04;

	public final static int FILTER_REQUSET_CODE = 0x0000ff05;
	public final static int FILTER_RESULT_CODE_OK = 0x0000ee05;
	public final static int FILTER_RESULT_CODE_CANCEL = 0x0000ee06;

	public final static int FILTER_AREA_REQUSET_CODE = 0x0000ff07;
	public final static int FILTER_AREA_RESULT_CODE_OK = 0x0000ee07;
	public final static int FILTER_AREA_RESULT_CODE_CANCEL = 0x0000ee08;
	public final static int FILTER_AREA_RESULT_CODE_LOC = 0x0000ee09;

	public final static int ADD_GOOD_REQUSET_CODE = 0x0000FF0a;
	public final static int ADD_GOOD_RESULT_CODE_OK = 0x0000FF0a;

	public final static int EDIT_GOOD_REQUSET_CODE = 0x0000FF0b;
	public final static int EDIT_GOOD_RESULT_CODE_OK = 0x0000FF0b;

	@Override
	public void onCreate() {

		// Set first so that getContext(), which the Toasts in this class use, works during the
		// rest of startup.
		mContext = this;

		mLBSManagement = new LBSManagement(this);

		// The stored value is the whole user JSON, including the sid, written by the LoginAccesser
		// branch of update().
		String perference_sid = Preferences.getSid("dcar_sid");
		if (perference_sid != null && perference_sid.length() > 0) {
			user = new User();
			try {
				user.initUser(new JSONObject(perference_sid));
			} catch (JSONException e) {
				e.printStackTrace();
				// A corrupt saved string is treated as logged out rather than leaving a
				// half-filled User.
				user = null;
			}
		}
		// Only a restored business user starts the service, passing its sid and merchant_id.
		if (user != null && user.isBusiness) {
			ServiceManager.getInstance().startService(
					this.getApplicationContext(), "Business", user.sid,
					user.merchant_id, Constants.UDP_UDPFREQ_TIME, "android",
					R.drawable.ic_launcher, "您有新订单", 1, 1, 0);
		}

		initEngineManager(this);
		super.onCreate();
	}

	/**
	 * Returns the cached user, or re-reads and parses the saved JSON when no user is cached. It
	 * returns null if nothing is saved or parsing fails, so each call made while logged out reads
	 * the preferences again.
	 */
	public static User getLoginUser() {
		if (user != null) {
			return user;
		} else {
			String perference_sid = Preferences.getSid("dcar_sid");
			if (perference_sid != null && perference_sid.length() > 0) {
				user = new User();
				try {
					user.initUser(new JSONObject(perference_sid));
				} catch (JSONException e) {
					e.printStackTrace();
					user = null;
				}
			}
			return user;
		}
	}

	BMapManager mBMapManager = null;

	/**
	 * The manager object is reused across calls, but init is run on every call, and a failed init
	 * only shows a Toast.
	 */
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}
		// MyGeneralListener receives network and permission callbacks from the engine.
		if (!mBMapManager.init("YOUR_BAIDU_MAP_KEY", new MyGeneralListener())) {
			Toast.makeText(DCarApplication.getContext(),
					"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
	}

	public static LBSManagement getLBSManagement() {
		return mLBSManagement;
	}

	public static SimpleXAuth getSimpleXAuth() {
		if (simpleXAuth == null) {
			simpleXAuth = new SimpleXAuth();
		}
		return simpleXAuth;
	}

	/**
	 * Both token and secret are reset on the shared instance, which is created first if needed.
	 */
	public static void clearMopAuthInfo() {
		getSimpleXAuth().setOAuthToken("");
		getSimpleXAuth().setOAuthTokenSecret("");
	}

	public static DCarApplication getContext() {
		return mContext;
	}

	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Only codes 2 and 3 show a message; all other codes are ignored.
			if (iError == 2) {
				Toast.makeText(DCarApplication.getContext(), "您的网络出错啦！",
						Toast.LENGTH_LONG).show();
			} else if (iError == 3) {
				Toast.makeText(DCarApplication.getContext(), "输入正确的检索条件！",
						Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onGetPermissionState(int iError) {

		}
	}

	/**
	 * 版本更新
	 */
	public void checkAPK(int config_version) {
		// A fresh accesser is made on each call, with this Application as observer, so the answer
		// arrives in update().
		mUpdataAccesser = new UpdataAccesser();
		mUpdataAccesser.addObserver(this);
		String versionId = "";
		try {
			versionId = getPackageManager().getPackageInfo(
					"com.oblarix.dcar", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mUpdataAccesser.checkAPK(versionId, config_version);

	}

	/**
	 * 获取用户详情
	 */
	public void getUserDetail() {
		// The reply is handled by the LoginAccesser branch of update(), which saves the refreshed
		// user.
		mLoginAccesser = new LoginAccesser();
		mLoginAccesser.addObserver(this);
		// Call only while a user is stored, because the sid is read straight from getLoginUser().
		mLoginAccesser.getUserDetail(getLoginUser().sid);
	}

	/**
	 * 上报拨打商家电话
	 */
	public void option(String call_merchant) {
		// No observer is added, so any reply to this report is not handled here.
		mOptionCommonAccesser = new OptionCommonAccesser();
		mOptionCommonAccesser.option(call_merchant);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof UpdataAccesser) {
			if (data != null) {
				// These defaults stand whenever a key is missing. For example, if "config" is
				// absent, the package fields read earlier are kept and config_file_url stays
				// empty.
				int status_code = -1;
				String file_url = "";
				String status_message = "";
				String config_file_url = "";
				JSONObject packagejs;
				try {
					packagejs = ((JSONObject) data).getJSONObject("package");
					status_code = packagejs.getInt("status_code");
					// file_url is only read when status_code is 1, which is also the only case
					// that can lead to the APK broadcast below.
					if (status_code == 1) {
						file_url = packagejs.getString("file_url");
					}
					status_message = packagejs.getString("status_message");

					config_file_url = ((JSONObject) data).getJSONObject(
							"config").getString("config_file_url");

				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Parsed in its own try block so that a missing sys_msg does not stop the update
				// broadcasts, and a bad package block does not stop sys_msg.
				try {
					String sys_msg = ((JSONObject) data).getString("sys_msg");
					if (sys_msg != null && sys_msg.length() > 0) {
						Preferences.savaSYSmsg(sys_msg);
						Intent toDownIntent = new Intent(
								DCarHomeActivity.UP_MSG);
						toDownIntent.putExtra("msg", sys_msg);
						sendBroadcast(toDownIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The APK broadcast also carries config_file_url, so only one broadcast is sent.
				// For example, status 0 with a non-empty config URL sends UP_CONFIG alone.
				if (status_code == 1 && file_url.length() > 0) {
					Intent toDownIntent = new Intent(DCarHomeActivity.UP_APK);
					toDownIntent.putExtra("file_url", file_url);
					toDownIntent.putExtra("status_message", status_message);
					toDownIntent.putExtra("config_file_url", config_file_url);
					sendBroadcast(toDownIntent);
				} else {
					if (config_file_url.length() > 0) {
						Intent toDownIntent = new Intent(
								DCarHomeActivity.UP_CONFIG);
						toDownIntent.putExtra("config_file_url",
								config_file_url);
						sendBroadcast(toDownIntent);
					}
				}
			}
		} else if (observable instanceof LoginAccesser) {
			if (data != null) {
				// This local shadows the static field, which is why the static one is written as
				// DCarApplication.user below.
				User user = new User();
				try {
					user.initUser((JSONObject) data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A reply with any other status_code leaves the saved user unchanged.
				if (user.status_code == 1) {
					if (getLoginUser() == null) {
						String perference_sid = Preferences
								.getSid("dcar_sid");
						if (perference_sid != null
								&& perference_sid.length() > 0) {
							DCarApplication.user = new User();
							try {
								DCarApplication.user.initUser(new JSONObject(
										perference_sid));
							} catch (JSONException e) {
								e.printStackTrace();
								DCarApplication.user = null;
							}
						}
					}
					if (getLoginUser() != null) {
						// The reply user takes over the current sid, and the sid is also put back
						// into the reply JSON before saving, so a later restore from preferences
						// still has it.
						user.sid = getLoginUser().sid;
						DCarApplication.user = null;
						DCarApplication.user = user;
						try {
							((JSONObject) data).put("sid", user.sid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Preferences.saveSid("dcar_sid",
								((JSONObject) data).toString());
					}
				}
			}
		}
	}

	/**
	 * 下载配置文件
	 */
	public void downloadConfig(String url) {
		// The download runs asynchronously; failures reach the empty onError and are dropped.
		DownloadTask mDownloadTask = new DownloadTask(url);
		mDownloadTask.addListener(new DownloadTask.DownloadListener() {

			@Override
			public void onError(String url, Exception e) {

			}

			@Override
			public void onFinish(String url, byte[] data) {
				if (data != null) {
					try {
						String configs = new String(data, "UTF-8");
						// The raw text is saved before parsing, so it is kept even when initCofig
						// throws JSONException.
						Preferences.savaConfig(configs);
						initCofig(configs);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		mDownloadTask.start();
	}

	/**
	 * 解析配置文件
	 */
	public synchronized int initCofig(String configs) throws JSONException {
		if (configs == null || configs.length() == 0) {
			return 0;
		}
		JSONObject json = new JSONObject(configs);
		// The three required keys are read before the list is cleared, so a missing key throws and
		// leaves the old areaArray untouched.
		JSONArray jsona = json.getJSONArray("area");
		int CONFIG_VERSION = json.getInt("CONFIG_VERSION");
		String merchantType = json.getString("merchant_type");
		Preferences.savaMerchantType(merchantType);
		if (areaArray == null) {
			areaArray = new ArrayList<Area>();
		} else {
			areaArray.clear();
		}
		Area area = null;
		// If one entry fails to parse, the exception escapes and the list keeps only the entries
		// added before it. A file with three entries yields three Areas.
		for (int i = 0; i < jsona.length(); i++) {
			area = new Area();
			area.initArea(jsona.getJSONObject(i));
			areaArray.add(area);
		}
		return CONFIG_VERSION;
	}

	/**
	 * 读取配置文件
	 */
	public String readConfigJson() {
		// Reads the bundled config.json in 1024-byte chunks and decodes it as UTF-8. It returns
		// null on any exception.
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		String result = null;
		try {
			is = getAssets().open("config.json");
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			result = new String(bos.toByteArray(), "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed in finally, and close failures are ignored so the result is
			// still returned.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
}
