/*
 * Maps animation progress in [0,1] to an exponential easing curve whose direction is fixed at
 * construction by EasingType.Type.
 */
package com.cyvolio.walkbox.view;

import android.view.animation.Interpolator;

public class ExpoInterpolator implements Interpolator {

	private EasingType.Type type;
	
	
	public ExpoInterpolator(EasingType.Type type) {
		this.type = type;
	}
	
	@Override
	public float getInterpolation(float input) {
		// A null or unmatched type yields 0 for every input.
		return (type == EasingType.Type.IN) ?
				in(input) :
					(type == EasingType.Type.OUT) ?
							out(input) : (type == EasingType.Type.INOUT) ? inout(input) : 0;
	}
	private float in(float t) {
		// Returns exactly 0 at t=0, because the formula would otherwise give 2^-10; at t=0.5 the
		// value is 2^-5 = 0.03125.
		return (float) ((t == 0) ? 0.0 : Math.pow(2, 10 * (t - 1)));
	}
	private float out(float t) {
		return (float) ((t >= 1) ? 1 : (1 - Math.pow(2, -10 * t)));
	}
	private float inout(float t) {
		if(t == 0) return 0;
		if(t >= 1) return 1;
		else {
			t *= 2;
			if(t < 1) {
				return (float) (0.5 * Math.pow(2, 10 * (t - 1)));
			} else {
				return (float) (0.5 * (-Math.pow(2, -10 * (t - 1))  + 2));
			}
		}
	}
	
}
