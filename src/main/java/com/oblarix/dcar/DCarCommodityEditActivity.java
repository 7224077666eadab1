/*
 * Lets the user add a new good or edit an existing one. The form collects a category, a name, a
 * price and an optional picture, checks them, and sends them through one of two accessers; a
 * successful reply closes the screen with the result. The category comes either from a picker
 * (system mode) or from free text (custom mode). Picker choices start from type JSON cached in
 * Preferences plus the type-2 entries passed in gtList, and are refreshed by a GoodTypeAccesser
 * request started in onCreate. Pictures come from the gallery or camera through a dialog, land in
 * bmUser in onActivityResult, and go out with the submit, while all three accessers report to
 * update, which tells their replies apart by the observable's class.
 */
package com.oblarix.dcar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.GoodAddorDelAccesser;
import com.oblarix.dcar.accesser.GoodEditAccesser;
import com.oblarix.dcar.accesser.GoodTypeAccesser;
import com.oblarix.dcar.api.CallBack;
import com.oblarix.dcar.api.CameraLibrary;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.api.ImageLibrary;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.GOOD;
import com.oblarix.dcar.types.GoodType;
import com.oblarix.dcar.types.GoodTypeParser;
import com.oblarix.dcar.util.Util;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for adding a good or editing one. It observes three accessers and finishes with result
 * ADD_GOOD_RESULT_CODE_OK after an add or EDIT_GOOD_RESULT_CODE_OK after an edit, with "good" and
 * "goodType" extras.
 */
public class DCarCommodityEditActivity extends BaseActivity implements Observer {

	/**
	 * Category source for onSubmit: MODE_SYSTEM takes the GoodType stored as mButton's tag,
	 * MODE_CUSTOM takes the name typed into customType. Only the two tabs change it, and an edit
	 * pins it to MODE_SYSTEM.
	 */
	private final static int MODE_SYSTEM = 1;
	private final static int MODE_CUSTOM = 2;
	private int Mode = MODE_SYSTEM;
	
	private View tab1, tab2, systemLayout, customLayout, commodityAlbums;
	private EditText customType, goodname, goodprice;
	private Button mButton;
	/**
	 * arrayGoodType holds the picker choices: types parsed from JSON plus every gtList entry whose
	 * type is 2. It is also the table getGoodstypename searches. gtList is the list handed in by
	 * the caller.
	 */
	private ArrayList<GoodType> arrayGoodType, gtList;
	private GoodType mGoodType;
	/**
	 * Good handed in by the caller; when present it pre-fills the form and locks the tabs. Whether
	 * submit adds or edits follows isAdd, not this field, and the edit calls read its goods_id.
	 */
	private GOOD good;
	private boolean isAdd;
	private CameraLibrary cameraLibrary;
	private ImageLibrary imageLibrary;
	private Dialog customDialog;
	private View dialogView;
	/**
	 * Picture picked in this session, passed to every add or edit call; it stays null when the
	 * user picks none.
	 */
	Bitmap bmUser = null;
	/**
	 * Address of the good's existing picture, loaded into the photo view at the end of onCreate.
	 */
	private String goodsImage;
	private GoodTypeAccesser mGoodTypeAccesser;
	private GoodAddorDelAccesser mGoodAddAccesser;
	private GoodEditAccesser mGoodEditAccesser;
	private PopupWindow popupWindow;
	private ImageView showmaxImage;
	private View showmaxImagelayout, showmaxImagelayoutLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLibrary = new ImageLibrary();
		cameraLibrary = new CameraLibrary();
		setContentView(R.layout.dcar_commodity_edit);
		TextView title = (TextView) findViewById(R.id.title);
		title.requestFocus();
		title.setFocusableInTouchMode(true);
		// The type JSON saved by the last successful type reply gives picker choices before the
		// network answers. An absent cache becomes "", which new JSONObject rejects with
		// JSONException, so the catch and the null check below leave an empty list.
		String merchantType = Preferences.getGoodType();
		if (merchantType == null || merchantType.length() == 0) {
			merchantType = "";
		}
		try {
			arrayGoodType = GoodTypeParser.ParserGoodType(new JSONObject(
					merchantType), 1);
		} catch (JSONException e) {
			arrayGoodType = null;
			e.printStackTrace();
		}
		gtList = this.getIntent().getParcelableArrayListExtra("gtList");
		if (arrayGoodType == null)
			arrayGoodType = new ArrayList<GoodType>();
		if (gtList != null) {
			for (int i = 0; i < gtList.size(); i++) {
				GoodType gtype = gtList.get(i);
				if (gtype.type == 2) {
					arrayGoodType.add(gtype);
				}
			}
		}
		// isAdd defaults to true when the extra is missing, so only a caller passing false gets
		// the edit calls.
		this.isAdd = this.getIntent().getBooleanExtra("isAdd", true);
		this.mGoodType = this.getIntent().getParcelableExtra("GoodType");
		this.good = this.getIntent().getParcelableExtra("good");

		tab1 = findViewById(R.id.tab1);
		tab2 = findViewById(R.id.tab2);
		systemLayout = findViewById(R.id.systemlayout);
		customLayout = findViewById(R.id.customlayout);

		customType = (EditText) findViewById(R.id.sortED);
		goodname = (EditText) findViewById(R.id.goodname);
		goodprice = (EditText) findViewById(R.id.goodprice);
		mButton = (Button) findViewById(R.id.sort_type);
		// Each tab handler does nothing if its mode is already active; otherwise it swaps the two
		// backgrounds and shows the matching layout.
		tab1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Mode != MODE_SYSTEM) {
					Mode = MODE_SYSTEM;
					tab1.setBackgroundResource(R.drawable.hostry_blue_bg);
					tab2.setBackgroundResource(R.drawable.hostry_bg_seletor);
					customLayout.setVisibility(View.GONE);
					systemLayout.setVisibility(View.VISIBLE);
				}

			}
		});

		tab2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Mode != MODE_CUSTOM) {
					Mode = MODE_CUSTOM;
					tab1.setBackgroundResource(R.drawable.hostry_bg_seletor);
					tab2.setBackgroundResource(R.drawable.hostry_blue_bg);
					customLayout.setVisibility(View.VISIBLE);
					systemLayout.setVisibility(View.GONE);
				}

			}
		});
		customLayout.setVisibility(View.GONE);
		systemLayout.setVisibility(View.VISIBLE);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(arrayGoodType == null || arrayGoodType.size() == 0)
					return;
				// Names are read from arrayGoodType at tap time and in the same order, so row i of
				// the picker maps to arrayGoodType entry i, and the choices reflect whatever
				// update last stored.
				String[] data = new String[arrayGoodType.size()];
				for(int i = 0;i<data.length;i++){
					data[i] = arrayGoodType.get(i).goods_type_name;
				}
				showItemSelecter("选择添加的分类", data, arrayGoodType);
			}
		});
		// The button's tag is the selected GoodType; a null tag is what onSubmit rejects in system
		// mode.
		if (mGoodType != null) {
			mButton.setText(mGoodType.goods_type_name);
			mButton.setTag(mGoodType);
		} else {
			mButton.setTag(null);
		}
		// Editing: the tabs stop responding and the form is forced into system mode, so the
		// category must come from the picker tag set above.
		if (good != null) {
			tab1.setClickable(false);
			tab2.setClickable(false);
			Mode = MODE_SYSTEM;
			tab1.setBackgroundResource(R.drawable.hostry_blue_bg);
			tab2.setBackgroundResource(R.drawable.hostry_bg_seletor);
			customLayout.setVisibility(View.GONE);
			systemLayout.setVisibility(View.VISIBLE);
			goodname.setText(good.goods_name);
			goodprice.setText(good.price + "");
			if (good.goodsImage != null) {
				goodsImage = good.goodsImage;
			}
		}

		// Observers are attached before getGoodType is called so its reply reaches update.
		mGoodTypeAccesser = new GoodTypeAccesser();
		mGoodTypeAccesser.addObserver(this);
		mGoodAddAccesser = new GoodAddorDelAccesser();
		mGoodAddAccesser.addObserver(this);
		mGoodEditAccesser = new GoodEditAccesser();
		mGoodEditAccesser.addObserver(this);
		mGoodTypeAccesser.getGoodType();

		initPhotoWindow();
		commodityAlbums = findViewById(R.id.albums);
		// Tapping the photo rebuilds the source dialog each time, asking for a 480 by 480 picture.
		commodityAlbums.findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						initDialog(480, 480);
						customDialog.show();
					}
				});
		commodityAlbums.findViewById(R.id.cancel).setVisibility(View.GONE);
		// Recreated while the gallery or camera was open: the dialog and the helpers' sizes come
		// back for the picture returned.
		if (savedInstanceState != null) {
			initDialog(480, 480);
			imageLibrary.restore(this, 480, 480);
			cameraLibrary.restore(this, 480, 480);
		}
		Log.e("", "goodsImage:" + goodsImage);
		// An existing picture is shown through the download queue; a newly picked bitmap later
		// replaces it in the same view.
		if (goodsImage != null && goodsImage.length() > 0) {
			DownloadUtil.getInstance()
					.addTask(
							this,
							new ImageViewDownloadTask(
									this,
									goodsImage,
									(ImageView) commodityAlbums
											.findViewById(R.id.photo)));
		}
	}

	/**
	 * Builds the picture-source dialog into customDialog, replacing any earlier one. The gallery
	 * and camera buttons pass w, h and request code 0 to the helper libraries; their results come
	 * back through onActivityResult, which dismisses this dialog.
	 */
	private void initDialog(final int w, final int h) {
		customDialog = new Dialog(this, R.style.CustomDialogStyle);
		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogView = View.inflate(this, R.layout.dialog_select_photo,
				null);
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
						imageLibrary.getImage(DCarCommodityEditActivity.this,
								0, w, h);
					}
				});
		dialogView.findViewById(R.id.camera).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cameraLibrary.takePicture(
								DCarCommodityEditActivity.this, 0, w, h);
					}
				});
		customDialog.setContentView(dialogView);

	}

	private void onMaxImage(final View v, final String tag) {
		if (!popupWindow.isShowing()) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_out);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					showmaxImagelayout.setVisibility(View.VISIBLE);
					showmaxImagelayoutLoading.setVisibility(View.GONE);
					DownloadUtil.getInstance().addTask(DCarCommodityEditActivity.this,
							new ImageViewDownloadTask(DCarCommodityEditActivity.this, tag, showmaxImage));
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
	
	/**
	 * Shows data as a list dialog; choosing row which sets the button's text to data[which] and
	 * its tag to goodTypes.get(which), so both must be in the same order, as mButton's handler
	 * builds them.
	 */
	private void showItemSelecter(String title, final String[] data, final ArrayList<GoodType> goodTypes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, data);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {// adapter中列表项点击的监听事件
				mButton.setText(data[which]);
				mButton.setTag(goodTypes.get(which));
			}
		});
		builder.create().show();
	}

	/**
	 * Checks run in this order, and the first failure shows a toast and returns: category, name,
	 * name characters, empty price, price format. Only then is a progress dialog bound to the
	 * chosen accesser shown and the request sent.
	 */
	public void onSubmit(View v) {
		String customTypeStr = customType.getText().toString();
		String goodnameStr = goodname.getText().toString();
		String goodpriceStr = goodprice.getText().toString();
		// Stays 0 in custom mode, where the type name is sent instead of an id.
		int goods_type_id = 0;
		if (Mode == MODE_SYSTEM) {
			if (mButton.getTag() == null) {
				Toast.makeText(this, "请选择商品类型", 3000).show();
				return;
			} else {
				goods_type_id = ((GoodType) mButton.getTag()).goods_type_id;
			}
		} else if (Mode == MODE_CUSTOM) {
			if (customTypeStr == null || customTypeStr.length() == 0) {
				Toast.makeText(this, "请输入商品类型名称", 3000).show();
				return;
			}
			if(Util.hasSpecialChars(customTypeStr)){
				Toast.makeText(this, "输入的商品类型名称不能包括特性字符", 3000).show();
				return;
			}
		}
		if (goodnameStr == null || goodnameStr.length() == 0) {
			Toast.makeText(this, "请输入商品名称", 3000).show();
			return;
		}
		if(Util.hasSpecialChars(goodnameStr)){
			Toast.makeText(this, "输入的商品名称不能包括特性字符", 3000).show();
			return;
		}
		if (goodpriceStr == null || goodpriceStr.length() == 0) {
			Toast.makeText(this, "请输入商品价格", 3000).show();
			return;
		}
		// Accepts an optional minus sign, digits, an optional dot and more digits: "12", "-3.5"
		// and "7." pass, while ".5" and "1,000" fail.
		if (!goodpriceStr.matches("^\\-?\\d+\\.?\\d*$")) {
			Toast.makeText(this, "您输入的商品价格格式有误", 3000).show();
			return;
		}
		if (isAdd) {
			DialogAPI.showProgressDialog(this, "提交中...", mGoodAddAccesser)
					.show();
			// A picked type whose type is 1 is sent by id through the system call. Any other
			// picked type, such as a type-2 entry from gtList, is sent by its name through the
			// custom call, the same path as typed text.
			if (Mode == MODE_SYSTEM) {
				if(((GoodType) mButton.getTag()).type == 1){
					mGoodAddAccesser.addGoodSystem(DCarApplication.getLoginUser().sid, goodnameStr,
							goodpriceStr, goods_type_id, bmUser);
				}
				else{
					mGoodAddAccesser.addGoodCustom(DCarApplication.getLoginUser().sid, goodnameStr,
							goodpriceStr, ((GoodType) mButton.getTag()).goods_type_name, bmUser);
				}
			} else {
				mGoodAddAccesser.addGoodCustom(DCarApplication.getLoginUser().sid, goodnameStr,
						goodpriceStr, customTypeStr, bmUser);
			}
		} else {
			DialogAPI.showProgressDialog(this, "修改中...", mGoodEditAccesser)
					.show();
			// Same split as the add branch, with good.goods_id naming the good to change.
			if (Mode == MODE_SYSTEM) {
				if(((GoodType) mButton.getTag()).type == 1){
					mGoodEditAccesser.editGoodSystem(DCarApplication.getLoginUser().sid, good.goods_id,
							goodnameStr, goodpriceStr, goods_type_id, bmUser);
				}else{
					mGoodEditAccesser.editGoodCustom(DCarApplication.getLoginUser().sid, good.goods_id,
							goodnameStr, goodpriceStr, ((GoodType) mButton.getTag()).goods_type_name, bmUser);
				}
				
			} else {
				mGoodEditAccesser.editGoodCustom(DCarApplication.getLoginUser().sid, good.goods_id,
						goodnameStr, goodpriceStr, customTypeStr, bmUser);
			}

		}

	}

	@Override
	public void update(Observable observable, Object data) {
		// The progress dialog is hidden for every reply, the type list included.
		DialogAPI.hideDialog();
		// A type reply rebuilds arrayGoodType the same way onCreate does and, on success, saves
		// the raw JSON as the cache read at the next start. A null reply leaves the current list
		// untouched.
		if (observable instanceof GoodTypeAccesser) {
			if (data != null) {
				try {
					arrayGoodType = GoodTypeParser.ParserGoodType(
							(JSONObject) data, 1);
					if (arrayGoodType == null)
						arrayGoodType = new ArrayList<GoodType>();
					if (gtList != null) {
						for (int i = 0; i < gtList.size(); i++) {
							GoodType gtype = gtList.get(i);
							if (gtype.type == 2) {
								arrayGoodType.add(gtype);
							}
						}
					}
					Preferences.savaGoodType(((JSONObject) data).toString());
				} catch (JSONException e) {
					// After a parse failure the list is empty, so a later reply can still look up
					// names in it.
					arrayGoodType = new ArrayList<GoodType>();
					e.printStackTrace();
				}
			}
		}

		else if (observable instanceof GoodAddorDelAccesser) {
			if (data != null) {
				// -1 marks a reply without a readable status_code, so it falls through to the
				// failure toast.
				int status_code = -1;
				try {
					status_code = ((JSONObject) data).getInt("status_code");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				if (status_code == 1) {
					GOOD good = new GOOD();
					GoodType goodType = new GoodType();
					// A JSON error while filling good or goodType is only logged; the result is
					// still returned with whatever fields were set before it.
					try {
						good.initGOOD((JSONObject) data);
						goodType.type = ((JSONObject) data).getInt("type");
						goodType.goods_type_id = ((JSONObject) data)
								.getInt("goods_type_id");
						if (goodType.type == 1) {// 系统分类
							// For type 1 the name is looked up by id in arrayGoodType; if the type
							// list holds no such id, the name is "".
							goodType.goods_type_name = getGoodstypename(goodType.goods_type_id);
						} else {// 自定类
							goodType.goods_type_name = ((JSONObject) data)
									.getString("self_type_name");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(this, "提交成功", 3000).show();
					Intent i = new Intent();
					i.putExtra("good", good);
					i.putExtra("goodType", goodType);
					// The caller tells an add from an edit by this code; the edit branch uses
					// EDIT_GOOD_RESULT_CODE_OK.
					this.setResult(DCarApplication.ADD_GOOD_RESULT_CODE_OK, i);
					this.finish();

				} else {
					Toast.makeText(this, "提交失败", 3000).show();
				}
			} else {
				Toast.makeText(this, "提交失败", 3000).show();
			}

		} else if (observable instanceof GoodEditAccesser) {
			// Same handling as the add reply; only the toasts and the result code differ.
			if (data != null) {
				int status_code = -1;
				try {
					status_code = ((JSONObject) data).getInt("status_code");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				if (status_code == 1) {
					GOOD good = new GOOD();
					GoodType goodType = new GoodType();
					try {
						good.initGOOD((JSONObject) data);
						goodType.type = ((JSONObject) data).getInt("type");
						goodType.goods_type_id = ((JSONObject) data)
								.getInt("goods_type_id");
						if (goodType.type == 1) {// 系统分类
							goodType.goods_type_name = getGoodstypename(goodType.goods_type_id);
						} else {// 自定类
							goodType.goods_type_name = ((JSONObject) data)
									.getString("self_type_name");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(this, "修改成功", 3000).show();
					Intent i = new Intent();
					i.putExtra("good", good);
					i.putExtra("goodType", goodType);
					this.setResult(DCarApplication.EDIT_GOOD_RESULT_CODE_OK, i);
					this.finish();
				} else {
					Toast.makeText(this, "修改失败", 3000).show();
				}
			} else {
				Toast.makeText(this, "修改失败", 3000).show();
			}
		}
	}

	/**
	 * Linear scan over the whole list; with duplicate ids the last match wins, and with no match
	 * the result is "". Example: ids [3, 5, 3] and a lookup of 3 return the third entry's name.
	 */
	private String getGoodstypename(int goods_type_id) {
		String name = "";
		for (int i = 0; i < arrayGoodType.size(); i++) {
			GoodType goodType = arrayGoodType.get(i);
			if (goodType.goods_type_id == goods_type_id) {
				name = goodType.goods_type_name;
			}
		}
		return name;
	}

	/**
	 * Finishes without setting a result.
	 */
	public void onBack(View v) {
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. GET_IMAGE is routed to imageLibrary, CAPTURE_IMAGE and
		// CROP_IMAGE to cameraLibrary.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == CallBack.GET_IMAGE) {
				imageLibrary.onActivityResult(requestCode, resultCode, data);
				// Reading the helper's bitmap into bmUser is what makes onSubmit send it. A null
				// result clears bmUser but leaves the earlier picture on screen.
				bmUser = imageLibrary.getImage();
				if (bmUser != null) {
					ImageView mImageView = (ImageView) commodityAlbums
							.findViewById(R.id.photo);
					mImageView.setImageBitmap(bmUser);
				}
			} else if (requestCode == CallBack.CAPTURE_IMAGE || requestCode == CallBack.CROP_IMAGE) {
				cameraLibrary.onActivityResult(requestCode, resultCode, data);
				bmUser = cameraLibrary.getImage();
				if (bmUser != null) {
					ImageView mImageView = (ImageView) commodityAlbums
							.findViewById(R.id.photo);
					mImageView.setImageBitmap(bmUser);
				}

			}
			customDialog.dismiss();
		}
	}
	
	/**
	 * Inflates the full-screen picture popup and keeps its image view and loading view in fields
	 * for later use.
	 */
	private void initPhotoWindow() {
		showmaxImagelayout = LayoutInflater.from(this).inflate(R.layout.dcar_popup_photo, null);
		showmaxImage = (ImageView) showmaxImagelayout.findViewById(R.id.maxImage);
		showmaxImagelayoutLoading = showmaxImagelayout.findViewById(R.id.loadinglayout);
		popupWindow = new PopupWindow(showmaxImagelayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				return result;
			}
		} 
		result = super.dispatchKeyEvent(event);
		return result;
	}

}
