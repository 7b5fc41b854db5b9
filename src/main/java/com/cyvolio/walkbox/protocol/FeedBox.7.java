package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.cyvolio.walkbox.protocol.comment.CommentList;
import com.cyvolio.walkbox.protocol.comment.CommentProtocol;
import com.cyvolio.walkbox.protocol.file.AudioDetail;
import com.cyvolio.walkbox.protocol.file.FileProtocol;
import com.cyvolio.walkbox.protocol.follow.FolderAllList;
import com.cyvolio.walkbox.protocol.follow.FolderFollowerList;
import com.cyvolio.walkbox.protocol.follow.FollowProtocol;
import com.cyvolio.walkbox.protocol.follow.Page;
import com.cyvolio.walkbox.protocol.follow.UserFollowingList;
import com.cyvolio.walkbox.protocol.invite.InviteProtocol;
import java.util.Hashtable;
import java.util.List;

/**
 * Turns a request Message into a protocol call and posts the result back to the Handler stored for
 * that request. Each do method serves one request type and replies with its own fixed what code,
 * so a handler tells replies apart by msg.what.
 */
public class FeedBox {

    /**
     * Requests in flight, keyed by the request id that arrives as msg.arg1. An entry must be put
     * here before its do method runs. Only the completion callback removes it.
     */
    private Hashtable<Integer, ProtocolEntity> mBoxes;

    /**
     * A running request: its protocol, the handler to notify, the caller's
     * data and whether it was cancelled.
     */
    private class ProtocolEntity {
        /**
         * Each do method replaces this with the protocol it starts for the request.
         */
        public Protocol mProtocol;
        public Handler mListener;
        /**
         * Sent back with the reply under the bundle key "userData".
         */
        public String mUserData;
        /**
         * Starts false. The callbacks here read it only to decide whether to send a reply.
         */
        public boolean mCancel;

        public ProtocolEntity(Protocol protocol, Handler listener, String userData) {
            this.mProtocol = protocol;
            this.mListener = listener;
            this.mUserData = userData;
            this.mCancel = false;
        }
    }

    /**
     * Fetches audio detail for "userId" and "nodeId" and replies with what 314.
     */
    private void doGetAudioDetail(Message msg) {
        FileProtocol protocol = new FileProtocol();
        // The int id is boxed to an Integer and carried on the protocol, so the callback can find
        // its entry again. The callback casts it back to Integer, so it must stay an Integer.
        protocol.setUserData(msg.arg1);
        // The entry must already exist under this id. Hashtable.get returns null for an unknown
        // id, and the next line would then throw NullPointerException.
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getAudioDetail(b.getString("userId"), b.getString("nodeId"),
                new FileProtocol.GetAudioDetailListener() {

                    @Override
                    public void onCompleted(int error, AudioDetail rtn, FileProtocol protocol) {
                        // This runs before the cancel check, so a session error is reported even
                        // for a cancelled request or one with no listener.
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        // A cancelled or listener-less request gets no reply. It still falls
                        // through to the removal below, so its entry does not stay behind.
                        if (!entity.mCancel && entity.mListener != null) {
                            // Reply layout shared by every method here: what is this method's
                            // code, arg1 is the protocol error, arg2 is the request id, and obj is
                            // the result.
                            Message msg = entity.mListener.obtainMessage(
                                    314, error, id, rtn);
                            Bundle b = new Bundle();
                            // The handler gets back, under "userData", the same string that was
                            // stored with the request.
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        // Removed on every completion, whether cancelled or not. Until the
                        // protocol calls back, a cancelled request keeps its entry.
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Fetches a following list for "userId" at page "pageNo" and replies with what 500.
     */
    private void doGetUserFollowingList(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        // If "pageNo" is absent it reads as 0.
        protocol.getUserFollowingList(b.getString("userId"), b.getInt("pageNo"),
                new FollowProtocol.GetUserFollowingListListener() {

                    @Override
                    public void onCompleted(int error, UserFollowingList rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener
                                    .obtainMessage(
                                            500,
                                            error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Fetches a folder's follower list for "userId", "nodeId" and "pageNo", and replies with what
     * 501.
     */
    private void doGetFolderFollowerList(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getFolderFollowerList(b.getString("userId"), b.getString("nodeId"),
                b.getInt("pageNo"),
                new FollowProtocol.GetFolderFollowerListListener() {

                    @Override
                    public void onCompleted(int error, FolderFollowerList rtn,
                            FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener
                                    .obtainMessage(
                                            501,
                                            error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Adds a folder follower for "userId" and "nodeId", and replies with what 502 and an Integer
     * result.
     */
    private void doAddFolderFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.addFolderFollower(b.getString("userId"), b.getString("nodeId"),
                new FollowProtocol.AddFolderFollowerListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener
                                    .obtainMessage(
                                            502,
                                            error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Removes a folder follower for "userId" and "nodeId", and replies with what 503 and an
     * Integer result.
     */
    private void doRemoveFolderFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.removeFolderFollower(b.getString("userId"), b.getString("nodeId"),
                new FollowProtocol.RemoveFolderFollowerListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener
                                    .obtainMessage(
                                            503,
                                            error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Adds followers for several folders at once from two string lists, and replies with what 512.
     */
    private void doAddMultiFolderFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        // getStringArrayList returns null for an absent key, and that null is passed straight to
        // the protocol.
        protocol.addMutiFolderFollower(b.getStringArrayList("userIdList"),
                b.getStringArrayList("nodeIdList"),
                new FollowProtocol.AddMultiFolderFollowerListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    512, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Fetches a status for "userId" and "nodeId", and replies with what 504 carrying a MyStatus.
     */
    private void doGetMyStatus(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getMyStatus(b.getString("userId"), b.getString("nodeId"),
                new FollowProtocol.GetMyStatusListener() {

                    @Override
                    public void onCompleted(int error,
                            com.cyvolio.walkbox.protocol.follow.Return.MyStatus rtn,
                            FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    504, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Fetches a FolderAllList for "userId" and "nodeId", and replies with what 505.
     */
    private void doGetFolderAllList(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getFolderAllList(b.getString("userId"), b.getString("nodeId"),
                new FollowProtocol.GetFolderAllListListener() {

                    @Override
                    public void onCompleted(int error, FolderAllList rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    505, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Fetches a user's follower Page for "userId" and "pageNo", and replies with what 506.
     */
    private void doGetUserFollowerPage(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getUserFollowerPage(b.getString("userId"), b.getInt("pageNo"),
                new FollowProtocol.GetPageListener() {

                    @Override
                    public void onCompleted(int error, Page rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    506, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Fetches a user's following Page for "userId" and "pageNo", and replies with what 507. It
     * shares its listener type with 506 and 508, so only msg.what tells these replies apart.
     */
    private void doGetUserFollowingPage(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getUserFollowingPage(b.getString("userId"), b.getInt("pageNo"),
                new FollowProtocol.GetPageListener() {

                    @Override
                    public void onCompleted(int error, Page rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    507, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Fetches a folder's follower Page for "userId", "nodeId" and "pageNo", and replies with what
     * 508.
     */
    private void doGetFolderFollowerPage(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getFolderFollowerPage(b.getString("userId"), b.getString("nodeId"),
                b.getInt("pageNo"), new FollowProtocol.GetPageListener() {

                    @Override
                    public void onCompleted(int error, Page rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    508, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Adds a user follower for "userId" and replies with what 509.
     */
    private void doAddUserFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.addUserFollower(b.getString("userId"),
                new FollowProtocol.AddOrRemoveUserFollowerListener() {

                    @Override
                    public void onCompleted(int error, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // This reply carries no result: obj is null, so only arg1 (error) and
                            // arg2 (id) carry information.
                            Message msg = entity.mListener.obtainMessage(
                                    509, error, id, null);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Removes a user follower for "userId" and replies with what 510.
     */
    private void doRemoveUserFollower(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.removeUserFollower(b.getString("userId"),
                new FollowProtocol.AddOrRemoveUserFollowerListener() {

                    @Override
                    public void onCompleted(int error, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            // Like the add reply, this one has no result object, and obj is null.
                            Message msg = entity.mListener.obtainMessage(
                                    510, error, id, null);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Checks following for "userId" and replies with what 511 and an Integer result.
     */
    private void doCheckFollowing(Message msg) {
        FollowProtocol protocol = new FollowProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.checkFollowing(b.getString("userId"),
                new FollowProtocol.CheckFollowingListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, FollowProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    511, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });

    }

    /**
     * Fetches a CommentList for "userId", "nodeId" and "pageno", and replies with what 600.
     */
    private void doGetCommentList(Message msg) {
        CommentProtocol protocol = new CommentProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        // The page key here is "pageno", while the follow methods read "pageNo". getInt returns 0
        // when the key is absent.
        protocol.getList(b.getString("userId"), b.getString("nodeId"), b.getInt("pageno"),
                new CommentProtocol.GetCommentListListener() {

                    @Override
                    public void onCompleted(int error, CommentList rtn, CommentProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    600, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Fetches comment counts for "userId" and "nodeId", and replies with what 601. obj is a List
     * of Count.
     */
    private void doGetCommentCount(Message msg) {
        CommentProtocol protocol = new CommentProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        protocol.getCounts(b.getString("userId"), b.getString("nodeId"),
                new CommentProtocol.GetCountListListener() {

                    @Override
                    public void onCompleted(int error,
                            List<com.cyvolio.walkbox.protocol.comment.Return.Count> rtn,
                            CommentProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    601, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Adds a comment with the keys "comment", "userId", "nodeId" and "replyTo", and replies with
     * what 602.
     */
    private void doAddComment(Message msg) {
        CommentProtocol protocol = new CommentProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        // getString returns null for any absent key, including "replyTo", and that value is passed
        // to the protocol as it is.
        protocol.add(b.getString("comment"), b.getString("userId"), b.getString("nodeId"),
                b.getString("replyTo"), new CommentProtocol.AddListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, CommentProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    602, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }

    /**
     * Sends an email invite and replies with what 700 and an Integer result.
     */
    private void doInviteByEmail(Message msg) {
        InviteProtocol protocol = new InviteProtocol();
        protocol.setUserData(msg.arg1);
        ProtocolEntity entity = mBoxes.get(msg.arg1);
        entity.mProtocol = protocol;

        Bundle b = msg.getData();
        // "status" is read with getInt, so it is 0 when absent. "emails" is one string, passed
        // through as it is.
        protocol.inviteByEmail(b.getString("userId"), b.getString("nodeId"), b.getInt("status"),
                b.getString("nodeName"), b.getString("emails"), new InviteProtocol.InviteListener() {

                    @Override
                    public void onCompleted(int error, Integer rtn, InviteProtocol protocol) {
                        showSessionInvalidIfNecessary(error);
                        Integer id = (Integer) protocol.getUserData();
                        ProtocolEntity entity = mBoxes.get(id);
                        if (!entity.mCancel && entity.mListener != null) {
                            Message msg = entity.mListener.obtainMessage(
                                    700, error, id, rtn);
                            Bundle b = new Bundle();
                            b.putString("userData", entity.mUserData);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                        mBoxes.remove(id);
                    }
                });
    }
}
