/*
 * Holds the follow flag for one user id, as filled in by BatchCheckFollowingParser.
 */
package com.cyvolio.walkbox.protocol.follow;

public class FollowingState {
	public String mUserId;
	public boolean mIsFollowing;
}
