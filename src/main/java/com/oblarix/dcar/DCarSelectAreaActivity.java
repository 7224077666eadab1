/*
 * Shows a four-level location picker (province, city, area, landmark) as horizontal rows of
 * tappable text, preselecting the ids carried by the incoming filter. The list comes from
 * DCarApplication.areaArray, or, when that is empty, from the "area" array of the stored config
 * JSON. Each row builder highlights the matched or first entry, stores its id and name in the
 * matching Area field, then builds the next row from that entry's children, so a tap at any level
 * rebuilds every level below it. Cancel, OK, location, the back key and a background tap all end
 * in cancelAnimation, which plays the exit animation and only then sets the result and finishes.
 */
package com.oblarix.dcar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.Area;
import com.oblarix.dcar.types.Filter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCarSelectAreaActivity extends BaseActivity {
	/**
	 * One view per entry of the row now shown; each rebuild replaces the array, and the click
	 * handlers index into it.
	 */
	private TextView[] provinceTextView;
	private TextView[] cityTextView;
	private TextView[] areaTextView;
	private TextView[] landmarksTextView;

	private LinearLayout provinceLayout;
	private LinearLayout cityLayout;
	private LinearLayout areaLayout;
	private LinearLayout landmarksLayout;

	private HorizontalScrollView provinceHorizontalScrollView;
	private HorizontalScrollView cityHorizontalScrollView;
	private HorizontalScrollView areaHorizontalScrollView;
	private HorizontalScrollView landmarksHorizontalScrollView;
	
	private Animation animation;

	/**
	 * Highlighted entry of each row, -1 until first built; the value survives rebuilds, so it can
	 * point past the end of a shorter new list.
	 */
	private int provinceCurrentIndex = -1;
	private int cityCurrentIndex = -1;
	private int areaCurrentIndex = -1;
	private int landmarksCurrentIndex = -1;
	
	/**
	 * The selection: ids seeded from the filter, then overwritten with the id and name of the
	 * highlighted entry at each level, or -1 when a level has no entries; onOK returns these four.
	 */
	private Area provinceId = new Area();
	private Area cityId = new Area();
	private Area areaId = new Area();
	private Area landmarksId = new Area();
	private View selectView;
	
	/**
	 * Set from start to end of both the entrance and exit animations; cancelAnimation does nothing
	 * while it is set, so a second tap cannot start another exit or finish twice.
	 */
	private boolean isRunAnimation;
	
	private Filter mFilter;

	/**
	 * Shared by every view added to the four rows: width wraps the text, height fills the row.
	 */
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no filter extra the seeding is skipped, and rows fall back to the first entry
		// unless an entry's id equals the id a new Area holds.
		mFilter = getIntent().getParcelableExtra("mFilter");
		
		if(mFilter != null){
			provinceId.id = mFilter.provinceId;
			cityId.id = mFilter.cityId;
			areaId.id = mFilter.areaId;
			landmarksId.id = mFilter.landmarksId;
			// Sets the filter's price, distance, appraisal and time to fixed values; the four ids
			// above are read before this.
			mFilter.price = 0;
			mFilter.distance = 15;
			mFilter.appraisal = 4;
			mFilter.time = 0;

		}
		
		setContentView(R.layout.dcar_select_area);
		
		// selectView is the panel animated in and out; a tap on the background around it counts as
		// cancel.
		selectView = findViewById(R.id.contentView);
		findViewById(R.id.BgView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelAnimation(selectView, DCarApplication.FILTER_AREA_RESULT_CODE_CANCEL, null);
			}
		});
		
		// A malformed config throws out of initView part way; catching it lets the activity still
		// open with whatever rows were built.
		try {
			initView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		animation = AnimationUtils.loadAnimation(this, R.anim.scale_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation anim) {
				isRunAnimation = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation anim) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation anim) {
				isRunAnimation = false;
			}
		});
		// Posted so the entrance starts once selectView is attached; the listener above sets
		// isRunAnimation, blocking exit requests until it ends.
		selectView.post(new Runnable() {
			
			@Override
			public void run() {
				selectView.startAnimation(animation);
			}
		});
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	public void onCancel(View v)
	{
		cancelAnimation(selectView, DCarApplication.FILTER_AREA_RESULT_CODE_CANCEL, null);
	}
	
	/**
	 * Puts the four Area selections under the keys provinceId, cityId, areaId and landmarksId;
	 * cancelAnimation copies them into a new Intent when the exit animation ends.
	 */
	public void onOK(View v)
	{
		Intent data = new Intent();
		data.putExtra("provinceId", provinceId);
		data.putExtra("cityId", cityId);
		data.putExtra("areaId", areaId);
		data.putExtra("landmarksId", landmarksId);
		cancelAnimation(selectView, DCarApplication.FILTER_AREA_RESULT_CODE_OK, data);
	}

	/**
	 * Picks the data source: the cached list when non-empty, otherwise the config parsed into Area
	 * trees; a null or empty config returns before any row is built, leaving the ids as seeded.
	 */
	private void initView() throws JSONException {

		provinceLayout = (LinearLayout) findViewById(R.id.provinceLayout);
		cityLayout = (LinearLayout) findViewById(R.id.cityLayout);
		areaLayout = (LinearLayout) findViewById(R.id.areaLayout);
		landmarksLayout = (LinearLayout) findViewById(R.id.landmarksLayout);

		provinceHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.provinceHorizontalScrollView);
		cityHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.cityHorizontalScrollView);
		areaHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.areaHorizontalScrollView);
		landmarksHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.landmarksHorizontalScrollView);

		ArrayList<Area> areaArray = new ArrayList<Area>();
		if (DCarApplication.areaArray == null || DCarApplication.areaArray.size() == 0) {
			String config = Preferences.getConfig();
			if (config == null || config.length() == 0) {
				return;
			}
			// 省市
			JSONObject jso = new JSONObject(config);
			JSONArray jsona = jso.getJSONArray("area");
			if (areaArray == null) {
				areaArray = new ArrayList<Area>();
			} else {
				areaArray.clear();
			}
			for (int i = 0; i < jsona.length(); ++i) {
				Area area = new Area();
				area.initArea(jsona.getJSONObject(i));
				areaArray.add(area);
			}
		} else {
			areaArray = DCarApplication.areaArray;
		}

		initProvinceLayout(areaArray);

	}

	/**
	 * Builds the top row and drives the cascade. An empty list clears all three lower rows and
	 * sets every id to -1. Otherwise the entry whose id equals the seeded provinceId is chosen,
	 * else entry 0; e.g. seeded id matching entry 2 of 5 highlights entry 2 and builds the cities
	 * of entry 2.
	 */
	private void initProvinceLayout(final ArrayList<Area> array) {
		provinceLayout.removeAllViews();
		if (array == null || array.size() == 0) {

			provinceId.id = -1;
			cityId.id = -1;
			areaId.id = -1;
			landmarksId.id = -1;

			cityLayout.removeAllViews();
			areaLayout.removeAllViews();
			landmarksLayout.removeAllViews();
			return;
		}

		final int provinceNumber = array.size();
		provinceTextView = new TextView[provinceNumber];
		for (int i = 0; i < provinceTextView.length; ++i) {
			provinceTextView[i] = creatTextView(array.get(i).name);

			final int index = i;
			provinceTextView[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// On tap the lower rows are rebuilt before provinceId changes, and each lower
					// level matches against its own id, still holding the old choice; e.g. old
					// city index 3, none of five new cities matching, city 3 stays highlighted.
					if (provinceCurrentIndex >= 0
							&& provinceCurrentIndex < provinceTextView.length) {
						provinceTextView[provinceCurrentIndex].setTextAppearance(
								DCarSelectAreaActivity.this, R.style.grey_lv3_5);
					}
					((TextView) v).setTextAppearance(DCarSelectAreaActivity.this, R.style.blue_lv3_5);
					provinceCurrentIndex = index;
					initCityLayout(array.get(provinceCurrentIndex).mAreaArray);

					provinceId.id = array.get(provinceCurrentIndex).id;
					provinceId.name = array.get(provinceCurrentIndex).name;
				}
			});
			provinceLayout.addView(provinceTextView[i], params);

			// When several entries share the id, the last one wins.
			if (provinceId.id == array.get(i).id) {
				provinceCurrentIndex = i;
			}
		}
		if (provinceCurrentIndex < 0) {
			provinceCurrentIndex = 0;
		}
		provinceTextView[provinceCurrentIndex].setTextAppearance(this,
				R.style.blue_lv3_5);
		initCityLayout(array.get(provinceCurrentIndex).mAreaArray);
		provinceId.id = array.get(provinceCurrentIndex).id;
		provinceId.name = array.get(provinceCurrentIndex).name;

		// Delayed 50 ms so the row has been laid out and getLeft gives the entry's real position;
		// the highlighted entry is scrolled to the row's left edge.
		provinceTextView[provinceCurrentIndex].postDelayed(new Runnable() {

			@Override
			public void run() {
				provinceHorizontalScrollView
						.scrollTo(provinceTextView[provinceCurrentIndex]
								.getLeft(), 0);
			}
		}, 50);
	}

	/**
	 * Same pattern one level down: an empty list sets cityId, areaId and landmarksId to -1 and
	 * clears the area and landmark rows, and the chosen city builds the area row.
	 */
	private void initCityLayout(final ArrayList<Area> array) {
		cityLayout.removeAllViews();
		if (array == null || array.size() == 0) {

			cityId.id = -1;
			areaId.id = -1;
			landmarksId.id = -1;

			areaLayout.removeAllViews();
			landmarksLayout.removeAllViews();
			return;
		}

		final int cityNumber = array.size();
		cityTextView = new TextView[cityNumber];
		for (int i = 0; i < cityTextView.length; ++i) {
			cityTextView[i] = creatTextView(array.get(i).name);

			final int index = i;
			cityTextView[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (cityCurrentIndex >= 0
							&& cityCurrentIndex < cityTextView.length) {
						cityTextView[cityCurrentIndex].setTextAppearance(
								DCarSelectAreaActivity.this, R.style.grey_lv3_5);
					}
					((TextView) v).setTextAppearance(DCarSelectAreaActivity.this, R.style.blue_lv3_5);
					cityCurrentIndex = index;
					initAreaLayout(array.get(cityCurrentIndex).mAreaArray);

					cityId.id = array.get(cityCurrentIndex).id;
					cityId.name = array.get(cityCurrentIndex).name;
				}
			});
			cityLayout.addView(cityTextView[i], params);

			if (cityId.id == array.get(i).id) {
				cityCurrentIndex = i;
			}
		}
		// the index may still belong to a previously shown, longer list
		if (cityCurrentIndex < 0 || cityCurrentIndex >= cityTextView.length) {
			cityCurrentIndex = 0;
		}
		cityTextView[cityCurrentIndex]
				.setTextAppearance(this, R.style.blue_lv3_5);
		initAreaLayout(array.get(cityCurrentIndex).mAreaArray);

		cityId.id = array.get(cityCurrentIndex).id;
		cityId.name = array.get(cityCurrentIndex).name;

		cityTextView[cityCurrentIndex].postDelayed(new Runnable() {

			@Override
			public void run() {
				cityHorizontalScrollView.scrollTo(
						cityTextView[cityCurrentIndex].getLeft(), 0);
			}
		}, 50);
	}

	/**
	 * Third level: an empty list sets areaId and landmarksId to -1 and clears the landmark row;
	 * the chosen entry's children feed initLandmarksLayout.
	 */
	private void initAreaLayout(final ArrayList<Area> array) {
		areaLayout.removeAllViews();
		if (array == null || array.size() == 0) {

			areaId.id = -1;
			landmarksId.id = -1;

			landmarksLayout.removeAllViews();
			return;
		}
		final int areaNumber = array.size();
		areaTextView = new TextView[areaNumber];
		for (int i = 0; i < areaTextView.length; ++i) {
			areaTextView[i] = creatTextView(array.get(i).name);

			final int index = i;
			areaTextView[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (areaCurrentIndex >= 0
							&& areaCurrentIndex < areaTextView.length) {
						areaTextView[areaCurrentIndex].setTextAppearance(
								DCarSelectAreaActivity.this, R.style.grey_lv3_5);
					}
					((TextView) v).setTextAppearance(DCarSelectAreaActivity.this, R.style.blue_lv3_5);
					areaCurrentIndex = index;
					initLandmarksLayout(array.get(areaCurrentIndex).mAreaArray);

					areaId.id = array.get(areaCurrentIndex).id;
					areaId.name = array.get(areaCurrentIndex).name;
				}
			});
			areaLayout.addView(areaTextView[i], params);

			if (areaId.id == array.get(i).id) {
				areaCurrentIndex = i;
			}

		}
		// the index may still belong to a previously shown, longer list
		if (areaCurrentIndex < 0 || areaCurrentIndex >= areaTextView.length) {
			areaCurrentIndex = 0;
		}
		areaTextView[areaCurrentIndex].setTextAppearance(this, R.style.blue_lv3_5);
		initLandmarksLayout(array.get(areaCurrentIndex).mAreaArray);

		areaId.id = array.get(areaCurrentIndex).id;
		areaId.name = array.get(areaCurrentIndex).name;

		areaTextView[areaCurrentIndex].postDelayed(new Runnable() {

			@Override
			public void run() {
				areaHorizontalScrollView.scrollTo(
						areaTextView[areaCurrentIndex].getLeft(), 0);
			}
		}, 50);
	}

	/**
	 * Last level, so a tap only moves the highlight and records the landmark's id and name;
	 * nothing further is rebuilt.
	 */
	private void initLandmarksLayout(final ArrayList<Area> array) {
		landmarksLayout.removeAllViews();
		if (array == null || array.size() == 0) {
			landmarksId.id = -1;
			return;
		}
		final int landmarksNumber = array.size();
		landmarksTextView = new TextView[landmarksNumber];
		for (int i = 0; i < landmarksTextView.length; ++i) {
			landmarksTextView[i] = creatTextView(array.get(i).name);

			final int index = i;
			landmarksTextView[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (landmarksCurrentIndex >= 0
							&& landmarksCurrentIndex < landmarksTextView.length) {
						landmarksTextView[landmarksCurrentIndex]
								.setTextAppearance(DCarSelectAreaActivity.this,
										R.style.grey_lv3_5);
					}
					((TextView) v).setTextAppearance(DCarSelectAreaActivity.this, R.style.blue_lv3_5);
					landmarksCurrentIndex = index;

					landmarksId.id = array.get(landmarksCurrentIndex).id;
					landmarksId.name = array.get(landmarksCurrentIndex).name;
				}
			});
			landmarksLayout.addView(landmarksTextView[i], params);

			if (landmarksId.id == array.get(i).id) {
				landmarksCurrentIndex = i;
			}
		}
		// the index may still belong to a previously shown, longer list
		if (landmarksCurrentIndex < 0 || landmarksCurrentIndex >= landmarksTextView.length) {
			landmarksCurrentIndex = 0;
		}
		landmarksTextView[landmarksCurrentIndex].setTextAppearance(this,
				R.style.blue_lv3_5);

		landmarksId.id = array.get(landmarksCurrentIndex).id;
		landmarksId.name = array.get(landmarksCurrentIndex).name;

		landmarksTextView[landmarksCurrentIndex].postDelayed(new Runnable() {

			@Override
			public void run() {
				landmarksHorizontalScrollView.scrollTo(
						landmarksTextView[landmarksCurrentIndex].getLeft(), 0);
			}
		}, 50);
	}

	/**
	 * Inflated with no parent, so the size comes from params when the row adds it; every entry
	 * starts grey, and the row builder turns the selected one blue.
	 */
	private TextView creatTextView(String str) {
		TextView textView = (TextView) LayoutInflater.from(this).inflate(
				R.layout.textview, null);
		textView.setText(str);
		textView.setTextAppearance(this, R.style.grey_lv3_5);

		return textView;
	}
	
	/**
	 * A released back key runs the exit animation with the cancel code and consumes the event; all
	 * other keys go to the superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			cancelAnimation(selectView, DCarApplication.FILTER_AREA_RESULT_CODE_CANCEL, null);
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Ignored while an animation runs. Otherwise waits 30 ms, plays scale_in on v, and only when
	 * it ends sets the result, copying the extras of data into a new Intent when data is given,
	 * and finishes.
	 */
	private void cancelAnimation(View v, final int resultCode, final Intent data){
		if (!isRunAnimation) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Animation animation;
			animation = AnimationUtils.loadAnimation(DCarSelectAreaActivity.this, R.anim.scale_in);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation anim) {
					isRunAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animation anim) {

				}

				@Override
				public void onAnimationEnd(Animation anim) {
					isRunAnimation = false;
					if(data!=null){
						Intent i = new Intent();
						i.putExtras(data.getExtras());
						DCarSelectAreaActivity.this.setResult(resultCode, i);
					}else {
						DCarSelectAreaActivity.this.setResult(resultCode);
					}
					DCarSelectAreaActivity.this.finish();
				}
			});
			v.startAnimation(animation);
		}
	}

	/**
	 * Closes with the location result code and no extras.
	 */
	public void onLoc(View v){
		cancelAnimation(selectView, DCarApplication.FILTER_AREA_RESULT_CODE_LOC, null);
	}
}
