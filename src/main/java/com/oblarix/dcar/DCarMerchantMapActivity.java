/*
 * Shows the merchants passed in through the intent as markers on a map, plus a marker for the
 * current location when one is known. Tapping a merchant marker shows a popup with its name and a
 * star rating, and tapping that popup opens the merchant's menu for a result. A long press asks
 * BusinesslistAccesser for merchants near the pressed point, using the filter rewritten in
 * onCreate. The reply comes back through update, which replaces merchantList and rebuilds the
 * markers. isLoading blocks further long-press queries until that reply arrives.
 */
package com.oblarix.dcar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapTouchListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.oblarix.dcar.LBS.BMapUtil;
import com.oblarix.dcar.LBS.LBSManagement;
import com.oblarix.dcar.accesser.BusinesslistAccesser;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.types.Filter;
import com.oblarix.dcar.types.Merchant;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DCarMerchantMapActivity extends BaseActivity implements Observer{

	/**
	 * Title given to the location marker so onTap can tell it from merchant markers, whose titles
	 * are merchant names.
	 */
	private static final String MY_LOC_TAG = "my_loc_tag";
	
	private MapView mMapView = null;        //   地图View 
	private MapController mMapController = null;
	private MyOverlay mOverlay = null;   //  覆盖物内容
	private PopupOverlay   pop  = null;   // 弹出泡泡图层 
	/**
	 * Read together with mCurItem in onTap, so tapping the same merchant again hides its popup
	 * instead of showing it again.
	 */
	private boolean popIsShow = false;
	private TextView  popupText = null; // 泡泡View
	private View viewCache = null;
	private View popupView = null;
	private ImageView popupStar1 = null;
	private ImageView popupStar2 = null;
	private ImageView popupStar3 = null;
	private ImageView popupStar4 = null;
	private ImageView popupStar5 = null;
	private MapView.LayoutParams layoutParam = null;
	private OverlayItem   mCurItem = null;
	
	double mLon1 = 103.839423;
    double mLat1 =  30.690253125 ;	
    
    /**
     * Overlay indexes match merchantList positions because initOverlay adds the merchants first,
     * in list order, and the location marker last.
     */
    int onTapIndex; 
    
    private ArrayList<Merchant> merchantList;
    
    /**
	 * 获取商家列表
	 */
	private BusinesslistAccesser mBusinesslistAccesser;
	
	/**
	 * Set when a location query starts and cleared in update, so long presses are ignored while a
	 * query is pending.
	 */
	private boolean isLoading = false;
	
	/**
	 * Replaced in onCreate by the filter from the intent, which must be present or the field
	 * writes that follow fail.
	 */
	private Filter mFilter = new Filter();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		merchantList = this.getIntent().getParcelableArrayListExtra(
				"merchant");
		mFilter = this.getIntent().getParcelableExtra("mFilter");
		// The filter from the intent is overwritten field by field before any query uses it, so
		// long-press searches run with these fixed values rather than the caller's choices.
		mFilter.provinceId = -1;
		mFilter.cityId = -1;
		mFilter.areaId = -1;
		mFilter.landmarksId = -1;
		mFilter.merchant_type_id = -1;
		mFilter.time = 0;
		mFilter.appraisal = 4;
		mFilter.distance = 20;
		mFilter.price = 0;
		mBusinesslistAccesser = new BusinesslistAccesser();
		mBusinesslistAccesser.addObserver(this);
		/**
		 * 使用地图sdk前需先初始化BMapManager. BMapManager是全局的，可为多个MapView共用，它需要地图模块创建前创建，
		 * 并在地图地图模块销毁后销毁，只要还有地图模块在使用，BMapManager就不应该销毁
		 */
		DCarApplication app = (DCarApplication) this.getApplication();
		// The manager lives on the application object and is created only once; later map screens
		// reuse it.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			/**
			 * 如果BMapManager没有初始化则初始化BMapManager
			 */
			app.mBMapManager.init(
					"YOUR_BAIDU_MAP_KEY",
					new DCarApplication.MyGeneralListener());
		}

		/**
		 * 由于MapView在setContentView()中初始化,所以它需要在BMapManager初始化之后
		 */
		setContentView(R.layout.dcar_merchant_map);
		mMapView = (MapView) findViewById(R.id.bmapView);

		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(14);
		mMapController.setRotationGesturesEnabled(false);
		mMapController.setOverlookingGesturesEnabled(false);
		mMapView.setBuiltInZoomControls(true);
		
		// false means first setup: the overlay is also attached to the map and the popup views are
		// built; update later calls with true.
		initOverlay(false); 
		
		//我的位置
		if(LBSManagement.loc!=null){
		// GeoPoint takes microdegrees, so degrees are scaled by 1E6 and truncated, e.g. 30.5
		// becomes 30500000.
		GeoPoint p1 = new GeoPoint((int) (LBSManagement.loc.latitude * 1E6),
				(int) (LBSManagement.loc.longitude * 1E6));
		mMapController.setCenter(p1);
		}
		
		mMapView.regMapTouchListner(new MKMapTouchListener() {
			
			@Override
			public void onMapLongClick(GeoPoint point) {
				if (!isLoading) {
					DialogAPI.showProgressDialog(DCarMerchantMapActivity.this,
							"加载中...", mBusinesslistAccesser).show();
					// The touch point is already in microdegrees; getBusinesslist divides by 1E6
					// to send degrees, and page 0 asks for the first page.
					getBusinesslist(0, point.getLatitudeE6(), point
							.getLongitudeE6());
				}
			}
			
			@Override
			public void onMapDoubleClick(GeoPoint point) {
				
			}
			
			@Override
			public void onMapClick(GeoPoint point) {
				
			}
		});
	}
    
    /**
     * Marks a query as pending; the result or failure arrives later through update, not as a
     * return value.
     */
    private void getBusinesslist(int page,double latitude,double longitude) {
		isLoading = true;
		mBusinesslistAccesser.getBusinesslistByLoc(page, mFilter,
				latitude / 1E6, longitude / 1E6);
	}
    
    public void onBack(View v){
		finish();
	}
    
    
    /**
     *  覆盖物初始化 
     * @param hasadd 添加商家数据或位置数据时 这里已经初始化
     */
    public void initOverlay(boolean hasadd) {
    	// Later calls clear the existing overlay so that a rebuild does not stack new markers on
    	// the old ones.
    	if (mOverlay == null) {
    		mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.icon_marka),
        			mMapView);
		}else {
			mOverlay.removeAll();
		}
    	
        //商家数据
        if (merchantList!=null) {
        	for (int i = 0; i < merchantList.size(); i++) {
        		Merchant mc = merchantList.get(i);
        		GeoPoint p = new GeoPoint((int) (mc.latitude * 1E6),
        				(int) (mc.longitude * 1E6));
        		OverlayItem item = new OverlayItem(
        				p, mc.merchant_name, ""+(mc.recommend_level+mc.recommend_level_2+mc.recommend_level_3)/3);
        		item.setMarker(getResources().getDrawable(R.drawable.icon_marka));
                mOverlay.addItem(item);
			}
		}
     
        //位置数据
        if(LBSManagement.loc!=null){
        	GeoPoint p = new GeoPoint((int) (LBSManagement.loc.latitude * 1E6),
    				(int) (LBSManagement.loc.longitude * 1E6));
    		
            OverlayItem item = new OverlayItem(p, MY_LOC_TAG, "");
            item.setMarker(getResources().getDrawable(R.drawable.icon_gcoding));
            mOverlay.addItem(item);
        }
        
        // The overlay is added to the map only on first setup; on rebuilds it is already attached
        // and only needs a refresh.
        if (!hasadd) {
        	mMapView.getOverlays().add(mOverlay);
        }
        mMapView.refresh();
        
        // Popup views are inflated once and reused; onTap fills them in for each merchant before
        // rendering them to a bitmap.
        if (!hasadd) {
        	viewCache = getLayoutInflater().inflate(R.layout.custom_text_view,
    				null);
    		popupView = viewCache.findViewById(R.id.popupView);
    		popupStar1 = (ImageView) viewCache.findViewById(R.id.star1);
    		popupStar2 = (ImageView) viewCache.findViewById(R.id.star2);
    		popupStar3 = (ImageView) viewCache.findViewById(R.id.star3);
    		popupStar4 = (ImageView) viewCache.findViewById(R.id.star4);
    		popupStar5 = (ImageView) viewCache.findViewById(R.id.star5);
    		popupText = (TextView)viewCache.findViewById(R.id.title);
        	
        	// 点击商家弹出窗口
    		PopupClickListener popListener = new PopupClickListener() {
                  @Override
         	      public void onClickedPopup(int index) {
                   Intent intent = new Intent();
           		   intent.setClass(DCarMerchantMapActivity.this, DCarMenuActivity.class);
            		// onTapIndex is only set by a tap on a merchant marker, so it points at the
            		// merchant whose popup is showing.
            		intent.putExtra("merchant", merchantList.get(onTapIndex));
						       		
           		   // ORDER_REQUSET_CODE is matched in onActivityResult.
           		   startActivityForResult(intent, DCarApplication.ORDER_REQUSET_CODE);
                  }
            };
    		pop = new PopupOverlay(mMapView, popListener);
		}
        
       
    }
    
    @Override
	protected void onPause() {
		// Each MapView lifecycle call is forwarded alongside the activity's own, as the map SDK
		// expects.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DCarApplication.ORDER_REQUSET_CODE:
			// ORDER_RESULT_CODE_OK means the order went through further down the chain. It is passed up and this
			// map closes as well.
			if (resultCode == DCarApplication.ORDER_RESULT_CODE_OK) {
				setResult(DCarApplication.ORDER_RESULT_CODE_OK);
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 覆盖物 a商家数据 b我的位置
	 */
	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			OverlayItem item = getItem(index);
			// Taps on the location marker are consumed without showing anything.
			if (!getItem(index).getTitle().equals(MY_LOC_TAG)) {
				if (popIsShow && mCurItem != null && mCurItem.equals(item)) {
					popIsShow = false;
					pop.hidePop();
				} else {
					// Stored only when a shop's popup shows, so a popup click opens that shop.
					onTapIndex = index;
					mCurItem = item;
					// A level from 1 to 4 lights that many yellow stars and leaves the rest grey;
					// any other value lights all five.
					int recommend_level = Integer.parseInt(getItem(index).getSnippet());
					int star =  R.drawable.home_list_star_yellow;
					if (recommend_level == 1) {
						popupStar1.setImageResource(star);
						popupStar2.setImageResource(R.drawable.home_list_star_gary);
						popupStar3.setImageResource(R.drawable.home_list_star_gary);
						popupStar4.setImageResource(R.drawable.home_list_star_gary);
						popupStar5.setImageResource(R.drawable.home_list_star_gary);
					}else if(recommend_level == 2){
						popupStar1.setImageResource(star);
						popupStar2.setImageResource(star);
						popupStar3.setImageResource(R.drawable.home_list_star_gary);
						popupStar4.setImageResource(R.drawable.home_list_star_gary);
						popupStar5.setImageResource(R.drawable.home_list_star_gary);
					}else if(recommend_level == 3){
						popupStar1.setImageResource(star);
						popupStar2.setImageResource(star);
						popupStar3.setImageResource(star);
						popupStar4.setImageResource(R.drawable.home_list_star_gary);
						popupStar5.setImageResource(R.drawable.home_list_star_gary);
					}else if(recommend_level == 4){
						popupStar1.setImageResource(star);
						popupStar2.setImageResource(star);
						popupStar3.setImageResource(star);
						popupStar4.setImageResource(star);
						popupStar5.setImageResource(R.drawable.home_list_star_gary);
					}else {
						popupStar1.setImageResource(star);
						popupStar2.setImageResource(star);
						popupStar3.setImageResource(star);
						popupStar4.setImageResource(star);
						popupStar5.setImageResource(star);
					}
					
					popupText.setText(getItem(index).getTitle());
					// The popup shows a bitmap snapshot of popupView, so the stars and title must
					// be set before this call.
					Bitmap[] bitMaps = { BMapUtil.getBitmapFromView(popupView)};
					pop.showPopup(bitMaps,item.getPoint(),32);
					popIsShow = true;
				}
			}
			// Returning true marks the tap as handled, including taps on the location marker.
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// A tap on empty map hides any open popup; returning false lets the map keep handling
			// the tap.
			if (pop != null) {
				pop.hidePop();
				popIsShow = false;
			}
			return false;
		}

	}
	
	
	@Override
	public void update(Observable observable, Object data) {
		// The dialog is hidden and isLoading cleared before the data is checked, so an empty or
		// failed reply still allows another long press.
		DialogAPI.hideDialog();
		isLoading = false;
		if (data != null && data instanceof ArrayList<?>) {
			int addsize = ((ArrayList<?>)data).size();
			// An empty result keeps the current markers and only shows a toast.
			if (addsize == 0) {
				Toast.makeText(DCarMerchantMapActivity.this, "这里有没您要的外卖", Toast.LENGTH_LONG).show();
				return;
			}
			
			merchantList = (ArrayList<Merchant>)data;
			// true rebuilds the markers from the new list without re-attaching the overlay or
			// recreating the popup.
			initOverlay(true);
		}
	}
	
	
}
