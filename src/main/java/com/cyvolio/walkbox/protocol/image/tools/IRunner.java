/*
 * Joins Runnable and Cancelable, so one task can be run and cancelled.
 */
package com.cyvolio.walkbox.protocol.image.tools;

public interface IRunner extends Runnable, Cancelable {

}
