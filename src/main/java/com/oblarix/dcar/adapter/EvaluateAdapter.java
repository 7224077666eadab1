/*
 * Supplies rows built from the merchant row layout, whose texts are formatted from fixed values
 * rather than from any merchant. The merchant list can be set or extended, but only its size is
 * read, and only by getCount.
 */
package com.oblarix.dcar.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblarix.dcar.R;
import com.oblarix.dcar.types.Merchant;

import java.util.ArrayList;

public class EvaluateAdapter extends BaseAdapter {
	final String TAG = "HomeAdapter";
	public static String sdc = Environment.getExternalStorageDirectory()
			.toString();

	private Activity mActivity;

	/**
	 * Starts empty; setData may replace it with null, after which addMerchant does nothing.
	 */
	private ArrayList<Merchant> merchantList = new ArrayList<Merchant>();

	private LayoutInflater mInflater;

	public EvaluateAdapter(Activity context) {
		sdc = Environment.getExternalStorageDirectory().toString();
		mActivity = context;
		mInflater = (LayoutInflater) mActivity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Keeps the caller's list itself and does not notify the view.
	 */
	public void setData(ArrayList<Merchant> merchants) {
		merchantList = merchants;
	}

	public void addMerchant(Merchant merchant) {
		if (merchantList != null) {
			merchantList.add(merchant);
		}
	}

	/**
	 * The count is the list size plus 10; for example, 3 merchants give 13 rows and a null list
	 * gives 10.
	 */
	public int getCount() {
		int count = 10;

		if (merchantList != null)
			count += merchantList.size();

		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * pos is not read, so every row gets the same texts, and merchantName keeps whatever the
	 * layout holds.
	 */
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_merchant, null);

			holder = new ViewHolder();

			holder.merchantName = (TextView) convertView
					.findViewById(R.id.merchantName);
			holder.merchantDistance = (TextView) convertView
					.findViewById(R.id.merchantDistance);
			holder.merchantPerPrice = (TextView) convertView
					.findViewById(R.id.merchantPerPrice);
			holder.merchantTime = (TextView) convertView
					.findViewById(R.id.merchantTime);
			holder.mixPrice = (TextView) convertView
					.findViewById(R.id.mixPrice);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String str = mActivity
				.getString(R.string.mixPrice, 50);

		// These three strings pass through Html.fromHtml, so markup in the string resources is
		// rendered as styled text, while the price text is set plain.
		holder.merchantDistance.setText(Html.fromHtml(mActivity
				.getString(R.string.merchantDistance, 50)));
		holder.merchantPerPrice.setText(Html.fromHtml(mActivity
				.getString(R.string.merchantPerPrice, 50)));
		holder.merchantTime.setText(Html.fromHtml(mActivity
				.getString(R.string.merchantTime, 50)));
		holder.mixPrice.setText(str);
		return convertView;
	}

	public class ViewHolder {
		TextView merchantName;

		TextView merchantDistance;
		TextView merchantPerPrice;
		TextView merchantTime;

		TextView mixPrice;
	}

}
