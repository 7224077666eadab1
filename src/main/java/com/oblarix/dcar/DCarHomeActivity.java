/*
 * Runs the app's main screen. It has a sliding side menu whose buttons swap fragments in the
 * content area, a header showing the logged-in user, and a switch that lets a business account
 * open or close its shop. onCreate builds both panes, shows the home fragment and registers a
 * broadcast receiver. Other screens then drive this activity by sending the toggle, login, logout
 * and update actions, and the receiver is removed again in onDestroy. The shop switch sends its
 * request through a BusinessEditAccesser, whose reply comes back through update() as an Observer.
 * Results of launched order and filter screens arrive in onActivityResult and are routed to the
 * order center or the home fragment.
 */
package com.oblarix.dcar;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.BusinessEditAccesser;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.fragment.AboutFragment;
import com.oblarix.dcar.fragment.ContentFragment;
import com.oblarix.dcar.fragment.DCarHomeFragment;
import com.oblarix.dcar.fragment.DCarOrderCenterFragment;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.service.ServiceManager;
import com.oblarix.dcar.types.Area;
import com.oblarix.dcar.types.Filter;
import com.oblarix.dcar.util.Constants;
import com.oblarix.dcar.util.Util;
import com.oblarix.dcar.widget.OnChangedListener;
import com.oblarix.dcar.widget.SlipButton;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Observer of its own BusinessEditAccesser, so update() receives the outcome of each
 * shop status change.
 */
public class DCarHomeActivity extends SlidingFragmentActivity implements
		Observer {
	
	/**
	 * Action names matched by the receiver built in setupBroadCast; each one selects a branch in
	 * onReceive.
	 */
	public static String TOGGLE = "toggle";
	public static String LOGIN = "login";
	public static String LOGOUT = "logout";
	public static String UP_APK = "up_apk";
	public static String UP_CONFIG = "up_config";
	public static String UP_MSG = "up_msg";
	// Held by this app alone (signature level, declared in the manifest), so only its own
	// broadcasts reach the receivers registered with it.
	public static final String BROADCAST_PERMISSION = "com.oblarix.dcar.permission.APP_BROADCAST";
	
	/**
	 * Set once by setupBroadCast; it stays null if onCreate never got that far, which onDestroy
	 * checks before unregistering.
	 */
	private BroadcastReceiver mReceiver = null;
	
	private View bookdinnerView;
	private View drinkView;
	private View myfavraiteView;
	private View ordercenterView;
	private View aboutView;
	private View menuView;
	
	/**
	 * Created and placed in onCreate, so the menu handlers hide or show it without a null check;
	 * onActivityResult still guards against null.
	 */
	private DCarHomeFragment mDCarHomeFragment;
	/**
	 * These four are created lazily on the first tap of their menu button and then kept, so later
	 * taps only show them again and each keeps its state.
	 */
	private ContentFragment drinkFragment;
	private ContentFragment myfavraiteFragment;
	private DCarOrderCenterFragment ordercenterFragment;
	private AboutFragment aboutFragment;
	
	/**
	 * Filled in onCreate with the visible window frame; its width sizes the sliding menu offset.
	 */
	private Rect rect = new Rect();
	
	private TextView user_info1;
	private TextView user_info2;
	private TextView sysmsg;
	private ImageView user_icon;
	
	private View shopsetlayout;
	private SlipButton slipbutton;
	private BusinessEditAccesser mBusinessEditAccesser;
	/**
	 * Holds the status last requested by the switch (1 for on, 3 for off) until update() learns
	 * whether the server accepted it, so it can be stored on success.
	 */
	private int setBusinessStatus;
	
	/**
	 * Set by the login broadcast from its reload extra and by logout to true; OnOrdercenter passes
	 * it on once and then clears it.
	 */
	public boolean needReload;
	private boolean isReSet = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //获取可见区域大小
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        
        setTitle("SlidingMenu Demo");
        //主内容区域
        setContentView(R.layout.dcar_home_content);
        
        //菜单区域
        setBehindContentView(R.layout.menu_layout);
        
        //用户信息
        user_info1 = (TextView)findViewById(R.id.user_info1);
        user_info2 = (TextView)findViewById(R.id.user_info2);
        user_icon = (ImageView)findViewById(R.id.user_icon);
        
        //系统通知
        sysmsg = (TextView)findViewById(R.id.sysmsg); 
        // A stored system message replaces the layout's text only when it is non-empty.
        String msg = Preferences.getSYSmsg();
        if(msg!=null && msg.length()>0) {
        	sysmsg.setText(msg);
        }
       
        FocusMsg();
        
        // Fills the header only when a user with a non-empty nick name is logged in; otherwise the
        // layout's own text stays.
        if(DCarApplication.getLoginUser()!=null && DCarApplication.getLoginUser().nick_name.length()>0) {
            user_info1.setText(DCarApplication.getLoginUser().nick_name);
            // Business accounts show their order count and a logo in a box 70 dip wide and of
            // natural height. Other users show their score and a 40 by 40 dip avatar. Both boxes
            // are vertically centred with a 16 dip left margin, and no download starts when
            // big_avatar ends with none.jpg.
            if(DCarApplication.getLoginUser().isBusiness) {
            	user_info2.setText("订单总量："+DCarApplication.getLoginUser().order_count);
            	if(!DCarApplication.getLoginUser().big_avatar.endsWith("none.jpg")) {
                	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Util.getDimension(
            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
                        70), LayoutParams.WRAP_CONTENT);
                	params.leftMargin = (int) Util.getDimension(
            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
            				16);
            		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            		user_icon.setLayoutParams(params);
                	// Hands the image load for user_icon to the shared DownloadUtil queue; the
                	// business header loads merchant_logo, while the check above reads big_avatar.
                	DownloadUtil.getInstance().addTask(this, new ImageViewDownloadTask(this, DCarApplication.getLoginUser().merchant_logo, user_icon));
                }
            } else {
            	user_info2.setText("积分：" + DCarApplication.getLoginUser().score);
            	if(!DCarApplication.getLoginUser().big_avatar.endsWith("none.jpg")) {
                	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Util.getDimension(
            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
            				40), (int) Util.getDimension(
            	    				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
            	    				40));
                	params.leftMargin = (int) Util.getDimension(
            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
            				16);
            		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            		user_icon.setLayoutParams(params);
                	DownloadUtil.getInstance().addTask(this, new ImageViewDownloadTask(this, DCarApplication.getLoginUser().big_avatar, user_icon));
                }
            }
        }
        
        
        shopsetlayout = findViewById(R.id.shopsetlayout);
        
        slipbutton=(SlipButton)findViewById(R.id.slipbutton);
        // The accesser must have this activity as observer before the first switch change, or
        // update() would never hide the progress dialog or confirm the change.
        mBusinessEditAccesser = new BusinessEditAccesser();
        mBusinessEditAccesser.addObserver(this);
        slipbutton.setOnChangeListener(new OnChangedListener() {
            @Override
            public void OnChanged(boolean CheckState) {
            	// The progress dialog stays up until update() calls DialogAPI.hideDialog.
            	DialogAPI.showProgressDialog(DCarHomeActivity.this, "设置中", null).show();
                // Maps the switch to the status codes sent to the server: on sends 1, off sends 3.
                // The same 3 is read back below to decide the switch position.
                if (CheckState) {
                	setBusinessStatus = 1;
                } else {
                	setBusinessStatus = 3;
                }
                mBusinessEditAccesser.editBusinessStatus(DCarApplication.getLoginUser().sid, setBusinessStatus);
            }
        });
        // Only business accounts see the shop switch. A business_status of 3 shows it off, and any
        // other value, for example 1, shows it on.
        if(DCarApplication.getLoginUser()!=null && DCarApplication.getLoginUser().isBusiness) {
        	shopsetlayout.setVisibility(View.VISIBLE);
        	if(DCarApplication.getLoginUser().business_status==3) {
        		slipbutton.setNowChoose(false);
        	} else {
        		slipbutton.setNowChoose(true);
        	}
        	
        } else {
        	shopsetlayout.setVisibility(View.GONE);
        }
        
        //菜单
        bookdinnerView = findViewById(R.id.btn_bookdinner);
        drinkView = findViewById(R.id.btn_drink);
        myfavraiteView = findViewById(R.id.btn_myfavraite);
        ordercenterView = findViewById(R.id.btn_ordercenter);
        aboutView = findViewById(R.id.btn_about);
        
        // The first fragment goes in with replace, which clears whatever sits in R.id.content;
        // later menu taps hide, show and add on top of it.
        mDCarHomeFragment = new DCarHomeFragment("DCarHomeFragment");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    	fragmentTransaction.replace(
				R.id.content, mDCarHomeFragment,"DCarHomeFragment");
		fragmentTransaction.commit();
		
        //侧滑界面
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidth(0);
        sm.setShadowDrawable(R.drawable.shadow);
        
        // Leaves a third of the visible width of the content in view when the menu is open; with a
        // frame 1080 px wide, that is 360 px.
        sm.setBehindOffset(rect.width()/3);
        sm.setFadeEnabled(true);
        sm.setFadeDegree(0.35f);
        // TOUCHMODE_MARGIN lets the menu be dragged open only from the screen edge, so swipes
        // inside the content fragments still reach them.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        
        // Registered last because the receiver writes to the header views and the shop switch
        // found above.
        setupBroadCast();
	}
	
	
	/**
	 * Builds one receiver for all six actions and registers it with BROADCAST_PERMISSION, so
	 * intents sent without that permission are not delivered here.
	 */
	private void setupBroadCast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TOGGLE);
		intentFilter.addAction(LOGIN);
		intentFilter.addAction(LOGOUT);
		intentFilter.addAction(UP_APK);
		intentFilter.addAction(UP_CONFIG);
		intentFilter.addAction(UP_MSG);
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					// The action is not null here, because the filter delivers only intents that
					// carry one of its actions.
					if (action.equals(TOGGLE)) {
						// Refocuses the message line before opening or closing the menu.
						FocusMsg();
						toggle();
					} else if (action.equals(LOGIN)) {
						// Repeats the header set-up from onCreate for the newly logged-in user,
						// and also shows or hides the shop switch for that user.
						needReload = intent.getBooleanExtra("reload", false);
						user_info1.setText(DCarApplication.getLoginUser().nick_name);
						
						if(DCarApplication.getLoginUser().isBusiness) {
			            	user_info2.setText("订单总量："+DCarApplication.getLoginUser().order_count);
			            	if(!DCarApplication.getLoginUser().big_avatar.endsWith("none.jpg")) {
			                	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Util.getDimension(
			            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
			                        70), LayoutParams.WRAP_CONTENT);
			                	params.leftMargin = (int) Util.getDimension(
			            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
			            				16);
			            		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			            		user_icon.setLayoutParams(params);
			                	DownloadUtil.getInstance().addTask(this, new ImageViewDownloadTask(DCarHomeActivity.this, DCarApplication.getLoginUser().merchant_logo, user_icon));
			                }
			            	shopsetlayout.setVisibility(View.VISIBLE);
			            	slipbutton.setNowChoose(DCarApplication.getLoginUser().business_status==3?false:true);
			            	// For a business account, starts the Business service with the user's
			            	// sid and merchant id, Constants.UDP_UDPFREQ_TIME, the launcher icon
			            	// and a new-order notice text; the logout branch stops it again.
			            	ServiceManager.getInstance().startService(DCarHomeActivity.this, "Business", 
			            			DCarApplication.getLoginUser().sid, DCarApplication.getLoginUser().merchant_id, 
			            			Constants.UDP_UDPFREQ_TIME, "android", R.drawable.ic_launcher, "您有新订单", 
			            			1, 1, 0);
			            } else {
			            	user_info2.setText("积分："+ DCarApplication.getLoginUser().score);
			            	if(!DCarApplication.getLoginUser().big_avatar.endsWith("none.jpg")) {
			            		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Util.getDimension(
			            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
			            				40), (int) Util.getDimension(
			                				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
			                				40));
			                	params.leftMargin = (int) Util.getDimension(
			            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
			            				16);
			            		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			            		user_icon.setLayoutParams(params);
			                	DownloadUtil.getInstance().addTask(this, new ImageViewDownloadTask(DCarHomeActivity.this, DCarApplication.getLoginUser().big_avatar, user_icon));
			                }
			            	shopsetlayout.setVisibility(View.GONE);
			            }
			        
					} else if (action.equals(LOGOUT)) {
						// Forces the next visit to the order center to reload. The header returns
						// to its login prompt, the icon is cleared and reset to 40 by 40 dip, and
						// the order service started at login is stopped.
						needReload = true;
						user_info1.setText("登录/注册");
						user_info2.setText("登录体验更多精彩");
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) Util.getDimension(
	            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
	            				40), (int) Util.getDimension(
	                				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
	                				40));
	                	params.leftMargin = (int) Util.getDimension(
	            				DCarHomeActivity.this, TypedValue.COMPLEX_UNIT_DIP,
	            				16);
	            		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	                	user_icon.setImageBitmap(null);
	                	user_icon.setLayoutParams(params);
						shopsetlayout.setVisibility(View.GONE);
						
						ServiceManager.getInstance().stopService(DCarHomeActivity.this);
					} else if(action.equals(UP_APK)) {
						// Passes the download URL and the message from the update notice to
						// DialogAPI.showExitDialog.
						String file_url = intent.getStringExtra("file_url");
						String status_message = intent.getStringExtra("status_message");
						DialogAPI.showExitDialog(DCarHomeActivity.this, status_message, file_url, false);
					} else if(action.equals(UP_CONFIG)) {
						String config_file_url = intent.getStringExtra("config_file_url");
						// Hands the new config URL to the application object for download.
						DCarApplication.getContext().downloadConfig(config_file_url);
					} else if(action.equals(UP_MSG)) {
						String msg = intent.getStringExtra("msg");
						// Replaces the shown system message directly; nothing is written to
						// Preferences here, so onCreate shows whatever was stored there.
						sysmsg.setText(msg);
					}
				}
			}
		};
		registerReceiver(mReceiver, intentFilter, BROADCAST_PERMISSION, null);
		
	}
	
	@Override
	protected void onDestroy() {
		// The null check covers an onCreate that ended before setupBroadCast; unregistering a
		// receiver that was never registered would throw.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * Moves focus to the system message line, and looks the view up itself in case it is called
	 * before onCreate has stored it.
	 */
	private void FocusMsg() {
		if(sysmsg==null) {
			sysmsg = (TextView)findViewById(R.id.sysmsg);
		}
		sysmsg.requestFocus();
		sysmsg.setFocusableInTouchMode(true);
	}
	
	/**
	 * Each menu handler follows the same order. It highlights its own button with slip_btn_up and
	 * resets the other four to the selector, then hides every other fragment that exists. It shows
	 * its own fragment, or adds it on the first tap, commits all of this as one transaction, and
	 * calls toggle() to close the menu.
	 */
	public void OnBookdinner(View v) {
		bookdinnerView.setBackgroundResource(R.color.slip_btn_up);
		drinkView.setBackgroundResource(R.drawable.slip_btn_seletor);
		myfavraiteView.setBackgroundResource(R.drawable.slip_btn_seletor);
		aboutView.setBackgroundResource(R.drawable.slip_btn_seletor);
		ordercenterView.setBackgroundResource(R.drawable.slip_btn_seletor);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		if (drinkFragment != null) 
			fragmentTransaction.hide(drinkFragment);
		if (myfavraiteFragment != null)
			fragmentTransaction.hide(myfavraiteFragment);
		if(aboutFragment != null)
			fragmentTransaction.hide(aboutFragment);
		if(ordercenterFragment != null)
			fragmentTransaction.hide(ordercenterFragment);
		// The home fragment is prepared before it is shown again; it is never added here, since
		// onCreate already put it in place.
		mDCarHomeFragment.readyHomeFragment();
		fragmentTransaction.show(mDCarHomeFragment);
		fragmentTransaction.commit();
		toggle();
	}
	
	public void OnDrink(View v) {
		
		drinkView.setBackgroundResource(R.color.slip_btn_up);
		bookdinnerView.setBackgroundResource(R.drawable.slip_btn_seletor);
		myfavraiteView.setBackgroundResource(R.drawable.slip_btn_seletor);
		aboutView.setBackgroundResource(R.drawable.slip_btn_seletor);
		ordercenterView.setBackgroundResource(R.drawable.slip_btn_seletor);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.hide(mDCarHomeFragment);
		if (myfavraiteFragment != null)
			fragmentTransaction.hide(myfavraiteFragment);
		if(aboutFragment != null)
			fragmentTransaction.hide(aboutFragment);
		if(ordercenterFragment != null)
			fragmentTransaction.hide(ordercenterFragment);
		// The first tap adds the drink fragment under the tag drinkFragment; later taps only show
		// it.
		if (drinkFragment == null) {
			drinkFragment = new ContentFragment("drinkFragment");
			fragmentTransaction.add(R.id.content, drinkFragment,"drinkFragment");
		} else {
			fragmentTransaction.show(drinkFragment);

		}
		
		
		fragmentTransaction.commit();
		toggle();
	}
	
	public void OnMyfavraite(View v) {
		myfavraiteView.setBackgroundResource(R.color.slip_btn_up);
		bookdinnerView.setBackgroundResource(R.drawable.slip_btn_seletor);
		drinkView.setBackgroundResource(R.drawable.slip_btn_seletor);
		aboutView.setBackgroundResource(R.drawable.slip_btn_seletor);
		ordercenterView.setBackgroundResource(R.drawable.slip_btn_seletor);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.hide(mDCarHomeFragment);
		if (drinkFragment != null)
			fragmentTransaction.hide(drinkFragment);
		if(ordercenterFragment != null)
			fragmentTransaction.hide(ordercenterFragment);
		if(aboutFragment != null)
			fragmentTransaction.hide(aboutFragment);
		if (myfavraiteFragment == null) {
			myfavraiteFragment = new ContentFragment("myfavraiteFragment");
			fragmentTransaction.add(R.id.content, myfavraiteFragment,"myfavraiteFragment");
		} else {
			fragmentTransaction.show(myfavraiteFragment);
		}
		fragmentTransaction.commit();
		toggle();
	}
	
	public void OnAbout(View v) {
		aboutView.setBackgroundResource(R.color.slip_btn_up);
		bookdinnerView.setBackgroundResource(R.drawable.slip_btn_seletor);
		drinkView.setBackgroundResource(R.drawable.slip_btn_seletor);
		myfavraiteView.setBackgroundResource(R.drawable.slip_btn_seletor);
		ordercenterView.setBackgroundResource(R.drawable.slip_btn_seletor);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.hide(mDCarHomeFragment);
		if (drinkFragment != null)
			fragmentTransaction.hide(drinkFragment);
		if(ordercenterFragment != null)
			fragmentTransaction.hide(ordercenterFragment);
		if (myfavraiteFragment != null)
			fragmentTransaction.hide(myfavraiteFragment);
		if (aboutFragment == null) {
			aboutFragment = new AboutFragment("aboutFragment");
			fragmentTransaction.add(R.id.content, aboutFragment,"aboutFragment");
		} else {
			fragmentTransaction.show(aboutFragment);
		}
		fragmentTransaction.commit();
		toggle();
	}
	
	/**
	 * Passes needReload once and then clears it, so only the first order-center visit after a
	 * login or logout reloads.
	 */
	public void OnOrdercenter(View v) {
		goOrdercenter(false, needReload);
		if(needReload) {
			needReload = false;
		}
		toggle();
	}
	
	public void onLogin(View view) {
		// A non-empty sid counts as logged in and opens the user center; a null user, a null sid
		// or an empty sid opens the login screen.
		Intent i=new Intent();
		if(DCarApplication.getLoginUser()!=null && DCarApplication.getLoginUser().sid!=null 
				&& DCarApplication.getLoginUser().sid.length()>0) {
			i.setClass(this, DCarUserCenterActivity.class);
		} else {
			i.setClass(this, DCarLoginActivity.class);
		}
		startActivity(i);
	}
	
	public void onSet(View view) {
	}
	
	/**
	 * Shared by the menu button and onActivityResult. On the first visit the fragment is only
	 * added; on later visits getOrderData(reload) is called before it is shown.
	 * isAllowingStateLoss picks commitAllowingStateLoss, which avoids the exception that commit
	 * throws once the activity state has been saved.
	 */
	private void goOrdercenter(boolean isAllowingStateLoss, boolean reload) {
		ordercenterView.setBackgroundResource(R.color.slip_btn_up);
		bookdinnerView.setBackgroundResource(R.drawable.slip_btn_seletor);
		myfavraiteView.setBackgroundResource(R.drawable.slip_btn_seletor);
		aboutView.setBackgroundResource(R.drawable.slip_btn_seletor);
		drinkView.setBackgroundResource(R.drawable.slip_btn_seletor);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.hide(mDCarHomeFragment);
		if (myfavraiteFragment != null)
			fragmentTransaction.hide(myfavraiteFragment);
		if (drinkFragment != null)
			fragmentTransaction.hide(drinkFragment);
		if(aboutFragment != null)
			fragmentTransaction.hide(aboutFragment);
		if (ordercenterFragment == null) {
			ordercenterFragment = new DCarOrderCenterFragment("ordercenterFragment");
			fragmentTransaction.add(R.id.content, ordercenterFragment,"ordercenterFragment");
		} else {
			ordercenterFragment.getOrderData(reload);
			fragmentTransaction.show(ordercenterFragment);
		}
		if(isAllowingStateLoss)
			fragmentTransaction.commitAllowingStateLoss();
		else
			fragmentTransaction.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An order placed from a launched screen opens the order center with a reload.
		// commitAllowingStateLoss is used because this callback can run before the activity is
		// resumed again.
		if(requestCode == DCarApplication.ORDER_REQUSET_CODE && 
				resultCode == DCarApplication.ORDER_RESULT_CODE_OK) {
			goOrdercenter(true, true);
			Toast.makeText(this, "请在订单列表中查看订单状态!", 3000).show();
		} else if(requestCode == DCarApplication.FILTER_REQUSET_CODE && 
				resultCode == DCarApplication.FILTER_RESULT_CODE_OK) {
			// A filter result replaces the home list's filter and reloads with reLoading(true). An
			// area result sets province, city, area and landmark and reloads with
			// reLoading(false).
			Filter filter = data.getParcelableExtra("Filter");
			if(mDCarHomeFragment == null)
				mDCarHomeFragment = new DCarHomeFragment("DCarHomeFragment");
			mDCarHomeFragment.setFilter(filter);
			mDCarHomeFragment.reLoading(true);
		} else if(requestCode == DCarApplication.FILTER_AREA_REQUSET_CODE && 
				resultCode == DCarApplication.FILTER_AREA_RESULT_CODE_OK) {
			if(mDCarHomeFragment == null)
				mDCarHomeFragment = new DCarHomeFragment("DCarHomeFragment");
			Area provinceId = data.getParcelableExtra("provinceId");
			Area cityId = data.getParcelableExtra("cityId");
			Area areaId = data.getParcelableExtra("areaId");
			Area landmarksId = data.getParcelableExtra("landmarksId");
			mDCarHomeFragment.setFilterArea(provinceId, cityId, areaId, landmarksId);
			mDCarHomeFragment.reLoading(false);
		} else if(requestCode == DCarApplication.FILTER_AREA_REQUSET_CODE && 
				resultCode == DCarApplication.FILTER_AREA_RESULT_CODE_LOC) {
			// The location result passes -1 for all four area levels and then calls reLoc on the
			// home fragment.
			mDCarHomeFragment.setFilterArea(-1, -1, -1, -1);
			mDCarHomeFragment.reLoc();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void update(Observable observable, Object data) {
		DialogAPI.hideDialog();
    	if(data!=null) {
			int status_code=0;
        	try {
        		status_code = ((JSONObject) data).getInt("status_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	if(status_code==1) {
        		JSONObject job = null;
        		// The stored session is a JSON string under dcar_sid. Its business_status is
        		// rewritten with the accepted value and saved back, so later reads of the stored
        		// session see it. If parsing fails, job stays null and only the in-memory user is
        		// updated.
        		String sid = Preferences.getSid("dcar_sid");
        		try {
        			job = new JSONObject(sid);
					job.put("business_status", setBusinessStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		
        		DCarApplication.getLoginUser().business_status = setBusinessStatus;
        		if(job!=null)
        			Preferences.saveSid("dcar_sid", job.toString());
        		Toast.makeText(this, "保存成功", 3000).show();
        	} else {
        		isReSet=true;
        		// On failure the switch returns to the last accepted status; for example, it goes
        		// off again if business_status is still 3.
        		slipbutton.setNowChoose(DCarApplication.getLoginUser().business_status==3?false:true);
        		Toast.makeText(this, "保存失败", 3000).show();
        	}
        } else {
        	isReSet=true;
        	slipbutton.setNowChoose(DCarApplication.getLoginUser().business_status==3?false:true);
        }
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles only the press of Back; the release and all other keys go to the default
		// dispatch. The press is always consumed: with the menu closed it asks whether to exit,
		// and with the menu open nothing happens.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			SlidingMenu sm = getSlidingMenu();
			if(!sm.isMenuShowing()) {
				new AlertDialog.Builder(this).setTitle(
						android.R.string.dialog_alert_title).setMessage(
						R.string.show_exit).setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Records the exit in Preferences before finishing this activity.
								Preferences.savaExit(true);
								DCarHomeActivity.this.finish();
							}
						}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Returning false leaves key handling inside the dialog to its default, so
						// Back dismisses it.
						return false;
					}
				}).create().show();
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the session start to the Umeng analytics agent; onPause reports its end, so the
		// two calls must stay paired.
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
