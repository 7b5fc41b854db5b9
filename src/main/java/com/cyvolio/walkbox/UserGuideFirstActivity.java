/*
 * Opens the first guide screen with two buttons: skip closes it, and start opens
 * UserGuideSecondActivity with this screen's extras forwarded. That screen is started for a result
 * with ACTIVITYRESULT_EXIT as the request code. This screen closes itself only when the second
 * screen finishes with RESULT_OK, so the whole guide closes together.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cyvolio.walkbox.utils.Util;

//引导第一个画面
public class UserGuideFirstActivity extends Activity{
	
	public static final String TAG = "UserGuideFirstActivity";
	/**
	 * Used as the request code when starting the second screen; UserGuideSecondActivity declares
	 * the same value for its own child.
	 */
	public static final int ACTIVITYRESULT_EXIT = 100;//返回结果是结束当前界面
	
	private Button mBtnStartGuide;//开始引导按钮
	private Button mBtnSkip;//跳过引导配置按钮
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.log(TAG, "onCreate");
		initUI();
	}
	
	private void initUI() {
		setContentView(R.layout.guide_first);
		mBtnSkip = (Button)findViewById(R.id.guide_btn_skip);
		mBtnStartGuide = (Button)findViewById(R.id.guide_btn_start);
		mBtnSkip.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				skipGuide();
			}
			
		});
		mBtnStartGuide.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				goNextPage();
			}
			
		});
	}
	
	//启动下一个引导画面
	private void goNextPage() {
		Intent intent = new Intent(this,UserGuideSecondActivity.class);
		//把intent带进来的所有数据放到新启动的intent里面
		Bundle b = getIntent().getExtras();
		intent.putExtras(b);
		//带此请求码启动intent后，通过对方返回的结果码判断是否要退出
		startActivityForResult(intent, ACTIVITYRESULT_EXIT);
	}
	
	//跳过引导，关闭当前画面
	private void skipGuide() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Util.log(TAG, "---------------onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
		// Any other outcome, such as backing out of the second screen without RESULT_OK, leaves
		// this screen showing.
		if(requestCode==ACTIVITYRESULT_EXIT&&resultCode==RESULT_OK){
			finish();
		}
	}	
}
