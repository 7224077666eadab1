/*
 * Runs a foreground service that polls a push server on a repeating alarm and turns the replies
 * into notifications. onStartCommand takes the device settings sent by ServiceManager and saves
 * them to shared preferences; initDevice reloads them from there when the service restarts without
 * them. The connectivity receiver starts or cancels the repeating alarm, and each alarm broadcast
 * starts a thread that runs mainThreadStart. That method moves the state field from registration
 * to heartbeat and asks PushAccesser to push. update then handles the accessor replies: it fetches
 * orders through OrderlistAccesser for Business users and hands them to the push receiver, which
 * posts one notification per order.
 */
package com.oblarix.dcar.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.oblarix.dcar.accesser.OrderlistAccesser;
import com.oblarix.dcar.accesser.PushAccesser;
import com.oblarix.dcar.types.Order;
import com.oblarix.dcar.util.Constants;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class CommuniateAlarmService extends Service implements Observer
{
	private static final String LOGTAG = "CommuniateAlarmService";
	/**
	 * Values of the state field, which starts at 0; mainThreadStart acts only on REGISTRATION and
	 * HEARTBEAT.
	 */
	private static final int MO_PUSH_STATE_INIT = 1;
	private static final int MO_PUSH_STATE_REGISTRATION = 2;
	private static final int MO_PUSH_STATE_HEARTBEAT = 3;
	private static final int MO_PUSH_STATE_GET_DATA = 4;
	private static final int MO_PUSH_STATE_EXIT = 5;
	public static final String SERVICE_NAME = "com.oblarix.dcar.service.CommuniateService";
	private static final String WAKELOCK_KEY = "MOPUSH_LIB";
	private String appPackageName;
	private BroadcastReceiver pushReceiver;
	private SharedPreferences sharedPrefs;
	private TelephonyManager teleManager;
	private UdpDeviceMsg device;
	private NotificationManager notifierManager;
	private AlarmManager alarm;
	private PushAccesser mPushAccesser;
	private OrderlistAccesser mOrderlistAccesser;
	private BroadcastReceiver udpstartReceiver;
	private BroadcastReceiver connectReceiver;
	private PendingIntent udpPIntent;
	/**
	 * Counts alarm ticks for users whose product type is not Business; onStartCommand resets it
	 * and mainThreadStart stops the service once it reaches 30.
	 */
	private static int thread_num = 0;
	private static Time mTime = new Time();
	/**
	 * Counts null push replies; validateErrorMore changes it and update reads the result.
	 */
	private int error_num = 0;
	/**
	 * Increments error_num only while it is below ERROR_LIMIT and reports whether it is still
	 * below. With a limit of 3 the calls go 0→1 true, 1→2 true, 2→3 false, and every later call
	 * returns false without incrementing.
	 */
	private boolean validateErrorMore()
	{
		if (error_num < Constants.ERROR_LIMIT)
		{
			error_num++;
			if (Constants.DEBUG)
				Log.e(LOGTAG, error_num + "");
		}
		return error_num < Constants.ERROR_LIMIT;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if (Constants.DEBUG)
			Log.e(LOGTAG, "onBind.............");
		// Every client gets the same binder and reaches this instance through getService.
		return myBinder;
	}

	@Override
	public void onRebind(Intent intent)
	{
		if (Constants.DEBUG)
			Log.e(LOGTAG, "onRebind()...");

		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	/**
	 * device must be set before this runs. The broadcast intent and request code never change, so
	 * a repeat call reuses the same PendingIntent and replaces the earlier schedule instead of
	 * adding a second one.
	 */
	private void startAlarmService()
	{
		if (Constants.DEBUG)
			Log.e(LOGTAG, "init alarmManager................");
		Intent udpIntent = new Intent();
		udpIntent.setAction("com.oblarix.dcar.start");
		udpPIntent = PendingIntent.getBroadcast(this, 0, udpIntent, 0);
		alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first tick fires at once and the next ones every device.udpfreq milliseconds, waking
		// the device if needed.
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), device.udpfreq, udpPIntent);

	}

	@Override
	public void onCreate()
	{
		if (Constants.DEBUG)
			Log.e(LOGTAG, "onCreate 7.................");

		teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		sharedPrefs = getSharedPreferences("com.oblarix.dcar.push", Context.MODE_PRIVATE);

		// one filter collects the actions of all receivers registered below
		initConnectBroadCastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectReceiver, filter);

		initPushBroadCastReceiver();
		// pushReceiver ignores every action except the show.notification one; update also calls it
		// directly.
		registerReceiver(pushReceiver, filter);

		// push
		setNotifierManager((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

		initUdpStartBroadCastReceiver();
		// The start action is added only after connectReceiver and pushReceiver have been
		// registered with this filter.
		filter.addAction("com.oblarix.dcar.start");

		registerReceiver(udpstartReceiver, filter);


		if (Constants.DEBUG)
			Log.e(LOGTAG, "startForeground.................");
		CharSequence text = "Service Is Running In Background!";
		// Icon 0 and an empty ticker; this notification exists only so startForeground can be
		// called.
		Notification notification = new Notification(0, "", System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

		notification.setLatestEventInfo(this, "your tag", text, contentIntent);

		// FIXME:this id can be same as the other id,which is not easy to find
		// out
		final int SERVICE_ID = 9527;
		startForeground(SERVICE_ID, notification);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (Constants.DEBUG)
			Log.e(LOGTAG, "onStartCommand.............");
		if (intent != null)
		{
			// A new start command restarts the 30-tick limit for non-Business users.
			thread_num = 0;
			appPackageName = intent.getStringExtra("DCAR_DATA_APP");
			// A start intent from another package returns before device or the preferences are
			// touched.
			if (!getApplication().getPackageName().equals(appPackageName))
				return START_NOT_STICKY;
			device = (UdpDeviceMsg) intent.getSerializableExtra("DCAR_DATA");
			if (device != null)
			{
				device.deviceId = teleManager.getDeviceId();
				// Raises followTime to at least the minimum; for example, ServiceManager always
				// sends 0, which becomes UDP_FOLLOW_TIME.
				if (device.followTime <= Constants.UDP_FOLLOW_TIME)
					device.followTime = Constants.UDP_FOLLOW_TIME;
				mainThreadFollowTime = device.followTime;
				// 保存udp相关信息
				SharedPreferences.Editor editor = sharedPrefs.edit();
				// Each setting is saved under the key that initDevice reads back, so a restart
				// with a null intent rebuilds the same device.
				editor.putString("device.deviceId", device.deviceId);
				editor.putString("device.platform", device.platform);
				editor.putString("device.productype", device.productype);
				editor.putInt("device.merchant_id", device.merchant_id);
				editor.putString("device.userid", device.userid);
				editor.putInt("device.followTime", device.followTime);
				editor.putInt("device.udpfreq", device.udpfreq);

				// push
				editor.putInt("device.rId", device.rId);
				editor.putString("device.notifyTitle", device.notifyTitle);
				editor.putInt("device.soundtype", device.soundtype);
				editor.putInt("device.ctimes", device.ctimes);

				// commit writes synchronously, so the settings are stored before this call
				// returns.
				editor.commit();
			}
			else
			{
				if (Constants.DEBUG)
					Log.e(LOGTAG, "onstartcommand initdevice.......");
				initDevice();
			}
			super.onStart(intent, startId);
		}
		else
		{
			// A null intent means the system restarted the service; the settings come back from
			// shared preferences.
			initDevice();
			if (Constants.DEBUG)
				Log.e(LOGTAG, "CommuniateService restart but intent is null ");
		}
		// Asks the system to restart the service with the last start intent redelivered if its
		// process is killed.
		return START_REDELIVER_INTENT;

	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		if (Constants.DEBUG)
			Log.e(LOGTAG, "onStart()...");
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy()
	{
		if (Constants.DEBUG)
		{
			Log.e(LOGTAG, "CommuniateService onDestroy................");
			Log.d(LOGTAG, "invoke push allow is false...");
		}
		// device is unset when onStartCommand returned early for another package
		if (device != null)
			device.allow = 1;

		if (mPushAccesser != null)
		{
			// destroyService cancels the accessor again and clears the field.
			mPushAccesser.cancel();
		}

		destroyService();

		if (Constants.DEBUG)
			Log.e(LOGTAG, "Destroy udp action................");

		// All three receivers were registered in onCreate, so each must be unregistered here.
		unregisterReceiver(connectReceiver);
		connectReceiver = null;

		unregisterReceiver(pushReceiver);
		pushReceiver = null;

		unregisterReceiver(udpstartReceiver);
		udpstartReceiver = null;

		// udpPIntent stays null until startAlarmService has run.
		if (udpPIntent != null)
		{
			alarm.cancel(udpPIntent);
		}

		super.onDestroy();
	}

	private int state = 0;

	private void sleep(int time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private int mainThreadFollowTime = Constants.UDP_FOLLOW_TIME;

	/**
	 * Builds a fresh device from the keys written in onStartCommand. Missing keys fall back to
	 * empty strings, 0, or the Constants defaults, and allow is left at 0.
	 */
	private void initDevice()
	{
		device = new UdpDeviceMsg();
		device.deviceId = sharedPrefs.getString("device.deviceId", "");
		device.followTime = sharedPrefs.getInt("device.followTime", Constants.UDP_FOLLOW_TIME);
		device.platform = sharedPrefs.getString("device.platform", "");
		device.productype = sharedPrefs.getString("device.productype", "");
		device.merchant_id = sharedPrefs.getInt("device.merchant_id", 0);
		device.udpfreq = sharedPrefs.getInt("device.udpfreq", Constants.UDP_UDPFREQ_TIME);
		device.userid = sharedPrefs.getString("device.userid", "");

		// push
		device.rId = sharedPrefs.getInt("device.rId", 0);
		device.notifyTitle = sharedPrefs.getString("device.notifyTitle", "");
		device.soundtype = sharedPrefs.getInt("device.soundtype", 0);
		device.ctimes = sharedPrefs.getInt("device.ctimes", 0);
	}

	private final MyBinder myBinder = new MyBinder();

	public class MyBinder extends Binder
	{
		public CommuniateAlarmService getService()
		{
			return CommuniateAlarmService.this;
		}
	}

	/**
	 * Shared counter used as both the notification id and the PendingIntent request code. Each
	 * post gets its own id and its own PendingIntent, so earlier notifications are not replaced.
	 */
	public static int number = 0;

	public NotificationManager getNotifierManager()
	{
		return notifierManager;
	}

	public void setNotifierManager(NotificationManager notifierManager)
	{
		this.notifierManager = notifierManager;
	}

	private void initPushBroadCastReceiver()
	{
		// Acts only on show.notification broadcasts whose DCAR_DATA_APP extra matches this
		// package, and posts one notification per order. The order list extra must be present,
		// because its size is read without a null check.
		pushReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null)
				{
					String action = intent.getAction();
					if (Constants.DEBUG)
						Log.e(LOGTAG, "start   notificationReceiver.........." + action);
					if ("com.oblarix.dcar.show.notification".equals(action))
					{
						String appPackageName = intent.getStringExtra("DCAR_DATA_APP");
						if (Constants.DEBUG)
						{
							Log.e("", "getPackageName:" + appPackageName);
							Log.e("", "getApplication:" + context.getPackageName());
						}
						if (context.getPackageName().equals(appPackageName))
						{
							ArrayList<Order> mlist = intent.getParcelableArrayListExtra("DCAR_DATA_APP_DATA");
							int size = mlist.size();
							for (int i = 0; i < size; i++)
							{
								Order order = mlist.get(i);
								Notification notification = new Notification(device.rId, "", System.currentTimeMillis());

								// With soundtype 1 the notification uses lights, vibration and the
								// bundled raw sound; any other value uses only the default sound.
								if (device.soundtype == 1)
								{
									notification.defaults |= Notification.DEFAULT_LIGHTS;
									notification.defaults |= Notification.DEFAULT_VIBRATE;
									notification.sound = Uri.parse("android.resource://com.oblarix.dcar/raw/sound");
								}
								else
								{
									notification.defaults = Notification.DEFAULT_SOUND;
								}
								notification.flags |= Notification.FLAG_AUTO_CANCEL;
								// FLAG_INSISTENT makes the sound repeat until the notification is
								// cancelled or the notification window is opened.
								notification.flags |= Notification.FLAG_INSISTENT;
								Intent mIntent = new Intent();
								mIntent.setAction("com.oblarix.dcar.wake.DCAR_RECOMMEND");
								mIntent.putExtra("order", order);
								// The unique request code together with FLAG_UPDATE_CURRENT keeps
								// each order's extra in its own PendingIntent; tapping it reaches
								// DCarBroadcastRevicer.
								PendingIntent contentIntent = PendingIntent.getBroadcast(CommuniateAlarmService.this, number, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								notification.tickerText = "订单详细";
								String content = "您有来自：" + order.send_username + "的订单，联系电话：" + order.send_phone;
								notification.setLatestEventInfo(CommuniateAlarmService.this, device.notifyTitle, content, contentIntent);
								notifierManager.notify(number, notification);
								number++;
							}
						}
					}
				}
			};
		};
	}

	private void initUdpStartBroadCastReceiver()
	{
		// Each alarm tick starts a new thread so the network work runs off the main thread. Only
		// the first tick moves state from 0 to REGISTRATION.
		udpstartReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if ("com.oblarix.dcar.start".equals(action))
				{
					if (state == 0)
						state = MO_PUSH_STATE_REGISTRATION;
					mTime.setToNow();
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							mainThreadStart();
						}
					}).start();
				}
			}
		};
	}

	private void initConnectBroadCastReceiver()
	{
		// Checks Wi-Fi and mobile separately; a connection on either one counts as online.
		connectReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
				{
					if (Constants.DEBUG)
						Log.e(LOGTAG, "connect are changing.........");

					boolean isConnected = false;
					ConnectivityManager connectivity = (ConnectivityManager) CommuniateAlarmService.this.getSystemService(Context.CONNECTIVITY_SERVICE);

					// wifi and mobile are checked separately; a device may lack either radio
					NetworkInfo info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					NetworkInfo.State state = info == null ? null : info.getState();

					Log.d(LOGTAG, "wifi state " + state);

					if (NetworkInfo.State.CONNECTED == state)
					{
						isConnected = true;
					}

					info = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					state = info == null ? null : info.getState();

					Log.d(LOGTAG, "2G/3G state " + state);

					if (NetworkInfo.State.CONNECTED == state)
					{
						isConnected = true;
					}

					if (!isConnected)
					{
						Toast.makeText(CommuniateAlarmService.this, "您的网络连接不通", Toast.LENGTH_LONG).show();

						// Going offline cancels only the alarm and keeps the service alive; the
						// next time the network connects, startAlarmService schedules the alarm
						// again.
						stopService(false);
					}
					else
					{
						startAlarmService();
					}
				}
			}
		};
	}

	/**
	 * Runs on a worker thread once per alarm tick. Any exception is logged, and the thread then
	 * ends.
	 */
	private void mainThreadStart()
	{
		try
		{
			if (Constants.DEBUG)
				Log.e(LOGTAG, "service is running...." + state);
			if (device == null)
				initDevice();

			if (!device.productype.equals("Business"))
			{
				// For non-Business users the 30th tick stops the service; for example, a count of
				// 29 becomes 30 and stopService runs.
				thread_num++;
				if (thread_num >= 30)
				{
					stopService();
					return;
				}
			}
			if (Constants.DEBUG)
				Log.e(LOGTAG, "main thread loop.............");

			switch (state)
			{
				// Replaces any old accessor with a fresh one that reports to update, then moves to
				// HEARTBEAT. No push is sent on this tick, so the first push happens on the next
				// one.
				case MO_PUSH_STATE_REGISTRATION:
					if (mPushAccesser != null)
					{
						mPushAccesser.cancel();
						mPushAccesser = null;
					}
					mPushAccesser = new PushAccesser();
					mPushAccesser.addObserver(this);
					state = MO_PUSH_STATE_HEARTBEAT;
					break;
				case MO_PUSH_STATE_HEARTBEAT:
					if (mPushAccesser == null)
					{
						mPushAccesser = new PushAccesser();
						mPushAccesser.addObserver(this);
					}
					// A tick that arrives while the accessor is not finished is skipped, so
					// requests do not overlap.
					if (mPushAccesser != null && mPushAccesser.isFinsh)
					{
						if (device == null)
							initDevice();
						mPushAccesser.push(device.userid);
					}
					break;
				default:

					break;
			}


		}
		catch (Exception e)
		{
			Log.e(LOGTAG, String.valueOf(e.getMessage()));
		}
	}

	private void stopService()
	{
		stopService(true);
	}

	/**
	 * false cancels only the alarm; true stops the service, and onDestroy then cancels the alarm
	 * and unregisters the receivers.
	 */
	private void stopService(boolean flag)
	{
		if (Constants.DEBUG)
			Log.e(LOGTAG, "error stop CommuniateService.......................");
		if (flag == false)
		{
			if (udpPIntent != null)
			{
				alarm.cancel(udpPIntent);
			}
		}
		else
		{
			stopSelf();
		}
	}

	private void destroyService()
	{
		if (mPushAccesser != null)
		{
			mPushAccesser.cancel();
			mPushAccesser = null;
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		if (observable instanceof PushAccesser)
		{
			// Taken only when data is null, which counts as one error; once ERROR_LIMIT is reached
			// the service stops.
			if (data == null && data instanceof JSONObject == false)
			{
				boolean eMore = validateErrorMore();
				if (eMore == false)
					stopService();
			}
			else
			{
				try
				{
					// If status_code or a count key is missing, a JSONException is thrown; it is
					// printed, and no error is counted.
					int status_code = ((JSONObject) data).getInt("status_code");
					if (status_code == 1)
					{
						// A new OrderlistAccesser is created for every successful push reply, and
						// it reports back to update.
						mOrderlistAccesser = new OrderlistAccesser();
						mOrderlistAccesser.addObserver(this);

						if (device == null)
							initDevice();
						if (device.productype.equals("Business"))
						{
							int wait_audit_order_count = ((JSONObject) data).getInt("wait_audit_order_count");
							// Caps the fetch at 5 orders: a count of 8 becomes 5, and a count of 3
							// stays 3.
							if (wait_audit_order_count >= 5)
							{
								wait_audit_order_count = 5;
							}
							mOrderlistAccesser.getOrderlistByMerchantId(device.userid, device.merchant_id, "1", 0, wait_audit_order_count);
						}
						else
						{
							int confirm_order_count = ((JSONObject) data).getInt("confirm_order_count");
							if (confirm_order_count > 0)
							{
								userNotification();
							}
						}
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (observable instanceof OrderlistAccesser)
		{
			// A null or empty order list produces no notification.
			if (data != null)
			{
				ArrayList<Order> orderlist = (ArrayList<Order>) data;
				if (orderlist.size() != 0)
				{
					Intent i = new Intent("com.oblarix.dcar.show.notification");
					i.putExtra("notification_msg", "news");
					i.putExtra("DCAR_DATA_APP", appPackageName);
					i.putExtra("DCAR_DATA_APP_DATA", orderlist);
					// Limits the broadcast to receivers in this app.
					i.setPackage(getPackageName());

					Log.e(LOGTAG, "broadcost push data");

					getApplication().sendBroadcast(i);
					// onDestroy clears pushReceiver, so the field is read once and checked before
					// the call.
					BroadcastReceiver receiver = pushReceiver;
					if (receiver != null)
					{
						// Notifications are posted through this direct call, on the observer's
						// thread.
						receiver.onReceive(CommuniateAlarmService.this, i);
					}
				}
			}
		}
	}

	private void userNotification()
	{
		// Posts one notification for confirmed orders, with lights, vibration and the default
		// sound. Its broadcast carries no extras, and it shares the number counter with the order
		// notifications.
		Notification notification = new Notification(device.rId, "", System.currentTimeMillis());

		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent mIntent = new Intent();
		mIntent.setAction("com.oblarix.dcar.wake.DCAR_RECOMMEND_USER");
		PendingIntent contentIntent = PendingIntent.getBroadcast(CommuniateAlarmService.this, number, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.tickerText = "外卖宝典";
		String content = "您的订单已被确定。";
		notification.setLatestEventInfo(CommuniateAlarmService.this, device.notifyTitle, content, contentIntent);
		notifierManager.notify(number, notification);
		number++;
	}
}
