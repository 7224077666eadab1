/*
 * Binds a list of Order objects to list rows inflated from listitem_m_order, reusing row views
 * through a ViewHolder kept as the view's tag. setArrayList swaps in a new list and invalidates
 * the attached view, while addArrayList appends to the current list and only signals a change.
 * getCount reads the same list that getView indexes by position.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarix.dcar.R;
import com.oblarix.dcar.types.Order;

import java.util.ArrayList;

public class OrderAdapter extends BaseAdapter {
	final String TAG = "OrderAdapter";
	private Activity mActivity;
	public static String sdc = Environment.getExternalStorageDirectory()
			.toString();

	private LayoutInflater mInflater;

	public ArrayList<Order> orderList;

	public ArrayList<Order> getOrderList() {
		return orderList;
	}

	/**
	 * Replaces the reference rather than clearing the old list, so a list the caller still holds
	 * is not emptied; notifyDataSetInvalidated makes the attached view rebuild its rows.
	 */
	public void setArrayList(ArrayList<Order> list) {
		if (orderList != null) {
			orderList = null;
		}
		orderList = list;
		notifyDataSetInvalidated();
	}

	public void addArrayList(ArrayList<Order> list) {
		if (orderList == null) {
			// On the first call the caller's list becomes the adapter's own, so later appends also
			// grow the caller's list.
			orderList = list;
		} else {
			orderList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public OrderAdapter(Activity context) {
		super();
		sdc = Environment.getExternalStorageDirectory().toString();
		this.mActivity = context;
		this.mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached before any data arrives.
		int count = 0;
		if (orderList != null)
			count += orderList.size();
		return count;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a freshly inflated row pays for the six findViewById lookups; a recycled row gets
		// them back from its tag.
		if (convertView == null) { // 如果view为空，则进行以下初始化工作
			convertView = mInflater.inflate(R.layout.listitem_m_order, null);
			holder = new ViewHolder();
			holder.orderItem1 = (TextView) convertView.findViewById(R.id.orderItem1);
			holder.orderItem2 = (TextView) convertView.findViewById(R.id.orderItem2);
			holder.orderItem3 = (TextView) convertView.findViewById(R.id.orderItem3);
			holder.orderItem4 = (TextView) convertView.findViewById(R.id.orderItem4);
			holder.orderItem5 = (TextView) convertView.findViewById(R.id.orderItem5);
			holder.orderIcon = (ImageView) convertView.findViewById(R.id.order_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Order order = orderList.get(pos);
		if (order != null) {
			if (order.mCart != null) {
				holder.orderItem1.setText(order.mCart.merchant_name);
				holder.orderItem5.setText(order.mCart.total_price + "元");
			} else {
				// a recycled row must not keep the last order's shop and price
				holder.orderItem1.setText("");
				holder.orderItem5.setText("");
			}
			holder.orderItem4.setText(order.create_time);
			holder.orderIcon.setImageResource(order.getStatusImage());
			// order_list_info_1 and order_list_info_2 are format strings filled with the order id
			// and the status text, then parsed as HTML so markup in the resource shows as styling.
			holder.orderItem2.setText(Html.fromHtml(mActivity.getString(R.string.order_list_info_1, order.order_id)));
			holder.orderItem3.setText(Html.fromHtml(mActivity.getString(R.string.order_list_info_2, order.getStatus())));
		}
		return convertView;
	}

	/**
	 * Caches a row's child views so they are looked up once per inflated row.
	 */
	public class ViewHolder {
		TextView orderItem1;
		TextView orderItem2;
		TextView orderItem3;
		TextView orderItem4;
		TextView orderItem5;
		ImageView orderIcon;
	}
}
