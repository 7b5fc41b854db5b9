/*
 * Holds the single RunnerManager that Box's static helpers use, created on first request.
 */
package com.cyvolio.walkbox.protocol.image.tools;

public class BoxManager extends RunnerManager {
	private static BoxManager sInstance;
	
	public static BoxManager getInstance() {
		if(sInstance == null) {
			sInstance = new BoxManager();
		}
		return sInstance;
	}
	
	private BoxManager() {}
}
