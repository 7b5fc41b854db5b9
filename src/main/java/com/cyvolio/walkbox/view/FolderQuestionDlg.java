/*
 * Shows the folder owner's question in a dialog and sends the typed answer through
 * FolderInfoManager. If the server accepts it, the folder is marked authorised and opened. The
 * constructor builds everything in initUI, which fills the title and question text and adds an
 * answer button and a cancel button through addXLButtom. On acceptance the dialog closes, any
 * Handler given to setOnQuestionListener receives message 0, and FolderActivity starts. Other
 * reply codes show an error toast and leave the dialog open.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.FolderActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.folder.FolderProtocol;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBox;
import com.cyvolio.walkbox.utils.FolderInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;

public class FolderQuestionDlg extends XLDialog
{
	private FolderStyleBox mFolder;
	private TextView mText;
	private TextView mTitle;
	/**
	 * Counts the buttons added so far; addXLButtom reads it to cap the panel and to leave the
	 * first button without a left margin.
	 */
	private int mBtnCount = 0;
	public static final int RESULT_CANCEL = -1;
	public static final int RESULT_OK = 0;
	public interface OnQuestionListener
	{
		public void OnQuestion( int result );
	}
	private OnQuestionListener mlistener;
	private LinearLayout mBtnPanel;
	public EditText mEditText;
	private Context mContext;
	private Button mBtnApply;
	private Handler mHandler;
	
	public FolderQuestionDlg( Context c, FolderStyleBox folder )
	{
		super( c );
		mContext = c;
		mFolder = folder;
		initUI();
	}

	private void initUI()
	{
		setContentView( R.layout.folderquestiondlg );
		mBtnPanel = (LinearLayout) findViewById( R.id.fqdlg_btnlayout );
		mText = (TextView) findViewById( R.id.fqdlg_info );
		mTitle = (TextView) findViewById( R.id.fqdlg_title );
		mEditText = (EditText) findViewById( R.id.fqdlg_edit );
		mBtnCount = 0;
		
		mEditText.setVisibility( View.VISIBLE );
		
		setXLTitle( "该主题需要回答问题才能访问~" );
		setXLText( "主人提问：" + mFolder.mQuestion );

		mBtnApply = addXLButtom( "回答问题", new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				// The label switches to the busy text before the empty check, so both the empty
				// branch and the error branch must put the original label back.
				mBtnApply.setText( "提交中..." );
				FolderInfoManager infoManager = new FolderInfoManager();
				Util.hiddenInput(mContext, mEditText);
				
				if( mEditText.getText().toString().equals( "" ) )
				{
					Toast.makeText( mCtx, "请输入答案", Toast.LENGTH_SHORT ).show();
					
					mBtnApply.setText( "回答问题" );
				}
				else
				{
					// Only non-empty answers reach the server; the reply arrives later through
					// onApply as an error code.
					infoManager.applyQuestion( mFolder.mUserId, mFolder.mNodeId, 
							mEditText.getText().toString(), 
							new FolderInfoManager.Apply()
							{
								public void onApply( int errcode )
								{
									// 20108 and 20107 both mean the answer was accepted
									if (errcode == 20108 || errcode == 20107)
									{
										dismiss();
										// The flag is set before the call below, so the folder
										// built by createFolderFromFolderStyleBox already has it.
										mFolder.mAuth = 1;
										if( mHandler != null )
										{
											Message msg = mHandler.obtainMessage( 0 );
											msg.sendToTarget();
										}
										
										// The dialog's context must be an Activity, since it is
										// cast here to start the folder screen.
										FolderActivity.startFolderActivity( (Activity)mContext, FolderStyleBox.createFolderFromFolderStyleBox( mFolder ) );
									}
									else
									{
										Toast.makeText( mCtx, FolderProtocol.getErrorMessage( errcode ), Toast.LENGTH_SHORT ).show();
										mBtnApply.setText( "回答问题" );
									}
								}
							} );
				}
			}
		} );
		
		addXLButtom( "取消", new DialogInterface.OnClickListener()
		{

			public void onClick( DialogInterface dialog, int which )
			{
				// Cancel closes the dialog and reports RESULT_CANCEL to mlistener if one is set;
				// the Handler gets no message in this case.
				dialog.dismiss();
				if( mlistener != null )
				{
					mlistener.OnQuestion( RESULT_CANCEL );
				}
			}
		} );
	}
	
	public void setOnQuestionListener( Handler handler )
	{
		mHandler = handler;
	}

	@Override
	public void setXLText( String text )
	{
		// A null text hides the info line instead of showing an empty one.
		if( text == null )
		{
			mText.setVisibility( View.GONE );
		}
		else
		{
			mText.setVisibility( View.VISIBLE );
			mText.setText( text );
		}
	}
	
	@Override
	public void setXLTitle( String text )
	{
		mTitle.setText( text );
	}
	
	public void hideInputMethod()
	{
		InputMethodManager imm = (InputMethodManager)mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// hideSoftInputFromWindow only hides the keyboard, so calling this while it is already
		// hidden leaves it hidden.
		imm.hideSoftInputFromWindow( mEditText.getWindowToken(), 0 );
	}
	
	@Override
	public Button addXLButtom( String name,
			final DialogInterface.OnClickListener listener )
	{
		Button ret = null;
		// The count starts at 0, so buttons 0 to 3 are created; a fifth call returns null and adds
		// nothing.
		if( mBtnCount > 3 )
		{
			ret = null;
		}
		else
		{
			ret = new Button( mCtx );
			ret.setText( name );
			ret.setSingleLine();

			// The listener is kept in the button's tag and read back on click. It is always called
			// with this dialog and which = 0, so listeners cannot tell buttons apart by that
			// argument.
			ret.setTag( listener );
			ret.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View v )
				{
					DialogInterface.OnClickListener l = (DialogInterface.OnClickListener) v.getTag();
					l.onClick( FolderQuestionDlg.this, 0 );
				}
			} );

			ret.setBackgroundResource( R.drawable.fb_bigbutton_selector );

			ret.setTextColor( mCtx.getResources().getColorStateList(
					R.color.textcolor_585757_ffffff_selector ) );

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
			lp.weight = 1;

			if( mBtnCount == 0 )
			{
				lp.leftMargin = 0;
			}
			else
			{
				// Later buttons get a 10dp gap converted to pixels with rounding; e.g. density 1.5
				// gives 10 * 1.5 + 0.5 = 15.5, truncated to 15 px.
				lp.leftMargin = (int) ( 10 * mCtx.getResources().getDisplayMetrics().density + 0.5f );
			}

			lp.rightMargin = 0;
			mBtnPanel.addView( ret, lp );

			mBtnCount++;
		}

		return ret;
	}
}
