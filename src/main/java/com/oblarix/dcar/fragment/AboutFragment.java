/*
 * Inflates fragment_about and wires up four buttons. Back broadcasts the DCarHomeActivity.TOGGLE
 * action. Suggestion and complaint open the same DCarSuggestionActivity, told apart only by the
 * boolean extra "isSuggestion". Help starts DCarHelpActvity.
 */
package com.oblarix.dcar.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarix.dcar.DCarHelpActvity;
import com.oblarix.dcar.DCarHomeActivity;
import com.oblarix.dcar.DCarSuggestionActivity;
import com.oblarix.dcar.R;

/**
 * The About page of the side menu: suggestion, complaint and help entries.
 */
public class AboutFragment extends Fragment {

	String text = null;

	/**
	 * The system calls this no-argument constructor when it rebuilds the fragment, so it must
	 * stay.
	 */
	public AboutFragment() {
	}

	public AboutFragment(String text) {
		this.text = text;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root view's own layout attributes are not applied.
		View view = inflater.inflate(R.layout.fragment_about, null);

		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DCarHomeActivity.TOGGLE);
				// Back does not pop the fragment; it only sends the TOGGLE broadcast through the
				// host activity.
				getActivity().sendBroadcast(intent);
			}
		});

		view.findViewById(R.id.suggestion).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSuggestion(true);
			}
		});

		view.findViewById(R.id.complaints).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSuggestion(false);
			}
		});

		view.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DCarHelpActvity.class);
				startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * true opens the suggestion form, false the complaint form.
	 */
	private void startSuggestion(boolean isSuggestion) {
		// Both entries start this activity; only the extra's value differs.
		Intent intent = new Intent(getActivity(), DCarSuggestionActivity.class);
		intent.putExtra("isSuggestion", isSuggestion);
		startActivity(intent);
	}
}
