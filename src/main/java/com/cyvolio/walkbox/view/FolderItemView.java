/*
 * Shows one folder row and switches it between three layouts by the box's mAuth and mDirStatus: a
 * normal row that opens the folder on tap, an apply row whose button sends a request through
 * FolderInfoManager, and a question row whose button opens FolderQuestionDlg. updata is the entry
 * point: it binds the box, picks the layout and fills the type label and icon through updateup.
 * mType records which layout is inflated, so a reused view is only re-inflated when its mode
 * changes. Every click path ends by reporting to the OnItemClickListener.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.FolderActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.folder.FolderProtocol;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.utils.FolderInfoManager;

public class FolderItemView extends LinearLayout {
	
	
	/**
	 * Values for mType naming the inflated layout; mType starts at -1 so the first initNormal
	 * always inflates.
	 */
	private static final int T_NORMAL = 100;	
	private static final int T_APPLY = 200;
	private static final int T_QUESTION = 300;
	
	private Context mContext;
	
	private int mType = -1;
	
	/**
	 * The box currently bound; async callbacks compare against it to tell whether the row has
	 * since been rebound to another box.
	 */
	private FolderStyleBox mFolderbox;
	
	/**
	 * Read by the question dialog's handler to refresh the adapter; the XML constructor leaves it
	 * null.
	 */
	private FolderList mFolderList;
	
	private TextView mFoldername;
	private TextView mFoldertype;
	private ImageView mFoldertype_ico;
	private Button mBtnApply;
	/**
	 * The button and note views exist only in the apply/question layout; the thumbnails and
	 * mSuperIco exist only in the normal layout, so after a switch the other set still points at
	 * removed views.
	 */
	private ImageView mNoteIco;
	private TextView mNoteText;
	private ImageView mThumb1;
	private ImageView mThumb2;
	private ImageView mThumb3;
	
	private ImageView mSuperIco;
	
	public FolderItemView(Context context, FolderList fl) {
		super(context);
		mContext = context;
		mFolderList = fl;
		initNormal();
	}
	
	public FolderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext =context;
		initNormal();
	}
	
	private OnItemClickListener mOnItemClickListener;
	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}
	public interface OnItemClickListener {
		void onItemClick(FolderStyleBox fsb, FolderItemView fiv);
	}
	
	
	
	/**
	 * Inflates only on a mode change, but the click listener is set on every call because
	 * initApply and initQuestion clear it. A click with no box bound does nothing; otherwise it
	 * opens the folder before notifying the listener.
	 */
	private void initNormal(){
		if(mType != T_NORMAL){
			mType = T_NORMAL;
			removeAllViews();
			LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.item_folderstylebox, FolderItemView.this);
			mFoldername = (TextView)v.findViewById(R.id.fsbi_foldername);
			mFoldertype = (TextView)v.findViewById(R.id.fsbi_foldertype);
			mFoldertype_ico = (ImageView)v.findViewById(R.id.fsbi_foldertype_ico);
			mThumb1 = (ImageView)v.findViewById(R.id.fsbi_thumb1);
			mThumb2 = (ImageView)v.findViewById(R.id.fsbi_thumb2);
			mThumb3 = (ImageView)v.findViewById(R.id.fsbi_thumb3);
			
			mSuperIco = (ImageView)v.findViewById(R.id.fsbi_superico);
		}
		setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mFolderbox != null){
					
					openFolder();
					
					if(mOnItemClickListener != null)
						mOnItemClickListener.onItemClick(mFolderbox, FolderItemView.this);
				}
			}
		});
	}
	
	/**
	 * Casts mContext to Activity, so the view must be built with an Activity context.
	 */
	private void openFolder(){
		FolderActivity.startFolderActivity((Activity) mContext, FolderStyleBox.createFolderFromFolderStyleBox(mFolderbox));
	}
	
	/**
	 * Shares its layout with the question mode but rebinds the fields because removeAllViews
	 * dropped them. The button sends a request only while mAuth is not 2; the listener is notified
	 * either way.
	 */
	private void initApply(){
		if(mType != T_APPLY){
			mType = T_APPLY;
			removeAllViews();
			setOnClickListener(null);
			LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.item_folderstylebox_applyquestion, FolderItemView.this);
			mFoldername = (TextView)v.findViewById(R.id.fsbi_foldername);
			mFoldertype = (TextView)v.findViewById(R.id.fsbi_foldertype);
			mFoldertype_ico = (ImageView)v.findViewById(R.id.fsbi_foldertype_ico);
			mBtnApply = (Button)v.findViewById(R.id.fsbi_apply);
			mNoteIco = (ImageView)v.findViewById(R.id.fsbi_noteico);
			mNoteText = (TextView)v.findViewById(R.id.fsbi_notetext);
		}
		
		mBtnApply.setBackgroundResource(R.drawable.fsbi_apply_selector);
		
		mBtnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mFolderbox != null){
					// Captured so the callback updates the box the request was sent for, while the
					// row's views change only if mFolderbox is still that box.
					final FolderStyleBox box = mFolderbox;
					if(mFolderbox.mAuth != 2){	// not been apply ok
						mBtnApply.setBackgroundResource(R.drawable.fsbi_applying);
						FolderInfoManager fim = new FolderInfoManager();
						fim.apply(mFolderbox.mUserId, mFolderbox.mNodeId, new FolderInfoManager.Apply(){

							@Override
							public void onApply(int result) {
								// 0 marks the box as applied (mAuth 2); 20108 or 20107 set mAuth
								// 1, turn the row into a normal one and open the folder; any other
								// code restores the button and shows the protocol's error text.
								if(result == 0){
									box.mAuth = 2;
									if(mFolderbox == box){
										mBtnApply.setBackgroundResource(R.drawable.fsbi_applyed);
										mNoteIco.setImageResource(R.drawable.fb_okico);
										mNoteText.setText(R.string.fsbi_applyed);
									}
								}else if(result == 20108 || result == 20107){
									box.mAuth = 1;
									if(mFolderbox == box){
										initNormal();
										updateup();
										openFolder();
										
										mBtnApply.setBackgroundResource(R.drawable.fsbi_apply_selector);
									}
								}else{
									if(mFolderbox == box)
										mBtnApply.setBackgroundResource(R.drawable.fsbi_apply_selector);
									// The toast is shown even when the row has been rebound to
									// another box.
									Toast.makeText(mContext, FolderProtocol.getErrorMessage(result), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					
					if(mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(mFolderbox, FolderItemView.this);
					}
					
				}
			}
		});
		
		// The note is reset to the warning and apply text on every call, so updata sets the
		// applied state after this when mAuth is 2.
		mNoteIco.setImageResource(R.drawable.fb_warning_icon);
		mNoteText.setText(R.string.fsbi_apply);
		
	}

	
	/**
	 * The button opens the question dialog; when the dialog sends a message, the whole list is
	 * refreshed through mFolderList.
	 */
	private void initQuestion(boolean loading){
		if(mType != T_QUESTION){
			mType = T_QUESTION;
			removeAllViews();
			setOnClickListener(null);
			LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = li.inflate(R.layout.item_folderstylebox_applyquestion, FolderItemView.this);
			mFoldername = (TextView)v.findViewById(R.id.fsbi_foldername);
			mFoldertype = (TextView)v.findViewById(R.id.fsbi_foldertype);
			mFoldertype_ico = (ImageView)v.findViewById(R.id.fsbi_foldertype_ico);
			mBtnApply = (Button)v.findViewById(R.id.fsbi_apply);
			mNoteIco = (ImageView)v.findViewById(R.id.fsbi_noteico);
			mNoteText = (TextView)v.findViewById(R.id.fsbi_notetext);
		}
		mBtnApply.setBackgroundResource(R.drawable.fsbi_question_selector);
		
		mBtnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mFolderbox != null){
					FolderQuestionDlg fqd = new FolderQuestionDlg(mContext, mFolderbox);
					// The no-argument Handler binds to the looper of the thread running onClick,
					// so handleMessage runs on the UI thread.
					fqd.setOnQuestionListener(new Handler(){
						@Override
						public void handleMessage(Message msg) {
							mFolderList.mAdapter.notifyDataSetChanged();
						}
					});
					fqd.show();
					
					if(mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(mFolderbox, FolderItemView.this);
					}
					
				}
			}
		});
		
		mNoteIco.setImageResource(R.drawable.fb_warning_icon);
		mNoteText.setText(R.string.fsbi_question);
	}
	
	/**
	 * Fills the name and picks a label and icon from mDirStatus; isYaoqing, true for
	 * mViewerFollowStatus 21 or 22, selects the shouyao icon variants. Example: status 4 with
	 * follow status 0 gives the question icon, and status 3 with follow status 21 gives
	 * apply_shouyao.
	 */
	private void updateup(){
		// name
		mFoldername.setText(mFolderbox.mNodeName);
		int typeico = -1;
		String type = "";
		boolean isYaoqing = (mFolderbox.mViewerFollowStatus == 21 || mFolderbox.mViewerFollowStatus == 22);
		
		// 先隐藏
		if(mSuperIco != null)
			mSuperIco.setVisibility(View.INVISIBLE);
		
		// Statuses 3, 4 and 5 share one label; only 4 without isYaoqing gets the question icon.
		switch(mFolderbox.mDirStatus){
		case 1:
			if(isYaoqing){
				type = "公开";
				typeico = R.drawable.foldertype_public_shouyao_selector;
			}else{
				type = "公开";
				typeico = R.drawable.foldertype_public_selector;
			}
			break;
		case 2:
			if(isYaoqing){
				type = "私有";
				typeico = R.drawable.foldertype_private_shouyao_selector;
			}else{
				type = "私有";
				typeico = R.drawable.foldertype_private_selector;
			}
			break;
		case 3:
		case 4:	// 验证处理
		case 5:
			if(isYaoqing){
				type = "验证";
				typeico = R.drawable.foldertype_apply_shouyao_selector;
			}else{
				if(mFolderbox.mDirStatus == 4){
					type = "验证";
					typeico = R.drawable.foldertype_question_selector;
				}else{
					type = "验证";
					typeico = R.drawable.foldertype_apply_selector;
				}
			}
			break;
		// The super icon takes the chosen drawable and typeico is reset to -1, so the regular type
		// icon is hidden and the label is empty. mAudit 2 gives super_no, 0 gives super_ing,
		// anything else gives a level icon; a level outside 0..6, e.g. 9, falls back to lv0.
		case 100: {
			// the super folder icon is shown instead of the type icon
			mSuperIco.setVisibility(View.VISIBLE);
			type = "";
			if(mFolderbox.mAudit == 2) {
				typeico = R.drawable.foldertype_super_no;
			} else if(mFolderbox.mAudit == 0) {
				typeico = R.drawable.foldertype_super_ing;
			} else {
				int l = mFolderbox.mLevel;
				
				switch(l) {
				case 0:
					typeico = R.drawable.foldertype_super_lv0;
					break;
				case 1:
					typeico = R.drawable.foldertype_super_lv1;
					break;
				case 2:
					typeico = R.drawable.foldertype_super_lv2;
					break;
				case 3:
					typeico = R.drawable.foldertype_super_lv3;
					break;
				case 4:
					typeico = R.drawable.foldertype_super_lv4;
					break;
				case 5:
					typeico = R.drawable.foldertype_super_lv5;
					break;
				case 6:
					typeico = R.drawable.foldertype_super_lv6;
					break;
				default:
					typeico = R.drawable.foldertype_super_lv0;	// 0
					break;
				}
			}
			mSuperIco.setImageResource(typeico);
			typeico = -1;
		}
			break;
		// An unrecognised status is shown with the public icons.
		default:
			if(isYaoqing){
				type = "未知";
				typeico = R.drawable.foldertype_public_shouyao_selector;
			}else{
				type = "未知";
				typeico = R.drawable.foldertype_public_selector;
			}
			break;
		}
		mFoldertype.setText(type);
		// -1 means no icon was chosen.
		if(typeico == -1){
			mFoldertype_ico.setVisibility(View.INVISIBLE);
		}else{
			mFoldertype_ico.setVisibility(View.VISIBLE);
			mFoldertype_ico.setImageResource(typeico);
		}
		
	}
	
	/**
	 * Each slot is independent: a null bitmap shows the folder_loading placeholder until a later
	 * updata supplies the image.
	 */
	private void loadImage(Bitmap b1, Bitmap b2, Bitmap b3){
		if(b1 != null){
			mThumb1.setImageBitmap(b1);
		}else{
			mThumb1.setImageResource(R.drawable.folder_loading);
		}
		if(b2 != null){
			mThumb2.setImageBitmap(b2);
		}else{
			mThumb2.setImageResource(R.drawable.folder_loading);
		}
		if(b3 != null){			
			mThumb3.setImageBitmap(b3);
		}else{
			mThumb3.setImageResource(R.drawable.folder_loading);
		}
		
	}
	
	/**
	 * mAuth 1 takes priority: the row is normal with thumbnails whatever the status. Otherwise
	 * status 3 or 5 gives the apply layout (shown as applied when mAuth is 2) and 4 gives the
	 * question layout; any other status calls no init method, so the view keeps its current layout
	 * and its thumbnails are not reloaded.
	 */
	public void updata(FolderStyleBox fsb, Bitmap b1, Bitmap b2, Bitmap b3){
		
		mFolderbox = fsb;
		
		if(fsb.mAuth == 1) {	// auth's priority > dirstatus (ok has auth)
			initNormal();
			loadImage(b1, b2, b3);
			updateup();
			return;
		}
		
		switch(fsb.mDirStatus){
		case 3:
		case 5:
			if(fsb.mAuth != 1){
				initApply();
				if(fsb.mAuth == 2){	// apply ok; but not auth 1
					mBtnApply.setBackgroundResource(R.drawable.fsbi_applyed);
					mNoteIco.setImageResource(R.drawable.fb_okico);
					mNoteText.setText(R.string.fsbi_applyed);
				}
			}
			break;
		case 4:	// 验证处理
			if(fsb.mAuth != 1){
				initQuestion(false);
			}
			break;
		}
		
		if(fsb.mAuth != 1){
			updateup();
		}
		
	}

}
