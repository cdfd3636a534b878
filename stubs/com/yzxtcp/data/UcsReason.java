package com.yzxtcp.data;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxtcp.data.UcsReason: a result code
 * (300107 = connected).
 */
public class UcsReason {

	private final int mReason;

	public UcsReason(int reason) {
		mReason = reason;
	}

	public int getReason() {
		return mReason;
	}
}
