/*
 * Declares one callback that receives a status flag and a frame index.
 */
package com.cyvolio.walkbox.utils;

public interface GifAction{
	public void parseOk(boolean parseStatus,int frameIndex);
}
