/*
 * Activity with no layout of its own that logs lifecycle calls and, on every resume, reads a jump
 * code from MainTabJumper and asks MainActivity to switch tabs when that code is nonzero.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.os.Bundle;

import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;

public class EmptyActivity  extends Activity{
	private static final String TAG = "EmptyActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onDestroy() {
		Util.log(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		Util.log(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		Util.log(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		int jumpCode = MainTabJumper.getJumpCode(this);
		// Zero means no pending jump, so resuming does nothing beyond the superclass.
		if(jumpCode !=0){
			MainActivity.jumptab(jumpCode);
		}
	}
	@Override
	protected void onPause() {
		Util.log(TAG, "onPause");
		super.onPause();
	}
	
}
