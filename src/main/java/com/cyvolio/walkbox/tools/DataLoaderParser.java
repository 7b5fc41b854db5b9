/*
 * JSONLoader and XMLLoader read these after parsing to fill in their result and error code.
 */
package com.cyvolio.walkbox.tools;

public interface DataLoaderParser {
	public int getError ();
	public Object getResult ();
}
