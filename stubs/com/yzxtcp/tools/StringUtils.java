package com.yzxtcp.tools;

/**
 * Stand-in for the UCS (yzx) IM SDK's com.yzxtcp.tools.StringUtils.
 */
public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
