package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.cyvolio.walkbox.protocol.adapt.AdaptProtocol;
import com.cyvolio.walkbox.protocol.adapt.AdaptSoftwareInfo;
import com.cyvolio.walkbox.protocol.adapt.SoftwareDetail;
import com.cyvolio.walkbox.protocol.adapt.SoftwareInfo;
import com.cyvolio.walkbox.protocol.newbietask.NewbieTaskProtocol;
import com.cyvolio.walkbox.protocol.newbietask.TaskCompletedInfo;
import com.cyvolio.walkbox.protocol.newbietask.TaskStatus;
import com.cyvolio.walkbox.protocol.realname.RealNameProtocol;
import com.cyvolio.walkbox.protocol.register.RealNameInfo;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.stat.StatProtocol;
import com.cyvolio.walkbox.protocol.visit.VisitProtocol;
import java.util.Hashtable;

/**
 * Front end that turns each request into a message on mMessageQueue and routes the outcome back to
 * the caller's Handler. Every request method returns a task id that keys a pending ProtocolEntity
 * in mBoxes, or -1 when there is no queue. In the replies posted by the workers below, what equals
 * the request code, arg1 is the error code, arg2 is the task id and obj is the result. The
 * caller's string comes back under "userData".
 */
public class FeedBox {

    private Handler mMessageQueue;
    /**
     * Pending requests, keyed by task id. Entries are added on the caller's thread and removed in
     * protocol callbacks. Hashtable synchronises each single call, but not a get followed by a
     * remove.
     */
    private Hashtable<Integer, ProtocolEntity> mBoxes;

    /**
     * Per-request state. mProtocol starts as null and is filled in by the worker once the protocol
     * object exists. mListener may be null, in which case the result is dropped.
     */
    private class ProtocolEntity {
        public Protocol mProtocol;
        public Handler mListener;
        public String mUserData;
        /**
         * This flag is read only when the reply is about to be posted. Setting it does not stop
         * the protocol call, and the entry is still removed afterwards.
         */
        public boolean mCancel;

        public ProtocolEntity(Protocol prot, Handler listener, String str) {
            mProtocol = prot;
            mListener = listener;
            mUserData = str;
            mCancel = false;
        }
    }

    public int getBest(String themeCode, int pageNo, Handler listener, String userData) {
        // A -1 return means nothing was registered or sent, and no reply will follow.
        if (mMessageQueue == null) {
            return -1;
        }

        // The what code selects the worker in killMessage. It must match a case there, or the
        // message is ignored and the entry stays in mBoxes.
        Message msg = mMessageQueue.obtainMessage(1304);
        // The task id travels in arg1; the worker reads it back from there to find the entry.
        msg.arg1 = getTaskID();
        // Register before sendToTarget. The worker looks this entry up by id and dereferences it
        // without a null check, so the entry must exist before the message is handled. A repeated
        // id would overwrite an entry that is still pending.
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        // The worker reads the Bundle keys back by name. Renaming a key here alone makes the
        // worker's getString return null.
        Bundle b = new Bundle();
        b.putString("themeCode", themeCode);
        b.putInt("pageNo", pageNo);
        msg.setData(b);
        msg.sendToTarget();
        // The caller uses this id to match the reply, whose arg2 carries the same value.
        return msg.arg1;
    }

    /**
     * Same pattern as getBest, with code 1305 and no Bundle.
     */
    public int getCategorys(Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1305);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getSingleCategoryPopular(String code,int pageNo, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1307);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("code",code);
        b.putInt("pageNo", pageNo);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getNoviceGuideMenu(Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1308);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getUserStyleBox(String userId, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1400);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    /**
     * pageNo and pageSize are passed through as given, with no range checks.
     */
    public int getRecommendStyleBox(String userId, int pageNo, int pageSize, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1401);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putInt("pageNo", pageNo);
        b.putInt("pageSize", pageSize);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getFollowingStyleBox(String userId, int pageNo, int pageSize, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1402);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putInt("pageNo", pageNo);
        b.putInt("pageSize", pageSize);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getIntroduceStyleBox(String themeCode, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1403);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("themeCode", themeCode);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getFileUserPage(String userId, String nodeId, int type, int pageNo, int pageSize, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1502);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        b.putInt("type", type);
        b.putInt("pageNo", pageNo);
        b.putInt("pageSize", pageSize);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getBrowsingPage(String userId, String nodeId, int pageNo, int pageSize, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1503);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        b.putInt("pageNo", pageNo);
        b.putInt("pageSize", pageSize);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int getVisitCounts(String userId, String nodeId, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1504);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    /**
     * This runs synchronously on the caller's thread, without the queue, a task id or a listener.
     * It works even when mMessageQueue is null. The download goes to two separate protocols, and
     * nothing here reports whether either call succeeded.
     */
    public void reportDownload(String userId, String nodeId) {
       VisitProtocol vpt = new VisitProtocol();
       vpt.reportDownload(userId, nodeId);

       ReportProtocol.reportFileDownload(userId, nodeId);
    }

    public int addLike(String userId, String nodeId, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1505);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    public int delLike(String userId, String nodeId, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1506);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("userId", userId);
        b.putString("nodeId", nodeId);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }

    /**
     * Static and independent of any FeedBox instance or queue; no result reaches the caller.
     */
    public static void report(String ver, String os, String sc, String pid) {
        StatProtocol spt = new StatProtocol();
        spt.report(ver, os, sc, pid);
    }

    public int getAdapter(String fileName, Handler listener, String userData) {
        if (mMessageQueue == null) {
            return -1;
        }

        Message msg = mMessageQueue.obtainMessage(1600);
        msg.arg1 = getTaskID();
        mBoxes.put(Integer.valueOf(msg.arg1), new ProtocolEntity(null, listener,
                userData));
        Bundle b = new Bundle();
        b.putString("fileName", fileName);
        msg.setData(b);
        msg.sendToTarget();
        return msg.arg1;
    }


    // Dispatches a queued request to its worker by message code.
    private void killMessage(Message msg) {
        // A code with no case is dropped silently, and its mBoxes entry is never removed. Case
        // order does not matter here; 1403, 1307 and 1308 sit after 1600.
        switch (msg.what) {
        // user relative
        case 0:
            doGetUserIcon(msg);
            break;
        case 1:
            doGetUserStorage(msg);
            break;
        case 2:
            doGetUserProp(msg);
            break;
        case 3:
            doGetUserProps(msg);
            break;
        case 4:
            doModifyUsername(msg);
            break;
        case 5:
            doGetUserBasicInfo(msg);
            break;
        case 6:
            doGetSimilarUser(msg);
            break;
        case 7:
            doCheckUpgrade(msg);
            break;
        // feed relative
        case 100:
            doGetUserFeed(msg);
            break;
        case 101:
            doGetFeedList(msg);
            break;
        case 102:
            doGetUserFeedEx(msg);
            break;
        // folder relative
        case 200:
            doGetFolderList(msg);
            break;
        case 202:
            doGetFolder(msg);
            break;
        case 203:
            doMakeFolder(msg);
            break;
        case 204:
            doRemovFolder(msg);
            break;
        case 205:
            doRenameFolder(msg);
            break;
        case 206:
            doGetProp(msg);
            break;
        case 207:
            doEditProp(msg);
            break;
        case 208:
            doChangeCollaboratorStatus(msg);
            break;
        case 209:
            doApply(msg);
            break;
        case 210:
            doAgree(msg);
            break;
        // file relative
        case 300:
            doGetFileList(msg);
            break;
        case 301:
            doGetFileListByNode(msg);
            break;
        case 302:
            doGetFileThumb(msg);
            break;
        case 303:
            doAddFile(msg);
            break;
        case 304:
            doRemoveFile(msg);
            break;
        case 305:
            doRenameFile(msg);
            break;
        case 306:
            doSaveFile(msg);
            break;
        case 307:
            doSaveFileByNode(msg);
            break;
        case 308:
            doGetNodeAndStatus(msg);
            break;
        case 309:
            doGetPreviewInfo(msg);
            break;
        case 310:
            doGetCounts(msg);
            break;
        case 311:
            doGetNodeAndStatusEx(msg);
            break;
        case 312:
            doEditFileProp(msg);
            break;
        case 313:
            doGetFileDetail(msg);
            break;
        case 314:
            doGetFileContent(msg);
            break;
        case 315:
            doGetAudioDetail(msg);
            break;
        // follow relative
        case 500:
            doGetUserFollowingList(msg);
            break;
        case 501:
            doGetFolderFollowerList(msg);
            break;
        case 502:
            doAddFolderFollower(msg);
            break;
        case 503:
            doRemoveFolderFollower(msg);
            break;
        case 504:
            doGetMyStatus(msg);
            break;
        case 505:
            doGetFolderAllList(msg);
            break;
        case 506:
            doGetUserFollowerPage(msg);
            break;
        case 507:
            doGetUserFollowingPage(msg);
            break;
        case 508:
            doGetFolderFollowerPage(msg);
            break;
        case 509:
            doAddUserFollower(msg);
            break;
        case 510:
            doRemoveUserFollower(msg);
            break;
        case 511:
            doCheckFollowing(msg);
            break;
        case 512:
            doAddMultiFolderFollower(msg);
            break;
        // comment relative
        case 600:
            doGetCommentList(msg);
            break;
        case 601:
            doGetCommentCount(msg);
            break;
        case 602:
            doAddComment(msg);
            break;
        // invite relative
        case 700:
            doInviteByEmail(msg);
            break;
        // share relative
        case 800:
            doShareByEmail(msg);
            break;
        // register relative
        case 900:
            doCheckBind(msg);
            break;
        case 901:
            doCheckPassword(msg);
            break;
        case 902:
            doSendSms(msg);
            break;
        case 903:
            doRegister(msg);
            break;
        case 904:
            doGetVerifyCode(msg);
            break;
        // search relative
        case 1000:
            doSearch(msg);
            break;
        case 1001:
            doSearchForStyleBox(msg);
            break;
        // message relative
        case 1100:
            doGetMessageList(msg);
            break;
        case 1101:
            doDeleteMessage(msg);
            break;
        case 1102:
            doGetLatestMessage(msg);
            break;
        case 1103:
            doGetMessageCount(msg);
            break;
        // play relative
        case 1200:
            doPlayVod(msg);
            break;
        case 1201:
            doPlayMusic(msg);
            break;
        // feed box relative
        case 1300:
            doGetPopular(msg);
            break;
        case 1301:
            doGetNewsFeed(msg);
            break;
        case 1302:
            doGetLike(msg);
            break;
        case 1303:
            doGetMenu(msg);
            break;
        case 1304:
            doGetBest(msg);
            break;
        case 1305:
            doGetCategorys(msg);
            break;
        case 1306:
            doGetPopularMenu(msg);
            break;
        case 1400:
            doGetUserStyleBox(msg);
            break;
        case 1401:
            doGetRecommendStyleBox(msg);
            break;
        case 1402:
            doGetFollowingStyleBox(msg);
            break;
        case 1500:
            doAddLikeOrSave(msg);
            break;
        case 1501:
            doDelLikeOrSave(msg);
            break;
        case 1502:
            doGetFileUserPage(msg);
            break;
        case 1503:
            doGetBrowsingPage(msg);
            break;
        case 1504:
            doGetVisitCounts(msg);
            break;
        case 1505:
            doAddLike(msg);
            break;
        case 1506:
            doDelLike(msg);
            break;
        case 1600:
            doGetAdapter(msg);
            break;
        case 1403:
            doGetIndroduceStyleBox(msg);
            break;
        case 1307:
            doGetSingleCategoryPopular(msg);
            break;
        case 1308:
            doGetNoviceGuideMenu(msg);
            break;
        //realname relative
        case 1700:
            doGetRealNameInfoByGcid(msg);
            break;
        case 1800:
            doGetAvailableSoftware(msg);
            break;
        case 1801:
            doGetMoreProperSoftware(msg);
            break;
        case 1802:
            doGetSoftwareDetail(msg);
            break;
        case 1900:
            doQueryNewbieTaskStatus(msg);
            break;
        case 1901:
            doCompleteNewbieTask(msg);
            break;
        }
    }

    /**
     * Worker for code 1900. Every worker below has the same shape. It creates the protocol, tags
     * it with the task id and stores it in the pending entry. It then starts the call with a
     * callback that posts the reply and clears the entry.
     */
    private void doQueryNewbieTaskStatus(Message msg) {
        NewbieTaskProtocol protocol = new NewbieTaskProtocol();
        // The callback receives the protocol, not the original message. The task id has to travel
        // on the protocol so the entry can be found again.
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        // Stored so the pending entry holds the running protocol alongside its listener.
        pe.mProtocol = protocol;
        // The "userId" key must match what the sender put in the Bundle; a missing key yields null
        // here.
        protocol.queryNewbieTaskStatus(msg.getData().getString("userId"), null, new NewbieTaskProtocol.QueryTaskStatusListener() {

            @Override
            public void onCompleted(int errorCode,TaskStatus taskStatus,
                    NewbieTaskProtocol protocol) {
                // This runs before the cancel check, so session handling happens even for
                // cancelled or listener-less requests.
                showSessionInvalidIfNecessary(errorCode);
                // This uses the callback's protocol parameter, which shadows the outer variable;
                // both carry the same id.
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                // A cancelled request, or one without a listener, gets no reply. It still falls
                // through to the removal below.
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    // The reply reuses request code 1900 as its what. arg1 is the error code, arg2
                    // is the task id and obj is the status as received.
                    Message m = pe.mListener.obtainMessage(1900,
                            errorCode, id.intValue(), taskStatus);

                    // The caller's string comes back unchanged under "userData"; it is null if the
                    // caller passed null.
                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                // The entry is removed on every completion, whether or not a reply was posted.
                // Each task id therefore gets at most one reply.
                mBoxes.remove(id);
            }
        });
    }

    /**
     * Worker for code 1901, with the same shape as doQueryNewbieTaskStatus; its reply obj is a
     * TaskCompletedInfo.
     */
    private void doCompleteNewbieTask(Message msg) {
        NewbieTaskProtocol protocol = new NewbieTaskProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.completeNewbieTask(msg.getData().getString("userId"), null, new NewbieTaskProtocol.CompeleteTaskListener() {

            @Override
            public void onCompleted(int errorCode, TaskCompletedInfo info,
                    NewbieTaskProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    Message m = pe.mListener.obtainMessage(1901,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                mBoxes.remove(id);
            }
        });
    }

    /**
     * Worker for code 1800; it reads "fileName", the same key getAdapter sets, though getAdapter
     * sends code 1600.
     */
    private void doGetAvailableSoftware(Message msg) {
        AdaptProtocol protocol = new AdaptProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.getAvailableSoftware(msg.getData().getString("fileName"), new AdaptProtocol.GetAvailableSoftwareListener() {

            @Override
            public void onCompleted(int errorCode, SoftwareInfo info,
                    AdaptProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    Message m = pe.mListener.obtainMessage(1800,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                mBoxes.remove(id);
            }
        });
    }

    /**
     * Worker for code 1801; it reads the "fileGcid" key and replies with an AdaptSoftwareInfo.
     */
    private void doGetMoreProperSoftware(Message msg) {
        AdaptProtocol protocol = new AdaptProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.getMoreProperSoftware(msg.getData().getString("fileGcid"), new AdaptProtocol.GetMoreProperSoftwareListener() {

            @Override
            public void onCompleted(int errorCode, AdaptSoftwareInfo info,
                    AdaptProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    Message m = pe.mListener.obtainMessage(1801,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                mBoxes.remove(id);
            }
        });
    }

    /**
     * Worker for code 1802; it reads the "resourceId" key and replies with a SoftwareDetail.
     */
    private void doGetSoftwareDetail(Message msg) {
        AdaptProtocol protocol = new AdaptProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.getSoftwareDetail(msg.getData().getString("resourceId"), new AdaptProtocol.GetSoftwareDetailListener() {

            @Override
            public void onCompleted(int errorCode, SoftwareDetail info,
                    AdaptProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    Message m = pe.mListener.obtainMessage(1802,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }

                mBoxes.remove(id);
            }
        });
    }

    /**
     * Worker for code 1700; it reads the "gcid" key and replies under the same code with a
     * RealNameInfo.
     */
    private void doGetRealNameInfoByGcid(Message msg) {
        RealNameProtocol protocol = new RealNameProtocol();
        protocol.setUserData(Integer.valueOf(msg.arg1));
        ProtocolEntity pe = mBoxes.get(Integer.valueOf(msg.arg1));
        pe.mProtocol = protocol;
        protocol.getRealNameInfoByGcid(msg.getData().getString("gcid"), new RealNameProtocol.GetRealNameInfoListener() {
            @Override
            public void onCompleted(int errorCode, RealNameInfo info,
                    RealNameProtocol protocol) {
                showSessionInvalidIfNecessary(errorCode);
                Integer id = (Integer) protocol.getUserData();
                ProtocolEntity pe = mBoxes.get(id);
                if ((!pe.mCancel) && (pe.mListener != null)) {
                    Message m = pe.mListener.obtainMessage(1700,
                            errorCode, id.intValue(), info);

                    Bundle b = new Bundle();
                    b.putString("userData", pe.mUserData);
                    m.setData(b);
                    m.sendToTarget();
                }
                mBoxes.remove(id);
            }
        });
    }
}
