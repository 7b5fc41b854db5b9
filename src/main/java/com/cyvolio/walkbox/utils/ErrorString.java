/*
 * Maps an action code to the load-failure message shown to the user. Each known code builds prefix
 * + subject + postfix, where refresh codes get the pull-down postfix and "more" codes the pull-up
 * postfix, and any other code gets a generic text.
 */
package com.cyvolio.walkbox.utils;

public class ErrorString {

    /**
     * POSTFIX_REFRESH goes with the *_REFRESH codes and POSTFIX_MORE with the *_MORE codes; the
     * subject between them names the list that failed.
     */
    private static final String POSTFIX_REFRESH = "失败，下拉重新刷新";
    private static final String POSTFIX_MORE = "失败，上拉重新加载";
    /**
     * Both prefixes hold the same text, so using one instead of the other changes no message;
     * ACT_FEED_MY_MORE uses PREFIX_REFRESH with the same result.
     */
    private static final String PREFIX_REFRESH = "获取";
    private static final String PREFIX_MORE = "获取";

    /**
     * Codes run from 0 to 28 with no gaps or repeats; each one has its own case in getError, so
     * their values matter only as switch labels and must stay distinct.
     */
    public static final int ACT_FEED_MY_REFRESH = 0;
    public static final int ACT_FEED_MY_MORE = 1;
    public static final int ACT_FEED_THEIR_REFRESH = 2;
    public static final int ACT_FEED_THEIR_MORE = 3;
    public static final int ACT_BESTFOLDERLIST_REFRESH = 4;
    public static final int ACT_BESTFOLDERLIST_MORE = 5;
    public static final int ACT_FANS_REFRESH = 6;
    public static final int ACT_FANS_MORE = 7;
    public static final int ACT_FOLDER_REFRESH = 8;
    public static final int ACT_FOLDERFOLLOWER_REFRESH = 9;
    public static final int ACT_FOLDERFOLLOWER_MORE = 10;
    public static final int ACT_MSGLIST_REFRESH = 11;
    public static final int ACT_MSGLIST_MORE = 12;
    public static final int ACT_MYFOLDERLIST_REFRESH = 13;
    public static final int ACT_POPULAR_MORE = 14;
    public static final int ACT_RECOMMEND_REFRESH = 15;
    public static final int ACT_RECOMMEND_MORE = 16;
    public static final int ACT_SEARCHRESULT_REFRESH = 17;
    public static final int ACT_SEARCHRESULT_MORE = 18;
    public static final int ACT_USERALLFOLDERLIST_REFRESH = 19;
    public static final int ACT_USERFOLLOWINGFOLDERLIST_REFRESH = 20;
    public static final int ACT_USERFOLLOWINGFOLDERLIST_MORE = 21;
    public static final int ACT_USERLIKE_MORE = 22;
    public static final int ACT_COMMENT_REFRESH = 23;
    public static final int ACT_COMMENT_MORE = 24;
    public static final int ACT_FOLDERCOMMENT_REFRESH = 25;
    public static final int ACT_FOLDERCOMMENT_MORE = 26;
    public static final int ACT_CLOUDEXPLORER_FOLDER_REFRESH = 27;
    public static final int ACT_CLOUDEXPLORER_FILE_REFRESH = 28;
    
    /**
     * 按操作类型返回加载失败的提示文字
     */
    public static String getError(int nActionId) {
        // Returned for any code without a case, for example -1 or 29.
        String strError = "加载失败";
        switch (nActionId) {
            case ACT_FEED_MY_REFRESH :
                // For example ACT_FEED_MY_REFRESH gives "获取" + "我的动态" + "失败，下拉重新刷新", which is
                // "获取我的动态失败，下拉重新刷新".
                strError = PREFIX_REFRESH + "我的动态" + POSTFIX_REFRESH;
                break;
            case ACT_FEED_MY_MORE :
                strError = PREFIX_REFRESH + "我的动态" + POSTFIX_MORE;
                break;
            case ACT_FEED_THEIR_REFRESH :
                strError = PREFIX_REFRESH + "动态" + POSTFIX_REFRESH;
                break;
            case ACT_FEED_THEIR_MORE :
                strError = PREFIX_MORE + "动态" + POSTFIX_MORE;
                break;
            case ACT_BESTFOLDERLIST_REFRESH :
                strError = PREFIX_REFRESH + "精品主题" + POSTFIX_REFRESH;
                break;
            case ACT_BESTFOLDERLIST_MORE :
                strError = PREFIX_MORE + "精品主题" + POSTFIX_MORE;
                break;
            case ACT_FANS_REFRESH :
                strError = PREFIX_REFRESH + "粉丝列表" + POSTFIX_REFRESH;
                break;
            case ACT_FANS_MORE :
                strError = PREFIX_MORE + "粉丝列表" + POSTFIX_MORE;
                break;
            // Cases are not in numeric order, so a new code needs its own case here or it falls
            // through to the generic text.
            case ACT_FOLDERFOLLOWER_REFRESH :
                strError = PREFIX_REFRESH + "关注者列表" + POSTFIX_REFRESH;
                break;
            case ACT_FOLDERFOLLOWER_MORE :
                strError = PREFIX_MORE + "关注者列表" + POSTFIX_MORE;
                break;
            case ACT_FOLDER_REFRESH:
                strError = PREFIX_REFRESH + "文件列表" + POSTFIX_REFRESH;
                break;
            case ACT_MSGLIST_REFRESH:
                strError = PREFIX_REFRESH + "消息列表" + POSTFIX_REFRESH;
                break;
            case ACT_MSGLIST_MORE:
                strError = PREFIX_MORE + "消息列表" + POSTFIX_MORE;
                break;
            case ACT_MYFOLDERLIST_REFRESH:
                strError = PREFIX_REFRESH + "我的主题列表" + POSTFIX_REFRESH;
                break;
            case ACT_POPULAR_MORE:
                strError = PREFIX_MORE + "瀑布流" + POSTFIX_MORE;
                break;
            case ACT_RECOMMEND_REFRESH:
                strError = PREFIX_REFRESH + "同好推荐" + POSTFIX_REFRESH;
                break;
            case ACT_RECOMMEND_MORE:
                strError = PREFIX_MORE + "同好推荐" + POSTFIX_MORE;
                break;
            case ACT_SEARCHRESULT_REFRESH:
                strError = PREFIX_REFRESH + "搜索结果" + POSTFIX_REFRESH;
                break;
            case ACT_SEARCHRESULT_MORE:
                strError = PREFIX_MORE + "搜索结果" + POSTFIX_MORE;
                break;
            // Codes 19, 20 and 27 give the same message because they share a subject and postfix,
            // so the text alone cannot tell them apart.
            case ACT_USERALLFOLDERLIST_REFRESH:
                strError = PREFIX_REFRESH + "主题列表" + POSTFIX_REFRESH;
                break;
            case ACT_USERFOLLOWINGFOLDERLIST_REFRESH:
                strError = PREFIX_REFRESH + "主题列表" + POSTFIX_REFRESH;
                break;
            case ACT_USERFOLLOWINGFOLDERLIST_MORE:
                strError = PREFIX_MORE + "主题列表" + POSTFIX_MORE;
                break;
            case ACT_USERLIKE_MORE:
                strError = PREFIX_MORE + "喜欢瀑布流" + POSTFIX_MORE;
                break;
                
            case ACT_COMMENT_REFRESH:
                strError = PREFIX_REFRESH + "评论" + POSTFIX_REFRESH;
                break;
            case ACT_COMMENT_MORE:
                strError = PREFIX_MORE + "评论" + POSTFIX_MORE;
                break;
            case ACT_FOLDERCOMMENT_REFRESH:
                strError = PREFIX_REFRESH + "留言" + POSTFIX_REFRESH;
                break;
            case ACT_FOLDERCOMMENT_MORE:
                strError = PREFIX_MORE + "留言" + POSTFIX_MORE;
                break;
                
            // Like code 8, code 28 below uses the "文件列表" subject, so both produce the same refresh
            // message.
            case ACT_CLOUDEXPLORER_FOLDER_REFRESH:
                strError = PREFIX_REFRESH + "主题列表" + POSTFIX_REFRESH;
                break;
            case ACT_CLOUDEXPLORER_FILE_REFRESH:
                strError = PREFIX_REFRESH + "文件列表" + POSTFIX_REFRESH;
                break;
            default :
                break;
        }
        // Never returns null, because the generic text is assigned before the switch.
        return strError;
    }

}
