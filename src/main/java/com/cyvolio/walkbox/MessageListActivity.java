/*
 * Shows the current user's paged message list and lets the user act on each message: agree to a
 * request, open the related folder, ignore (delete) one message or delete them all. Each request
 * goes out through FeedBox with mHandler as the reply target and a userData string that comes back
 * with the reply. handleMessage dispatches on msg.what and updates mMessageList, its parallel
 * mUserIconUrlList and the adapter. mShowIgnoreMap and mTagMap, keyed by message id, hold each
 * row's button state so the row-click toggle and getView agree. Avatars are fetched lazily from
 * getView, and the reply fills the ImageView recorded in mHashMap.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.folder.FolderProtocol;
import com.cyvolio.walkbox.protocol.folder.Return;
import com.cyvolio.walkbox.protocol.message.MessageItem;
import com.cyvolio.walkbox.protocol.message.MessageItemList;
import com.cyvolio.walkbox.protocol.message.MessageProtocol;
import com.cyvolio.walkbox.protocol.user.UserInfo;
import com.cyvolio.walkbox.protocol.user.UserProp;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.FolderInfoManager;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.view.MoreItemView;
import com.cyvolio.walkbox.view.PulldownListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListActivity extends Activity {

	private static final String TAG = "MessageListActivity";
	/**
	 * Scratch reference for a drawable just decoded from a file; it is set and then cleared around
	 * each use.
	 */
	private Drawable mIconDrawable = null;
	/**
	 * Maps an operator id to the ImageView most recently bound for that operator in getView, so an
	 * icon reply (case 0) knows which view to fill.
	 */
	private HashMap<String, ImageView> mHashMap = new HashMap<String, ImageView>();
	/**
	 * Caches user properties by operator id, filled by the case 2 reply, so later getView calls
	 * can request the icon directly instead of looking the user up again.
	 */
	private HashMap<String, UserProp> muserInfoMap = new HashMap<String, UserProp>();
	/**
	 * Gives the local icon file path for a user; getView loads the avatar from there when that
	 * file already exists.
	 */
	FileManager fileManager = new FileManager();

	/**
	 * Created with the no-argument Handler constructor, so it runs on the thread that built the
	 * activity and receives every FeedBox reply sent with mHandler. The code treats msg.arg1 == 0
	 * as success and passes any other value to a protocol's getErrorMessage. The userData string
	 * given with each request comes back in the data bundle.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reply carrying the agreed message's id as userData; on success its row, wherever an
			// earlier reply has moved it, is removed from both parallel lists.
			case 210:
				unshowProgressDlg();

				if (msg.arg1 == 0) {
					Bundle bundle = msg.getData();
					String userData = bundle.getString("userData");
					int index = indexOfMessage(Integer.parseInt(userData));
					if (index != -1) {
						mMessageList.remove(index);
						mUserIconUrlList.remove(index);
					}
					mAdapter.notifyDataSetChanged();
				} else {
					// 处理失败，有提示
					if (mIsActive) {
						String errorString = FolderProtocol
								.getErrorMessage(msg.arg1);
						Toast.makeText(MessageListActivity.this, errorString,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Icon reply: userData is the operator id the icon was requested for and obj is the
			// local file path; on failure the row keeps the image getView cleared.
			case 0: {
				// 获取用户头像结果
				if (msg.arg1 == 0) {
					Bundle mBundle = msg.getData();
					String mOperator = mBundle.getString("userData");
					String path = (String) msg.obj;
					onGetUserIcon(mOperator, path);
				}
			}
				break;
			// List reply. mTagMap is created only here and getView writes to it, so both maps must
			// exist before onGetMessageList notifies the adapter.
			case 1100:
				unshowProgressDlg();
				if (mShowIgnoreMap == null) {
					mShowIgnoreMap = new HashMap<Integer, Boolean>();
				}
				if (mTagMap == null) {
					mTagMap = new HashMap<Integer, Integer>();
				}

				Bundle mBundle = msg.getData();
				// userData is the text "true" or "false" written by getMessageList; true means
				// this is the full list fetched for delete-all.
				boolean isAll = Boolean.parseBoolean(mBundle
						.getString("userData"));
				if (msg.arg1 == 0) {
					if (isAll) {
						deleteAllMessage((MessageItemList) msg.obj);
					} else {
						onGetMessageList((MessageItemList) msg.obj);
					}
				} else {
					// Error toasts are shown only while mIsActive is set, between onResume and
					// onPause.
					if (mIsActive) {
						MessageProtocol.getErrorMessage(msg.arg1);

						// The toast tells a failed load-more (any page after the first) apart from
						// a failed first-page load.
						if (mPageNo != 1) {
							Toast.makeText(MessageListActivity.this,
									ErrorString.getError(ErrorString.ACT_MSGLIST_MORE),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MessageListActivity.this,
									ErrorString.getError(ErrorString.ACT_MSGLIST_REFRESH),
									Toast.LENGTH_SHORT).show();
						}
					}
					// Undoes the page increment made by the load listener so the same page can be
					// asked for again; e.g. loading page 3 fails, mPageNo goes back to 2 and the
					// more item is re-armed.
					if (!isAll && mPageNo > 1) {
						mPageNo--;
						mLv.haveMoreItem();
					}
				}
				// Runs on success and failure alike, so the main screen's message count is
				// refreshed after every list reply.
				MainActivity.mCurrentInstance.getUserMessage();// 重新定向消息数量
				break;
			// User-properties reply: caches the UserProp under the operator id echoed in userData,
			// then requests that user's icon with the same userData, which comes back as case 0.
			case 2: {
				if (msg.arg1 == 0) {
					Bundle bundle = msg.getData();
					UserProp prop = (UserProp) msg.obj;
					String userId = bundle.getString("userData");
					muserInfoMap.put(userId, prop);
					String iconUrl = UserInfoManager.getUserIconUrl(prop
							.mUserName);
					mFeedBox.getUserIcon(iconUrl, prop.mUserId, mHandler,
							userId);

				}
			}
				break;
			// Delete reply, either for one message or for all of them.
			case 1101: {
				unshowProgressDlg();
				if (msg.arg1 == 0) {
					mEmptyMsgIcon.setVisibility(View.GONE);
					Bundle bundle = msg.getData();
					String userData = bundle.getString("userData");
					int userDataInt = Integer.parseInt(userData);
					// "-1" comes only from deleteAllMessage and clears both lists; any other value
					// is the message id sent with a single delete, whose row is looked up now.
					if (-1 == userDataInt) {
						mMessageList.clear();
						mUserIconUrlList.clear();
					} else if ((userDataInt = indexOfMessage(userDataInt)) != -1) {
						// If the deleted row is the one the context menu was opened on, the stored
						// index is cleared so it no longer points at a row that has shifted.
						if (userDataInt == mContextMenuItemIndex) {
							mMessageList.remove(userDataInt);
							mUserIconUrlList.remove(userDataInt);
							mContextMenuItemIndex = -1;
						} else {
							mMessageList.remove(userDataInt);
							mUserIconUrlList.remove(userDataInt);
						}
					}

					// Shows the empty state only when no further page can be loaded; e.g. with
					// mPageNo 1 and mPageNum 1, deleting the last row shows the empty icon, while
					// on page 1 of 3 loading more stays possible.
					if (mPageNo == mPageNum && mMessageList.size() == 0) {
						mEmptyMsgIcon.setVisibility(View.VISIBLE);
						mLv.noMoreItem();
					}
					mAdapter.notifyDataSetChanged();
				} else {
					if (mIsActive) {
						String errorString = MessageProtocol
								.getErrorMessage(msg.arg1);
						Toast.makeText(MessageListActivity.this, errorString,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
				break;
			}
		}

	};

	/**
	 * Fills the avatar view last bound for this operator. It sets the default head image as
	 * background, then draws the icon file on top, or clears the foreground when no path came
	 * back, and finally refreshes the list.
	 */
	private void onGetUserIcon(String userId, String path) {

		ImageView icon = mHashMap.get(userId);
		icon.setBackgroundResource(R.drawable.fb_default_headico);
		if (path == null) {
			icon.setImageDrawable(null);
		} else {
			Util.log(TAG, "ImageView :" + icon.toString());
			Util.log(TAG, "userId:" + userId + ",path:" + path);
			mIconDrawable = Drawable.createFromPath(path);
			icon.setImageDrawable(mIconDrawable);
			mIconDrawable = null;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 顶部头部
	 */
	private ImageView mImageBack;
	/**
	 * Shows MainActivity.mUserMessageCount; it is refreshed in onResume and after each row click.
	 */
	private TextView mMsgCountView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_msg_list);

		// Resets the state to its starting values: page 1 of 1, page size and total both
		// PAGE_SIZE, no context row, and inactive until onResume.
		mFeedBox = FeedBox.getInstance();
		mMessageList = new ArrayList<MessageItem>();
		mUserIconUrlList = new ArrayList<String>();
		mPageNo = 1;
		mPageNum = 1;
		mPageSize = PAGE_SIZE;
		mTotalNum = PAGE_SIZE;
		mContextMenuItemIndex = -1;
		mIsActive = false;

		mProgressBar = (ProgressBar) findViewById(R.id.message_main_progressbar);
		mProgressBar.setVisibility(View.GONE);

		mImageBack = (ImageView) this.findViewById(R.id.message_main_back);// 返回按钮
		mMsgCountView = (TextView) this.findViewById(R.id.tab_msg_count);// 消息个数
		mImageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});


		mEmptyMsgIcon = (ImageView)findViewById(R.id.msg_emtpy_msg_icon);
		mLv = (PulldownListView) findViewById(R.id.msg_listview);
		mLv.setOnLoadListener(new MoreItemView.OnLoadListener() {

			@Override
			public void load() {

				// Load-more advances only while another page exists; mPageNo is raised before the
				// request and lowered again by the list reply if the request fails.
				if (mPageNo < mPageNum) {
					mPageNo++;
					mLv.loadingItem();
					getMessageList(false);
				}

			}
		});
		// Adds the load-more item whose load() callback is set above.
		mLv.addMoreItemView();

		// Inflated once and held so RemoveListFootView can detach this same view from the list.
		mListFootView = LayoutInflater.from(this).inflate(
				R.layout.list_more_item, null);

		mAdapter = new MessageListAdapter(this);
		// 设置适配器
		mLv.setAdapter(mAdapter);
		mLv.setFadingEdgeLength(0);
		mLv.setDivider(null);
		// A row click toggles the row's button between its action and ignore. The state is keyed
		// by message id so it survives view recycling and is reused by getView.
		mLv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the list position, one ahead of the index in mMessageList, hence arg2 -
				// 1 throughout; mTagMap holds the drawable last given to this row's button.
				Button ope_button = (Button) arg1
						.findViewById(R.id.operate_button);
				// 获取内容来区分 忽略，与同意
				Integer i = mTagMap
						.get(mMessageList.get(arg2 - 1).mMsgId);

				Log.i(TAG, "tag内容 " + i);
				Log.i(TAG, "忽略 " + R.drawable.ignore_selector + " 查看 "
						+ R.drawable.view_sub_selector);
				if (i != null) {
					// From an action state the row switches to ignore: the unread count drops by
					// one but not below 0, and the new listener deletes the message, whose reply
					// is case 1101.
					if (i.intValue() == R.drawable.view_sub_selector
							|| i.intValue() == R.drawable.agree_selector) {
						// 消息总数减1放入到上面
						MainActivity.mUserMessageCount--;
						if (MainActivity.mUserMessageCount <= 0) {
							MainActivity.mUserMessageCount = 0;
						}

						ope_button
								.setBackgroundResource(R.drawable.ignore_selector);
						arg1.setTag(R.drawable.ignore_selector);

						mShowIgnoreMap.put(mMessageList.get(arg2 - 1).mMsgId,
								true);
						mTagMap.put(mMessageList.get(arg2 - 1).mMsgId,
								R.drawable.ignore_selector);
						ope_button
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										showProgressDlg();
										MessageItem i = mMessageList
												.get(arg2 - 1);
										mFeedBox.deleteMessage(""
												+ i.mMsgId,
												i.mOperator
														+ ":"
														+ i.mNodeId,
												mHandler, i.mMsgId + "");
									}
								});
					} else if (i.intValue() == R.drawable.ignore_selector) {

						// 消息总数加1放入到上面
						MainActivity.mUserMessageCount++;
						if (MainActivity.mUserMessageCount <= 0) {
							MainActivity.mUserMessageCount = 0;
						}
						// The count was raised by one above. Types 2 and 4 get the view button
						// back and type 1 the agree button; for any other type only the count
						// changes.
						MessageItem item = mMessageList.get(arg2 - 1);
						// 按消息类型恢复按钮
						if (item.mMsgType == 2) {// 查看
							ope_button
									.setBackgroundResource(R.drawable.view_sub_selector);
							arg1.setTag(R.drawable.view_sub_selector);
							mShowIgnoreMap.put(
									mMessageList.get(arg2 - 1).mMsgId, false);
							mTagMap.put(mMessageList.get(arg2 - 1).mMsgId,
									R.drawable.view_sub_selector);
							ope_button
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											FolderInfoManager manager = new FolderInfoManager();
											MessageItem item = mMessageList
													.get(arg2 - 1);

											// Looks up the folder's properties first and opens
											// FolderActivity at a root path built from the folder
											// name, e.g. name "Photos" gives "/Photos/". On error
											// a toast shows the folder protocol's message.
											manager.getFolderProp(
													item.mOperator,
													item.mNodeId,
													new FolderInfoManager.GetFolderProp() {

														@Override
														public void onGetFolderProp(
																int err, Return.Prop prop) {
															if (err == 0) {
																FolderActivity
																		.startFolderActivity(
																				MessageListActivity.this,
																				prop.mNodeId,
																				prop.mUserId,
																				"/"
																						+ prop.mNodeName
																						+ "/");
															} else {
																String errorString = FolderProtocol
																		.getErrorMessage(err);
																Toast.makeText(
																		MessageListActivity.this,
																		errorString,
																		Toast.LENGTH_SHORT)
																		.show();

															}
														}
													});
										}
									});
						} else if (item.mMsgType == 1) {// 同意
							ope_button
									.setBackgroundResource(R.drawable.agree_selector);
							arg1
									.setTag(R.drawable.agree_selector);
							mShowIgnoreMap.put(
									mMessageList.get(arg2 - 1).mMsgId, false);
							mTagMap.put(mMessageList.get(arg2 - 1).mMsgId,
									R.drawable.agree_selector);
							ope_button
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											showProgressDlg();

											MessageItem item = mMessageList
													.get(arg2 - 1);
											UserInfo user = mFeedBox
													.getCurUser();
											// userData is the message id as text, so the case 210
											// reply can find this row again by id.
											mFeedBox.agree(item.mMsgId,
													item.mOperator,
													user.mUserID,
													item.mNodeId, mHandler,
													item.mMsgId + "");
										}
									});

						} else if (item.mMsgType == 4) {// 不加精
							ope_button
									.setBackgroundResource(R.drawable.view_sub_selector);
							arg1.setTag(R.drawable.view_sub_selector);
							mShowIgnoreMap.put(
									mMessageList.get(arg2 - 1).mMsgId, false);
							mTagMap.put(mMessageList.get(arg2 - 1).mMsgId,
									R.drawable.view_sub_selector);
							ope_button
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											// 精彩主题操作
											FolderInfoManager manager = new FolderInfoManager();
											MessageItem item = mMessageList
													.get(arg2 - 1);

											// Unlike getView's type 4 button, which opens the
											// folder directly with the current user's id, this
											// path first fetches the folder properties.
											manager.getFolderProp(
													item.mOperator,
													item.mNodeId,
													new FolderInfoManager.GetFolderProp() {

														@Override
														public void onGetFolderProp(
																int err, Return.Prop prop) {
															if (err == 0) {
																FolderActivity
																		.startFolderActivity(
																				MessageListActivity.this,
																				prop.mNodeId,
																				prop.mUserId,
																				"/"
																						+ prop.mNodeName
																						+ "/");
															} else {
																String errorString = FolderProtocol
																		.getErrorMessage(err);
																Toast.makeText(
																		MessageListActivity.this,
																		errorString,
																		Toast.LENGTH_SHORT)
																		.show();

															}
														}
													});
										}

									});

						}
					}
					// 消息总数重新定向
					mMsgCountView.setText(MainActivity.mUserMessageCount + "");
				}

			}
		});

		// Detaches the footer before the first request; registering the list for context menus
		// makes a long press call onCreateContextMenu.
		RemoveListFootView();
		// 注册上下文菜单
		registerForContextMenu(mLv);
		// Initial request for page 1 with PAGE_SIZE rows; its reply arrives as case 1100.
		getMessageList(false);
	}

	/** 处于活跃状态 */
	private boolean mIsActive = false;

	private MessageListAdapter mAdapter;

	private FeedBox mFeedBox = FeedBox.getInstance();
	/**
	 * Rows shown by the adapter, in the order received. mUserIconUrlList is kept the same length
	 * and index-aligned, so every add or remove must touch both lists.
	 */
	private List<MessageItem> mMessageList = new ArrayList<MessageItem>();
	private List<String> mUserIconUrlList = new ArrayList<String>();
	/**
	 * Rows per request in normal paging.
	 */
	private static final int PAGE_SIZE = 6;
	/**
	 * mPageNo is the last page requested or received and mPageNum the total page count from the
	 * latest reply; paging stops once mPageNo reaches mPageNum.
	 */
	private int mPageNo = 1;
	private int mPageNum = 1;
	private int mPageSize = PAGE_SIZE;
	/**
	 * Delete-all uses this as its page size so one request returns every message; it stays
	 * PAGE_SIZE until a reply reports the real total.
	 */
	private int mTotalNum = PAGE_SIZE;// 消息总个数
	private PulldownListView mLv;

	private ImageView mEmptyMsgIcon;

	private View mListFootView;

	private int mContextMenuItemIndex = -1;// 记录按下上下文菜单时，有效的列表项Position
	private ProgressBar mProgressBar;

	@Override
	protected void onResume() {
		super.onResume();

		// When MainTabJumper reports a jump in progress, the activity closes itself; otherwise the
		// count is refreshed from MainActivity and error toasts are enabled.
		if (MainTabJumper.isJumping(this)) {
			finish();
		} else {
			// 消息总数重新定向
			mMsgCountView.setText(MainActivity.mUserMessageCount + "");
			mIsActive = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Replies that arrive while the screen is paused still update the data but show no toasts.
		mIsActive = false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Util.log(TAG, "onCreateContextMenu");

		// 确定哪列被选中
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Stores the pressed row's index in mMessageList (one behind its list position, as in the
		// row click) for the single-delete choice in onContextItemSelected.
		mContextMenuItemIndex = info.position - 1;
		// Item ids 0, 1 and 2 are matched in onContextItemSelected; 2 falls through to default and
		// does nothing.
		menu.add(0, 0, 0, "删除");
		menu.add(0, 1, 0, "删除全部");
		menu.add(0, 2, 0, "取消");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Util.log(TAG, "onContextItemSelected: " + mContextMenuItemIndex);
			showProgressDlg();

			// Uses the row saved in onCreateContextMenu; the delete reply (case 1101) then removes
			// the row by message id, not by this index.
			MessageItem i = mMessageList.get(mContextMenuItemIndex);
			mFeedBox.deleteMessage("" + i.mMsgId,
					i.mOperator + ":" + i.mNodeId, mHandler,
					i.mMsgId + "");
			break;
		case 1:
			// Delete-all first refetches every message as one page; the handler then sends the
			// bulk delete from deleteAllMessage.
			getMessageList(true);
			break;

		default:
			break;
		}
		// Returning false lets normal processing of the menu event continue.
		return false;
	}

	// 记录 每一个Item 中按钮是否应该是 忽略
	protected Map<Integer, Boolean> mShowIgnoreMap;

	// 记录 每一个Item中的View Data Tag
	protected Map<Integer, Integer> mTagMap;

	// 获取消息列表
	private void getMessageList(boolean isAll) {

		// userData "true" or "false" comes back in case 1100 to tell a delete-all fetch from a
		// normal page load. For delete-all, paging resets to page 1 of 1 and the page size becomes
		// mTotalNum; mPageSize keeps that value for later page loads.
		if (isAll) {
			mPageNo = 1;
			mPageNum = 1;
			mPageSize = mTotalNum;
			mFeedBox.getMessageList(mPageNo, mPageSize, 0, mHandler, isAll
					+ "");
		} else {
			// Normal loads only ask for a page within 1..mPageNum; e.g. mPageNo 4 with mPageNum 3
			// sends nothing.
			if (mPageNo >= 1 && mPageNo <= mPageNum) {
				mFeedBox
						.getMessageList(mPageNo, mPageSize, 0, mHandler, isAll
								+ "");
			}
		}

	}

	/**
	 * Replaces the list with the full fetch, then joins every message id and every operator:node
	 * pair with commas into one delete request. Its userData "-1" tells case 1101 to clear both
	 * lists. E.g. ids 5 and 9 with operators a and b and nodes 3 and 4 give "5,9" and "a:3,b:4".
	 */
	private void deleteAllMessage(MessageItemList list) {
		mMessageList.clear();
		mUserIconUrlList.clear();
		onGetMessageList(list);

		showProgressDlg();
		String msgids = "";
		String nodes = "";
		for (int i = 0; i < mMessageList.size(); i++) {
			MessageItem item = mMessageList.get(i);
			// The empty-string check puts a comma only between entries; an empty list sends two
			// empty strings.
			if (msgids.equals("")) {
				msgids += item.mMsgId;
			} else {
				msgids += "," + item.mMsgId;
			}

			if (nodes.equals("")) {
				nodes += (item.mOperator + ":" + item.mNodeId);
			} else {
				nodes += ("," + item.mOperator + ":" + item.mNodeId);
			}
		}

		mFeedBox.deleteMessage(msgids, nodes, mHandler, "-1");
	}

	/**
	 * Takes the page number, page count and total from the reply and appends its rows, so page 2
	 * lands after page 1.
	 */
	private void onGetMessageList(MessageItemList list) {
		mPageNo = list.mPageNo;
		mPageNum = list.mTotalPage;
		mTotalNum = list.mTotalNum;
		int start = mMessageList.size();
		mMessageList.addAll(list.mList);
		
		if (mShowIgnoreMap == null) {
			mShowIgnoreMap = new HashMap<Integer, Boolean>();
		}
		// New ids start with the action button (false); ids already present keep their ignore
		// state, so a toggled row stays toggled across reloads.
		for (MessageItem item : mMessageList) {

			if (!mShowIgnoreMap.containsKey(item.mMsgId)) {
				// Map 中没有应该要加上
				mShowIgnoreMap.put(item.mMsgId, false);
				System.out.println("执行一次 " + item.mMsgId + "总共 "
						+ mShowIgnoreMap.keySet().size());
			}
		}

		// Pads mUserIconUrlList with one null per appended row so it stays index-aligned; e.g. 6
		// existing rows plus 6 new ones add nulls at indexes 6 to 11.
		int end = mMessageList.size();
		for (int i = start; i < end; i++) {
			mUserIconUrlList.add(null);
		}

		RemoveListFootView();
		// An empty list shows the empty icon and hides the more item; when more pages exist the
		// more item is shown and armed; otherwise it is set to no more.
		if (mMessageList.size() == 0) {
			mEmptyMsgIcon.setVisibility(View.VISIBLE);
			mLv.unShowMoreItemView();
		} else {
			if (mPageNo < mPageNum) {
				mLv.showMoreItemView();
				mEmptyMsgIcon.setVisibility(View.GONE);
				mLv.haveMoreItem();
			} else {
				mLv.noMoreItem();
			}

		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Hides the footer's tips layout and shows the given text as plain, non-clickable text.
	 */
	private void AddListFootView(String text) {
		((RelativeLayout) mListFootView.findViewById(R.id.listmore_tips_layout))
				.setVisibility(View.GONE);
		TextView tv = (TextView) mListFootView
				.findViewById(R.id.list_more_item_emptytext);
		tv.setText(text);
		tv.setClickable(false);
	}

	private void RemoveListFootView() {
		mLv.removeFooterView(mListFootView);
	}

	/**
	 * Caches the three row views found once per inflated row, so recycled rows skip the lookups.
	 */
	static class IconViewHolder {
		public TextView mNickName;
		public TextView mContent;
		public ImageView mIcon;
	}

	/**
	 * Adapter over mMessageList. Here position is the index into mMessageList itself, while the
	 * list's own click and context-menu positions are one higher.
	 */
	private class MessageListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MessageListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mMessageList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Util
					.log(TAG, position + " " + convertView);
			final MessageItem item = mMessageList.get(position);
			IconViewHolder holder = null;

			// The holder is stored under the msg_tag_first key because the plain view tag is
			// overwritten with tmp at the end of every call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.my_msg_list_item, null);

				holder = new IconViewHolder();
				holder.mNickName = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.mContent = (TextView) convertView
						.findViewById(R.id.msg_content);
				holder.mIcon = (ImageView) convertView
						.findViewById(R.id.msg_userico);
				convertView.setTag(R.id.msg_tag_first, holder);
			} else {
				holder = (IconViewHolder) convertView
						.getTag(R.id.msg_tag_first);
			}

			// Ignore flag for this message id: set false by onGetMessageList and true by a row
			// click. It chooses which of the two button states the row gets.
			Boolean mBoolean = mShowIgnoreMap.get(item.mMsgId);
			int tmp = 0;// 方便判定是哪个

			Button operate_button = (Button) convertView
					.findViewById(R.id.operate_button);// 点击按钮

			// 头像layout
			RelativeLayout msgUsericonLayout = (RelativeLayout) convertView
					.findViewById(R.id.msg_userico_layout);
			// Views are recycled across message types, so visibility, text and images are reset
			// before each type fills them in.
			msgUsericonLayout.setVisibility(View.VISIBLE);
			// 精彩主题消息图标
			ImageView msgSuperico = (ImageView) convertView
					.findViewById(R.id.msg_superico);
			msgSuperico.setVisibility(View.GONE);

			holder.mContent.setText("");
			holder.mContent.setVisibility(View.VISIBLE);
			holder.mNickName.setVisibility(View.VISIBLE);

			holder.mNickName.setText(item.mNickname);

			holder.mIcon.setBackgroundDrawable(null);
			holder.mIcon.setImageDrawable(null);
			// Avatar lookup: an existing local icon file is used at once. Otherwise a cached
			// UserProp leads straight to an icon request (case 0); without one, a user-properties
			// request (case 2) comes first. Either way the view is recorded in mHashMap so the
			// reply can fill it.
			if (item.mMsgType == 1) { // 申请查看
				String mIconFilePath = fileManager.getUserIconPath(item.mOperator);
				if (Util.isFileExist(mIconFilePath)) {
					mIconDrawable = Drawable.createFromPath(mIconFilePath);
					holder.mIcon.setImageDrawable(mIconDrawable);
					mIconDrawable = null;
				} else {
					if (muserInfoMap.get(item.mOperator) != null) {
						UserProp prop = muserInfoMap.get(item.mOperator);
						mFeedBox
								.getUserIcon(UserInfoManager.getUserIconUrl(prop
										.mUserName), prop.mUserId,
										mHandler, item.mOperator);
					} else {
						mFeedBox.getUserProp(item.mOperator, mHandler,
								item.mOperator);
					}

				}

				mHashMap.put(item.mOperator, holder.mIcon);
				Util.log(TAG, "HOLDER.MICON = "
						+ holder.mIcon.toString());
				holder.mContent.setText("申请查看 我的  " + item.mNodeName
						+ " 主题");
				// 点击事件
				tmp = R.drawable.agree_selector;// 同意

				// The delete listener uses the captured item directly, while the agree listener
				// looks the row up again by position when clicked.
				if (mBoolean) {
					operate_button
							.setBackgroundResource(R.drawable.ignore_selector);
					mTagMap.put(mMessageList.get(position).mMsgId,
							R.drawable.ignore_selector);
					operate_button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showProgressDlg();
							mFeedBox.deleteMessage("" + item.mMsgId,
									item.mOperator + ":" + item.mNodeId,
									mHandler, item.mMsgId + "");
						}
					});
				} else {
					operate_button
							.setBackgroundResource(R.drawable.agree_selector);
					mTagMap.put(mMessageList.get(position).mMsgId,
							R.drawable.agree_selector);
					operate_button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							showProgressDlg();

							MessageItem item = mMessageList.get(position);
							UserInfo user = mFeedBox.getCurUser();
							mFeedBox.agree(item.mMsgId, item.mOperator, user
									.mUserID, item.mNodeId, mHandler,
									item.mMsgId + "");
						}
					});
				}
			} else if (item.mMsgType == 2) { // 已接受您访问申请

				// Same avatar lookup as for type 1.
				String mIconFilePath = fileManager.getUserIconPath(item.mOperator);
				if (Util.isFileExist(mIconFilePath)) {
					mIconDrawable = Drawable.createFromPath(mIconFilePath);
					holder.mIcon.setImageDrawable(mIconDrawable);
					mIconDrawable = null;
				} else {
					if (muserInfoMap.get(item.mOperator) != null) {
						UserProp prop = muserInfoMap.get(item.mOperator);
						mFeedBox
								.getUserIcon(UserInfoManager.getUserIconUrl(prop
										.mUserName), prop.mUserId,
										mHandler, item.mOperator);
					} else {
						mFeedBox.getUserProp(item.mOperator, mHandler,
								item.mOperator);
					}
				}

				mHashMap.put(item.mOperator, holder.mIcon);
				Util.log(TAG, "HOLDER.MICON = "
						+ holder.mIcon.toString());
				holder.mContent.setText("已接受您对 " + item.mNodeName + " "
						+ "的访问申请");

				// 点击事件
				tmp = R.drawable.view_sub_selector;// 查看
				if (mBoolean) {
					operate_button
							.setBackgroundResource(R.drawable.ignore_selector);
					mTagMap.put(mMessageList.get(position).mMsgId,
							R.drawable.ignore_selector);
					operate_button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showProgressDlg();
							mFeedBox.deleteMessage("" + item.mMsgId,
									item.mOperator + ":" + item.mNodeId,
									mHandler, item.mMsgId + "");
						}
					});
				} else {
					operate_button
							.setBackgroundResource(R.drawable.view_sub_selector);
					mTagMap.put(mMessageList.get(position).mMsgId,
							R.drawable.view_sub_selector);
					operate_button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							FolderInfoManager manager = new FolderInfoManager();
							MessageItem item = mMessageList.get(position);

							manager.getFolderProp(item.mOperator,
									item.mNodeId, new FolderInfoManager.GetFolderProp() {

										@Override
										public void onGetFolderProp(int err,
												Return.Prop prop) {
											if (err == 0) {
												FolderActivity
														.startFolderActivity(
																MessageListActivity.this,
																prop.mNodeId,
																prop.mUserId,
																"/"
																		+ prop.mNodeName
																		+ "/");
											} else {
												String errorString = FolderProtocol
														.getErrorMessage(err);
												Toast
														.makeText(
																MessageListActivity.this,
																errorString,
																Toast.LENGTH_SHORT)
														.show();

											}
										}
									});
						}
					});
				}
			} else if (item.mMsgType == 4) { // 不加精
				// Type 4 rows have no sender avatar: the nickname and icon layout are hidden and
				// the theme icon is shown instead, with the reason appended to the text.
				holder.mNickName.setVisibility(View.GONE);
				msgUsericonLayout.setVisibility(View.GONE);
				msgSuperico.setVisibility(View.VISIBLE);
				holder.mContent.setText("我的主题 “" + item.mNodeName
						+ "”申请成为“精品主题”，未通过审核.原因：" + item.mReason);

				// 点击事件
				tmp = R.drawable.view_sub_selector;// 查看

				if (mBoolean) {
					operate_button
							.setBackgroundResource(R.drawable.ignore_selector);
					mTagMap.put(mMessageList.get(position).mMsgId,
							R.drawable.ignore_selector);
					operate_button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							showProgressDlg();
							mFeedBox.deleteMessage("" + item.mMsgId,
									item.mOperator + ":" + item.mNodeId,
									mHandler, item.mMsgId + "");
						}
					});
				} else {
					operate_button
							.setBackgroundResource(R.drawable.view_sub_selector);
					mTagMap.put(mMessageList.get(position).mMsgId,
							R.drawable.view_sub_selector);
					operate_button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							MessageItem item = mMessageList.get(position);
							// Opens the folder straight away with the current user's id, without
							// the property lookup used for type 2.
							FolderActivity.startFolderActivity(
									MessageListActivity.this, item.mNodeId,
									mFeedBox.getCurUser().mUserID, "/"
											+ item.mNodeName + "/");
						}

					});
				}
			}

			// Alternates row backgrounds by index; e.g. positions 1 and 3 get ce_list_item_next,
			// while 0 and 2 get ce_list_item.
			if (1 == (position % 2)) {// 当前显示第二项 ，数组下标为 1
				convertView.setBackgroundResource(R.color.ce_list_item_next);
			} else {
				convertView.setBackgroundResource(R.color.ce_list_item);
			}

			// 设置Tag，方便Item中的View Data Tag, 设置
			// GetView 保证所有的View 都不会被赋值为同一个值
			convertView.setTag(tmp);

			return convertView;
		}
	}

	/** The row of the message with this id in mMessageList, or -1 once it is gone. */
	private int indexOfMessage(int msgId) {
		// Searches by message id because rows may have shifted since the request was sent; e.g.
		// for ids [4, 7, 9] a reply for 7 gives 1, and a second reply for the same id gives -1.
		for (int k = 0; k < mMessageList.size(); k++) {
			if (mMessageList.get(k).mMsgId == msgId) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Shown while a delete, agree or delete-all is pending; reply cases 210, 1100 and 1101 hide it
	 * again.
	 */
	private void showProgressDlg() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void unshowProgressDlg() {
		mProgressBar.setVisibility(View.GONE);
	}

}
