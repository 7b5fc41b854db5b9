/*
 * Collects small result types and their JSONLoaderParser subclasses for file operations: archive
 * and PDF previews, save, property edit, node lookup and removal. Each parser's parse fills
 * private fields that getError and getResult then expose, so those getters are meaningful only
 * after parse. Most parsers read an "rtn" code, and those with a payload decode "data" only when
 * it is 0. The two preview parsers read top-level keys instead and set their own code to 0 on
 * success. Any JSONException replaces the code with 200000005 and, where there is one, nulls the
 * result object.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Return {
	/**
	 * Collapses a flat archive listing into its top level below the first path segment. Plain
	 * files are kept, and entries inside a subfolder are merged into one folder entry that sums
	 * sizes and counts files. The input's entries have their names rewritten in place, and
	 * plain-file entries are shared with the result. Example: "r/a.txt" (4) becomes "a.txt";
	 * "r/d/x" (10) and "r/d/y" (5) become one entry "d" with size 15 and count 2.
	 */
	public static RARPreviewInfo transformRARPreviewInfo(RARPreviewInfo rarPreviewInfo)
	{		
		RARPreviewInfo newRARPreviewInfo = new RARPreviewInfo();		
		HashMap<String, Integer> map = new HashMap<String, Integer>();		
		for(int i = 0; i < rarPreviewInfo.mListCount; i++)
		{
			FileInfo temp = rarPreviewInfo.mList.get(i);
			
			// Drops everything up to and including the first '/'; when there is none, indexOf
			// gives -1 and substring(0) keeps the whole name.
			int index = temp.mFileName.indexOf('/');
			temp.mFileName = temp.mFileName.substring(index+1);
			String str = temp.mFileName;
			
			index = str.indexOf('/');
			if(index == -1)
			{ // we don't have '/' in the FileName
				newRARPreviewInfo.mList.add(rarPreviewInfo.mList.get(i));
			}
			else
			{// we have '/' in the FileName
				
				String foldername = str.substring(0, index);
				// The map holds each folder's index in the new list, so repeat entries update the
				// same folder.
				Integer location = map.get(foldername);
				//foldername is a new name
				if(location == null)
				{
					FileInfo fi = new FileInfo();
					fi.mFileName = foldername;
					fi.mFileSize = temp.mFileSize;
					fi.mFileCount = 1;
					newRARPreviewInfo.mList.add(fi);
					
					map.put(foldername, newRARPreviewInfo.mList.size() - 1);
				}
				else
				{// old name
					newRARPreviewInfo.mList.get(location).mFileSize += temp.mFileSize;
					newRARPreviewInfo.mList.get(location).mFileCount++;
				}
			}
		}
		// mListCount is reset to the collapsed size, not the original entry count.
		newRARPreviewInfo.mListCount = newRARPreviewInfo.mList.size();
		return newRARPreviewInfo;
	}
	
	
	/**
	 * mFileCount is 1 or more only for folder entries built by the transform; plain-file entries
	 * keep the default 0.
	 */
	public static class FileInfo {
		public long	mFileSize;	// 单个文件大小
		public String	mFileName;
		public int 		mFileCount; // 文件夹内的文件个数
	}
	public static class RARPreviewInfo {
		public int		mListCount;	// 总个数
		public List<FileInfo> mList;
		public RARPreviewInfo(){
			mList = new ArrayList<FileInfo>();
		}
	}
	
	public static class RARPreviewInfoParser extends JSONLoaderParser {
		private static final String TAG = "RARPreviewInfoParser";
		private RARPreviewInfo	mRtn;
		/**
		 * Starts at 200000005 so getError reports failure until a parse succeeds.
		 */
		private int 			mError = 200000005;
		
		@Override
		public Object getResult() {
			return mRtn;
		}
		@Override
		public int getError() {
			return mError;
		}
		@Override
		public void parse(JSONObject jsonobject) {
			JSONArray jsonarray;
			mRtn = new RARPreviewInfo();
			try {
				mRtn.mListCount = jsonobject.getInt("listcount");
				
				jsonarray = jsonobject.getJSONArray("value");
				
				//sometimes, mListCount != value.length()
				int len;
				// Uses the smaller of "listcount" and the array length; for example, listcount 5
				// with 3 elements reads 3, avoiding an out-of-range index.
				if ( mRtn.mListCount <= jsonarray.length() )
				{
					len = mRtn.mListCount;
				}
				else
				{
					len = jsonarray.length();
				}
				for (int i = 0; i < len; ++i) {
					jsonobject = jsonarray.getJSONObject(i);
					FileInfo fi = new FileInfo();
					try
					{
						fi.mFileName = jsonobject.getString("FileName");
						fi.mFileSize = jsonobject.getLong("FileSize");
						mRtn.mList.add(fi);
					}
					catch( Exception e )
					{
						// An element missing FileName or FileSize is skipped instead of failing
						// the whole listing; a non-object element still throws to the outer catch.
						continue;
					}
				}
				// The count now matches the entries actually read, which the transform relies on
				// as its loop bound.
				mRtn.mListCount = mRtn.mList.size();
				
				mError = 0;
				//need transform
				mRtn = Return.transformRARPreviewInfo(mRtn);
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}
	}
	public static class PDFPreviewInfo {
		public int		mNum;	// 总个数
		public String	mUrl;
		/**
		 * Appends the page with '&'; for example, mUrl "U" and page 3 give "U&p=3".
		 */
		public String getPreviewUrl(int page) {
			return mUrl + "&p=" + page;
		}
	}
	public static class PDFPreviewInfoParser extends JSONLoaderParser {
		private static final String TAG = "PDFPreviewInfoParser";
		private PDFPreviewInfo	mRtn;
		private int 				mError = 200000005;
		
		@Override
		public Object getResult() {
			return mRtn;
		}
		@Override
		public int getError() {
			return mError;
		}
		@Override
		public void parse(JSONObject jsonobject) {
			mRtn = new PDFPreviewInfo();
			try {
				mRtn.mNum = jsonobject.getInt("num");
				mRtn.mUrl = jsonobject.getString("url");
				if (!mRtn.mUrl.startsWith("http://") && !mRtn.mUrl.startsWith("https://")) {
					mRtn.mUrl = "http://" + mRtn.mUrl;
				}
				mError = 0;
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}
		
	}
	public static class SaveRtn {
		public int mResultCode;
		public int mStatus;
	}
	public static class SaveRtnParser extends JSONLoaderParser {
		private static final String TAG = "SaveRtnParser";
		private SaveRtn mRtn;
		private int 				mError;
		@Override
		public Object getResult() {
			return mRtn;
		}
		@Override
		public int getError() {
			return mError;
		}
		@Override
		public void parse(JSONObject jsonobject) {
			JSONObject jo;
			try {
				mError = jsonobject.getInt("rtn");
				// mRtn is only created for a zero code, so other codes leave it as it was before
				// this call.
				if (0 == mError) {
					jo = jsonobject.getJSONObject("data");
					mRtn = new SaveRtn();
					mRtn.mResultCode = jo.getInt("resultCode");
					mRtn.mStatus = jo.getInt("status");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}
	}
	
	/**
	 * @brief 保存文件解析类
	 */
	public static class SaveRtnExParser extends JSONLoaderParser {
		private static final String TAG = "SaveRtnParser";
		private int 				mError;
		@Override
		public Object getResult() {
			// The result is the same code as getError, boxed as an Integer.
			return mError;
		}
		@Override
		public int getError() {
			return mError;
		}
		@Override
		public void parse(JSONObject jsonobject) {
			try {
				// Only the "rtn" code is read; there is no payload.
				mError = jsonobject.getInt("rtn");
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
			}
		}
	}
	
	public static class EditFilePropParser extends JSONLoaderParser {
		private static final String TAG = "EditFilePropParser";
		private int 				mError;
		@Override
		public Object getResult() {
			return mError;
		}
		@Override
		public int getError() {
			return mError;
		}
		@Override
		public void parse(JSONObject jsonobject) {
			try {
				mError = jsonobject.getInt("rtn");
				if(mError == 0)
				{
					jsonobject = jsonobject.getJSONObject("data");
					// On success the outer code is replaced by data's resultCode, so both getters
					// report that inner code.
					mError = jsonobject.getInt("resultCode");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
			}
		}
	}
	
	public static class NodeAndStatus {
		public File mFile;
		public int mFollowingStatus;
		public int mAuth;
		public int mViewStatus;
	}
	public static class NodeAndStatusParser extends JSONLoaderParser {
		private static final String TAG = "NodeAndStatusParser";
		private NodeAndStatus mRtn;
		private int 		 mError;
		@Override
		public Object getResult() {
			return mRtn;
		}
		@Override
		public int getError() {
			return mError;
		}
		@Override
		public void parse(JSONObject jsonobject) {
			try {
				mError = jsonobject.getInt("rtn");
				if (0 == mError) {
					jsonobject = jsonobject.getJSONObject("data");
					mRtn = new NodeAndStatus();
					// All three status ints must be present before nodeInfo is read; any missing
					// key ends in the catch with mRtn null.
					mRtn.mFollowingStatus = jsonobject.getInt("followingStatus");
					mRtn.mAuth = jsonobject.getInt("auth");
					mRtn.mViewStatus = jsonobject.getInt("viewStatus");
					jsonobject = jsonobject.getJSONObject("nodeInfo");
					// The nested nodeInfo object is handed to File's extended factory.
					mRtn.mFile = File.createExtendFileFromJSONObject(jsonobject);
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}
	}
	
	public static class NodeAndStatusEx {
		public String mNodeId; /// 文件id
		public String mName;
		public long mSize; /// 文件长度
		public Date mLastModified;
		public boolean mIsDir;
		public String mDownloadURL;
		public String mThumbURL;
		public int mIsOfficial;
		public int mSubFileNum;
		public int mSubDirNum;
		public String mThemeNodeId;
		public String mFromThemeNodeId;
		public String mFromUserId;
		public int mAuth;
	}
	public static class NodeAndStatusExParser extends JSONLoaderParser {
		private static final String TAG = "NodeAndStatusExParser";
		private NodeAndStatusEx mRtn;
		private int 		 mError;
		@Override
		public Object getResult() {
			return mRtn;
		}
		@Override
		public int getError() {
			return mError;
		}
		@Override
		public void parse(JSONObject jsonobject) {
			try {
				mError = jsonobject.getInt("rtn");
				if (0 == mError) {
					jsonobject = jsonobject.getJSONObject("data");
					mRtn = new NodeAndStatusEx();
					mRtn.mAuth = jsonobject.getInt("auth");
					jsonobject = jsonobject.getJSONObject("nodeInfo");
					mRtn.mName = jsonobject.getString("_name");
					mRtn.mNodeId = jsonobject.getString("_nodeid");
					// A _type of 2 marks a directory; any other value is treated as not a
					// directory.
					mRtn.mIsDir = (2 == jsonobject.getInt("_type"));
					mRtn.mSize = jsonobject.getLong("_size");
					// The server time is in seconds and Date wants milliseconds; for example, 1700
					// becomes 1700000 ms.
					mRtn.mLastModified = new Date(jsonobject.getLong("_last_modified")*1000);
					mRtn.mDownloadURL = jsonobject.getString("_url");
					mRtn.mThumbURL = jsonobject.getString("_thumb");
					mRtn.mIsOfficial = jsonobject.getInt("isOfficial");
					mRtn.mSubDirNum = jsonobject.getInt("_sub_dir_num");
					mRtn.mSubFileNum = jsonobject.getInt("_sub_file_num");
					mRtn.mThemeNodeId = jsonobject.getString("_theme_nodeid");
					mRtn.mFromUserId = jsonobject.getString("_from_userid");
					mRtn.mFromThemeNodeId = jsonobject.getString("_from_theme_nodeid");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}
	}
	
	public static class RemoveRtn {
		public String  mNodeId;	 //此次操作的NodeID
		public int         mStatus;
	}
	public static class RemoveRtnParser extends JSONLoaderParser {
		private static final String TAG = "RemoveRtnParser";
		private RemoveRtn mRtn;
		private int         mError;
		@Override
		public Object getResult() {
			return mRtn;
		}
		@Override
		public int getError() {
			return mError;
		}
		@Override
		public void parse(JSONObject jsonobject) {
			JSONObject jo;
			JSONArray jsonarray;
			try {
				mError = jsonobject.getInt("rtn");
				if (0 == mError) {
					jsonarray= jsonobject.getJSONArray("data");
					// Only the first element of "data" is read; an empty array leaves mRtn unset
					// even though the code is 0.
					if (jsonarray.length() > 0) {
						jo = jsonarray.getJSONObject(0);
						mRtn = new RemoveRtn();
						mRtn.mNodeId = jo.getString("_nodeid");
						mRtn.mStatus = jo.getInt("_status");
					}
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				mError = 200000005;
				mRtn = null;
			}
		}
	}
	

}
