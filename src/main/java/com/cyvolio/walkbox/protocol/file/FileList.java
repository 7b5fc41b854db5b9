/*
 * Holds one batch of File entries plus the counts and access info the server sent with them, and
 * can be passed between Android components as a Parcelable. addFileList merges a later batch into
 * this one. writeToParcel and CREATOR must write and read the fields in the same order.
 */
package com.cyvolio.walkbox.protocol.file;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class FileList implements Parcelable {
    private static final String TAG = "FileList";
    public List<File> mFileList = new ArrayList<File>();
    public int mStatus;
    public String mQuestion;
    public int mAuth;
    public int mIsNodesFilted;
    public int mNodesTotalNum;
    public int mNodesNum;
    public int mPageNo;     // 0 when the list is not paged
    public int mPageNum;
    
    /**
     * mAuth：返回标识
     */
    public final static int AUTH_FORBID = 0;
    public final static int AUTH_PERMIT = 1;
    public final static int AUTH_PROCEED = 2;
    
    public FileList() {
        Util.log(TAG, "New a FileList Object");
    }
    
    /**
     * Appends another batch only when both report the same nodesTotalNum, and otherwise does
     * nothing. For example, 20 nodes here plus 20 from a batch with the same total gives mNodesNum
     * 40 and both lists joined. mPageNo and the other fields keep this object's values.
     */
    public void addFileList(FileList fileListAdded) {
        if (this.mNodesTotalNum == fileListAdded.mNodesTotalNum) {
            this.mNodesNum += fileListAdded.mNodesNum;
            this.mFileList.addAll(fileListAdded.mFileList);
        }
    }
    
    /*****************************************PARCEABLE METHOD*****************************************/
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of fields here must match the reads in createFromParcel exactly, or values
        // land in the wrong fields.
        dest.writeList(this.mFileList);
        dest.writeInt(this.mStatus);
        dest.writeString(this.mQuestion);
        dest.writeInt(this.mAuth);
        dest.writeInt(this.mIsNodesFilted);
        dest.writeInt(this.mNodesTotalNum);
        dest.writeInt(this.mNodesNum);
        dest.writeInt(this.mPageNo);
        dest.writeInt(this.mPageNum);
    }

    public static final Parcelable.Creator<FileList> CREATOR = new Parcelable.Creator<FileList>() {
        
        @Override
        public FileList createFromParcel(Parcel source) {
            FileList fileList = new FileList();
            // The class loader comes from the anonymous Creator class and is used to rebuild each
            // File in the list.
            source.readList(fileList.mFileList, this.getClass().getClassLoader());
            fileList.mStatus = source.readInt();
            fileList.mQuestion = source.readString();
            fileList.mAuth = source.readInt();
            fileList.mIsNodesFilted = source.readInt();
            fileList.mNodesTotalNum = source.readInt();
            fileList.mNodesNum = source.readInt();
            fileList.mPageNo = source.readInt();
            fileList.mPageNum = source.readInt();
            
            return fileList;
        }
        
        @Override
        public FileList[] newArray(int size) {
            return new FileList[size];
        }
    };
}
