/*
 * Lets a user edit the nickname, personal sign and avatar of the account named by the userId
 * extra. onCreate asks FeedBox for the current basic info, and the reply reaches mFeedboxCallback.
 * On success the handler fills the fields, keeps the loaded values for change detection and makes
 * save clickable. An avatar change goes from camera or gallery to a square crop and then to a JPEG
 * file, whose path save uploads. Save sends the text and, when the avatar changed, the icon as two
 * requests whose replies (what 10 and 9) may come in either order; the flag fields hold the first
 * reply until the second decides the toast and whether to finish.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.user.UserBasicInfo;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.utils.PopupUtil;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 修改个人信息Activity
 */
public class ModifyUserInfoActivity extends Activity 
{
	private final String TAG = "ModifyUserInfoActivity";
	
	private ImageView mBack; //返回按钮
	private ImageView mSaveBtn; //保存按钮
	private EditText mNickNameEditText; //昵称修改框
	private EditText mPersonSignEditText; //说说修改框
	private String mUserid; //用户ID
	private String mNickname = null; //原昵称
	private String mPersonsign = null; //原说说
	private ImageView mUserico; //用户头像
	private Button changeIcon; //修改头像按钮
	private String pictureName; //图片名
	private String mLocalPath; //图片路径文件夹
	private String mPicturePath; //图片存储路径（绝对路径 文件夹地址加图片名）
	private PopupWindow mUploadPop; //相册、拍照选项框
	private XLDialog backDialog = null; //返回提示框
	private XLDialog waitDialog = null; //请稍后提示框

	/**
	 * Supplies the camera temp folder, which holds both the camera shot and the cropped avatar
	 * file, and the cached icon path used to restore the avatar after a failed upload.
	 */
	private FileManager mFileManager = new FileManager(); //存储管理器
	private FeedBox mFeedBox;
	
	private UserInfoManager mUserInfoManager = new UserInfoManager();

	//拍照的请求标志
	private static final int REQUEST_CAMERA = 999;
	//从相册取图片的请求标志
	private static final int REQUEST_PHOTOPICK = 1000;
	//裁剪请求标志
	private static final int REQUEST_PHOTOCUT = 1001;

	/**
	 * Becomes true only after a cropped avatar has been written to mPicturePath; save, back and
	 * the reply handler all read it, and initState clears it.
	 */
	private boolean isModifyUserIcon = false; //用头像是否修改
	
	/**
	 * 启动函数
	 * @param userid 用户ID
	 */
	public static void startActivity(Context context, String userid) 
	{
		// The "userId" key must match the key onCreate reads, and onCreate reads it from
		// getExtras() with no null check, so this bundle must be present.
		Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("userId", userid);
        intent.putExtras(bundle);
        intent.setClass(context, ModifyUserInfoActivity.class);
        context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The camera writes to mPicturePath and its result is cropped from that path, so the path
		// is kept across recreation of the activity while another app is in front.
		if (savedInstanceState != null)
		{
			mPicturePath = savedInstanceState.getString("picturePath");
		}
		setContentView(R.layout.modify_userinfo);
		Intent intent = getIntent();
		mUserid = intent.getExtras().getString("userId");
		mFeedBox = FeedBox.getInstance(); //获取FeedBox实例

		initUI();

		// The reply arrives as what 5 on mFeedboxCallback; until it succeeds, mNickname and
		// mPersonsign stay null, and the back handlers then simply finish.
		mFeedBox.getUserBasicInfo(mUserid, mFeedboxCallback, null); //获取用户基本信息
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("picturePath", mPicturePath);
	}

	/**
	 * 信息未保存时的返回提示
	 */
	private void goBack()
	{
		// A new dialog is built only when none is showing, so repeated back presses never stack
		// confirmations.
		if (backDialog == null || !backDialog.isShowing()) 
		{
			backDialog = new XLDialog(this);

			backDialog.setXLTitle("温馨提示");
			backDialog.setXLText("个人信息修改后还未保存，是否继续？");
			backDialog.addXLButtom("是", new DialogInterface.OnClickListener()
					{
						// "Yes" drops the unsaved edits and closes the screen; "No" only closes
						// the dialog so editing can go on.
						public void onClick(DialogInterface dialog, int which) {
							if (backDialog != null) {
								backDialog.dismiss();
								finish();
							}
						}
					});
			
			backDialog.addXLButtom("否", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
							if (backDialog != null) {
								backDialog.dismiss();
								backDialog = null;
							}
						}
					});
			backDialog.show();
		}
	}

	//修改状态
	private boolean isIconCallback = false;
	private boolean isInfoCallback = false;
	private boolean isIconSuccess = false;
	private boolean isInfoSuccess = false;

	/**
	 * 初始化提交状态
	 */
	private void initState() 
	{
		isIconCallback = false;
		isInfoCallback = false;
		isIconSuccess = false;
		isInfoSuccess = false;
		isModifyUserIcon = false;
	}

	/**
	 * 获取拍照或相册中的图片
	 */
	private OnClickListener[] getOnClickListeners() 
	{
		// The order must match the label array in initUI: index 0 is the capture label, index 1
		// the pick-photo label.
		OnClickListener[] listeners = 
			{
				new OnClickListener() 	//拍照
				{
					public void onClick(View v) 
					{
						mUploadPop.dismiss();
						// The file name is a timestamp to the second, and mPicturePath is set
						// before launching so onActivityResult can crop the shot from that file.
						pictureName = Util.getNowDateString("yyyyMMddHHmmss") + ".jpg";
						mLocalPath = mFileManager.getCameraTempFilePath();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //启动拍照 
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mLocalPath, pictureName)));
						mPicturePath = mLocalPath + "/" + pictureName;

						// When this activity is hosted inside a parent activity, the camera
						// request goes through the parent; the gallery request below always uses
						// this activity.
						Activity parent = getParent();

						if(parent == null)
							startActivityForResult(intent, REQUEST_CAMERA); //跳转到onActivityResult函数处理
						else
							parent.startActivityForResult(intent, REQUEST_CAMERA);
					}
				},
				new OnClickListener() 	//本地图片
				{
					public void onClick(View v) {
						// 跳转到系统相册
						mUploadPop.dismiss();
						// The picked image's content URI comes back in onActivityResult and goes
						// straight to the crop step.
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_PICK);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						startActivityForResult(intent, REQUEST_PHOTOPICK); //跳转到onActivityResult函数处理
					}
				}
			};
		return listeners;
	}

	/**
	 * 初始化用户信息
	 */
	private void initUI() 
	{
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		if (mUploadPop == null) {
			// The popup is built once per activity instance and reused by every tap on the
			// change-icon button.
			mUploadPop = PopupUtil.getInstance().createMyPopup(this, new String[] { this.getString(R.string.ma_tabhost_capture), this.getString(R.string.ma_tabhost_pickphoto), }, getOnClickListeners());
		}

		changeIcon = (Button) findViewById(R.id.modify_change_icon);
		changeIcon.setOnClickListener(new OnClickListener() // 修改头像弹出框
				{
					public void onClick(View v) 
					{
						PopupUtil.getInstance().showMyPopup(mUploadPop, v, Gravity.CENTER, 0, 0);
					}
				});

		// 头像
		mUserico = (ImageView) findViewById(R.id.modify_userico);
		if (mUserid != null && !mUserid.equals("")) 
		{
			// The icon file is cached under mUserid; its URL is built from the cached user's
			// mUserName.
			mUserInfoManager.getUserIcon(mUserid, FeedBox.getUserInfo().mUserName, new UserInfoManager.GetUserIconListener() {
				@Override
				public void onGetUserIcon(int error, String localPath) {
					// Only a success code together with a decodable file replaces the image;
					// otherwise the layout's default avatar stays.
					Drawable icon = localPath == null ? null : Drawable.createFromPath(localPath);
					if (0 == error && icon != null) {
						mUserico.setImageDrawable(icon);  // 设置头像
					}
				}
			});
		}

		// 输入框
		mNickNameEditText = (EditText) findViewById(R.id.modify_edit_nickname);
		mNickNameEditText.addTextChangedListener(new TextWatcher() 
		{	
			Toast mToast = null;
			
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				Util.log(TAG, "onTextChanged--------");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				Util.log(TAG, "beforeTextChanged--------");
			}

			public void afterTextChanged(Editable s) 
			{
				Util.log(TAG, "afterTextChanged----------");
				int nSelStart = 0;
				// Only the selection end is read; when it is 0 the length check is skipped.
				int nSelEnd = mNickNameEditText.getSelectionEnd();				
				
				Util.log(TAG, "nSelStart = " + nSelStart + "nSelEnd = " + nSelEnd);
				
				if (nSelEnd == 0)
				{
					return;
				}
				
				boolean isOverMaxLength = false;			
				try
				{
					// The limit is counted in GBK bytes, so "abcdefghijk" (11 bytes) is over the
					// limit, and so are six Chinese characters (12 bytes), while five Chinese
					// characters (10 bytes) fit.
					byte bytes[] = s.toString().getBytes("GBK");
					isOverMaxLength = (bytes.length > 10);
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}

				if(isOverMaxLength)
				{
					//GBK编码超过10个字节，则只保留前面不超过10个字节的字符
					if (mToast == null)
					{
						// The toast is created once per watcher and shown again on each overflow,
						// so repeated overflows reuse one toast rather than queueing new ones.
						mToast = Toast.makeText(ModifyUserInfoActivity.this, "昵称长度不能超过10个英文字或5个汉字！", Toast.LENGTH_SHORT);
					}
					
					mToast.show();
					
					//截断字符串
					int sub = 0;
					String strTmp = mNickNameEditText.getText().toString();					
					
			        try
			        {
			        	String onlySringEN = "";
						// Grows the prefix one character at a time and keeps in sub the last index
						// whose prefix still fits 10 bytes; for "abcdefghijk" it stops at index
						// 10, leaving sub = 9.
						for (int i = 0; i < strTmp.length(); i++) 
						{						
							onlySringEN += strTmp.charAt(i);
							byte bytes[] = onlySringEN.getBytes("GBK");
							if (bytes.length > 10) 
							{
								break;
							}
							sub = i;
						}
					} 
					catch (UnsupportedEncodingException e) 
					{
					}
			        
					// With sub = 9 this keeps the first 10 characters; setText fires
					// afterTextChanged again, but the shortened text is within the limit, so it
					// does not loop.
					String substr = mNickNameEditText.getText().toString().substring(0, sub+1);

					//显示截断后的字符串
					mNickNameEditText.setText(substr);
					// Moves the cursor to the end of the shortened text.
					mNickNameEditText.setSelection(mNickNameEditText.getText().length());
				}
			}
		});

		mPersonSignEditText = (EditText) findViewById(R.id.modify_edit_person_sign);
		// The personal sign is capped at 50 by the shared Util watcher; onGetUserBasicInfo cuts
		// loaded signs to the same length.
		mPersonSignEditText.addTextChangedListener(new Util.TextLengthWatcher(this, mPersonSignEditText, 50)); //限制50字

		// 保存按钮
		mSaveBtn = (ImageView) findViewById(R.id.modify_save_button);

		mBack = (ImageView) findViewById(R.id.modify_main_back);
		mBack.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// Null originals mean the basic info never loaded, so there is nothing to compare
				// and the screen closes without asking.
				if(mNickname == null || mPersonsign == null)
				{
					if (imm != null) 
					{
						imm.hideSoftInputFromWindow(mBack.getWindowToken(), 0);
					}
					finish();
					return;
				}
				// The screen counts as unchanged only when no new avatar was cropped and both
				// texts equal the loaded values exactly, including whitespace.
				if (!isModifyUserIcon
						&& mNickNameEditText.getText().toString().equals(mNickname)
						&& mPersonSignEditText.getText().toString().equals(mPersonsign)) 
				{
					if (imm != null) 
					{
						imm.hideSoftInputFromWindow(mBack.getWindowToken(), 0);
					}
					finish();
				} 
				else 
				{
					goBack();
				}
			}
		});

		mSaveBtn.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View arg0) 
			{
				// A nickname made only of spaces counts as empty, but a non-blank nickname is sent
				// untrimmed.
				if (mNickNameEditText.getText().toString().trim().equals("")) 
				{
					Toast.makeText(ModifyUserInfoActivity.this, "请输入昵称", Toast.LENGTH_SHORT).show();
					return;
				}
				if (imm != null) 
				{
					imm.hideSoftInputFromWindow(mBack.getWindowToken(), 0);
				}
				// The wait dialog cannot be cancelled, so it stays up and blocks a second submit
				// until a reply handler dismisses it.
				if (waitDialog == null || !waitDialog.isShowing()) 
				{
					waitDialog = new XLDialog(ModifyUserInfoActivity.this);

					waitDialog.setXLTitle("正在发送");
					waitDialog.setXLText("请稍后...");
					waitDialog.setCancelable(false);

					waitDialog.show();
					// Both requests are in flight at once; the handler's flags, not this call
					// order, decide which reply is treated as the second.
					modifyNameSign(mNickNameEditText.getText().toString(), mPersonSignEditText.getText().toString());
					if (isModifyUserIcon) 
					{
						modifyUserIcon(mPicturePath, pictureName);
					}
				}
			}
		});
	}

	/**
	 * 
	 * @param nicknameStr 昵称
	 * @param personsignStr 个性签名
	 */
	private void modifyNameSign(String nicknameStr, String personsignStr) 
	{
		mFeedBox.modifyUserInfo(nicknameStr, personsignStr, mFeedboxCallback, null);
	}

	/**
	 * 修改用户图标
	 */
	private void modifyUserIcon(String iconUrl, String iconName) 
	{
		// FeedBox takes the file name first and the local path second, the reverse of this
		// method's parameter order.
		mFeedBox.modifyUserIcon(iconName, iconUrl, mFeedboxCallback, null);
	}
	
	//裁剪图片
	private void goCrop(Uri uri)
	{
		// Asks the system crop activity for a 1:1 region scaled to 100x100 and returned inline as
		// a "data" bitmap instead of a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_PHOTOCUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Util.log(TAG, "onActivityResult");
		if (requestCode == REQUEST_PHOTOPICK) 
		{
			if (resultCode == Activity.RESULT_OK) 
			{
				Util.log(TAG, "PHOTOPICK OK");
				Uri currImageURI = data.getData();
				goCrop(currImageURI);
			}
		} 
		else if (requestCode == REQUEST_CAMERA) 
		{
			if (resultCode == Activity.RESULT_OK) 
			{
				Util.log(TAG, "CAMERA OK");
				// The shot was written to mPicturePath by the capture intent, so the crop reads it
				// from that file.
				goCrop(Uri.fromFile(new File(mPicturePath)));
			}
		} 
		else if (requestCode == REQUEST_PHOTOCUT)
		{
			Util.log(TAG, "PHOTO CUT OK");
			// resultCode is not checked here; the avatar changes only when the result carries a
			// "data" bitmap.
			if(data != null)
			{
				Bundle bundle = data.getExtras();
				if(bundle != null && bundle.getParcelable("data") != null)
				{
					Bitmap photo = (Bitmap) bundle.getParcelable("data");
					Drawable drawable = new BitmapDrawable(photo);
					mUserico.setImageDrawable(drawable);
					
					try 
					{
						// The cropped bitmap is saved under a new timestamp name, and mPicturePath
						// now points to that file. This is the path save uploads. isModifyUserIcon
						// is set only if the file could be written.
						pictureName = Util.getNowDateString("yyyyMMddHHmmss") + ".jpg";
						mLocalPath = mFileManager.getCameraTempFilePath();
						mPicturePath = mLocalPath + "/" + pictureName;

						FileOutputStream fileoutputstream = new FileOutputStream(mPicturePath);
						// The bitmap is saved as JPEG at quality 75; if writing throws, the
						// preview has already changed but isModifyUserIcon stays false, so save
						// won't upload it.
						photo.compress(Bitmap.CompressFormat.JPEG, 75, fileoutputstream);
						fileoutputstream.close();
						isModifyUserIcon = true;
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Every key event other than a back-key press passes through unchanged; a back press is
		// always consumed here.
		if (event.KEYCODE_BACK != event.getKeyCode() || event.getAction() != event.ACTION_DOWN) 
		{
			return super.dispatchKeyEvent(event);
		}

		// Follows the same rules as the back button, but without hiding the soft keyboard.
		if(mNickname == null || mPersonsign == null)
		{
			finish();
			return true;
		}
		if (!isModifyUserIcon
				&& mNickNameEditText.getText().toString().equals(mNickname)
				&& mPersonSignEditText.getText().toString().equals(mPersonsign)) 
		{
			finish();
		}
		else 
		{ 
			goBack();
		}

		return true;

	}

	/**
	 * 获取基本信息回调函数
	 */
	private void onGetUserBasicInfo(UserBasicInfo userBasicInfo) 
	{
		mNickNameEditText.setText(userBasicInfo.mNickname);
		// Puts the cursor after the loaded nickname.
		mNickNameEditText.setSelection(userBasicInfo.mNickname.length());

		mNickname = userBasicInfo.mNickname;

		// The loaded sign is cut to 50 characters before it is stored as the original, so an
		// untouched long sign still compares as unchanged.
		if (userBasicInfo.mPersonalSign.length() > 50) 
		{
			userBasicInfo.mPersonalSign = userBasicInfo.mPersonalSign.substring(0, 50);
		}

		mPersonSignEditText.setText(userBasicInfo.mPersonalSign);
		mPersonsign = userBasicInfo.mPersonalSign;
	}

	/**
	 * 消息处理回调函数
	 */
	private Handler mFeedboxCallback = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// what 5 is the basic-info reply, 10 the text-update reply and 9 the icon-upload
			// reply; arg1 0 means success for each.
			switch (msg.what) 
			{
			// 获取朋友基本资料
			case 5:
				
				if (msg.arg1 == 0) 
				{
					onGetUserBasicInfo((UserBasicInfo) msg.obj);
					mSaveBtn.setImageResource(R.drawable.modify_save_normal);
					mSaveBtn.setClickable(true);
				} 
				else 
				{
					// On failure the fields stay empty, the originals stay null and save is not
					// made clickable here.
					Util.log(TAG, "ACTION_GET_USER_BASIC_INFO e=" + msg.arg1);
				}
				break;
			// 修改用户信息
			case 10:
				
				if (msg.arg1 == 0) 
				{
					Util.log(TAG, "MODIFY USER INFO completed");

					// The cached UserInfo takes the new nickname only after the server accepts the
					// text update.
					UserInfo userinfo = FeedBox.getUserInfo();
					userinfo.mNickName = mNickNameEditText.getText().toString();
					FeedBox.setUserInfo(userinfo);

					// With an avatar pending, this reply either ends the save using the stored
					// icon result or, when it arrives first, records its own result for the icon
					// reply.
					if (isModifyUserIcon) 
					{
						if (isIconCallback && isIconSuccess) 
						{
							if (waitDialog != null) 
							{
								waitDialog.dismiss();
								waitDialog = null;
							}
							Toast.makeText(ModifyUserInfoActivity.this,"个人信息修改成功", Toast.LENGTH_SHORT).show();
						    finish();
						} 
						else if (isIconCallback && !isIconSuccess) 
						{
							if (waitDialog != null) 
							{
								waitDialog.dismiss();
								waitDialog = null;
							}
							Toast.makeText(ModifyUserInfoActivity.this,"昵称及个人简介修改成功，但头像修改失败，请重试.",Toast.LENGTH_SHORT).show();
					        // initState also clears isModifyUserIcon, so a later save sends only
					        // the text unless a new picture is cropped.
					        initState();
						} 
						else 
						{
							if (!isIconCallback)
							{
								isInfoCallback = true;
								isInfoSuccess = true;
							}
						}
					} 
					else 
					{
						if (waitDialog != null) 
						{
							waitDialog.dismiss();
							waitDialog = null;
						}
						Toast.makeText(ModifyUserInfoActivity.this,"个人信息修改成功", Toast.LENGTH_SHORT).show();
				        finish();
					}
				} 
				else 
				{
					if (isModifyUserIcon)
					{
						if (isIconCallback && isIconSuccess) 
						{
							if (waitDialog != null) 
							{
								waitDialog.dismiss();
								waitDialog = null;
							}
							// arg1 200000002 or -1 selects the check-network toast, and 80502 the
							// sensitive-words toast; any other code gets the generic retry toast.
							if(msg.arg1 == 200000002 || msg.arg1 == -1)
							{
								Toast.makeText(ModifyUserInfoActivity.this, "个人信息修改失败，请检查网络.",Toast.LENGTH_SHORT).show();
							}
							else if(msg.arg1 == 80502)
							{
								Toast.makeText(ModifyUserInfoActivity.this,"头像修改成功，但昵称及个人简介修改失败，昵称或个人简介含有敏感词汇，请重试",Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(ModifyUserInfoActivity.this,"头像修改成功，但昵称及个人简介修改失败，请重试",Toast.LENGTH_SHORT).show();
							}
					        initState();
						} 
						else if (isIconCallback && !isIconSuccess) 
						{
							if (waitDialog != null) 
							{
								waitDialog.dismiss();
								waitDialog = null;
							}
							if(msg.arg1 == 200000002 || msg.arg1 == -1)
							{
								Toast.makeText(ModifyUserInfoActivity.this, "个人信息修改失败，请检查网络.",Toast.LENGTH_SHORT).show();
							}
							else if(msg.arg1 == 80502)
							{
								Toast.makeText(ModifyUserInfoActivity.this,"个人信息修改失败，昵称或个人简介含敏感词汇，请重试.",Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(ModifyUserInfoActivity.this,"个人信息修改失败，请重试.",Toast.LENGTH_SHORT).show();
							}
					        initState();
						} 
						else 
						{
							if (!isIconCallback) 
							{
								isInfoCallback = true;
								isInfoSuccess = false;
							}
						}
					} 
					else 
					{
						if (waitDialog != null) 
						{
							waitDialog.dismiss();
							waitDialog = null;
						}
						
						if(msg.arg1 == 200000002 || msg.arg1 == -1)
						{
							Toast.makeText(ModifyUserInfoActivity.this, "个人信息修改失败，请检查网络.",Toast.LENGTH_SHORT).show();
						}
						else if(msg.arg1 == 80502)
						{
							Toast.makeText(ModifyUserInfoActivity.this,"个人信息修改失败，昵称或个人简介含敏感词汇，请重试.",Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(ModifyUserInfoActivity.this,"个人信息修改失败，请重试.",Toast.LENGTH_SHORT).show();
						}

				        initState();
					}
				}
				break;
			// 修改用户头像
			case 9:
				
				if (msg.arg1 == 0) 
				{
					Util.log(TAG, "MODIFY USER ICON completed");

					// Mirrors the text-reply logic: if the text reply came first its stored result
					// decides the outcome, otherwise this reply's result is kept for it.
					if (isInfoCallback && isInfoSuccess) 
					{
						if (waitDialog != null) 
						{
							waitDialog.dismiss();
							waitDialog = null;
						}
						Toast.makeText(ModifyUserInfoActivity.this,"个人信息修改成功", Toast.LENGTH_SHORT).show();
				        finish();
					} 
					else if (isInfoCallback && !isInfoSuccess) 
					{
						if (waitDialog != null) 
						{
							waitDialog.dismiss();
							waitDialog = null;
						}
						Toast.makeText(ModifyUserInfoActivity.this,"头像修改成功，但昵称及个性签名修改失败，请重试.",Toast.LENGTH_SHORT).show();
				        initState();
					} 
					else 
					{
						if (!isInfoCallback) 
						{
							isIconCallback = true;
							isIconSuccess = true;
						}
					}
				} 
				else 
				{
					// A failed upload puts back the avatar from the cached icon file for the
					// current user's icon URL, when that file exists, replacing the cropped
					// preview.
					if (mUserid != null && !mUserid.equals("")) 
					{
						UserInfo userInfo = FeedBox.getUserInfo();
						String path = mFileManager.getIconPath(userInfo.getUserIconURL());
						if (Util.isFileExist(path)) 
						{
							Drawable drawable = Drawable.createFromPath(path);
							mUserico.setImageDrawable(drawable);
						}
					}
					if (isInfoCallback && isInfoSuccess) 
					{
						if (waitDialog != null) 
						{
							waitDialog.dismiss();
							waitDialog = null;
						}
						
						// Unlike the text reply, the icon reply has no separate sensitive-words
						// message; every code other than the network ones gets the retry toast.
						if(msg.arg1 == 200000002 || msg.arg1 == -1)
						{
							Toast.makeText(ModifyUserInfoActivity.this, "个人信息修改失败，请检查网络.",Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(ModifyUserInfoActivity.this,"昵称及个性签名修改成功，但头像修改失败，请重试.",Toast.LENGTH_SHORT).show();
						}
				        initState();
					} 
					else if (isInfoCallback && !isInfoSuccess) 
					{
						if (waitDialog != null) 
						{
							waitDialog.dismiss();
							waitDialog = null;
							
						}
						if(msg.arg1 == 200000002 || msg.arg1 == -1)
						{
							Toast.makeText(ModifyUserInfoActivity.this, "个人信息修改失败，请检查网络.",Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(ModifyUserInfoActivity.this,"个人信息修改失败，请重试.",Toast.LENGTH_SHORT).show();
						}
						initState();
					} 
					else 
					{
						if (!isInfoCallback) 
						{
							isIconSuccess = false;
							isIconCallback = true;
						}
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
