package com.cyvolio.walkbox.utils;

/**
 * 歌词类
 */
public class XLLrc {
    /**
     * 开始时间
     */
    public int begintime;
    
    /**
     * 结束时间
     */
    public int endtime;
    
    /**
     * 歌词
     */
    public String lrc;
    
    /**
     * 时间线
     */
    public int timeline;
}
