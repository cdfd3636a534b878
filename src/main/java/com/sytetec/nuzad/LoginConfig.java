/*
 * Saves the current IM client account in the private "LoginConfig" SharedPreferences file under a
 * single key.
 */
package com.sytetec.nuzad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 即时通讯的登录配置。IM连接成功后保存当前登录的客户端账号。
 */
public class LoginConfig {

	private static final String PREFERENCE_NAME = "LoginConfig";
	private static final String KEY_CURRENT_CLIENT_ID = "CurrentClientId";

	/**
	 * 保存当前IM客户端账号；为null时清除已保存的账号。
	 */
	public static void saveCurrentClientId(Context context, String clientId) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously on the calling thread; its boolean result is ignored.
		sp.edit().putString(KEY_CURRENT_CLIENT_ID, clientId).commit();
	}
}
