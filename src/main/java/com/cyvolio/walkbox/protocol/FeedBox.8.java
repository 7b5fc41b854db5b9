package com.cyvolio.walkbox.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.message.MessageItemList;
import com.cyvolio.walkbox.protocol.message.MessageProtocol;
import com.cyvolio.walkbox.protocol.register.RegisterProtocol;
import com.cyvolio.walkbox.protocol.search.SearchItemList;
import com.cyvolio.walkbox.protocol.search.SearchProtocol;
import com.cyvolio.walkbox.protocol.share.ShareProtocol;
import com.cyvolio.walkbox.protocol.walkbox.MusicInfo;
import com.cyvolio.walkbox.protocol.walkbox.VodInfo;
import com.cyvolio.walkbox.protocol.walkbox.WalkboxProtocol;
import com.cyvolio.walkbox.protocol.waterfall.MenuItem;
import com.cyvolio.walkbox.protocol.waterfall.PopularMenuItem;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallNewsFeed;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallPage;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallProtocol;
import java.util.Hashtable;
import java.util.List;

/**
 * Tracks in-flight protocol requests by integer id in mBoxes. Each do method starts one request
 * for an id whose entry must already be in mBoxes. Its completion callback posts at most one reply
 * to that entry's Handler and then drops the entry. Reply codes are grouped by protocol: 800
 * share, 900s register, 1000s search, 1100s message, 1200s walkbox, 1300s waterfall.
 */
public class FeedBox {
	private Hashtable<Integer, ProtocolEntity> mBoxes;
	
	/**
	 * Per-request state: the running protocol, the Handler that gets the reply (may be null), a
	 * caller string echoed back with the reply, and a cancel flag that starts false.
	 */
	private class ProtocolEntity {
		public Protocol  mProtocol;
		public Handler  mListener;
		public String  mUserData;
		public boolean mCancel;
		
		public ProtocolEntity(Protocol p, Handler l, String ud) {
			this.mProtocol = p;
			this.mListener = l;
			this.mUserData = ud;
			this.mCancel = false;
		}
	}
	
	private void doShareByEmail(Message m) {
		ShareProtocol p = new ShareProtocol();
		// The request id travels with the protocol as its user data. The callback reads it back
		// rather than using m, so each callback finds its own entry. The int is boxed to Integer,
		// which is why the cast in the callback holds.
		p.setUserData(m.arg1);
		
		// The entry for m.arg1 must already exist; get returns null otherwise and the next line
		// throws. The protocol stored here replaces the one given to the constructor, so the entry
		// refers to the request actually running.
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		// Bundle getters give null, 0 or false for missing keys. Absent fields reach the protocol
		// as those values instead of failing here.
		Bundle b = m.getData();
		p.shareByEmail(b.getString("emails"), 
				b.getString("userId"), 
				b.getString("nodeName"), 
				b.getString("content"), 
				b.getString("nodeId"), 
				b.getInt("shareType"), 
				new ShareProtocol.ShareListener() {
					@Override
					public void onCompleted(int err, Integer m, ShareProtocol p) {
						// This runs before the cancel check, so it sees err even for a cancelled
						// request.
						showSessionInvalidIfNecessary(err);
						Integer pid = (Integer)p.getUserData();
						// The entry must still be in mBoxes when this runs, or e is null on the
						// next line. A cancelled request keeps its entry with mCancel set, and the
						// entry is removed only at the end of this callback.
						ProtocolEntity e = mBoxes.get(pid);
						
						// Cancelled requests and entries with no Handler get no reply, but their
						// entry is still removed below.
						if (!e.mCancel && e.mListener != null) {
							// Reply layout: what is 800, arg1 is the protocol's error code, arg2
							// is the request id, and obj is the result. For example, request 7
							// finishing with err 3 arrives as what 800, arg1 3, arg2 7.
							Message m2 = e.mListener.obtainMessage(800, err, pid, m);
							Bundle b = new Bundle();
							// The caller's own string comes back under "userData", so the receiver
							// can tell replies apart beyond the numeric id.
							b.putString("userData", e.mUserData);
							m2.setData(b);
							m2.sendToTarget();
						}
						
						// The entry is removed whether or not a reply was sent, so an id gets
						// exactly one completion. Reusing an id after this needs a new entry.
						mBoxes.remove(pid);
					}
				});
	}
	
	private void doCheckBind(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.checkBind(b.getString("account"), new RegisterProtocol.CheckBindListener(){
			@Override
			public void onCompleted(int err, String rsp, RegisterProtocol p) {
				// Register callbacks, like the walkbox ones, do not call
				// showSessionInvalidIfNecessary, unlike share, search, message and waterfall.
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m2 = e.mListener.obtainMessage(900, err, pid, rsp);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m2.setData(b);
					m2.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	private void doCheckPassword(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.checkPassword(b.getString("password"), new RegisterProtocol.CheckPwdListener() {
			@Override
			public void onCompleted(int err, String msg, RegisterProtocol p) {
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m2 = e.mListener.obtainMessage(901, err, pid, msg);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m2.setData(b);
					m2.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	private void doSendSms(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.sendSms(b.getString("number"), new RegisterProtocol.SendSmsListener() {
			@Override
			public void onCompleted(int err, String msg, RegisterProtocol p) {
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m2 = e.mListener.obtainMessage(902, err, pid, msg);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m2.setData(b);
					m2.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	private void doRegister(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.register(b.getString("account"), 
				b.getString("password"), 
				b.getString("nickname"), 
				b.getString("verifyCode"), 
				new RegisterProtocol.RegisterListener() {
					@Override
					public void onCompleted(int err, String msg, RegisterProtocol p) {
						Integer pid = (Integer)p.getUserData();
						ProtocolEntity e = mBoxes.get(pid);
						
						if (!e.mCancel && e.mListener != null) {
							Message m2 = e.mListener.obtainMessage(903, err, pid, msg);
							Bundle b = new Bundle();
							b.putString("userData", e.mUserData);
							m2.setData(b);
							m2.sendToTarget();
						}
						
						mBoxes.remove(pid);
					}	
				});
	}
	
	private void doGetVerifyCode(Message m) {
		RegisterProtocol p = new RegisterProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getVerifyCode(new RegisterProtocol.GetVerifyCodeListener() {
			@Override
			public void onCompleted(int err, byte[] gif, RegisterProtocol p) {
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// obj carries the raw bytes the listener received as gif.
					Message m2 = e.mListener.obtainMessage(904, err, pid, gif);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m2.setData(b);
					m2.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}
		});
	}
	
	private void doSearch(Message m) {
		SearchProtocol p = new SearchProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		// A missing pageSize or pageNo reaches the search as 0.
		p.search(b.getString("key"), b.getInt("pageSize"), b.getInt("pageNo"), new SearchProtocol.SearchListener() {
			@Override
			public void onCompleted(int err, SearchItemList itemList, SearchProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// This local m shadows the method's parameter. The reply is a new message
					// obtained from the listener's Handler, not the request message.
					Message m = e.mListener.obtainMessage(1000, err, pid, itemList);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doSearchForStyleBox(Message m) {
		SearchProtocol p = new SearchProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.searchForStyleBox(b.getString("key"), b.getInt("pageNo"), new SearchProtocol.SearchForStyleBoxListener() {
			@Override
			public void onCompleted(int err, FolderStyleBoxPage item, SearchProtocol p) {
				showSessionInvalidIfNecessary(err);
				
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1001, err, pid, item);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doGetMessageList(Message m) {
		MessageProtocol p = new MessageProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.getList(b.getInt("pageNo"), b.getInt("pageSize"), b.getInt("filter"), new MessageProtocol.GetListListener() {
			@Override
			public void onCompleted(int err, MessageItemList itemList, MessageProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1100, err, pid, itemList);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doDeleteMessage(Message m) {
		MessageProtocol p = new MessageProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.delete(b.getString("msgIds"), b.getString("nodes"), new MessageProtocol.DeleteListener() {
			@Override
			public void onCompleted(int err, MessageProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// A delete has no result object, so obj is null and only arg1 (error) and arg2
					// (request id) carry data.
					Message m = e.mListener.obtainMessage(1101, err, pid, null);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doGetLatestMessage(Message m) {
		MessageProtocol p = new MessageProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getLatest(new MessageProtocol.GetLatestListener() {
			@Override
			public void onCompleted(int err, com.cyvolio.walkbox.protocol.message.Return.LatestCount count,
					MessageProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1102, err, pid, count);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doGetMessageCount(Message m) {
		MessageProtocol p = new MessageProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getCount(new MessageProtocol.GetCountListener() {
			@Override
			public void onCompleted(int err, Integer count, MessageProtocol p) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1103, err, pid, count);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doPlayVod(Message m) {
		WalkboxProtocol p = new WalkboxProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		// A missing isHd arrives as false.
		p.playVod(b.getString("userId"), b.getString("path"), b.getBoolean("isHd"), new WalkboxProtocol.PlayVodListener() {
			@Override
			public void onCompleted(int err, VodInfo info, WalkboxProtocol p) {
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1200, err, pid, info);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	private void doPlayMusic(Message m) {
		WalkboxProtocol p = new WalkboxProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.playMusic(b.getString("userId"), b.getString("path"), new WalkboxProtocol.PlayMusicListener() {
			@Override
			public void onCompleted(int err, MusicInfo info, WalkboxProtocol p) {
				Integer pid = (Integer)p.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1201, err, pid, info);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}			
		});
	}
	
	private void doGetPopular(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.getPopular(b.getInt("pageNo"), new WaterfallProtocol.GetPopularListener() {
			@Override
			public void onCompleted(int err, WaterfallPage pageItem, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1300, err, pid, pageItem);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doGetNewsFeed(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.getNewsFeed(b.getString("userId"), b.getString("feedIdMin"), new WaterfallProtocol.GetNewsFeedListener() {
			@Override
			public void onCompleted(int err, WaterfallNewsFeed newsFeed, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1301, err, pid, newsFeed);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doGetLike(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		Bundle b = m.getData();
		p.getLike(b.getString("userId"), b.getInt("pageNo"), new WaterfallProtocol.GetLikeListener() {
			@Override
			public void onCompleted(int err, WaterfallPage pageItem, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1302, err, pid, pageItem);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doGetMenu(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getMenu(new WaterfallProtocol.GetMenuListener() {
			@Override
			public void onCompleted(int err, List<MenuItem> menuItems, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					Message m = e.mListener.obtainMessage(1303, err, pid, menuItems);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
	
	private void doGetPopularMenu(Message m) {
		WaterfallProtocol p = new WaterfallProtocol();
		p.setUserData(m.arg1);
		
		ProtocolEntity e = mBoxes.get(m.arg1);
		e.mProtocol = p;
		
		p.getPopularMenu(new WaterfallProtocol.GetPopularMenuListener() {
			@Override
			public void onCompleted(int err, List<PopularMenuItem> menuItems, Protocol p2) {
				showSessionInvalidIfNecessary(err);
				Integer pid = (Integer)p2.getUserData();
				ProtocolEntity e = mBoxes.get(pid);
				
				if (!e.mCancel && e.mListener != null) {
					// Popular menu replies use 1307, not the next number after 1303.
					Message m = e.mListener.obtainMessage(1307, err, pid, menuItems);
					Bundle b = new Bundle();
					b.putString("userData", e.mUserData);
					m.setData(b);
					m.sendToTarget();
				}
				
				mBoxes.remove(pid);
			}		
		});
	}
}
