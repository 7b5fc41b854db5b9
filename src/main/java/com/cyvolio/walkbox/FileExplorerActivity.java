/*
 * Lets the user walk the external storage tree and pick one file. showDir is the only place that
 * changes the current directory: it refills the shared mFileList, sorts it and tells FileAdapter
 * to redraw, so list rows and click positions index the same list. Tapping a directory descends
 * through showDir. The back button and the hardware back key both go through goUp, which climbs
 * one level or, at the storage root, cancels the activity.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.walkbox.CloudExplorerActivity.FileViewHolder;
import com.cyvolio.walkbox.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Browses the local files under the external storage directory. Picking a file ends the activity
 * with RESULT_OK and the file's absolute path in the extra "Path"; leaving from the root gives
 * RESULT_CANCELED.
 */
public class FileExplorerActivity extends Activity {

	private static final String TAG = "FileExplorerActivity";

	/**
	 * Result extra key; callers read the chosen absolute path under this name.
	 */
	public static final String SELECTED_PATH = "Path";

	private Button mBtnBack;

	private TextView mTitle;

	private ListView mListView;

	private FileAdapter mFileAdapter;

	/**
	 * Upper bound for browsing: goUp never climbs above it, even when the file system has parents
	 * higher up.
	 */
	private File mRootDir;

	/**
	 * Directory currently listed; only showDir sets it, and goUp reads it.
	 */
	private File mCurDir;

	/**
	 * Backing list for both FileAdapter and the click handler; ListView position n is
	 * mFileList.get(n).
	 */
	private List<File> mFileList = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorerwrapper);

		mBtnBack = (Button) findViewById(R.id.fileexplorer_btn_back);
		mTitle = (TextView) findViewById(R.id.fileexplorer_title);
		mListView = (ListView) findViewById(R.id.file_explorer_list);

		mFileAdapter = new FileAdapter(this);
		mListView.setAdapter(mFileAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = mFileList.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					Util.log(TAG, "select " + file.getAbsolutePath());
					Intent data = new Intent();
					data.putExtra(SELECTED_PATH, file.getAbsolutePath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});

		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goUp();
			}
		});

		mRootDir = Environment.getExternalStorageDirectory();
		showDir(mRootDir);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goUp();
			// Back is consumed here so it climbs one directory instead of closing the activity at
			// once.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Goes to the parent directory; at the root it leaves the explorer. */
	private void goUp() {
		File parent = mCurDir.getParentFile();
		// At the root, going back ends the activity. The null parent check also covers a directory
		// that has no parent at all, such as the file system root.
		if (mCurDir.equals(mRootDir) || parent == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			showDir(parent);
		}
	}

	/** Lists dir, directories first, each group by name. */
	private void showDir(File dir) {
		Util.log(TAG, "showDir " + dir.getAbsolutePath());
		mCurDir = dir;
		mTitle.setText(dir.getAbsolutePath());
		mFileList.clear();
		// listFiles gives null when dir cannot be read, which shows an empty list instead of
		// failing.
		File[] files = dir.listFiles();
		if (files != null) {
			mFileList.addAll(Arrays.asList(files));
		}
		// Example: b.txt, Music, a.jpg and docs sort to docs, Music, a.jpg, b.txt. Folders come
		// first, then each group is ordered by name ignoring case.
		Collections.sort(mFileList, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() != rhs.isDirectory()) {
					return lhs.isDirectory() ? -1 : 1;
				}
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		mFileAdapter.notifyDataSetChanged();
		// Scrolls back to the top so a newly opened directory does not keep the previous scroll
		// offset.
		mListView.setSelection(0);
	}

	private class FileAdapter extends BaseAdapter {

		private Context mContext;

		public FileAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mFileList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			FileViewHolder holder;
			// Rows are recycled: a row is inflated and its views cached in a holder only when no
			// old row is offered for reuse.
			if (null == view) {
				view = LayoutInflater.from(mContext).inflate(R.layout.fileexplorer, null);
				holder = new FileViewHolder();
				holder.mFileName = (TextView) view.findViewById(R.id.fileexplore_filename);
				holder.mFileNum = (TextView) view.findViewById(R.id.fileexplore_filesize);
				holder.mFileIcon = (ImageView) view.findViewById(R.id.fileexplore_fileicon);
				holder.mFileTypeIcon = (ImageView) view.findViewById(R.id.fileexplore_filetype_icon);
				holder.mFileLastModifyTime = (TextView) view.findViewById(R.id.fileexplore_lastmodifytime);
				view.setTag(holder);
			} else {
				holder = (FileViewHolder) view.getTag();
			}

			File file = mFileList.get(position);
			holder.mFileName.setText(file.getName());
			if (file.isDirectory()) {
				// list() may return null for an unreadable folder, which counts as 0. Every child
				// name is counted, files and folders alike, followed by a fixed label.
				String[] children = file.list();
				holder.mFileNum.setText((children == null ? 0 : children.length) + "个文件");
				holder.mFileIcon.setBackgroundResource(R.drawable.fb_folder);
				holder.mFileTypeIcon.setBackgroundResource(R.drawable.filetype_folder_gray);
			} else {
				holder.mFileNum.setText(Util.byteConvert(file.length()));
				holder.mFileIcon.setBackgroundResource(Util.getDefaultFileIcon70WH(file.getName()));
				holder.mFileTypeIcon.setBackgroundResource(Util.getFiletypeRes(file.getName()));
			}
			holder.mFileLastModifyTime.setText(Util.getDateString(new Date(file.lastModified())));
			return view;
		}
	}
}
