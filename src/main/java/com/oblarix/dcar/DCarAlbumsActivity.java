/*
 * Shows a merchant's album of up to six pictures. When the caller says the user is the merchant,
 * it also lets them upload pictures into empty slots, delete pictures and replace the logo.
 * onCreate requests the merchant's details, and the Observer callback update receives results from
 * the detail, edit and delete accessors and redraws the slots through initAlbums. A picked or
 * captured image returns through onActivityResult and goes to the slot held in albums_mark, which
 * survives recreation. Each picture already on the server is stored as its view's tag, and the tag
 * decides whether a tap uploads or enlarges.
 */
package com.oblarix.dcar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.BusinessAlbumsDeleteAccesser;
import com.oblarix.dcar.accesser.BusinessDetailAccesser;
import com.oblarix.dcar.accesser.BusinessEditAccesser;
import com.oblarix.dcar.api.CallBack;
import com.oblarix.dcar.api.CameraLibrary;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.api.ImageLibrary;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.types.Img;
import com.oblarix.dcar.types.Merchant;
import com.oblarix.dcar.util.Util;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 商家相册
 * 
 */
public class DCarAlbumsActivity extends BaseActivity implements Observer{

	/*
	 * 此处的常量数表示相册
	 * dcaralbums的对应关系
	 */
	private static final int ALBUMS_1 = 0;
	private static final int ALBUMS_2 = 1;
	private static final int ALBUMS_3 = 2;
	private static final int ALBUMS_4 = 3;
	private static final int ALBUMS_5 = 4;
	private static final int ALBUMS_6 = 5;
	/**
	 * Used as an index next to the album slots, so positions 0 to 5 are pictures and 6 is the
	 * logo, both in albums_mark and in mBusinessEditAccesser.
	 */
	private static final int M_ICON = 6;
	
	//当前选择上传的相册位置（6为图标）
	private int albums_mark = -1;
	
	//商家id
	private int merchant_id;
	
	//按住大图显示popupwindow
	private View showmaxImagelayout,showmaxImagelayoutLoading;
	//大图
	private ImageView showmaxImage;
 
	
	/*
	 * 判断是否商家
	 * 是商家
	 * true
	 * 
	 * 不是商家
	 * false
	 */
	private boolean isMerchant;
	
	private PopupWindow popupWindow;  
	//商家图标
	private ImageView m_icon;
		
	//相册布局1
	private LinearLayout albumsLayout1;
	
	//相册布局2
	private LinearLayout albumsLayout2;
	
	//存放dcaralbums_item位置
	private View[] dcaralbums;
	
	//相册项的布局参数
	private LinearLayout.LayoutParams params;
	
	//选择照片的dialog
	private Dialog customDialog;
	private View dialogView;
	
	//商家详情
	private BusinessDetailAccesser mBusinessDetailAccesser;
		
	//图片处理类
	private ImageLibrary imageLibrary;
	private CameraLibrary cameraLibrary;
		
	/**
	 * There is one accessor per album slot plus one for the logo (7 = six slots + M_ICON). Each
	 * gets its index as uuid, so update can tell which slot a result belongs to.
	 */
	private BusinessEditAccesser[] mBusinessEditAccesser = new BusinessEditAccesser[7];
	//相册删除
	private BusinessAlbumsDeleteAccesser mBusinessAlbumsDeleteAccesser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_albums);
		
		// The merchant id defaults to -1 and the merchant flag to false when the extras are
		// absent. The picture helpers are created only for a merchant, because only a merchant can
		// upload.
		merchant_id = this.getIntent().getIntExtra("merchant_id", -1);
		isMerchant = this.getIntent().getBooleanExtra("isMerchant", false);
		dcaralbums = new View[6];
		if(isMerchant){
			//相册处理类
			imageLibrary = new ImageLibrary();
			cameraLibrary = new CameraLibrary();
		}else{
			((TextView)findViewById(R.id.title)).setText("店铺环境");
			findViewById(R.id.iconTitle).setVisibility(View.GONE);
			findViewById(R.id.m_icon).setVisibility(View.GONE);
			//隐藏textview,跳空隔离开
			findViewById(R.id.albumsTitle).setVisibility(View.INVISIBLE);
		}
		
		m_icon = (ImageView) findViewById(R.id.m_icon);
		albumsLayout1 = (LinearLayout) findViewById(R.id.albumsLayout1);
		albumsLayout2 = (LinearLayout) findViewById(R.id.albumsLayout2);
		
		for(int i = 0;i<7;i++){
			mBusinessEditAccesser[i] = new BusinessEditAccesser();
			mBusinessEditAccesser[i].addObserver(this);
		}
		
		if(isMerchant){
			// The current logo is downloaded into m_icon unless its path ends in "none.jpg".
			if(!DCarApplication.getLoginUser().merchant_logo.endsWith("none.jpg")){
				DownloadUtil.getInstance().addTask(this, new ImageViewDownloadTask(this, 
						DCarApplication.getLoginUser().merchant_logo, m_icon));
			}
		}

		mBusinessDetailAccesser = new BusinessDetailAccesser();
		mBusinessDetailAccesser.addObserver(this);
		//删除
		mBusinessAlbumsDeleteAccesser = new BusinessAlbumsDeleteAccesser();
		mBusinessAlbumsDeleteAccesser.addObserver(this);
		
		initView();
		// Recreated while the gallery or camera was open: the slot, its dialog and the helpers'
		// sizes come back, so the picture returned goes where it was asked for.
		if (isMerchant && savedInstanceState != null && savedInstanceState.getInt("albums_mark", -1) >= 0) {
			albums_mark = savedInstanceState.getInt("albums_mark");
			// These are the same sizes that onIcon and the slot taps pass to initDialog: 300x170
			// for the logo and 480x480 for album pictures.
			int w = albums_mark == M_ICON ? 300 : 480;
			int h = albums_mark == M_ICON ? 170 : 480;
			initDialog(w, h);
			imageLibrary.restore(this, w, h);
			cameraLibrary.restore(this, w, h);
		}
		/*
		 * 大图popup初始化
		 */
		initPhotoWindow();
		// Dismissing the progress dialog cancels the detail request. update hides the dialog again
		// when the result arrives.
		DialogAPI.showProgressDialog(this, "获取相册信息...", new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				mBusinessDetailAccesser.cancel();
				
			}
		}).show();
		mBusinessDetailAccesser.getMerchant(merchant_id);
	}
	
	/*
	 * 初始化布局
	 */
	private void initView() {
		// A single params object with 5dip side margins is shared by all six slot views.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)Util.getDimension(this, TypedValue.COMPLEX_UNIT_DIP, 5);
		params.rightMargin = (int)Util.getDimension(this, TypedValue.COMPLEX_UNIT_DIP, 5);
		for(int i = 0;i<=ALBUMS_6;i++){
			// state captures the loop index, so each slot's listener knows its own position.
			final int state = i;
			dcaralbums[i] = LayoutInflater.from(this).inflate(R.layout.dcar_albums_item, null);
			
			//大图显示
			dcaralbums[i].findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					/*
					 * tag 便是被点击这张图对应的bean
					 */
					Object tag = v.getTag();
					// A null tag marks an empty slot, so the tap opens the upload dialog for that
					// slot. A tagged slot opens the enlarged view of its Img instead.
					if(tag == null){
						albums_mark = state; 
						initDialog(480,480);
						customDialog.show();
					}else{
						onMaxImage(v,(Img) tag);
					}
				}
			});
			
			//删除
			dcaralbums[i].findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Object img = v.getTag();
					if (img != null) {
						//此处通知服务器删除
						DialogAPI.showProgressDialog(DCarAlbumsActivity.this, "删除中...", null).show();
						mBusinessAlbumsDeleteAccesser.deleteAlbums(DCarApplication
								.getLoginUser().sid, ((Img)img).img_path);
					}
				}
			});
			dcaralbums[i].findViewById(R.id.cancel).setVisibility(View.GONE);
			
			// Slots 0 to 2 go in the first row and slots 3 to 5 in the second.
			if(i >= 3){
				albumsLayout2.addView(dcaralbums[i],params);
			}else{
				albumsLayout1.addView(dcaralbums[i],params);
			}
			dcaralbums[i].setVisibility(View.GONE);
		}
		
		/*
		 * 最开始显示上传一张背景图
		 */
		dcaralbums[0].setVisibility(View.VISIBLE);
		
	}
	
	/*
	 * 大图显示点击
	 */
	public void onMaxImagePushIn(View v){
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
	}
	
	/*
	 * 点击相册放大查看
	 */
	private void onMaxImage(View v,final Img img){
		// The popup is shown only once at a time. When the animation starts, the loading view is
		// hidden and the full picture is downloaded into showmaxImage.
		if(!popupWindow.isShowing()){
			final Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_out);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					showmaxImagelayout.setVisibility(View.VISIBLE);
					showmaxImagelayoutLoading.setVisibility(View.GONE);
					DownloadUtil.getInstance().addTask(DCarAlbumsActivity.this, new ImageViewDownloadTask
							(DCarAlbumsActivity.this, img.img_path, showmaxImage));
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
				}
			});
			showmaxImage.startAnimation(animation);
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		}
	}
	
	/*
	 * 返回
	 */
	public void onBack(View v){
		finish();
	}
	
	/*
	 * 图标上传
	 */
	public void onIcon(View v){
		albums_mark = M_ICON;
		initDialog(300,170);
		customDialog.show();
	}
	
	/*
	 * 上传相片
	 */
	private void initDialog(final int w ,final int h){
		
		// A new dialog is built on every call so that its two buttons capture the current w and h,
		// which are passed on to the gallery or camera helper.
		customDialog = new Dialog(this, R.style.CustomDialogStyle);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogView = View.inflate(this, R.layout.dialog_select_photo, null);
		
		dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		dialogView.findViewById(R.id.loc_photo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imageLibrary.getImage(DCarAlbumsActivity.this, 0, w, h);
			}
		});
		dialogView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cameraLibrary.takePicture(DCarAlbumsActivity.this, 0, w, h);
			}
		});
	
		customDialog.setContentView(dialogView);
	}

	@Override
	public void update(Observable observable, Object data) {
		if(observable instanceof BusinessEditAccesser){
			if (data != null) {
				// If status_code is missing, the value stays 0 and the response is handled as a
				// failure.
				int status_code = 0;
				try {
					status_code = ((JSONObject) data).getInt("status_code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int uuid = Integer.parseInt(((BusinessEditAccesser) observable).uuid);
				if (status_code == 1) {
					/*
					 * uuid为6表示logo
					 */
					if (uuid < M_ICON) {
						Merchant tm = new Merchant();
						try {
							tm.initMerchant((JSONObject) data);
							initAlbums(tm);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(this, "上传icon成功", Toast.LENGTH_LONG).show();
					}
				} else {
					if (uuid < M_ICON) {
						// the slot is empty again: no tag, no picture
						dcaralbums[uuid].findViewById(R.id.photo).setTag(null);
						((ImageView) dcaralbums[uuid].findViewById(R.id.photo)).setImageResource(R.color.no_color);
						dcaralbums[uuid].findViewById(R.id.uplaoding)
								.setVisibility(View.GONE);
						dcaralbums[uuid].findViewById(R.id.cancel)
								.setVisibility(View.GONE);
					} else {
						Toast.makeText(this, "上传icon失败", Toast.LENGTH_LONG).show();
					}
				}
			}
		}else  if(observable instanceof BusinessDetailAccesser){
			DialogAPI.hideDialog();
			if(data == null){
				finish();
			}else{
				Merchant tm = (Merchant) data ;
				initAlbums(tm);
			}
		}else if(observable instanceof BusinessAlbumsDeleteAccesser){
			DialogAPI.hideDialog();
			if(data == null){
				finish();
			}else{
				Merchant tm = (Merchant) data ;
				initAlbums(tm);
			}
		}
	}
	
	/*
	 * 相册的初始化
	 * 
	 * 包括你是不是商家的初始化
	 */
	private void initAlbums(Merchant tm){
		// For example, with 2 images and a merchant user, slots 0 and 1 show their pictures with a
		// delete button, slot 2 shows as an empty upload slot, and slots 3 to 5 are hidden. With 6
		// or more images, only the first six appear and no upload slot is added.
		int size = tm.imgList.size();
		for(int i = 0;i<6;i++){
			if(i< size){
				Img img = tm.imgList.get(i);
				dcaralbums[i].setVisibility(View.VISIBLE);
				// Only a merchant's delete button gets the Img as its tag, so a visitor's delete
				// taps do nothing.
				if(!isMerchant){
					dcaralbums[i].findViewById(R.id.cancel).setVisibility(View.GONE);
					dcaralbums[i].findViewById(R.id.uplaoding).setVisibility(View.GONE);
					dcaralbums[i].findViewById(R.id.cancel).setTag(null);
					dcaralbums[i].findViewById(R.id.photo).setTag(img);
				}else{
					dcaralbums[i].findViewById(R.id.cancel).setVisibility(View.VISIBLE);
					dcaralbums[i].findViewById(R.id.uplaoding).setVisibility(View.GONE);
					dcaralbums[i].findViewById(R.id.cancel).setTag(img);
					dcaralbums[i].findViewById(R.id.photo).setTag(img);
				}
				//此处显示相册图片
				DownloadUtil.getInstance().addTask(this, new ImageViewDownloadTask(this, img.img_path, (ImageView)dcaralbums[i].findViewById(R.id.photo)));
			}else{
				dcaralbums[i].setVisibility(View.GONE);
				dcaralbums[i].findViewById(R.id.cancel).setTag(null);
				dcaralbums[i].findViewById(R.id.photo).setTag(null);
				
				dcaralbums[i].findViewById(R.id.cancel).setVisibility(View.GONE);
				dcaralbums[i].findViewById(R.id.uplaoding).setVisibility(View.GONE);
				
				((ImageView)dcaralbums[i].findViewById(R.id.photo)).setImageResource(R.color.no_color);
			}
		}
		if(isMerchant){
			if(size< 6){
				dcaralbums[size].setVisibility(View.VISIBLE);
				dcaralbums[size].findViewById(R.id.cancel).setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * 回调函数负责图片的返回
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored and leave the dialog open. After an OK result,
		// the dialog is dismissed whether or not an image came back.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			/*
			 * 当requestCode == GET_IMAGE表示是从本地获取照片
			 */
			case CallBack.GET_IMAGE:
				Bitmap bmUser = null;
				imageLibrary.onActivityResult(requestCode, resultCode, data);
				bmUser = imageLibrary.getImage();
				if(bmUser!=null){
					initImageView(albums_mark, bmUser);
				}
				break;
			/*
			 * 表示拍照获取相片
			 */
			case CallBack.CAPTURE_IMAGE:
			case CallBack.CROP_IMAGE:
				// Reuses the variable declared under GET_IMAGE, since all cases share one switch
				// scope.
				bmUser = null;
				cameraLibrary.onActivityResult(requestCode, resultCode, data);
				bmUser = cameraLibrary.getImage();
				if(bmUser!=null){
					initImageView(albums_mark, bmUser);
				}
				break;
			}
			customDialog.dismiss();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This lets onCreate send a picture returning after recreation to the same slot. The value
		// -1 means no upload is pending and is not restored.
		outState.putInt("albums_mark", albums_mark);
	}

	/*
	 * 设置我上传的图片
	 */
	
	private void initImageView(int index,Bitmap bitmap){
		// The picked picture is shown at once, and then it is sent through the accessor for that
		// index. The uuid is set first so that update can parse it back to the slot.
		if(index == M_ICON){
			m_icon.setImageBitmap(bitmap);
			mBusinessEditAccesser[M_ICON].uuid = index+"";
			mBusinessEditAccesser[M_ICON].merchantEditLogo(DCarApplication.getLoginUser().sid, bitmap);
		}else if(index < M_ICON){
			((ImageView)dcaralbums[index].findViewById(R.id.photo)).setImageBitmap(bitmap);
			// The uploading indicator stays visible until update either redraws the grid or clears
			// the slot.
			dcaralbums[index].findViewById(R.id.uplaoding).setVisibility(View.VISIBLE);
			mBusinessEditAccesser[index].uuid = index+"";
			mBusinessEditAccesser[index].merchantEditAlbum(DCarApplication.getLoginUser().sid,
					bitmap);
			
		}
	}
	
	/**
	 * 点击图片显示大图
	 */
	private void initPhotoWindow() {
		showmaxImagelayout = LayoutInflater.from(this).inflate(R.layout.dcar_popup_photo, null);
		showmaxImage = (ImageView) showmaxImagelayout.findViewById(R.id.maxImage);
		showmaxImagelayoutLoading = showmaxImagelayout.findViewById(R.id.loadinglayout);
		// The popup fills the whole screen. onMaxImagePushIn and the back key both close it.
		popupWindow = new PopupWindow(showmaxImagelayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		/*
		 * 退出的时候消失popupwindow
		 */
		if(event.getAction() == KeyEvent.ACTION_DOWN 
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			// While the popup is showing, Back only closes it and is consumed, so the activity
			// stays open.
			if(popupWindow != null && popupWindow.isShowing()){
				popupWindow.dismiss();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
}
