package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import com.cyvolio.walkbox.protocol.fileadapter.FileAdapterData;
import com.cyvolio.walkbox.protocol.fileadapter.FileAdapterProtocol;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxProtocol;
import com.cyvolio.walkbox.protocol.visit.FileUserPage;
import com.cyvolio.walkbox.protocol.visit.VisitProtocol;
import com.cyvolio.walkbox.protocol.waterfall.CategoryItem;
import com.cyvolio.walkbox.protocol.waterfall.NoviceGuideMenuItem;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallPage;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallProtocol;
import com.cyvolio.walkbox.service.IFeedBoxService;
import java.util.Hashtable;
import java.util.List;

/**
 * Runs protocol requests keyed by an integer request id. Each request's state lives in mBoxes from
 * dispatch until its completion callback removes it.
 */
public class FeedBox {
	/**
	 * Keyed by request id. An entry is read when its request starts and again when its callback
	 * fires, and the callback removes it.
	 */
	private Hashtable<Integer, ProtocolEntity> mBoxes;
	/**
	 * Assigned inside MessageThread.run on that thread, so it stays null until the thread has
	 * prepared its Looper.
	 */
	private Handler mMessageQueue;

	/**
	 * Precondition for this and every other do* method: mBoxes must already hold an entry for
	 * msg.arg1. Otherwise pe is null and the assignment below throws NullPointerException.
	 */
	private void doGetSingleCategoryPopular(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		// The request id travels on the protocol as an Integer, so the callback can find its entry
		// again from the protocol alone.
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		// Missing bundle keys arrive as null for "code" and 0 for "pageNo".
		p.getSingleCategoryPopular(b.getString("code"), b.getInt("pageNo"),
				new WaterfallProtocol.GetSinglePopularListener() {
					@Override
					public void onCompleted(int error, WaterfallPage page,
							Protocol protocol) {
						// This runs before the cancel check, so a session error is reported even
						// for a cancelled request.
						showSessionInvalidIfNecessary(error);
						// This is the value passed to setUserData when the request started.
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						// A cancelled entry, or one without a listener, gets no reply but still
						// reaches the removal below.
						if (!pe.mCancel && pe.mListener != null) {
							// Reply layout shared by all do* methods: what is the fixed code for
							// this request kind, arg1 the error, arg2 the request id, obj the
							// result.
							Message msg = pe.mListener.obtainMessage(
									1308,
									error, reqId, page);
							Bundle d = new Bundle();
							// The caller's string comes back under "userData", so the listener can
							// tie the reply to its own context.
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						// Removal happens on every completion, cancelled or not, so nothing may
						// look up this id afterwards.
						mBoxes.remove(reqId);
					}

				});
	}

	/**
	 * Takes no bundle arguments; only msg.arg1 is read.
	 */
	private void doGetNoviceGuideMenu(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		p.getNoviceGuideMenu(new WaterfallProtocol.GetNoviceGuideMenuListener() {
			@Override
			public void onCompleted(int error,
					List<NoviceGuideMenuItem> items, Protocol protocol) {
				showSessionInvalidIfNecessary(error);
				Integer reqId = (Integer) protocol.getUserData();
				ProtocolEntity pe = mBoxes.get(reqId);
				if (!pe.mCancel && pe.mListener != null) {
					Message msg = pe.mListener
							.obtainMessage(
									1309,
									error, reqId, items);
					Bundle d = new Bundle();
					d.putString("userData", pe.mUserData);
					msg.setData(d);
					msg.sendToTarget();
				}

				mBoxes.remove(reqId);
			}
		});
	}

	/**
	 * Reads "themeCode" and "pageNo". The reply obj is a FolderStyleBoxPage.
	 */
	private void doGetBest(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getBest(b.getString("themeCode"), b.getInt("pageNo"),
				new WaterfallProtocol.GetBestListener() {
					@Override
					public void onCompleted(int error,
							FolderStyleBoxPage page, Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener.obtainMessage(
									1304, error, reqId,
									page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}

	/**
	 * Takes no bundle arguments. The reply obj is a List of CategoryItem.
	 */
	private void doGetCategorys(Message msg) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		p.getCategorys(new WaterfallProtocol.GetCategorysListener() {
			@Override
			public void onCompleted(int error, List<CategoryItem> items,
					Protocol protocol) {
				showSessionInvalidIfNecessary(error);
				Integer reqId = (Integer) protocol.getUserData();
				ProtocolEntity pe = mBoxes.get(reqId);
				if (!pe.mCancel && pe.mListener != null) {
					Message msg = pe.mListener.obtainMessage(
							1305, error, reqId, items);
					Bundle d = new Bundle();
					d.putString("userData", pe.mUserData);
					msg.setData(d);
					msg.sendToTarget();
				}

				mBoxes.remove(reqId);
			}
		});
	}

	/**
	 * Reads only "userId". The reply obj is a List of FolderStyleBox rather than a page.
	 */
	private void doGetUserStyleBox(Message msg) {
		FolderStyleBoxProtocol p = new FolderStyleBoxProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle d = msg.getData();
		p.getUserStyleBox(d.getString("userId"),
				new FolderStyleBoxProtocol.GetUserStyleBoxListener() {
					@Override
					public void onCompleted(int error, List<FolderStyleBox> items,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener.obtainMessage(
									1400,
									error, reqId, items);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);						
					}
				});
	}

	/**
	 * Reads "userId", "pageNo" and "pageSize"; missing ints arrive as 0.
	 */
	private void doGetRecommendStyleBox(Message msg) {
		FolderStyleBoxProtocol p = new FolderStyleBoxProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle d = msg.getData();
		p.getRecommendStyleBox(d.getString("userId"), d.getInt("pageNo"),
				d.getInt("pageSize"),
				new FolderStyleBoxProtocol.GetRecommendStyleBoxListener() {
					@Override
					public void onCompleted(int error, FolderStyleBoxPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener.obtainMessage(
									1401,
									error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);						
					}
				});
	}

	/**
	 * Uses the same keys as doGetRecommendStyleBox; only the protocol call and reply code differ.
	 */
	private void doGetFollowingStyleBox(Message msg) {
		FolderStyleBoxProtocol p = new FolderStyleBoxProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle d = msg.getData();
		p.getFollowingStyleBox(d.getString("userId"), d.getInt("pageNo"),
				d.getInt("pageSize"),
				new FolderStyleBoxProtocol.GetFollowingStyleBoxListener() {
					@Override
					public void onCompleted(int error, FolderStyleBoxPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener.obtainMessage(
									1402,
									error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}

	/**
	 * Reads only "themeCode", with no paging arguments.
	 */
	private void doGetIndroduceStyleBox(Message msg) {
		FolderStyleBoxProtocol p = new FolderStyleBoxProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getIntroduceStyleBox(b.getString("themeCode"),
				new FolderStyleBoxProtocol.GetIntroduceStyleBoxListener() {
					@Override
					public void onCompleted(int error, FolderStyleBoxPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener.obtainMessage(
									1403,
									error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * "type" is forwarded to the protocol. doAddLike and doDelLikeOrSave take no type.
	 */
	private void doAddLikeOrSave(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.addLikeOrSave(b.getString("userId"), b.getString("nodeId"), b.getInt("type"),
				new VisitProtocol.AddLikeOrSaveListener() {
					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Return.LikeCounts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener
									.obtainMessage(
											1500,
											error, reqId, counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Reads "userId" and "nodeId" only, unlike doAddLikeOrSave.
	 */
	private void doDelLikeOrSave(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.delLikeOrSave(b.getString("userId"), b.getString("nodeId"),
				new VisitProtocol.DelLikeOrSaveListener() {
					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Return.LikeCounts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener
									.obtainMessage(
											1501,
											error, reqId, counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Reads "userId", "nodeId", "type", "pageNo" and "pageSize"; missing ints arrive as 0.
	 */
	private void doGetFileUserPage(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getFileUserPage(b.getString("userId"), b.getString("nodeId"), b.getInt("type"),
				b.getInt("pageNo"), b.getInt("pageSize"),
				new VisitProtocol.GetFileUserPageListener() {
					@Override
					public void onCompleted(int error, FileUserPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener
									.obtainMessage(
											1502,
											error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Takes the same keys as doGetFileUserPage except "type".
	 */
	private void doGetBrowsingPage(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getBrowsingPage(b.getString("userId"), b.getString("nodeId"),
				b.getInt("pageNo"), b.getInt("pageSize"),
				new VisitProtocol.GetBrowsingPageListener() {
					@Override
					public void onCompleted(int error, FileUserPage page,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener
									.obtainMessage(
											1503,
											error, reqId, page);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * The reply obj is visit.Counts, not the Return.LikeCounts that the like and save requests
	 * return.
	 */
	private void doGetVisitCounts(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getCounts(b.getString("userId"), b.getString("nodeId"),
				new VisitProtocol.GetCountsListener() {
					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Counts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener
									.obtainMessage(
											1504,
											error, reqId, counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}
						mBoxes.remove(reqId);						
					}
				});
	}
	
	private void doAddLike(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.addLike(b.getString("userId"), b.getString("nodeId"),
				new VisitProtocol.AddLikeListener() {

					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Return.LikeCounts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener.obtainMessage(
									1505, error, reqId,
									counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}

						mBoxes.remove(reqId);
					}
				});
	}
	
	private void doDelLike(Message msg) {
		VisitProtocol p = new VisitProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.delLike(b.getString("userId"), b.getString("nodeId"),
				new VisitProtocol.DelLikeListener() {
					@Override
					public void onCompleted(int error,
							com.cyvolio.walkbox.protocol.visit.Return.LikeCounts counts,
							Protocol protocol) {
						showSessionInvalidIfNecessary(error);
						Integer reqId = (Integer) protocol.getUserData();
						ProtocolEntity pe = mBoxes.get(reqId);
						if (!pe.mCancel && pe.mListener != null) {
							Message msg = pe.mListener.obtainMessage(
									1506, error, reqId,
									counts);
							Bundle d = new Bundle();
							d.putString("userData", pe.mUserData);
							msg.setData(d);
							msg.sendToTarget();
						}
						mBoxes.remove(reqId);
					}
				});
	}
	
	/**
	 * Reads only "fileName". This is the one FileAdapterProtocol request here.
	 */
	private void doGetAdapter(Message msg) {
		FileAdapterProtocol p = new FileAdapterProtocol();
		p.setUserData(msg.arg1);
		ProtocolEntity pe = mBoxes.get(msg.arg1);
		pe.mProtocol = p;
		Bundle b = msg.getData();
		p.getAdapter(b.getString("fileName"), new FileAdapterProtocol.GetAdapterListener() {
			@Override
			public void onCompleted(int error, FileAdapterData adapter, Protocol protocol) {
				showSessionInvalidIfNecessary(error);
				Integer reqId = (Integer) protocol.getUserData();
				ProtocolEntity pe = mBoxes.get(reqId);
				if (!pe.mCancel && pe.mListener != null) {
					Message msg = pe.mListener.obtainMessage(
							1600, error, reqId,
							adapter);
					Bundle d = new Bundle();
					d.putString("userData", pe.mUserData);
					msg.setData(d);
					msg.sendToTarget();
				}
				mBoxes.remove(reqId);
				
			}
		});
	}

	private class MessageThread extends Thread {
		private Looper mLooper;

		public void run() {
			// Must come before new Handler() below, which binds to the current thread's Looper and
			// throws if there is none.
			Looper.prepare();

			// Other threads can post only after this assignment; before it they see null.
			mMessageQueue = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					killMessage(msg);
				}
			};

			// Kept so quit() can stop the loop from another thread.
			mLooper = Looper.myLooper();

			// Blocks until the Looper quits; run() returns only after that.
			Looper.loop();
		}

		/**
		 * Does nothing if called before run has stored the Looper, and the thread then keeps
		 * looping once it starts.
		 */
		public void quit() {
			if (mLooper != null)
				mLooper.quit();
		}
	}
	
	/**
	 * Turns one PDF preview page into a download task. Both setters must be called before
	 * createDownloadTask can succeed.
	 */
	public static class PDFPreViewDownloadAdapter {
		private IFeedBoxService mService;
		private com.cyvolio.walkbox.protocol.file.Return.PDFPreviewInfo mPreviewInfo;
		
		public PDFPreViewDownloadAdapter() {
		}
		
		public void setService(IFeedBoxService service) {
			mService = service;
		}
		
		public void setPDFPreViewInfo(com.cyvolio.walkbox.protocol.file.Return.PDFPreviewInfo previewInfo) {
			mPreviewInfo = previewInfo;
		}
		
		/**
		 * Returns -1 without contacting the service when the service or preview info is unset, or
		 * pageNum lies outside 1..mNum. Otherwise it returns the id given by the service.
		 */
		public int createDownloadTask(String userId, String nodeId, 
		        String cloudpath, String name, int pageNum) throws RemoteException {

			int taskId = -1;
			// only pages within the preview's page range are downloaded
			if (mPreviewInfo != null && mService != null && (pageNum >= 1 && pageNum <= mPreviewInfo.mNum)) {
				FileManager fm = new FileManager();
			    // The key joins page and name, e.g. page 3 of "a.pdf" gives "3-a.pdf", so each
			    // page of a file gets its own key.
			    String key = String.format("%d-%s", pageNum, name);
				String path = fm.changeUserPDFPreviewPath(cloudpath, pageNum);
				// The page goes on the URL as an extra "&p=" parameter, e.g. page 3 adds "&p=3" to
				// mUrl.
				taskId = mService.createDownloadTask(userId, nodeId, path, 
						mPreviewInfo.mUrl + "&p=" + pageNum, key, false);					
			}
			return taskId;
		}
	}

	/**
	 * Per-request record. mCancel starts false; once set, it suppresses the reply, though the
	 * callback still runs and removes the entry.
	 */
	private class ProtocolEntity {
		public Protocol mProtocol;
		public Handler mListener;
		public String mUserData;
		public boolean mCancel;

		public ProtocolEntity(Protocol p, Handler l, String userData) {
			mProtocol = p;
			mListener = l;
			mUserData = userData;
			mCancel = false;
		}
	}
}
