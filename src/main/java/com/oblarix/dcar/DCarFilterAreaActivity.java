/*
 * Filter screen that edits a Filter object: four seek bars set price, distance, rating and
 * delivery time, and a row of merchant-type labels sets merchant_type_id. The filter is taken from
 * the "mFilter" intent extra. If that is absent, it is read from the JSON saved in Preferences,
 * and failing that it uses fixed defaults. The content panel animates in on open. Every way out
 * goes through cancelAnimation, which plays the closing animation and then sets the result and
 * finishes. isRunAnimation is set by both the opening and closing animations and blocks any exit
 * while either one is running.
 */
package com.oblarix.dcar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.Filter;
import com.oblarix.dcar.types.MerchantType;
import com.oblarix.dcar.types.MerchantTypeParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DCarFilterAreaActivity extends BaseActivity {

	private LinearLayout typeLayout = null;
	/**
	 * Parallel to the merchant-type list passed to initView: label i belongs to list entry i.
	 */
	private TextView[] typeTextView;
	/**
	 * 当前选中项
	 */
	private int typeCurrentIndex = -1;
	private View selectView;
	private Animation animation;
	private Filter mFilter;
	private SeekBar filter_price, filter_distance, filter_appraisal, filter_time;
	private TextView price_title, distance_title, appraisal_title, time_title;
	/**
	 * True from the start to the end of either the opening or the closing animation.
	 */
	private boolean isRunAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dcar_filter);
		selectView = findViewById(R.id.contentView);
		// Tapping the background around the panel has the same effect as onCancel.
		findViewById(R.id.BgView).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAnimation(selectView, DCarApplication.FILTER_RESULT_CODE_CANCEL, null);
			}
		});
		animation = AnimationUtils.loadAnimation(this, R.anim.filter_scale_out);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				isRunAnimation = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isRunAnimation = false;
			}
		});
		// Posting defers the start until the view's message queue runs, after onCreate has
		// returned.
		selectView.post(new Runnable() {
			@Override
			public void run() {
				selectView.startAnimation(animation);
			}
		});
		// The listeners write to mFilter and to the title views. Both are assigned below, before
		// the setProgress calls that can trigger these listeners.
		filter_price = (SeekBar) findViewById(R.id.filter_price);
		filter_price
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// 0 means no limit; otherwise the title shows the range 1 to progress
						// yuan.
						if (progress == 0) {
							price_title.setText("起送价:不限制 ");
						} else {
							price_title.setText("起送价:1~" + progress + "元");
						}
						mFilter.price = progress;
					}
				});

		filter_distance = (SeekBar) findViewById(R.id.filter_distance);
		filter_distance
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// 0 shows 500 m; otherwise the range is 500 to 500 + progress*100 m.
						// Example: the default progress 15 shows 500~2000 m.
						if (progress == 0) {
							distance_title.setText("距离:500米");
						} else {
							distance_title.setText("距离:500~" + (500 + progress * 100)
									+ "米");
						}
						mFilter.distance = progress;
					}
				});

		filter_appraisal = (SeekBar) findViewById(R.id.filter_appraisal);
		filter_appraisal
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// 0 shows 5 stars; otherwise the range is 5 down to 5 - progress stars.
						// Example: the default progress 4 shows 5~1 stars.
						if (progress == 0) {
							appraisal_title.setText("评价:5星 ");
						} else {
							appraisal_title.setText("评价:5~" + (5 - progress)
									+ "星");
						}
						mFilter.appraisal = progress;
					}
				});

		filter_time = (SeekBar) findViewById(R.id.filter_time);
		filter_time.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// 0 means no limit; otherwise the range is 1 to progress minutes.
				if (progress == 0) {
					time_title.setText("送餐时间:不限制 ");
				} else {
					time_title.setText("送餐时间:1~" + progress + "分钟");
				}
				mFilter.time = progress;
			}
		});

		price_title = (TextView) findViewById(R.id.price_title);
		distance_title = (TextView) findViewById(R.id.distance_title);
		appraisal_title = (TextView) findViewById(R.id.appraisal_title);
		time_title = (TextView) findViewById(R.id.time_title);

		// An extra passed by the caller takes precedence; the saved preference is read only when
		// the extra is missing.
		mFilter = this.getIntent().getParcelableExtra("mFilter");
		if (mFilter == null) {
			mFilter = new Filter();
			String filter = Preferences.getFilter();
			JSONObject filterJson = null;
			// No saved filter: use the defaults of price 0, distance 15, rating 4 and time 0.
			if (filter == null || filter.length() == 0) {
				filterJson = new JSONObject();
				mFilter.price = 0;
				mFilter.distance = 15;
				mFilter.appraisal = 4;
				mFilter.time = 0;
			} else {
				try {
					filterJson = new JSONObject(filter);
					mFilter.initFilter(filterJson);
				} catch (JSONException e) {
					mFilter.price = 0;
					mFilter.distance = 15;
					mFilter.appraisal = 4;
					mFilter.time = 0;
				}
			}
		}

		// SeekBar notifies its listener only when the value changes, so a value that equals the
		// bar's current progress leaves the title text from the layout.
		filter_price.setProgress(mFilter.price);
		filter_distance.setProgress(mFilter.distance);
		filter_appraisal.setProgress(mFilter.appraisal);
		filter_time.setProgress(mFilter.time);

		JSONObject jo = null;
		String result_str = Preferences.getMerchantType();
		// An empty string is not valid JSON, so when no merchant types are stored the constructor
		// throws, initView is skipped and the type row stays empty.
		if (result_str == null || result_str.length() == 0) {
			result_str = "";
		}
		try {
			jo = new JSONObject(result_str);
			ArrayList<MerchantType> arrayMerchantType = MerchantTypeParser
					.ParserMerchantType(jo);
			// An "unlimited" entry with merchant_type_id -1 is inserted at index 0. This makes the
			// list non-empty and makes that entry the default selection in initView.
			MerchantType tmt = new MerchantType();
			tmt.name = "不限";
			tmt.merchant_type_id = -1;
			arrayMerchantType.add(0,tmt);
			initView(arrayMerchantType);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void onCancel(View v) {
		cancelAnimation(selectView, DCarApplication.FILTER_RESULT_CODE_CANCEL, null);
	}

	/**
	 * The filter is saved to Preferences and also returned under the "Filter" extra. Result code
	 * FILTER_RESULT_CODE_OK is used here and FILTER_RESULT_CODE_CANCEL for every cancel path.
	 */
	public void onOK(View v) {
		// The filter is saved before the closing animation starts, so it is stored even though the
		// result is delivered only when the animation ends.
		Preferences.savaFilter(mFilter.getJson());
		Intent data = new Intent();
		data.putExtra("Filter", mFilter);
		cancelAnimation(selectView, DCarApplication.FILTER_RESULT_CODE_OK, data);
	}

	/**
	 * typeCurrentIndex tracks the highlighted entry. A click greys the previous entry, highlights
	 * the tapped one and copies its merchant_type_id into mFilter.
	 */
	private void initView(final ArrayList<MerchantType> arrayMerchantType) {
		typeLayout = (LinearLayout) this.findViewById(R.id.sortLayout);
		typeTextView = new TextView[arrayMerchantType.size()];
		// RadioGroup.LayoutParams is a subclass of LinearLayout.LayoutParams; each label wraps its
		// width and fills the row's height, and all labels share this one object.
		LinearLayout.LayoutParams params = new RadioGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		for (int i = 0; i < typeTextView.length; i++) {
			typeTextView[i] = creatTextView(arrayMerchantType.get(i).name);
			// The loop variable cannot be captured by the anonymous listener, so a final copy is
			// taken.
			final int index = i;
			typeTextView[i].setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The bounds check covers the initial value of -1.
					if (typeCurrentIndex >= 0
							&& typeCurrentIndex < typeTextView.length) {
						typeTextView[typeCurrentIndex].setTextAppearance(
								DCarFilterAreaActivity.this, R.style.grey_lv3_5);
					}
					((TextView) v).setTextAppearance(DCarFilterAreaActivity.this,
							 R.style.blue_lv3_5);
					typeCurrentIndex = index;
					mFilter.merchant_type_id = arrayMerchantType
							.get(typeCurrentIndex).merchant_type_id;
				}
			});
			typeLayout.addView(typeTextView[i], params);
		}
		// Entry 0 is the "unlimited" item added in onCreate, so opening the screen sets
		// merchant_type_id to -1 and replaces any value restored from the intent or preferences.
		typeCurrentIndex = 0;
		typeTextView[typeCurrentIndex].setTextAppearance(this, R.style.blue_lv3_5);
		mFilter.merchant_type_id = arrayMerchantType.get(typeCurrentIndex).merchant_type_id;
	}

	private TextView creatTextView(String str) {
		TextView textView = (TextView) LayoutInflater.from(this).inflate(
				R.layout.textview, null);
		textView.setText(str);
		textView.setTextAppearance(this, R.style.grey_lv3_5);
		return textView;
	}

	/**
	 * The back key is handled on release and consumed, so the default back handling does not run
	 * and the closing animation runs instead.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			cancelAnimation(selectView, DCarApplication.FILTER_RESULT_CODE_CANCEL, null);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void cancelAnimation(View v, final int resultCode,
			final Intent data) {
		// Calls made while an animation is running are dropped, so repeated taps cannot start a
		// second closing animation or finish twice; this also blocks leaving during the opening
		// animation.
		if (isRunAnimation) {
			return;
		}
		try {
			// Blocks the calling thread, here the UI thread, for 30 ms before the closing
			// animation starts.
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.filter_scale_in);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isRunAnimation = true;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isRunAnimation = false;
				// The extras are copied into a new Intent for the result; with no data, only the
				// result code is set.
				if (data != null) {
					Intent i = new Intent();
					i.putExtras(data.getExtras());
					setResult(resultCode, i);
				} else {
					setResult(resultCode);
				}
				// The activity finishes only when the animation ends, so the panel is seen closing
				// before the screen goes away.
				finish();
			}
		});
		v.startAnimation(animation);
	}
}
