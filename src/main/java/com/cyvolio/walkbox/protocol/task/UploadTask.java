/*
 * Uploads a local file to the cloud store in three server steps, which sailing runs on the task's
 * thread. addFile registers the file and gets a FileProxy, uploadFile posts the whole file in one
 * request to the proxy's upload URL, and queryProgress polls until the server gives a final
 * status. Between registration and upload, copyFile places a copy at the per-user path for the
 * cloud path. Progress goes to the Handler as message 101, with the phase in arg1 and an error
 * code in arg2. Phase 1 is the start, 2 follows an accepted post, 3 is success and 4 is failure or
 * cancel. The requests share mHttpConn, each opening it anew and disconnecting it in finally, so
 * they must run one after another.
 */
package com.cyvolio.walkbox.protocol.task;

import android.os.Handler;
import android.os.Message;

import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.file.FileProxy;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.tools.JSONGetter;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadTask extends Task {

    private static final String TAG = "UploadTask";

    /**
     * Error codes sent in arg2 with phase 4. ERROR_FILE_NOT_FOUND is 0, the same value sent with
     * phases 1 to 3 and with a server-side failure, so arg2 alone does not tell these cases apart.
     */
    public static final int ERROR_FILE_NOT_FOUND = 0;
    public static final int ERROR_OUT_OF_SPACE = 1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_CANCEL = 3;

    /**
     * Values of the server's _status field as read by queryProgress. uploadFile also returns
     * UPLOAD_FILE_FAILED after a cancel, and it has the same value as ERROR_CANCEL.
     */
    public static final int UPLOAD_FILE_FAILED = 3;
    public static final int UPLOAD_FILE_SUCCESS = 4;
    public static final int UPLOAD_FILE_CANCEL = 5;

    /**
     * Wait in milliseconds between status polls. With QUERY_MAX_COUNT at 100, polling sleeps at
     * most 100 x 4 s = 400 s, not counting request time.
     */
    private static final int QUERY_TIME = 4 * 1000;
    private static final int QUERY_MAX_COUNT = 100;
    /**
     * Connect timeout for status queries; the read timeout is half of it, 2500 ms.
     */
    private static final int QUERY_HTTP_REQUEST_TIME_OUT = 5000;

    /**
     * Buffer for reading JSON responses; the larger one below serves the copy and upload streams.
     */
    private static final int INPUT_STREAM_BUFFER_SIZE = 1024;
    private static final int OUTPUT_STREAM_BUFFER_SIZE = 10 * 1024;

    /**
     * Shared by all three requests; each method replaces it and disconnects it in its own finally
     * block.
     */
    private HttpURLConnection mHttpConn;

    public UploadTask(TaskInfo taskInfo, UserInfo userInfo, Handler listener) {
        super(userInfo, listener);
        // Status 0 makes needStartTask return true.
        mTaskInfo = taskInfo;
        mTaskInfo.mTaskStatus = 0;
    }

    /**
     * Records the phase through Task first, so the phase is stored even when a cancel suppresses
     * the listener message.
     */
    protected void upadteTaskStatus(int phase, int error) {
        super.upadteTaskStatus(phase);
        if (null != mListener && !mCancel) {
            Message msg = mListener.obtainMessage(101,
                    phase, error, this);
            msg.sendToTarget();
        }
    }

    /**
     * Registers the upload and returns the proxy that says where to send data. Returns null for a
     * missing file, a full store (rtn 400), a cancel, a network or parse error, or any other rtn.
     * Each of these also reports phase 4.
     */
    public FileProxy addFile() {
        Util.log(TAG, "start addFile");
        FileProxy proxy = null;
        File uploadFile = new File(mTaskInfo.mLocalPath);
        if (null != uploadFile && uploadFile.exists()) {
            // mFileSize is taken here and compared in uploadFile against the bytes sent, so the
            // file must keep its size between the two calls.
            mTaskInfo.mFileSize = uploadFile.length();
            mTaskInfo.mOperatedSize = 0;
            mTaskInfo.mProgress = 0.0f;

            mHttpConn = null;
            InputStream in = null;
            ByteArrayOutputStream bos = null;
            try {
                StringBuilder sbStrUrl = new StringBuilder(
                        "https://api.cloudbox.example/file/addFile");
                // Asks the server to register the cloud path with the given size, using
                // option=rename. The one-argument URLEncoder.encode uses the platform default
                // charset.
                sbStrUrl.append("?")
                        .append("type=")
                        .append("android")
                        .append("&onlyjson=1")
                        .append("&userId=")
                        .append(mTaskInfo.mFolderUserId)
                        .append("&path=")
                        .append(URLEncoder.encode(mTaskInfo.mCloudPath))
                        .append("&size=")
                        .append(mTaskInfo.mFileSize)
                        .append("&nodeId=").append(mTaskInfo.mFolderNodeId)
                        .append("&option=rename");
                String strUrl = sbStrUrl.toString();
                Util.log(TAG, "strUrl: " + strUrl);

                URL url = new URL(strUrl);
                mHttpConn = (HttpURLConnection) url.openConnection();
                // Session cookie from the user's credentials and the client identity;
                // queryProgress sends the same set.
                StringBuilder sbCookie = new StringBuilder("xdriveid=")
                        .append(mUser.mXDriveID).append("; ").append("userid=")
                        .append(mUser.mUserID).append("; ")
                        .append("clientsession=").append(mUser.mSessionID)
                        .append("; ").append("jumpkey=").append(mUser.mJumpKey)
                        .append("; ").append("clienttype=")
                        .append(ProtocolInfo.mClientType).append("; ")
                        .append("clientversion=")
                        .append(ProtocolInfo.mClientVersion).append("; ")
                        .append("clientoperationid=")
                        .append(ProtocolInfo.mClientOperationID);
                mHttpConn.setRequestProperty("Cookie", sbCookie.toString());
                mHttpConn.setUseCaches(false);
                mHttpConn.setDoInput(true);
                mHttpConn.setRequestMethod("GET");
                in = mHttpConn.getInputStream();
                // A non-200 code that did not throw skips the body and leads to the final return
                // of null.
                int code = mHttpConn.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    byte[] data = new byte[INPUT_STREAM_BUFFER_SIZE];
                    bos = new ByteArrayOutputStream(INPUT_STREAM_BUFFER_SIZE);
                    // Reads until end of stream, stopping early if the thread is interrupted.
                    while (!Thread.currentThread().isInterrupted()) {
                        int count;
                        count = in.read(data);
                        if (-1 == count) {
                            break;
                        }
                        bos.write(data, 0, count);
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        Util.log(TAG, "ERROR_CANCEL in addFile");
                        // mThread is cleared before the cancel is reported.
                        mThread = null;
                        upadteTaskStatus(4,
                                ERROR_CANCEL);
                        return proxy;
                    }
                    data = null;
                    String rtn = bos.toString();
                    Util.log(TAG, "addFile rtn: " + rtn);

                    JSONObject js = new JSONObject(rtn);
                    int iRtn = JSONGetter.getInt(js, "rtn");
                    // rtn 400 means the store is full; rtn 0 means the file was accepted, and
                    // data[0] describes the proxy.
                    if (400 == iRtn) {
                        upadteTaskStatus(4,
                                ERROR_OUT_OF_SPACE);
                        return proxy;
                    } else if (0 == iRtn) {
                        JSONArray jsData = js.getJSONArray("data");
                        JSONObject jsProxy = jsData.getJSONObject(0);
                        if (null != jsData) {
                            proxy = FileProxy
                                    .createFileProxyFromJSONObject(jsProxy);
                            if (null != proxy) {
                                return proxy;
                            }
                        }
                    }
                    // Reached when rtn is neither 400 nor 0, or when no proxy could be built from
                    // data[0].
                    upadteTaskStatus(4, ERROR_NETWORK);
                }
            } catch (Exception e) {
                // Covers IO failures, a malformed URL and JSON errors such as a missing data
                // array.
                upadteTaskStatus(4, ERROR_NETWORK);
            } finally {
                // Either stream may still be null if the request failed early, hence the
                // NullPointerException catches.
                try {
                    in.close();
                } catch (IOException e) {
                } catch (NullPointerException e) {
                }
                try {
                    bos.close();
                } catch (IOException e) {
                } catch (NullPointerException e) {
                }
                if (mHttpConn != null) {
                    mHttpConn.disconnect();
                }
            }
        } else {
            upadteTaskStatus(4, ERROR_FILE_NOT_FOUND);
        }
        return proxy;
    }

    @Override
    protected boolean needStartTask() {
        // Start is needed when no thread exists, the task is new (status 0) or the thread was
        // interrupted; a running, uninterrupted thread keeps the task as is.
        if (null == mThread || 0 == mTaskInfo.mTaskStatus
                || mThread.isInterrupted()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the HTTP response code once the whole file is posted, UPLOAD_FILE_FAILED after a
     * cancel, and -1 for a missing file or any exception, which is also reported as phase 4.
     */
    private int uploadFile(FileProxy proxy) {
        Util.log(TAG, "start uploadFile");
        int rtn = -1;
        File uploadFile = new File(mTaskInfo.mLocalPath);
        if (null != uploadFile && uploadFile.exists()) {
            int errCode = ERROR_NETWORK;
            long fileLen = uploadFile.length();
            OutputStream out = null;
            RandomAccessFile raf = null;
            try {
                // The encoded proxy path is appended to mUploadURL with no separator added.
                StringBuilder sbStrUrl = new StringBuilder(proxy.mUploadURL)
                        .append(URLEncoder.encode(proxy.mPath));
                URL url = new URL(sbStrUrl.toString());
                mHttpConn = (HttpURLConnection) url.openConnection();
                String stringContentLen = Long.toString(fileLen);
                mHttpConn.setRequestProperty("Content-Length",
                        stringContentLen);
                mHttpConn.setRequestProperty("Connection", "keep-alive");
                // The whole file goes as a single chunk, with chunksize equal to filesize and
                // chunkseq 0. Here userid is the folder owner's id, where addFile sends the
                // signed-in user's id.
                StringBuilder sbCookie = new StringBuilder("xdriveid=")
                        .append(mUser.mXDriveID).append("; ")
                        .append("clientsession=").append(mUser.mSessionID)
                        .append("; ").append("jumpkey=").append(mUser.mJumpKey)
                        .append("; ").append("sessionid=")
                        .append(mUser.mSessionID).append("; ")
                        .append("userid=").append(mTaskInfo.mFolderUserId)
                        .append("; ").append("peerid=")
                        .append(ProtocolInfo.mPeerID).append("; ")
                        .append("transactionid=").append(proxy.mTransactionId)
                        .append("; ").append("nodeid=").append(proxy.mNodeId)
                        .append("; ").append("encrypttype=0").append("; ")
                        .append("iscompress=0").append("; ")
                        .append("filesize=").append(fileLen).append("; ")
                        .append("chunksize=").append(fileLen).append("; ")
                        .append("chunkseq=0");
                mHttpConn.setRequestProperty("Cookie", sbCookie.toString());
                mHttpConn.setUseCaches(false);
                mHttpConn.setDoOutput(true);
                // Fixed-length streaming sends the body without buffering it in memory, and the
                // stream must then receive exactly fileLen bytes.
                mHttpConn.setFixedLengthStreamingMode(fileLen);
                mHttpConn.setRequestMethod("POST");
                out = mHttpConn.getOutputStream();
                // errCode is 0 only while the local file is being opened, so a failure there is
                // reported with error 0.
                errCode = 0;
                raf = new RandomAccessFile(uploadFile, "r");
                raf.seek(0);

                byte[] data = new byte[OUTPUT_STREAM_BUFFER_SIZE];
                errCode = ERROR_NETWORK;
                // rtn stays -1 inside the loop, so only an interrupt or end of file stops it. For
                // example, 25,000 bytes are read as 10,240, 10,240 and 4,520, then the next read
                // returns -1.
                while (!Thread.currentThread().isInterrupted() && -1 == rtn) {
                    int count = raf.read(data);
                    if (count <= 0) {
                        break;
                    }

                    out.write(data, 0, count);
                    updateProgress(count);
                    Util.log(TAG, "uploading File:[" + mTaskInfo.mOperatedSize
                            + "/" + count + "/" + mTaskInfo.mFileSize + ", "
                            + rtn + "]");
                }
                out.flush();
                out.close();

                // Not every byte of the file was sent
                if (mTaskInfo.mFileSize > 0
                        && mTaskInfo.mFileSize != mTaskInfo.mOperatedSize) {
                    // The catch reports this as ERROR_NETWORK; an empty file of size 0 skips the
                    // check.
                    throw new Exception();
                }
                // Reached only after the size check passed. The copy made by copyFile is removed
                // unless it is the source itself.
                if (Thread.currentThread().isInterrupted()) {
                    Util.log(TAG, "ERROR_CANCEL in uploadFile");
                    String desFilePath = mManager.getUserFilePath(
                            mTaskInfo.mFolderUserId, mTaskInfo.mCloudPath);
                    if (!desFilePath.equalsIgnoreCase(mTaskInfo.mLocalPath)
                            && new File(desFilePath).delete()) {
                        Util.log(TAG, "File was deleted!");
                    } else {
                        Util.log(TAG, "Error, File was not deleted!");
                    }
                    mThread = null;
                    upadteTaskStatus(4,
                            ERROR_CANCEL);
                    return UPLOAD_FILE_FAILED;
                }
                // Read only after the whole body is sent; sailing treats any code but 200 as
                // failure.
                rtn = mHttpConn.getResponseCode();
            } catch (Exception e) {
                upadteTaskStatus(4,
                        errCode);
            } finally {
                try {
                    // On success out is already closed; this covers the error paths, and the catch
                    // also absorbs a null stream.
                    out.close();
                } catch (Exception e) {
                }
                try {
                    raf.close();
                } catch (Exception e) {
                }
                if (mHttpConn != null) {
                    mHttpConn.disconnect();
                }
            }
        } else {
            upadteTaskStatus(4, ERROR_FILE_NOT_FOUND);
        }
        return rtn;
    }

    /**
     * Copies the source to the per-user path for the cloud path, unless the source already is that
     * path (compared ignoring case). Any file already there is replaced. On an IO error the partial
     * copy is deleted, and the upload goes on anyway.
     */
    private void copyFile() {
        Util.log(TAG, "start copyFile");
        String desFilePath = mManager.getUserFilePath(mTaskInfo.mFolderUserId,
                mTaskInfo.mCloudPath);
        if (!desFilePath.equalsIgnoreCase(mTaskInfo.mLocalPath)) {
            File desFile = new File(desFilePath);
            FileInputStream in = null;
            FileOutputStream out = null;

            // Removing an old copy first means an interrupted or failed copy leaves no stale file
            // at the destination.
            if (desFile.exists()) {
                desFile.delete();
            }
            try {
                String desFileParent = FileHandler
                        .getParentPath(desFilePath);
                // The parent directories of the per-user path may not exist yet.
                Util.createDirectory(desFileParent);
                desFile.createNewFile();
                in = new FileInputStream(mTaskInfo.mLocalPath);
                out = new FileOutputStream(desFile);
                byte[] buffer = new byte[OUTPUT_STREAM_BUFFER_SIZE];
                int count = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    count = in.read(buffer);
                    if (-1 != count) {
                        out.write(buffer, 0, count);
                    } else {
                        break;
                    }
                }
                // The partial copy is removed and a cancel reported; the interrupt flag stays set,
                // so sailing sees it and stops before uploading.
                if (Thread.currentThread().isInterrupted()) {
                    Util.log(TAG, "ERROR_CANCEL in copyFile");
                    if (desFile.delete()) {
                        Util.log(TAG, "File was deleted!");
                    } else {
                        Util.log(TAG, "Error, File was not deleted!");
                    }
                    mThread = null;
                    upadteTaskStatus(4,
                            ERROR_CANCEL);
                }
            } catch (IOException e) {
                // Nothing is reported here, so the caller cannot tell that the copy failed.
                desFile.delete();
            } finally {
                try {
                    // Either stream may be null if opening failed; the catch absorbs that.
                    in.close();
                } catch (Exception e) {

                }
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the _status of the first entry in data when rtn is 0, or -1 otherwise. Every error
     * is swallowed, so sailing simply polls again.
     */
    private int queryProgress(FileProxy proxy) {
        Util.log(TAG, "start queryProgress");
        int status = -1;
        mHttpConn = null;
        InputStream in = null;
        ByteArrayOutputStream bos = null;
        try {
            StringBuilder sbStrUrl = new StringBuilder(
                    "https://api.cloudbox.example/file/query");
            // paths is a one-element JSON array, e.g. cloud path /a.txt becomes ["/a.txt"] before
            // encoding; transactionId ties the query to this upload.
            sbStrUrl.append("?").append("type=")
                    .append("android").append("&onlyjson=1")
                    .append("&userId=").append(mTaskInfo.mFolderUserId)
                    .append("&paths=")
                    .append(URLEncoder.encode("[\"" + mTaskInfo.mCloudPath + "\"]"))
                    .append("&transactionId=")
                    .append(URLEncoder.encode(proxy.mTransactionId));
            URL url = new URL(sbStrUrl.toString());
            mHttpConn = (HttpURLConnection) url.openConnection();
            StringBuilder sbCookie = new StringBuilder("xdriveid=")
                    .append(mUser.mXDriveID).append("; ").append("userid=")
                    .append(mUser.mUserID).append("; ")
                    .append("clientsession=").append(mUser.mSessionID)
                    .append("; ").append("jumpkey=").append(mUser.mJumpKey)
                    .append("; ").append("clienttype=")
                    .append(ProtocolInfo.mClientType).append("; ")
                    .append("clientversion=").append(ProtocolInfo.mClientVersion)
                    .append("; ").append("clientoperationid=")
                    .append(ProtocolInfo.mClientOperationID);
            mHttpConn.setRequestProperty("Cookie", sbCookie.toString());
            mHttpConn.setUseCaches(false);
            // Short timeouts keep a stalled query from holding up the polling loop for long.
            mHttpConn.setConnectTimeout(QUERY_HTTP_REQUEST_TIME_OUT);
            mHttpConn.setReadTimeout(QUERY_HTTP_REQUEST_TIME_OUT / 2);
            mHttpConn.setDoInput(true);
            mHttpConn.setRequestMethod("GET");
            in = mHttpConn.getInputStream();
            int code = mHttpConn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == code) {
                byte[] data = new byte[INPUT_STREAM_BUFFER_SIZE];
                bos = new ByteArrayOutputStream(INPUT_STREAM_BUFFER_SIZE);
                // Unlike addFile, this loop has no interrupt check; the read timeout bounds each
                // read.
                while (true) {
                    int count;
                    count = in.read(data);
                    if (-1 == count) {
                        break;
                    }
                    bos.write(data, 0, count);
                }
                data = null;
                in.close();
                String rtn = bos.toString();
                JSONObject js = new JSONObject(rtn);
                int iRtn = JSONGetter.getInt(js, "rtn");
                if (0 == iRtn) {
                    JSONArray jsData = JSONGetter.getArray(js, "data");
                    JSONObject jsProxy = jsData.getJSONObject(0);
                    // The status is one of the UPLOAD_FILE values or any other value the server
                    // sends, which sailing treats as still in progress.
                    status = JSONGetter.getInt(jsProxy, "_status");
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                bos.close();
            } catch (Exception e) {
            }
            if (mHttpConn != null) {
                mHttpConn.disconnect();
            }
        }
        return status;
    }

    @Override
    protected void sailing() {
        // Phase 1 marks the start, before any request is sent.
        upadteTaskStatus(1, 0);
        FileProxy proxy = addFile();
        // A null proxy ends the task with only a log line, and a proxy status other than 0 also
        // reports phase 4. addFile has already reported any failure it detected.
        if (null != proxy && 0 == proxy.mStatus) {
            // The node id from the proxy is kept on the task info for its later use.
            mTaskInfo.mFileNodeId = proxy.mNodeId;
            copyFile();
            // Set when copyFile was cancelled, which already reported phase 4.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            int rtn = uploadFile(proxy);
            Util.log(TAG, "uploadFile: " + rtn);
            // 200 only means the body was received; the final result comes from polling.
            if (HttpURLConnection.HTTP_OK == rtn) {
                upadteTaskStatus(2, 0);
                // Polls up to 100 times, sleeping 4 s after each query that gives no final status.
                for (int i = 0; i < QUERY_MAX_COUNT; i++) {
                    rtn = queryProgress(proxy);
                    Util.log(TAG, "queryProgress: " + rtn);
                    if (UPLOAD_FILE_SUCCESS == rtn) {
                        upadteTaskStatus(3, 0);
                        return;
                    } else if (UPLOAD_FILE_FAILED == rtn || UPLOAD_FILE_CANCEL == rtn) {
                        upadteTaskStatus(4, 0);
                        return;
                    }
                    // An interrupt during the wait is how a cancel arrives at this stage.
                    try {
                        Thread.sleep(QUERY_TIME);
                    } catch (InterruptedException e) {
                        Util.log(TAG, "ERROR_CANCEL");
                        mThread = null;
                        upadteTaskStatus(4,
                                ERROR_CANCEL);
                        return;
                    }
                }
                // All polls ended without a final status; the last value, e.g. -1 after a failed
                // query, becomes the error code.
                upadteTaskStatus(4, rtn);
            } else {
                // A failed post sends its value as the error, e.g. 500 for a server error or -1
                // for an exception. After a cancel, which uploadFile already reported, phase 4 is
                // reported again with 3.
                upadteTaskStatus(4, rtn);
            }
        } else {
            Util.log(TAG, "addFile error");
            if (null != proxy) {
                upadteTaskStatus(4, ERROR_NETWORK);
            }
        }
    }
}
