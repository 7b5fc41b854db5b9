/*
 * Holds the three easing directions, IN, OUT and INOUT, that ExpoInterpolator chooses between.
 */
package com.cyvolio.walkbox.view;

public class EasingType {

	
	public enum Type {
		IN,
		OUT,
		INOUT;
	}
	
}
