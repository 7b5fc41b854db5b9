/*
 * Collects up to three email addresses and sends either a share or an invite for one Folder or
 * File received in the intent extras. The static starters put the item under DATA_FOLDER, and
 * DATA_ISFOLDER tells onCreate whether to read it as a Folder or a File. addItem and deleteItem
 * show and hide the second and third address rows and keep mMailCnt in step. The OK button
 * validates the visible rows, joins them with commas and calls FeedBox.shareByEmail or
 * inviteByEmail with mHandler. mHandler later receives result 700 or 800 and either closes the
 * screen or shows an error.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;

public class MailActivity extends Activity 
{
	private final static String TAG = "mailActivity";
	private Button mBtnBack, mBtnOk;
	private EditText mEShareNameEditor, mEMessageEditor;
	private EditText mEFirstEditor, mESecondEditor, mEThirdEditor;
	
	private Folder mFolder;
	private File mFile;
	/**
	 * Decides which of mFolder and mFile holds the item; the other stays null.
	 */
	private boolean mIsFolder;
	private FeedBox mFeedBox;
	
	private Button mBtnViewer, mBtnEditor;
	private ImageView mIHint;
	private LinearLayout mSecondAddress;
	private LinearLayout mThirdAddress;
	private Button mBtnFirst, mBtnSecond, mBtnThird;
	/**
	 * TYPE_SHARE or TYPE_INVITE. Any other value leaves both sections at their layout defaults,
	 * and OK validates the addresses but sends nothing.
	 */
	private int mType;
	
	/**
	 * Count of address rows in use, from 1 to 3. The first row is always shown, and initUI resets
	 * the count to 1.
	 */
	private int mMailCnt = 1;
	// 21: invite as viewer, 22: invite as editor
	private int mStatus = 21;
	/**
	 * Kept as strings in the viewer and editor buttons' tags and parsed back in their click
	 * handlers to tell which one is selected.
	 */
	private static final int TAG_NORMAL = 0x00;
	private static final int TAG_FOCUS = 0x01;
	public static final String DATA_FOLDER = "DATA_FOLDER";
	public static final String DATA_TYPE = "Type";
	public static final String DATA_ISFOLDER = "IsFolder";
	public static final int TYPE_SHARE = 0;
	public static final int TYPE_INVITE = 1;

	/**
	 * DATA_ISFOLDER true makes onCreate read the parcel back as a Folder.
	 */
	public static void StartMail(Context ctx, int type, Folder dataFolder)
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_FOLDER, dataFolder);
		bundle.putBoolean(DATA_ISFOLDER, true);
		bundle.putInt(DATA_TYPE, type);
		intent.putExtras(bundle);
		intent.setClass(ctx, MailActivity.class);
		ctx.startActivity(intent);
	}
	
	/**
	 * Uses the same DATA_FOLDER key as for folders; DATA_ISFOLDER false makes onCreate cast the
	 * parcel to File.
	 */
	public static void startMail(Context ctx, int type, File file) 
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_FOLDER, file);
		bundle.putBoolean(DATA_ISFOLDER, false);
		bundle.putInt(DATA_TYPE, type);
		intent.putExtras(bundle);
		intent.setClass(ctx, MailActivity.class);
		ctx.startActivity(intent);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail);
		mFeedBox = FeedBox.getInstance();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Expects non-null extras. These fields are read before initUI because initUI uses mType,
		// mIsFolder and mFolder or mFile.
		mType = bundle.getInt(DATA_TYPE);
		mIsFolder = bundle.getBoolean(DATA_ISFOLDER);
		if (mIsFolder)
		{
			mFolder = (Folder)bundle.get(DATA_FOLDER);
		}
		else 
		{
			mFile = (File) bundle.get(DATA_FOLDER);	
		}
		initUI();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Closes this screen whenever MainTabJumper reports a jump in progress.
		if(MainTabJumper.isJumping(this))
		{  
			finish();
		}
	}
	
	private void addItem()
	{
		if (mMailCnt == 3) 
		{
			return;
		}
		if (mMailCnt == 1) 
		{
			mSecondAddress.setVisibility(View.VISIBLE);
			mESecondEditor.setText("");
			mMailCnt++;
		}
		else if (mMailCnt == 2) 
		{
			// At count 2, the second row can be hidden while the third is shown, after
			// deleteItem(2). The third row's text moves up so the new empty row is last. Example:
			// first "a", third "c" becomes first "a", second "c", third "".
			if (mSecondAddress.getVisibility() == View.GONE)
			{
				mSecondAddress.setVisibility(View.VISIBLE);
				mESecondEditor.setText(mEThirdEditor.getText().toString());
				mEThirdEditor.setText("");
			}
			if (mThirdAddress.getVisibility() == View.GONE)
			{
				mThirdAddress.setVisibility(View.VISIBLE);
				mEThirdEditor.setText("");
			}
			// With three rows shown, the add button stays disabled until deleteItem re-enables it.
			mBtnFirst.setBackgroundResource(R.drawable.mail_insert_disable);
			mBtnFirst.setClickable(false);
			mMailCnt++;
		}
	}
	
	/**
	 * Hides row 2 or 3 without clearing its text. addItem clears or overwrites that text when the
	 * row is shown again.
	 */
	private void deleteItem(int index) 
	{
		if (index == 2)
		{
			mSecondAddress.setVisibility(View.GONE);
		}
		else if (index == 3)
		{
			mThirdAddress.setVisibility(View.GONE);
		}
		mBtnFirst.setBackgroundResource(R.drawable.mail_insert_selector);
		mBtnFirst.setClickable(true);
		mMailCnt--;
	}
	
	public void initUI() 
	{
		mBtnBack = (Button)findViewById(R.id.mail_back);
		mBtnOk = (Button)findViewById(R.id.mail_btnok);
		mBtnViewer = (Button)findViewById(R.id.mail_viewer);
		mBtnEditor = (Button)findViewById(R.id.mail_editor);
		mIHint = (ImageView)findViewById(R.id.mail_hint);
		
		// Viewer starts selected, matching the initial mStatus of 21.
		mBtnViewer.setBackgroundResource(R.drawable.mail_viewer_focus);
		mBtnViewer.setTag(String.valueOf(TAG_FOCUS));
		mBtnEditor.setBackgroundResource(R.drawable.mail_editor_normal);
		mBtnEditor.setTag(String.valueOf(TAG_NORMAL));
		
		mBtnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Hides the soft keyboard before finishing.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				finish();
			}
		});
		mBtnViewer.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A click on the already-selected button does nothing. Otherwise drawables, hint
				// and tags swap, and mStatus becomes 21 (22 for the editor button below).
				int tag = Integer.parseInt((String)mBtnViewer.getTag());
				if (tag == TAG_NORMAL)
				{
					mBtnViewer.setBackgroundResource(R.drawable.mail_viewer_focus);
					mBtnEditor.setBackgroundResource(R.drawable.mail_editor_normal);
					mIHint.setImageResource(R.drawable.mail_viewer_hint);
					mBtnViewer.setTag(String.valueOf(TAG_FOCUS));
					mBtnEditor.setTag(String.valueOf(TAG_NORMAL));
					mStatus = 21;
				}
			}
		});
		mBtnEditor.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int tag = Integer.parseInt((String)mBtnEditor.getTag());
				if (tag == TAG_NORMAL)
				{
					mBtnEditor.setBackgroundResource(R.drawable.mail_editor_focus);
					mBtnViewer.setBackgroundResource(R.drawable.mail_viewer_normal);
					mIHint.setImageResource(R.drawable.mail_editor_hint);
					mBtnEditor.setTag(String.valueOf(TAG_FOCUS));
					mBtnViewer.setTag(String.valueOf(TAG_NORMAL));
					mStatus = 22;
				}
			}
		});
		
		LinearLayout shareName = (LinearLayout)findViewById(R.id.mail_share_name_total);
		LinearLayout shareMessage = (LinearLayout)findViewById(R.id.mail_share_message_total);
		LinearLayout inviteType = (LinearLayout)findViewById(R.id.mail_invitetype);
		TextView title = (TextView)findViewById(R.id.mail_title);
		mEShareNameEditor = (EditText)findViewById(R.id.mail_share_name);
		mEMessageEditor = (EditText)findViewById(R.id.mail_share_message);
		// A share shows the name and message rows and fills the name from mNodeName or mName,
		// depending on whether the item is a Folder or a File.
		if (mType == TYPE_SHARE)
		{
			shareName.setVisibility(View.VISIBLE);
			inviteType.setVisibility(View.GONE);
			shareMessage.setVisibility(View.VISIBLE);
			title.setText("分享");
			if (mIsFolder)
			{
				mEShareNameEditor.setText(mFolder.mNodeName);
			}
			else {
				mEShareNameEditor.setText(mFile.mName);
			}
		}
		else if (mType == TYPE_INVITE)
		{
			shareName.setVisibility(View.GONE);
			inviteType.setVisibility(View.VISIBLE);
			shareMessage.setVisibility(View.GONE);
			title.setText("邀请参与");
			// Invite reads mFolder, so it needs a Folder item. The editor choice is hidden unless
			// the current user id equals mFolder.mUserId, so other users can only send status 21.
			if (!UserInfoManager.getUserID(this).equals(mFolder.mUserId))
			{
				mBtnEditor.setVisibility(View.GONE);
			}
		}
		
		mSecondAddress = (LinearLayout)findViewById(R.id.mail_secondaddress);
		mThirdAddress = (LinearLayout)findViewById(R.id.mail_thirdaddress);
		
		mBtnFirst = (Button)findViewById(R.id.mail_firstaddress_btn);
		mBtnSecond = (Button)findViewById(R.id.mail_secondaddress_btn);
		mBtnThird = (Button)findViewById(R.id.mail_thirdaddress_btn);
		mEFirstEditor = (EditText)findViewById(R.id.mail_firstaddress_editor);
		mESecondEditor = (EditText)findViewById(R.id.mail_secondaddress_editor);
		mEThirdEditor = (EditText)findViewById(R.id.mail_thirdaddress_editor);
		
		//reset addItem
		mMailCnt = 1;
		mSecondAddress.setVisibility(View.GONE);
		mThirdAddress.setVisibility(View.GONE);
		
		mBtnFirst.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				addItem();
			}
		});
		mBtnSecond.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				deleteItem(2);
			}
		});
		mBtnThird.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				deleteItem(3);
			}
		});
		
		mBtnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Util.hiddenInput(MailActivity.this, v);//hidden the input
				String emailAddress = "", str = "";
				boolean first = true;
				// Reads one row per counted address. Example: count 2 with the second row deleted
				// reads the first row at i=0 and the third row at i=1.
				for (int i = 0; i < mMailCnt; i++)
				{
					if (i == 0) 
					{
						str = mEFirstEditor.getText().toString().trim(); 
					}
					else if (i == 1) 
					{
						if (mSecondAddress.getVisibility() == View.VISIBLE)
						{
							str = mESecondEditor.getText().toString().trim();
						}
						else 
						{
							str = mEThirdEditor.getText().toString().trim();
						}
					}
					else if (i == 2) 
					{
						str = mEThirdEditor.getText().toString().trim();
					}
					// Empty rows are skipped without error; str is already trimmed.
					if (str.trim().equals(""))
					{
						continue;
					}
					// The first invalid address stops the send. The position shown is i+1, so an
					// invalid third row at i=1 is reported as number 2.
					if (!Util.checkEmail(str))
					{
						if (i == 0) 
						{
							Toast.makeText(MailActivity.this, "邮箱地址有误，请重新输入！", Toast.LENGTH_SHORT).show();
						}
						else 
						{
							Toast.makeText(MailActivity.this, "第" + (i + 1) + "个邮箱地址有误，请重新输入！", Toast.LENGTH_SHORT).show();
						}
						return;
					}
					else 
					{
						if (first)
						{
							emailAddress = str;
							first = false;
						}
						else 
						{
							emailAddress += "," + str;
						}
					}
				}
				// Reached when every counted row was empty.
				if (emailAddress.equals(""))
				{
					Toast.makeText(MailActivity.this, "请输入邮箱地址！", Toast.LENGTH_SHORT).show();
					return;
				}
				else 
				{
					Util.log(TAG, emailAddress);
					// The message is read for invites too, though its row is hidden; only the
					// share calls pass it.
					String msg = mEMessageEditor.getText().toString().trim();
					if (mType == TYPE_SHARE)
					{
						// The type argument is 1 for a Folder, 2 for a File whose mIsDir is true,
						// and 0 for any other File. The owner id comes from mFolder.mUserId or
						// mFile.mFolderUserId.
						if (mIsFolder)
						{
						mFeedBox.shareByEmail(mFolder.mUserId, mFolder.mNodeId, mFolder.mNodeName, 1,
									msg, emailAddress, mHandler, null);
						}
						else 
						{
							if (mFile.mIsDir)
							{
								mFeedBox.shareByEmail(mFile.mFolderUserId, mFile.mNodeId, mFile.mName, 2,
										msg, emailAddress, mHandler, null);
							}
							else 
							{
								mFeedBox.shareByEmail(mFile.mFolderUserId, mFile.mNodeId, mFile.mName, 0,
										msg, emailAddress, mHandler, null);
							}
						}
					}
					else if (mType == TYPE_INVITE)
					{
						// mStatus is 21 or 22, set by the viewer/editor toggle.
						mFeedBox.inviteByEmail(mFolder.mUserId, mFolder.mNodeId, mFolder.mNodeName, mStatus,
								emailAddress, mHandler, null);
					}
				}
			}
		});
	}
	
	
	/**
	 * Created without a Looper argument while the activity is constructed, so it binds to the main
	 * thread. handleMessage therefore runs where toasts and finish can be called.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int errCode;
			switch(msg.what)
			{
			// A non-null obj with arg1 0 shows success and closes the screen. A null obj shows
			// ProtocolInfo's text for arg1. A non-null obj with a nonzero arg1 shows nothing and
			// leaves the form open.
			case 700: // invite by email
				Util.log(TAG, "FeedBox.ACTION_INVITE_BY_EMAIL");
				if (msg.obj != null)
				{
					Util.log(TAG, "msg.obj != null");
					errCode = msg.arg1;
					if (errCode == 0)
					{
						Toast.makeText(MailActivity.this, "邀请成功", Toast.LENGTH_SHORT).show();
						MailActivity.this.finish();
					}
				}
				else 
				{
					Util.log(TAG, "msg.obj = null"+"errCode"+msg.arg1);
			        errCode = msg.arg1;
					Toast.makeText(MailActivity.this, ProtocolInfo.getErrInfo(errCode), Toast.LENGTH_LONG).show();
				}
				break;
			// Share results follow the same three outcomes as the invite case above.
			case 800: // share by email
				Util.log(TAG, "FeedBox.ACTION_SHARE_BY_EMAIL");
				if (msg.obj != null)
				{
					Util.log(TAG, "msg.obj != null");
					errCode = msg.arg1;
					if (errCode == 0)
					{
						Toast.makeText(MailActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
						MailActivity.this.finish();
					}
				}
				else 
				{
					Util.log(TAG, "msg.obj = null"+"errCode"+msg.arg1);
			        errCode = msg.arg1;
					Toast.makeText(MailActivity.this, ProtocolInfo.getErrInfo(errCode), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
}
