/*
 * Turns server JSON replies for folder operations into plain data objects. Each parser reads the
 * "rtn" status into mError, and reads "data" into the result returned by getResult only when that
 * status is 0, or 107, 108 or 109 for ApplyReturnParser. Any JSONException sets the error to
 * 200000005 and clears the result. The list parsers build entries through static factories that
 * return null for a bad entry and skip those nulls, so one malformed item does not fail the whole
 * reply. PropList and CommitList wrap mutable lists that can take in another list's entries.
 */
package com.cyvolio.walkbox.protocol.folder;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Return {

    
    /**
     * The fields keep the outcome of the last parse; when "rtn" is nonzero and nothing throws,
     * mPropList is left as it was, so getResult returns whatever an earlier parse stored, or null
     * for a fresh parser.
     */
    public static class PropListParser extends JSONLoaderParser {

        private static final String TAG = "PropListParser";
        private PropList mPropList;
        private int      mError;
        
        public PropListParser() {
            super();
            Util.log(TAG, "New a PropListParser Object");
        }

        @Override
        public Object getResult() {
            return mPropList;
        }

        @Override
        public int getError() {
            return mError;
        }

        @Override
        public void parse(JSONObject obj) {
            try {
                // A missing or non-integer "rtn" throws here, and the catch reports the fixed JSON
                // error code instead of a server status.
                mError = obj.getInt("rtn");
                if (0 == mError) {
                    JSONArray nodes = obj.getJSONArray("data");
                    JSONObject node = null;
                    // The list exists before the loop, so a status 0 reply with an empty array
                    // gives an empty PropList rather than null. An element that is not an object
                    // throws and drops the whole result.
                    mPropList = new PropList();
                    Prop prop = null;
                    for (int i = 0; i < nodes.length(); i++) {
                        node = nodes.getJSONObject(i);
                        prop = Prop.createPropFromJSONObject(node);
                        // The factory returns null when any required key is missing or mistyped,
                        // so the list can be shorter than the array.
                        if (null != prop) {
                            mPropList.mList.add(prop);
                        }
                    }
                }
            } catch (JSONException e) {
                Util.log(TAG, "JSONException");
                mError = 200000005;
                mPropList = null;
            }
        }

    }
    
    /**
     * One property record; all fields are public and are filled only by createPropFromJSONObject.
     */
    public static class Prop {
        
        private static final String TAG = "Prop";
        
        public String mUserId;
        public String mNodeId;
        public String mPath;
        public int    mStatus;
        public String mTags;
        public String mDesc;
        public String mNodeName;
        public String mQuestion;
        public String mAnswer;
        public int    mCategory;
        public int    mLevel;
        public int    mAudit;
        
        /**
         * Every key is required: one missing key or non-numeric int value makes the whole entry
         * null rather than a partly filled Prop.
         */
        public static Prop createPropFromJSONObject(JSONObject obj) {
            Prop prop = null;
            try {
                prop = new Prop();
                prop.mUserId = obj.getString("userId");
                prop.mNodeId = obj.getString("nodeId");
                prop.mPath = obj.getString("path");
                // Keeps the path up to and including its last slash, so "/a/b/c.txt" becomes
                // "/a/b/". A path with no slash becomes empty, because lastIndexOf gives -1 and
                // substring(0, 0) is empty.
                prop.mPath = prop.mPath.substring(0, prop.mPath.lastIndexOf('/') + 1);
                prop.mStatus = obj.getInt("status");
                prop.mTags = obj.getString("tags");
                prop.mDesc = obj.getString("desc");
                prop.mNodeName = obj.getString("nodeName");
                prop.mQuestion = obj.getString("question");
                prop.mAnswer = obj.getString("answer");
                prop.mCategory = obj.getInt("category");
                prop.mLevel = obj.getInt("level");
                prop.mAudit = obj.getInt("audit");
            } catch (JSONException e) {
                Util.log(TAG, "JSONException");
                prop = null;
            }
            return prop;
        }
    }
    
    /**
     * Accumulates Prop entries in the public, mutable mList, which the constructor always sets.
     */
    public static class PropList {
        
        private static final String TAG = "PropList";
        public List<Prop> mList;
        
        public PropList() {
            super();
            Util.log(TAG, "New a PropList Object");
            mList = new ArrayList<Prop>();
        }
        
        /**
         * Appends the other list's entries after this one's, in their order; the Prop references
         * are shared, not copied, and the argument must be non-null.
         */
        public void addPropList(PropList propList) {
            mList.addAll(propList.mList);
        }
    }
    
    public static class MkDirParser extends JSONLoaderParser {

        private static final String TAG = "MkDirParser";
        private MkDir mRtn;
        private int   mError;
        
        public MkDirParser() {
            super();
            Util.log(TAG, "New a MkDirParser Object");
        }
        
        @Override
        public Object getResult() {
            return mRtn;
        }

        @Override
        public int getError() {
            return mError;
        }

        /**
         * Same state rule as the other parsers: a nonzero "rtn" leaves mRtn as it was.
         */
        @Override
        public void parse(JSONObject obj) {
            try {
                mError = obj.getInt("rtn");
                if (0 == mError) {
                    // "data" is a single object here, not an array, and its three keys are all
                    // required; any one missing throws and discards mRtn.
                    JSONObject node = obj.getJSONObject("data");
                    mRtn = new MkDir();
                    // "_result_code" inside data is kept apart from the outer "rtn", which has
                    // already been stored in mError.
                    mRtn.mResultCode = node.getInt("_result_code");
                    mRtn.mNodeId = node.getString("nodeId");
                    mRtn.mUserId = node.getString("userId");
                }
            } catch (JSONException e) {
                Util.log(TAG, "JSONException");
                mError = 200000005;
                mRtn = null;
            }
        }

    }
    
    public static class MkDir {
        
        private static final String TAG = "MkDir";
        public int    mResultCode;
        public String mNodeId;
        public String mUserId;
        
        public MkDir() {
            super();
            Util.log(TAG, "New a MkDir Object");
        }
    }
    
    /**
     * Its result is an Integer auth value, read only when "rtn" is 107, 108 or 109. For any other
     * status, 0 included, mAuth is not touched.
     */
    public static class ApplyReturnParser extends JSONLoaderParser {

        private static final String TAG = "ApplyReturnParser";
        private Integer mAuth;
        private int     mError;
        
        @Override
        public Object getResult() {
            return mAuth;
        }

        @Override
        public int getError() {
            return mError;
        }

        @Override
        public void parse(JSONObject obj) {
            try {
                mError = obj.getInt("rtn");
                if ((107 == mError) || (108 == mError) || (109 == mError)) {
                    // mAuth is an Integer, so getResult can return null when no auth was read or
                    // the parse failed.
                    mAuth = obj.getJSONObject("data").getInt("auth");
                }
            } catch (JSONException e) {
                Util.log(TAG, "JSONException");
                mError = 200000005;
                mAuth = null;
            }
        }
    }
    
    public static class CommitListParser extends JSONLoaderParser {

        private static final String TAG = "CommitListParser";
        private CommitList mCommitList;
        private int        mError;
        
        public CommitListParser() {
            Util.log(TAG, "New a CommitListParser Object");
        }
        
        @Override
        public Object getResult() {
            return mCommitList;
        }

        @Override
        public int getError() {
            return mError;
        }

        @Override
        public void parse(JSONObject obj) {            
            try {
                mError = obj.getInt("rtn");
                if (0 == mError) {
                    // Same flow as PropListParser: the list is built before the loop, so an empty
                    // array still gives an empty CommitList.
                    JSONArray nodes = obj.getJSONArray("data");
                    JSONObject node = null;
                    mCommitList = new CommitList();
                    Commit commit = null;
                    for (int i = 0; i < nodes.length(); i++) {
                        node = nodes.getJSONObject(i);
                        commit = Commit.createCommitFromJSONObject(node);
                        // Entries the factory rejects are skipped, so the list can be shorter than
                        // the "data" array.
                        if (null != commit) {
                            mCommitList.mList.add(commit);
                        }
                    }
                }
            } catch (JSONException e) {
                Util.log(TAG, "JSONException");
                mError = 200000005;
                mCommitList = null;
            }
        }

    }
    
    /**
     * Accumulates Commit entries in a public list that is always created.
     */
    public static class CommitList {
        
        private static final String TAG = "CommitList";
        public List<Commit> mList;
        
        public CommitList() {
            super();
            Util.log(TAG, "New a CommitList Object");
            mList = new ArrayList<Commit>();
        }
        
        /**
         * Adds the other list's entries after the existing ones; the Commit objects are shared
         * between both lists.
         */
        public void addCommitList(CommitList commitList) {
            mList.addAll(commitList.mList);
        }
    }
    
    public static class Commit {
        
        private static final String TAG = "Commit";
        public String mPath;
        public int    mStatus;
        public int    mNeedUpload;
        public String mNodeId;
        public String mTransactionId;
        public String mUploadUrl;

        public Commit() {
            Util.log(TAG, "New a Commit Object");
        }
        
        /**
         * All six underscore-prefixed keys are required; one missing key makes this null, and
         * CommitListParser then skips the entry.
         */
        public static Commit createCommitFromJSONObject(JSONObject obj) {
            Commit commit = null;
            try {
                commit = new Commit();
                commit.mPath = obj.getString("_path");
                commit.mStatus = obj.getInt("_status");
                commit.mNeedUpload = obj.getInt("_need_upload");
                commit.mNodeId = obj.getString("_nodeid");
                commit.mTransactionId = obj.getString("_transaction_id");
                commit.mUploadUrl = obj.getString("_upload_url");
            } catch (JSONException e) {
                Util.log(TAG, "JSONException");
                commit = null;
            }
            return commit;
        }
    }


}
