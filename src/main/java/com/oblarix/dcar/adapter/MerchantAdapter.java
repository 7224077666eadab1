/*
 * Binds merchants to list rows showing name, distance, order count, delivery time, starting price,
 * a five-star rating, a status badge and a logo. The list is replaced or extended through several
 * setters that only change the stored reference or its contents, so callers must notify the view
 * themselves. Each bind sets the name style from activity_id, then switches all texts and stars to
 * grey variants when business_status is not 1. Logos are fetched through the shared DownloadUtil
 * queue, with one weak-reference buffer shared by all rows of the adapter.
 */
package com.oblarix.dcar.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarix.dcar.R;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.types.Merchant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MerchantAdapter extends BaseAdapter
{
	final String TAG = "HomeAdapter";
	public static String sdc = Environment.getExternalStorageDirectory().toString();

	private Activity mActivity;
	private LayoutInflater mInflater;
	/**
	 * Shared by every download task this adapter queues; how it is used is up to
	 * ImageViewDownloadTask.
	 */
	private List<WeakReference<ImageView>> mImageViewBuffer = new ArrayList<WeakReference<ImageView>>();
	/**
	 * Starts empty, but setData or setMerchant can store null; getCount then returns 0 and
	 * addMerchant(Merchant) skips the item.
	 */
	private ArrayList<Merchant> merchantList = new ArrayList<Merchant>();

	public MerchantAdapter(Activity context)
	{
		sdc = Environment.getExternalStorageDirectory().toString();
		mActivity = context;
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Stores the caller's list itself, so later appends through addMerchant, or a clear through
	 * setMerchant, change that caller's list.
	 */
	public void setData(ArrayList<Merchant> merchants)
	{
		merchantList = merchants;
	}

	public void addMerchant(Merchant merchant)
	{
		if (merchantList != null)
		{
			merchantList.add(merchant);
		}
	}
	
	/**
	 * With a list held, the items are appended to it in place; with null, for example after
	 * setData(null), the passed list is adopted.
	 */
	public void addMerchant(ArrayList<Merchant> merchants)
	{
		if (merchantList != null)
		{
			merchantList.addAll(merchants);
		}else{
			merchantList = merchants;
		}
	}
	
	/**
	 * Clears the old list before replacing it, unless it is the list passed in. None of the setters
	 * notify the view.
	 */
	public void setMerchant(ArrayList<Merchant> merchants)
	{
		if (merchantList != null && merchantList != merchants)
		{
			merchantList.clear();
		}
		merchantList = merchants;
	}
	
	public ArrayList<Merchant> getMerchant()
	{
		return merchantList;
	}

	public int getCount()
	{
		int count = 0;

		if (merchantList != null)
			count += merchantList.size();

		return count;
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		if (convertView == null)
		{
			// Rows are inflated without a parent and their ViewHolder is kept in the tag, so the
			// view lookups run once per new row.
			convertView = mInflater.inflate(R.layout.listitem_merchant, null);

			holder = new ViewHolder();

			holder.merchantName = (TextView) convertView.findViewById(R.id.merchantName);
			holder.merchantDistance = (TextView) convertView.findViewById(R.id.merchantDistance);
			holder.merchantPerPrice = (TextView) convertView.findViewById(R.id.merchantPerPrice);
			holder.merchantTime = (TextView) convertView.findViewById(R.id.merchantTime);
			holder.mixPrice = (TextView) convertView.findViewById(R.id.mixPrice);
			holder.star1 = (ImageView) convertView.findViewById(R.id.star1);
			holder.star2 = (ImageView) convertView.findViewById(R.id.star2);
			holder.star3 = (ImageView) convertView.findViewById(R.id.star3);
			holder.star4 = (ImageView) convertView.findViewById(R.id.star4);
			holder.star5 = (ImageView) convertView.findViewById(R.id.star5);
			holder.image_mark = (ImageView) convertView.findViewById(R.id.image_mark);
			holder.business_status_1 = convertView.findViewById(R.id.business_status_1);
			holder.business_status_2 = convertView.findViewById(R.id.business_status_2);
			holder.business_status_3 = convertView.findViewById(R.id.business_status_3);
			holder.activity_icon = convertView.findViewById(R.id.activity_icon);


			convertView.setTag(holder);

		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// pos is below getCount, so it indexes the held list directly; a null entry leaves the
		// reused row's views as they were.
		Merchant merchant = merchantList.get(pos);

		if (merchant != null)
		{
			// A positive activity_id shows the icon and the red name style; otherwise both are
			// reset, since the row may be a reused one.
			if(merchant.activity_id> 0){
				holder.activity_icon.setVisibility(View.VISIBLE);
				holder.merchantName.setTextAppearance(mActivity, R.style.red_lv3);
			}
			else
			{
				holder.activity_icon.setVisibility(View.GONE);
				holder.merchantName.setTextAppearance(mActivity, R.style.black_lv3);
			}
			// These are the defaults for status 1: yellow stars and black texts, reset on every
			// bind.
			int star = R.drawable.home_list_star_yellow;
			holder.merchantDistance.setTextAppearance(mActivity, R.style.black_lv4);
			holder.merchantPerPrice.setTextAppearance(mActivity, R.style.black_lv4);
			holder.merchantTime.setTextAppearance(mActivity, R.style.black_lv4);
			// Any status other than 1 overrides them with grey texts and deep grey stars; this
			// runs after the activity style, so grey replaces red.
			if (merchant.business_status != 1)
			{
				star = R.drawable.home_list_star_deepgray;
				holder.merchantName.setTextAppearance(mActivity, R.style.grey_lv3);
				holder.merchantDistance.setTextAppearance(mActivity, R.style.grey_lv4);
				holder.merchantPerPrice.setTextAppearance(mActivity, R.style.grey_lv4);
				holder.merchantTime.setTextAppearance(mActivity, R.style.grey_lv4);
			}

			holder.merchantName.setText(merchant.merchant_name);

			// The starting price goes through the same mixPrice resource that DishesAdapter uses
			// for dish prices.
			String str = mActivity.getString(R.string.mixPrice, merchant.start_send_price);

			// Each format fills one argument of a string resource, such as merchantDistance with
			// distance.
			holder.merchantDistance.setText(mActivity.getString(R.string.merchantDistance,
					merchant.distance));
			holder.merchantPerPrice.setText(mActivity.getString(R.string.merchantPerPrice,
					merchant.order_count));
			holder.merchantTime.setText(mActivity.getString(R.string.merchantTime,
					merchant.send_time));
			holder.mixPrice.setText(str);

			// average of the three recommend levels decides how many stars are lit
			int lev = (merchant.recommend_level + merchant.recommend_level_2 + merchant.recommend_level_3) / 3;

			// lev is an int, so the division truncates. Levels 2, 3 and 3 sum to 8, and 8 / 3 = 2
			// lit stars. Values 0 to 4 light that many stars, and anything above lights all five.
			if (lev <= 1)
			{
				// Negative averages also land in this branch, and only exactly 1 lights the first
				// star, so 0 or below shows five grey stars.
				holder.star1.setImageResource(lev == 1 ? star : R.drawable.home_list_star_gary);
				holder.star2.setImageResource(R.drawable.home_list_star_gary);
				holder.star3.setImageResource(R.drawable.home_list_star_gary);
				holder.star4.setImageResource(R.drawable.home_list_star_gary);
				holder.star5.setImageResource(R.drawable.home_list_star_gary);
			}
			else if (lev == 2)
			{
				holder.star1.setImageResource(star);
				holder.star2.setImageResource(star);
				holder.star3.setImageResource(R.drawable.home_list_star_gary);
				holder.star4.setImageResource(R.drawable.home_list_star_gary);
				holder.star5.setImageResource(R.drawable.home_list_star_gary);
			}
			else if (lev == 3)
			{
				holder.star1.setImageResource(star);
				holder.star2.setImageResource(star);
				holder.star3.setImageResource(star);
				holder.star4.setImageResource(R.drawable.home_list_star_gary);
				holder.star5.setImageResource(R.drawable.home_list_star_gary);
			}
			else if (lev == 4)
			{
				holder.star1.setImageResource(star);
				holder.star2.setImageResource(star);
				holder.star3.setImageResource(star);
				holder.star4.setImageResource(star);
				holder.star5.setImageResource(R.drawable.home_list_star_gary);
			}
			else
			{
				holder.star1.setImageResource(star);
				holder.star2.setImageResource(star);
				holder.star3.setImageResource(star);
				holder.star4.setImageResource(star);
				holder.star5.setImageResource(star);
			}

			// Only statuses 1, 2 and 3 pick a badge, each showing exactly one of the three views;
			// any other value leaves the badges as the reused row had them.
			if (merchant.business_status == 1)
			{
				holder.business_status_1.setVisibility(View.VISIBLE);
				holder.business_status_2.setVisibility(View.GONE);
				holder.business_status_3.setVisibility(View.GONE);
			}
			else if (merchant.business_status == 2)
			{
				holder.business_status_1.setVisibility(View.GONE);
				holder.business_status_2.setVisibility(View.VISIBLE);
				holder.business_status_3.setVisibility(View.GONE);
			}
			else if (merchant.business_status == 3)
			{
				holder.business_status_1.setVisibility(View.GONE);
				holder.business_status_2.setVisibility(View.GONE);
				holder.business_status_3.setVisibility(View.VISIBLE);
			}
			
			// Status 1 gets the blue background drawable behind the logo, and every other status
			// gets the other one.
			if (merchant.business_status == 1)
			{
				holder.image_mark.setBackgroundResource(R.drawable.home_list_shopphoto_blue);
			}
			else
			{
				holder.image_mark.setBackgroundResource(R.drawable.home_list_shopphoto_up);
			}
			// A logo path ending in none.jpg shows the bundled default picture, and any other path
			// is queued for download into image_mark.
			if (!merchant.img_logo.endsWith("none.jpg"))
			{
				DownloadUtil.getInstance().addTask(mActivity, new ImageViewDownloadTask(mActivity, merchant.img_logo, holder.image_mark, mImageViewBuffer));
			}
			else
			{
				holder.image_mark.setImageResource(R.drawable.home_list_potos_normal);
			}
		}
		return convertView;
	}

	public class ViewHolder
	{
		TextView merchantName;

		TextView merchantDistance;

		TextView merchantPerPrice;

		TextView merchantTime;

		TextView mixPrice;

		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;

		ImageView image_mark;

		View business_status_1;
		View business_status_2;
		View business_status_3;


		View activity_icon;
	}
}
