/*
 * Shows a paged list of orders in one of two modes, chosen from the logged-in user or a stored
 * guest SID. Plain users and guests share one list, one accesser and the isRefresh/isloading
 * flags. Business users get four status tabs, each with its own OrderHelper whose accesser uuid is
 * the tab index. Every accesser reports back through update(), which routes by mode; business
 * results for tabs not on screen are only cached and shown when that tab is reselected. initUser
 * or initBusiness must run before initLoadingView and initListView, because those use
 * orderListView, loadingView and mListViewHelper.
 */
package com.oblarix.dcar.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.DCarHomeActivity;
import com.oblarix.dcar.DCarOrderDetailActivity;
import com.oblarix.dcar.R;
import com.oblarix.dcar.accesser.DCAccesser;
import com.oblarix.dcar.accesser.OrderlistAccesser;
import com.oblarix.dcar.adapter.OrderAdapter;
import com.oblarix.dcar.helper.ListViewHelper;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.GOODHelper;
import com.oblarix.dcar.types.Order;
import com.oblarix.dcar.types.OrderHelper;
import com.oblarix.dcar.util.Constants;
import com.oblarix.dcar.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DCarOrderCenterFragment extends Fragment implements Observer {

    String text;

    private View userView;
    private View businessView;
    private PullToRefreshListView orderListView;
    private OrderAdapter mOrderAdapter;

    private ProgressBar mProgressBar;
    private TextView load_more;
    private View loadingView;

    private View buoy1;
    private View buoy2;
    private View buoy3;
    private View buoy4;
    private RadioGroup group;
    /**
     * Id of the previously checked tab button; the indicator slide starts from its buoy, and it is
     * updated only after the slide is started.
     */
    private int lastButtonID;
    private TranslateAnimation moveAnimation;

    private ListViewHelper mListViewHelper;
    private OrderlistAccesser mOrderlistAccesser;
    private boolean isBusiness = false;
    /**
     * User mode only: true makes the next response replace the adapter's list, false makes it
     * append as the next page.
     */
    private boolean isRefresh = false;

    /**
     * User mode only: set when a request is sent and cleared in updateUser, so getUserOrderlist
     * ignores calls while a response is pending.
     */
    private boolean isloading = false;
    /**
     * One state holder per business tab, indexed by sortCurrentIndex; stays null until
     * initBusiness runs, which getOrderData uses to build it only once.
     */
    private OrderHelper[] orderHelperArray;

    /**
     * Selected business tab, 0 to 3, set by the radio listener and read when a delayed tab message
     * or a response arrives.
     */
    private int sortCurrentIndex = 0;
    private boolean isGuest;
    private String guestSid;

    public DCarOrderCenterFragment() {
    }

    public DCarOrderCenterFragment(String text) {
        this.text = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the helpers, cached lists and flags across configuration
        // changes, while onCreateView still runs again and rebinds fresh views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_center, null);

        //返回按钮
        ImageView but = (ImageView) view.findViewById(R.id.back);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button sends a broadcast with the home activity's TOGGLE action rather
                // than finishing anything itself.
                Intent intent = new Intent(DCarHomeActivity.TOGGLE);
                getActivity().sendBroadcast(intent);

            }
        });

        userView = view.findViewById(R.id.user);
        businessView = view.findViewById(R.id.business);


        // A user counts as logged in only with a non-empty sid; a user with an empty sid falls
        // through to the guest check, and a missing or empty guest SID leaves neither mode active.
        if (DCarApplication.user != null && DCarApplication.user.sid.length() > 0) {
            isBusiness = DCarApplication.user.isBusiness;
            isGuest = false;
        } else {
            guestSid = Preferences.getGuestSID();
            if (guestSid == null || guestSid.length() <= 0) {
                isGuest = false;
            } else {
                isGuest = true;
            }
            isBusiness = false;
        }

        if (isBusiness) {
            initBusiness();

            if (DCarApplication.user != null) {
                // Loads or shows tab 0 according to its helper's current loading status.
                updataSortMenu(sortCurrentIndex);
            }

        } else {
            initUser();
            //如果账户已经登录，则读取数据。
            if (DCarApplication.user != null || isGuest) {
                // Sends page 0 as a refresh so the response replaces the list rather than
                // appending to it.
                mListViewHelper.showLoading();
                isRefresh = true;
                getUserOrderlist(0);
            }

        }

        // Without an account or guest SID, the list and footer are never set up, so no request or
        // footer action can reach them.
        if (DCarApplication.user != null || isGuest) {
            initLoadingView();
            initListView();
        }


        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button always forces a reload, rebuilding the user list state when
                // not in business mode.
                getOrderData(true);
            }
        });

        return view;
    }


    /**
     * Maps a tab index to the status filter sent with a merchant request: 1 gives "1", 2 gives
     * "2,3", 3 gives "4,5,6", and 0 or any other value gives an empty string.
     */
    private String getParameter(int i) {
        String str = "";

        if (i == 1) {
            str = "1";

        } else if (i == 2) {
            str = "2,3";
        } else if (i == 3) {
            str = "4,5,6";
        }

        return str;
    }

    private void initListView() {

        // Pulling the list down reloads page 0; in business mode the current tab's pending request
        // is cancelled first so that a slower earlier response is not applied on top of it.
        orderListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 当在ListView头部时，用户向下拉动触发刷新操作
                if (isBusiness) {
                    OrderHelper orderHelper = orderHelperArray[sortCurrentIndex];
                    orderHelper.mOrderlistAccesser.cancel();
                    orderHelper.mLoadingStatus = GOODHelper.LoadingStatus.loading;
                    orderHelper.isRefresh = true;
                    if (DCarApplication.getLoginUser() != null)
                        orderHelper.mOrderlistAccesser.getOrderlistByMerchantId(DCarApplication.getLoginUser().sid, DCarApplication.getLoginUser().merchant_id, getParameter(orderHelper.index), 0, Constants.ORDER_PAGE_SIZE);
                } else {
                    isRefresh = true;
                    getUserOrderlist(0);
                }
            }
        });

        // A new adapter starts empty, so a rebuilt list shows nothing until the next response
        // arrives.
        mOrderAdapter = new OrderAdapter(getActivity());
        // A reload runs this again on the same list, which must not get the footer twice.
        orderListView.removeFooterView(loadingView);
        orderListView.addFooterView(loadingView);

        orderListView.setAdapter(mOrderAdapter);
        loadingView.setVisibility(View.GONE);
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent i = new Intent();
                i.putExtra("isBusiness", isBusiness);
                i.putExtra("isGuest", isGuest);
                // The list counts one row ahead of the adapter's first order, so row 1 opens order
                // 0.
                i.putExtra("order", mOrderAdapter.getOrderList().get(position - 1));
                i.setClass(getActivity(), DCarOrderDetailActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Switches to the user layout and creates a fresh accesser observed by this fragment;
     * getOrderData calls this again on reload.
     */
    private void initUser() {
        userView.setVisibility(View.VISIBLE);
        businessView.setVisibility(View.GONE);

        orderListView = (PullToRefreshListView) userView.findViewById(R.id.listView);

        mListViewHelper = new ListViewHelper(getActivity(), orderListView, userView.findViewById(R.id.nodata), userView.findViewById(R.id.error), userView.findViewById(R.id.loading));

        mOrderlistAccesser = new OrderlistAccesser();
        mOrderlistAccesser.addObserver(this);
    }

    private void initBusiness() {

        userView.setVisibility(View.GONE);
        businessView.setVisibility(View.VISIBLE);

        orderListView = (PullToRefreshListView) businessView.findViewById(R.id.listView);
        buoy1 = businessView.findViewById(R.id.buoy1);
        buoy2 = businessView.findViewById(R.id.buoy2);
        buoy3 = businessView.findViewById(R.id.buoy3);
        buoy4 = businessView.findViewById(R.id.buoy4);
        // Only buoy1 starts visible, matching radio_button0 being checked below; the others hold
        // the same colour and appear only when a slide ends on them.
        buoy2.setBackgroundResource(R.color.light_blue);
        buoy3.setBackgroundResource(R.color.light_blue);
        buoy4.setBackgroundResource(R.color.light_blue);
        buoy2.setVisibility(View.INVISIBLE);
        buoy3.setVisibility(View.INVISIBLE);
        buoy4.setVisibility(View.INVISIBLE);

        /* 主菜单 */
        group = (RadioGroup) businessView.findViewById(R.id.main_radio);
        group.check(R.id.radio_button0);
        lastButtonID = R.id.radio_button0;

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Re-checking the same button skips the slide but still schedules the reload
                // below.
                if (checkedId != lastButtonID) {

                    final View startView = getViewByID(lastButtonID);
                    final View endView = getViewByID(checkedId);

                    tabMoveAnimation(startView, endView);
                }

                switch (checkedId) {
                    case R.id.radio_button0:
                        sortCurrentIndex = 0;
                        break;
                    case R.id.radio_button1:
                        sortCurrentIndex = 1;
                        break;
                    case R.id.radio_button2:
                        sortCurrentIndex = 2;
                        break;
                    case R.id.radio_button3:
                        sortCurrentIndex = 3;
                        break;
                    default:
                        break;
                }
                lastButtonID = checkedId;
                // The 500 ms delay matches the slide duration, so the list changes once the
                // indicator has arrived; rapid taps post several messages, each reading the tab
                // selected at that moment.
                mHandlerTab.sendEmptyMessageDelayed(0, 500);
            }
        });

        mListViewHelper = new ListViewHelper(getActivity(), orderListView, businessView.findViewById(R.id.nodata), businessView.findViewById(R.id.error), businessView.findViewById(R.id.loading));

        orderHelperArray = new OrderHelper[4];

        // Each accesser's uuid is its index as text, which updateBusiness parses back to find the
        // tab a response belongs to.
        for (int i = 0; i < orderHelperArray.length; i++) {
            orderHelperArray[i] = new OrderHelper();
            orderHelperArray[i].mOrderlistAccesser = new OrderlistAccesser();
            orderHelperArray[i].mOrderlistAccesser.addObserver(this);
            orderHelperArray[i].mOrderlistAccesser.uuid = "" + i;
            orderHelperArray[i].index = i;
        }

    }

    /**
     * page is a zero-based page number; a call made while a request is pending is dropped, and
     * guests send the stored guest SID in place of the user's sid.
     */
    private void getUserOrderlist(int page) {
        if (!isloading) {
            isloading = true;
            if (isGuest) {
                mOrderlistAccesser.getOrderlist(guestSid, page, Constants.ORDER_PAGE_SIZE);
            } else
                mOrderlistAccesser.getOrderlist(DCarApplication.user.sid, page, Constants.ORDER_PAGE_SIZE);
        }
    }

    private void updataSortMenu(int index) {
        updataSortMenu(index, false);
    }

    /**
     * Shows or loads one business tab from its helper's state. A load-more asks for the page after
     * the orders held; for example, 40 orders with a page size of 20 requests page 2.
     */
    private void updataSortMenu(int index, boolean isloadingmore) {
        OrderHelper orderHelper = orderHelperArray[index];

        if (isloadingmore) {
            // A request already in flight for this tab makes a load-more tap do nothing.
            if (orderHelper.mLoadingStatus == GOODHelper.LoadingStatus.loading) {

            } else {
                orderHelper.mLoadingStatus = GOODHelper.LoadingStatus.loading;
                orderHelper.isRefresh = false;
                orderHelper.mOrderlistAccesser.getOrderlistByMerchantId(DCarApplication.user.sid, DCarApplication.user.merchant_id, getParameter(orderHelper.index), orderHelper.orderList.size() / Constants.ORDER_PAGE_SIZE, Constants.ORDER_PAGE_SIZE);
            }
        } else {
            // normal sends the first request; loading shows any cached list while waiting; ok
            // shows the cache, or refetches if it is empty; error shows the error view.
            switch (orderHelper.mLoadingStatus) {
                case normal:
                    mListViewHelper.showLoading();
                    orderHelper.mLoadingStatus = GOODHelper.LoadingStatus.loading;
                    orderHelper.isRefresh = true;
                    orderHelper.mOrderlistAccesser.getOrderlistByMerchantId(DCarApplication.user.sid, DCarApplication.user.merchant_id, getParameter(orderHelper.index), 0, Constants.ORDER_PAGE_SIZE);
                    break;
                case loading:

                    if (orderHelper.orderList == null) {
                        mListViewHelper.showLoading();
                    } else {

                        // A pending page-0 reload leaves the footer idle and hands the list's pull
                        // header forceRefresh, while a pending load-more keeps the footer spinner
                        // running.
                        if (orderHelper.isRefresh) {
                            mListViewHelper.showListView();
                            mProgressBar.setVisibility(View.GONE);
                            load_more.setText("点击加载下一页");
                            orderListView.forceRefresh();
                        } else {
                            mListViewHelper.showListView();
                            mProgressBar.setVisibility(View.VISIBLE);
                            load_more.setText("加载中...");

                        }

                        //显示加载下一页按钮。
                        if (orderHelper.hasMoreData) {
                            loadingView.setVisibility(View.VISIBLE);
                        } else {
                            loadingView.setVisibility(View.GONE);
                        }

                        // Points the shared adapter at the tab's cached list, so switching tabs
                        // swaps the displayed orders without a new request.
                        mOrderAdapter.setArrayList(orderHelper.orderList);
                        mOrderAdapter.notifyDataSetInvalidated();
                    }
                    break;
                case ok:
                    if (orderHelper.orderList == null || orderHelper.orderList.size() == 0) {

                        mListViewHelper.showLoading();
                        orderHelper.mLoadingStatus = GOODHelper.LoadingStatus.loading;
                        orderHelper.isRefresh = true;
                        orderHelper.mOrderlistAccesser.getOrderlistByMerchantId(DCarApplication.user.sid, DCarApplication.user.merchant_id, getParameter(orderHelper.index), 0, Constants.ORDER_PAGE_SIZE);

                    } else {
                        mListViewHelper.showListView();
                        orderListView.onRefreshComplete();

                        //如果服务器端返回数据为20个
                        if (orderHelper.hasMoreData) {
                            loadingView.setVisibility(View.VISIBLE);
                        } else {
                            loadingView.setVisibility(View.GONE);
                        }

                        //标识停止加载
                        mProgressBar.setVisibility(View.GONE);
                        load_more.setText("点击加载下一页");

                        mOrderAdapter.setArrayList(orderHelper.orderList);
                        mOrderAdapter.notifyDataSetInvalidated();
                    }
                    break;
                case error:
                    mListViewHelper.showErrorView();
                    break;
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the delayed tab reload runs on that thread.
     */
    Handler mHandlerTab = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            updataSortMenu(sortCurrentIndex);
            super.handleMessage(msg);
        }

    };

    /**
     * The footer is built only once and reused, which is why initListView removes it before adding
     * it again.
     */
    private void initLoadingView() {
        if (loadingView == null) {

            loadingView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.simple_load_more_layout, null);
            loadingView.setClickable(true);
            loadingView.setBackgroundResource(R.drawable.listitem_home_seletor);
            mProgressBar = (ProgressBar) loadingView.findViewById(R.id.load);
            mProgressBar.setVisibility(View.GONE);
            load_more = (TextView) loadingView.findViewById(R.id.load_more);
            load_more.setText("点击加载下一页 ");
            loadingView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The spinner and loading text are set here and reset when any response
                    // reaches updateUser or upDataCurrentMenu.
                    mProgressBar.setVisibility(View.VISIBLE);
                    load_more.setText("加载中...");

                    if (isBusiness) {
                        updataSortMenu(sortCurrentIndex, true);
                    } else {
                        isRefresh = false;
                        // The next page is the count shown divided by the page size; with 20
                        // orders shown and a page size of 20 this asks for page 1.
                        getUserOrderlist(mOrderAdapter.getCount() / Constants.ORDER_PAGE_SIZE);
                    }
                }
            });

        }
    }

    private void tabMoveAnimation(final View startView, final View endView) {
        // Moves the old buoy by the distance between the two buoys' left edges; when the slide
        // ends the old buoy is hidden and the new one shown, so the indicator seems to travel to
        // the new tab.
        moveAnimation = new TranslateAnimation(0, endView.getLeft() - startView.getLeft(), 0, 0);
        Interpolator interpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.anim.decelerate_interpolator);
        moveAnimation.setInterpolator(interpolator);
        moveAnimation.setDuration(500);

        moveAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationRepeat(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startView.setVisibility(View.INVISIBLE);
                endView.setVisibility(View.VISIBLE);
            }
        });
        startView.startAnimation(moveAnimation);
    }


    /**
     * Any id other than the four tab buttons falls back to buoy1.
     */
    private View getViewByID(int id) {
        return (R.id.radio_button0 == id) ? buoy1 :
                (R.id.radio_button1 == id) ? buoy2 :
                        (R.id.radio_button2 == id) ? buoy3 :
                                (R.id.radio_button3 == id) ? buoy4 : buoy1;
    }


    public void onDestroy() {
        super.onDestroy();
    }

    public void onDetach() {
        super.onDetach();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public synchronized void update(Observable observable, Object data) {

        orderListView.onRefreshComplete();
        if (isBusiness) {
            updateBusiness(observable, data);
        } else {
            updateUser(observable, data);
        }
    }

    private void updateBusiness(Observable observable, Object data) {
        // The sender's uuid is its tab index; an index outside the four tabs is ignored.
        int index = Integer.parseInt(((DCAccesser) observable).uuid);
        if (index < 0 || index >= orderHelperArray.length) {
            return;
        }

        OrderHelper orderHelper = orderHelperArray[index];

        //如果是当前，则更新。
        //else 做简单的更新.
        if (orderHelperArray[sortCurrentIndex].mOrderlistAccesser.uuid.equals(((DCAccesser) observable).uuid)) {
            upDataCurrentMenu(orderHelper, data);
        } else {
            upDataMenu(orderHelper, data);
        }
    }


    /**
     * Applies a response to the visible tab: the footer is reset first, then the helper and the
     * shared adapter are updated together.
     */
    private void upDataCurrentMenu(OrderHelper orderHelper, Object data) {
        mProgressBar.setVisibility(View.GONE);
        load_more.setText("点击加载下一页");

        if (data == null) {
            //业务逻辑层错误,出现了异常
            orderHelper.mLoadingStatus = GOODHelper.LoadingStatus.error;
            // On failure an existing list stays on screen, and the error view appears only if
            // nothing has been loaded.
            if (mOrderAdapter.getCount() == 0) {
                mListViewHelper.showErrorView();
            } else {
                mListViewHelper.showListView();
            }
            return;
        } else {
            ArrayList<Order> tdata = (ArrayList<Order>) data;
            orderHelper.mLoadingStatus = GOODHelper.LoadingStatus.ok;

            //如果服务器端返回数据为20个
            if (tdata.size() == Constants.ORDER_PAGE_SIZE) {
                loadingView.setVisibility(View.VISIBLE);
                orderHelper.hasMoreData = true;
            } else {
                loadingView.setVisibility(View.GONE);
                orderHelper.hasMoreData = false;
            }

            // A refresh replaces the tab's list and may show the no-data view; a load-more appends
            // to it and only notifies the change.
            if (orderHelper.isRefresh) {
                orderHelper.setArrayList(tdata);
                mOrderAdapter.setArrayList(orderHelper.orderList);
                if (mOrderAdapter.getCount() == 0) {
                    mListViewHelper.showNoDataView();
                } else {
                    mListViewHelper.showListView();
                }

                mOrderAdapter.notifyDataSetInvalidated();
            } else {
                orderHelper.addArrayList(tdata);
                mOrderAdapter.setArrayList(orderHelper.orderList);
                mOrderAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Background tab: updates status, hasMoreData and the cached list with the same rules as the
     * visible tab, leaving views alone until updataSortMenu shows this tab.
     */
    private void upDataMenu(OrderHelper orderHelper, Object data) {
        if (data == null) {
            //业务逻辑层错误,出现了异常
            orderHelper.mLoadingStatus = GOODHelper.LoadingStatus.error;
        } else {
            orderHelper.mLoadingStatus = GOODHelper.LoadingStatus.ok;

            //如果服务器端返回数据为20个
            if (((ArrayList<Order>) data).size() == Constants.ORDER_PAGE_SIZE) {
                orderHelper.hasMoreData = true;
            } else {
                orderHelper.hasMoreData = false;
            }

            if (orderHelper.isRefresh) {
                orderHelper.setArrayList((ArrayList<Order>) data);
            } else {
                orderHelper.addArrayList((ArrayList<Order>) data);
            }
        }

    }

    /**
     * User mode handles responses with the flags instead of a helper; isloading is cleared before
     * anything else so a later request can be sent even after an error.
     */
    private void updateUser(Observable observable, Object data) {

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        if (load_more != null) {
            load_more.setText("点击加载下一页");
        }

        isloading = false;
        if (data == null) {
            //业务逻辑层错误,出现了异常

            if (mOrderAdapter.getCount() == 0) {
                mListViewHelper.showErrorView();
            } else {
                mListViewHelper.showListView();
            }

            return;
        } else {
            ArrayList<Order> tdata = (ArrayList<Order>) data;

            //如果服务器端返回数据为20个
            if (tdata.size() == Constants.ORDER_PAGE_SIZE) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }

            // isRefresh, set by the caller before the request, decides between replacing and
            // appending.
            if (isRefresh) {
                mOrderAdapter.setArrayList(tdata);
                if (mOrderAdapter.getCount() == 0) {
                    mListViewHelper.showNoDataView();
                } else {
                    mListViewHelper.showListView();
                }

                mOrderAdapter.notifyDataSetInvalidated();
            } else {
                mOrderAdapter.addArrayList(tdata);
                mOrderAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Public entry that rereads login and guest state and loads orders; with no login and no guest
     * SID it returns without touching the views. reload forces a new page-0 request.
     */
    public void getOrderData(boolean reload) {

        if (DCarApplication.getLoginUser() != null && DCarApplication.getLoginUser().sid != null && DCarApplication.user.sid.length() > 0) {
            isBusiness = DCarApplication.user.isBusiness;
            isGuest = false;
        } else {
            guestSid = Preferences.getGuestSID();
            if (guestSid == null || guestSid.length() <= 0) {
                isGuest = false;
                return;
            } else {
                isGuest = true;
            }
            isBusiness = false;
        }

        if (isBusiness) {

            // The tab state is built on first use only, so cached tab lists survive repeated
            // calls.
            if (orderHelperArray == null) {
                initBusiness();
                initLoadingView();
                initListView();
            }

            userView.setVisibility(View.GONE);
            businessView.setVisibility(View.VISIBLE);

            //读取数据
            OrderHelper orderHelper = orderHelperArray[sortCurrentIndex];
            // A tab is refetched on reload, or when it is not already loading and has no orders;
            // for example, an idle tab with an empty or null list triggers a request.
            if (reload || (orderHelper.mLoadingStatus != GOODHelper.LoadingStatus.loading && (orderHelper.orderList == null || orderHelper.orderList.size() <= 0))) {
                mListViewHelper.showLoading();
                orderHelper.mLoadingStatus = GOODHelper.LoadingStatus.loading;
                orderHelper.isRefresh = true;
                orderHelper.mOrderlistAccesser.getOrderlistByMerchantId(DCarApplication.user.sid, DCarApplication.user.merchant_id, getParameter(orderHelper.index), 0, Constants.ORDER_PAGE_SIZE);
            }

        } else if (isGuest) {

            // On reload the user accesser and adapter are rebuilt, so the adapter is empty and the
            // request below always follows unless a request is still pending.
            if (mOrderlistAccesser == null || reload) {
                initUser();
                initLoadingView();
                initListView();
            }

            userView.setVisibility(View.VISIBLE);
            businessView.setVisibility(View.GONE);

            if ((reload || mOrderAdapter.getCount() <= 0) && !isloading) {
                mListViewHelper.showLoading();
                isRefresh = true;
                getUserOrderlist(0);
            }
        } else {

            if (mOrderlistAccesser == null || reload) {
                initUser();
                initLoadingView();
                initListView();
            }

            userView.setVisibility(View.VISIBLE);
            businessView.setVisibility(View.GONE);

            if ((reload || mOrderAdapter.getCount() <= 0) && !isloading) {
                if (DCarApplication.user != null) {

                    if ((reload || mOrderAdapter.getCount() == 0) && !isloading) {
                        if (DCarApplication.user != null) {
                            mListViewHelper.showLoading();
                            isRefresh = true;
                            getUserOrderlist(0);
                        }
                    }
                }
            }
        }
    }
}
