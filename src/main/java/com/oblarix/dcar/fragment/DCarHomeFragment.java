/*
 * Shows a pull-to-refresh list of merchants near the device location or a chosen area, fetched
 * page by page through a BusinesslistAccesser that reports back through the Observer update
 * callback. Setup runs in onActivityCreated: the saved filter is loaded, the list, adapter and
 * load-more footer are built, and an address request starts with this fragment registered as the
 * location callback. A valid onLoc fetches page 0, and the footer click fetches the next page. The
 * isloading flag is set when a request starts and cleared in update, so only one request runs at a
 * time; isRefresh tells update whether to replace the list or append to it.
 */
package com.oblarix.dcar.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.DCarFilterAreaActivity;
import com.oblarix.dcar.DCarHomeActivity;
import com.oblarix.dcar.DCarMenuActivity;
import com.oblarix.dcar.DCarMerchantMapActivity;
import com.oblarix.dcar.DCarSelectAreaActivity;
import com.oblarix.dcar.LBS.LBSManagement;
import com.oblarix.dcar.LBS.LOCCallback;
import com.oblarix.dcar.LBS.Loc;
import com.oblarix.dcar.R;
import com.oblarix.dcar.accesser.BusinesslistAccesser;
import com.oblarix.dcar.adapter.MerchantAdapter;
import com.oblarix.dcar.helper.DCarHomeAddressHelper;
import com.oblarix.dcar.helper.ListViewHelper;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.Area;
import com.oblarix.dcar.types.Filter;
import com.oblarix.dcar.util.Constants;
import com.oblarix.dcar.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class DCarHomeFragment extends Fragment implements LOCCallback, Observer {

	/**
	 * Set by the one-argument constructor or setText; nothing else here reads it.
	 */
	String text = null;


	public DCarHomeFragment() {

	}
	
	public DCarHomeFragment(String text) {
		Log.e("HomeLog", text);
		this.text = text;
	}
	
	/**
	 * Replaces the whole filter object; later requests and the filter, area and map screens all
	 * receive this same instance.
	 */
	public void setFilter(Filter mFilter){
		this.mFilter = mFilter;
	}
	
	/**
	 * Only the four area ids change; price, distance, appraisal and time keep their values and the
	 * address label is untouched. A null filter is replaced by a fresh one first.
	 */
	public void setFilterArea(int provinceId, int cityId, int areaId, int landmarksId){
		if(mFilter == null){
			mFilter = new Filter();
		}
		mFilter.provinceId  = provinceId;
		mFilter.cityId = cityId;
		mFilter.areaId = areaId;
		mFilter.landmarksId  = landmarksId;		
	
	}
	
	/**
	 * Also resets price, distance, appraisal and time to the defaults initFilter uses. The label
	 * shows the most specific area whose id is positive: landmark id 0 with area id 7 shows the
	 * area's name. If all four ids are 0 or below, the label keeps its text. address exists only
	 * after onCreateView.
	 */
	public void setFilterArea(Area provinceId, Area cityId, Area areaId, Area landmarksId){
		if(mFilter == null){
			mFilter = new Filter();
		}
		mFilter.provinceId  = provinceId.id;
		mFilter.cityId = cityId.id;
		mFilter.areaId = areaId.id;
		mFilter.landmarksId  = landmarksId.id;	
	    mFilter.price = 0;
	    mFilter.distance = 15;
	    mFilter.appraisal = 4;
	    mFilter.time = 0;
	    if(landmarksId.id > 0){
			address.setText(landmarksId.name);
		}else if(areaId.id > 0){
			address.setText(areaId.name);
		}else if(cityId.id > 0){
			address.setText(cityId.name);
		}else if(provinceId.id > 0){
			address.setText(provinceId.name) ;
		}
		
		
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	

	private View butAddress;
	private View tb_map;

	private ProgressBar mProgressBar;
	private TextView load_more;
	private View loadingView;
	
	private PullToRefreshListView mListView;
	private MerchantAdapter mMerchantAdapter;
	private BusinesslistAccesser mBusinesslistAccesser;
	private DCarHomeAddressHelper mDCarHomeAddressHelper;
	private ListViewHelper mListViewHelper;

	private TextView address;

	private boolean isRefresh = false;
	private boolean locSuccess = false;

	private boolean isloading = false;

	private Activity mActivity;

	/**
	 * Created with the field, so the setters and initFilter can write into it before any view
	 * exists.
	 */
	private Filter mFilter = new Filter();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its filter, list data and flags, across activity re-creation.
		setRetainInstance(true);
	}
	
	
	/**
	 * Reads the filter saved in Preferences as JSON. A missing or empty string, or JSON that fails
	 * to parse, falls back to the default price, distance, appraisal and time; area ids are left
	 * as they are in both fallbacks.
	 */
	private void initFilter(){
		
		String filterString = Preferences.getFilter();

		if(filterString!=null && filterString.length()!=0){
			
			JSONObject filterjson;
			try {
				filterjson = new JSONObject(filterString);				
				mFilter.initFilter(filterjson);
			} catch (JSONException e) {					
				mFilter.price = 0;
				mFilter.distance = 15;
				mFilter.appraisal = 4;
				mFilter.time = 0;
			}													
		}else{							
			mFilter.price = 0;
		    mFilter.distance = 15;
		    mFilter.appraisal = 4;
		    mFilter.time = 0;
		}
		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, null);

		View but = view.findViewById(R.id.back);
		but.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Broadcasts the home activity's TOGGLE action instead of calling the activity
				// directly.
				Intent intent = new Intent(DCarHomeActivity.TOGGLE);
				getActivity().sendBroadcast(intent);
			}
		});

		tb_map = view.findViewById(R.id.tb_map);
		// Hidden until onLoc gets a location, or until a failed load leaves merchants on screen.
		tb_map.setVisibility(View.GONE);
		tb_map.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), DCarMerchantMapActivity.class);
				// The merchant list is attached only when it holds at least one merchant; the
				// filter is always sent.
				if (mMerchantAdapter != null && mMerchantAdapter.getMerchant() != null
						&& mMerchantAdapter.getMerchant().size() > 0) {
					intent.putParcelableArrayListExtra("merchant", mMerchantAdapter.getMerchant());
				}
				intent.putExtra("mFilter", mFilter);
				getActivity().startActivityForResult(intent, DCarApplication.ORDER_REQUSET_CODE);
			}
		});

		view.findViewById(R.id.tb_nearby).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// All four area ids become -1 before relocating, so the chosen area is
						// cleared from the filter the next request uses.
						mFilter.provinceId = -1;
						mFilter.cityId = -1;
						mFilter.areaId = -1;
						mFilter.landmarksId = -1;
						reLoc();
					}
				});

		address = (TextView) view.findViewById(R.id.address);

		return view;
	}


	/**
	 * With needLoc set and no location yet, only a new address request is made and the list loads
	 * later from onLoc; otherwise a page-0 refresh starts unless a request is already running.
	 */
	public void reLoading(boolean needLoc){
		if(needLoc && !locSuccess){
			mDCarHomeAddressHelper.requestAddressUpdate();
		}else if(!isloading){			
			mDCarHomeAddressHelper.updateAddress();
			mListViewHelper.showLoading();
			getBusinesslist();
		}
		
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mActivity = getActivity();
		// The filter must be loaded before any request, and the observer attached before initView
		// starts the address request whose onLoc triggers a fetch.
		initFilter();
		mBusinesslistAccesser = new BusinesslistAccesser();
		mBusinesslistAccesser.addObserver(this);

		mListView = (PullToRefreshListView) getView().findViewById(
				R.id.listViewMerchant);

		mMerchantAdapter = new MerchantAdapter(mActivity);
		
		mListView.setAdapter(mMerchantAdapter);
		
		mListView.setVisibility(View.GONE);
		
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Reloads page 0 and replaces the list. If a request is already running nothing
				// new is sent, but that request's update still ends the refresh animation.
				getBusinesslist();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(mActivity, DCarMenuActivity.class);
				// position is offset by the pull-to-refresh header
				intent.putExtra("merchant", mMerchantAdapter.getMerchant().get(position - 1));
				mActivity.startActivityForResult(intent, DCarApplication.ORDER_REQUSET_CODE);
			}
		});
		initLoadingView();
		initView(getView());
		

	}

	/**
	 * Builds the load-more footer. It is not attached here; update adds or removes it after each
	 * page.
	 */
	private void initLoadingView() {
		loadingView = ((LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.simple_load_more_layout, null);
		loadingView.setClickable(true);
		loadingView.setBackgroundResource(R.drawable.listitem_home_seletor);
		mProgressBar = (ProgressBar) loadingView.findViewById(R.id.load);
		mProgressBar.setVisibility(View.GONE);
		load_more = (TextView) loadingView.findViewById(R.id.load_more);
		load_more.setText("点击加载下一页 ");
		loadingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mProgressBar.setVisibility(View.VISIBLE);
				load_more.setText("加载中...");
				// The page number comes from how many merchants are listed: with a page size of 10
				// and 20 merchants shown, page 2 is requested. While another request runs the
				// request is skipped, though the spinner and text still change until update resets
				// them.
				getBusinesslist(mMerchantAdapter.getCount() / Constants.MERCHANT_PAGE_SIZE);

			}
		});
	}

	private void initView(View view) {
		butAddress = view.findViewById(R.id.address_layout);
		butAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, DCarSelectAreaActivity.class);
				intent.putExtra("mFilter", mFilter);
				mActivity.startActivityForResult(intent, DCarApplication.FILTER_AREA_REQUSET_CODE);

			}
		});
		view.findViewById(R.id.filter).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent();
						intent.setClass(mActivity, DCarFilterAreaActivity.class);
						intent.putExtra("mFilter", mFilter);
						mActivity.startActivityForResult(intent, DCarApplication.FILTER_REQUSET_CODE);
					}
				});

		View loclayout = view.findViewById(R.id.loclayout);
		mDCarHomeAddressHelper = new DCarHomeAddressHelper(getActivity(),
				loclayout);

		// Registers for location before asking for the address, so the result reaches onLoc.
		DCarApplication.getLBSManagement().setLOCCallback(this);
		mDCarHomeAddressHelper.requestAddressUpdate();

		// Switches between the list and the no-data, error and loading views.
		mListViewHelper = new ListViewHelper(getActivity(), mListView,
				view.findViewById(R.id.nodata),
				view.findViewById(R.id.error), view.findViewById(R.id.loading));
		mListViewHelper.setNodataText("附近没有外卖");

	}
		
	/**
	 * Clearing locSuccess makes the next onLoc show the loading view again; the list stays hidden
	 * until a result arrives.
	 */
	public void reLoc() {
		locSuccess = false;
		mListViewHelper.showListView();	
		mListView.setVisibility(View.GONE);
		DCarApplication.getLBSManagement().setLOCCallback(DCarHomeFragment.this);
		mDCarHomeAddressHelper.requestAddressUpdate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {		
		super.onStop();
	}


	/**
	 * Re-registers this fragment for location and starts a first load only when a location is
	 * known, the list is empty and nothing is loading.
	 */
	public void readyHomeFragment() {
		DCarApplication.getLBSManagement().setLOCCallback(DCarHomeFragment.this);
		if (locSuccess && mMerchantAdapter.getCount() == 0 && !isloading) {
			mListViewHelper.showLoading();
			getBusinesslist();
		}
	}
	
	
	/**
	 * Ignored before the view exists or for a null or empty place name. Each valid location asks
	 * for page 0, skipped while a request runs; the address refresh and loading view happen only
	 * for the first location after startup or reLoc.
	 */
	@Override
	public void onLoc(Loc loc) {
		if (address != null) {

			if (loc != null && loc.name.length() > 0) {
				address.setText(loc.name);
				if (!locSuccess) {
					mDCarHomeAddressHelper.updateAddress();
					mListViewHelper.showLoading();
				}
				tb_map.setVisibility(View.VISIBLE);
				getBusinesslist();
				locSuccess = true;
			}
		}
	}

	/**
	 * Called by the accesser when a request ends, with a page of merchants or null on failure. The
	 * refresh animation, footer controls and isloading reset in every case so a new request can
	 * start; data of any other type changes nothing more.
	 */
	@Override
	public void update(Observable observable, Object data) {
		mListView.onRefreshComplete();
		mProgressBar.setVisibility(View.GONE);
		load_more.setText("点击加载下一页");
		isloading = false;
		if (data != null && data instanceof ArrayList) {
			int addsize = ((ArrayList) data).size();
			// a full page of 10 means more may follow
			if(addsize > 0 && addsize % Constants.MERCHANT_PAGE_SIZE == 0 ){
				// The footer is added at most once and removed only if present: 20 results keep
				// it, while 7 or 0 remove it.
				if(mListView.getFooterViewsCount() == 0){
				mListView.addFooterView(loadingView);
				}
			}else{
				if(mListView.getFooterViewsCount() != 0){
				    mListView.removeFooterView(loadingView);
				}
			}
				
			// A refresh replaces the list and picks the no-data or list view; a later page is
			// appended without changing which view shows.
			if (isRefresh) {
				mMerchantAdapter.setMerchant((ArrayList) data);	
				if(mMerchantAdapter.getCount() == 0){
					mListViewHelper.showNoDataView();
				}else{
					mListViewHelper.showListView();
				}
				mMerchantAdapter.notifyDataSetInvalidated();			
			}
			else {
				mMerchantAdapter.addMerchant((ArrayList) data);
				mMerchantAdapter.notifyDataSetChanged();
			}
			
		} else if(data == null){
			// On failure an empty list shows the error view, while merchants already shown stay
			// visible along with the map button.
			if(mMerchantAdapter.getCount() == 0){
				mListViewHelper.showErrorView();	
			}else{
				mListViewHelper.showListView();
				tb_map.setVisibility(View.VISIBLE);
			}			
		}
	}

	/**
	 * Page-0 request used by refresh and location updates; isRefresh makes update replace the
	 * list. With no known location, coordinates 0, 0 are sent.
	 */
	private void getBusinesslist() {
		if (!isloading) {
			isRefresh = true;
			isloading = true;
			if (LBSManagement.loc == null) {
				mBusinesslistAccesser.getBusinesslistByLoc(0, mFilter,
						0d, 0d);
			} else {
				mBusinesslistAccesser.getBusinesslistByLoc(0, mFilter,
						LBSManagement.loc.latitude,
						LBSManagement.loc.longitude);
			}
		}
	}

	/**
	 * Same as the page-0 request but for a later page, with isRefresh false so update appends the
	 * results.
	 */
	private void getBusinesslist(int page) {
		if (!isloading) {
			isRefresh = false;
			isloading = true;
			if (LBSManagement.loc == null) {
				mBusinesslistAccesser.getBusinesslistByLoc(page, mFilter,
						0d, 0d);
			} else {
				mBusinesslistAccesser.getBusinesslistByLoc(page, mFilter,
						LBSManagement.loc.latitude,
						LBSManagement.loc.longitude);
			}
		}
	}


}
