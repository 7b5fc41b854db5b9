/*
 * One page of style boxes with its paging counters; the list starts empty, so a page with no nodes
 * still has a list.
 */
package com.cyvolio.walkbox.protocol.folderstylebox;

import java.util.ArrayList;
import java.util.List;

public class FolderStyleBoxPage {

    public int                  mPageNo;
    public int                  mPageNum;
    public int                  mTotalNum;
    public List<FolderStyleBox> mList;
    
    public FolderStyleBoxPage() {
        super();
        mList = new ArrayList<FolderStyleBox>();
    }
}
