/*
 * Holds one style box summary parsed from a JSON object, and turns it into a Folder.
 * createFolderStyleBoxFromJSONObject fills the public fields and treats lastModified as the only
 * optional key; any other missing key gives null, which the parsers in this package drop.
 * createFolderFromFolderStyleBox copies the fields the two types share into a new Folder. The
 * constants name status, view, auth and audit codes, though no code in this file compares against
 * them.
 */
package com.cyvolio.walkbox.protocol.folderstylebox;

import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderStyleBox {
    
    public static final int FOLDER_STATUS_NONE       = 0;
    public static final int FOLDER_STATUS_SELF       = 1;
    public static final int FOLDER_STATUS_FOLLOW     = 11;
    public static final int FOLDER_STATUS_VIEW       = 21;
    public static final int FOLDER_STATUS_EDIT       = 22;    
    public static final int FOLDER_STATUS_KILL       = 99;
    
    public static final int FOLDER_VIEW_STATUS_PUBLIC         = 1;
    public static final int FOLDER_VIEW_STATUS_PRIVATE        = 2;
    public static final int FOLDER_VIEW_STATUS_APPLY_MANUAL   = 3;
    public static final int FOLDER_VIEW_STATUS_APPLY_QUESTION = 4;
    public static final int FOLDER_VIEW_STATUS_APPLY_AUTO     = 5;
    public static final int FOLDER_VIEW_STATUS_SUPER          = 100;
    
    /**
     * mAuth stores the raw int from the reply; nothing here checks it against these three values.
     */
    public static final int AUTH_FORBID  = 0;
    public static final int AUTH_PERMIT  = 1;
    public static final int AUTH_PROCEED = 2;
    
    public static final int AUDIT_TOBECHECKED   = 0;
    public static final int AUDIT_CHECKED_PASS  = 1;
    public static final int AUDIT_CHECKED_UNPASS= 2;

    private static final String TAG = "FolderStyleBox";
    
    
    public FolderStyleBox() {
        super();
        // mThumbs starts empty so the factory can add to it directly, and a box with an empty
        // thumbs array still has a non-null list.
        mThumbs = new ArrayList<String>();
    }
    
    public static FolderStyleBox createFolderStyleBoxFromJSONObject(JSONObject jsonObj) {
        
        FolderStyleBox folderStyleBox = null;
        try {
            folderStyleBox = new FolderStyleBox();
            folderStyleBox.mAuth        = jsonObj.getInt("auth");
            folderStyleBox.mUserId      = jsonObj.getString("ownerUserId");
            folderStyleBox.mNodeId      = jsonObj.getString("nodeId");
            folderStyleBox.mNodeName    = jsonObj.getString("nodeName");
            folderStyleBox.mSize        = jsonObj.getLong("size");
            folderStyleBox.mSubFileNum  = jsonObj.getInt("subFileNum");
            // This nested try makes lastModified optional: if it is absent, the box gets an empty
            // string instead of being rejected.
            try {
                folderStyleBox.mLastModified=jsonObj.getString("lastModified");
            } catch (JSONException e) {
                Util.log(TAG, "no value for lastModified!");
                folderStyleBox.mLastModified = "";
            }
            folderStyleBox.mDirStatus   = jsonObj.getInt("dirStatus");
            folderStyleBox.mViewerFollowStatus   = jsonObj.getInt("viewerFollowStatus");
            folderStyleBox.mQuestion    = jsonObj.getString("question");
            folderStyleBox.mLevel       = jsonObj.getInt("level");
            folderStyleBox.mAudit       = jsonObj.getInt("audit");
            // "thumbs" must be an array of objects that each have "icon". One bad element throws
            // and nulls the whole box, not just that thumbnail.
            JSONArray thumbArray        = jsonObj.getJSONArray("thumbs");
            for (int i = 0; i < thumbArray.length(); i++) {
                JSONObject node = thumbArray.getJSONObject(i);
                String thumbUrl = node.getString("icon");
                if (null != thumbUrl) {
                    folderStyleBox.mThumbs.add(thumbUrl);
                }
            }
            
        } catch (JSONException e) {
            Util.log(TAG, "JSONException");
            // A null return marks a rejected node, and callers must check for it.
            folderStyleBox = null;
        }
        
        return folderStyleBox;
    }
    
    /**
     * Expects a non-null box. Auth, question, audit, level and thumbs are not carried over, and
     * the node name also fills mNodeNickName.
     */
    public static Folder createFolderFromFolderStyleBox(FolderStyleBox folderStyleBox) {
        Folder folder = new Folder();
        folder.mUserId=folderStyleBox.mUserId;
        folder.mNodeId=folderStyleBox.mNodeId;
        folder.mNodeName=folderStyleBox.mNodeName;
        folder.mNodeNickName=folderStyleBox.mNodeName;
        // The raw long byte count is passed through Util.byteConvert before it goes into the
        // Folder.
        folder.mSize = Util.byteConvert(folderStyleBox.mSize);
        folder.mSubFileNum=folderStyleBox.mSubFileNum;
        folder.mLastModified=folderStyleBox.mLastModified;
        folder.mDirStatus=folderStyleBox.mDirStatus;
        folder.mViewerFollowStatus=folderStyleBox.mViewerFollowStatus;
        folder.mFollowerCount=-1;                    // -1 marks the follower count as unknown
        return folder;
    }
    
    
    public int          mAuth;
    public String       mUserId;
    public String       mNodeId;
    public String       mNodeName;
    public String       mQuestion;
    public int          mAudit;
    public long         mSize;
    public int          mSubFileNum;
    public String       mLastModified;
    public int          mDirStatus;
    
    public int          mViewerFollowStatus;

    public List<String> mThumbs;
    public int          mLevel;
    
}
