/*
 * Turns a file-detail JSON response into a FileDetail. parse checks the "rtn" code, fills theme
 * fields from data.theme, then fills file fields and comments from data.file. getResult and
 * getError then report what the last parse left behind. A response without a usable file object
 * still counts as success and yields a detail with only theme fields set. Any other JSON failure
 * sets the result to null and the error to 200000005, so callers should check getError before
 * using getResult.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.protocol.comment.Comment;
import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDetailParser extends JSONLoaderParser {
    private static final String TAG = "FileDetailParser";
    /**
     * Null until a successful parse, and set back to null when a parse throws; a non-zero "rtn"
     * leaves any earlier value in place.
     */
    private FileDetail mDetail;
    /**
     * Holds the server's "rtn" code, or 200000005 after a JSON failure; 0 means success.
     */
    private int mError;
    
    @Override
    public Object getResult() {
        return mDetail;
    }

    @Override
    public int getError() {
        return mError;
    }

    @Override
    public void parse(JSONObject jsonObj) {
        JSONObject jsonObjData;
        JSONObject jsonObjFile;
        JSONObject jsonObjTheme;
        JSONArray jsonArrayComment;
        try {
            mError = jsonObj.getInt("rtn");
            if(0 == mError) {   //成功
                jsonObjData = jsonObj.getJSONObject("data");
                jsonObjTheme = jsonObjData.getJSONObject("theme");
                
                // A missing "data" or "theme" throws before this point, so no detail object is
                // created in that case.
                mDetail = new FileDetail();
                mDetail.mAuth = jsonObjTheme.getInt("auth");
                mDetail.mViewStatus = jsonObjTheme.getInt("viewStatus");
                mDetail.mFollowingStatus = jsonObjTheme.getInt("followingStatus");
                mDetail.mQuestion = jsonObjTheme.getString("question");
                mDetail.mThemeNodeId = jsonObjTheme.getString("themeNodeId");
                
                try {
                    // Only this lookup has its own catch, and it ends the parse with mError still
                    // 0 and the file fields left at FileDetail's defaults; any later missing key
                    // still falls to the outer handler.
                    jsonObjFile = jsonObjData.getJSONObject("file");
                } catch (JSONException e1) {    //file元素不存在，也算成功
                    return;
                }
                
                mDetail.mNickname = jsonObjFile.getString("nickname");
                mDetail.mViewCount = jsonObjFile.getInt("viewCount");
                mDetail.mDownloadCount = jsonObjFile.getInt("downloadCount");
                mDetail.mStatus = jsonObjFile.getInt("status");
                mDetail.mThemeNodeName = jsonObjFile.getString("themeNodeName");
                mDetail.mName = jsonObjFile.getString("name");
                mDetail.mUserId = jsonObjFile.getString("userId");
                mDetail.mNodeId = jsonObjFile.getString("nodeId");
                mDetail.mSize = jsonObjFile.getLong("size");
                // The server value is multiplied by 1000 to get the milliseconds Date expects,
                // e.g. 1 becomes 1000 ms after the epoch.
                mDetail.mLastModified = new Date(1000L * jsonObjFile.getLong("lastModified"));
                mDetail.mDownloadURL = jsonObjFile.getString("url");
                mDetail.mThumbURL = jsonObjFile.getString("thumb");
                mDetail.mPath = jsonObjFile.getString("path");
                // Keeps only the parent folder with its trailing slash, so "/a/b/c.txt" becomes
                // "/a/b/"; a path with no '/' gives lastIndexOf -1 and so an empty string.
                mDetail.mPath = mDetail.mPath.substring(0, mDetail.mPath.lastIndexOf('/') + 1);
                mDetail.mDesc = jsonObjFile.getString("desc");
                mDetail.mOperator = jsonObjFile.getString("operator");
                mDetail.mOperatorUsername = jsonObjFile.getString("operatorUsername");
                mDetail.mOperatorNickname = jsonObjFile.getString("operatorNickname");
                mDetail.mIsOfficial = jsonObjFile.getInt("isOfficial");
                mDetail.mLikeCount = jsonObjFile.getInt("likeCount");
                mDetail.mSaveCount = jsonObjFile.getInt("saveCount");
                mDetail.mCommentCount = jsonObjFile.getInt("commentCount");
                mDetail.mLikeStatus = jsonObjFile.getInt("likeStatus");
                mDetail.mFromThemeUserId = jsonObjFile.getString("fromThemeUserId");
                mDetail.mFromThemeNodeId = jsonObjFile.getString("fromThemeNodeId");
                mDetail.mFromThemeNodeName = jsonObjFile.getString("fromThemeNodeName");
                
                // Must come after the two lines above, since it reads the from-theme user and node
                // ids they just stored.
                mDetail.mIsFromThemeDeleted = File.isFromThemeDeleted(mDetail.mFromThemeUserId, mDetail.mFromThemeNodeId);
                
                mDetail.mPageUrl = jsonObjFile.getString("pageUrl");
                mDetail.mFirstClassDomainName = Util.getFirstClassDomainName(mDetail.mPageUrl);
                mDetail.mFrom = jsonObjFile.getInt("from");
                mDetail.mGcid = jsonObjFile.getString("gcid");
                mDetail.mCid = jsonObjFile.getString("cid");
                
                // 解析commentList
                jsonArrayComment = jsonObjFile.getJSONArray("commentList");
                for (int i = 0; i < jsonArrayComment.length(); i++) {
                    JSONObject jsonCommentObj = jsonArrayComment.getJSONObject(i);
                    // Entries for which the factory returns null are skipped, so the stored list
                    // can be shorter than commentList.
                    Comment comment = Comment.createCommentFromJSONObject(jsonCommentObj);
                    if (comment != null) {
                        mDetail.mCommentList.add(comment);
                    }
                }
            }
        }
        catch (JSONException e) {
            Util.log(TAG, "JSONException");
            //JSONObject或JSONArray转换失败
            mError = 200000005;
            // Drops a detail that may already be partly filled, so a failed parse never hands out
            // half-read data.
            mDetail = null;
        }
    }
}
