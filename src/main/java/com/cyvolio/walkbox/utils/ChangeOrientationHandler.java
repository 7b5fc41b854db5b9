/*
 * Relays messages whose what is 888 to a wrapped handler: arg1 between 226 and 269 sends a new
 * message with what 4 and arg1 0, arg1 between 1 and 44 sends what 4 and arg1 1, and other values
 * send nothing.
 */
package com.cyvolio.walkbox.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class ChangeOrientationHandler extends Handler {
	private Handler mOriHandler;
	
	//TODO context的作用?
	public ChangeOrientationHandler(Activity context,Handler handler) {
		super();
		mOriHandler = handler;			
	}
	@Override
	public void handleMessage(Message msg) {
		if (888 == msg.what) {
			int orientation = msg.arg1;
			if ( orientation> 225 && orientation< 270){
				Message mes = Message.obtain();
				mes.what = 4;
				mes.arg1 = 0;
				mOriHandler.sendMessage(mes);				
			}else if( orientation > 0 && orientation < 45){
				Message mes = Message.obtain();
				mes.what = 4;
				mes.arg1 = 1;
				mOriHandler.sendMessage(mes);
			}
		}
		super.handleMessage(msg);
	}
	
}
