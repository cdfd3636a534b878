package com.yzxIM.data;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxIM.data.CategoryId: the kind of conversation.
 */
public enum CategoryId {
	PERSONAL
}
