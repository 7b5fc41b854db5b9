/*
 * Shows a screen that either uploads a local file or copies another user's cloud file into a
 * folder of the current user's cloud storage. onCreate reads the source from intent extras, binds
 * FeedBoxService, restores the last target folder saved for the current user (or opens
 * CloudExplorerActivity when there is none) and asks FeedBox for storage usage. The Handler draws
 * the usage bar from that reply and later handles the copy reply. The OK button then starts an
 * upload task through the bound service or asks FeedBox to save the file by node. The target
 * folder fields (mToPath, mUserId, mNodeId, mFolderDirStatus) are shared by onCreate,
 * onActivityResult and the click handlers.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.file.FileProtocol;
import com.cyvolio.walkbox.protocol.task.TaskInfo;
import com.cyvolio.walkbox.protocol.user.UserStorage;
import com.cyvolio.walkbox.service.FeedBoxService;
import com.cyvolio.walkbox.service.IFeedBoxService;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;

import java.io.File;

/**
 * The activity reports back to its caller only through setResult(RESULT_OK) after a successful
 * copy; an upload, a cancel or a failure just finishes it.
 */
public class SaveActivity extends Activity {

	private static final String TAG = "SaveActivity";
	private static final int REQUEST_CODE_FOR_CLOUD_EXPLORER = 123;

	/**
	 * Extra keys written by startSave and read in onCreate; the TYPE key is also passed to
	 * CloudExplorerActivity so the chooser knows which mode it serves.
	 */
	public static final String TYPE = "isUpload";
    public static final String FILE_NODE_ID = "fileNodeId";
    public static final String FILE_USER_ID = "fileUserId";
    public static final String FILE_PATH = "filePath";
    public static final String FILE_SIZE = "fileSize";

    private TextView mTextTitle;

    private TextView mTextFileName;
    private TextView mTextFileSize;
    private EditText mEditCloudPath;
    private ProgressBar mProgress;
    private ImageView mImageBtn;
    private ImageView mImageCancel;

    private TextView mSpaceUsing;
    private TextView mSpaceUsed;
    private TextView mSpaceLeft;

    private TextView mTextTips;

    private ImageView mSpaceUsingIcon;
    private ImageView mSpaceUsedIcon;
    private ImageView mSpaceLeftIcon;

    private boolean mIsUpload;
    private String mFromUserId;
    private String mFromNodeId;
    private String mFromPath;
    private long mFileSize;

	/**
	 * Static, so the counter is shared by all instances; each copy request takes the current value
	 * as its tag and then increments it.
	 */
	private static int mID = 0;

    private String mUserId;
    private String mNodeId;
    private String mToPath;
    /**
     * Persisted with the chosen folder; when it equals 100 the storage handler leaves the pending
     * file out of the usage figures.
     */
    private int mFolderDirStatus;//目录的状态

	/**
	 * Set only by the storage reply, so it stays 0 until that reply arrives; the OK handler blocks
	 * when it is negative.
	 */
	private long leftSpace;

    private int mTaskId;

    private FeedBox mFeedBox = FeedBox.getInstance();
    private IFeedBoxService mFeedBoxService;
    private boolean mBound;
    private UserStorage mStorage;

    /**
     * Receives the replies for both getUserStorage (what 1) and saveFileByNode (what 308); a
     * non-zero arg1 is treated as an error code in both cases.
     */
    private Handler mFeedboxCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.arg1 != 0) {
                        Toast.makeText(
                                getApplicationContext(),
                                ProtocolInfo.getErrInfo(msg.arg1),
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    mStorage = (UserStorage)msg.obj;
                    String used = Util.byteConvert(mStorage.mUsedStorage);
                    // Worked example with max 10 GB, used 4 GB and a 1 GB file: this branch gives
                    // leftSpace 6 GB, the else branch gives 5 GB. The LinearLayout weights are the
                    // raw byte counts, so the three 34-pixel-high icons split the width in
                    // proportion, here 4:1:5 giving 40%, 10% and 50%.
                    if (mFolderDirStatus == 100) {
                    	mSpaceUsing.setText(Util.byteConvert(0L));
                    	mSpaceUsed.setText(used);
                        leftSpace = mStorage.mMaxStorage - mStorage.mUsedStorage;
                        // A result of zero or below shows the insufficient-capacity label instead
                        // of a size.
                        String left = ((leftSpace > 0) ? Util.byteConvert(leftSpace) : "容量不足");
                        mSpaceLeft.setText(left);
                        mSpaceUsedIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 34, (float) mStorage.mUsedStorage));
                        mSpaceUsingIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 34, (float) 0));
                        mSpaceLeftIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 34, (float) (mStorage.mMaxStorage - mStorage.mUsedStorage)));
                    } else {
                    	mSpaceUsing.setText(Util.byteConvert(mFileSize));
                    	mSpaceUsed.setText(used);
                        leftSpace = mStorage.mMaxStorage - mStorage.mUsedStorage - mFileSize;
                        String left = ((leftSpace > 0) ? Util.byteConvert(leftSpace) : "容量不足");
                        mSpaceLeft.setText(left);
                        mSpaceUsedIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 34, (float) mStorage.mUsedStorage));
                        mSpaceUsingIcon.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                        0,
                                        34,
                                        (float) mFileSize));
                        mSpaceLeftIcon.setLayoutParams(new LinearLayout.LayoutParams(0, 34, (float) (mStorage.mMaxStorage - mStorage.mUsedStorage - mFileSize)));
                    }
                    break;

                // The only case that closes the activity; error 30602 gets its own fixed message,
                // and any other error is looked up through FileProtocol.
                case 308:
                    if (msg.arg1 != 0) {
                        if(msg.arg1 == 30602){
                            Toast.makeText(
                                    getApplicationContext(),
                                    "主题目录不存在，请重新选择上传路径！",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        Toast.makeText(
                                getApplicationContext(),
                                FileProtocol.getErrorMessage(msg.arg1),
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Disabling the button before finishing keeps a second tap from sending
                    // another copy request.
                    mImageBtn.setClickable(false);
                    Toast.makeText(
                            getApplicationContext(),
                            "转存成功",
                            Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    // Delivered to the activity that called startSave under request code 65543.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * mFeedBoxService stays null until the connection arrives and again after a disconnect; the
     * upload paths check for null before every call.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
        	Util.log(TAG, "onServiceDisconnected");
            mFeedBoxService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
        	Util.log(TAG, "onServiceConnected");
            mFeedBoxService = IFeedBoxService.Stub.asInterface(service);
            if (mFeedBoxService == null) {
            	Util.log(TAG, "mFeedBoxService is null");
            }
        }
    };

    /**
     * The context is cast to Activity, so only an Activity can call this. Passing a fileSize of 0
     * makes onCreate measure the file at fromPath instead.
     */
    public static void startSave(Context context, boolean isUpload, String fromUserId,
    		String fromPath, String fromNodeId, long fileSize) {
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
    	bundle.putString(FILE_USER_ID, fromUserId);
    	bundle.putString(FILE_NODE_ID, fromNodeId);
    	bundle.putString(FILE_PATH, fromPath);
    	bundle.putBoolean(TYPE, isUpload);
    	bundle.putLong(FILE_SIZE, fileSize);
    	intent.putExtras(bundle);
    	intent.setClass(context, SaveActivity.class);
        ((Activity)context).startActivityForResult(intent, 65543);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Util.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save);

        // With flags 0 (no BIND_AUTO_CREATE) the binding does not create the service, so
        // onServiceConnected fires only once FeedBoxService is running. mBound records whether
        // bindService succeeded so onDestroy unbinds only in that case.
        mBound = bindService(new Intent(this, FeedBoxService.class),
                mServiceConn,
                0);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mIsUpload = bundle.getBoolean(TYPE);
        mFromUserId = bundle.getString(FILE_USER_ID);
        mFromNodeId = bundle.getString(FILE_NODE_ID);
        mFromPath = bundle.getString(FILE_PATH);
        mFileSize = bundle.getLong(FILE_SIZE);
        // File.length returns 0 for a missing file, so the size can still be 0 here.
        if (0 == mFileSize) {
        	mFileSize = getFileSize(mFromPath);
        }
        //在此处获取到sharedpreference中的路径
        SharedPreferences sp = getSharedPreferences("save_cloud_path", Activity.MODE_PRIVATE);
        // Keys are prefixed with the current user's ID, so each account keeps its own last folder.
        // With no saved path the chooser opens at once and its result is handled in
        // onActivityResult.
        mToPath = sp.getString(mFeedBox.getCurUser().mUserID+"_cloud_path","");
        if (mToPath.equals("")) {
        	Intent in = new Intent(this, CloudExplorerActivity.class);
            in.putExtra(TYPE, mIsUpload);
        	startActivityForResult(in, REQUEST_CODE_FOR_CLOUD_EXPLORER);
        } else {
        	mUserId = sp.getString(mFeedBox.getCurUser().mUserID+"_user_id","");
        	mNodeId = sp.getString(mFeedBox.getCurUser().mUserID+"_node_id","");
        	mFolderDirStatus = sp.getInt(mFeedBox.getCurUser().mUserID+"_folder_dir_status", 0);
        }
        // Requested in both branches; the reply updates the usage bar in handler case 1.
        mFeedBox.getUserStorage(mFeedBox.getCurUser().mUserID, mFeedboxCallback, null);

        // Must run after mToPath is set, because initUi reads it to choose the button state and
        // the shown path.
        initUi();
    }

    @Override
    protected void onStart() {
    	Util.log(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
    	Util.log(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.log(TAG, "onResume");
        // Checked on every resume, including the return from CloudExplorerActivity.
        if (MainTabJumper.isJumping(this)) {
        	this.finish();
        }
    }

    @Override
    protected void onPause() {
    	Util.log(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
    	Util.log(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	Util.log(TAG, "onDestroy");
        super.onDestroy();
        // Unbinding without a successful bind would throw, hence the check.
        if (mBound) {
            unbindService(mServiceConn);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any other result code from the chooser leaves the current target and button state
    	// unchanged.
    	if (requestCode == REQUEST_CODE_FOR_CLOUD_EXPLORER && resultCode == CloudExplorerActivity.ACTIVITY_FINISH_RESULT) {
    		Bundle bundle = data.getExtras();
    		String selectedPath = bundle.getString("selected_path");
    		// A non-empty path replaces all four target values and saves them under the current
    		// user's keys, so the next onCreate skips the chooser.
    		if (selectedPath != null && !selectedPath.equals("")) { //has user select a path
    			mToPath = bundle.getString("selected_path");
    			mUserId = bundle.getString("selected_user_id");
    			mNodeId = bundle.getString("selected_node_id");
    			mFolderDirStatus = bundle.getInt("selected_folder_dir_status");

    			SharedPreferences sp = getSharedPreferences("save_cloud_path", Activity.MODE_PRIVATE);
    			SharedPreferences.Editor editor = sp.edit();
    			editor.putString(mFeedBox.getCurUser().mUserID+"_cloud_path", mToPath);
    			editor.putString(mFeedBox.getCurUser().mUserID+"_user_id", mUserId);
    			editor.putString(mFeedBox.getCurUser().mUserID+"_node_id", mNodeId);
    			editor.putInt(mFeedBox.getCurUser().mUserID+"_folder_dir_status", mFolderDirStatus);
    			// commit writes synchronously, so the stored values are in place before this
    			// method returns.
    			editor.commit();

    			setEditText(mToPath);
    			mImageBtn.setImageDrawable(getResources().getDrawable(R.drawable.fb_btnok_selector));//可点击状态
    			// The button is re-enabled here even if the space check disabled it earlier; the
    			// check runs again on the next tap.
    			mImageBtn.setClickable(true);
                                // Storage is refreshed only for the user's own folders.
                                if (mFeedBox.getCurUser().mUserID.equals(mUserId)) //用户选择的路径为自己的路径,则重新获取容量
                                    mFeedBox.getUserStorage(mFeedBox.getCurUser().mUserID, mFeedboxCallback, null);//刷新容量显示
    		} else if (mEditCloudPath.getText().toString().equals("")) {//cancel and no main theme selected
                // Covers the case where the chooser was closed without a choice and no path had
                // been shown before.
                mImageBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.fb_btnok_disable));//不可点击状态
                mImageBtn.setClickable(false);
            }
    	}
    }

    /**
     * Shortens a path for display. Trace: "/a/b/c/" loses the trailing slash to become "/a/b/c";
     * the search from index 2 skips the leading slash and finds 2, the last slash is at 4, so the
     * field shows "/a/.../c/". For "/a/b" both searches find index 2, so the path is shown
     * unchanged without a trailing slash.
     */
    private void setEditText(String text) {
    	if (text.endsWith("/")) {
    		text = text.substring(0, text.length()-1);
    	}
    	int starti = text.indexOf("/",2);
    	int endi = text.lastIndexOf("/");
        if (starti!=-1&&endi!=-1&&starti!=endi) {//has at least two separate "/", shorten the middle part
	    	String start = text.substring(0,starti+1);
	    	String end = text.substring(endi);
	    	String middle = "...";
	    	mEditCloudPath.setText(start+middle+end+"/");
    	} else {
    		mEditCloudPath.setText(text);
    	}
    }

    private void initUi() {
    	mSpaceUsingIcon = (ImageView) findViewById(R.id.save_space_using_icon);
    	mSpaceUsedIcon = (ImageView) findViewById(R.id.save_space_used_icon);
    	mSpaceLeftIcon = (ImageView) findViewById(R.id.save_space_left_icon);

        mTextTitle = (TextView) findViewById(R.id.save_title);
        mEditCloudPath = (EditText) findViewById(R.id.save_filepath);
        mImageBtn = (ImageView) findViewById(R.id.save_btn_ok);
        mImageCancel = (ImageView) findViewById(R.id.save_btn_cancel);
        mSpaceUsing = (TextView) findViewById(R.id.save_space_using);
        mSpaceUsed = (TextView) findViewById(R.id.save_space_used);
        mSpaceLeft = (TextView) findViewById(R.id.save_space_left);

        mTextTips = (TextView) findViewById(R.id.save_hint);

        // With no target folder the OK button is greyed out and cannot be clicked until a folder
        // is chosen.
        if (mToPath.equals("")) {
            mImageBtn.setImageDrawable(this.getResources().getDrawable(R.drawable.fb_btnok_disable));//置灰色
            mImageBtn.setClickable(false);
        }

        if (!mIsUpload) {
            mTextTitle.setText("转存");
            mTextTips.setText("请选择转存目录：");
        } else {
        	mTextTitle.setText("上传");
            mTextTips.setText("请选择上传目录：");
        }

        String toDir = mFromPath.substring(mFromPath.lastIndexOf('/') + 1);
        setEditText(mToPath);

        // Tapping the path field reopens the chooser; the result goes through onActivityResult
        // like the one started from onCreate.
        mEditCloudPath.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent in = new Intent(SaveActivity.this, CloudExplorerActivity.class);
		        in.putExtra(TYPE, mIsUpload);
		    	startActivityForResult(in, REQUEST_CODE_FOR_CLOUD_EXPLORER);
			}
        });
        mImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: copying one's own file is refused first. The space check
                // applies only when the target folder belongs to the current user, and it uses
                // leftSpace from the last storage reply.
                if (!mIsUpload && mFromUserId.equals(mFeedBox.getCurUser().mUserID)) {
                    Toast.makeText(
                            SaveActivity.this,
                            "不能转存自己的文件",
                            Toast.LENGTH_LONG)
                            .show();
                } else if (mFeedBox.getCurUser().mUserID.equals(mUserId) && leftSpace < 0) {
                	// Besides the message, the button is disabled; it is enabled again only after
                	// a new folder is chosen.
                	Toast.makeText(
                            SaveActivity.this,
                            "空间不足, 转存失败, 请扩容.",
                            Toast.LENGTH_LONG)
                            .show();
                    mImageBtn.setImageDrawable(SaveActivity.this.getResources().getDrawable(R.drawable.fb_btnok_disable));
                    mImageBtn.setClickable(false);
                } else if (mIsUpload) {
                	Util.log(TAG, "\u8c03\u7528\u4e0a\u4f20\u63a5\u53e3");
                	// mToPath can still be empty if the chooser was cancelled and the button was
                	// never disabled.
                	if (mToPath.equals("")) {
                		Toast.makeText(
                                getApplicationContext(),
                                "请选择主题目录",
                                Toast.LENGTH_LONG).show();
                	} else {
	                	// 调用上传接口
	                	try {
	                		if (null != mFeedBoxService) {
		    					// FolderActivity stores its path as "/name/", CloudExplorerActivity as "/name".
		    					String cloudPath = mToPath.endsWith("/") ? mToPath.substring(0, mToPath.length() - 1) : mToPath;
		    					// The remote name is the trimmed folder plus the local file name
		    					// with its leading slash, e.g. "/docs/" and "/sdcard/a.txt" give
		    					// "/docs/a.txt".
		    					mTaskId = mFeedBoxService.createUploadTask(mUserId, mNodeId, cloudPath + mFromPath.substring(mFromPath.lastIndexOf('/')) , mFromPath);
                        	// A negative task ID means the service could not create the task.
                        	if(mTaskId>=0) {
                                    TaskInfo taskInfo = mFeedBoxService.getUploadTaskInfo(mTaskId);
                                    // Status 3 stops the task and asks the user whether to upload
                                    // again; any other status starts the task and closes the
                                    // screen.
                                    if (taskInfo.mTaskStatus == 3) {// 任务存在并且已经完成了
                                        mFeedBoxService.stopTask(mTaskId);//先停止任务
                                        onTaskAlreadySucceeded();
                                        } else {//任务不存在或者不成功，都启动任务
                                        mFeedBoxService.startTask(mTaskId);
                                        Toast.makeText(getApplicationContext(), "正在上传...", Toast.LENGTH_SHORT).show();
	                        		finish();
                                }
                        	} else {
								Toast.makeText(getApplicationContext(),
										"创建上传任务失败", Toast.LENGTH_SHORT).show();
	                        	finish();
                        	}
	                		} else {
								Toast.makeText(getApplicationContext(),
										"绑定服务失败", Toast.LENGTH_SHORT).show();
	                        	finish();
	                		}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
                	}
                } else {
                	Util.log(TAG, "\u8f6c\u5b58\u7f51\u76d8");
                	if (mToPath.equals("")) {
                		Toast.makeText(
                                getApplicationContext(),
                                "请选择主题目录",
                                Toast.LENGTH_LONG).show();
                	} else {
	                    // The target path is given a trailing slash before the call. The reply
	                    // arrives in handler case 308, which finishes the activity on success.
	                    mFeedBox.saveFileByNode(mFromUserId, mFromNodeId, mUserId, (mToPath.endsWith("/") ? mToPath : mToPath +"/"), mFeedboxCallback, ""+mID++);
                	}
                }
            }
        });
        mImageCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveActivity.this.finish();
            }
        });
    }

    /**
     * Confirming calls createUploadTask again with the same remote and local paths and starts the
     * returned task. It finishes the activity whatever the outcome; cancelling only dismisses the
     * dialog and leaves the screen open.
     */
    private void onTaskAlreadySucceeded() {
        XLDialog dlg = new XLDialog(this);
        dlg.setXLText(null);
        dlg.setXLTitle("该任务已经完成，是否重新上传?");
        dlg.addXLButtom("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                            if (null != mFeedBoxService) {
                                // Builds the same remote path as the OK handler, so the request
                                // matches the task found there.
                                String cloudPath = (mToPath.endsWith("/") ? mToPath.substring(0, mToPath.length() - 1) : mToPath) + mFromPath.substring(mFromPath.lastIndexOf('/'));
                                    mTaskId = mFeedBoxService.createUploadTask(mUserId, mNodeId, cloudPath, mFromPath);
                                        if(mTaskId>=0) {
                                            mFeedBoxService.startTask(mTaskId);
                                                Toast.makeText(getApplicationContext(), "正在上传...", Toast.LENGTH_SHORT).show();
                                            } else {
                                                    Toast.makeText(getApplicationContext(), "创建上传任务失败", Toast.LENGTH_SHORT).show();
                                                }
                            } else {
                                        Toast.makeText(getApplicationContext(), "绑定服务失败", Toast.LENGTH_SHORT).show();
                                }
                } catch (RemoteException e) {e.printStackTrace();}
                // Runs after success, failure and a RemoteException alike.
                finish();
            }});
        dlg.addXLButtom("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}});
        dlg.show();
    }

    /**
     * Measures the local file only; a missing path yields 0 rather than an error.
     */
    private long getFileSize(String filePath) {
       File file = new File(filePath);
       return file.length();
    }
}
