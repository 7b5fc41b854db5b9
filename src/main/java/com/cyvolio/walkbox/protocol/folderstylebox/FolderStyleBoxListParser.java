/*
 * Parses a reply whose "data.nodes" array lists style boxes into a List of FolderStyleBox, which
 * getUserStyleBox requests. mError takes "rtn", the list is built only when it is 0, and nodes the
 * factory rejects are left out.
 */
package com.cyvolio.walkbox.protocol.folderstylebox;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderStyleBoxListParser extends JSONLoaderParser{

    private static final String TAG = "FolderStyleBoxListParser";
    
    /**
     * Both fields hold the last parse; a nonzero "rtn" leaves mList unchanged.
     */
    private int mError;
    private List<FolderStyleBox> mList;
    
    public FolderStyleBoxListParser() {
        super();
    }

    @Override
    public Object getResult() {
        return mList;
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
                
                // Unlike the page parser, a missing "data" or "nodes" fails the whole parse,
                // giving error 200000005 and a null list.
                JSONArray nodes = jsonObj.getJSONObject("data").getJSONArray("nodes");
                mList = new ArrayList<FolderStyleBox>();
                JSONObject node=null;
                FolderStyleBox folderStyleBox = null;
                for (int i = 0; i < nodes.length(); i++) {
                    node = nodes.getJSONObject(i);
                    folderStyleBox = FolderStyleBox.createFolderStyleBoxFromJSONObject(node);
                    if (null != folderStyleBox) {
                    	mList.add(folderStyleBox);
                    }
                }
            }
        } catch (JSONException e) {
            Util.log(TAG, "JSONException");
            mError = 200000005;
            mList = null;
        }
    }
}
