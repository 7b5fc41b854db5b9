/*
 * Runs the app's entry screen: a splash animation plays while the background service binds, then a
 * login form is shown, filled and possibly submitted automatically from saved preferences. Login
 * replies come back through mServiceMsgHandler, which the constructor hands to the base class.
 * Each reply leads to one of these: the main screen starts, an optional or mandatory upgrade runs,
 * an invitation dialog appears, or an error toast is shown. mCurrentUI records which layout is on
 * screen, so pause and resume know whether to stash and restore the form fields. An upgrade
 * download is followed by polling its task status once a second through mTaskInfoUpdater and
 * mTaskHandler, and a one-int preference flag lets other activities ask this one to reopen its
 * login form on the next resume.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.protocol.user.Return;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.protocol.user.UserProtocol;
import com.cyvolio.walkbox.service.FeedBoxService;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.utils.DeviceInfo;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;
import com.cyvolio.walkbox.view.WaterfallFileList;

public class LoginActivity extends BaseFeedBoxActivity
{
	public final static String TAG = "LoginActivity";
	public static final int REQUEST_REGISTER = 1;

	/**
	 * Request code used when starting the main screen; a RESULT_OK coming back closes this
	 * activity, and any other result reloads the waterfall list.
	 */
	public static final int ACTIVITYRESULT_EXIT = 100;

	/**
	 * Private preference file holding the flag that stops the optional-upgrade prompt from showing
	 * again once the user chooses to continue.
	 */
	private static final String FEED_BOX_CONFIG = "feedbox_config";
	private static final String SHOW_OPTIONAL_UPDATE = "is_show_optional_dialog";
	/**
	 * Serves both as the preference file name and as the int key inside it for the jump-to-login
	 * flag.
	 */
	private static final String JUMP_PREF_FILE = TAG;

	private FeedBox mFeedBox;
	
	/**
	 * Values for mCurrentUI; it stays UNSTARTED_UI during the splash, so onPause and onResume skip
	 * the form fields until a form layout exists.
	 */
	private static final int WARTERFALL_UI = 0;
	private static final int LOGIN_UI = 1;
	private static final int UNSTARTED_UI = -1;
	
	private int mCurrentUI = UNSTARTED_UI;

	private WaterfallFileList mWaterfallView;
	private AutoCompleteTextView mEUserName;
	private EditText mEPassWord;
	private Button mBtnBack;
	private Button mBtnLogin;
	private Button mBtnShowPwd;
	private Button mBtnRemindMe;
	private ImageView mRemindMeIcon;
	private Button mBtnAgree;
	private ImageView mIAgreement;
	private ProgressBar mProgressBar;
	private RelativeLayout mProgressBarBg;
	private ImageView mIAnimation;
	/**
	 * Checkbox buttons keep their state as the string tags "0" and "1", which are parsed with
	 * Integer.parseInt and compared against these two values.
	 */
	private static final int TAG_NORMAL = 0;
	private static final int TAG_FOCUS = 1;
	private boolean mIsShowPwd = false;
	/**
	 * Set after a successful login so that the next onPause blanks the stashed credentials instead
	 * of capturing the form.
	 */
	private boolean mIsLoginOk = false;

	/**
	 * Form state captured in onPause (or primed in onActivityResult) and written back into the
	 * freshly found views by onResume.
	 */
	private boolean mTempSavePassword;
	private boolean mTempAgree;
	private String mTempUserName;
	private String mTempPassword;

	private ProgressDialog mProgressDialog;
	private TaskInfo mTaskInfo;
	/**
	 * Message codes sent to mTaskHandler by the download poller.
	 */
	private static final int ACION_DOWNLOAD_SUCCESS = 0;
	private static final int ACTION_DOWNLOAD_FAILED = 1;

	/**
	 * Current splash frame, 0 to 5; the runner draws this frame, then advances it modulo 6.
	 */
	private int mAnimIndex = 1;
	private int mAnimationCnt = 0;
	
	private XLDialog mUpGradeDlg = null;
	private XLDialog mNotInvitedDlg = null;

	/**
	 * Upgrade-check outcome, written only by mHandler when it receives message 7.
	 */
	private boolean mIsUpgradeChecked = false;
	private boolean mIsCheckedOk = false;
	private String mCheckErrorMessage = null;
	/**
	 * Handles message 7, the upgrade-check reply. A nonzero arg1 marks a failure, and the message
	 * text comes from the protocol error table when arg1 is a known protocol error, otherwise from
	 * the reply object's mInfo. Every other message goes to the default Handler behaviour.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 7:
				Util.log(TAG, "FeedBox.ACTION_CHECK_UPGRADE");
				mIsUpgradeChecked = true;
				if (msg.arg1 != 0)
				{
					mIsCheckedOk = false;
					if (ProtocolInfo.isErrorInProtocolInfo(msg.arg1))
					{
						mCheckErrorMessage = ProtocolInfo.getErrInfo(msg.arg1);
					}
					else
					{
						// Casting relies on obj holding a ChechUpgradeReturn whenever arg1 is not
						// a protocol error code.
						Return.ChechUpgradeReturn rtn = (Return.ChechUpgradeReturn) msg.obj;
						mCheckErrorMessage = rtn.mInfo;
					}
					return;
				}
				mIsCheckedOk = true;
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	private Handler mViewHandler = new Handler();
	private UserInfo mUserInfo;
	// Cycles the splash animation until the service is bound, then shows the login UI
	private Runnable mSwitchViewRunner = new Runnable()
	{
		public void run()
		{
			// Each index 0 to 5 selects its own frame drawable; the null checks cover a run before
			// the splash image view has been found.
			switch (mAnimIndex)
			{
			case 0:
			{
				if (mIAnimation != null)
					mIAnimation.setBackgroundResource(R.drawable.anim0);
			}
				break;
			case 1:
			{
				if (mIAnimation != null)
					mIAnimation.setBackgroundResource(R.drawable.anim1);
			}
				break;
			case 2:
			{
				if (mIAnimation != null)
					mIAnimation.setBackgroundResource(R.drawable.anim2);
			}
				break;
			case 3:
			{
				if (mIAnimation != null)
					mIAnimation.setBackgroundResource(R.drawable.anim3);
			}
				break;
			case 4:
			{
				if (mIAnimation != null)
					mIAnimation.setBackgroundResource(R.drawable.anim4);
			}
				break;
			case 5:
			{
				if (mIAnimation != null)
					mIAnimation.setBackgroundResource(R.drawable.anim5);
			}
				break;
			}
			// Wraps the frame index, e.g. index 5 becomes (5 + 1) % 6 = 0, so frames loop 0 to 5.
			mAnimIndex = (mAnimIndex + 1) % 6;
			// The runner reposts itself every 400 ms until the base class reports the service
			// bound; after that it is not reposted, so the login setup in the else branch runs
			// once.
			if (mIsServiceBinded == false)
			{
				mViewHandler.postDelayed(mSwitchViewRunner, 400);
				mAnimationCnt++;
			}
			else
			{
				SharedPreferences pre = getSharedPreferences(
						getString(R.string.ui_userinfofilename), MODE_PRIVATE);
				String userName = pre.getString(
						getString(R.string.ui_username), "");
				String passWord = pre.getString(
						getString(R.string.ui_password), "");
				boolean isSavePassword = pre.getBoolean(
						getString(R.string.ui_savepassword), false);
				// With the save flag set, the form is built, filled with the stored credentials
				// and the remember box ticked, and login starts by itself only when both stored
				// strings are non-empty. Without the flag, the form is shown with the defaults
				// from initUI and no stored name.
				if (isSavePassword)
				{
					initUI();
					mEUserName.setText(userName);
					mEUserName.setSelection(mEUserName.getText().toString()
							.length());
					mEPassWord.setText(passWord);
					mBtnRemindMe
							.setBackgroundResource(R.drawable.fb_checkbox_focus);
					mBtnRemindMe.setTag("1");
					if (!userName.equals("") && !passWord.equals(""))
					{
						doLogin(userName, passWord);
					}
				}
				else
				{
					initUI();
				}

			}

		}
	};

	/**
	 * Polls the service for the upgrade task in mTaskInfo. Status 3 reports success, status 4
	 * reports failure, and any other status reposts this runnable after 1000 ms. A null result,
	 * including one caused by an exception in the call (which is swallowed), reports failure. It
	 * needs mTaskInfo and mProgressDialog set by doUpdate before the first post.
	 */
	private Runnable mTaskInfoUpdater = new Runnable()
	{
		public void run()
		{
			TaskInfo info = null;
			try
			{
				info = mFeedBoxService.getDownloadTaskInfo(mTaskInfo.mTaskId);
				Util.log(TAG, "getTaskInfo: " + info);
			}
			catch (Exception e)
			{
			}
			if (info == null)
			{
				mTaskHandler.obtainMessage(ACTION_DOWNLOAD_FAILED).sendToTarget();
				return;
			}
			// The task's progress value is cast to int before it is shown in the horizontal
			// dialog.
			mProgressDialog.setProgress((int) info.mProgress);
			if (3 == info.mTaskStatus)
			{
				Message msg = mTaskHandler.obtainMessage(ACION_DOWNLOAD_SUCCESS,
						info);
				msg.sendToTarget();
			}
			else if (4 == info.mTaskStatus)
			{
				Message msg = mTaskHandler.obtainMessage(ACTION_DOWNLOAD_FAILED,
						info);
				msg.sendToTarget();
			}
			else
			{
				mTaskHandler.postDelayed(mTaskInfoUpdater, 1000);
			}
		}
	};

	/**
	 * Ends the upgrade download: a failure closes the progress dialog and shows a long toast,
	 * while success closes it and hands the downloaded file's local path to openFile.
	 */
	private Handler mTaskHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (ACTION_DOWNLOAD_FAILED == msg.what)
			{
				dismissProgressDialog();
				Toast.makeText(LoginActivity.this, "升级失败", Toast.LENGTH_LONG)
						.show();
			}
			else if (msg.what == ACION_DOWNLOAD_SUCCESS)
			{

				dismissProgressDialog();
				// Only success messages are guaranteed a TaskInfo in obj; failure messages built
				// from a null result carry none, which is why the failure branch never reads obj.
				TaskInfo info = (TaskInfo) msg.obj;
				openFile(info.mLocalPath);
			}
		}
	};
	private Handler mToastHanlder = new Handler();
	/**
	 * Paired with showMyToast, which makes the login button unclickable; this runnable makes it
	 * clickable again 2500 ms later.
	 */
	private Runnable mToastRunnable = new Runnable()
	{
		public void run()
		{
			mBtnLogin.setClickable(true);
		}
	};

	public LoginActivity()
	{
		super(TAG);
		// Instance field initializers run right after super(TAG) returns, so mServiceMsgHandler
		// already holds the handler below when it is passed to the base class here.
		super.mServiceMsgHandler = mServiceMsgHandler;
	}

	/**
	 * Message 1 carries the login reply as a UserInfo. mLoginResult picks the branch: 0 is
	 * success, 11001 an optional upgrade, 11002 a mandatory upgrade, 11005 an account without an
	 * invitation, and any other code is a failure. mUserInfo is stored before dispatch because the
	 * upgrade dialogs later read its download URL and pass it on to onLoginOK.
	 */
	private Handler mServiceMsgHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
			{
				if (msg.obj != null)
				{
					Util.log(TAG,
							(((UserInfo) msg.obj).mLoginResult) + "");
					int loginResult = ((UserInfo) msg.obj).mLoginResult;
					mUserInfo = (UserInfo) msg.obj;
					switch (loginResult)
					{
					case 0:
						onLoginOK((UserInfo) msg.obj);
						break;
					case 11001:
						onUpdateOptional();
						break;
					case 11002:
						onUpdateMust();
						break;
					case 11005:
						onNotInvited("示例云盘封测期间，需要使用邀请码激活帐号方可使用。");
						break;
					default:
						onLoginFail((UserInfo) msg.obj);
						break;
					}
				}
				else
				{
					// A reply without a UserInfo gives no result code, so the spinner is hidden
					// and a generic retry toast is shown.
					Util.log("res", "msg.obj = null");
					unShowProgressBar();
					showMyToast("登录失败，请重新登录！");
				}
				break;
			}
			default:
			{
				break;
			}

			}
		}
	};

	/**
	 * Builds a one-button error dialog unless one is already showing. Both the confirm button and
	 * cancelling the dialog close this activity and clear the field, so a later failure can build
	 * a new dialog.
	 */
	private void onCheckUpgradFail(String errorMessage)
	{
		if (mUpGradeDlg == null || !mUpGradeDlg.isShowing())
		{
			mUpGradeDlg = new XLDialog(this);
			mUpGradeDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					LoginActivity.this.finish();
					mUpGradeDlg = null;
				}
			});
			mUpGradeDlg.setXLTitle(errorMessage);
			mUpGradeDlg.setXLText(null);
			mUpGradeDlg.addXLButtom("确定", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (mUpGradeDlg != null)
					{
						mUpGradeDlg.dismiss();
						mUpGradeDlg = null;
						finish();
					}

				}
			});
			mUpGradeDlg.show();
		}
	}

	/**
	 * Hides the login spinner and shows a two-button dialog unless one is already showing. Cancel
	 * only closes it, while the apply button closes it and opens an external page through
	 * ACTION_VIEW. Every exit path nulls mNotInvitedDlg so the next call can build a new one.
	 */
	private void onNotInvited(String message)
	{
		if (mNotInvitedDlg == null || !mNotInvitedDlg.isShowing())
		{
			unShowProgressBar();
			mNotInvitedDlg = new XLDialog(this);
			mNotInvitedDlg.setTitle("验证不通过");
			mNotInvitedDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					mNotInvitedDlg = null;
				}
			});
			mNotInvitedDlg.setXLTitle(message);
			mNotInvitedDlg.setXLText(null);
			mNotInvitedDlg.addXLButtom("取消", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (mNotInvitedDlg != null)
					{
						mNotInvitedDlg.dismiss();
						mNotInvitedDlg = null;
					}
				}
			});
			mNotInvitedDlg.addXLButtom("立即申请", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (mNotInvitedDlg != null)
					{
						mNotInvitedDlg.dismiss();
						mNotInvitedDlg = null;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://act.invite.example/fzshare/"));
					startActivity(intent);
				}
			});
			mNotInvitedDlg.show();
		}
	}
	
	/**
	 * Switches to the browse layout, clears FeedBox's current user, and starts loading the popular
	 * list. The register button starts RegisterActivity for a result, and the login button
	 * switches to the login form.
	 */
	private void initWaterfallUI()
	{
		mCurrentUI = WARTERFALL_UI;
		
		FeedBox.clearUserInfo();
		
		setContentView(R.layout.act_first);

		Button btnReg = (Button) findViewById(R.id.f_btn_regist);
		Button btnlogin = (Button) findViewById(R.id.f_btn_login);
		mWaterfallView = (WaterfallFileList) findViewById(R.id.f_waterlayout);
		findViewById(R.id.f_title).setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// A press on the title scrolls the list to the top only while this layout is
				// current; returning false lets the touch carry on to other handlers.
				if (mCurrentUI == WARTERFALL_UI)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						mWaterfallView.doubleclickToGoTop();
					}
				}
				return false;
			}
		});
		
		mWaterfallView.loadPopular();
		btnReg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onRegister();
			}
		});
		
		btnlogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				initUI();
			}
		});
	}

	/**
	 * ProtocolInfo's static peer id and client version are set before the service is started. If
	 * DeviceInfo throws NotInitException they are left as they were and only a stack trace is
	 * printed. The splash's first frame is scheduled 500 ms after the layout is set, and the jump
	 * flag is cleared so a value left from an earlier run cannot force the login form.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.log(TAG, "onCreate");

		mFeedBox = FeedBox.getInstance();

		Util.log(TAG, "mFeedBox.checkUpgrade");

		try
		{
			ProtocolInfo.mPeerID = new DeviceInfo(this).getPeerId();
			ProtocolInfo.mClientVersion = getString(R.string.version);
		}
		catch (DeviceInfo.NotInitException e)
		{
			e.printStackTrace();
		}

		Intent intent = new Intent(this, FeedBoxService.class);
		startService(intent);
		
		setContentView(R.layout.start_login);
		mIAnimation = (ImageView) findViewById(R.id.start_login_animation);
		mViewHandler.postDelayed(mSwitchViewRunner, 500);
		
		clearJumpCode(this);
	}

	/**
	 * Unbinds and stops the service, drops pending login replies, then kills the whole process, so
	 * nothing in this process runs after this method.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		unbindService();
		Intent intent = new Intent();
		intent.setClass(this, FeedBoxService.class);
		stopService(intent);

		mServiceMsgHandler.removeMessages(1);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The waterfall list is cancelled and emptied. In the login layout, the trimmed field text and
	 * both checkbox tags are stashed for onResume. After a successful login they are replaced by
	 * empty strings with both boxes ticked, so returning from the main screen shows a blank form,
	 * and mIsLoginOk is reset.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		if ( mWaterfallView != null )
		{
			mWaterfallView.cancel();
			mWaterfallView.clearItems();
		}

		if (mCurrentUI == LOGIN_UI)
		{
			mTempUserName = mEUserName.getText().toString().trim();
			mTempPassword = mEPassWord.getText().toString().trim();
			int tag = Integer
					.parseInt((String) mBtnRemindMe.getTag());
			mTempSavePassword = (tag == TAG_FOCUS);
			mTempAgree = (Integer.parseInt((String) mBtnAgree.getTag()) == TAG_FOCUS);
			if ( mIsLoginOk )
			{
				mTempUserName = "";
				mTempPassword = "";
				mTempSavePassword = true;
				mTempAgree = true;
				mIsLoginOk = false;
			}
		}
	}

	protected void onStop()
	{
		super.onStop();
	}

	/**
	 * In the login layout, the views found by initUI are refilled from the stashed fields, with
	 * the cursor placed after the name. In any other state, the current user is cleared and the
	 * login form is opened if another activity set the jump flag, which is then reset so it
	 * applies only once.
	 */
	protected void onResume()
	{
		super.onResume();
		
		Util.log(TAG, "onResume---------------------");
		if (mCurrentUI == LOGIN_UI)
		{
			mEUserName.setText(mTempUserName);
			mEUserName.setSelection(mEUserName.getText().toString().length());
			mEPassWord.setText(mTempPassword);

			if (mTempSavePassword == true)
			{
				mBtnRemindMe.setTag("1");
				mBtnRemindMe
						.setBackgroundResource(R.drawable.fb_checkbox_focus);
			}
			else
			{
				mBtnRemindMe
						.setBackgroundResource(R.drawable.fb_checkbox_normal);
				mBtnRemindMe.setTag("0");
			}
			if (mTempAgree == true)
			{
				mBtnAgree.setTag("1");
				mBtnAgree.setBackgroundResource(R.drawable.fb_checkbox_focus);
			}
			else
			{
				mBtnAgree.setBackgroundResource(R.drawable.fb_checkbox_normal);
				mBtnAgree.setTag("0");
			}
		}
		else
		{
			FeedBox.clearUserInfo();
			if ( isJumpToLogin() )
			{
				initUI();
			}
			clearJumpCode(this);
		}
	}

	/**
	 * A missing key reads as 0, so the flag is false unless jumpToLogin has stored 1.
	 */
	private boolean isJumpToLogin()
	{
		SharedPreferences prefer = getSharedPreferences(JUMP_PREF_FILE, MODE_WORLD_READABLE);
		int arg = prefer.getInt(JUMP_PREF_FILE, 0);
		return (arg==1);
	}

	/**
	 * Stores 1 under the jump key with a synchronous commit, so the flag is on disk before this
	 * activity next resumes and reads it.
	 */
	public static void jumpToLogin(Activity act)
	{
		SharedPreferences.Editor prefer = act.getSharedPreferences(JUMP_PREF_FILE, MODE_WORLD_READABLE).edit();
		prefer.putInt(JUMP_PREF_FILE, 1);
		prefer.commit();	
	}

	/**
	 * Resets the jump flag to 0; called on create and on each non-login resume.
	 */
	public static void clearJumpCode(Activity act)
	{
		SharedPreferences.Editor prefer = act.getSharedPreferences(JUMP_PREF_FILE, MODE_WORLD_READABLE).edit();
		prefer.putInt(JUMP_PREF_FILE, 0);
		prefer.commit();	
	}

	/**
	 * Returning from the main screen with RESULT_OK finishes this activity; any other result
	 * reloads the popular list if the waterfall exists. After a successful registration, the new
	 * credentials are saved with remember on and login starts. They are also primed into the temp
	 * fields, because onActivityResult runs before onResume and onResume copies those fields into
	 * the form.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Util.log(TAG,
				"---------------onActivityResult requestCode=" + requestCode
						+ " resultCode=" + resultCode);

		if (requestCode == ACTIVITYRESULT_EXIT)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				finish();
			}
			else
			{
				if (mWaterfallView != null)
				{
					mWaterfallView.loadPopular();
				}
			}
		}
		else if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			String strUserName = bundle.getString("UserName");
			String strPassword = bundle.getString("UserPassword");

			initUI();
			mTempUserName = strUserName;
			mTempPassword = strPassword;
			mTempSavePassword = true;
			mTempAgree = true;

			saveUser(strUserName, strPassword, true);
			doLogin(strUserName, strPassword);
		}
	}

	protected void onConnectService()
	{
	}

	/**
	 * The user name is always restored, but the password and the ticked remember box only when the
	 * save flag is set; otherwise the password field is emptied and the box unticked.
	 */
	private void loadUserCfg()
	{
		Util.log(TAG, "LoadUserCfg");
		SharedPreferences pre = getSharedPreferences(
				getString(R.string.ui_userinfofilename), MODE_PRIVATE);
		String userName = pre.getString(getString(R.string.ui_username), "");
		String passWord = pre.getString(getString(R.string.ui_password), "");
		boolean isSavePassword = pre.getBoolean(
				getString(R.string.ui_savepassword), false);
		mEUserName.setText(userName);
		if (isSavePassword)
		{
			mEPassWord.setText(passWord);
			mBtnRemindMe.setBackgroundResource(R.drawable.fb_checkbox_focus);
			mBtnRemindMe.setTag("1");
		}
		else
		{
			mEPassWord.setText("");
			mBtnRemindMe.setBackgroundResource(R.drawable.fb_checkbox_normal);
			mBtnRemindMe.setTag("0");
		}
		Util.log(TAG, "LoadUserCfg ok");
	}

	/**
	 * The password is written only when isSavePass is true. With false, any earlier stored
	 * password stays in the file, but the stored flag becomes false, and the readers in this class
	 * use the password only when the flag is true.
	 */
	private void saveUser(String username, String password, boolean isSavePass)
	{
		SharedPreferences pre = getSharedPreferences(
				getString(R.string.ui_userinfofilename), MODE_PRIVATE);
		SharedPreferences.Editor edit = pre.edit();
		edit.putString(getString(R.string.ui_username), username);
		if (isSavePass)
			edit.putString(getString(R.string.ui_password), password);
		edit.putBoolean(getString(R.string.ui_savepassword), isSavePass);
		edit.commit();
	}

	/**
	 * Inflates the login layout and looks up every view again, replacing references from any
	 * earlier layout; the back button is hidden and both checkboxes start ticked with tag "1". All
	 * listeners are attached here, so no other method may use the form views before this has run.
	 */
	private void initUI()
	{
		Util.log(TAG, "initUI");
		
		mCurrentUI = LOGIN_UI;
		
		setContentView(R.layout.login);
		
		mBtnBack = (Button) findViewById(R.id.login_btnback);
		mBtnBack.setVisibility(View.GONE);
		mBtnLogin = (Button) findViewById(R.id.login_btnlogin);
		mProgressBarBg = (RelativeLayout) findViewById(R.id.login_progressbar_bg);
		mProgressBarBg.setVisibility(View.GONE);
		mProgressBar = (ProgressBar) findViewById(R.id.login_progressbar);
		mProgressBar.setVisibility(View.GONE);
		mEUserName = (AutoCompleteTextView) findViewById(R.id.EUserName);
		mEUserName.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// The keyboard's Next action moves focus from the name field to the password field
				// and consumes the event.
				if ( actionId == EditorInfo.IME_ACTION_NEXT )
				{
					mEUserName.clearFocus();
					mEPassWord.requestFocusFromTouch();
					mEPassWord.requestFocus();
					return true;
				}
				return false;
			}});

		// Mail domains appended to the typed name to build dropdown suggestions.
		final String[] emails = { "qq.com", "163.com", "gmail.com", "sina.com",
				"126.com", "foxmail.com", "mail.example" };

		mEPassWord = (EditText) findViewById(R.id.EPassword);
		mBtnShowPwd = (Button) findViewById(R.id.login_show_pwd);
		mBtnRemindMe = (Button) findViewById(R.id.login_remindme);
		mRemindMeIcon = (ImageView) findViewById(R.id.login_remindme_icon);
		mBtnAgree = (Button) findViewById(R.id.login_agree);
		mIAgreement = (ImageView) findViewById(R.id.login_agreement);
		mBtnRemindMe.setBackgroundResource(R.drawable.fb_checkbox_focus);
		mBtnRemindMe.setTag("1");

		mBtnAgree.setBackgroundResource(R.drawable.fb_checkbox_focus);
		mBtnAgree.setTag("1");
		mBtnBack.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				Util.hiddenInput(LoginActivity.this, v);
				initWaterfallUI();
			}		
		});
		mBtnShowPwd.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Util.log(TAG, "mBtnShowPwdClick");
				// Swaps the input type between visible and hidden password, keeps the cursor at
				// the end of the text, and flips the button background to match the new state.
				if (!mIsShowPwd)
				{
					Util.log(TAG, "show");
					mEPassWord
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable = mEPassWord.getText();
					Selection.setSelection(etable, etable.length());
					mBtnShowPwd.setBackgroundResource(R.drawable.fb_checkbox_focus);
				}
				else
				{
					Util.log(TAG, "hide");
					mEPassWord
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable = mEPassWord.getText();
					Selection.setSelection(etable, etable.length());
					mBtnShowPwd.setBackgroundResource(R.drawable.fb_checkbox_normal);
				}
				mIsShowPwd = !mIsShowPwd;
			}
		});
		// Flips the remember tag between "0" and "1" and swaps its checkbox image; the icon below
		// runs the same toggle on the same button.
		mBtnRemindMe.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int tag = Integer
						.parseInt((String) mBtnRemindMe.getTag());
				if (tag == TAG_FOCUS)
				{
					mBtnRemindMe
							.setBackgroundResource(R.drawable.fb_checkbox_normal);
					mBtnRemindMe.setTag("0");
				}
				else if (tag == TAG_NORMAL)
				{
					mBtnRemindMe
							.setBackgroundResource(R.drawable.fb_checkbox_focus);
					mBtnRemindMe.setTag("1");
				}
			}
		});
		mRemindMeIcon.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int tag = Integer
						.parseInt((String) mBtnRemindMe.getTag());
				if (tag == TAG_FOCUS)
				{
					mBtnRemindMe
							.setBackgroundResource(R.drawable.fb_checkbox_normal);
					mBtnRemindMe.setTag("0");
				}
				else if (tag == TAG_NORMAL)
				{
					mBtnRemindMe
							.setBackgroundResource(R.drawable.fb_checkbox_focus);
					mBtnRemindMe.setTag("1");
				}
			}
		});
		// Unticking the agreement makes the login button unclickable and shows its disabled
		// background; ticking it restores both.
		mBtnAgree.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int tag = Integer.parseInt((String) mBtnAgree.getTag());
				if (tag == TAG_FOCUS)
				{
					mBtnAgree
							.setBackgroundResource(R.drawable.fb_checkbox_normal);
					mBtnAgree.setTag("0");
					mBtnLogin.setClickable(false);
					mBtnLogin.setBackgroundResource(R.drawable.login_loginbtn_disable);

				}
				else if (tag == TAG_NORMAL)
				{
					mBtnAgree
							.setBackgroundResource(R.drawable.fb_checkbox_focus);
					mBtnAgree.setTag("1");
					mBtnLogin.setClickable(true);
					mBtnLogin.setBackgroundResource(R.drawable.login_loginbtn_selector);
				}
			}
		});

		mIAgreement.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onAgree();
			}
		});

		mEUserName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Offer mail domain suggestions once the user types "@"
				if (s.toString().endsWith("@"))
				{
					Log.v("xianzhi", s.toString());
					Log.v("emailApater", "@");
					// Builds one suggestion per domain from the whole typed text, e.g. typing
					// "bob@" yields "bob@" followed by each of the seven domains, and a threshold
					// of 1 lets the dropdown open.
					String[] tempEmails = new String[emails.length];
					for (int i = 0; i < emails.length; i++)
					{
						tempEmails[i] = new String(s.toString() + emails[i]);
					}
					ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(
							LoginActivity.this,
							android.R.layout.simple_dropdown_item_1line,
							tempEmails);
					mEUserName.setThreshold(1);
					mEUserName.setAdapter(emailAdapter);

				}
				else
				{
					// For any text not ending in "@", a threshold of 1000 characters keeps the
					// dropdown from opening for ordinary input.
					mEUserName.setThreshold(1000);
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		mEUserName.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());

		// Checks in order for an empty trimmed name, an empty trimmed password and an unticked
		// agreement, showing one toast for the first that fails. If all pass, it hides the
		// keyboard and logs in with the trimmed values.
		mBtnLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Util.log(TAG, "mBtnLogin clicked");
				if (mEUserName.getText().toString().trim().equals(""))
				{
					showMyToast("请输入账号！");
				}
				else if (mEPassWord.getText().toString().trim().equals(""))
				{
					showMyToast("请输入密码！");
				}
				else
				{
					int tag = Integer.parseInt((String) mBtnAgree
							.getTag());
					if (tag == TAG_NORMAL)
					{
						showMyToast("对不起，您需要同意使用协议后才可以登录！");
					}
					else
					{
						Util.hiddenInput(LoginActivity.this, v);
						doLogin(mEUserName.getText().toString().trim(),
								mEPassWord.getText().toString().trim());
					}
				}
			}
		});

	}

	/**
	 * Opens the disclaimer screen with the raw user-agreement text and its title.
	 */
	private void onAgree()
	{
		DisclaimerActivity.startDisclaimerActivity(R.raw.user_protocol, "示例云盘用户使用许可协议", this);
	}

	/**
	 * The registered credentials come back to onActivityResult under REQUEST_REGISTER.
	 */
	private void onRegister()
	{
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		startActivityForResult(intent, REQUEST_REGISTER);
	}

	/**
	 * Maps the failing result code to a message through UserProtocol and shows it after hiding the
	 * spinner.
	 */
	private void onLoginFail(UserInfo userinfo)
	{
		Util.log(TAG,
				"Login Fail,code = " + userinfo.mLoginResult);
		unShowProgressBar();
		String message = UserProtocol.getErrorMessage(userinfo.mLoginResult);
		showMyToast(message);
	}

	/**
	 * Saves the trimmed form text (not the reply's user name), with the password kept only if the
	 * remember tag is "1". It then sets the current user and starts the main screen for a result,
	 * passing the reply under "userinfo". It empties the waterfall and marks mIsLoginOk so the
	 * coming onPause blanks the form.
	 */
	private void onLoginOK(UserInfo userinfo)
	{
		Util.log(TAG,
				"Loginok username" + userinfo.mUserName + "userid"
						+ userinfo.mUserID + "nickname" + userinfo.mNickName);
		int tag = Integer.parseInt((String) mBtnRemindMe.getTag());
		boolean isSavePassword;
		if (tag == 1)
		{
			isSavePassword = true;
		}
		else
		{
			isSavePassword = false;
		}
		saveUser(mEUserName.getText().toString().trim(), mEPassWord.getText()
				.toString().trim(), isSavePassword);
		FeedBox.getInstance().setCurUser(userinfo);
		Intent intent = new Intent(this, MainActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("userinfo", userinfo);
		intent.putExtras(b);
		startActivityForResult(intent, ACTIVITYRESULT_EXIT);
		if ( mWaterfallView != null )
		{
			mWaterfallView.clearItems();
		}
		unShowProgressBar();
		mIsLoginOk = true;
	}

	/**
	 * If the user earlier chose to keep using this version (stored flag false, default true),
	 * login completes at once. Otherwise a dialog appears: continuing stores false and completes
	 * login, while upgrading starts the download from mUserInfo's URL.
	 */
	private void onUpdateOptional()
	{
		unShowProgressBar();
		SharedPreferences sp = getSharedPreferences(FEED_BOX_CONFIG,
				MODE_PRIVATE);
		boolean show = sp.getBoolean(SHOW_OPTIONAL_UPDATE, true);
		if (!show)
		{
			onLoginOK(mUserInfo);
		}
		else
		{
			XLDialog dlg = new XLDialog(this);
			dlg.setXLTitle("您好，检测到新版本，是否现在升级？");
			dlg.setXLText(null);
			dlg.addXLButtom("继续使用", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					SharedPreferences sp = getSharedPreferences(
							FEED_BOX_CONFIG, MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean(SHOW_OPTIONAL_UPDATE, false);
					editor.commit();
					onLoginOK(mUserInfo);
				}
			});
			dlg.addXLButtom("立即升级", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					doUpdate(
							mUserInfo.mDownloadURL,
							getString(R.string.version));
				}
			});

			dlg.show();
		}
	}

	/**
	 * Offers only upgrading, which starts the download, or cancelling, which closes this activity.
	 */
	private void onUpdateMust()
	{
		unShowProgressBar();
		XLDialog dlg = new XLDialog(this);
		dlg.setXLTitle("您好，当前版本过旧，需要升级后才能继续使用！");
		dlg.setXLText(null);
		dlg.addXLButtom("立即升级", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				doUpdate(mUserInfo.mDownloadURL,
						getString(R.string.version));
			}
		});
		dlg.addXLButtom("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});

		dlg.show();
	}

	/**
	 * Hides the login button and shows the spinner; while the spinner is visible,
	 * dispatchTouchEvent swallows every touch.
	 */
	private void showProgressBar()
	{
		mBtnLogin.setClickable(false);
		mBtnLogin.setVisibility(View.GONE);
		mProgressBarBg.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mBtnLogin.setPressed(true);
	}

	private void unShowProgressBar()
	{
		mBtnLogin.setClickable(true);
		mBtnLogin.setVisibility(View.VISIBLE);
		mProgressBarBg.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mBtnLogin.setPressed(false);
	}

	/**
	 * Shows the spinner and hands the credentials to the bound service, whose reply comes back as
	 * message 1 to mServiceMsgHandler. Without a service it only logs, and the spinner never
	 * appears. A RemoteException restores the button.
	 */
	private void doLogin(String username, String password)
	{
		Util.log(TAG, "doLogin");
		if (mFeedBoxService != null)
		{
			try
			{
				showProgressBar();
				mFeedBoxService.login(username, password, null);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
				unShowProgressBar();
			}
		}
		else
		{
			Util.log(TAG, "doLogin: mFeedBoxService is null");
		}
	}
	
	/**
	 * Returning true while the spinner is visible consumes each touch, so no view receives it;
	 * before the login form exists mProgressBar is null and touches pass through.
	 */
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		if (mProgressBar != null)
		{
			Util.log(TAG, "dispatchTouchEvent-->mProgressBar.Visible:"+mProgressBar.getVisibility());
			if (View.VISIBLE == mProgressBar.getVisibility())
			{
				return true;
			}
			else
			{
				Util.log(TAG, "dispatchTouchEvent: super");
				return super.dispatchTouchEvent(event);
			}
		}
		else
		{
			return super.dispatchTouchEvent(event);
		}
		
	}

	/**
	 * Reads the service field once into a local. createDownloadTask returns a task id, and only a
	 * positive id proceeds; the target name is built from the version, e.g. "2.1" gives
	 * "/Feedbox_2.1.apk". A task already in status 4 is retried, otherwise started. Any pending
	 * poll is removed before the dialog is shown and a new poll is posted, so only one poll chain
	 * runs. A null task info returns the id without starting anything, and a RemoteException
	 * clears mTaskInfo and returns -1.
	 */
	private int doUpdate(String downloadURL, String version)
	{
		int ret = -1;
		IFeedBoxService mFeedBoxService = this.mFeedBoxService;
		try
		{
			if (mFeedBoxService != null)
			{
				ret = mFeedBoxService.createDownloadTask("Sudo", "Sudo_Node_Id",
						"/Feedbox_" + version + ".apk", downloadURL,
						"sudo_updater_node_id", false);
				if (ret > 0)
				{
					mTaskInfo = mFeedBoxService.getDownloadTaskInfo(ret);
					if (mTaskInfo == null)
					{
						return ret;
					}
					if (4 == mTaskInfo.mTaskStatus)
					{
						Util.log(TAG, "重试下载任务");
						mFeedBoxService.retryTask(ret);
					}
					else
					{
						mFeedBoxService.startTask(ret);
					}
					mTaskHandler.removeCallbacks(mTaskInfoUpdater);
					showProgressDialog(FileHandler
							.getLastComponent(mTaskInfo.mLocalPath));
					mTaskHandler.post(mTaskInfoUpdater);
				}
			}
		}
		catch (RemoteException e)
		{
			Util.log(TAG, "downloadFile exception");
			e.printStackTrace();
			mTaskInfo = null;
			ret = -1;
		}
		return ret;
	}

	/**
	 * Any earlier dialog is dismissed first so only one exists. The new one cannot be cancelled,
	 * so it stays until mTaskHandler dismisses it on success or failure.
	 */
	private void showProgressDialog(String fileName)
	{
		dismissProgressDialog();

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage("升级中，请稍后...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void dismissProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Hands the downloaded file to FileHandler; both an IllegalArgumentException and an
	 * ActivityNotFoundException lead to the same long toast saying the file is stored locally but
	 * no installed app can open it.
	 */
	private void openFile(String localPath)
	{
		try
		{
			FileHandler.getInstance().handleFile(localPath, this);
		}
		catch (IllegalArgumentException iae)
		{
			Toast.makeText(this,
					"该文件已缓存到本地，但本机中暂无程序可以打开此文件",
					Toast.LENGTH_LONG).show();
		}
		catch (ActivityNotFoundException anfe)
		{
			Toast.makeText(this,
					"该文件已缓存到本地，但本机中暂无程序可以打开此文件",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each toast also makes the login button unclickable; mToastRunnable, posted 2500 ms ahead,
	 * makes it clickable again.
	 */
	private void showMyToast(String str)
	{
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		mToastHanlder.postDelayed(mToastRunnable, 2500);
		mBtnLogin.setClickable(false);
	}
}
