/*
 * Holds the state of one transfer task. The worker thread updates it and readers see it through
 * Handler messages. It also carries the status and error-code constants, a lookup from error code
 * to display text, and Parcelable support.
 */
package com.cyvolio.walkbox.protocol.task;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskInfo implements Parcelable {

    public static final int TASK_TYPE_DOWNLOAD = 0;
    public static final int TASK_TYPE_UPLOAD = 1;

    /**
     * Status values in the order a successful download passes through them; failure can follow
     * from running or checking.
     */
    public static final int TASK_STATUS_WAITING = 0;
    public static final int TASK_STATUS_RUNNING = 1;
    public static final int TASK_STATUS_CHECKING = 2;
    public static final int TASK_STATUS_SUCCESS = 3;
    public static final int TASK_STATUS_FAILED = 4;
    
    /**
     * Error codes are grouped by range: 10000 cancel, 20000s local file, 30000s HTTP, 40000
     * storage.
     */
    public static final int ERROR_CANCEL = 10000;
    
    public static final int ERROR_OPEN_FILE = 20000;
    public static final int ERROR_READ_FILE = 20001;
    public static final int ERROR_WRITE_FILE = 20002;
    public static final int ERROR_CLOSE_FILE = 20003;
    
    public static final int ERROR_HTTP_CONNECTION = 30000;
    public static final int ERROR_HTTP_REQUST_FAILD = 30001;
    public static final int ERROR_HTTP_READ_DATA = 30002;
    
    public static final int ERROR_OUT_OF_STORAGE = 40000;
    
    /**
     * Copied through the parcel along with the other identity fields.
     */
    public int mTaskId;
    public int mTaskType;
    public int mTaskStatus;
    public String mCloudPath;
    
    public String mFileNodeId;
    
    public String mFolderNodeId;
    public String mFolderUserId;
    
    public String mLocalPath;
    public String mDownloadURL;
    /**
     * Set to -1 by DownloadTask when the server gives no Content-Length.
     */
    public long mFileSize;
    public long mStartedTime;
    public long mOperatedSize;
    /**
     * Percentage of mOperatedSize relative to mFileSize, normally 0 to 100.
     */
    public float mProgress;
    /**
     * Bytes per second, as computed by Task.updateProgress().
     */
    public int mSpeed;
    public int mResult;
    
    /**
     * Package-private; DownloadTask reads it to decide whether a finished download is reported.
     */
    boolean mNeedReport;

    /**
     * 取得错误代码对应的错误信息
     * @param errCode 错误码
     * @return 错误信息
     */
    public static String getErrorMessage(final int errCode) {
    	// Each known code maps to fixed text. Any other value, such as 0 or 12345, falls to the
    	// default branch, which appends the number itself.
    	String errMsg;
    	switch (errCode) {
	    	case TaskInfo.ERROR_CANCEL:
	    		errMsg = "操作取消";
	    		break;
	    		
	    	case TaskInfo.ERROR_OPEN_FILE:
	    		errMsg = "创建文件失败";
	    		break;
	    	case TaskInfo.ERROR_READ_FILE:
	    		errMsg = "读取文件失败";
	    		break;
	    	case TaskInfo.ERROR_WRITE_FILE:
	    		errMsg = "写入文件失败";
	    		break;
	    	case TaskInfo.ERROR_CLOSE_FILE:
	    		errMsg = "无法关闭文件";
	    		break;
	    		
	    	case TaskInfo.ERROR_HTTP_CONNECTION:
	    		errMsg = "网络连接错误";
	    		break;
	    	case TaskInfo.ERROR_HTTP_REQUST_FAILD:
	    		errMsg = "HTTP请求失败";
	    		break;
	    	case TaskInfo.ERROR_HTTP_READ_DATA:
	    		errMsg = "网络数据读取错误";
	    		break;
	    		
	    	case TaskInfo.ERROR_OUT_OF_STORAGE:
	    		errMsg = "存储空间不足";
	    		break;
	    		
	    	default:
	    		errMsg = "未知错误: " + errCode;
	    		break;
    	}
    	return errMsg;
    }
    
    /**
     * Only the run-time figures go back to their start values; paths, identifiers, file size and
     * start time stay as they were.
     */
    public void resetStatus() {
    	mTaskStatus = TASK_STATUS_WAITING; 
    	mOperatedSize = 0L;
    	mProgress = 0.0f;
    	mSpeed = 0;
    }
    
    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }

        @Override
        public TaskInfo createFromParcel(Parcel source) {
            // Fields must be read in exactly the order writeToParcel writes them. mDownloadURL and
            // mNeedReport are not in the parcel, so a rebuilt copy has them as null and false.
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.mLocalPath = source.readString();
            taskInfo.mCloudPath = source.readString();
            taskInfo.mFolderNodeId = source.readString();
            taskInfo.mFolderUserId = source.readString();
            taskInfo.mFileNodeId = source.readString();
            taskInfo.mStartedTime = source.readLong();
            taskInfo.mTaskType = source.readInt();
            taskInfo.mTaskId = source.readInt();
            taskInfo.mFileSize = source.readLong();
            taskInfo.mOperatedSize = source.readLong();
            taskInfo.mProgress = source.readFloat();
            taskInfo.mSpeed = source.readInt();
            taskInfo.mTaskStatus = source.readInt();
            taskInfo.mResult = source.readInt();
            return taskInfo;
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added or reordered here must be mirrored in CREATOR.createFromParcel.
        dest.writeString(mLocalPath);
        dest.writeString(mCloudPath);
        dest.writeString(mFolderNodeId);
        dest.writeString(mFolderUserId);
        dest.writeString(mFileNodeId);
        dest.writeLong(mStartedTime);
        dest.writeInt(mTaskType);
        dest.writeInt(mTaskId);
        dest.writeLong(mFileSize);
        dest.writeLong(mOperatedSize);
        dest.writeFloat(mProgress);
        dest.writeInt(mSpeed);
        dest.writeInt(mTaskStatus);
        dest.writeInt(mResult);
    }

}
