/*
 * Shows a one-time guide picture over the hosting screen and fades it out on the first tap. initUI
 * compares the version name saved in the "IsFirstInstall" preferences with the installed one. When
 * they differ, it stores the new name and resets the four per-screen flags to 0, so each guide
 * shows again after an update. It then reads the flag for the host activity type: a flag of 0
 * decodes and shows that screen's picture, and any other value hides the view. A tap starts a 1.5
 * second fade and sets that screen's flag to 1; when the fade ends, the view is hidden and the
 * bitmap recycled.
 */
package com.cyvolio.walkbox.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.cyvolio.walkbox.PdfOnlineViewerActivity;
import com.cyvolio.walkbox.PicBrowserActivity;
import com.cyvolio.walkbox.PopularActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.UserHomePageActivity;

/**
 * The context given to every constructor must be an Activity, because initUI and the click handler
 * cast it before each type check and the cast throws for any other context.
 */
public class FadeImageView extends ImageView{
	
	private SharedPreferences mShraedPreferences;
	private SharedPreferences.Editor mEditor;
	private Context mContext;
	private Bitmap mBitmap;	
	private AnimationSet mAnimationSet;
	/**
	 * Set on the first tap, so later taps during or after the fade neither restart the animation
	 * nor write the preferences again.
	 */
	private Boolean mIsClick = false;
	private Boolean mIsUpgrade;
	public FadeImageView(Context context) {
		super(context);
		mContext = context;
		initUI();
	}
	public FadeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initUI();	
	}
	public FadeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initUI();	
	}
	public void initUI(){
		
		//申请Sharedpreferen
		mShraedPreferences = mContext.getSharedPreferences("IsFirstInstall", Activity.MODE_PRIVATE);
		mEditor = mShraedPreferences.edit();
		Util.log("FadeImageView", "VersionName---" + mShraedPreferences.getString("VersionName", ""));
		Util.log("FadeImageView", "VersionName---" + getVersionName());
		
		// Decided once, when the view is built; the reset further down runs before the per-screen
		// flags are read, so an updated app reads 0 for every screen and shows each guide again.
		mIsUpgrade = !(mShraedPreferences.getString("VersionName", "")).equals(getVersionName())?true:false;
		
		//消失动画
		mAnimationSet = new AnimationSet(true);		
		// Fades from fully opaque to fully transparent over 1500 ms; AnimationSet(true) makes the
		// child use the set's interpolator.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(1500);   	
		mAnimationSet.addAnimation(alphaAnimation);
		// On fade end the view is hidden and its image detached before the bitmap is recycled, so
		// the ImageView never draws a recycled bitmap.
		mAnimationSet.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation arg0) {
				FadeImageView.this.setVisibility(View.GONE);
				FadeImageView.this.setImageBitmap(null);
				if (mBitmap != null){
					mBitmap.recycle();
					mBitmap = null;
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
		});

		//点击消失监听
		setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (mIsClick == false){
					FadeImageView.this.startAnimation(mAnimationSet);				
					// A fresh editor for each tap; the chain below sets at most one flag, chosen
					// by the host activity type, and commit writes it synchronously.
					mEditor = mShraedPreferences.edit();
					if ((Activity)mContext instanceof UserHomePageActivity){
						mEditor.putInt("FirstInUserHomePage", 1);
					}else if ((Activity)mContext instanceof PopularActivity){
						mEditor.putInt("FirstInPopular", 1);
					}else if ((Activity)mContext instanceof PdfOnlineViewerActivity){
						mEditor.putInt("FirstInPdf", 1);
					}else if ((Activity)mContext instanceof PicBrowserActivity){
						mEditor.putInt("FirstInPicBrowser", 1);
					}
					mEditor.commit();
					mIsClick = true;
				}
			}
			
		});
		
		if (mIsUpgrade){
			Util.log("FadeImageView", "is upgrade");
			//升级清空所有imageview的first
			mEditor.putString("VersionName", Util.getVerName(mContext));		
			mEditor.putInt("FirstInUserHomePage", 0);
			mEditor.putInt("FirstInPopular", 0);
			mEditor.putInt("FirstInPicBrowser", 0);
			mEditor.putInt("FirstInPdf", 0);
			mEditor.commit();
		}

		//根据不同的activity显示相对应的指导图片
		if ((Activity)mContext instanceof UserHomePageActivity){
			int IsFirst = mShraedPreferences.getInt("FirstInUserHomePage", 0);
			if (IsFirst == 0){
				Util.log("FadeImageView", "first in userhomepageactivity");
				mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.user_homepage_tip_img);
				FadeImageView.this.setImageBitmap(mBitmap);
				FadeImageView.this.setVisibility(View.VISIBLE);
			}else {
				FadeImageView.this.setVisibility(View.GONE);
				FadeImageView.this.setImageBitmap(null);
				if (mBitmap != null){
					mBitmap.recycle();
					mBitmap = null;
				}
			}
		}
		if ((Activity)mContext instanceof PopularActivity){
			int IsFirst = mShraedPreferences.getInt("FirstInPopular", 0);
			if (IsFirst == 0){
				Util.log("FadeImageView", "first in popularactivity");
				mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.all_like_tips_img);
				FadeImageView.this.setImageBitmap(mBitmap);
				FadeImageView.this.setVisibility(View.VISIBLE);
			}else {
				FadeImageView.this.setVisibility(View.GONE);
				FadeImageView.this.setImageBitmap(null);
				if (mBitmap != null){
					mBitmap.recycle();
					mBitmap = null;
				}
			}
		}
		if ((Activity)mContext instanceof PdfOnlineViewerActivity){
			int IsFirst = mShraedPreferences.getInt("FirstInPdf", 0);
			if (IsFirst == 0){
				Util.log("FadeImageView", "first in FirstInPdf");
				mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pdf_guide);
				FadeImageView.this.setImageBitmap(mBitmap);
				FadeImageView.this.setVisibility(View.VISIBLE);
			}else {
				FadeImageView.this.setVisibility(View.GONE);
				FadeImageView.this.setImageBitmap(null);
				if (mBitmap != null){
					mBitmap.recycle();
					mBitmap = null;
				}
			}
		}
		if ((Activity)mContext instanceof PicBrowserActivity){
			int IsFirst = mShraedPreferences.getInt("FirstInPicBrowser", 0);
			if (IsFirst == 0){
				Util.log("FadeImageView", "first in FirstInPicBrowser");
				mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pdf_guide);
				FadeImageView.this.setImageBitmap(mBitmap);
				FadeImageView.this.setVisibility(View.VISIBLE);
			}else {
				FadeImageView.this.setVisibility(View.GONE);
				FadeImageView.this.setImageBitmap(null);
				if (mBitmap != null){
					mBitmap.recycle();
					mBitmap = null;
				}
			}
		}
		
	}
	/**
	 * Returns the installed package's version name, or "" when the lookup fails or the name is
	 * null; a failed lookup leaves the freshly built PackageInfo, whose versionName is null.
	 */
	public String getVersionName(){
		PackageInfo pi = new PackageInfo();
		try {
			pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi.versionName == null? "":pi.versionName;
	}
}
