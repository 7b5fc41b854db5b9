package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.cyvolio.walkbox.protocol.file.Counts;
import com.cyvolio.walkbox.protocol.file.File;
import com.cyvolio.walkbox.protocol.file.FileDetail;
import com.cyvolio.walkbox.protocol.file.FileList;
import com.cyvolio.walkbox.protocol.file.FileProtocol;
import com.cyvolio.walkbox.protocol.file.FileProxy;
import com.cyvolio.walkbox.protocol.file.FileProxyList;
import com.cyvolio.walkbox.protocol.folder.FolderProtocol;
import com.cyvolio.walkbox.protocol.user.Return;
import java.util.Hashtable;

/**
 * Runs each queued request on a new protocol object and reports the result to the caller's
 * Handler. Requests are keyed by the integer in Message.arg1. Every do* method expects an entry
 * for that key to be in mBoxes already; otherwise get returns null and the mProtocol write throws.
 */
public class FeedBox {
	/**
	 * Maps a request id to its entry. An entry is removed only after its completion callback has
	 * run.
	 */
	private Hashtable<Integer, ProtocolEntity> mBoxes;

	/**
	 * State for one request. mCancel starts false. Once it is set, the callback still runs and
	 * still removes the entry, but it sends nothing to mListener.
	 */
	private class ProtocolEntity {
		public boolean mCancel;
		public Protocol mProtocol;
		public Handler mListener;
		public String mUserData;

		public ProtocolEntity(Protocol prot, Handler listener, String str) {
			this.mProtocol = prot;
			this.mListener = listener;
			this.mUserData = str;
			this.mCancel = false;
		}
	}

	/**
	 * The reply has what set to the operation's code (208 here), arg1 the error code, arg2 the
	 * request id and obj the result. Its data Bundle carries the caller's string under "userData".
	 * Every do* method below builds its reply this way.
	 */
	private void doChangeCollaboratorStatus(Message msg) {
		FolderProtocol protocol = new FolderProtocol();
		// The id rides on the protocol object as a boxed Integer, so the callback can find the
		// same entry. It must equal the mBoxes key or the callback's lookup misses.
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		// Replaces the protocol the entry held with the one doing this request.
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.changeCollaboratorStatus(b.getString("userId"), b.getString("nodeId"), b.getString("collaboratorId"), b.getInt("status"), null,
				new FolderProtocol.ChangeCollaboratorStatusListener() {

					@Override
					public void onCompleted(int errorCode, Integer rtn, FolderProtocol obj) {
						// This runs before the cancel check, so a session error is still reported
						// for cancelled requests and ones with no listener.
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						// The entry must still be in mBoxes when this callback runs, or the
						// mCancel read throws. The same holds in every callback below.
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(208, errorCode, id.intValue(), rtn);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						// Removal happens whether the result was delivered, cancelled or had no
						// listener, so no finished request stays in the table.
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * The reply code is 209 and obj holds the Integer result.
	 */
	private void doApply(Message msg) {
		FolderProtocol protocol = new FolderProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.apply(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("answer"), 
				new FolderProtocol.ApplyListener() {					

					@Override
					public void onCompleted(int errorCode, Integer rtn, FolderProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(209, errorCode, id.intValue(), rtn);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * The reply code is 210 and obj is always null, so only the error code gives the outcome.
	 * "msgId" must be stored as an int; a missing key or another type gives 0.
	 */
	private void doAgree(Message msg) {
		FolderProtocol protocol = new FolderProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.agree(
				b.getInt("msgId"), 
				b.getString("agreeUserId"), 
				b.getString("userId"), 
				b.getString("nodeId"), 
				new FolderProtocol.AgreeListener() {
					@Override
					public void onCompleted(int errorCode, FolderProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(210, errorCode, id.intValue(), null);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * File requests reply with codes from 0x12c upward. This one puts the FileList in obj.
	 */
	private void doGetFileList(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.getFileList(b.getString("userId"), b.getString("path"), new FileProtocol.GetFileListListener() {
			@Override
			public void onCompleted(int errorCode, FileList fileList, FileProtocol obj) {
				FeedBox.this.showSessionInvalidIfNecessary(errorCode);
				Integer id = (Integer) obj.getUserData();
				FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
				if ((!entity.mCancel) && (entity.mListener != null)) {
					Message msg = entity.mListener.obtainMessage(0x12c, errorCode, id.intValue(), fileList);
					Bundle b = new Bundle();
					b.putString("userData", entity.mUserData);
					msg.setData(b);
					msg.sendToTarget();
				}
				FeedBox.this.mBoxes.remove(id);
			}
		});
	}

	/**
	 * This has the same reply shape as doGetFileList, but its code is 0x12d and the lookup is by
	 * node id instead of path.
	 */
	private void doGetFileListByNode(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.getFileListByNode(b.getString("userId"), b.getString("nodeId"), new FileProtocol.GetFileListListener() {
			@Override
			public void onCompleted(int errorCode, FileList fileList, FileProtocol obj) {
				FeedBox.this.showSessionInvalidIfNecessary(errorCode);
				Integer id = (Integer) obj.getUserData();
				FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
				if ((!entity.mCancel) && (entity.mListener != null)) {
					Message msg = entity.mListener.obtainMessage(0x12d, errorCode, id.intValue(), fileList);
					Bundle b = new Bundle();
					b.putString("userData", entity.mUserData);
					msg.setData(b);
					msg.sendToTarget();
				}
				FeedBox.this.mBoxes.remove(id);
			}
		});
	}

	/**
	 * The file comes in msg.obj, not in the Bundle. Anything other than a File or null fails the
	 * cast. The reply's obj is the thumbnail path string.
	 */
	private void doGetFileThumb(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.getThumb(b.getString("userId"), (File) msg.obj, new FileProtocol.GetThumbListener() {
			@Override
			public void onCompleted(int errorCode, String path, FileProtocol obj) {
				FeedBox.this.showSessionInvalidIfNecessary(errorCode);
				Integer id = (Integer) obj.getUserData();
				FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
				if ((!entity.mCancel) && (entity.mListener != null)) {
					Message msg = entity.mListener.obtainMessage(0x12e, errorCode, id.intValue(), path);
					Bundle b = new Bundle();
					b.putString("userData", entity.mUserData);
					msg.setData(b);
					msg.sendToTarget();
				}
				FeedBox.this.mBoxes.remove(id);
			}
		});
	}

	/**
	 * "size" is read with getInt here but with getLong in doSaveFile. A Bundle value stored with
	 * the other type reads back as 0, as does a missing key.
	 */
	private void doAddFile(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.addFile(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("path"), 
				b.getInt("size"), 
				new FileProtocol.AddFileListener() {					
					@Override
					public void onCompleted(int errorCode, FileProxy proxy, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x130, errorCode, id.intValue(), proxy);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * A missing "isDir" key reads as false.
	 */
	private void doRemoveFile(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.removeFile(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("path"), 
				b.getString("name"), 
				b.getBoolean("isDir"), 
				new FileProtocol.RemoveFileListener() {
					public void onCompleted(int errorCode, com.cyvolio.walkbox.protocol.file.Return.RemoveRtn rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x131, errorCode, id.intValue(), rtn);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * This method reads "isFile", unlike "isDir" in doRemoveFile. A missing key reads as false.
	 * The reply's obj is the FileProxyList.
	 */
	private void doRenameFile(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.renameFile(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("path"), 
				b.getString("name"), 
				b.getString("newName"), 
				b.getBoolean("isFile"), 
				new FileProtocol.RenameFileListener() {

					@Override
					public void onCompleted(int errorCode, FileProxyList proxyList, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x132, errorCode, id.intValue(), proxyList);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * The source and destination each have their own user key. "size" must be put as a long, or it
	 * reads as 0.
	 */
	private void doSaveFile(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.save(
				b.getString("fromUserId"), 
				b.getString("fromPath"), 
				b.getString("toUserId"), 
				b.getString("toPath"), 
				b.getLong("size"), 
				new FileProtocol.SaveListener() {

					@Override
					public void onCompleted(int errorCode, com.cyvolio.walkbox.protocol.file.Return.SaveRtn rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x133, errorCode, id.intValue(), rtn);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * The reply code is 0x134 and obj is always null.
	 */
	private void doSaveFileByNode(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.saveByNode(
				b.getString("fromUserId"), 
				b.getString("fromNodeId"), 
				b.getString("toUserId"), 
				b.getString("toPath"), 
				new FileProtocol.SaveExListener() {

					@Override
					public void onCompleted(int errorCode, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x134, errorCode, id.intValue(), null);
							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	private void doGetNodeAndStatus(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.getNodeAndStatus(b.getString("userId"), b.getString("nodeId"),
				new FileProtocol.GetNodeAndStatusListener() {
					@Override
					public void onCompleted(int errorCode, com.cyvolio.walkbox.protocol.file.Return.NodeAndStatus rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x135, errorCode, id.intValue(), rtn);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * The result is typed only as Object, so a receiver has to check its runtime type before
	 * casting.
	 */
	private void doGetPreviewInfo(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.getPreviewInfo(
				b.getString("userId"), 
				b.getString("nodeId"), 
				b.getString("filename"),
				new FileProtocol.GetPreviewInfoListener() {
					public void onCompleted(int errorCode, Object rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x136, errorCode, id.intValue(), rtn);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * obj holds the Counts result. A missing "userId" or "nodeId" is passed on as null.
	 */
	private void doGetCounts(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.getCounts(
				b.getString("userId"), 
				b.getString("nodeId"),
				new FileProtocol.GetCountsListener() {
					@Override
					public void onCompleted(int errorCode, Counts c, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x137, errorCode, id.intValue(), c);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	private void doGetNodeAndStatusEx(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();

		protocol.getNodeAndStatusEx(b.getString("userId"), b.getString("nodeId"),
				new FileProtocol.GetNodeAndStatusExListener() {
					@Override
					public void onCompleted(int errorCode, com.cyvolio.walkbox.protocol.file.Return.NodeAndStatusEx rtn, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x136, errorCode, id.intValue(), rtn);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	private void doEditFileProp(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.editFileProp(
				b.getString("userId"), 
				b.getString("nodeId"),
				b.getString("desc"),
				new FileProtocol.EditFilePropListener() {

					@Override
					public void onCompleted(int errorCode, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x137, errorCode, id.intValue(), null);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	/**
	 * This and doGetFileDetail both put a FileDetail in obj. Receivers tell them apart only by
	 * what: 0x139 here and 0x138 there.
	 */
	private void doGetFileContent(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.getFileContent(
				b.getString("userId"), 
				b.getString("nodeId"),
				new FileProtocol.GetFileContentListener() {

					@Override
					public void onCompleted(int errorCode, FileDetail detail, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x139, errorCode, id.intValue(), detail);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}

	private void doGetFileDetail(Message msg) {
		FileProtocol protocol = new FileProtocol();
		protocol.setUserData(msg.arg1);

		ProtocolEntity entity = (ProtocolEntity) this.mBoxes.get(msg.arg1);
		entity.mProtocol = protocol;

		Bundle b = msg.getData();
		protocol.getFileDetail(
				b.getString("userId"), 
				b.getString("nodeId"),
				new FileProtocol.GetFileDetailListener() {

					@Override
					public void onCompleted(int errorCode, FileDetail detail, FileProtocol obj) {
						FeedBox.this.showSessionInvalidIfNecessary(errorCode);
						Integer id = (Integer) obj.getUserData();
						FeedBox.ProtocolEntity entity = (FeedBox.ProtocolEntity) FeedBox.this.mBoxes.get(id);
						if ((!entity.mCancel) && (entity.mListener != null)) {
							Message msg = entity.mListener.obtainMessage(0x138, errorCode, id.intValue(), detail);

							Bundle b = new Bundle();
							b.putString("userData", entity.mUserData);
							msg.setData(b);
							msg.sendToTarget();
						}
						FeedBox.this.mBoxes.remove(id);
					}
				});
	}
}
