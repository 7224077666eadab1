/*
 * Shows a merchant's goods grouped by category: a left-hand category menu, and beside it a list of
 * the chosen category's goods, with ways to add, edit and delete goods. The category list comes
 * from a JSON array cached in Preferences, or, when there is none, from
 * BusinessAllGoodlistAccesser, whose reply reaches update() through Observer. After any change to
 * merchantAllGoodList the code calls initView, which rebuilds gtList and then the menu and ghMap,
 * then updataSortMenu to refill the list, then reOrganizeData to write the list back to the cache.
 * Add and edit open DCarCommodityEditActivity and come back in onActivityResult; delete goes
 * through GoodAddorDelAccesser and comes back in update().
 */
package com.oblarix.dcar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.BusinessAllGoodlistAccesser;
import com.oblarix.dcar.accesser.GoodAddorDelAccesser;
import com.oblarix.dcar.accesser.GoodlistAccesser;
import com.oblarix.dcar.adapter.DishesAdapter;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.GOOD;
import com.oblarix.dcar.types.GOODHelper;
import com.oblarix.dcar.types.GoodType;
import com.oblarix.dcar.types.Merchant;
import com.oblarix.dcar.types.MerchantGoodList;
import com.oblarix.dcar.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCarCookbookActivity extends BaseActivity implements Observer {

	private View meunLayout;

	private TextView[] sortTextView;
	private LinearLayout meunSort;
	private View loadingLayout;
	private View errorLayout;

	private Merchant mMerchant;
	private ImageView showmaxImage;
	private PopupWindow popupWindow;
	private View showmaxImagelayout;
	private ListView mDishesList;
	private DishesAdapter mDishesAdapter;

	private View showmaxImagelayoutLoading;
	
	/**
	 * Holds the categories in menu order. Index i here matches index i of gtList and sortTextView,
	 * because initView and initMeun build both from this list in the same order.
	 */
	private ArrayList<MerchantGoodList> merchantAllGoodList = new ArrayList<MerchantGoodList>();
	/**
	 * Keyed by KEY_GOODTYPE strings. initMeun only puts entries, so rebuilding an existing
	 * category overwrites its entry under the same key.
	 */
	private HashMap<String, GOODHelper> ghMap = new HashMap<String, GOODHelper>();
	private ArrayList<GoodType> gtList;
	/**
	 * Builds the ghMap key from a category's id and type, so both fields must match for a lookup
	 * to succeed.
	 */
	private static final String KEY_GOODTYPE = "goods_type_id=%1$s,type=%2$s";
	private static final String KEY_GOOD = "goods_id=%1$s";
	/**
	 * Holds -1 while no category is selected; initMeun moves it to 0 once categories exist. It
	 * indexes gtList, sortTextView and merchantAllGoodList alike.
	 */
	private int sortCurrentIndex = -1;
	private HashMap<String, GOOD> orderGoodMap = new HashMap<String, GOOD>();
	private BusinessAllGoodlistAccesser mBusinessAllGoodlistAccesser;
	private GoodAddorDelAccesser mGoodAddorDelAccesser;
	private View addCommodity;

	/** 记录要编辑商品在列表中的位置 */
	private int editsortindex;
	/**
	 * Both are set by showDialogAddSort and read when the result arrives, in onActivityResult for
	 * edits and in update() for deletes.
	 */
	private int editposition;
	
	/** 是否有历史数据 */
	private boolean hasHistory = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-empty cached array lets the screen show without a network call. If parsing fails,
		// the items parsed before the error stay in merchantAllGoodList, hasHistory stays false,
		// and the goods are fetched from the server.
		String mgoos = Preferences.getMGOODS();
		if (mgoos != null && mgoos.length() > 0) {
			try {
				JSONArray jsonArray = new JSONArray(mgoos);
				for (int i = 0; i < jsonArray.length(); i++) {
					MerchantGoodList tm = new MerchantGoodList();
					tm.initMerchantGoodList((JSONObject) jsonArray.get(i));
					merchantAllGoodList.add(tm);
				}
				hasHistory = true;
			} catch (JSONException e) {
				hasHistory = false;
				e.printStackTrace();
			}

		}

		// Must come before initBaseUI and every findViewById call, which need the inflated layout.
		setContentView(R.layout.dcar_cookbook);
		initBaseUI();
		meunSort = ((LinearLayout) findViewById(R.id.meun_sort));

		// Runs before mDishesAdapter exists; it only builds gtList and the menu. The list itself
		// is filled by updataSortMenu further down, once the adapter is attached.
		initView(merchantAllGoodList);
		initLoadingView();
		mDishesList = (ListView) findViewById(R.id.listViewDishes);
		mDishesAdapter = new DishesAdapter(this);
		mDishesAdapter.isCookBook = true;
		// The footer is the "add goods" row. It is added before setAdapter, which older Android
		// versions require for footers.
		mDishesList.addFooterView(addCommodity);
		mDishesList.setAdapter(mDishesAdapter);
		mDishesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the goods of the category shown now.
				showDialogAddSort(position);
			}
		});

		initPhotoWindow();
		updataSortMenu(sortCurrentIndex);
		mGoodAddorDelAccesser = new GoodAddorDelAccesser();
		mGoodAddorDelAccesser.addObserver(this);
		mBusinessAllGoodlistAccesser = new BusinessAllGoodlistAccesser();
		mBusinessAllGoodlistAccesser.addObserver(this);
		
		// With cached data no fetch happens here; the user refreshes through onSynchronous.
		if (!hasHistory) {
			showLoading();
			mBusinessAllGoodlistAccesser.getAllGoodlist(DCarApplication
					.getLoginUser().merchant_id);
		}

	}

	private void initLoadingView() {
		addCommodity = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.simple_load_more_layout_s, null);
		addCommodity.setClickable(true);
		addCommodity
				.setBackgroundResource(R.drawable.listitem_home_seletor);
		addCommodity.findViewById(R.id.load).setVisibility(View.GONE);
		((TextView) addCommodity.findViewById(R.id.load_more)).setText("点击添加商品 ");

		addCommodity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no categories the edit screen gets only isAdd. Otherwise it also gets the
				// category list and the selected category, so the new good can be filed there.
				if (gtList == null || gtList.size() == 0) {
					Intent i = new Intent();
					i.setClass(DCarCookbookActivity.this,
							DCarCommodityEditActivity.class);
					i.putExtra("isAdd", true);
					startActivityForResult(i, DCarApplication.ADD_GOOD_REQUSET_CODE);
				} else {
					GoodType gt = gtList.get(sortCurrentIndex);
					if (gt != null) {
						Intent i = new Intent();
						i.setClass(DCarCookbookActivity.this, DCarCommodityEditActivity.class);
						i.putExtra("isAdd", true);
						i.putParcelableArrayListExtra("gtList", gtList);
						i.putExtra("GoodType", gt);
						startActivityForResult(i, DCarApplication.ADD_GOOD_REQUSET_CODE);
					}
				}
			}
		});

	}

	/** 初始化自定义列表选择 */
	private void initMeun(ArrayList<MerchantGoodList> gl) {
		// Clears the old menu, then makes one TextView and one GOODHelper per gtList entry. gl
		// must be at least as long as gtList and in the same order, which initView ensures by
		// building gtList from gl.
		if (meunSort != null) {
			meunSort.removeAllViews();
			if (sortTextView != null) {
				for (int i = 0; i < sortTextView.length; i++) {
					sortTextView[i] = null;
				}
				sortTextView = null;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, (int) Util
							.getDimension(this, TypedValue.COMPLEX_UNIT_DIP,
									50));
			if (gtList != null && gtList.size() > 0) {
				sortTextView = new TextView[gtList.size()];
				for (int i = 0; i < sortTextView.length; i++) {
					GoodType gt = gtList.get(i);
					sortTextView[i] = creatTextView(gt.goods_type_name);
					GOODHelper goodHelper = new GOODHelper();
					goodHelper.goodType = gt;
					// Each category gets its own GoodlistAccesser, observed by this activity,
					// whose uuid is the category's ghMap key.
					goodHelper.mGoodlistAccesser = new GoodlistAccesser();
					goodHelper.mGoodlistAccesser.addObserver(this);
					goodHelper.mGoodlistAccesser.uuid = String.format(
							KEY_GOODTYPE, gt.goods_type_id, gt.type);

					// The helper refers to the same goodarry list object held in
					// merchantAllGoodList, so the list shown for a category is that category's
					// stored list.
					goodHelper.goodList = gl.get(i).goodarry;
					// Marked loaded because the goods are already local and need no request.
					goodHelper.mLoadingStatus = GOODHelper.LoadingStatus.ok;
					ghMap.put(goodHelper.mGoodlistAccesser.uuid, goodHelper);

					final int index = i;
					sortTextView[i].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Clicking the selected item does nothing. Otherwise the previous item
							// gets the plain style back, the clicked one is highlighted, and its
							// goods are shown.
							if (sortCurrentIndex != index) {
								if (sortCurrentIndex >= 0
										&& sortCurrentIndex < sortTextView.length) {
									sortTextView[sortCurrentIndex]
											.setTextAppearance(
													DCarCookbookActivity.this,
													R.style.light_black_lv3);
									sortTextView[sortCurrentIndex]
											.setBackgroundResource(R.drawable.menu_btn_seletor);
								}
								((TextView) v).setTextAppearance(
										DCarCookbookActivity.this,
										R.style.blue_lv3);
								v.setBackgroundResource(R.drawable.menu_press);

								sortCurrentIndex = index;
								updataSortMenu(sortCurrentIndex);
							}

						}
					});
					meunSort.addView(sortTextView[i], params);
				}

				// A selection survives rebuilds. -1, on the first build or after a sync, becomes
				// 0, the first category.
				if (sortCurrentIndex < 0) {
					sortCurrentIndex = 0;
				}
				sortTextView[sortCurrentIndex]
						.setBackgroundResource(R.drawable.menu_press);
				sortTextView[sortCurrentIndex].setTextAppearance(this,
						R.style.blue_lv3);
			}

		}

	}

	private void showDialogAddSort(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The negative button deletes and the positive button edits, both acting on the good at
		// position in the selected category.
		builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				GoodType gt = gtList.get(sortCurrentIndex);
				if (gt != null) {
					String key = String.format(
							DCarCookbookActivity.KEY_GOODTYPE,
							gt.goods_type_id, gt.type);
					GOODHelper goodHelper = ghMap.get(key);
					// The progress dialog stays open until update() calls DialogAPI.hideDialog on
					// the server's reply.
					DialogAPI.showProgressDialog(
							DCarCookbookActivity.this,
							"删除中...", mGoodAddorDelAccesser).show();

					mGoodAddorDelAccesser.delGood(DCarApplication
							.getLoginUser().sid,
							goodHelper.goodList.get(position).goods_id);
					// Recorded so that update() removes this exact item when the server answers
					// with status_code 1.
					editsortindex = sortCurrentIndex;
					editposition = position;
				}

			}
		});
		builder.setPositiveButton("编辑", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				GoodType gt = gtList.get(sortCurrentIndex);
				if (gt != null) {
					String key = String.format(
							DCarCookbookActivity.KEY_GOODTYPE,
							gt.goods_type_id, gt.type);
					GOODHelper goodHelper = ghMap.get(key);
					// Recorded so that onActivityResult can remove the old copy before filing the
					// edited good.
					editsortindex = sortCurrentIndex;
					editposition = position;
					Intent i = new Intent();
					i.setClass(DCarCookbookActivity.this, DCarCommodityEditActivity.class);
					i.putExtra("isAdd", false);
					i.putParcelableArrayListExtra("gtList", gtList);
					i.putExtra("GoodType", gt);
					i.putExtra("good",goodHelper.goodList.get(position));
					startActivityForResult(i, DCarApplication.EDIT_GOOD_REQUSET_CODE);
				}

			}
		});

		builder.create().show();

	}

	private void updataSortMenu(final int sortCurrentIndex) {
		// The parameter hides the field of the same name. If there are no categories, or no helper
		// for the key, nothing changes and the loading or error view stays up.
		if (gtList != null && gtList.size() != 0) {
			GoodType gt = gtList.get(sortCurrentIndex);
			if (gt != null) {
				String key = String.format(KEY_GOODTYPE, gt.goods_type_id,
						gt.type);
				GOODHelper goodHelper = ghMap.get(key);
				if (goodHelper != null) {
					showListView();
					mDishesAdapter.setArrayList(goodHelper.goodList);
					mDishesAdapter.notifyDataSetInvalidated();
				}
			}
		}

	}

	/** 初始化基本模块 */
	private void initBaseUI() {
		mDishesList = (ListView) findViewById(R.id.listViewDishes);

		loadingLayout = findViewById(R.id.loading);
		errorLayout = findViewById(R.id.error);
		meunLayout = findViewById(R.id.meun_left);
		((TextView) errorLayout.findViewById(R.id.text)).setText("同步失败请重试");
	}

	/** 更新基本UI显示为加载页面 */
	private void showLoading() {
		// The three show* methods switch the same four views, so only one of loading, error, or
		// list plus menu is visible at a time.
		loadingLayout.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		mDishesList.setVisibility(View.GONE);
		meunLayout.setVisibility(View.GONE);
	}

	/** 更新基本UI显示为错误页面 */
	private void showErrorView() {
		loadingLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		mDishesList.setVisibility(View.GONE);
		meunLayout.setVisibility(View.GONE);
	}

	/** 更新基本UI显示为列表页面 */
	private void showListView() {
		loadingLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		mDishesList.setVisibility(View.VISIBLE);
		meunLayout.setVisibility(View.VISIBLE);
	}

	private void initPhotoWindow() {
		// A single full-screen popup is built once here and reused by every onMaxImage call.
		showmaxImagelayout = LayoutInflater.from(DCarCookbookActivity.this)
				.inflate(R.layout.dcar_popup_photo, null);
		showmaxImage = (ImageView) showmaxImagelayout
				.findViewById(R.id.maxImage);
		showmaxImagelayoutLoading = showmaxImagelayout
				.findViewById(R.id.loadinglayout);
		popupWindow = new PopupWindow(showmaxImagelayout,
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	}

	private TextView creatTextView(String str) {
		TextView textView = (TextView) LayoutInflater.from(this).inflate(
				R.layout.textview, null);
		// Starts in the unselected style; initMeun restyles the selected item.
		textView.setText(str);
		textView.setClickable(true);
		textView.setTextAppearance(DCarCookbookActivity.this,
				R.style.light_black_lv3);
		textView.setBackgroundResource(R.drawable.menu_btn_seletor);
		return textView;
	}

	public void onBack(View v) {
		finish();
	}

	public void onMaxImagePushIn(View v) {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	public void onMaxImage(View v) {
		// Acts only when the tapped view carries a tag, which is cast to GOOD. A popup that is
		// already showing is left as it is.
		if (v.getTag() != null) {
			final GOOD good = (GOOD) v.getTag();
			if (!popupWindow.isShowing()) {
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.push_out);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// The image download starts when the animation starts, with the loading
						// indicator hidden, and writes into showmaxImage.
						showmaxImagelayout.setVisibility(View.VISIBLE);
						showmaxImagelayoutLoading.setVisibility(View.GONE);
						DownloadUtil.getInstance().addTask(
								DCarCookbookActivity.this,
								new ImageViewDownloadTask(
										DCarCookbookActivity.this,
										good.goodsImage, showmaxImage));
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
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// On key down, Back first closes an open image popup and consumes the event. Any other
		// key, or Back with no popup, is handled normally.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				result = true;
			} else {
				result = super.dispatchKeyEvent(event);
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The edit screen must return a result code equal to the request code: ADD_GOOD for add,
		// EDIT_GOOD for edit.
		if (requestCode == DCarApplication.ADD_GOOD_REQUSET_CODE && resultCode == DCarApplication.ADD_GOOD_RESULT_CODE_OK) {
			GOOD good = data.getParcelableExtra("good");
			GoodType goodType = data.getParcelableExtra("goodType");
			// With no categories yet, a new category is made from the returned GoodType, holding
			// only this good.
			if (merchantAllGoodList == null || merchantAllGoodList.size() == 0) {
				if (merchantAllGoodList == null) {
					merchantAllGoodList = new ArrayList<MerchantGoodList>();
				}
				MerchantGoodList addMerchantGoodList = new MerchantGoodList();
				addMerchantGoodList.goods_type_id = goodType.goods_type_id;
				addMerchantGoodList.type = goodType.type;
				addMerchantGoodList.goods_type_name = goodType.goods_type_name;
				addMerchantGoodList.goodarry.add(good);
				merchantAllGoodList.add(addMerchantGoodList);
			} else {
				boolean isIN = false;
				for (int i = 0; i < merchantAllGoodList.size(); i++) {
					MerchantGoodList tmgl = merchantAllGoodList.get(i);
					// A category matches only when both goods_type_id and type are equal; with no
					// match a new category is appended at the end of the menu.
					if (tmgl.goods_type_id == goodType.goods_type_id
							&& tmgl.type == goodType.type) {
						merchantAllGoodList.get(i).goodarry.add(good);
						isIN = true;
					}
				}
				if (!isIN) {
					MerchantGoodList addMerchantGoodList = new MerchantGoodList();
					addMerchantGoodList.goods_type_id = goodType.goods_type_id;
					addMerchantGoodList.type = goodType.type;
					addMerchantGoodList.goods_type_name = goodType.goods_type_name;
					addMerchantGoodList.goodarry.add(good);
					merchantAllGoodList.add(addMerchantGoodList);
				}
			}
			// The menu is rebuilt before the list refresh so that gtList and ghMap reflect the new
			// good. The list is then persisted so the next launch sees it.
			initView(merchantAllGoodList);
			updataSortMenu(sortCurrentIndex);
			try {
				reOrganizeData(merchantAllGoodList);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		} else if (requestCode == DCarApplication.EDIT_GOOD_REQUSET_CODE && resultCode == DCarApplication.EDIT_GOOD_RESULT_CODE_OK) {
			GOOD good = data.getParcelableExtra("good");
			GoodType goodType = data.getParcelableExtra("goodType");
			// The old copy is removed from the category the edit began in, found through the
			// indices recorded by the dialog.
			merchantAllGoodList.get(editsortindex).goodarry.remove(editposition);
			boolean isIN = false;
			// The edited good goes back at its old position, clamped to the target's length. With
			// editposition 4 and a target category of 2 goods it lands at index 2, the end.
			for (int i = 0; i < merchantAllGoodList.size(); i++) {
				MerchantGoodList tmgl = merchantAllGoodList.get(i);
				if (tmgl.goods_type_id == goodType.goods_type_id
						&& tmgl.type == goodType.type) {
					// the target category may be shorter than the edited position
					merchantAllGoodList.get(i).goodarry.add(
							Math.min(editposition, merchantAllGoodList.get(i).goodarry.size()), good);
					isIN = true;
				}
			}
			if (!isIN) {
				MerchantGoodList addMerchantGoodList = new MerchantGoodList();
				addMerchantGoodList.goods_type_id = goodType.goods_type_id;
				addMerchantGoodList.type = goodType.type;
				addMerchantGoodList.goods_type_name = goodType.goods_type_name;
				addMerchantGoodList.goodarry.add(good);
				merchantAllGoodList.add(addMerchantGoodList);
			}
			// sortCurrentIndex is kept, so the menu still shows the category that was open before
			// the edit.
			initView(merchantAllGoodList);
			updataSortMenu(sortCurrentIndex);
			try {
				reOrganizeData(merchantAllGoodList);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onSynchronous(View v) {
		// The reply arrives later in update(), which hides the loading view.
		showLoading();
		mBusinessAllGoodlistAccesser.getAllGoodlist(DCarApplication
				.getLoginUser().merchant_id);
	}

	@Override
	public synchronized void update(Observable observable, Object data) {

		// Shown first so any reply leaves the loading view. The failure branches below switch to
		// the error view only when there is no cached data.
		showListView();
		if (observable instanceof BusinessAllGoodlistAccesser) {
			if (data != null) {
				// Parsing into a temporary list means a bad reply leaves the current goods
				// untouched.
				ArrayList<MerchantGoodList> tmerchantAllGoodList = new ArrayList<MerchantGoodList>();
				try {
					JSONArray jsonArray = new JSONObject(data.toString())
							.getJSONArray("data");
					for (int i = 0; i < jsonArray.length(); i++) {
						MerchantGoodList tm = new MerchantGoodList();
						tm.initMerchantGoodList((JSONObject) jsonArray.get(i));
						tmerchantAllGoodList.add(tm);
					}
					// The raw array is stored so that the next onCreate can show it without a
					// fetch.
					Preferences.savaMGOODS(jsonArray.toString());
					hasHistory = true;
				} catch (JSONException e) {
					
					e.printStackTrace();
					// A reply that fails to parse keeps the menu on screen, as a failed sync does.
					if(!hasHistory){
						showErrorView();
					}
					Toast.makeText(this, "同步失败请重试", Toast.LENGTH_LONG).show();
					return;
				}
				merchantAllGoodList = tmerchantAllGoodList;
				// The categories may have changed, so the selection is reset and initMeun picks
				// the first category.
				sortCurrentIndex = -1;
				initView(merchantAllGoodList);
				updataSortMenu(sortCurrentIndex);
			} else {
				if(!hasHistory){
					showErrorView();
					
				}
				Toast.makeText(this, "同步失败请重试", 3000).show();

			}

		} else if (observable instanceof GoodAddorDelAccesser) {
			DialogAPI.hideDialog();
			// Stays -1 when status_code is missing or not an integer; only 1 counts as success.
			int status_code = -1;
			try {
				status_code = ((JSONObject) data).getInt("status_code");
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			if (status_code == 1) {
				// Removes the item recorded by the delete button, then rebuilds, refreshes and
				// persists the same way an add does.
				merchantAllGoodList.get(editsortindex).goodarry
						.remove(editposition);
				initView(merchantAllGoodList);
				updataSortMenu(sortCurrentIndex);
				try {
					reOrganizeData(merchantAllGoodList);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				Toast.makeText(this, "删除成功", 3000).show();
			} else {
				Toast.makeText(this, "删除失败", 3000).show();
			}
		}
	}
	
	
	private void reOrganizeData(ArrayList<MerchantGoodList> merchantAllGoodList) throws JSONException{
		// Serializes each category in order and overwrites the Preferences entry that onCreate
		// reads.
		JSONArray jsonArray = new JSONArray();
		for(int i=0;i<merchantAllGoodList.size();i++){
			MerchantGoodList tt = merchantAllGoodList.get(i);
			jsonArray.put(tt.toJSONObject());
		}
		Preferences.savaMGOODS(jsonArray.toString());
		
	}

	private void initView(ArrayList<MerchantGoodList> merchantAllGoodList) {
	
		// The same gtList object is cleared and refilled, and sortCurrentIndex is not touched, so
		// the menu keeps its selection by index.
		if (gtList != null) {
			gtList.clear();
		} else {
			gtList = new ArrayList<GoodType>();
		}
		for (int i = 0; i < merchantAllGoodList.size(); i++) {
			GoodType gt = new GoodType();
			gt.goods_type_id = merchantAllGoodList.get(i).goods_type_id;
			gt.type = merchantAllGoodList.get(i).type;
			gt.goods_type_name = merchantAllGoodList.get(i).goods_type_name;
			gtList.add(gt);
		}
		initMeun(merchantAllGoodList);
	}

}
