/*
 * Binds a list of comments to list rows, each showing a nickname, the comment text and time, a
 * rating built from three grades, and an avatar. Rows are inflated once and then reused through a
 * ViewHolder kept in the view's tag. An avatar is either set from a bundled drawable or fetched by
 * a task queued on the shared DownloadUtil instance. All rows of one adapter hand that task the
 * same weak-reference buffer.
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.oblarix.dcar.R;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.types.Comment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter
{
	final String TAG = "OrderAdapter";
	public static String sdc = Environment.getExternalStorageDirectory().toString();

	private Activity mActivity;
	private LayoutInflater mInflater;

	/**
	 * Null until a setter runs, and getCount then reports 0, so getView is not asked for any row.
	 */
	public ArrayList<Comment> commentList;

	private List<WeakReference<ImageView>> mImageViewBuffer = new ArrayList<WeakReference<ImageView>>();

	public CommentAdapter(Activity context)
	{
		sdc = Environment.getExternalStorageDirectory().toString();
		mActivity = context;
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<Comment> getCommentList()
	{
		return commentList;
	}

	/**
	 * Stores the caller's list itself, not a copy, and invalidates the view so it rebuilds.
	 */
	public void setArrayList(ArrayList<Comment> list)
	{
		if (commentList != null)
		{
			commentList = null;
		}
		commentList = list;
		notifyDataSetInvalidated();
	}

	/**
	 * Appends in place to the list already held, which is the list a caller passed earlier, so
	 * that caller sees the new items too; with nothing held yet, the new list is adopted as is.
	 */
	public void addArrayList(ArrayList<Comment> list)
	{
		if (commentList == null)
		{
			commentList = list;
		}
		else
		{
			commentList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public int getCount()
	{
		int count = 0;

		if (commentList != null)
			count += commentList.size();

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
			convertView = mInflater.inflate(R.layout.listitem_comment, null);

			holder = new ViewHolder();

			holder.nick = (TextView) convertView.findViewById(R.id.nick);
			holder.mark = (RatingBar) convertView.findViewById(R.id.mark);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.commentIcon = (ImageView) convertView.findViewById(R.id.user_icon);

			convertView.setTag(holder);

		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		Comment comment = commentList.get(pos);

		if (comment != null)
		{
			// A username with the guest: prefix shows a fixed label instead of the name.
			if (comment.username.startsWith("guest:"))
			{
				holder.nick.setText("游客");
			}
			else
			{
				holder.nick.setText(comment.username);
			}

			holder.content.setText(comment.content);
			holder.time.setText(comment.create_time);
			// The rating is the mean of the three grades; for example, 4, 5 and 3 sum to 12 and
			// give 4.
			holder.mark.setRating((comment.grade + comment.grade_2 + comment.grade_3) / 3);

			// An avatar path ending in none.jpg gets the local default icon, and any other path is
			// downloaded into this row's ImageView.
			if (!comment.small_avatar.endsWith("none.jpg"))
			{
				DownloadUtil.getInstance().addTask(
						mActivity,
						new ImageViewDownloadTask(mActivity, comment.small_avatar, holder.commentIcon,
								mImageViewBuffer));
			}
			else
			{
				holder.commentIcon.setImageResource(R.drawable.sideslip_icon_myphoto);
			}

		}
		return convertView;
	}

	public class ViewHolder
	{
		TextView nick;

		TextView content;

		TextView time;

		RatingBar mark;

		ImageView commentIcon;

	}
}
