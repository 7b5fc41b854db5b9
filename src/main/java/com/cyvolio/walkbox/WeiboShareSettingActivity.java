/*
 * Lets the user link or unlink Sina and Tencent Weibo accounts for sharing. Each time the screen
 * resumes, it asks FeedBox for the current account info. mCallbackHandler turns that reply
 * (message 2000) into enabled or disabled bind and unbind buttons. Binding is handed to
 * WebkitActivity, started for a result; coming back resumes this screen, which queries the
 * accounts again. Unbinding goes through a confirm dialog, a wait dialog the user cannot cancel,
 * and FeedBox.unBindWeibo; its reply (message 2001) closes the wait dialog and, on success,
 * refreshes the account info.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.weibo.WeiboInfo;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;

public class WeiboShareSettingActivity extends Activity {

    /**
     * Request codes passed to WebkitActivity so onActivityResult can tell which bind flow
     * returned.
     */
    private final int       SINA_BIND       = 1;
    private final int       TENCETN_BIND    = 2;

    private final String    TAG             = "WeiboShareSettingActivity";

    /**
     * Each dialog field is non-null only while that dialog is showing or being built. The handlers
     * reset it to null on dismissal, so the next tap builds a fresh dialog.
     */
    private XLDialog        unbindSina;
    private XLDialog        unbindQ;
    private XLDialog        unbindWaiting;

    private ImageView       mBack;

    private ImageView       sinaBindBtn;
    private ImageView       sinaUnbindBtn;
    private ImageView       tencentBindBtn;
    private ImageView       tencentUnbindBtn;

    /**
     * Shared FeedBox instance that performs the account query and the unbind requests; both reply
     * through mCallbackHandler.
     */
    private FeedBox         mFeedBox;

    /**
     * Launches this screen from any Context with no extras, since the screen loads its own state
     * in onResume.
     */
    public static void startActivity(Context ctx) {
        Intent i = new Intent();
        i.setClass(ctx, WeiboShareSettingActivity.class);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_share_setting);
        mFeedBox = FeedBox.getInstance();

        mBack = (ImageView) findViewById(R.id.weibo_share_main_back);

        sinaBindBtn = (ImageView) findViewById(R.id.sina_bind);
        sinaUnbindBtn = (ImageView) findViewById(R.id.sina_unbind);
        sinaBindBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result of this bind screen is only logged. The buttons are refreshed by the
                // getWeiboInfo call in onResume when this screen comes back to the front.
                WebkitActivity.startBindSinaWeiboForResult(WeiboShareSettingActivity.this,
                        SINA_BIND);
            }
        });
        
        sinaUnbindBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Guards against stacking dialogs on repeated taps: a new confirm dialog is built
                // only if none exists or the previous one is no longer showing.
                if (unbindSina == null || !unbindSina.isShowing()) {
                    unbindSina = new XLDialog(WeiboShareSettingActivity.this);
                    unbindSina.setXLTitle("确定取消绑定新浪微博?");
                    unbindSina.setXLText("温馨提示：下次绑定需要重新配置帐户");
                    unbindSina.addXLButtom("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unbindSina.dismiss();
                            // The wait dialog goes up before the request is sent, so it is already
                            // showing when the 2001 reply arrives to close it.
                            showWaitting();
                            mFeedBox.unBindWeibo("sinaweibo_android", mCallbackHandler, null);
                            // Clearing the field lets the next tap on the unbind button build a
                            // new dialog.
                            unbindSina = null;
                        }
                    });

                    unbindSina.addXLButtom("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (unbindSina != null) {
                                unbindSina.dismiss();
                                unbindSina = null;
                            }

                        }
                    });
                    unbindSina.show();
                }
            }
        });

        tencentBindBtn = (ImageView) findViewById(R.id.tencent_bind);
        tencentBindBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WebkitActivity.startBindQWeiboForResult(WeiboShareSettingActivity.this,
                        TENCETN_BIND);

            }
        });

        tencentUnbindBtn = (ImageView) findViewById(R.id.tencent_unbind);
        tencentUnbindBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same confirm, wait and unbind sequence as the Sina button, but with the Tencent
                // account identifier.
                if (unbindQ == null || !unbindQ.isShowing()) {
                    unbindQ = new XLDialog(WeiboShareSettingActivity.this);
                    unbindQ.setXLTitle("确定取消绑定腾讯微博?");
                    unbindQ.setXLText("温馨提示：下次绑定需要重新配置帐户");
                    unbindQ.addXLButtom("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unbindQ.dismiss();
                            showWaitting();
                            mFeedBox.unBindWeibo("qweibo_android", mCallbackHandler, null);
                            unbindQ = null;
                        }
                    });

                    unbindQ.addXLButtom("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (unbindQ != null) {
                                unbindQ.dismiss();
                                unbindQ = null;
                            }

                        }
                    });
                    unbindQ.show();
                }
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    private void showWaitting() {
        // Keeps only one wait dialog at a time. It cannot be cancelled by the user, so it stays up
        // until the 2001 reply dismisses it.
        if (unbindWaiting == null || !unbindWaiting.isShowing()) {
            unbindWaiting = new XLDialog(WeiboShareSettingActivity.this);
            unbindWaiting.setXLTitle("正在取消绑定");
            unbindWaiting.setXLText("请稍候...");
            unbindWaiting.setCancelable(false);
            unbindWaiting.show();
        }
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it is bound to the main looper and may update views directly. In both replies, an arg1 of 0
     * means success.
     */
    private Handler mCallbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // weibo account info loaded
                case 2000: {
                    // obj carries a WeiboInfo. A null account string means that service is not
                    // bound, which enables its bind button and disables its unbind button; a
                    // non-null string does the opposite.
                    if (msg.arg1 == 0) {
                        WeiboInfo weiboInfo = (WeiboInfo) msg.obj;
                        String sina = weiboInfo.mSinaWeiboAccount;
                        String tencent = weiboInfo.mQWeiboAccount;
                        if (sina == null) {
                            sinaBindBtn
                                    .setImageResource(R.drawable.share_setting_bind_selector);
                            sinaBindBtn.setClickable(true);
                            sinaUnbindBtn
                                    .setImageResource(R.drawable.share_setting_unbind_disable);
                            sinaUnbindBtn.setClickable(false);
                        } else {
                            sinaBindBtn.setImageResource(R.drawable.share_setting_bind_disable);
                            sinaBindBtn.setClickable(false);
                            sinaBindBtn.setImageResource(R.drawable.share_setting_bind_disable);
                            sinaUnbindBtn
                                    .setImageResource(R.drawable.share_setting_unbind_selector);
                            sinaUnbindBtn.setClickable(true);
                        }
                        
                        if(tencent == null){
                        	tencentBindBtn.setImageResource(R.drawable.share_setting_bind_selector);
                            tencentBindBtn.setClickable(true);
                            tencentUnbindBtn.setImageResource(R.drawable.share_setting_unbind_disable);
                            tencentUnbindBtn.setClickable(false);
                        } else {
                        	tencentBindBtn.setImageResource(R.drawable.share_setting_bind_disable);
                        	tencentBindBtn.setClickable(false);
                        	tencentBindBtn.setImageResource(R.drawable.share_setting_bind_disable);
                        	tencentUnbindBtn.setImageResource(R.drawable.share_setting_unbind_selector);
                        	tencentUnbindBtn.setClickable(true);
                        }

                    } else {
                        Util.log(TAG, "GET WEIBO INFO fail!");
                    }
                    break;
                }
                // unbind request finished
                case 2001: {
                    // The wait dialog is closed whether the unbind succeeded or failed.
                    if (unbindWaiting != null) {
                        unbindWaiting.dismiss();
                        unbindWaiting = null;
                    }
                    if (msg.arg1 == 0) {
                        Toast.makeText(WeiboShareSettingActivity.this, "成功解除绑定", Toast.LENGTH_SHORT).show();
                        // On success the account info is requested again, so the following 2000
                        // reply switches the buttons to the unbound state.
                        mFeedBox.getWeiboInfo(mCallbackHandler, null);
                    } else {
                        Toast.makeText(WeiboShareSettingActivity.this, "解除失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // Runs on first start and on every return, including from the WebkitActivity bind screen,
        // so the buttons are refreshed after each bind attempt.
        mFeedBox.getWeiboInfo(mCallbackHandler, null);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Util.log(TAG, "onActivityResult start");
        // Only logs which bind flow returned; resultCode and data are not read here.
        if (requestCode == SINA_BIND) {
            Util.log(TAG, "SINA_BIND ");
        } else if (requestCode == TENCETN_BIND) {
            Util.log(TAG, "TENCETN_BIND");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
