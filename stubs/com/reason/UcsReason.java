package com.reason;

/**
 * Stand-in for the UCS (yzx) SDK's com.reason.UcsReason, used by the vendored com.lanlevio code:
 * a result code with an optional message.
 */
public class UcsReason {

	private final int mReason;
	private String mMsg;

	public UcsReason(int reason) {
		mReason = reason;
	}

	public UcsReason setMsg(String msg) {
		mMsg = msg;
		return this;
	}

	public int getReason() {
		return mReason;
	}

	@Override
	public String toString() {
		return mReason + (mMsg != null ? " " + mMsg : "");
	}
}
