/*
 * Collects feedback text and optional contact details and sends them through the shared FeedBox
 * instance. The result comes back as a message on mCallbackHandler. Submitting hides the keyboard
 * and replaces the form with a sending tip. A result of type 2100 with arg1 0 shows a success
 * toast and closes the activity. Any other arg1 shows a failure toast and restores the form so the
 * user can send again.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.utils.Util;

/***
 * 意见反馈 activity..
 * 
 * 
 */
public class FeedBackActivity extends Activity
{
    private static final String TAG = "FeedBackActivity";

    private EditText mFeedContent;
    private EditText mFeedContact;
    private ImageView mBack;
    private ImageView mSumbit;
    private FeedBox mFeedBox;

    private View mFeedContentLayout;
    private View mFeedContactLayout;
    private View mSendingView;

    public static void startActivity(Context ctx)
    {
        Intent intent;
        intent = new Intent();
        intent.setClass(ctx, FeedBackActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed_back_activity);

        final InputMethodManager inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        mFeedBox = FeedBox.getInstance();

        mBack = (ImageView) findViewById(R.id.feedback_main_back);
        mSumbit = (ImageView) findViewById(R.id.feeback_save_button);
        mFeedContent = (EditText) findViewById(R.id.feedback_content);
        mFeedContact = (EditText) findViewById(R.id.feedback_contact_content);
        mFeedContentLayout = findViewById(R.id.feedback_content_layout);
        mFeedContactLayout = findViewById(R.id.feedback_contact);
        mSendingView = findViewById(R.id.sending_tips);

        // Feedback text is watched by Util.TextLengthWatcher with a limit of 512.
        mFeedContent.addTextChangedListener(new Util.TextLengthWatcher(this,
                mFeedContent, 512));

        mBack.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Hides the soft keyboard before finishing, if the input service was available.
                if (inputMethodManager != null)
                {
                    inputMethodManager.hideSoftInputFromWindow(
                            mBack.getWindowToken(), 0);
                }
                FeedBackActivity.this.finish();
            }

        });

        mSumbit.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Only a completely empty field is rejected; text made only of spaces is still
                // sent.
                if (!mFeedContent.getText().toString().equals(""))
                {
                    Util.hiddenInput(FeedBackActivity.this, v);
                    mSendingView.setVisibility(View.VISIBLE);
                    mFeedContentLayout.setVisibility(View.GONE);
                    mFeedContactLayout.setVisibility(View.GONE);
                    // The first argument is an empty string and the last is null. The handler is
                    // passed so that the result is posted back to this activity.
                    mFeedBox.sendFeedBack("", mFeedContent.getText().toString(),
                            mFeedContact.getText().toString(),
                            mCallbackHandler, null);
                } else
                {
                    Toast.makeText(FeedBackActivity.this, "请输入反馈信息",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Created while the activity is constructed on the main thread, so result messages are handled
     * on the UI thread.
     */
    private Handler mCallbackHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only message 2100 is acted on; any other what value is ignored.
            switch (msg.what)
            {

                // 意见反馈发送结果回调
                case 2100:
                    // arg1 of 0 means success; any other value is treated as failure.
                    if (msg.arg1 == 0)
                    {
                        Util.log(TAG, "send feed back successfully");
                        Toast.makeText(FeedBackActivity.this, "意见反馈发送成功！",
                                Toast.LENGTH_SHORT).show();
                        FeedBackActivity.this.finish();
                    } else
                    {
                        Toast.makeText(FeedBackActivity.this,
                                "意见反馈发送失败，请重新发送。", Toast.LENGTH_SHORT).show();
                        // Restores the form with the typed text still in place so the user can
                        // retry.
                        mSendingView.setVisibility(View.GONE);
                        mFeedContentLayout.setVisibility(View.VISIBLE);
                        mFeedContactLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

    };

}
