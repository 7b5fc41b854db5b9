/*
 * Sends one start-up metric as a GET carrying the ver, os, sc and pid values, and ignores any
 * reply.
 */
package com.cyvolio.walkbox.protocol.stat;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.tools.URLLoader;

/**
 * 统计协议类
 */
public class StatProtocol extends Protocol
{
	public void report(String ver, String os, String sc, String pid)
	{
		URLLoader urlLoader = new URLLoader();
		String url = "http://start.metrics.example/UPV?gs=wpmstart&ter=android" +
				"&ver=" + ver + 
				"&os=" + os + 
				"&sc=" + sc + 
				"&pid=" + pid + 
				"&fref=";
		// The URL must be set before loadByGet, because loadByGet sends the request.
		urlLoader.setUrl(url);
		urlLoader.loadByGet();
	}
}
