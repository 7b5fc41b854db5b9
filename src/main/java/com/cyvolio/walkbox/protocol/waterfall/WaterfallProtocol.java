/*
 * Fetches JSON content pages, menus and category lists for the waterfall, best, category and
 * channel screens, and hands each parsed result to a typed listener. Each public request method
 * stores its listener in a field of its own, builds a GET URL from its arguments, and starts a
 * JSONLoader with the parser that matches the expected payload. When loading finishes, the
 * anonymous callback reads the field rather than the argument, so a later call of the same method
 * decides who receives any response still pending. Nonzero codes that ProtocolInfo does not
 * already know are shifted by a per-request base before delivery, and getErrorMessage turns codes
 * into text through ProtocolInfo.
 */
package com.cyvolio.walkbox.protocol.waterfall;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPage;
import com.cyvolio.walkbox.protocol.folderstylebox.FolderStyleBoxPageParser;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;

import java.util.List;

/**
 * Extends Protocol so each callback can pass this instance back as the protocol argument of the
 * listener.
 */
public class WaterfallProtocol extends Protocol {
    /**
     * One field per request kind holds the latest listener. A call with a null listener sets its
     * field to null, and any result still pending for that request kind is then dropped.
     */
    private GetPopularListener mGetPopularListener;
    private GetNewsFeedListener mGetNewsFeedListener;
    private GetLikeListener mGetLikeListener;
    private GetMenuListener mGetMenuListener;
    private GetPopularMenuListener mGetPopularMenuListener;
    private GetSinglePopularListener mGetSinglePopularListener;
    private GetNoviceGuideMenuListener mGetNoviceGuideMenuListener;
    private GetBestListener mGetBestListener;
    private GetCategorysListener mGetCategorysListener;
    private GetChannelPopularUserListener mGetChannelPopularUserListener;
    /**
     * Has the same listener type as getSingleCategoryPopular but a separate field, so channel file
     * requests and single-category requests never replace each other's listener.
     */
    private GetSinglePopularListener mGetChannelWaterfallFileListener;
    /**
     * Has the same listener type as getBest but a separate field, so channel theme pages and best
     * pages keep separate receivers.
     */
    private GetBestListener mGetChannelFolderStyleBoxPageListener;

    // 瀑布流错误信息定义
    public static final int GET_POPULAR_SUCCEED = 10000;
    /**
     * A base is added only to a raw nonzero code that ProtocolInfo does not recognise. For
     * example, raw code 5 from getPopular arrives as 10005. The bases are 10000 apart, so raw
     * codes from 1 to 9999 stay in distinct bands per request.
     */
    public static final int GET_POPULAR_BASE_ERROR = 10000;
    public static final int GET_NEWSFEED_SUCCEED = 20000;
    public static final int GET_NEWSFEED_BASE_ERROR = 20000;
    public static final int GET_LIKE_SUCCEED = 30000;
    public static final int GET_LIKE_BASE_ERROR = 30000;
    public static final int GET_MENU_SUCCEED = 40000;
    public static final int GET_MENU_BASE_ERROR = 40000;
    public static final int GET_POPULAR_MENU_SUCCEED = 70000;
    public static final int GET_POPULAR_MENU_BASE_ERROR = 70000;
    public static final int GET_NOVICEGUIDE_MENU_BASE_ERROR = 90000;
    /**
     * Used only by getSingleCategoryPopular. getChannelWaterfallFile shares its listener type but
     * has its own base, so the band of a failure tells the two requests apart.
     */
    public static final int GET_SINGLE_CATEGORY_POPULAR_BASE_ERROR = 80000;
    public static final int GET_BEST_SUCCEED = 50000;
    public static final int GET_BEST_BASE_ERROR = 50000;
    public static final int GET_CATEGORYS_SUCCEED = 60000;
    public static final int GET_CATEGORYS_BASE_ERROR = 60000;
    /**
     * The channel bases start at 100000. A raw code 7 from getChannelPopularUser that ProtocolInfo
     * does not know reaches the listener as 100007.
     */
    public static final int GET_CHANNEL_POPULAR_USER_BASE_ERROR = 100000;
    public static final int GET_CHANNEL_WATERFALL_FILE_BASE_ERROR = 110000;
    public static final int GET_CHANNEL_FOLDER_STYLE_BOX_PAGE_BASE_ERROR = 120000;

    /**
     * 根据错误代码取得对应错误信息
     *
     * @param errCode
     *        错误代码
     *
     * @return 错误代码对应的错误信息
     */
    public static String getErrorMessage(int errCode) {
        // Lookup is left entirely to ProtocolInfo, and this class adds no text of its own for the
        // offset codes it builds.
        return ProtocolInfo.getErrInfo(errCode);
    }

    /**
     * 获取推荐页的分页信息
     */
    public void getPopular(int pageNo, GetPopularListener listener){
        // Stored before loading starts because the callback reads this field, not the parameter,
        // when the response arrives.
        mGetPopularListener = listener;
        // pageNo becomes the last path segment, so page 2 fetches popular/2.js. No range check is
        // made here.
        String urlString = "http://content.photobox.example/android/best/popular/" + pageNo + ".js";
        // The parser chosen here decides what object arrives as data, and the callback casts it to
        // WaterfallPage.
        JSONLoader jsonLoader = new JSONLoader(new WaterfallPageParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                // If the field is null, no listener is registered and the result is silently
                // discarded.
                if (mGetPopularListener != null) {
                    int result = errCode;

                    // A code of 0 passes through unchanged as success, and so do codes
                    // ProtocolInfo already knows, so shared codes keep one meaning. Only the
                    // remaining codes are offset.
                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        // For example, raw code 12 becomes 10012, which identifies the popular
                        // request as the one that failed.
                        result = errCode + GET_POPULAR_BASE_ERROR;
                    }

                    // data is cast with no type check, so whatever the parser produces must be a
                    // WaterfallPage or null.
                    mGetPopularListener.onCompleted(result,
                            (WaterfallPage) data, WaterfallProtocol.this);
                }
            }
        });
    }

    /**
     * 
     * @param userId 用户id
     * @param feedIdMin 瀑布流里已获取图片的最后一张的id
     * @param listener 回调
     */
    public void getNewsFeed(String userId, String feedIdMin, GetNewsFeedListener listener){
        // Replaces any earlier news-feed listener, including one whose request is still in flight.
        mGetNewsFeedListener = listener;
        // The id of the last fetched item is sent as the feedIdMax parameter and serves as the
        // paging cursor. userId and feedIdMin are inserted exactly as given.
        String urlString = "http://feed.photobox.example/waterfall/newsFeed?userId=" + userId + "&feedIdMax="+feedIdMin+"&needWidthHeight=1&onlyjson=1&type=android&protocol=";
        // Unlike the page requests, this result goes through WaterfallNewsFeedParser and is
        // delivered as a WaterfallNewsFeed.
        JSONLoader jsonLoader = new JSONLoader(new WaterfallNewsFeedParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetNewsFeedListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_NEWSFEED_BASE_ERROR;
                    }

                    mGetNewsFeedListener.onCompleted(result,
                            (WaterfallNewsFeed) data, WaterfallProtocol.this);
                }
            }
        });
    }

    /**
     * 
     * @param userId 用户id
     * @param pageNo 分页码
     * @param listener 回调
     */
    public void getLike(String userId, int pageNo, GetLikeListener listener){
        // Shares the registration rule of the other requests: the newest listener receives every
        // pending like result.
        mGetLikeListener = listener;
        // Liked items are paged by page number, while the news feed is paged by item id.
        String urlString = "http://feed.photobox.example/waterfall/like?pageNo=" + pageNo + "&userId="+userId+"&needWidthHeight=1&onlyjson=1&type=android&protocol=";
        // Reuses WaterfallPageParser, so like results arrive as a WaterfallPage.
        JSONLoader jsonLoader = new JSONLoader(new WaterfallPageParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetLikeListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_LIKE_BASE_ERROR;
                    }

                    mGetLikeListener.onCompleted(result,
                            (WaterfallPage) data, WaterfallProtocol.this);
                }
            }
        });
    }

    /**
     * 获取优享推荐页顶部菜单列表
     * @param listener 回调
     */
    public void getMenu(GetMenuListener listener){
        mGetMenuListener = listener;
        // A fixed URL with no arguments, so every call fetches the same menu resource.
        String urlString = "http://content.photobox.example/android/best/menu.js";
        // This parser yields a list, and the callback passes it on through an unchecked cast to
        // List<MenuItem>.
        JSONLoader jsonLoader = new JSONLoader(new MenuItem.MenuItemListParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetMenuListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_MENU_BASE_ERROR;
                    }

                    mGetMenuListener.onCompleted(result,
                            (List<MenuItem>) data, WaterfallProtocol.this);
                }
            }
        });
    }

    /**
     * 获取人气分类列表
     * @param listener 回调
     */
    public void getPopularMenu(GetPopularMenuListener listener){
        mGetPopularMenuListener = listener;
        // Also a fixed URL. The result is cast to List<PopularMenuItem> without element checks.
        String urlString = "http://content.photobox.example/android/best/popular/menu.js";
        JSONLoader jsonLoader = new JSONLoader(new PopularMenuParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetPopularMenuListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_POPULAR_MENU_BASE_ERROR;
                    }

                    mGetPopularMenuListener.onCompleted(result,
                            (List<PopularMenuItem>) data, WaterfallProtocol.this);
                }
            }
        });
    }

    public void getSingleCategoryPopular(String categoryCode, int pageNo, GetSinglePopularListener listener){
        mGetSinglePopularListener = listener;
        // categoryCode sits between popular and the page number. For example, code c and page 3
        // fetch popular/c/3.js.
        String urlString = "http://content.photobox.example/android/best/popular/"+categoryCode+"/" + pageNo + ".js";
        JSONLoader jsonLoader = new JSONLoader(new WaterfallPageParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetSinglePopularListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_SINGLE_CATEGORY_POPULAR_BASE_ERROR;
                    }

                    mGetSinglePopularListener.onCompleted(result,
                            (WaterfallPage) data, WaterfallProtocol.this);
                }
            }
        });
    }
    
    /**
     * Loads the novice guide menu from a fixed URL. Unknown failures are offset by 90000.
     */
    public void getNoviceGuideMenu(GetNoviceGuideMenuListener listener){
        mGetNoviceGuideMenuListener = listener;
        String urlString = "http://content.photobox.example/android/best/noviceGuide.js";
        JSONLoader jsonLoader = new JSONLoader(new NoviceGuideMenuParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetNoviceGuideMenuListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_NOVICEGUIDE_MENU_BASE_ERROR;
                    }

                    mGetNoviceGuideMenuListener.onCompleted(result,
                            (List<NoviceGuideMenuItem>) data, WaterfallProtocol.this);
                }
            }
        });
    }
    
    /**
     * Best pages for a theme are parsed by FolderStyleBoxPageParser rather than a waterfall
     * parser, and arrive as a FolderStyleBoxPage.
     */
    public void getBest(String themeCode, int pageNo, GetBestListener listener){
        mGetBestListener = listener;
        // themeCode and pageNo form the path, so theme t and page 1 fetch category/t/1.js.
        String urlString = "http://content.photobox.example/android/best/category/"+themeCode+"/" + pageNo + ".js";
        JSONLoader jsonLoader = new JSONLoader(new FolderStyleBoxPageParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetBestListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_BEST_BASE_ERROR;
                    }

                    mGetBestListener.onCompleted(result,
                            (FolderStyleBoxPage) data, WaterfallProtocol.this);
                }
            }
        });
    }
    
    /**
     * Loads the theme category list. Unknown failures are offset by 60000.
     */
    public void getCategorys(GetCategorysListener listener){
        mGetCategorysListener = listener;
        // Unlike the other content requests, this path sits outside the android tree.
        String urlString = "http://content.photobox.example/js/theme_category.js";
        JSONLoader jsonLoader = new JSONLoader(new CategoryItem.CategoryItemListParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetCategorysListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_CATEGORYS_BASE_ERROR;
                    }

                    mGetCategorysListener.onCompleted(result,
                            (List<CategoryItem>) data, WaterfallProtocol.this);
                }
            }
        });
    }
    
    /**
     * 获取频道的人气用户分页
     */
    public void getChannelPopularUser(String channelCode, int pageNo, GetChannelPopularUserListener listener){
        // Channel requests follow the same pattern with bases from 100000 up, one field per
        // request.
        mGetChannelPopularUserListener = listener;
        // The channel URLs share the shape channel/code/kind/page.js, where kind is user here,
        // file or theme below.
        String urlString = "http://content.photobox.example/android/channel/"+channelCode+"/user/" + pageNo + ".js";
        // The parser is nested in PopularUserPage, and the callback casts its output to that type.
        JSONLoader jsonLoader = new JSONLoader(new PopularUserPage.PopularUserPageParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetChannelPopularUserListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_CHANNEL_POPULAR_USER_BASE_ERROR;
                    }

                    mGetChannelPopularUserListener.onCompleted(result,
                            (PopularUserPage) data, WaterfallProtocol.this);
                }
            }
        });
    }

    /**
     * 获取频道的文件瀑布流分页
     */
    public void getChannelWaterfallFile(String channelCode, int pageNo, GetSinglePopularListener listener){
        // Kept apart from mGetSinglePopularListener even though both hold the same interface type.
        mGetChannelWaterfallFileListener = listener;
        // Same shape as the user request, with file as the kind segment, parsed into a
        // WaterfallPage.
        String urlString = "http://content.photobox.example/android/channel/"+channelCode+"/file/" + pageNo + ".js";
        JSONLoader jsonLoader = new JSONLoader(new WaterfallPageParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetChannelWaterfallFileListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_CHANNEL_WATERFALL_FILE_BASE_ERROR;
                    }

                    mGetChannelWaterfallFileListener.onCompleted(result,
                            (WaterfallPage) data, WaterfallProtocol.this);
                }
            }
        });
    }

    /**
     * 获取频道的热门主题分页
     */
    public void getChannelFolderStyleBoxPage(String channelCode, int pageNo, GetBestListener listener){
        // Kept apart from mGetBestListener, so best pages and channel theme pages go to separate
        // receivers.
        mGetChannelFolderStyleBoxPageListener = listener;
        // Same shape again, with theme as the kind segment, parsed into a FolderStyleBoxPage.
        String urlString = "http://content.photobox.example/android/channel/"+channelCode+"/theme/" + pageNo + ".js";
        JSONLoader jsonLoader = new JSONLoader(new FolderStyleBoxPageParser());
        jsonLoader.loadURLByGet(urlString, null, new DataLoader.DataLoaderListener() {

            @Override
            public void loadCompleted(int errCode, Object data, DataLoader loader) {
                if (mGetChannelFolderStyleBoxPageListener != null) {
                    int result = errCode;

                    if ( errCode != 0 && !(ProtocolInfo.isErrorInProtocolInfo(errCode)) ) {
                        result = errCode + GET_CHANNEL_FOLDER_STYLE_BOX_PAGE_BASE_ERROR;
                    }

                    mGetChannelFolderStyleBoxPageListener.onCompleted(result,
                            (FolderStyleBoxPage) data, WaterfallProtocol.this);
                }
            }
        });
    }
    
    /**
     * 获取推荐列表监听器
     */
    public interface GetPopularListener {
        /**
         * requestCode is 0, a code known to ProtocolInfo, or a raw code plus
         * GET_POPULAR_BASE_ERROR. page is whatever the parser produced, after the cast.
         */
        void onCompleted(int requestCode, WaterfallPage page, Protocol protocol);
    }
    
    /**
     * 获取feed流监听器
     */
    public interface GetNewsFeedListener {
        void onCompleted(int requestCode, WaterfallNewsFeed newsFeed, Protocol protocol);
    }
    
    /**
     * 获取点赞流监听器
     */
    public interface GetLikeListener {
        /**
         * The parameter is named newsFeed, but it receives the WaterfallPage parsed from the like
         * request.
         */
        void onCompleted(int requestCode, WaterfallPage newsFeed, Protocol protocol);
    }
    
    /**
     * 获取优享推荐页顶部菜单监听器
     */
    public interface GetMenuListener {
        void onCompleted(int requestCode, List<MenuItem> menuItems, Protocol protocol);
    }
    
    /**
     * 获取人气分类列表
     */
    public interface GetPopularMenuListener {
        void onCompleted(int requestCode, List<PopularMenuItem> popularMenuItems, Protocol protocol);
    }
    
    /**
     * Implemented by callers of getSingleCategoryPopular and getChannelWaterfallFile. The band of
     * requestCode shows which of the two failed.
     */
    public interface GetSinglePopularListener {
        void onCompleted(int requestCode, WaterfallPage page, Protocol protocol);
    }
    
    public interface GetNoviceGuideMenuListener {
        void onCompleted(int requestCode, List<NoviceGuideMenuItem> menuItems, Protocol protocol);
    }
    
    /**
     * Serves both getBest and getChannelFolderStyleBoxPage. Failures arrive in the 50000 or the
     * 120000 band.
     */
    public interface GetBestListener {
        void onCompleted(int requestCode, FolderStyleBoxPage page, Protocol protocol);
    }
    
    public interface GetCategorysListener {
        void onCompleted(int requestCode, List<CategoryItem> categoryItems, Protocol protocol);
    }
    
    /**
     * Receives channel popular-user pages. Unknown failures arrive offset by 100000.
     */
    public interface GetChannelPopularUserListener {
        void onCompleted(int requestCode, PopularUserPage page, Protocol protocol);
    }
}
