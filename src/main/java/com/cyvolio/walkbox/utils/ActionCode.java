package com.cyvolio.walkbox.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One-shot flags between screens: a new folder asks the "my folders" list to reload.
 */
public class ActionCode {
	private static final String TAG = "ActionCode";
	private static final String PREFERENCE_NAME = "PREFERENCE_ACTION_CODE";
	private static final String KEY_REFRESH_MY_FOLDER_LIST = "refresh_my_folder_list";

	public static void refreshMyFolderList(Context context) {
		Util.log(TAG, "refreshMyFolderList");
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		sp.edit().putBoolean(KEY_REFRESH_MY_FOLDER_LIST, true).commit();
	}

	/**
	 * Reading the flag clears it, so the list reloads once per refreshMyFolderList.
	 */
	public static boolean isNeedRefresh(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		boolean need = sp.getBoolean(KEY_REFRESH_MY_FOLDER_LIST, false);
		if (need) {
			sp.edit().putBoolean(KEY_REFRESH_MY_FOLDER_LIST, false).commit();
		}
		return need;
	}
}
