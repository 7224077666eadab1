/*
 * Inflates fragment_text and fills its title and body from a page key: the constructor's text, or
 * else the fragment's tag. Only the favourites key is tested. Every other key, null included,
 * shows the drink page. Back sends DCarHomeActivity.TOGGLE, as AboutFragment does.
 */
package com.oblarix.dcar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblarix.dcar.DCarHomeActivity;
import com.oblarix.dcar.R;

/**
 * A plain text page of the side menu. Its text (or, when rebuilt by the system, its tag) says
 * which one: "drinkFragment" is the drink page, "myfavraiteFragment" the favourites page.
 */
public class ContentFragment extends Fragment {

	String text = null;

	/**
	 * The system uses this constructor when it rebuilds the fragment, which leaves text null.
	 */
	public ContentFragment() {
	}

	public ContentFragment(String text) {
		this.text = text;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_text, null);

		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DCarHomeActivity.TOGGLE);
				getActivity().sendBroadcast(intent);
			}
		});

		// After a rebuild text is null, so the tag the fragment was added with chooses the page.
		String which = text != null ? text : getTag();
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView content = (TextView) view.findViewById(R.id.textView);
		// Calling equals on the literal is null-safe when both text and tag are null.
		if ("myfavraiteFragment".equals(which)) {
			title.setText("我的收藏");
			content.setText("收藏功能即将上线，敬请期待。");
		} else {
			title.setText("饮品");
			content.setText("饮品外卖即将上线，敬请期待。");
		}
		return view;
	}
}
