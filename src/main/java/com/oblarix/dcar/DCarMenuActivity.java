/*
 * Shows one merchant's menu and collects an order from it. The Merchant comes from the launching
 * intent, and its goods types become a column of category tabs. Each tab owns a GOODHelper whose
 * GoodlistAccesser reports pages back through update, which redraws the list only when that
 * category is the one on screen. Dish quantities arrive as ORDER_ADD and ORDER_JIAN broadcasts and
 * are kept in orderGoodMap. getMeunList derives the item count and total price from that map, and
 * those two values drive the summary text, the order button and the order popup. onOk hands the
 * chosen goods to the address screen, and this activity finishes when that flow reports success.
 */
package com.oblarix.dcar;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.DCAccesser;
import com.oblarix.dcar.accesser.GoodlistAccesser;
import com.oblarix.dcar.adapter.DishesAdapter;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.helper.ListViewHelper;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.GOOD;
import com.oblarix.dcar.types.GOODHelper;
import com.oblarix.dcar.types.GOODHelper.LoadingStatus;
import com.oblarix.dcar.types.GoodType;
import com.oblarix.dcar.types.Merchant;
import com.oblarix.dcar.util.Constants;
import com.oblarix.dcar.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;

/**
 * Implements Observer so that every GoodlistAccesser created in initMeun can deliver its results
 * to update.
 */
public class DCarMenuActivity extends BaseActivity implements Observer {
    /**
     * Required: onCreate finishes at once without it, and almost every handler below reads it.
     */
    private Merchant mMerchant;
    /**
     * Parsed from the merchant's goods_type_list; its positions match sortTextView and
     * sortCurrentIndex one to one.
     */
    private ArrayList<GoodType> gtList;
    /**
     * 弹出大图窗口
     */
    private PopupWindow popupWindow;
    /**
     * 弹出订单窗口
     */
    private PopupWindow popupOrderWindow;

    /**
     * 大图视图
     */
    private View showmaxImagelayout;
    /**
     * 大图加载状态视图
     */
    private View showmaxImagelayoutLoading;
    /**
     * 菜单Layout
     */
    private LinearLayout meunSort;
    /**
     * 购买提交按钮
     */
    private Button OrdersBut;

    /**
     * 菜单数组
     */
    private TextView[] sortTextView;
    /**
     * 加载更多
     */
    private TextView load_more;
    /**
     * Spinner inside the footer view; it is visible only while a further page is being requested.
     */
    private ProgressBar mProgressBar;
    /**
     * 列表加载更多视图
     */
    private View loadingView;

    /**
     * Switches the screen between the dish list and the nodata, error and loading views.
     */
    private ListViewHelper mListViewHelper;
    /**
     * 大图imageview
     */
    private ImageView showmaxImage;

    /**
     * Total price text in the order popup, with the activity discount already taken off when it
     * applies.
     */
    private TextView countPircePOP;
    /**
     * Total number of items in the order popup.
     */
    private TextView sharePOP;
    /**
     * Holds one row per ordered unit; showPopup clears and rebuilds it each time the popup opens.
     */
    private LinearLayout orderlist;
    /**
     * Inner part of the order popup that plays the push_out animation.
     */
    private View popupOrderLayout;
    /**
     * Root view of the order popup, inflated once in initOrderWindow.
     */
    private View popupOrderWindowLayout;
    /**
     * 菜品列表适配器
     */
    private DishesAdapter mDishesAdapter;
    /**
     * 菜品列表
     */
    private ListView mDishesList;

    /**
     * 订单信息
     */
    private TextView resultTextView;
    /**
     * 活动提示信息
     */
    private TextView activity_msg;

    /**
     * 订单计数
     */
    private int count;
    /**
     * Latest totals, recomputed by onAdd and onJian from orderGoodMap; showPopup reads it to fill
     * the popup.
     */
    private MeunList menuList;
    /**
     * Keyed by KEY_GOOD, e.g. "goods_id=12", so a dish has one entry whatever category it was
     * added from; each GOOD's MYOrderNumber is its quantity.
     */
    private HashMap<String, GOOD> orderGoodMap = new HashMap<String, GOOD>();
    /**
     * Keyed by KEY_GOODTYPE, e.g. "goods_type_id=5,type=1", which is also the uuid of that
     * helper's accessor; this is how update finds the helper for an observable.
     */
    private HashMap<String, GOODHelper> ghMap = new HashMap<String, GOODHelper>();
    /**
     * Stays -1 until initMeun selects tab 0; afterwards it always indexes gtList and sortTextView.
     */
    private int sortCurrentIndex = -1;

    /**
     * count is the sum of price times quantity and share is the total number of units, both
     * rebuilt from scratch by getMeunList.
     */
    private class MeunList {
        public float count;
        public int share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the setup steps matters: initBaseUI creates mListViewHelper, which
        // updataSortMenu needs at the end, and initLoadingView must run before the footer is
        // attached.
        super.onCreate(savedInstanceState);
        mMerchant = getIntent().getParcelableExtra("merchant");
        if (mMerchant == null) {
            finish();
            return;
        }
        // A JSONException leaves gtList null, and the check below then closes the screen.
        try {
            gtList = GoodType.getGoodType(mMerchant.goods_type_list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Finishing on an empty list means initMeun never builds a zero-length tab array and
        // gtList.get(0) is never reached.
        if (gtList == null || gtList.size() == 0) {
            finish();
            return;
        }
        setContentView(R.layout.dcar_menu);
        initBaseUI();
        initMeun();
        initLoadingView();
        mDishesList = (ListView) findViewById(R.id.listViewDishes);
        mDishesAdapter = new DishesAdapter(this);
        // The footer is attached before setAdapter and then removed again, because older ListView
        // versions only accept footers later if one was present when the adapter was set.
        mDishesList.addFooterView(loadingView);
        mDishesList.setAdapter(mDishesAdapter);
        mDishesList.removeFooterView(loadingView);
        // Tapping a row expands or collapses its detail area. isOpenItem is stored on the GOOD so
        // the adapter can restore the state when rows are recycled.
        mDishesList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                View disheslayout = view.findViewById(R.id.disheslayout);
                View item = view.findViewById(R.id.item);
                View mark2 = view.findViewById(R.id.mark2);
                if (disheslayout.getVisibility() == View.VISIBLE) {
                    disheslayout.setVisibility(View.GONE);
                    item.setBackgroundResource(R.drawable.no_color);
                    mark2.setVisibility(View.GONE);
                    mDishesAdapter.goodList.get(position).isOpenItem = false;// 保存状态
                    mDishesAdapter.notifyDataSetChanged();
                } else {
                    disheslayout.setVisibility(View.VISIBLE);
                    item.setBackgroundColor(Color.parseColor("#f4f4f4"));
                    mark2.setVisibility(View.VISIBLE);
                    mDishesAdapter.goodList.get(position).isOpenItem = true;// 保存状态
                }
            }
        });
        resultTextView = (TextView) findViewById(R.id.result);
        // Starts at 0 items and 0 price until the first order broadcast arrives.
        resultTextView.setText(getString(R.string.order_count, 0, 0));
        initPhotoWindow();
        initOrderWindow();

        // 广播注册
        setupBroadCast();

        // initMeun has set the index to 0 by now, so this loads or shows the first category.
        updataSortMenu(sortCurrentIndex);
    }

    /**
     * Builds the "load next page" footer; a tap on it asks for the next page of the current
     * category.
     */
    private void initLoadingView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadingView = inflater.inflate(R.layout.simple_load_more_layout_s, null);
        loadingView.setClickable(true);
        loadingView.setBackgroundResource(R.drawable.listitem_home_seletor);
        mProgressBar = (ProgressBar) loadingView.findViewById(R.id.load);
        mProgressBar.setVisibility(View.GONE);
        load_more = (TextView) loadingView.findViewById(R.id.load_more);
        load_more.setText("点击加载下一页 ");
        loadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressBar.setVisibility(View.VISIBLE);
                load_more.setText("加载中...");
                // Passing true makes updataSortMenu request only the next page, without a full
                // refresh.
                updataSortMenu(sortCurrentIndex, true);
            }
        });
    }

    /**
     * Creates one tab per goods type, together with its GOODHelper and accessor. Tab i, gtList
     * index i and the helper stored under that type's key must stay aligned.
     */
    private void initMeun() {
        meunSort = (LinearLayout) findViewById(R.id.meun_sort);
        sortTextView = new TextView[gtList.size()];

        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (Util.getDimension(this, TypedValue.COMPLEX_UNIT_DIP, 50)));
        GoodType gt;
        for (int i = 0; i < sortTextView.length; i++) {
            gt = gtList.get(i);
            sortTextView[i] = creatTextView(gt.goods_type_name);
            GOODHelper goodHelper = new GOODHelper();
            goodHelper.goodType = gt;
            goodHelper.mGoodlistAccesser = new GoodlistAccesser();
            goodHelper.mGoodlistAccesser.addObserver(this);
            // This uuid uses the same format as the keys built in updataSortMenu and update; if
            // they differ, results cannot be matched to their helper.
            goodHelper.mGoodlistAccesser.uuid = String.format(KEY_GOODTYPE, gt.goods_type_id, gt.type);
            ghMap.put(goodHelper.mGoodlistAccesser.uuid, goodHelper);

            final int index = i;
            sortTextView[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Tapping the tab that is already selected does nothing, so it triggers no new
                    // request.
                    if (sortCurrentIndex == index) {
                        return;
                    }
                    // Restores the unselected style of the previous tab; the range check covers
                    // the -1 start value.
                    if (sortCurrentIndex >= 0 && sortCurrentIndex < sortTextView.length) {
                        sortTextView[sortCurrentIndex].setTextAppearance(DCarMenuActivity.this, R.style.light_black_lv3);
                        sortTextView[sortCurrentIndex].setBackgroundResource(R.drawable.menu_btn_seletor);
                    }

                    ((TextView) v).setTextAppearance(DCarMenuActivity.this, R.style.blue_lv3);
                    v.setBackgroundResource(R.drawable.menu_press);
                    sortCurrentIndex = index;

                    updataSortMenu(sortCurrentIndex);
                }
            });
            meunSort.addView(sortTextView[i], params);
        }
        // Marks the first tab as selected without loading it; onCreate starts the load.
        sortCurrentIndex = 0;
        sortTextView[sortCurrentIndex].setBackgroundResource(R.drawable.menu_press);
        sortTextView[sortCurrentIndex].setTextAppearance(DCarMenuActivity.this, R.style.blue_lv3);
    }

    /**
     * With isloadingmore set, it requests the next page unless one is already loading. Otherwise
     * it shows whatever state the category's helper holds, and fetches the first page only for a
     * category that has never been requested.
     */
    private void updataSortMenu(int sortCurrentIndex, boolean isloadingmore) {
        GoodType gt = gtList.get(sortCurrentIndex);
        if (gt == null) {
            return;
        }
        String key = String.format(KEY_GOODTYPE, gt.goods_type_id, gt.type);
        GOODHelper goodHelper = ghMap.get(key);
        if (goodHelper == null) {
            return;
        }

        if (isloadingmore) {
            if (goodHelper.mLoadingStatus != LoadingStatus.loading) {
                goodHelper.mLoadingStatus = LoadingStatus.loading;
                goodHelper.isRefresh = false;
                // The page number is the count of loaded items divided by the page size. For
                // example, 40 items with a page size of 20 gives page 2, with the first page
                // numbered 0.
                goodHelper.mGoodlistAccesser.getGoodslist(mMerchant.merchant_id, gt.goods_type_id, gt.type, goodHelper.goodList.size()
                        / Constants.GOOD_PAGE_SIZE, Constants.GOOD_PAGE_SIZE);
            }
            return;
        }
        // normal means never requested; loading shows the cached rows, if any, with the footer
        // spinning; ok shows the cached rows; error shows the error view and leaves the status as
        // it is.
        switch (goodHelper.mLoadingStatus) {
            case normal:
                mListViewHelper.showLoading();
                goodHelper.mLoadingStatus = LoadingStatus.loading;
                goodHelper.isRefresh = true;
                // isRefresh true tells upDataCurrentMenu and upDataMenu to replace the list
                // instead of appending to it.
                goodHelper.mGoodlistAccesser.getGoodslist(mMerchant.merchant_id, gt.goods_type_id, gt.type, 0, Constants.GOOD_PAGE_SIZE);
                break;
            case loading:
                if (goodHelper.goodList == null) {
                    mListViewHelper.showLoading();
                } else {
                    mListViewHelper.showListView();
                    mProgressBar.setVisibility(View.VISIBLE);
                    load_more.setText("加载中...");
                    if (goodHelper.hasMoreData) {
                        // The footer-count checks keep at most one footer attached and add it only
                        // while more pages exist.
                        if (mDishesList.getFooterViewsCount() == 0) {
                            mDishesList.addFooterView(loadingView);
                        }
                    } else {
                        if (mDishesList.getFooterViewsCount() == 1) {
                            mDishesList.removeFooterView(loadingView);
                        }
                    }
                    mDishesAdapter.setArrayList(goodHelper.goodList);
                    mDishesAdapter.notifyDataSetInvalidated();
                }
                break;
            case ok:
                // An empty result still hands the list to the adapter, so rows from the previous
                // category are not left behind.
                if (goodHelper.goodList == null || goodHelper.goodList.size() == 0) {
                    mListViewHelper.showNoDataView();
                    mDishesAdapter.setArrayList(goodHelper.goodList);
                } else {
                    mListViewHelper.showListView();

                    if (goodHelper.hasMoreData) {
                        if (mDishesList.getFooterViewsCount() == 0) {
                            mDishesList.addFooterView(loadingView);
                        }
                    } else {
                        if (mDishesList.getFooterViewsCount() == 1) {
                            mDishesList.removeFooterView(loadingView);
                        }
                    }
                    mProgressBar.setVisibility(View.GONE);
                    load_more.setText("点击加载下一页");
                    mDishesAdapter.setArrayList(goodHelper.goodList);
                    mDishesAdapter.notifyDataSetInvalidated();
                }
                break;
            case error:
                mListViewHelper.showErrorView();
                break;
            default:
                break;
        }
    }

    /**
     * Normal tab display, with no next-page request.
     */
    private void updataSortMenu(int sortCurrentIndex) {
        updataSortMenu(sortCurrentIndex, false);
    }

    /**
     * Fills the header with the merchant name, stars and activity note, sets up the list state
     * helper, and starts the order button in its disabled minimum-price state.
     */
    private void initBaseUI() {
        // 初始化标题
        TextView title = (TextView) findViewById(R.id.merchant_name);
        title.setText(mMerchant.merchant_name);

        ImageView merchant_star1 = (ImageView) findViewById(R.id.merchant_star1);
        ImageView merchant_star2 = (ImageView) findViewById(R.id.merchant_star2);
        ImageView merchant_star3 = (ImageView) findViewById(R.id.merchant_star3);
        ImageView merchant_star4 = (ImageView) findViewById(R.id.merchant_star4);

        ImageView merchant_star5 = (ImageView) findViewById(R.id.merchant_star5);

        // Uses integer division of the three ratings. For example, 4+5+3=12 gives 4 stars and
        // 4+4+3=11 gives 3; a result of 0 or less leaves every star at its layout default.
        int lev = (mMerchant.recommend_level + mMerchant.recommend_level_2 + mMerchant.recommend_level_3) / 3;
        if (lev == 1) {
            merchant_star1.setImageResource(R.drawable.home_list_star_yellow);
        } else if (lev == 2) {
            merchant_star1.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star2.setImageResource(R.drawable.home_list_star_yellow);

        } else if (lev == 3) {
            merchant_star1.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star2.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star3.setImageResource(R.drawable.home_list_star_yellow);
        } else if (lev == 4) {
            merchant_star1.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star2.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star3.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star4.setImageResource(R.drawable.home_list_star_yellow);

        } else if (lev >= 5) {
            merchant_star1.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star2.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star3.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star4.setImageResource(R.drawable.home_list_star_yellow);
            merchant_star5.setImageResource(R.drawable.home_list_star_yellow);
        }
        mDishesList = (ListView) findViewById(R.id.listViewDishes);

        mListViewHelper = new ListViewHelper(this, mDishesList, findViewById(R.id.nodata), findViewById(R.id.error), findViewById(R.id.loading));
        OrdersBut = (Button) findViewById(R.id.Orders);
        OrdersBut.setText(mMerchant.start_send_price + "元起送");
        // Stays disabled until upOrderBtnState sees a total that reaches start_send_price.
        OrdersBut.setEnabled(false);

        activity_msg = (TextView) findViewById(R.id.activity_msg);
        // activity_id above 0 marks a merchant with a running activity; onNext and showPopup use
        // the same test to decide on login and the discount.
        if (mMerchant.activity_id > 0) {
            activity_msg.setVisibility(View.VISIBLE);
            activity_msg.setText(mMerchant.activity_info);
        } else {
            activity_msg.setVisibility(View.GONE);
        }
    }

    /**
     * The full-screen photo popup is created once and reused for every dish.
     */
    private void initPhotoWindow() {
        showmaxImagelayout = LayoutInflater.from(DCarMenuActivity.this).inflate(R.layout.dcar_popup_photo, null);
        showmaxImage = ((ImageView) showmaxImagelayout.findViewById(R.id.maxImage));
        showmaxImagelayoutLoading = showmaxImagelayout.findViewById(R.id.loadinglayout);
        popupWindow = new PopupWindow(showmaxImagelayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }

    /**
     * The order popup is created once here; showPopup only refills its texts and rows.
     */
    private void initOrderWindow() {
        popupOrderWindowLayout = LayoutInflater.from(DCarMenuActivity.this).inflate(R.layout.dcar_popup_order, null);
        countPircePOP = (TextView) popupOrderWindowLayout.findViewById(R.id.countPirce);
        sharePOP = (TextView) popupOrderWindowLayout.findViewById(R.id.share);

        TextView merchantName = (TextView) popupOrderWindowLayout.findViewById(R.id.merchantName);
        merchantName.setText(mMerchant.merchant_name);
        popupOrderLayout = popupOrderWindowLayout.findViewById(R.id.orderLayout);
        orderlist = (LinearLayout) popupOrderWindowLayout.findViewById(R.id.orderlist);
        popupOrderWindow = new PopupWindow(popupOrderWindowLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }

    /**
     * Each tab is inflated from a layout and starts in the unselected style, which the tab click
     * handlers swap.
     */
    private TextView creatTextView(String str) {
        TextView textView = (TextView) LayoutInflater.from(DCarMenuActivity.this).inflate(R.layout.textview, null);
        textView.setText(str);
        textView.setClickable(true);
        textView.setTextAppearance(this, R.style.light_black_lv3);
        textView.setBackgroundResource(R.drawable.menu_btn_seletor);
        return textView;
    }

    /**
     * Has the public (View) signature that Android requires for a layout onClick handler, as do
     * the other public on… methods below.
     */
    public void onBack(View v) {
        finish();
    }

    /**
     * 关闭大图
     * 
     * @param v
     */
    public void onMaxImagePushIn(View v) {
        // Dismisses only a popup that is showing; the back key in dispatchKeyEvent does the same.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 大图
     * 
     * @param v
     */
    public void onMaxImage(View v) {
        // The tapped view carries its GOOD as its tag, and a view without a tag is ignored. If the
        // popup is already showing, nothing happens.
        if (v.getTag() != null) {
            final GOOD good = (GOOD) v.getTag();
            if (popupWindow.isShowing()) {

            } else {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_out);
                animation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        showmaxImagelayout.setVisibility(View.VISIBLE);
                        showmaxImagelayoutLoading.setVisibility(View.GONE);
                        // The large image download is queued when the animation starts, so the
                        // image loads while the popup animates in.
                        DownloadUtil.getInstance().addTask(DCarMenuActivity.this,new ImageViewDownloadTask(DCarMenuActivity.this, good.goodsImage, showmaxImage));
                    }
                });
                showmaxImage.startAnimation(animation);
                popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * 关闭订单
     * 
     * @param v
     */
    public void onQuit(View v) {
        if (popupOrderWindow != null && popupOrderWindow.isShowing()) {
            popupOrderWindow.dismiss();
        }
    }

    /**
     * 跳转到操作订单
     * 
     * @param v
     */
    public void onNext(final View v) {
        // The checks run in order: busy status 3, closed status 2, business accounts, and then the
        // activity login rule. Each failure returns before the popup opens.
        if (mMerchant.business_status == 3) {
            Toast.makeText(this, "店家现在很忙，暂不能接受您的订单。", 3000).show();
            return;
        } else if (mMerchant.business_status == 2) {
            Toast.makeText(this, "店家还没营业呢，暂不能接受您的订单。", 3000).show();
            return;
        }
        if (DCarApplication.getLoginUser() != null && DCarApplication.getLoginUser().isBusiness) {
            Toast.makeText(DCarMenuActivity.this, "暂不支持商家用户下单", 3000).show();
            return;
        }
        // Activity merchants require a logged-in user with a non-empty sid. Choosing login opens
        // the login screen without showing the popup; cancel shows the popup, and the discount
        // then does not apply because its condition needs the same sid.
        if (mMerchant.activity_id > 0 && (DCarApplication.getLoginUser() == null || DCarApplication.getLoginUser().sid == null || DCarApplication
                .getLoginUser().sid.length() == 0)) {
            new AlertDialog.Builder(DCarMenuActivity.this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage("只有外卖宝典会员才能参加活动,你是否注册成为我们的会员?")
                    .setPositiveButton("登录or注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent();
                            i.setClass(DCarMenuActivity.this, DCarLoginActivity.class);
                            i.putExtra("isexit", true);
                            startActivity(i);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showPopup(v);
                        }
                    }).create().show();
            return;
        }

        showPopup(v);

    }

    /**
     * Optionally enforces a daily order limit, then fills the order popup from the current totals
     * and orderGoodMap and shows it.
     */
    private void showPopup(final View v) {
        if (Constants.LOC_LIMIT_NUMBER_ORDERS) {
            // 检测订单数量
            Time time = new Time();
            time.setToNow();
            // Built from android.text.format.Time, whose month is 0-based, and compared against
            // the part of the stored value before "@"; the count after "@" only applies when that
            // part is today's string.
            String timeString = time.year + "-" + time.month + "-" + time.monthDay;
            String orderNumber = Preferences.getOrderNumber();
            if (orderNumber != null && orderNumber.length() > 0) {
                String[] orderNumberInfo = orderNumber.split("@");
                if (orderNumberInfo[0].equals(timeString)) {
                    int number = Integer.parseInt(orderNumberInfo[1]);
                    // Ten or more orders recorded for today blocks the popup.
                    if (number >= 10) {
                        Toast.makeText(this, "你今天下单次数已经超过10次的限制", 3000).show();
                        return;
                    }
                }
            }
        }
        // When the popup is already showing, the rebuild is skipped, but showAtLocation below
        // still runs.
        if (popupOrderWindow.isShowing()) {

        } else {
            sharePOP.setText("" + menuList.share);

            if (mMerchant.activity_id > 0 && DCarApplication.getLoginUser() != null && DCarApplication.getLoginUser().sid != null
                    && DCarApplication.getLoginUser().sid.length() > 0 && DCarApplication.getLoginUser().activity_1_join_count < 2) {
                // Same condition as the discount row below. For example, a total of 35.5 with an
                // activity_sub_money of 5 shows "30.5元".
                countPircePOP.setText((menuList.count - mMerchant.activity_sub_money) + "元");
            } else {
                countPircePOP.setText(menuList.count + "元");
            }

            LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) (Util.getDimension(this, TypedValue.COMPLEX_UNIT_DIP, 40)));
            orderlist.removeAllViews();

            Iterator<Entry<String, GOOD>> iterator = orderGoodMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, GOOD> entry = iterator.next();
                GOOD val = entry.getValue();
                // Adds one row per unit, so a dish with quantity 3 appears three times, each row
                // with the unit price.
                for (int i = 0; i < val.MYOrderNumber; i++) {
                    LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listitem_order, null);
                    TextView dishesPrice = (TextView) layout.findViewById(R.id.dishesPrice);
                    dishesPrice.setText("" + val.price);
                    TextView dishesName = (TextView) layout.findViewById(R.id.dishesName);
                    dishesName.setText(val.goods_name);
                    orderlist.addView(layout, params);
                }
            }
            // 显示活动优惠
            if (mMerchant.activity_id > 0 && DCarApplication.getLoginUser() != null && DCarApplication.getLoginUser().sid != null
                    && DCarApplication.getLoginUser().sid.length() > 0 && DCarApplication.getLoginUser().activity_1_join_count < 2) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listitem_order, null);
                TextView dishesPrice = (TextView) layout.findViewById(R.id.dishesPrice);
                dishesPrice.setText("" + mMerchant.activity_sub_money);
                TextView dishesName = (TextView) layout.findViewById(R.id.dishesName);
                dishesName.setText("活动优惠");
                orderlist.addView(layout, params);
            }
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_out);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            popupOrderLayout.startAnimation(animation);
        }
        popupOrderWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes the photo popup first, then the order popup, and consumes the key each time;
        // only with neither popup showing does the default back handling run.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return true;
            }
            if (popupOrderWindow != null && popupOrderWindow.isShowing()) {
                popupOrderWindow.dismiss();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Copies every ordered GOOD into a list, passes it with the merchant to the address screen for
     * a result, and closes the order popup.
     */
    public void onOk(View v) {
        Intent i = new Intent();
        i.setClass(this, DCarSelectAddressActivity.class);
        ArrayList<GOOD> value = new ArrayList<GOOD>();
        Iterator<Entry<String, GOOD>> iterator = orderGoodMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, GOOD> entry = iterator.next();
            GOOD val = entry.getValue();
            value.add(val);
        }

        i.putExtra("mMerchant", mMerchant);
        i.putParcelableArrayListExtra("orderGoodArray", value);
        startActivityForResult(i, DCarApplication.ORDER_REQUSET_CODE);

        if (popupOrderWindow != null && popupOrderWindow.isShowing()) {
            popupOrderWindow.dismiss();
        }
    }

    /**
     * GOOD 减
     * 
     * @param g
     */
    private void onJian(GOOD g) {
        // A dish that is not in the map is ignored, so a decrease for something never added
        // changes nothing.
        String key = String.format(KEY_GOOD, g.goods_id);
        GOOD mapGD = orderGoodMap.get(key);
        if (mapGD != null) {
            // g carries the row's count after the tap, whether the broadcast copied it or not
            if (g.MYOrderNumber <= 0) {
                // A quantity of 0 or less removes the dish, so it no longer counts in the totals
                // or the popup.
                orderGoodMap.remove(key);
            } else {
                mapGD.MYOrderNumber = g.MYOrderNumber;
            }
            // Totals are always recomputed from the whole map, never adjusted step by step.
            menuList = getMeunList();
            resultTextView.setText(getString(R.string.order_count, menuList.share, menuList.count));
            upOrderBtnState(menuList.count);
            mDishesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * GOOD 加
     * 
     * @param g
     */
    private void onAdd(GOOD g) {
        String key = String.format(KEY_GOOD, g.goods_id);
        GOOD mapGD = orderGoodMap.get(key);
        if (mapGD == null) {
            orderGoodMap.put(key, g);
        } else {
            mapGD.MYOrderNumber = g.MYOrderNumber;
        }
        menuList = getMeunList();
        resultTextView.setText(getString(R.string.order_count, menuList.share, "" + menuList.count));
        upOrderBtnState(menuList.count);
        mDishesAdapter.notifyDataSetChanged();
    }

    /**
     * Example: with start_send_price 20, a total of 12.5 shows "还差7.5元起送" and stays disabled,
     * while a total of 25 enables "去买单". A zero total shows the plain minimum-price text.
     */
    private void upOrderBtnState(float count) {
        if (count == 0) {
            OrdersBut.setText(mMerchant.start_send_price + "元起送");
            OrdersBut.setEnabled(false);
        } else if ((mMerchant.start_send_price - count) > 0) {
            OrdersBut.setText("还差" + (mMerchant.start_send_price - count) + "元起送");
            OrdersBut.setEnabled(false);
        } else {
            OrdersBut.setText("去买单");
            OrdersBut.setEnabled(true);
        }
    }

    /**
     * Example: 2 × 12.5 plus 1 × 8 gives count 33.0 and share 3.
     */
    private MeunList getMeunList() {
        MeunList menuList = new MeunList();
        Iterator<Entry<String, GOOD>> iterator = orderGoodMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, GOOD> entry = iterator.next();
            GOOD val = entry.getValue();
            menuList.count += val.MYOrderNumber * val.price;
            menuList.share += val.MYOrderNumber;
        }
        return menuList;
    }

    /**
     * Registered in setupBroadCast and unregistered in onDestroy. It stays null when onCreate
     * finishes early, which is why onDestroy checks it.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Action names that senders must use for a quantity change; the intent carries the changed
     * GOOD under "good".
     */
    public static String ORDER_ADD = "ORDER_ADD";
    public static String ORDER_JIAN = "ORDER_JIAN";

    /**
     * Listens for quantity changes from the dish rows and routes them to onAdd or onJian.
     */
    private void setupBroadCast() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ORDER_ADD);
        intentFilter.addAction(ORDER_JIAN);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action.equals(ORDER_ADD)) {
                        GOOD good = intent.getParcelableExtra("good");
                        onAdd(good);
                    } else if (action.equals(ORDER_JIAN)) {
                        GOOD good = intent.getParcelableExtra("good");
                        onJian(good);
                    }
                }
            }
        };
        this.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Unregisters the receiver before the activity goes away, so no broadcast reaches a destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the order flow reports success, the same result is passed back to this screen's
        // caller and the menu closes.
        if (requestCode == DCarApplication.ORDER_REQUSET_CODE && resultCode == DCarApplication.ORDER_RESULT_CODE_OK) {
            setResult(DCarApplication.ORDER_RESULT_CODE_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the merchant's home page with the same Merchant.
     */
    public void onDetaile(View v) {
        Intent i = new Intent();
        i.setClass(this, DCarBusinessHomePageActivity.class);
        i.putExtra("merchant", mMerchant);
        startActivity(i);
    }

    public void onPhone(View v) {
        // ACTION_DIAL opens the dialer with the number filled in; nothing happens when the
        // merchant has no phone number.
        if (mMerchant != null && mMerchant.phone != null && mMerchant.phone.length() != 0) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mMerchant.phone));
            DCarApplication.getContext().option(mMerchant.phone);
            startActivity(intent);
        }
    }

    /**
     * Example key: "goods_id=12".
     */
    private static final String KEY_GOOD = "goods_id=%1$s";
    /**
     * Example key: "goods_type_id=5,type=1"; the tabs, ghMap and the accessor uuids all use this
     * format.
     */
    private static final String KEY_GOODTYPE = "goods_type_id=%1$s,type=%2$s";

    @Override
    public synchronized void update(Observable observable, Object data) {
        if (observable == null) {
            return;
        }
        GOODHelper goodHelper = ghMap.get(((DCAccesser) observable).uuid);
        GoodType gt = gtList.get(sortCurrentIndex);
        String key = String.format(KEY_GOODTYPE, gt.goods_type_id, gt.type);
        // 当前显示的分类直接刷新界面，其余分类只保存数据
        if (key.equals(((DCAccesser) observable).uuid)) {
            upDataCurrentMenu(goodHelper, data);
        } else {
            upDataMenu(goodHelper, data);
        }
    }

    /**
     * A null result marks the helper as error and keeps any rows already shown visible. A list
     * result sets the status to ok, decides from the page size whether a next page exists, and
     * replaces or appends rows according to isRefresh.
     */
    private void upDataCurrentMenu(GOODHelper goodHelper, Object data) {
        mProgressBar.setVisibility(View.GONE);
        load_more.setText("点击加载下一页");
        if (data == null) {
            goodHelper.mLoadingStatus = LoadingStatus.error;
            if (mDishesAdapter.getCount() == 0) {
                mListViewHelper.showErrorView();
            } else {
                mListViewHelper.showListView();
            }
        } else {
            ArrayList<GOOD> tdata = (ArrayList<GOOD>) data;
            goodHelper.mLoadingStatus = LoadingStatus.ok;

            // A full page means another page may exist. With a page size of 20, a result of 20
            // keeps the footer, while 7 removes it.
            if (tdata.size() == Constants.GOOD_PAGE_SIZE) {
                if (mDishesList.getFooterViewsCount() == 0) {
                    mDishesList.addFooterView(loadingView);
                }
                goodHelper.hasMoreData = true;
            } else {
                if (mDishesList.getFooterViewsCount() != 0) {
                    mDishesList.removeFooterView(loadingView);
                }
                goodHelper.hasMoreData = false;
            }
            // A refresh replaces the rows and may show the nodata view; a next page is appended
            // and keeps the current scroll position through notifyDataSetChanged.
            if (goodHelper.isRefresh) {
                goodHelper.setArrayList(tdata);
                mDishesAdapter.setArrayList(goodHelper.goodList);
                if (mDishesAdapter.getCount() == 0) {
                    mListViewHelper.showNoDataView();
                } else {
                    mListViewHelper.showListView();
                }
                mDishesAdapter.notifyDataSetInvalidated();
            } else {
                goodHelper.addArrayList(tdata);
                mDishesAdapter.setArrayList(goodHelper.goodList);
                mDishesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same bookkeeping as upDataCurrentMenu without touching any view; the stored result is shown
     * when the tab is selected and updataSortMenu reads the helper's state.
     */
    private void upDataMenu(GOODHelper goodHelper, Object data) {
        if (data == null) {
            goodHelper.mLoadingStatus = LoadingStatus.error;
        } else {
            goodHelper.mLoadingStatus = LoadingStatus.ok;
            if (((ArrayList) data).size() == Constants.GOOD_PAGE_SIZE) {
                goodHelper.hasMoreData = true;
            } else {
                goodHelper.hasMoreData = false;
            }
            if (goodHelper.isRefresh) {
                goodHelper.setArrayList((ArrayList) data);
            } else {
                goodHelper.addArrayList((ArrayList) data);
            }
        }
    }

}
