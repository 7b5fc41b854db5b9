/*
 * Sends four GET requests for style box lists and reports the results through one listener
 * interface per request. Each method stores its listener in a field, builds a query URL from its
 * arguments, and gives loadURLByGet a new JSONLoader with an anonymous callback. getUserStyleBox
 * pairs the loader with the list parser, and the other three use the page parser. The callback
 * reads the stored listener, offsets nonzero codes that ProtocolInfo does not know by a
 * per-request base, casts the result and calls onCompleted. getErrorMessage turns a code into
 * text.
 */
package com.cyvolio.walkbox.protocol.folderstylebox;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONLoader;

import java.util.List;

public class FolderStyleBoxProtocol extends Protocol {

    /**
     * There is one field per request type, and each call of a method replaces it. Callbacks read
     * the field when the load completes, so overlapping calls of one method all report to the
     * latest listener.
     */
    private GetUserStyleBoxListener       mGetUserStyleBoxListener;
    private GetRecommendStyleBoxListener  mGetRecommendStyleBoxListener;
    private GetFollowingStyleBoxListener  mGetFollowingStyleBoxListener;
    private GetIntroduceStyleBoxListener  mGetIntroduceStyleBoxListener;
    
    /**
     * Each base equals its SUCCEED constant, but success reaches listeners as 0, since the
     * callbacks only offset nonzero codes.
     */
    public static final int GET_USER_STYLE_BOX_BASE_ERROR             = 10000;
    public static final int GET_USER_STYLE_BOX_SUCCEED                = GET_USER_STYLE_BOX_BASE_ERROR;
    /**
     * A raw 501 becomes 10501 in getUserStyleBox's callback, as long as ProtocolInfo does not
     * claim 501.
     */
    public static final int GET_USER_STYLE_BOX_USER_ILLEGAL             = GET_USER_STYLE_BOX_BASE_ERROR + 501;
    
    public static final int GET_RECOMMEND_STYLE_BOX_BASE_ERROR        = 20000;
    public static final int GET_RECOMMEND_STYLE_BOX_SUCCEED           = GET_RECOMMEND_STYLE_BOX_BASE_ERROR;
    
    public static final int GET_FOLLOWING_STYLE_BOX_BASE_ERROR        = 30000;
    public static final int GET_FOLLOWING_STYLE_BOX_SUCCEED           = GET_FOLLOWING_STYLE_BOX_BASE_ERROR;
    
    public static final int GET_INTRODUCE_STYLE_BOX_BASE_ERROR        = 40000;
    public static final int GET_INTRODUCE_STYLE_BOX_SUCCEED           = GET_INTRODUCE_STYLE_BOX_BASE_ERROR;
    
    /**
     * Only the illegal-user code has its own message; every other code, including offset codes
     * from the other requests, goes to ProtocolInfo.getErrInfo.
     */
    public static String getErrorMessage(int errorCode) {
        
        String message = null;
        
        switch (errorCode) {
                
            case GET_USER_STYLE_BOX_USER_ILLEGAL:{
                message = "该用户为非法用户";
                break;
            }
            
           default:{
               message = ProtocolInfo.getErrInfo(errorCode);
           }
        }
        return message;
    }
    
    
    public void getUserStyleBox(String userId, 
                                                 GetUserStyleBoxListener listener){
        mGetUserStyleBoxListener = listener;
        String strUrl = "http://api.example/styleBox/getUserFolderStyleBoxs?" +
                "ownerUserId=" + userId +
                "&onlyjson=1&type=android&protocol=";
        // Each call creates a new loader and parser, so no parse state carries over between
        // requests.
        JSONLoader jsonLoader = new JSONLoader( new FolderStyleBoxListParser() );
        jsonLoader.loadURLByGet( strUrl, null, new DataLoader.DataLoaderListener() {
             
             @Override
             public void loadCompleted(int errorCode, Object result, DataLoader dataLoader) {
                 
                 if ( null != mGetUserStyleBoxListener) {
                     // Worked example: a raw code of 3 that ProtocolInfo does not list becomes
                     // 10003, while a listed code or 0 passes through unchanged.
                     if ((errorCode != 0) && (!ProtocolInfo.isErrorInProtocolInfo(errorCode))) {
                         errorCode += GET_USER_STYLE_BOX_BASE_ERROR;
                     }
                     // The cast matches the List that FolderStyleBoxListParser.getResult returns;
                     // the list may be null after a failed parse.
                     mGetUserStyleBoxListener.onCompleted(errorCode, (List<FolderStyleBox>) result, FolderStyleBoxProtocol.this);
                 }
             }
        });
    }
    
    public interface GetUserStyleBoxListener {
        
        public void onCompleted( int errorCode, 
                                 List<FolderStyleBox> list,
                                 Protocol protocol );
    }


    /**
     * pageNo and pageSize go into the query unchecked; the returned page carries the server's
     * pageNo, pageNum and totalNum, which a caller can compare when asking for more.
     */
    public void getRecommendStyleBox(String userId, 
                                                       int pageNo, int pageSize, 
                                                       GetRecommendStyleBoxListener listener){
        mGetRecommendStyleBoxListener = listener;
        String strUrl = "http://api.example/styleBox/getRecommendFolderStyleBoxs?" +
                "userId=" + userId +
                "&pageNo=" + pageNo +
                "&pagesize=" + pageSize +
                "&onlyjson=1&type=android&protocol=";
        // The page parser tolerates a missing nodes array, so an empty page can arrive with error
        // 0.
        JSONLoader jsonLoader = new JSONLoader( new FolderStyleBoxPageParser() );
        jsonLoader.loadURLByGet( strUrl, null, new DataLoader.DataLoaderListener() {
            
             @Override
             public void loadCompleted(int errorCode, Object result, DataLoader dataLoader) {
                 
                 if ( null != mGetRecommendStyleBoxListener) {
                     if ((errorCode != 0) && (!ProtocolInfo.isErrorInProtocolInfo(errorCode))) {
                         // Same remap as the user request, with base 20000: an unlisted raw 3
                         // arrives as 20003.
                         errorCode += GET_RECOMMEND_STYLE_BOX_BASE_ERROR;
                     }
                     mGetRecommendStyleBoxListener.onCompleted(errorCode, 
                                                              (FolderStyleBoxPage) result,
                                                              FolderStyleBoxProtocol.this);
                 }
             }
        });
    }
    
    public interface GetRecommendStyleBoxListener {
        
        public void onCompleted( int errorCode, 
                                 FolderStyleBoxPage page,
                                 Protocol protocol );
    }

    
    public void getFollowingStyleBox(String userId, 
                                                       int pageNo, int pageSize, 
                                                       GetFollowingStyleBoxListener listener){
        mGetFollowingStyleBoxListener = listener;
        String strUrl = "http://api.example/styleBox/getFollowingFolderStyleBoxs?" +
                "userId=" + userId +
                "&pageNo=" + pageNo +
                "&pagesize=" + pageSize +
                "&onlyjson=1&type=android&protocol=";
        // Same flow as the recommend request, with a different query path and error base 30000.
        JSONLoader jsonLoader = new JSONLoader( new FolderStyleBoxPageParser() );
        jsonLoader.loadURLByGet( strUrl, null, new DataLoader.DataLoaderListener() {
            
             @Override
             public void loadCompleted(int errorCode, Object result, DataLoader dataLoader) {
                 
                 if ( null != mGetFollowingStyleBoxListener) {
                     if ((errorCode != 0) && (!ProtocolInfo.isErrorInProtocolInfo(errorCode))) {
                         errorCode += GET_FOLLOWING_STYLE_BOX_BASE_ERROR;
                     }
                     mGetFollowingStyleBoxListener.onCompleted(errorCode, 
                                                              (FolderStyleBoxPage) result,
                                                              FolderStyleBoxProtocol.this);
                 }
             }
        });
    }
    
    public interface GetFollowingStyleBoxListener {
        
        public void onCompleted( int errorCode, 
                                 FolderStyleBoxPage page,
                                 Protocol protocol );
    }
    
    
    /**
     * Takes only a code and no paging arguments, but the page parser still needs pageNo, pageNum
     * and totalNum in the reply, or the parse fails.
     */
    public void getIntroduceStyleBox(String introduceCode,GetIntroduceStyleBoxListener listener){
    	mGetIntroduceStyleBoxListener = listener;
    	String strUrl = "http://api.example/styleBox/getIntroduceFolderStyleBoxs?" +
    			"code=" + introduceCode+
    			"&onlyjson=1&type=android&protocol=";
    	JSONLoader jsonLoader = new JSONLoader( new FolderStyleBoxPageParser() );
    	jsonLoader.loadURLByGet( strUrl, null, new DataLoader.DataLoaderListener() {
    		
    		@Override
    		public void loadCompleted(int errorCode, Object result, DataLoader dataLoader) {
    			
    			 if ( null != mGetIntroduceStyleBoxListener) {
                     if ((errorCode != 0) && (!ProtocolInfo.isErrorInProtocolInfo(errorCode))) {
                         // Base 40000 keeps this request's offset codes apart from those of the
                         // other three requests.
                         errorCode += GET_INTRODUCE_STYLE_BOX_BASE_ERROR;
                     }
                     mGetIntroduceStyleBoxListener.onCompleted(errorCode, 
                                                              (FolderStyleBoxPage) result,
                                                              FolderStyleBoxProtocol.this);
                 }
    		}
    	});
    }
    
	public interface GetIntroduceStyleBoxListener {
		
		public void onCompleted( int errorCode,
				FolderStyleBoxPage page,
				Protocol protocol );
	}

}
