/*
 * Declares one cancel operation that runners and loaders implement.
 */
package com.cyvolio.walkbox.protocol.image.tools;

public interface Cancelable {
	public void cancel();
}
