/*
 * Shows a paged waterfall of files in one of four modes: popular, one user's liked files, a
 * channel, or a keyword search. Each returned page becomes list items sized by a height-to-width
 * ratio. The load methods set the mode and its key, reset paging with clear, then call refresh,
 * which requests page 1; a pull-up calls getNextPage, which requests mPageNo + 1. Every request
 * replies to mFeedboxCallback, which routes to onWaterFallPage and, on success, to
 * onWaterFallPageSucceed. There, mbClearLater decides whether the page replaces or extends the
 * list. mIsLoading keeps requests from overlapping, mIsPaused drops replies while paused, and
 * mIsXLDialogShow lets only one dialog, popup or file open happen at a time.
 */
package com.cyvolio.walkbox.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cyvolio.walkbox.FileViewerActivity;
import com.cyvolio.walkbox.R;
import com.cyvolio.walkbox.protocol.FeedBox;
import com.cyvolio.walkbox.protocol.FileManager;
import com.cyvolio.walkbox.protocol.report.ReportProtocol;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallFile;
import com.cyvolio.walkbox.protocol.waterfall.WaterfallPage;
import com.cyvolio.walkbox.utils.ErrorString;
import com.cyvolio.walkbox.utils.FileHandler;
import com.cyvolio.walkbox.utils.ListThumbHelper;
import com.cyvolio.walkbox.utils.MainTabJumper;
import com.cyvolio.walkbox.utils.Util;
import com.cyvolio.walkbox.utils.XLDialog;
import com.cyvolio.walkbox.utils.XLPreviewPopupWindow;

public class LHWaterfallFileList_impl extends LHWaterfallFileList_view {

    private final static String TAG= "LHWaterfallFileList_impl";

    /**
     * Two calls to doubleclickToGoTop less than this many milliseconds apart scroll to the top.
     */
    private final static int DOUBLECLICK_TIME = 300;

    /**
     * Time of the previous doubleclickToGoTop call. It starts at 0, so the first call is never
     * treated as a double click.
     */
    private long mlastClicked;

    /**
     * mType holds one of these. It picks which FeedBox request refresh and getNextPage send, and
     * which empty view or error text is shown; with TYPE_NONE, refresh falls back to loadPopular.
     */
    private final static int TYPE_NONE = -1;
    private final static int TYPE_POPULAR = 0;
    private final static int TYPE_LIKE = 1;
    private final static int TYPE_CHANNEL = 2;
    private final static int TYPE_SEARCH = 3;

    // 搜索无结果时服务端返回的错误码
    private final static int ERR_SEARCH_NO_RESULT = 30502;

    private int mType = TYPE_NONE;
    /**
     * Paging state copied from the last successful page. Both counts at zero mean nothing has
     * loaded yet, which onWaterFallPage uses to decide whether a failure replaces the list with an
     * empty view.
     */
    private int mPageNo = 0;
    private int mPageNum = 0;
    private int mTotalNum = 0;
    private boolean mbIsRemain = false;

    /**
     * Last page received; a successful like removal deletes the entry from this page's list as
     * well as from the view.
     */
    private WaterfallPage mPage;

    /**
     * Set by pause and cleared by resume. While it is true, replies are dropped and only
     * mIsLoading is reset.
     */
    private boolean mIsPaused = false;
    private FeedBox mFeedBox;
    private String mChannelCode = null;
    private String mUserID;
    /**
     * When true, the next successful page replaces the current items instead of being appended.
     * refresh and loadLike set it, and getNextPage clears it.
     */
    private boolean mbClearLater = false;
    private String mKeyWords;

    public LHWaterfallFileList_impl(Context context) {
        super(context);
        init();
    }

    public LHWaterfallFileList_impl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LHWaterfallFileList_impl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Starts in the loading empty state and wires pull-down to refresh and pull-up to getNextPage;
     * all three constructors run it.
     */
    private void init() {
        mFeedBox = FeedBox.getInstance();
        showEmptyView(false);
        setEmptyView(EmptyView.STATUS_LOADING, null);
        setOnRefreshListener(new AbsPullDownView.OnRefreshListener() {
            public void onRefresh() {
                refresh();
            }
        });

        setOnMoreListener(new AbsPullDownView.OnMoreListener() {

            @Override
            public void onMore() {
                getNextPage();
            }
        });
    }

    /**
     * mIsLoading is true from sending a request until its reply arrives, and refresh and
     * getNextPage return early while it is set. mIsAppend records whether the pending request was
     * a next page, which picks the failure handling.
     */
    private boolean mIsLoading = false;
    private boolean mIsAppend = false;

    // 瀑布流的各类请求都使用这一个回调
    private Handler mFeedboxCallback = new Handler() {
        public void handleMessage(final Message msg) {
            // A paused list still clears the loading flag, so a refresh after resume is not
            // blocked by a reply it ignored.
            if (!mIsPaused) {
                // The four listed codes get the same handling; any other code falls through with
                // no effect.
                switch(msg.what) {
                case 1002:
                    onWaterFallPage(msg);
                    break;

                case 1300:
                    onWaterFallPage(msg);
                    break;

                case 1302:
                    onWaterFallPage(msg);
                    break;

                case 1310:
                    onWaterFallPage(msg);
                    break;
                }
            } else {
                mIsLoading = false;
            }
        }
    };

    /**
     * Treats arg1 == 0 as success, and in search mode also treats ERR_SEARCH_NO_RESULT as a
     * result. The search listener gets -2 for no results, the page total on success, or -1 for any
     * other failure. Only a reply whose obj carries a page reaches onWaterFallPageSucceed.
     */
    private void onWaterFallPage(Message msg) {
        mIsLoading = false;
        // Example: a search reply with arg1 30502 and a null obj sends -2, skips the success
        // return, shows the search empty view if nothing was loaded, and skips the -1 call below.
        if(msg.arg1 == 0 || (msg.arg1 == ERR_SEARCH_NO_RESULT && mType == TYPE_SEARCH)) {
            if(mType == TYPE_SEARCH && mOnSearchListener != null) {
                if(msg.arg1 == ERR_SEARCH_NO_RESULT) {
                    mOnSearchListener.onSearch( -2);
                }else if (msg.obj != null) {
                   mOnSearchListener.onSearch(((WaterfallPage)msg.obj).mTotalNum);
               }
            }
            if (msg.obj != null) {
                onWaterFallPageSucceed((WaterfallPage)msg.obj);
    			// mbIsRemain was just updated from this page, so the indicator reflects whether
    			// more pages follow.
    			onRefreshComplete(mbIsRemain);
                return;
            }

        }

        // A failed refresh swaps in an empty view only when nothing has been loaded; otherwise the
        // existing items stay and only a toast appears.
        if (!mIsAppend) {
            if (mPageNo == 0 && mPageNum == 0) {
                clearItems();

                if(msg.arg1 == ERR_SEARCH_NO_RESULT && mType == TYPE_SEARCH) {
                    setEmptyView(EmptyView.STATUS_SEARCH, null);
                }else {
                    setEmptyView(EmptyView.STATUS_FAILD_WATERFALL, null);
                }
                showEmptyView(false);

            }
            Toast.makeText(mContext, "刷新失败，下拉重试", Toast.LENGTH_SHORT).show();
        } else {
            // A failed next page takes its message index from the mode; errstr stays -1 when no
            // mode is set.
            int errstr = -1;

            switch(mType) {
                case TYPE_POPULAR:
                    errstr = 14;
                    break;
                case TYPE_LIKE:
                    errstr = 22;
                    break;
                case TYPE_CHANNEL:
                    errstr = 32;
                    break;
                case TYPE_SEARCH:
                    errstr = 29;
                    break;
            }
            Toast.makeText(mContext,  ErrorString.getError(errstr), Toast.LENGTH_SHORT).show();
        }

        if(mType == TYPE_SEARCH && mOnSearchListener != null && msg.arg1 != ERR_SEARCH_NO_RESULT) {
            mOnSearchListener.onSearch(-1);
        }
        Util.log(TAG, "onWaterFallPage error=" + msg.arg1 + " type=" + mType);
        onRefreshComplete(mbIsRemain);
    }

    /**
     * Copies the paging fields first, so getNextPage and cancel see the new counts. It then clears
     * old items on a refresh and builds one FileItem for each entry in the page.
     */
    public void onWaterFallPageSucceed(WaterfallPage page) {
        mPage = page;
        mPageNum = page.mPageNum;
        mPageNo = page.mPageNo;
        mTotalNum = page.mTotalNum;
        mbIsRemain = page.mRemainedFlag;
        Util.log(TAG, "onWaterFallPage mPageNum=" + mPageNum + " mPageNo=" + mPageNo
                        + " mTotalNum=" + mTotalNum
                        + " list=" + page.mList.size());
        if (mbClearLater) {
            clearItems();
        }


        int count = page.mList.size();
        if (count > 0) {
            FileItem[] files = new FileItem[count];

            for (int i = 0; i< count; i++) {
                WaterfallFile file = page.mList.get(i);
                Util.log(TAG, "onWaterFallPage file w=" + file.mThumbWidth + " h=" + file.mThumbHeight);
                // If both thumb sizes are positive, the size is mapped through FileManager and
                // ratio = height / width, capped at 5. Example: a mapped 200 wide by 300 high
                // gives 1.5, and 100 by 800 gives 8, cut to 5. If either size is missing or there
                // is no mapping, the item gets 1.0 and true.
                if (file.mThumbHeight > 0 && file.mThumbWidth > 0) {
                    FileManager.ThumbWH wh = FileManager.getInstance().getThumbWHByThumbType(ListThumbHelper.getOriginalType(10003), file.mThumbWidth, file.mThumbHeight);
                    if (wh == null) {
                        files[i] = new FileItem(file, 1.0f, true);
                    } else {

                        float h = wh.height;
                        float w = wh.width;
                        Util.log(TAG, "onWaterFallPage file=" + file.mName + " h=" + h + " oh=" + file.mThumbHeight +
                                "; w=" + w + " ow=" + file.mThumbWidth +
                                " h/w=" + h / w + " oh/ow=" + (float)file.mThumbHeight / file.mThumbWidth);
                        float r = h / w;
                        if (r > 5.0f) {
                            r = 5.0f;
                        }
                        files[i] = new FileItem(file, r, false);
                    }
                } else {
                    files[i] = new FileItem(file, 1.0f, true);
                }
            }
            hideEmptyView();
            addItems(files);
        }else if(mbClearLater) {
            if(mTotalNum == 0) {
                switch(mType) {
                    case TYPE_LIKE:
                        // mUserID was set by loadLike. When it matches the signed-in user, the
                        // empty view offers a jump to the popular tab; for another user's list it
                        // has no action.
                        if(mUserID.equals(FeedBox.getUserInfo().mUserID)) {
                            setEmptyView(EmptyView.STATUS_LIKE_MY, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    MainTabJumper.jumpToPopular(((Activity)mContext));
                                }
                            });
                        }
                        else {
                            setEmptyView(EmptyView.STATUS_LIKE_THEIRS, null);
                        }
                        break;
                    case TYPE_SEARCH:
                        setEmptyView(EmptyView.STATUS_SEARCH, null);
                        break;
                    default:
                        setEmptyView(EmptyView.STATUS_DEFAULT, null);
                        break;
                }
                showEmptyView(false);
            }else {
                hideEmptyView();
            }
        }

        Util.log(TAG, "onGetPopularPage mPageNum=" + mPageNum + " mPageNo=" + mPageNo + " mTotalNum=" + mTotalNum
                + " list=" + page.mList.size());

    }

    /**
     * Replaces the context used for toasts, dialogs and starting activities; openFile and the like
     * empty view cast it to Activity.
     */
    public void setContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * After the base cancel, ends the refresh indicator and reports whether more pages may follow,
     * by page count or by the server's remain flag.
     */
    @Override
    public void cancel() {
        super.cancel();
        Util.log(TAG, "cancel");
        onRefreshComplete(mPageNo < mPageNum || mbIsRemain);
    }

    /**
     * Cancels first so the indicator stops, then marks the list paused so late replies are
     * ignored.
     */
    public void pause() {
        cancel();
        getWaterFallView().pause();
        mIsPaused = true;
    }

    public void resume() {
        getWaterFallView().resume();
        mIsPaused = false;
    }

    /**
     * Puts paging back to the nothing-loaded state and clears mIsLoading, so the refresh that the
     * load methods call next is not blocked by an earlier pending request.
     */
    public void clear() {
        clearItems();
        mPageNo = 0;
        mPageNum = 0;
        mIsLoading = false;
        setEmptyView(EmptyView.STATUS_LOADING, null);
        showEmptyView(true);
    }

    /**
     * Requests page 1 of the current mode, with mbClearLater set so the reply replaces the items.
     * With no mode yet, it delegates to loadPopular, which sets the mode and calls back here.
     */
    public void refresh() {
        if(mIsLoading) {
            return;
        }
        if(mType == -1) {
            loadPopular();
        }else {
            mIsAppend = false;
            mIsLoading = true;
            mbClearLater = true;
            cancel();
            switch(mType) {
                case TYPE_POPULAR:
                    mFeedBox.getPopular(1, mFeedboxCallback, null);
                    break;

                case TYPE_LIKE:
                    mFeedBox.getLike(mUserID, 1, mFeedboxCallback, null);
                    break;

                case TYPE_CHANNEL:
                    mFeedBox.getChannelWaterfallFile(mChannelCode, 1, mFeedboxCallback, null);
                    break;

                case TYPE_SEARCH:
                    mFeedBox.searchForWaterfallFile(mKeyWords, 1, mFeedboxCallback, null);
                    break;

                default:
                    mIsLoading = false;
                    break;
            }
        }
    }

    /**
     * Receives the search total: the page total on success, -2 when the server reports no results,
     * and -1 on any other failure.
     */
    public interface OnSearchListener {
        void onSearch(int total);
    }

    private OnSearchListener mOnSearchListener;

    public void setOnSearchListener(OnSearchListener listener) {
        mOnSearchListener = listener;
    }

    /**
     * The mode and its key must be set before clear and refresh, because refresh reads both.
     */
    public void loadSearchWaterfall(String keywords) {
        mType = TYPE_SEARCH;
        mKeyWords = keywords;
        clear();
        refresh();
    }

    public void loadChannelWaterfall(String code) {
        mType = TYPE_CHANNEL;
        mChannelCode = code;
        clear();
        refresh();
    }

    public void loadPopular() {
        mType = TYPE_POPULAR;

        clear();
        refresh();
    }

    /**
     * mUserID is used both for the like requests and to tell the owner's list from someone else's
     * in the empty view and the item click.
     */
    public void loadLike(String userID, boolean clearLater) {
        mUserID = userID;
        mType = TYPE_LIKE;

        mbClearLater = true;
        clear();
        refresh();
    }

    /**
     * Requests page mPageNo + 1 when more pages exist. Example: mPageNo 3, mPageNum 3 and no
     * remain flag ends the indicator with no request; with the remain flag set, page 4 is
     * requested.
     */
    private void getNextPage() {
        if(mIsLoading) {
            return;
        }
        Util.log(TAG, "getNextPage");

        if (mPageNo >= mPageNum && !mbIsRemain) {
            onRefreshComplete(false);
        }else {
            mbClearLater = false;
            mIsLoading = true;

            mIsAppend = true;
            switch(mType) {
                case TYPE_POPULAR:
                    mFeedBox.getPopular(mPageNo + 1, mFeedboxCallback, null);
                    break;

                case TYPE_LIKE:
                    mFeedBox.getLike(mUserID, mPageNo + 1, mFeedboxCallback, null);
                    break;

                case TYPE_CHANNEL:
                    mFeedBox.getChannelWaterfallFile(mChannelCode, mPageNo + 1, mFeedboxCallback, null);
                    break;

                case TYPE_SEARCH:
                    mFeedBox.searchForWaterfallFile(mKeyWords, mPageNo + 1, mFeedboxCallback, null);
                    break;

                default:
                    mIsLoading = false;
                    break;
            }
        }
    }

    /**
     * Scrolls the inner waterfall view, while doubleclickToGoTop scrolls this view itself to 0,0.
     */
    public void clickToGoTop() {
        getWaterFallView().scrollToTop();
    }

    /**
     * Example: calls at 1000 and 1250 ms are 250 apart, under 300, so the view scrolls. Each call
     * stores its time, so a third call at 1400 also counts.
     */
    public void doubleclickToGoTop() {
        long cur = System.currentTimeMillis();
        if(DOUBLECLICK_TIME > (cur - mlastClicked)) {
            scrollTo(0, 0);
        }
        mlastClicked = cur;
    }

    /**
     * 处理列表点击事件
     * 喜欢列表中已失效的文件弹出提示，其余正常打开
     */
    @Override
    public void onItemClick(final WaterfallFile file, LHWaterfallFileItem view) {
        // In like mode, only entries with mIllegalType and mFileStatus both zero open. Any other
        // entry shows a dialog that depends on whose list this is. Open entries of type 5 from
        // FileHandler go to the preview popup, and the rest go to openFile.
        if (mType == TYPE_LIKE) {
            //如果文件没被删除、违规等，则正常点击
            if (file.mIllegalType == 0 && file.mFileStatus == 0) {
                if (FileHandler.getFileTypeByName(file.mName) == 5) {
                    showPreviewPop(file);
                } else {
                    openFile(file);
                }
            } else {
                //自己的节点，则显示取消喜欢
                if (mUserID != null && FeedBox.getInstance().getCurUser().mUserID.equals(mUserID)) {
                    if (false == mIsXLDialogShow) {
                        mIsXLDialogShow = true;
                        final XLDialog dlg = new XLDialog(mContext);
                        dlg.setXLTitle("提示");
                        dlg.setXLText(mContext.getResources().getString(R.string.dlg_like_file_invalid_my));
                        dlg.addXLButtom("取消喜欢", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FeedBox.getInstance().delLike(file.mUserId, file.mNodeId, new Handler(){
                                    public void dispatchMessage(Message msg) {
                                        if(msg.arg1 == 0) {
                                            // Drops the file from the stored page and takes
                                            // its cell out of the list without a new request.
                                            mPage.mList.remove(file);
                                            removeItem(file);
                                            Toast.makeText(mContext, "取消喜欢成功", Toast.LENGTH_SHORT).show();
                                        }else {
                                            Toast.makeText(mContext, "取消喜欢失败", Toast.LENGTH_SHORT).show();
                                        }
                                    };
                                },null);
                                // The dialog closes right after the delete request is sent, before
                                // its reply arrives; the reply alone updates the list and shows
                                // the result.
                                mIsXLDialogShow = false;
                                dialog.dismiss();
                            }
                        });
                        dlg.addXLButtom("返回", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mIsXLDialogShow = false;
                                dialog.dismiss();
                            }
                        });
                        // Clears the flag when the dialog closes by any means other than its
                        // buttons, so later taps work again.
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mIsXLDialogShow = false;
                            }
                        });

                        dlg.show();
                    }
                } else {
                    if (false == mIsXLDialogShow) {
                        mIsXLDialogShow = true;
                        final XLDialog dlg = new XLDialog(mContext);
                        dlg.setXLTitle("提示");
                        dlg.setXLText(mContext.getResources().getString(R.string.dlg_like_file_invalid_their));
                        dlg.addXLButtom("返回", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mIsXLDialogShow = false;
                                dialog.dismiss();
                            }
                        });
                        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mIsXLDialogShow = false;
                            }
                        });

                        dlg.show();
                    }
                }
            }
        } else {
            if (FileHandler.getFileTypeByName(file.mName) == 5) {
                showPreviewPop(file);
            } else {
                openFile(file);
            }
        }

        //上报所有喜欢点击数据
        if ((mType == TYPE_POPULAR || TYPE_CHANNEL == mType) && file != null) {
            ReportProtocol.reportAllLikeFile(file.mUserId, file.mNodeId);
        }
    }

    /**
     * One flag shared by both dialogs, the preview popup and openFile, so a tap while any of them
     * is open, or during openFile's wait, does nothing. mHandler clears it on any message.
     */
    private boolean mIsXLDialogShow = false;
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            mIsXLDialogShow = false;
        }

    };;

    /**
     * 点击查看预览弹窗
     */
    private void showPreviewPop(WaterfallFile file) {
        // The popup's dismiss listener is what clears the flag again.
        if (false == mIsXLDialogShow) {
            mIsXLDialogShow = true;
            XLPreviewPopupWindow pop = new XLPreviewPopupWindow(mContext, file);
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    mIsXLDialogShow = false;
                }
            });
            pop.showAtLocation(LHWaterfallFileList_impl.this, Gravity.CENTER, 0, 0);
        }

    }

    private void openFile(WaterfallFile file) {
        //防止短时间内连续点击重复打开
        if (false == mIsXLDialogShow) {
            // Sets the shared flag and schedules its reset one second later, so further taps in
            // that second are ignored. mContext must be an Activity for the start call.
            mIsXLDialogShow = true;
            mHandler.sendEmptyMessageDelayed(0, 1000);
            FileViewerActivity.startActivity((Activity) mContext, file.mUserId, file.mNodeId,
                                             null);
        }
    }


}
