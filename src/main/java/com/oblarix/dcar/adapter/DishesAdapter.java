/*
 * Binds a list of GOOD items to menu rows that show name, price, sales and the quantity ordered,
 * with minus and plus buttons. Pressing a button changes the item's MYOrderNumber in place and
 * sends a broadcast carrying the item, tagged with an action constant from DCarMenuActivity. An
 * item whose isOpenItem flag is set is drawn expanded, with a shaded background and extra views
 * shown. Rows are reused through a ViewHolder, so every visual state is set again on each bind.
 */
package com.oblarix.dcar.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblarix.dcar.DCarMenuActivity;
import com.oblarix.dcar.R;
import com.oblarix.dcar.types.GOOD;

import java.util.ArrayList;

public class DishesAdapter extends BaseAdapter {
	final String TAG = "DishesAdapter";
	public static String sdc = Environment.getExternalStorageDirectory()
			.toString();

	private Activity mActivity;
	private LayoutInflater mInflater;

	public ArrayList<GOOD> goodList;

	public boolean isCookBook = false;

	public DishesAdapter(Activity context) {
		sdc = Environment.getExternalStorageDirectory().toString();
		mActivity = context;
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<GOOD> getGOODList() {
		return goodList;
	}

	/**
	 * Neither setter calls notifyDataSetChanged, so the caller must do so after changing the list.
	 */
	public void setArrayList(ArrayList<GOOD> list) {
		if (goodList != null) {
			goodList = null;
		}
		goodList = list;
	}

	/**
	 * Appends in place to the held list, which is the caller's own list from an earlier call.
	 */
	public void addArrayList(ArrayList<GOOD> list) {
		if (goodList == null) {
			goodList = list;
		} else {
			goodList.addAll(list);
		}
	}

	public int getCount() {
		int count = 0;

		if (goodList != null)
			count += goodList.size();

		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int pos, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listitem_dishes, null);

			holder = new ViewHolder();

			holder.item = convertView.findViewById(R.id.item);
			holder.dishesName = (TextView) convertView
					.findViewById(R.id.dishesName);
			holder.dishesPrice = (TextView) convertView
					.findViewById(R.id.dishesPrice);
			holder.dishesSales = (TextView) convertView
					.findViewById(R.id.dishesSales);
			holder.mark1 = convertView.findViewById(R.id.mark1);
			holder.mark2 = convertView.findViewById(R.id.mark2);

			holder.shareNumber = (TextView) convertView
					.findViewById(R.id.shareNumber);
			holder.disheslayout = convertView.findViewById(R.id.disheslayout);

			holder.onJian = convertView.findViewById(R.id.onJian);
			holder.onAdd = convertView.findViewById(R.id.onAdd);

			holder.dishImage = convertView.findViewById(R.id.dishImage);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		final GOOD good = goodList.get(pos);

		if (good != null) {
			String str = mActivity.getString(R.string.mixPrice, good.price);
			holder.dishesName.setText(good.goods_name);
			holder.dishesPrice.setText(str);
			// The sales figure shown is the sum of two counters; for example, 10 and 3 display as
			// 13.
			holder.dishesSales.setText("销量:" + (good.sell_count + good.sell_count_true));
			holder.shareNumber.setText("" + good.MYOrderNumber);

			// The mark appears only once at least one unit has been ordered.
			if (good.MYOrderNumber > 0) {
				holder.mark1.setVisibility(View.VISIBLE);
			} else {
				holder.mark1.setVisibility(View.GONE);
			}

			if (good.isOpenItem) {
				holder.item.setBackgroundColor(Color.parseColor("#f4f4f4"));
				holder.mark2.setVisibility(View.VISIBLE);

			} else {
				holder.item.setBackgroundResource(R.drawable.no_color);
				holder.mark2.setVisibility(View.GONE);
			}
			// The item is stored on the image view's tag so that code holding that view can reach
			// it; the image itself is shown only when goodsImage is non-empty.
			holder.dishImage.setTag(good);
			if (good.goodsImage != null && good.goodsImage.length() > 0) {
				holder.dishImage.setVisibility(View.VISIBLE);
			} else {
				holder.dishImage.setVisibility(View.GONE);
			}
			// Listeners are set anew on each bind so that a reused row acts on its current item,
			// which is captured as the final local good.
			holder.onJian.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The count is decremented first and undone if it goes below zero. From 0 it
					// becomes -1, is reset to 0, and nothing is sent; from 2 it becomes 1, the
					// text updates and ORDER_JIAN is broadcast.
					good.MYOrderNumber--;
					if (good.MYOrderNumber < 0) {
						good.MYOrderNumber = 0;
					} else {

						holder.shareNumber.setText(""
								+ good.MYOrderNumber);
						Intent intent = new Intent(
								DCarMenuActivity.ORDER_JIAN);
						// Passing the item as an extra requires GOOD to be Serializable or
						// Parcelable.
						intent.putExtra("good", good);
						mActivity.sendBroadcast(intent);
					}

				}
			});
			holder.onAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Adding has no upper limit, and each press broadcasts ORDER_ADD with the
					// item.
					good.MYOrderNumber++;

					holder.shareNumber.setText("" + good.MYOrderNumber);
					Intent intent = new Intent(DCarMenuActivity.ORDER_ADD);
					intent.putExtra("good", good);
					mActivity.sendBroadcast(intent);
				}
			});
			holder.disheslayout
					.setVisibility(good.isOpenItem ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		View item;
		TextView dishesName;
		TextView dishesPrice;
		TextView dishesSales;
		View mark1;
		View mark2;

		View disheslayout;
		View onJian;
		View onAdd;

		TextView shareNumber;

		View dishImage;
	}
}
