/*
 * Lists the entries of a RAR archive, as reported by FeedBox's preview request. Callers launch it
 * through startRarOnlineViewer, which parcels the File into the intent and starts the activity for
 * a result. onCreate reads the File back, builds the UI and requests preview info while a progress
 * bar shows. The reply on mHandler either fills mFileList for the adapter, shows an empty-archive
 * notice, or, when no info came back, returns RAR_VIEW_FAIL and finishes. onDestroy drops any
 * queued reply.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.Return;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.FileNameTextView;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLTextView;

import java.util.List;

public class RarOnlineViewerActivity extends Activity{
	private ListView mListView ;
	private MyAdapter mAdapter;
	private Button mBackButton;
	private XLTextView mFilename;
	private RelativeLayout mEmptyRaRelativeLayout;
	private ProgressBar mProgressBar;
	
	/**
	 * Request code used by startRarOnlineViewer; the caller's onActivityResult can match on it and
	 * check for RAR_VIEW_FAIL.
	 */
	public static final int RAR_VIEW_REQUEST_CODE = 1;
	public static final String FILE = "file";
	public static final int RAR_VIEW_FAIL = 2;
	private File mFile = null;
	
	/**
	 * Null until a reply with a positive count arrives; while it is null the adapter reports zero
	 * rows.
	 */
	private List<Return.FileInfo> mFileList;
	private Return.RARPreviewInfo mRarInfo;
	
	private static final String TAG = "RarOnlineViewerActivity";
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			// rar preview result
			case 310:
				
				// The outcome is judged only by obj: a null obj is the failure case, and arg1 is
				// not read.
				mRarInfo = (Return.RARPreviewInfo)msg.obj;
				
				if(mRarInfo != null){
					// A positive count swaps the progress bar for the list; a count of zero or
					// less shows the empty-archive layout, and the list stays hidden.
					if(mRarInfo.mListCount > 0){
						
						mFileList = mRarInfo.mList;
						mListView.setVisibility(View.VISIBLE);
						mAdapter.notifyDataSetChanged();
						mProgressBar.setVisibility(View.GONE);
					}else{
						mEmptyRaRelativeLayout.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.GONE);
					}
				}
				else{
					// With no preview info, the launching intent is returned with RAR_VIEW_FAIL so
					// the caller can react, and then the screen closes.
					setResultCode(RAR_VIEW_FAIL);
					finish();
				}
				break;
				
			}
		}
	};
	
	/**
	 * Static launcher; the caller must be an Activity so the result reaches its onActivityResult
	 * under RAR_VIEW_REQUEST_CODE.
	 */
	static public void startRarOnlineViewer( Activity context , File file){
		Intent intent = new Intent();
		intent.setClass(context, RarOnlineViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable(FILE, file);
		intent.putExtras(bundle);
		context.startActivityForResult(intent, RAR_VIEW_REQUEST_CODE);
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Extras are expected exactly as startRarOnlineViewer puts them, because initUI reads
		// mFile's name and ids right away.
		mFile = (File)bundle.getParcelable(FILE);
		
		initUI();
	}
	
	private void initUI(){
		setContentView(R.layout.rar_online_viewer);
		mEmptyRaRelativeLayout = (RelativeLayout)findViewById(R.id.no_file_tip_rl);
		mProgressBar = (ProgressBar)findViewById(R.id.view_pb);
		mListView = (ListView)findViewById(R.id.rar_listview);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
			}
		});
		
		
		mBackButton = (Button)findViewById(R.id.back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				finish();
			}
		});

		mFilename = (XLTextView)findViewById(R.id.fileinfo_name);
		mFilename.setText(mFile.mName);
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		// The list stays hidden until the preview reply reports entries.
		mListView.setVisibility(View.GONE);
		
		// The request passes the file's folder user id, node id and name; the reply comes back to
		// mHandler as message 310.
		FeedBox.getInstance().getPreviewInfo(mFile.mFolderUserId, mFile.mNodeId, mFile.mName, mHandler, "");
	}
	
	private class MyAdapter extends BaseAdapter{

		public int getCount() {
			return mFileList == null?0:mFileList.size();
		}

		public Object getItem(int position) {
			return mFileList==null?0:mFileList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

				if (mFileList != null) {

					Return.FileInfo fileinfo = mFileList.get(position);
					// A recycled convertView is reused, and name, size and thumbnail are all set
					// on every call, so a reused row shows no stale content.
					if (convertView == null) {
						convertView = LayoutInflater.from(RarOnlineViewerActivity.this)
								.inflate(R.layout.item_rar, null);
					}

					FileNameTextView file_name = (FileNameTextView) convertView
							.findViewById(R.id.fi_filename);
					TextView file_size = (TextView) convertView
							.findViewById(R.id.fi_fizesize);

					file_name.setText(fileinfo.mFileName);
					file_size.setText(Util.byteConvert(fileinfo.mFileSize));

					// thumbnail by file type: 2 music, 1 movie, 5 picture, 3 document, 8 archive, 4 software
					ImageView mThumb = (ImageView) convertView.findViewById(R.id.fi_thumb);
					// getFileTypeByName runs once per branch until one matches; a name of type 5
					// first fails the checks for 2 and 1, then gets the picture icon, and any type
					// outside the six listed gets the unknown-file icon.
					if (FileHandler.getFileTypeByName(fileinfo.mFileName) == 2) {
						mThumb.setImageResource(R.drawable.audio_default_56);
					} else if (FileHandler.getFileTypeByName(fileinfo.mFileName) == 1) {
						mThumb.setImageResource(R.drawable.video_default_56);
					} else if (FileHandler.getFileTypeByName(fileinfo.mFileName) == 5) {
						mThumb.setImageResource(R.drawable.pic_default_56);
					} else if (FileHandler.getFileTypeByName(fileinfo.mFileName) == 3) {
						mThumb.setImageResource(R.drawable.doc_default_56);
					} else if (FileHandler.getFileTypeByName(fileinfo.mFileName) == 8) {
						mThumb.setImageResource(R.drawable.zip_default_56);
					} else if (FileHandler.getFileTypeByName(fileinfo.mFileName) == 4) {
						mThumb.setImageResource(R.drawable.software_default_56);
					} else{
						mThumb.setImageResource(R.drawable.unknown_file_default_56);
					}
					view = convertView;
				}

			return view;
		} 
		
	}
	
	/**
	 * The launching intent itself is returned as the result data.
	 */
	private void setResultCode(int resultCode){
		Intent intent = getIntent();
		setResult(resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discards a preview reply that is still queued, so it is not handled after the activity
		// is destroyed.
		mHandler.removeMessages(310);
	}

}
