/*
 * Sends one user feedback entry to the feedback server as a single GET request and reports the
 * outcome asynchronously. SendFeedBack builds the query string from the current user id, the app
 * version resource, and the URL-encoded title, content and link. It hands that URL to a JSONLoader
 * whose parser reads the rtn field from the reply. The DataLoader callback then forwards the
 * loader error and that rtn to the listener stored by SendFeedBack.
 */
package com.cyvolio.walkbox.protocol.feedback;

import com.cyvolio.walkbox.FeedBoxApplication;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.tools.JSONLoaderParser;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackProtocol extends Protocol {

    public interface SendFeedBackListener {

        public void onCompleted(int rno, int rtn, FeedBackProtocol obj);
    }

    /**
     * Overwritten by each SendFeedBack call, so a completion reports to whichever listener was set
     * most recently.
     */
    private SendFeedBackListener    mSendFeedBackListener;

    public FeedBackProtocol() {
    }

    public void SendFeedBack(String title, String content, String link,
            SendFeedBackListener listener) {
        mSendFeedBackListener = listener;
        // The user id is read from FeedBox.getUserInfo at call time, not stored.
        UserInfo user = FeedBox.getUserInfo();

        StringBuilder sb = new StringBuilder("http://api.example/");
        sb.append("feedback/add?userid=");
        sb.append(user.mUserID);
        sb.append("&subject=");
        sb.append("wpdc_android");
        sb.append("&f1=");
        String version = FeedBoxApplication.mApplication.getResources()
                .getString(R.string.version);
        sb.append(version);
        sb.append("&t1=");
        // A null title or link is appended as the literal text null. Content is encoded without a
        // null check, so it must not be null.
        sb.append(title == null ? null : URLEncoder.encode(title));
        sb.append("&t2=");
        sb.append(URLEncoder.encode(content));
        sb.append("&f3=");
        sb.append(link == null ? null : URLEncoder.encode(link));
        sb.append("&onlyjson=1");
        sb.append("&type=android");
        sb.append("&protocol=");

        JSONLoaderParser parser = new JSONLoaderParser() {
            // Starts at -1 and stays there if parse is never called; a reply without an integer
            // rtn sets it to 200000005.
            private int mError = -1;

            @Override
            public void parse(JSONObject obj) {
                try {
                    mError = obj.getInt("rtn");
                } catch (JSONException e) {
                    mError = 200000005;
                }

            }

            @Override
            public Object getResult() {
                return mError;
            }

            // Always reports 0 here, so parse outcomes reach the caller only through the result
            // value.
            @Override
            public int getError() {
                return 0;
            }
        };

        JSONLoader loader = new JSONLoader(parser);
        DataLoader.DataLoaderListener listener1 = new DataLoader.DataLoaderListener() {
            @Override
            public void loadCompleted(int error, Object data, DataLoader obj) {
                if (mSendFeedBackListener != null) {
                    // rno is the loader's error code; rtn is the server's, -1 when no reply was read.
                    mSendFeedBackListener.onCompleted(error, data == null ? -1 : (Integer) data, FeedBackProtocol.this);
                }
            }
        };

        loader.loadURLByGet(sb.toString(), null, listener1);
    }

}
