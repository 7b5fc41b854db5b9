/*
 * Runs the sign-up screen. An account can be registered either with an email address, which uses
 * an image verification code, or with a phone number, which uses an SMS code. Every FeedBox
 * request passes mHandler, and each reply comes back as a Message whose what field selects the
 * next step. The password check always runs first. Email then goes straight to register. Phone
 * goes through checkBind and sendSms, and then a second layout where the SMS code is entered
 * before register. mTimerHandler and a java.util.Timer drive the 120-second resend countdown on
 * that phone layout. On success the username and password are handed back to the caller through
 * setResult.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.register.RegisterProtocol;
import com.cyvolio.walkbox.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends Activity {

    private static final String TAG = "RegisterActivity";
    private FeedBox mFeedBox;
    private Button mBtnBack;
    private RelativeLayout mChangeOneView;
    private RelativeLayout mVerifyCodeView;
    private LinearLayout mVerifyCodeImageView;
    private EditText mEUserName;
    private EditText mENickName;
    private EditText mEPassword;
    private EditText mEPasswordConfirm;
    private EditText mEVerifyCode;
    private EditText mEPhoneVerifyCode;
    private ImageView mIVerifyCode;
    private Button mBtnAgree;
    private Button mBtnAgreement;
    private Button mBtnSubmit;
    private Button mBtnSendAgain;
    private Button mBtnPhoneBack;
    private Button mBtnPhoneSubmit = null;
    private TextView mTVTimer;
    private ProgressDialog mProgressDialog;
    /**
     * The text watcher on the username field picks the register type: TYPE_EMAIL when the text
     * contains '@', otherwise TYPE_PHONE. The type stays TYPE_UNKNOWN only until the first edit.
     */
    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_EMAIL = 1;
    private static final int TYPE_PHONE = 2;
    /**
     * This flag is true once the phone-code layout has been shown for the current submit attempt.
     * The 902 reply uses it to decide between building that layout and restarting the countdown.
     * doRegister clears it.
     */
    private boolean mIsPhoneDlgExist = false;

    private Bitmap mBitmap;
    private int mRegisterType = TYPE_UNKNOWN;

    /**
     * This flag makes the verification image load once each time the username switches to email
     * form. Removing the '@' clears it, so typing '@' again fetches a fresh image.
     */
    private boolean mIsEmailAppear = false;
    private Handler mToastHanlder = new Handler();
    /**
     * Restores submit clickability 2500 ms after showMyToast disabled it. The main submit button is
     * only restored while the agreement box is ticked.
     */
    private Runnable mToastRunnable = new Runnable() {

        @Override
        public void run() {
            // The agree button keeps its state as a String tag ("1" ticked, "0" unticked), so it
            // is parsed back to an int here.
            if (Integer.parseInt((String) mBtnAgree.getTag()) == TAG_FOCUS) {
                mBtnSubmit.setClickable(true);
            }
            if (mBtnPhoneSubmit != null) {
                mBtnPhoneSubmit.setClickable(true);
            }

        }
    };

    /**
     * These fields hold the form values captured before the phone layout replaces the content
     * view. The phone back button writes them into the re-inflated form.
     */
    private String mTempUserName;
    private String mTempNickName;
    private String mTempPassword;
    private String mTempPasswordConfirm;
    /**
     * These are the tag values for the agree button. They are stored as Strings via
     * Integer.toString and read back with Integer.parseInt.
     */
    private static final int TAG_NORMAL = 0;
    private static final int TAG_FOCUS = 1;
    /**
     * This is the what value for countdown ticks. They are sent from the Timer thread and handled
     * on the main thread by mTimerHandler.
     */
    public static final int MSG_TIMER = 10101010;
    /**
     * Seconds left before the SMS code may be resent. It is reset to 120 when the countdown
     * finishes and when the phone layout is left.
     */
    private int seconds = 120;
    private Timer mTimer = null;
    public static final String DATA_USERNAME = "UserName";
    public static final String DATA_USERPASSWORD = "UserPassword";

    /**
     * The handler runs each tick on the main thread so it can touch views. The first tick fires at
     * once, so the text starts at 119 and reaches 0 after about 119 more one-second ticks.
     */
    private Handler mTimerHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_TIMER) {
                seconds -= 1;
                mTVTimer.setText("可能由于网络原因短信未能送达，您可以在" + seconds
                        + "秒后选择重新发送验证码。");
                // At zero the timer is cancelled, the send-again button is re-enabled, and seconds
                // is reset so the next startTimer counts from 120 again.
                if (seconds == 0) {
                    stopTimer();
                    mBtnSendAgain.setClickable(true);
                    mBtnSendAgain
                            .setBackgroundResource(R.drawable.register_phone_sendagain_selector);
                    seconds = 120;
                }
            }
        }
    };

    /**
     * This handler receives every FeedBox reply. arg1 is 0 on success and otherwise an error code,
     * which RegisterProtocol.getErrorMessage turns into toast text. obj carries the reply payload.
     * Failure branches re-enable the submit button that doRegister disabled.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                // This is the reply to checkPassword, which doRegister sent. On success the flow
                // forks on mRegisterType.
                case 901:
                    Util.log(TAG, "FeedBox.ACTION_CHECK_PASSWORD");
                    if (msg.arg1 != 0) {
                        mBtnSubmit.setClickable(true);
                        mBtnSubmit
                                .setBackgroundResource(R.drawable.fb_submit_selector);
                        Util.log(TAG, "ACTION_GET_VERIFY_CODE + msg.arg1");
                        showMyToast(RegisterProtocol.getErrorMessage(msg.arg1));
                    } else {

                        // Email path: the image code must be non-empty here, since doRegister does
                        // not check it. An empty code only shows a toast, and the submit button
                        // stays disabled until the toast runnable restores it.
                        if (mRegisterType == TYPE_EMAIL) {
                            String verifyCode = mEVerifyCode.getText()
                                    .toString().trim();

                            if (verifyCode.equals("")) {
                                showMyToast("请输入验证码！");
                            } else {
                                showProgressDialog("正在注册，请稍后...");
                                mFeedBox.register(mEUserName.getText()
                                        .toString().trim(),
                                        mEPassword.getText().toString().trim(),
                                        mENickName.getText().toString().trim(),
                                        verifyCode, mHandler, null);
                            }
                        } else if (mRegisterType == TYPE_PHONE) {
                            Util.log(TAG, "mRegisterType = TYPE_PHONE"
                                    + "sendSms");
                            // Phone path: checkBind is asked about the number first, and its reply
                            // arrives as case 900.
                            mFeedBox.checkBind(mEUserName.getText().toString()
                                    .trim(), mHandler, null);
                        }
                    }
                    break;
                // This is the reply to sendSms. It dismisses the "sending" progress dialog. On
                // error while the phone layout is up, the resend button is enabled again at once.
                case 902:
                    Util.log(TAG, "FeedBox.ACTION_SEND_SMS");
                    dismissProgressDialog();
                    if (msg.arg1 != 0) {
                        mBtnSubmit.setClickable(true);
                        mBtnSubmit
                                .setBackgroundResource(R.drawable.fb_submit_selector);
                        showMyToast(RegisterProtocol.getErrorMessage(msg.arg1));

                        if (mIsPhoneDlgExist) {
                            mBtnSendAgain.setClickable(true);
                            mBtnSendAgain
                                    .setBackgroundResource(R.drawable.register_phone_sendagain_selector);
                        }
                    } else {
                        // The first successful send swaps in the phone-code layout, which starts
                        // its own countdown. A later send, from the resend button, only restarts
                        // the countdown.
                        if (msg.obj != null) {

                            if (!mIsPhoneDlgExist) {
                                showPhoneVerifyView();
                                mIsPhoneDlgExist = true;
                            } else {
                                startTimer(1000);
                            }

                        }
                    }
                    break;
                // This is the reply to getVerifyKey. obj holds encoded image bytes, which are
                // decoded and shown as the verification image.
                case 904:
                    Util.log(TAG, "FeedBox.ACTION_GET_VERIFY_CODE");
                    if (msg.arg1 != 0) {
                        Util.log(TAG, "ACTION_GET_VERIFY_CODE + msg.arg1");
                        showMyToast(RegisterProtocol.getErrorMessage(msg.arg1));
                    } else {
                        if (msg.obj != null) {
                            onRefreshVerifyCode((byte[]) msg.obj);
                        }
                    }
                    break;
                // This is the reply to register, from either the email path or the phone-code
                // submit.
                case 903:
                    Util.log(TAG, "FeedBox.ACTION_REGISTER");
                    dismissProgressDialog();
                    // An arg1 of 4010 falls through to the success branch together with 0. An arg1
                    // of 4009 gets a fixed retry message. Any other code shows obj as the message
                    // text.
                    if (msg.arg1 != 0
                            && msg.arg1 != 4010) {
                        mBtnSubmit.setClickable(true);
                        mBtnSubmit
                                .setBackgroundResource(R.drawable.fb_submit_selector);
                        if (msg.arg1 == 4009) {
                            showMyToast("注册失败，请重试！");
                        } else {
                            showMyToast((String) msg.obj);
                        }
                        // After a failed email registration a new verification image is requested,
                        // so the user can enter a fresh code.
                        if (mRegisterType == TYPE_EMAIL) {
                            mFeedBox.getVerifyKey(mHandler, null);
                        }
                    } else {
                        // Success also needs a non-null obj. Without it the reply is only logged,
                        // and the progress dialog stays dismissed.
                        if (msg.obj != null) {
                            Util.log(TAG,
                                    "FeedBox.ACTION_REGISTER msg.obj != null");
                            onRegisterOk();
                        } else {
                            Util.log(TAG,
                                    "FeedBox.ACTION_REGISTER msg.obj = null");
                        }
                    }
                    break;
                // This is the reply to checkBind. On success it shows the progress dialog and
                // sends the SMS code, and case 902 handles the reply.
                case 900:
                    Util.log(TAG, "FeedBox.ACTION_CHECK_BIND");
                    if (msg.arg1 != 0) {
                        mBtnSubmit.setClickable(true);
                        mBtnSubmit
                                .setBackgroundResource(R.drawable.fb_submit_selector);

                        showMyToast(RegisterProtocol.getErrorMessage(msg.arg1));

                    } else {

                        showProgressDialog("正在发送手机验证码，请稍后...");
                        mFeedBox.sendSms(mEUserName.getText().toString()
                                .trim(), mHandler, null);
                    }

                default:
                    break;
            }
        };

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single FeedBox instance serves every request made from this screen.
        mFeedBox = FeedBox.getInstance();
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the timer and clearing queued ticks stops mTimerHandler from updating views
        // after the activity is gone. The verification bitmap is recycled as well.
        stopTimer();
        mTimerHandler.removeMessages(MSG_TIMER);
        destroyBitmap();
    }

    private void initUI() {
        setContentView(R.layout.register);

        mBtnBack = (Button) findViewById(R.id.register_btnback);
        mEUserName = (EditText) findViewById(R.id.register_username);
        mENickName = (EditText) findViewById(R.id.register_nickname);
        mEPassword = (EditText) findViewById(R.id.register_password);
        mEPasswordConfirm = (EditText) findViewById(R.id.register_password_confirm);
        mVerifyCodeView = (RelativeLayout) findViewById(R.id.register_verifycode_view);
        // The image-code input and picture stay hidden until the username contains '@'.
        mVerifyCodeView.setVisibility(View.GONE);
        mEVerifyCode = (EditText) findViewById(R.id.register_verifycode);
        mVerifyCodeImageView = (LinearLayout) findViewById(R.id.register_verifycode_imageview);
        mVerifyCodeImageView.setVisibility(View.GONE);
        mChangeOneView = (RelativeLayout) findViewById(R.id.register_changeone);
        mIVerifyCode = (ImageView) findViewById(R.id.register_verifycode_image);
        mBtnAgree = (Button) findViewById(R.id.register_agree);
        // The agreement box starts ticked, so submit is usable straight away.
        mBtnAgree.setBackgroundResource(R.drawable.fb_checkbox_focus);
        mBtnAgree.setTag(((Integer) TAG_FOCUS).toString());
        mBtnAgreement = (Button) findViewById(R.id.register_agreement);
        mBtnSubmit = (Button) findViewById(R.id.register_submit);

        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hiddenInput(v);
                finish();
            }
        });

        mEUserName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                Util.log(TAG, "onTextChanged--" + s + "start : " + start
                        + "before :" + before + "count : " + count);
                // The whole current text is checked, not just the changed span, so the type always
                // follows what is in the field. Setting the text from the phone back button fires
                // this too.
                if (mEUserName.getText().toString().contains("@")) {
                    mRegisterType = TYPE_EMAIL;
                    mVerifyCodeView.setVisibility(View.VISIBLE);
                    mVerifyCodeImageView.setVisibility(View.VISIBLE);
                    // This guard keeps the verification image from being refetched on every
                    // keystroke while the address is typed.
                    if (!mIsEmailAppear) {
                        mIsEmailAppear = true;
                        mFeedBox.getVerifyKey(mHandler, null);
                    }
                } else {
                    mRegisterType = TYPE_PHONE;
                    mIsEmailAppear = false;
                    mVerifyCodeView.setVisibility(View.GONE);
                    mVerifyCodeImageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mChangeOneView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFeedBox.getVerifyKey(mHandler, null);
            }
        });

        mBtnAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggling the box also toggles whether submit can be clicked. The toast runnable
                // reads the same tag before it restores submit.
                int tag = Integer.parseInt(((String) mBtnAgree.getTag()));

                if (tag == TAG_FOCUS) {
                    mBtnAgree
                            .setBackgroundResource(R.drawable.fb_checkbox_normal);
                    mBtnAgree.setTag(((Integer) TAG_NORMAL).toString());

                    mBtnSubmit.setClickable(false);
                    mBtnSubmit
                            .setBackgroundResource(R.drawable.fb_submit_disable);
                } else if (tag == TAG_NORMAL) {
                    mBtnAgree
                            .setBackgroundResource(R.drawable.fb_checkbox_focus);
                    mBtnAgree.setTag(((Integer) TAG_FOCUS).toString());

                    mBtnSubmit.setClickable(true);
                    mBtnSubmit
                            .setBackgroundResource(R.drawable.fb_submit_selector);
                }
            }
        });

        mBtnAgreement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onAgree();
            }
        });

        mBtnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hiddenInput(v);
                doRegister();
            }
        });
    }

    private void hiddenInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * A second start while the timer is running is ignored, as is a period below 500 ms. The first
     * tick is scheduled with no delay.
     */
    protected void startTimer(int period) {
        if (mTimer == null && period >= 500) {
            mTimer = new Timer();
            mTimer.schedule(new TaskInfoTask(), 0, period);
        }
    }

    protected void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The task runs on the Timer's background thread, so it only posts MSG_TIMER and leaves all
     * view work to mTimerHandler.
     */
    protected class TaskInfoTask extends TimerTask {

        @Override
        public void run() {

            Message msg = new Message();
            msg.what = MSG_TIMER;
            mTimerHandler.sendMessage(msg);
        }

    }

    private void onAgree() {

        DisclaimerActivity.startDisclaimerActivity(R.raw.user_protocol, "使用协议",
                RegisterActivity.this);
    }

    private void doRegister() {
        // Clearing this flag makes the next successful SMS reply build the phone layout again,
        // instead of only restarting the countdown.
        mIsPhoneDlgExist = false;
        String U_USERNAME = mEUserName.getText().toString().trim();
        String U_NICKNAME = mENickName.getText().toString().trim();
        String U_PASSWORD = mEPassword.getText().toString().trim();
        String U_PASSWORDCONFIRM = mEPasswordConfirm.getText().toString()
                .trim();

        if (U_USERNAME.equals("")) {
            showMyToast("请输入邮箱地址或手机号码！");
        } else if (U_NICKNAME.equals("")) {
            showMyToast("请输入昵称！");
        } else {
            try {
                // The nickname limit is counted in GBK bytes. ASCII takes 1 byte and Chinese
                // characters take 2, so "abcdefghij" (10) and five Chinese characters (10) pass,
                // while six Chinese characters (12) are rejected. If GBK is unavailable, the
                // length check is skipped.
                int len = U_NICKNAME.getBytes("GBK").length;
                Util.log(TAG, "len = " + len);
                if (len > 10) {
                    showMyToast("昵称长度不能超过10个英文字或5个汉字！");
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The trimmed password must be 6 to 16 characters and equal to the trimmed
            // confirmation. The first rule that fails shows its message, and nothing is sent.
            if (U_PASSWORD.equals("")) {
                showMyToast("请输入密码！");
            } else if (U_PASSWORD.length() < 6) {
                showMyToast("密码太短，至少需要6位！");
            } else if (U_PASSWORD.length() > 16) {
                showMyToast("密码太长，不能超过16位！");
            } else if (U_PASSWORDCONFIRM.equals("")) {
                showMyToast("请输入确认密码！");
            } else if (!U_PASSWORDCONFIRM.equals(U_PASSWORD)) {
                showMyToast("两次密码输入不一致，请重新输入！");
            } else {
                // Submit stays disabled while the requests are in flight. Failure branches in
                // mHandler, or the toast runnable, turn it back on.
                mBtnSubmit.setClickable(false);
                mBtnSubmit.setBackgroundResource(R.drawable.fb_submit_disable);
                mFeedBox.checkPassword(U_PASSWORD, mHandler, null);
            }
        }
    }

    /**
     * Every toast, including plain validation messages, blocks submit taps for 2.5 s. The runnable
     * then makes both submit buttons clickable again, the main one only while the agreement is
     * ticked.
     */
    private void showMyToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
        // Each call posts another runnable, so repeated toasts each schedule their own restore
        // 2500 ms later.
        mToastHanlder.postDelayed(mToastRunnable, 2500);
        mBtnSubmit.setClickable(false);
        if (mBtnPhoneSubmit != null) {
            mBtnPhoneSubmit.setClickable(false);
        }
    }

    private void onRegisterOk() {
        Util.log("RegisterActivity", "onRegisterOk");
        // The toast is shown just before finish, so it can still appear over the previous screen.
        showMyToast("注册成功！");

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putCharSequence(DATA_USERNAME, mEUserName.getText().toString()
                .trim());
        bundle.putCharSequence(DATA_USERPASSWORD, mEPassword.getText()
                .toString().trim());
        intent.putExtras(bundle);

        // The caller receives the username and password under DATA_USERNAME and DATA_USERPASSWORD
        // with RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();

    }

    private void onRefreshVerifyCode(byte[] data) {

        // The previous image is recycled before decoding, so only one verification bitmap is held
        // at a time.
        destroyBitmap();

        // decodeByteArray returns null for bytes it cannot decode. The image view is updated only
        // when decoding succeeds.
        mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (mBitmap != null) {
            mIVerifyCode.setImageBitmap(mBitmap);
        }
    }

    /**
     * The current form values are saved because setContentView below replaces the form. The back
     * button restores them into a freshly built form.
     */
    private void showPhoneVerifyView() {
        mTempUserName = mEUserName.getText().toString().trim();
        mTempNickName = mENickName.getText().toString().trim();
        mTempPassword = mEPassword.getText().toString().trim();
        mTempPasswordConfirm = mEPasswordConfirm.getText().toString().trim();

        View phoneViewView = getLayoutInflater().inflate(R.layout.register_phone,
                null);

        mEPhoneVerifyCode = (EditText) phoneViewView
                .findViewById(R.id.register_phone_verifycode);
        mBtnSendAgain = (Button) phoneViewView
                .findViewById(R.id.register_phone_sendagain);
        mTVTimer = (TextView) phoneViewView.findViewById(R.id.register_phone_timer);

        mEPhoneVerifyCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                hiddenInput(v);
                return false;
            }
        });
        mBtnSendAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.log("RegisterActivity", "btnSendAgain + onClick");
                mEPhoneVerifyCode.setText("");
                showProgressDialog("正在发送手机验证码，请稍后...");
                mFeedBox.sendSms(mEUserName.getText().toString().trim(),
                        mHandler, null);
                mBtnSendAgain.setClickable(false);
                mBtnSendAgain.setBackgroundResource(R.drawable.register_phone_sendagain_disable);
            }
        });

        // The countdown starts at once, and the resend button stays disabled until seconds reaches
        // 0 in mTimerHandler.
        startTimer(1000);
        mBtnSendAgain.setClickable(false);
        mBtnSendAgain.setBackgroundResource(R.drawable.register_phone_sendagain_disable);

        mBtnPhoneBack = (Button) phoneViewView.findViewById(R.id.register_phone_btnback);
        mBtnPhoneBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hiddenInput(v);
                stopTimer();
                seconds = 120;
                // initUI rebuilds the original form with new views and listeners and resets the
                // agreement box to ticked. Setting the username text then runs the text watcher
                // again, which picks the register type.
                initUI();
                mEUserName.setText(mTempUserName);
                mENickName.setText(mTempNickName);
                mEPassword.setText(mTempPassword);
                mEPasswordConfirm.setText(mTempPasswordConfirm);
            }
        });

        mBtnPhoneSubmit = (Button) phoneViewView
                .findViewById(R.id.register_phone_submit);
        mBtnPhoneSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String U_USERNAME = mEUserName.getText().toString().trim();
                String U_NICKNAME = mENickName.getText().toString().trim();
                String U_PASSWORD = mEPassword.getText().toString().trim();
                String U_VERIFYCODE = mEPhoneVerifyCode.getText().toString();
                if (U_VERIFYCODE.equals("")) {
                    showMyToast("请输入短信验证码！");
                } else {
                    hiddenInput(v);
                    showProgressDialog("正在注册，请稍后...");
                    // The username, nickname and password are read from the original form's
                    // EditText fields, which still hold the values typed before the layout swap.
                    mFeedBox.register(U_USERNAME, U_PASSWORD, U_NICKNAME,
                            U_VERIFYCODE, mHandler, null);
                }
            }
        });

        // Replacing the whole content view means the phone back button must rebuild the form
        // through initUI rather than just hiding this layout.
        setContentView(phoneViewView);

    }

    private void showProgressDialog(String message) {
        // Dismissing first means only one dialog is held in mProgressDialog, so a later dismiss
        // always closes the one on screen.
        dismissProgressDialog();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(message);
        // The dialog cannot be cancelled by the user. It closes only when a 902 or 903 reply calls
        // dismissProgressDialog, or when another dialog replaces it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void destroyBitmap() {

        // The field is cleared only after recycling. A bitmap that is already recycled is left in
        // place, and the next successful decode replaces it.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }

    }
}
