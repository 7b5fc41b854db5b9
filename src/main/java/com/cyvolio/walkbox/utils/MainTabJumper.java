/*
 * Passes a pending tab switch between activities through the "PREFERENCE_MAIN_JUMP" shared
 * preferences. A jump stores a jump code, and optionally two int arguments, then either finishes
 * the current activity or, from one of four tab activities, calls MainActivity.jumptab directly.
 * Readers check isJumping or getJumpCode and the getArg methods, then reset each value with its
 * clear method. Each value reads back 0 when it is unset or cleared, so a jump code of 0 cannot be
 * told apart from no jump.
 */
package com.cyvolio.walkbox.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cyvolio.walkbox.BestFolderActivity;
import com.cyvolio.walkbox.HomePageActivity;
import com.cyvolio.walkbox.MainActivity;
import com.cyvolio.walkbox.MoreNewActivity;
import com.cyvolio.walkbox.MyNetDiskActivity;

/**
 * 用于主tab之间，进行跳转
 * 
 */
public class MainTabJumper {
	private static String TAG = "MainTabJumper";

	/**
	 * 是否正在跳转中
	 */
	public static boolean isJumping(Activity act) {
		// 如果是不为空，则说明有跳转tab
		return getJumpCode(act) != 0;
	}

	/**
	 * 跳转至该tab
	 */
	public static void jumpToMainTab(Activity act, int jumptabCode) {
		Util.log(TAG, "jumpToMainTab " + jumptabCode);
		// This overload writes only the jump code and always finishes the activity; ARG1 and ARG2
		// keep whatever values were stored earlier.
		try {
			// step1: 设置跳转参数
			SharedPreferences sp = act.getSharedPreferences("PREFERENCE_MAIN_JUMP", Activity.MODE_WORLD_READABLE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("PREFERENCE_MAIN_DATA_JUMPCODE", jumptabCode);
			// commit() writes synchronously, so the code is stored before finish() is called.
			editor.commit();

			// step2: 关闭当前activity
			act.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 跳转至首页
	 */
	public static void jumpToHomePage(Activity act) {
		// Home page and popular both target tab code 1 and differ only in arg1 (-1 versus -2).
		jumpToMainTab(act, 1, -1, 0);
	}

	/**
	 * 跳转至热门推荐
	 */
	public static void jumpToPopular(Activity act) {
		jumpToMainTab(act, 1, -2, 0);
	}

	/**
	 * 跳转至该tab,并带上跳转参数
	 */
	public static void jumpToMainTab(Activity act, int jumptabCode, int arg1, int arg2) {
		Util.log(TAG, "jumpToMainTab " + jumptabCode);
		try {
			// step1: 设置跳转参数
			SharedPreferences sp = act.getSharedPreferences("PREFERENCE_MAIN_JUMP",
					Activity.MODE_WORLD_READABLE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("PREFERENCE_MAIN_DATA_JUMPCODE", jumptabCode);
			editor.putInt("PREFERENCE_MAIN_DATA_ARG1", arg1);
			editor.putInt("PREFERENCE_MAIN_DATA_ARG2", arg2);
			editor.commit();

			// The class is matched exactly, so a subclass of a tab activity takes the finish()
			// path.
			Class cls = act.getClass();

			// 4个主tab
			if (cls.equals(HomePageActivity.class) || cls.equals(MyNetDiskActivity.class)
					|| cls.equals(BestFolderActivity.class) || cls.equals(MoreNewActivity.class)) {
				// tab切换
				Util.log(TAG, "jumpToMainTab tab jump");
				// On a tab activity the tab is switched in place, and the stored values stay for
				// the target tab to read.
				MainActivity.jumptab(jumptabCode);
			} else {
				// step2: 关闭当前activity
				Util.log(TAG, "jumpToMainTab normal jump");
				act.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 返回跳转参数
     */
    public static int getJumpCode(Activity act) {
        SharedPreferences sp = act.getSharedPreferences("PREFERENCE_MAIN_JUMP", Activity.MODE_WORLD_READABLE);
        int jumpcode = sp.getInt("PREFERENCE_MAIN_DATA_JUMPCODE", 0);
        Util.log(TAG, "getJumpCode " + jumpcode);
        return jumpcode;
    }

    /**
     * 清空跳转参数
     */
    public static void clearJumpCode(Activity act) {
        // Resets only the jump code; ARG1 and ARG2 stay until their own clear methods run.
        Util.log(TAG, "clearJumpCode ");
        SharedPreferences sp = act.getSharedPreferences("PREFERENCE_MAIN_JUMP", Activity.MODE_WORLD_READABLE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("PREFERENCE_MAIN_DATA_JUMPCODE", 0);
        editor.commit();
    }

	/**
	 * 读取跳转参数
	 */
	public static int getArg1(Activity act) {
		SharedPreferences sp = act.getSharedPreferences("PREFERENCE_MAIN_JUMP", Activity.MODE_WORLD_READABLE);
		int arg = sp.getInt("PREFERENCE_MAIN_DATA_ARG1", 0);
		Util.log(TAG, "getArg1 " + arg);
		return arg;
	}

	/**
	 * 清空跳转参数
	 */
	public static void clearArg1(Activity act) {
		Util.log(TAG, "clearArg1 ");
		SharedPreferences sp = act.getSharedPreferences("PREFERENCE_MAIN_JUMP", Activity.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("PREFERENCE_MAIN_DATA_ARG1", 0);
		editor.commit();
	}

	/**
	 * 读取跳转参数
	 */
	public static int getArg2(Activity act) {
		SharedPreferences sp = act.getSharedPreferences("PREFERENCE_MAIN_JUMP", Activity.MODE_WORLD_READABLE);
		int arg = sp.getInt("PREFERENCE_MAIN_DATA_ARG2", 0);
		Util.log(TAG, "getArg2 " + arg);
		return arg;
	}

	/**
	 * 清空跳转参数
	 */
	public static void clearArg2(Activity act) {
		Util.log(TAG, "clearArg2 ");
		SharedPreferences sp = act.getSharedPreferences("PREFERENCE_MAIN_JUMP", Activity.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("PREFERENCE_MAIN_DATA_ARG2", 0);
		editor.commit();
	}
}
