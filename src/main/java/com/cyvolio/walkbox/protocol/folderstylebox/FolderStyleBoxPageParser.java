/*
 * Parses a paged style box reply into a FolderStyleBoxPage for the recommend, following and
 * introduce requests. The three counters are required, while the nodes array is optional.
 */
package com.cyvolio.walkbox.protocol.folderstylebox;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderStyleBoxPageParser extends JSONLoaderParser{

    private static final String TAG = "FolderStyleBoxPageParser";
    
    private int mError;
    private FolderStyleBoxPage mPage;
    
    public FolderStyleBoxPageParser() {
        super();
    }

    @Override
    public Object getResult() {
        return mPage;
    }
    
    @Override
    public int getError() {
        return mError;
    }
    
    @Override
    public void parse(JSONObject jsonObj) {
        
        try {
            mError = jsonObj.getInt("rtn");
            if (0 == mError) {
                
                JSONObject data = jsonObj.getJSONObject("data");
                mPage = new FolderStyleBoxPage();
                // Missing pageNo, pageNum or totalNum reaches the outer catch: error 200000005 and
                // a null page.
                mPage.mPageNo = data.getInt("pageNo");
                mPage.mPageNum = data.getInt("pageNum");
                mPage.mTotalNum = data.getInt("totalNum");
                // This inner catch covers a missing nodes array and a bad element partway through.
                // Either way mError stays 0 and the page keeps its counters and any boxes added
                // before the failure.
                try {
                    JSONArray nodes = data.getJSONArray("nodes");
                    JSONObject node=null;
                    FolderStyleBox folderStyleBox = null;
                    for (int i = 0; i < nodes.length(); i++) {
                        node = nodes.getJSONObject(i);
                        folderStyleBox = FolderStyleBox.createFolderStyleBoxFromJSONObject(node);
                        // Rejected nodes are skipped, so mList can hold fewer entries than the
                        // server's nodes array.
                        if (null != folderStyleBox) {
                            mPage.mList.add(folderStyleBox);
                        }
                    }
                } catch(JSONException e){
                	//no node found so do nothing and return
                	Util.log(TAG, "\"nodes\":null");
                }
            }
        } catch (JSONException e) {
            Util.log(TAG, "JSONException");
            mError = 200000005;
            mPage = null;
        }
    }
}
