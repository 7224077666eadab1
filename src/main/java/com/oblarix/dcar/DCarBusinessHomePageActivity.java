/*
 * Shows one merchant's profile: name, staff count, hours, minimum price, description, address,
 * phone, logo and three ratings, all taken from the Merchant parcel passed in the "merchant"
 * extra. onCreate finishes straight away when that extra is missing, so the view setup never runs
 * without data. Click handlers open the albums, comments and map screens for the same merchant,
 * keyed by merchant_id or by coordinates. They can also open the dialer after reporting the call
 * through the application's option().
 */
package com.oblarix.dcar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.oblarix.dcar.adapter.MerchantAdapter;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.types.Merchant;

import java.util.Observable;
import java.util.Observer;

public class DCarBusinessHomePageActivity extends BaseActivity implements Observer {

	private Merchant mMerchant;

	private RatingBar mark_taste;
	private RatingBar mark_environment;
	private RatingBar mark_service;
	private TextView title;
	private TextView staffCount;
	private TextView time;
	private TextView mixPrice;
	private TextView content;
	private ImageView b_icon;
	private TextView address;
	private TextView call;
	private ListView mListView;
	private View headerView;
	private MerchantAdapter mMerchantAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_businesshomepage);
		mMerchant = getIntent().getParcelableExtra("merchant");
		// Returning right after finish() keeps initView and setView from running on a null
		// merchant.
		if (mMerchant == null) {
			finish();
			return;
		}
		initView();
		setView();
	}

	private void initView() {
		mark_taste = (RatingBar) findViewById(R.id.mark_taste);
		mark_environment = (RatingBar) findViewById(R.id.mark_environment);
		mark_service = (RatingBar) findViewById(R.id.mark_service);
		title = (TextView) findViewById(R.id.title);
		staffCount = (TextView) findViewById(R.id.staffCount);
		time = (TextView) findViewById(R.id.time);
		mixPrice = (TextView) findViewById(R.id.mixPrice);
		content = (TextView) findViewById(R.id.content);
		address = (TextView) findViewById(R.id.address);
		call = (TextView) findViewById(R.id.call);
		b_icon = (ImageView) findViewById(R.id.b_icon);
	}

	/**
	 * Each text is put into a formatted string resource. For example, the hours text receives
	 * start_time and end_time joined by "-".
	 */
	private void setView() {
		title.setText(mMerchant.merchant_name);
		staffCount.setText(getString(R.string.merchant_home_staff, mMerchant.employee_count));
		time.setText(getString(R.string.merchant_home_time, mMerchant.start_time + "-" + mMerchant.end_time));
		mixPrice.setText(getString(R.string.mixPrice, mMerchant.start_send_price));
		// An empty description leaves the layout's own text in place.
		if (mMerchant.description != null && mMerchant.description.length() > 0) {
			content.setText(mMerchant.description);
		}
		address.setText(getString(R.string.merchant_home_address, mMerchant.address));
		call.setText(getString(R.string.merchant_home_call, mMerchant.phone));
		// A logo URL ending in none.jpg is not downloaded, so b_icon keeps the layout's image;
		// other URLs load asynchronously into b_icon.
		if (!mMerchant.img_logo.endsWith("none.jpg")) {
			ImageViewDownloadTask sharedTask = new ImageViewDownloadTask(this, mMerchant.img_logo, b_icon);
			DownloadUtil.getInstance().addTask(this, sharedTask);
		}
		mark_taste.setRating(mMerchant.recommend_level);
		mark_environment.setRating(mMerchant.recommend_level_2);
		mark_service.setRating(mMerchant.recommend_level_3);
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	public void onAlbums(View v) {
		Intent i = new Intent();
		i.setClass(DCarBusinessHomePageActivity.this, DCarAlbumsActivity.class);
		i.putExtra("merchant_id", mMerchant.merchant_id);
		// false opens the albums as a viewer rather than as the merchant.
		i.putExtra("isMerchant", false);
		startActivity(i);
	}

	public void onComment(View v) {
		Intent i = new Intent();
		i.setClass(DCarBusinessHomePageActivity.this, DCarCommentListActivity.class);
		i.putExtra("merchant_id", mMerchant.merchant_id);
		startActivity(i);
	}

	public void onAddress(View v) {
		Intent i = new Intent();
		i.setClass(DCarBusinessHomePageActivity.this, DCarSimpleMapActivity.class);
		// Coordinates are sent as strings by concatenating with an empty string.
		i.putExtra("longitude", mMerchant.longitude + "");
		i.putExtra("latitude", mMerchant.latitude + "");
		startActivity(i);
	}

	public void onCall(View v) {
		Intent intent = new Intent();
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + mMerchant.phone));

		// The call is reported before the dialer opens, whether or not the user goes on to call.
		DCarApplication.getContext().option(mMerchant.phone);
		startActivity(intent);

	}
}
