/*
 * Turns a file-list JSON response into a FileList. When "rtn" is 0 it builds a File from each
 * entry of data.nodes, copies the list-wide counts and paging values, and stamps each File with
 * the page number. getResult and getError report the outcome of the last parse, and a JSON failure
 * leaves a null result and error 200000005.
 */
package com.cyvolio.walkbox.protocol.file;

import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.utils.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListParser extends JSONLoaderParser {
    
    private static final String TAG = "FileListParser";
    private FileList mList;
    private int mError;
      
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
        JSONObject jsonObjData;
        JSONArray jsonArrayNodes;
        try {
            mError = jsonObj.getInt("rtn");
            if(0 == mError) {   //成功
                jsonObjData = jsonObj.getJSONObject("data");
                
                // 解析nodes
                jsonArrayNodes = jsonObjData.getJSONArray("nodes");
                mList = new FileList();
                for (int i = 0; i < jsonArrayNodes.length(); i++) {
                    JSONObject jsonNodesObj = jsonArrayNodes.getJSONObject(i);
                    File newFile = File.createFileFromJSONObject(jsonNodesObj);
                    // Nodes the factory cannot build are skipped, so mFileList may hold fewer
                    // entries than the nodes array.
                    if (newFile != null) {
                        mList.mFileList.add(newFile);
                    }
                }
                
                // 解析其他前端需要使用到的数据
                mList.mStatus = jsonObjData.getInt("status");
                mList.mQuestion = jsonObjData.getString("question");
                mList.mAuth = jsonObjData.getInt("auth");
                mList.mIsNodesFilted = jsonObjData.getInt("isNodesFilted");
                mList.mNodesTotalNum = jsonObjData.getInt("nodesTotalNum");
                mList.mNodesNum = jsonObjData.getInt("nodesNum");
                // Only a paged request gets pageNo and pageNum; each file keeps the page it is on.
                mList.mPageNo = jsonObjData.optInt("pageNo");
                mList.mPageNum = jsonObjData.optInt("pageNum");
                for (File f : mList.mFileList) {
                    f.mPageNo = mList.mPageNo;
                }
            }
        }
        catch (JSONException e) {
            Util.log(TAG, "JSONException");
            //JSONObject或JSONArray转换失败
            mError = 200000005;
            // Discards a list that may already hold parsed files.
            mList = null;
        }
    }
}
