/*
 * Lets the user create a new folder or edit and delete an existing one, and sends each request
 * through the shared FeedBox and reads its reply in mHandler. The static starters put the mode,
 * plus the Folder when editing, into the Intent. onCreate reads them, builds the views in initUI,
 * then asks for the category list; in edit mode initUI also asks for the folder's properties. The
 * two replies can arrive in either order, so onGetProp and onGetCategorys both match mPropCategory
 * against mCategoryItemList. The OK handler builds a make or edit request from the form, and every
 * reply re-enables OK and ends the activity with a result code on success.
 */
package com.cyvolio.walkbox;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.folder.Folder;
import com.cyvolio.walkbox.protocol.folder.FolderProtocol;
import com.cyvolio.walkbox.protocol.folder.Return;
import com.cyvolio.walkbox.protocol.waterfall.CategoryItem;
import com.cyvolio.walkbox.utils.ActionCode;
import com.cyvolio.walkbox.utils.ListPopupUitl;
import com.cyvolio.walkbox.utils.UserInfoManager;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;

import java.util.ArrayList;
import java.util.List;

public class NewFolderActivity extends Activity {

    private static final String TAG = "NewFolderActivity";
    /**
     * Mode values carried in the DATA_TYPE extra; onCreate falls back to TYPE_NEW when the extra
     * is missing.
     */
    private static final int TYPE_NEW = 0;
    private static final int TYPE_EDIT = 1;
    
    /**
     * Extra keys shared with callers: DATA_FOLDER also carries the updated Folder back in the edit
     * result.
     */
    public static final String DATA_TYPE = "Type";
    public static final String DATA_FOLDER = "Folder";
    
    /**
     * Result codes set on successful edit and delete; a successful create uses RESULT_OK and the
     * back button uses 1.
     */
    public static final int RESULT_EDITFOLDER_OK = 100;
    public static final int RESULT_REMOVEFOLDER_OK = 200;

    /**
     * TYPE_NEW or TYPE_EDIT, read once in onCreate and checked again when OK is pressed to choose
     * makeFolder or editProp.
     */
    private int mType;
    private Button mBtnBack;
    private Button mBtnOk;
    private EditText mEFolderName;
    private TextView mCategoryText;
    private EditText mEFolderDescribe;
    private FeedBox mFeedBox;
    private ImageView mBtnCategory;
    private ImageView mPublicIcon;
    private ImageView mPrivteIcon;
    private ImageView mApplyVisitIcon;
    private ImageView mSetQuestionIcon;
    private ImageView mRemoveFolderBtn;
    private int mScreenWidth;
    private EditText mEQuestion;
    private EditText mEAnswer;
    private Folder mFolder;
    /**
     * Index into mCategoryItemList, not a category id; -1 means nothing picked, which OK turns
     * into category id 0.
     */
    private int mSelectedCategory = -1;
    /** The folder's category id from the property reply, -1 until it arrives. */
    private int mPropCategory = -1;
    /**
     * Category id actually sent, worked out from mSelectedCategory only when OK is pressed.
     */
    private int mCategorgyId = 0;
    /**
     * Visibility mode sent to the server: the four icon listeners set 1 to 4, and edit mode first
     * copies the folder's own mDirStatus.
     */
    private int mStatus;
    private String mFolderName;
    private String mFolderDescribe;
    private String mFolderQuestion = null;
    private String mFolderAnswer = null;
    private LinearLayout mPublicView;
    private ImageView mPublicHintIcon;
    private LinearLayout mPrivteView;
    private ImageView mPrivateHintIcon;
    private LinearLayout mApplyVisitView;
    private ImageView mApplyVisitHintIcon;
    private LinearLayout mSetQuestionView;
    private ImageView mSetQuestionHintIcon;
    private RelativeLayout mSubSelectLayout;
    /**
     * Category names in the same order as mCategoryItemList, so a popup position is also an index
     * into that list.
     */
    private List<String> mListDatas;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Guards against sending a second delete while one is pending; set after the request goes out
     * and cleared by any handler message.
     */
    private boolean mIsDeleting = false;

    /**
     * Starts empty and is replaced wholesale by the list from the category reply.
     */
    private List<CategoryItem> mCategoryItemList = new ArrayList<CategoryItem>();

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 
     * startNewFolderActivity: 启动文件夹操作页面
     * 
     * @param ctx
     *            - 生成的实例化对象
     * @param type
     *            - 
     *                  操作类型:0 - 新建文件夹;1 - 编辑文件夹;
     *            
     * @param folder
     *            - only for type==TYPE_EDIT.
     *                      Folder - 文件夹对象;
     * @return void
     * 
     */
    private static void startNewFolderActivity(Context ctx, int type, Folder folder){
        Intent intent = new Intent();
        intent.setClass(ctx, NewFolderActivity.class);
        intent.putExtra(DATA_TYPE, type);
        // The Folder bundle is added only for non-new modes, so a new-folder launch carries just
        // the type.
        if( type != TYPE_NEW ){
            Bundle bundle = new Bundle();
            bundle.putParcelable(DATA_FOLDER, folder);
            intent.putExtras(bundle);
        }
        
        ((Activity) ctx).startActivityForResult(intent, 65537);
    }
    
    /**    
     * startNewFolderActivity：启动创建文件夹页面（用于上层调用）      
     * @param ctx
     *          - 生成的实例化对象
     */
    public static void startNewFolderActivity(Context ctx) {
            startNewFolderActivity(ctx, TYPE_NEW, null);
    }

    /**    
     * startEditFolderActivity：启动编辑文件夹页面（用于上层调用）      
     * @param ctx
     *          - 生成的实例化对象
     * @param folder
     *          - 选择要编辑的文件夹
     */
    public static void startEditFolderActivity(Context ctx, Folder folder) {
        startNewFolderActivity(ctx, TYPE_EDIT, folder);
    }
    
    /**
     * The category name can only be shown if the category list has already been filled by
     * onGetCategorys. If this reply arrives first, the loop finds nothing, and onGetCategorys
     * selects the category that mPropCategory keeps.
     */
    private void onGetProp( Return.Prop ret ){
        mEFolderDescribe.setText( ret.mDesc );
        mPropCategory = ret.mCategory;
        for( CategoryItem item : mCategoryItemList ){
            if( item.mId == ret.mCategory ){
                    mCategoryText.setText(item.mName);
                    mSelectedCategory = mCategoryItemList.indexOf(item); 
                    break;
            }
        }
        // Question and answer are filled only for a folder whose stored status is 4, the
        // question-protected mode set by the set-question icon.
        if ( mFolder.mDirStatus == 4 ) {
            mEQuestion.setText( ret.mQuestion );
            mEAnswer.setText( ret.mAnswer );
        }
    }
    
    /**
     * Replaces the name list and the item list from the reply, picks the entry whose id equals
     * mPropCategory, then builds the shared popup over mListDatas with mOnItemClickListener. While
     * the property reply has not arrived, mPropCategory is -1, so no entry is selected here.
     */
    private void onGetCategorys( List<CategoryItem> categoryResList ) {
        mListDatas.clear();
        mCategoryItemList = categoryResList;
        for (CategoryItem item : categoryResList) {
            mListDatas.add(item.mName);
            if (item.mId == mPropCategory) {
                mCategoryText.setText(item.mName);
                mSelectedCategory = categoryResList.indexOf(item);
            }
        }
        // The popup is created only here, so the category row stays inert until the category reply
        // arrives.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListPopupUitl.getInstance().createListPopup(layoutInflater, R.layout.newfolder_popupwindow,
                getResources().getDrawable(R.drawable.list_popup_bg), mListDatas, R.id.newfolder_popupwindow_list,
                mOnItemClickListener, this);
    }
    
    @Override
    protected void onCreate (Bundle savedInstanceState) {
	super.onCreate( savedInstanceState );

	setContentView( R.layout.newfolder );
        // Created before any reply can arrive because onGetCategorys clears and refills it.
        mListDatas = new ArrayList<String>();

        Intent intent = getIntent();
        mType = intent.getIntExtra( DATA_TYPE, TYPE_NEW );
        // mFolder is read only in edit mode and must be set before initUI, which reads its name
        // and status and sends getProp.
        if (mType != TYPE_NEW && mType == TYPE_EDIT) {
            mFolder = (Folder) intent.getExtras().get(DATA_FOLDER);
        }

        // Built before getCategorys is sent, since onGetCategorys hands this listener to the
        // popup. A tap shows the chosen name, stores its position as the selected index and closes
        // the popup.
        mOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                mCategoryText.setText(mListDatas.get(position));
                mSelectedCategory = position;
                ListPopupUitl.getInstance().popupWindow.dismiss();
            }
        };
        
        // Form defaults: empty name and description and status 1, the public mode that initUI also
        // shows at first.
        mFeedBox = FeedBox.getInstance();
        mFolderName = "";
        mFolderDescribe = "";
        mStatus = 1;
        initUI();
        Util.log(TAG, "mFeedBox.getCategorys");
        // Sent after initUI so that every view the reply touches already exists; the reply comes
        // back to mHandler as message 1305.
        mFeedBox.getCategorys( mHandler, null );

    }
    
    /**
     * Looks up every view, attaches the length-limiting watchers, the category toggle and the four
     * status icons, then applies new or edit mode and wires back and OK. Must run after mType and
     * mFolder are set.
     */
    public void initUI () {

        mEFolderName = (EditText) findViewById(R.id.newfolder_foldername);
        // Each input is capped by its own watcher below: 60 characters for the name, question and
        // answer, 140 for the description.
        mEFolderName.setFilters(new InputFilter[] { new Util.FileNameInputFilter() });
        mEFolderName.addTextChangedListener(new TextWatcher() {
            Toast mToast = null;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // When the text goes over the cap, shows a toast and removes the character just before
            // the cursor together with any selection. For example, typing a 61st character at the
            // end leaves the cursor at 61, so the range 60 to 61 is deleted and the length is back
            // to 60. With the cursor at 0 nothing is removed.
            public void afterTextChanged(Editable s) {
                int nSelStart = mEFolderName.getSelectionStart();
                int nSelEnd = mEFolderName.getSelectionEnd();

                boolean bOverMaxLength = false;

                if (s.length() > 60) {
                    bOverMaxLength = true;
                }

                if (bOverMaxLength) {
                    // One Toast per watcher is created on first use and shown again on later
                    // overflows.
                    if (mToast == null) {
                        mToast = Toast.makeText(NewFolderActivity.this, "超过最多字符限制！", Toast.LENGTH_SHORT);
                    }
                    mToast.show();
                    if (nSelStart > 0) {
                        s.delete(nSelStart - 1, nSelEnd);
                        mEFolderName.setTextKeepState(s);
                    }
                }
            }
        });

        mEFolderDescribe = (EditText) findViewById(R.id.newfolder_describe);
        mEFolderDescribe.addTextChangedListener(new TextWatcher() {
            Toast mToast = null;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                int nSelStart = mEFolderDescribe.getSelectionStart();
                int nSelEnd = mEFolderDescribe.getSelectionEnd();

                boolean bOverMaxLength = false;

                // Same trimming as the name field, with the description cap of 140 characters.
                if (s.length() > 140) {
                    bOverMaxLength = true;
                }

                if (bOverMaxLength) {
                    if (mToast == null) {
                        mToast = Toast.makeText(NewFolderActivity.this, "超过最多字符限制！", Toast.LENGTH_SHORT);
                    }
                    mToast.show();
                    if (nSelStart > 0) {
                        s.delete(nSelStart - 1, nSelEnd);
                        mEFolderDescribe.setTextKeepState(s);
                    }
                }
            }
        });

        mBtnCategory = (ImageView) findViewById(R.id.newfolder_category_btn);
        mBtnCategory.setImageResource(R.drawable.newfolder_btn_down);

        // 分类选择
        mSubSelectLayout = (RelativeLayout) findViewById(R.id.sub_select_rl);
        // Toggles the shared popup and swaps the arrow icon; does nothing while that popup is
        // still null.
        mSubSelectLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ListPopupUitl.getInstance().popupWindow != null) {
                    if (ListPopupUitl.getInstance().popupWindow.isShowing()) {
                        mBtnCategory.setImageResource(R.drawable.newfolder_btn_up);
                        ListPopupUitl.getInstance().popupWindow.dismiss();
                    } else {
                        mBtnCategory.setImageResource(R.drawable.newfolder_btn_down);
                        ListPopupUitl.getInstance().popupWindow.showAtLocation(mSubSelectLayout, Gravity.CENTER, 0, 0);
                    }
                }
            }
        });
        mCategoryText = (TextView) findViewById(R.id.newfolder_category_text);
        // Shown until a category is picked or matched; with no selection, OK sends category id 0.
        mCategoryText.setText("其他");
        mCategorgyId = 0;

        // 文件夹属性
        mPublicIcon = (ImageView) findViewById(R.id.newfolder_public_icon);
        mPrivteIcon = (ImageView) findViewById(R.id.newfolder_private_icon);
        mApplyVisitIcon = (ImageView) findViewById(R.id.newfolder_applyvisit_icon);
        mSetQuestionIcon = (ImageView) findViewById(R.id.newfolder_setquestion_icon);
        mPublicIcon.setImageResource(R.drawable.newfolder_public_focus);
        mPrivteIcon.setImageResource(R.drawable.newfolder_private_normal);
        mApplyVisitIcon.setImageResource(R.drawable.newfolder_applyvisit_normal);
        mSetQuestionIcon.setImageResource(R.drawable.newfolder_setquestion_normal);

        Display display = getWindowManager().getDefaultDisplay();
        mScreenWidth = display.getWidth();
        ViewGroup.LayoutParams param = mPublicIcon.getLayoutParams();
        // Each status icon gets a square of a quarter of the screen width less 16 pixels; on a
        // 480-pixel screen that is (480 - 16) / 4 = 116 pixels a side. The same params object is
        // shared by all four icons.
        param.width = (mScreenWidth - 16) / 4;
        param.height = param.width;
        mPublicIcon.setLayoutParams(param);
        mPrivteIcon.setLayoutParams(param);
        mApplyVisitIcon.setLayoutParams(param);
        mSetQuestionIcon.setLayoutParams(param);

        mPublicHintIcon = (ImageView) findViewById(R.id.newfolder_public_hint_icon);
        mPrivateHintIcon = (ImageView) findViewById(R.id.newfolder_private_hint_icon);
        mApplyVisitHintIcon = (ImageView) findViewById(R.id.newfolder_applyvisit_hint_icon);
        mSetQuestionHintIcon = (ImageView) findViewById(R.id.newfolder_setquestion_hint_icon);
        mPublicView = (LinearLayout) findViewById(R.id.newfolder_public_view);
        mPrivteView = (LinearLayout) findViewById(R.id.newfolder_private_view);
        mApplyVisitView = (LinearLayout) findViewById(R.id.newfolder_applyvisit_view);
        mSetQuestionView = (LinearLayout) findViewById(R.id.newfolder_setquestion_view);
        // Starting state matches status 1: only the public hint and its panel are visible.
        mPublicHintIcon.setVisibility(View.VISIBLE);
        mPrivateHintIcon.setVisibility(View.INVISIBLE);
        mApplyVisitHintIcon.setVisibility(View.INVISIBLE);
        mSetQuestionHintIcon.setVisibility(View.INVISIBLE);
        mPublicView.setVisibility(View.VISIBLE);
        mPrivteView.setVisibility(View.GONE);
        mApplyVisitView.setVisibility(View.GONE);
        mSetQuestionView.setVisibility(View.GONE);

        // 公开
        mPublicIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each of the four status listeners sets mStatus and shows its own focus icon,
                // hint and panel while resetting the other three; edit mode reuses them through
                // performClick.
                mStatus = 1;
                mPublicIcon.setImageResource(R.drawable.newfolder_public_focus);
                mPrivteIcon.setImageResource(R.drawable.newfolder_private_normal);
                mApplyVisitIcon.setImageResource(R.drawable.newfolder_applyvisit_normal);
                mSetQuestionIcon.setImageResource(R.drawable.newfolder_setquestion_normal);
                mPublicHintIcon.setVisibility(View.VISIBLE);
                mPrivateHintIcon.setVisibility(View.INVISIBLE);
                mApplyVisitHintIcon.setVisibility(View.INVISIBLE);
                mSetQuestionHintIcon.setVisibility(View.INVISIBLE);
                mPublicView.setVisibility(View.VISIBLE);
                mPrivteView.setVisibility(View.GONE);
                mApplyVisitView.setVisibility(View.GONE);
                mSetQuestionView.setVisibility(View.GONE);
            }
        });

        // 私有
        mPrivteIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Status 2: private.
                mStatus = 2;
                mPublicIcon.setImageResource(R.drawable.newfolder_public_normal);
                mPrivteIcon.setImageResource(R.drawable.newfolder_private_focus);
                mApplyVisitIcon.setImageResource(R.drawable.newfolder_applyvisit_normal);
                mSetQuestionIcon.setImageResource(R.drawable.newfolder_setquestion_normal);
                mPublicHintIcon.setVisibility(View.INVISIBLE);
                mPrivateHintIcon.setVisibility(View.VISIBLE);
                mApplyVisitHintIcon.setVisibility(View.INVISIBLE);
                mSetQuestionHintIcon.setVisibility(View.INVISIBLE);
                mPublicView.setVisibility(View.GONE);
                mPrivteView.setVisibility(View.VISIBLE);
                mApplyVisitView.setVisibility(View.GONE);
                mSetQuestionView.setVisibility(View.GONE);
            }
        });

        // 申请访问
        mApplyVisitIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Status 3: apply-to-visit. Edit mode also routes stored status 5 here, so that
                // folder's status becomes 3.
                mStatus = 3;
                mPublicIcon.setImageResource(R.drawable.newfolder_public_normal);
                mPrivteIcon.setImageResource(R.drawable.newfolder_private_normal);
                mApplyVisitIcon.setImageResource(R.drawable.newfolder_applyvisit_focus);
                mSetQuestionIcon.setImageResource(R.drawable.newfolder_setquestion_normal);
                mPublicHintIcon.setVisibility(View.INVISIBLE);
                mPrivateHintIcon.setVisibility(View.INVISIBLE);
                mApplyVisitHintIcon.setVisibility(View.VISIBLE);
                mSetQuestionHintIcon.setVisibility(View.INVISIBLE);
                mPublicView.setVisibility(View.GONE);
                mPrivteView.setVisibility(View.GONE);
                mApplyVisitView.setVisibility(View.VISIBLE);
                mSetQuestionView.setVisibility(View.GONE);
            }
        });

        // 设置问题
        mSetQuestionIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Status 4: question and answer. Only in this mode does OK read and require the
                // two fields below.
                mStatus = 4;
                mPublicIcon.setImageResource(R.drawable.newfolder_public_normal);
                mPrivteIcon.setImageResource(R.drawable.newfolder_private_normal);
                mApplyVisitIcon.setImageResource(R.drawable.newfolder_applyvisit_normal);
                mSetQuestionIcon.setImageResource(R.drawable.newfolder_setquestion_focus);
                mPublicHintIcon.setVisibility(View.INVISIBLE);
                mPrivateHintIcon.setVisibility(View.INVISIBLE);
                mApplyVisitHintIcon.setVisibility(View.INVISIBLE);
                mSetQuestionHintIcon.setVisibility(View.VISIBLE);
                mPublicView.setVisibility(View.GONE);
                mPrivteView.setVisibility(View.GONE);
                mApplyVisitView.setVisibility(View.GONE);
                mSetQuestionView.setVisibility(View.VISIBLE);
            }
        });

        // Looked up inside the question panel, which stays hidden unless status 4 is chosen.
        mEQuestion = (EditText) mSetQuestionView.findViewById(R.id.newfolder_setquestion);
        mEAnswer = (EditText) mSetQuestionView.findViewById(R.id.newfolder_setanswer);
        mEQuestion.addTextChangedListener(new TextWatcher() {
            Toast mToast = null;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                int nSelStart = mEQuestion.getSelectionStart();
                int nSelEnd = mEQuestion.getSelectionEnd();

                boolean bOverMaxLength = false;

                // The question and answer both share the 60-character cap and the same trimming as
                // the name field.
                if (s.length() > 60) {
                    bOverMaxLength = true;
                }

                if (bOverMaxLength) {
                    if (mToast == null) {
                        mToast = Toast.makeText(NewFolderActivity.this, "超过最多字符限制！", Toast.LENGTH_SHORT);
                    }
                    mToast.show();
                    if (nSelStart > 0) {
                        s.delete(nSelStart - 1, nSelEnd);
                        mEQuestion.setTextKeepState(s);
                    }
                }
            }
        });
        mEAnswer.addTextChangedListener(new TextWatcher() {
            Toast mToast = null;

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                int nSelStart = mEAnswer.getSelectionStart();
                int nSelEnd = mEAnswer.getSelectionEnd();

                boolean bOverMaxLength = false;

                if (s.length() > 60) {
                    bOverMaxLength = true;
                }

                if (bOverMaxLength) {
                    if (mToast == null) {
                        mToast = Toast.makeText(NewFolderActivity.this, "超过最多字符限制！", Toast.LENGTH_SHORT);
                    }
                    mToast.show();
                    if (nSelStart > 0) {
                        s.delete(nSelStart - 1, nSelEnd);
                        mEAnswer.setTextKeepState(s);
                    }
                }
            }
        });

        // 按钮
        mBtnBack = (Button) findViewById(R.id.newfolder_back);
        mBtnOk = (Button) findViewById(R.id.newfolder_btnok);
        TextView textTitle = (TextView) findViewById(R.id.newfolder_title);
        mRemoveFolderBtn = (ImageView) findViewById(R.id.newfolder_removefolder_btn);
        // A tap is ignored while a delete is pending; otherwise it asks for confirmation first.
        mRemoveFolderBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if( !mIsDeleting )
                    removeFolder();
            }
        });
        
        // new or edit
        if (mType == TYPE_NEW) {
            mStatus = 1;
            mRemoveFolderBtn.setVisibility(View.GONE);
        } else if (mType == TYPE_EDIT) {
            textTitle.setText("编辑主题");
            mEFolderName.setText(mFolder.mNodeName);
            mEFolderName.setSelection(mEFolderName.getText().toString().length());
            Util.log(TAG, "TYPE_EDIT" + mFolder.mDirStatus);
            // Copied before the icon click below, which then overwrites mStatus with that icon's
            // own value; only status 100 keeps it unchanged.
            mStatus = mFolder.mDirStatus;
            mRemoveFolderBtn.setVisibility(View.VISIBLE);
            if (mFolder.mDirStatus == 2) {
                mPrivteIcon.performClick(); // 选中私有
            } else if (mFolder.mDirStatus == 1) {
                mPublicIcon.performClick(); // 选中公开
            } else if (mFolder.mDirStatus == 5){
                mApplyVisitIcon.performClick(); // 选中申请访问
            } else if (mFolder.mDirStatus == 3) {
                mApplyVisitIcon.performClick(); // 选中申请访问
            } else if (mFolder.mDirStatus == 4) {
                mSetQuestionIcon.performClick(); // 选中设置问题
            } else if (mFolder.mDirStatus == 100) {
                LinearLayout editStatusLayout = (LinearLayout) findViewById(R.id.newfolder_editstatus_view);
                LinearLayout editStatusPointerLayout = (LinearLayout) findViewById(R.id.newfolder_editstatus_pointer_view);
                RelativeLayout editStatusHintLayout = (RelativeLayout) findViewById(R.id.newfolder_editstatus_hint_view);
                editStatusLayout.setVisibility(View.GONE);
                editStatusPointerLayout.setVisibility(View.GONE);
                editStatusHintLayout.setVisibility(View.GONE);
            }
            // The folder's description, category and question come in this reply, handled as
            // message 206 by onGetProp.
            mFeedBox.getProp(mFolder.mUserId, mFolder.mNodeId, mHandler, null);
        }

        // back
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Util.hiddenInput(NewFolderActivity.this, v);
                // Result code 1 is neither RESULT_OK nor either of the two public codes, so the
                // caller can tell that nothing changed.
                setResult(1);
                finish();
            }
        });

        // OK
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Util.hiddenInput(NewFolderActivity.this, v);
                Util.log(TAG, "mBtnOK");
                // Both fields are trimmed, so a name of only spaces counts as empty and is
                // rejected.
                mFolderName = mEFolderName.getText().toString().trim();
                mFolderDescribe = mEFolderDescribe.getText().toString().trim();
                if (mFolderName.trim().equals("")) {
                    Toast.makeText(NewFolderActivity.this, "主题名不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    // The selected index is turned into the category id here, so a late category
                    // reply can still change the choice up to this point.
                    if (mSelectedCategory == -1) {
                        mCategorgyId = 0;
                    } else {
                        mCategorgyId = mCategoryItemList.get(mSelectedCategory).mId;
                    }
                    // Question and answer are read only in status 4; in other modes the fields
                    // keep whatever a previous status-4 attempt stored, null at first.
                    if (mStatus == 4) {
                        mFolderQuestion = mEQuestion.getText().toString().trim();
                        mFolderAnswer = mEAnswer.getText().toString().trim();
                        if (mFolderQuestion.equals("")) {
                            Toast.makeText(NewFolderActivity.this, "请设置问题！", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (mFolderAnswer.equals("")) {
                            Toast.makeText(NewFolderActivity.this, "请设置答案！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    Util.log(TAG, "mStatus = " + mStatus);
                    // OK is disabled until mHandler gets a reply, which prevents double
                    // submission; the early returns above leave it enabled.
                    mBtnOk.setClickable(false);
                    mBtnOk.setBackgroundResource(R.drawable.fb_btnok_disable);
                    if (mType == TYPE_NEW) {
                        Util.log(TAG, "new folder");
                        mFeedBox.makeFolder(UserInfoManager.getUserID(NewFolderActivity.this), mFolderName, mCategorgyId, 
                                mFolderDescribe, mStatus, true, null, mFolderQuestion, mFolderAnswer,
                                mHandler, null);
                    } else if (mType == TYPE_EDIT) {
                        // Both old and new names go to editProp only when the name changed;
                        // otherwise both are passed as null.
                        if (mFolderName.equals(mFolder.mNodeName)) {
                            mFeedBox.editProp(mFolder.mUserId, mFolder.mNodeId, mStatus, mCategorgyId, 
                                    mFolderDescribe, mFolderQuestion, mFolderAnswer, null, null, mHandler, null);
                        } else {
                            mFeedBox.editProp(mFolder.mUserId, mFolder.mNodeId, mStatus, mCategorgyId, 
                                    mFolderDescribe, mFolderQuestion, mFolderAnswer, mFolder.mNodeName, mFolderName, mHandler, null);
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Confirmation dialog: confirming sends removeFolder for the folder at path "/" and marks a
     * delete as pending; cancelling only closes the dialog.
     */
    private void removeFolder(){
        XLDialog dlg = new XLDialog(this);
        dlg.setXLText(null);
        dlg.setXLTitle("确定要删除该主题?");
        dlg.addXLButtom("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checked again here because the dialog could be confirmed more than once before
                // the reply arrives.
                if (!mIsDeleting) {
                    mFeedBox.removeFolder(mFolder.mUserId, mFolder.mNodeId, "/", mFolder.mNodeName,
                            mHandler, null);
                    mIsDeleting = true;
                    dialog.dismiss();
                }
            }
            
        });
        dlg.addXLButtom("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
            
        });
        dlg.show();
    }

    /**
     * Receives every FeedBox reply: msg.what names the request and arg1 carries an error code,
     * with 0 meaning success. Category and property replies pass their data in msg.obj.
     */
    private Handler mHandler = new Handler (){

	@Override
	public void handleMessage(Message msg) {
	    // Runs for every reply, including category and property replies, so it also clears a
	    // pending delete and re-enables OK.
	    mIsDeleting = false;
	    mBtnOk.setClickable(true);
            mBtnOk.setBackgroundResource(R.drawable.fb_btnok_selector);
	    int errCode = msg.arg1;
	    // Any non-zero code shows the protocol's message and skips the switch, so the arg1 checks
	    // inside the cases only see 0.
	    if (errCode != 0) {
                Toast.makeText(NewFolderActivity.this, FolderProtocol.getErrorMessage(errCode), Toast.LENGTH_SHORT).show();
	    } else {
        	switch (msg.what) {
        	// Make-folder reply, as the log line names it: refreshes the folder list, then closes
        	// with RESULT_OK.
        	case 203: {
            	Util.log(TAG, "FeedBox.ACTION_MAKE_FOLDER");
                if ( msg.arg1 == 0 ){
                    ActionCode.refreshMyFolderList(NewFolderActivity.this);
                    Toast.makeText(NewFolderActivity.this, "新建主题成功！", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                	Util.log(TAG, "errCode"+msg.arg1);
                }
                break;
        	}
            // Edit reply: on success, writes the sent status and name back into mFolder and
            // returns it under DATA_FOLDER with RESULT_EDITFOLDER_OK.
            case 207: {
            	Util.log(TAG, "FeedBox.ACTION_EDIT_PROP");
                if ( msg.obj != null ){
                	Util.log(TAG, "msg.obj != null");
                    Toast.makeText(NewFolderActivity.this, "编辑主题成功！", Toast.LENGTH_SHORT).show();
                    Intent it = new Intent();
                    mFolder.mDirStatus = mStatus;
                    mFolder.mNodeName = mFolderName;
                    it.putExtra(DATA_FOLDER, mFolder);
                    setResult(RESULT_EDITFOLDER_OK, it);
                    finish();
                } else {
                    Util.log(TAG, "msg.obj = null" + "errCode" + msg.arg1);
                }
                break;
            }
                // Remove-folder reply: closes with RESULT_REMOVEFOLDER_OK and no data.
                case 204:{
                    Util.log(TAG, "FeedBox.ACTION_REMOVE_FOLDER");
                    if(msg.arg1 == 0){
                        Toast.makeText(NewFolderActivity.this, "删除主题成功！", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_REMOVEFOLDER_OK);
                        finish();
                    } else {
                        Util.log(TAG, "errCode"+msg.arg1);
                    }
                    break;
                }
            // Category list reply; the cast assumes FeedBox puts a List of CategoryItem in
            // msg.obj.
            case 1305: {
            	Util.log(TAG, "FeedBox.ACTION_GET_CATEGORYS");
                if ( msg.obj != null ){
                	Util.log(TAG, "msg.obj != null");
                    onGetCategorys((List<CategoryItem>) msg.obj);
                } else {
                	Util.log(TAG, "msg.obj = null" + "errCode" + msg.arg1);
                }
                break;
            }
            // Property reply, sent only in edit mode from initUI.
            case 206: {
            	Util.log(TAG, "FeedBox.ACTION_GET_PROP");
                if ( msg.obj != null ){
                	Util.log(TAG, "msg.obj != null");
                    onGetProp((Return.Prop)msg.obj);
                } else {
                	Util.log(TAG, "msg.obj = null");
                }
                break;
            }
            default:
            	break;
    	    }
    	}
    }
    };
}
