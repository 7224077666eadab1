package com.oblarix.dcar.animation;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;

public class ProgressBackgroundAnimation extends RotateAnimation {

	public ProgressBackgroundAnimation(Context context) {
		// Spins about its own centre: 1000 turns over 500 seconds at a constant speed
		super(0, 360000, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// 360000 degrees over 500000 ms is 720 degrees a second, or two turns a second.
		setDuration(500000);
		setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.linear_interpolator));
	}
}
