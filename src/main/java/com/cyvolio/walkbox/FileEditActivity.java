/*
 * Lets the user rename a file passed in through the launch intent and change its description, then
 * returns RESULT_OK to the caller once the server accepts the change. The name field shows only
 * the part before the last dot; the suffix is held back and added again on save. Saving takes one
 * of three paths. If the name and the description are both unchanged, the page just closes. If
 * only the description changed, it goes straight to editFileProp. If the name changed, renameFile
 * runs first, and its success in mHandler sends editFileProp only if the description also changed.
 * Both editors cut input beyond their length limits as it is typed.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.FileProtocol;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;

public class FileEditActivity  extends Activity {
	/** 文件名最多60个字符，文件介绍最多255个字符。 */
	private final static int FILE_NAME_MAX_LENGTH = 60;
	private final static int FILE_DESC_MAX_LENGTH = 255;
	
	/**
	 * toast显示后2.5秒内禁用确定按钮，防止多次点击弹出多个toast
	 */
	private Handler mToastHanlder = new Handler();
	/**
	 * Posted by showMyToast 2500 ms after it disables the OK button, making the button clickable
	 * again so another save can follow.
	 */
	private Runnable mToastRunnable = new Runnable() {
		@Override
		public void run() {
			mBtnOk.setClickable(true);
		}
	};


	private static final String TAG = "FileEditActivity";

	private final static String DATA_FILE = "File";

	private File mFile;

	private FeedBox mFeedBox;

	private Button mBtnBack;

	private Button mBtnOk;
	
	private EditText mFileNameEditor;
	
	private EditText mFileDescEditor;
	
	private String mFileNameNoSuffix;
	
	private String mNameSuffix;

	/** 启动文件编辑页面， requestCode 为 65541 **/
	public final static void startFileEditActivity(Context ctx, File file) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_FILE, file);
		intent.putExtras(bundle);
		intent.setClass(ctx, FileEditActivity.class);
		((Activity) ctx).startActivityForResult(intent, 65541);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileedit);
		Intent intent = getIntent();
		// The intent must carry a File under DATA_FILE, since initUI reads mFile.mName and
		// mFile.mDesc right away.
		mFile = (File) intent.getExtras().get(DATA_FILE);
		mFeedBox = FeedBox.getInstance();
		initUI();
	}

	private void initUI() {
		mBtnBack = (Button) findViewById(R.id.fileedit_btnback);
		mBtnOk = (Button) findViewById(R.id.fileedit_btnok);
		mFileNameEditor = (EditText) findViewById(R.id.fileedit_name);
		mFileNameEditor.addTextChangedListener(new TextWatcher(){
			Toast mToast = null;
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				int nSelStart = mFileNameEditor.getSelectionStart();
				int nSelEnd = mFileNameEditor.getSelectionEnd();
				// The deletion below edits s and so fires this watcher again with the shortened
				// text.
				boolean isOverMaxLength = s.length() > FILE_NAME_MAX_LENGTH;
				if (isOverMaxLength) {
					// One Toast per watcher is created on first overflow and shown again later, so
					// repeated overflows reuse it instead of making new toasts.
					if (null == mToast) {
						mToast = Toast.makeText(FileEditActivity.this, "超过最多字符限制！",
						        Toast.LENGTH_SHORT);
					}

					mToast.show();
					// 删除change时多余输入的字符。
					if (nSelStart > 0) {
						s.delete(nSelStart - 1, nSelEnd);

						// 使用setTextKeepState保持键盘状态不变。
						mFileNameEditor.setTextKeepState(s);
					}
				}
			}
					
		});
		mFileDescEditor = (EditText) findViewById(R.id.fileedit_desc);
		mFileDescEditor.addTextChangedListener(new TextWatcher() {
			Toast mToast = null;
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				int nSelStart = mFileDescEditor.getSelectionStart();
				int nSelEnd = mFileDescEditor.getSelectionEnd();
				// Same trimming as the name field, but with the 255-character limit.
				boolean isOverMaxLength = s.length() > FILE_DESC_MAX_LENGTH;
				if (isOverMaxLength) {
					if (null == mToast) {
						mToast = Toast.makeText(FileEditActivity.this, "超过最多字符限制！",Toast.LENGTH_SHORT);
					}

					mToast.show();

					// 删除change时多余输入的字符。
					if (nSelStart > 0) {
						s.delete(nSelStart - 1, nSelEnd);

						// 使用setTextKeepState保持键盘状态不变。
						mFileDescEditor.setTextKeepState(s);
					}
				}
			}

		});
		// Splits at the last dot, so "report.final.pdf" gives "report.final" and ".pdf", while
		// ".bashrc" gives an empty base and ".bashrc" as the suffix.
		if (mFile.mName.contains("."))
		{
			mFileNameNoSuffix = mFile.mName.substring(0, mFile.mName.lastIndexOf("."));
			mNameSuffix = mFile.mName.substring(mFile.mName.lastIndexOf("."));
		}
		else
		{
			mFileNameNoSuffix = mFile.mName;
			mNameSuffix = "";
		}
		mFileNameEditor.setText(mFileNameNoSuffix);		
		mFileNameEditor.setSelection(mFileNameEditor.getText().toString().length());
		mFileDescEditor.setText(mFile.mDesc);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FileEditActivity.this.finish();
			}		
			
		});
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String fileName = mFileNameEditor.getText().toString().trim();
				if (fileName.equals("")) {
					showMyToast("请输入文件名！");
				}
				else {
					// A name that differs only in letter case counts as unchanged, so no rename is
					// sent and only the description is checked.
					if (mFileNameNoSuffix.equals(fileName) || mFileNameNoSuffix.toLowerCase().equals(fileName.toLowerCase()))
					{
						String fileDesc = mFileDescEditor.getText().toString().trim();
						if (fileDesc.equals(mFile.mDesc)) {
							FileEditActivity.this.finish();
						} else {
							mFeedBox.editFileProp(mFile.mFolderUserId, mFile.mNodeId, fileDesc, mHandler, null);
						}
					}
					else
					{
						// The suffix held back in initUI is appended to the new base name. The old
						// full name and folder path go along, and !mIsDir is passed as the flag
						// before the handler.
						mFeedBox.renameFile(mFile.mFolderUserId, mFile.mFolderNodeId, mFile.mPath, mFile.mName, fileName+mNameSuffix, !mFile.mIsDir, mHandler, null);
					}

				}
			}		
			
		});
	}
	
	/**
	 * Besides the toast, this turns off the OK button for 2.5 seconds through mToastRunnable, so
	 * taps in that time do nothing.
	 */
	private void showMyToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		mToastHanlder.postDelayed(mToastRunnable, 2500);
		mBtnOk.setClickable(false);
	}
	
	/**
	 * Receives FeedBox results on the main thread, where arg1 is 0 on success and an error code
	 * otherwise.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 306: // 重命名文件结果
				Util.log(TAG, "FeedBox.ACTION_RENAME_FILE");
				if (msg.arg1 != 0) {
						// Code 80103 gets its own message saying the name already exists; every
						// other code goes through FileProtocol.getErrorMessage.
						if(msg.arg1 == 80103)
						{
							showMyToast("文件名已存在，请重新修改！");
						}
						else
						{
							showMyToast(FileProtocol.getErrorMessage(msg.arg1));
						}

				} else {
					// After a successful rename the description is compared again. If it changed,
					// the page stays open and waits for case 311 instead of finishing here.
					String fileDesc = mFileDescEditor.getText().toString().trim();
					if (fileDesc.equals(mFile.mDesc)) {
						showMyToast("修改文件信息成功！");
						FileEditActivity.this.setResult(RESULT_OK);
						FileEditActivity.this.finish();
					} else {
						mFeedBox.editFileProp(mFile.mFolderUserId, mFile.mNodeId, fileDesc, mHandler, null);
					}

				}
				break;
			case 311: // 修改文件属性结果
				Util.log(TAG, "FeedBox.ACTION_EDIT_FILE_PROP");
				if (msg.arg1 != 0) {
					showMyToast(FileProtocol.getErrorMessage(msg.arg1));
				} else {
					showMyToast("修改文件信息成功！");
					FileEditActivity.this.setResult(RESULT_OK);
					FileEditActivity.this.finish();
				}
				break;

			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Finishes whenever MainTabJumper reports a jump in progress for this activity.
		if (MainTabJumper.isJumping(this)) {
			this.finish();
		}
	}
}
