package com.hyphenate.chat;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMGroupManager. The chat relay of
 * the backend replacement carries one-to-one chats only, so there are no groups.
 */
public class EMGroupManager {

	/** Loads the user's groups into memory: with one-to-one chats only there are none to load. */
	public void loadAllGroups() {
	}
}
