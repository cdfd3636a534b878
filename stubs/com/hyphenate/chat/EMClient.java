package com.hyphenate.chat;

import android.content.Context;
import android.util.Log;

import com.hyphenate.EMCallBack;

import org.json.JSONObject;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMClient: one account logs in
 * with username/password to the chat relay of the backend replacement (see EMServerClient for
 * the HTTPS contract), then sends through chatManager() and receives by polling.
 */
public class EMClient {

	private static final String TAG = "EMClient";

	// 错误码, as the SDK reports them to EMCallBack.onError
	static final int ERROR_NETWORK = 2;
	static final int ERROR_USER_ALREADY_LOGIN = 200;
	static final int ERROR_USER_AUTHENTICATION_FAILED = 202;
	static final int ERROR_SERVER = 300;

	private static EMClient instance;

	private final EMServerClient mServer = new EMServerClient();
	private final EMChatManager mChatManager = new EMChatManager(this, mServer);
	private final EMGroupManager mGroupManager = new EMGroupManager();
	private Context mContext;
	private boolean mDebugMode;
	private String mCurrentUser = "";
	private String mToken;
	private boolean mLoggingIn;
	// 每次退出登录加1, so a login still running when logout came is dropped
	private int mSession;

	public static synchronized EMClient getInstance() {
		if (instance == null)
			instance = new EMClient();
		return instance;
	}

	private EMClient() {
	}

	/** Keeps the application context (received attachments are saved under its files folder). */
	public void init(Context context, EMOptions options) {
		mContext = context.getApplicationContext();
	}

	/** With debug mode on, logins, sends and deliveries are written to the log. */
	public void setDebugMode(boolean debugMode) {
		mDebugMode = debugMode;
	}

	public EMChatManager chatManager() {
		return mChatManager;
	}

	public EMGroupManager groupManager() {
		return mGroupManager;
	}

	/**
	 * Logs in on a background thread; on success callback gets onSuccess and polling for new
	 * messages starts, else onError. A login while logged in (or logging in) is refused, as the
	 * SDK does; a logout during the login drops it.
	 */
	public void login(final String username, final String password, final EMCallBack callback) {
		final int session;
		synchronized (this) {
			if (mToken != null || mLoggingIn) {
				callback.onError(ERROR_USER_ALREADY_LOGIN, "User is already login");
				return;
			}
			mLoggingIn = true;
			session = mSession;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String token;
				long since;
				try {
					JSONObject reply = mServer.post("login",
							new JSONObject().put("username", username).put("password", password), null);
					token = reply.getString("token");
					since = reply.getLong("since");
				} catch (Exception e) {
					Log.e(TAG, "login failed: " + e);
					synchronized (EMClient.this) {
						if (session == mSession)
							mLoggingIn = false;
					}
					if (e instanceof EMServerClient.ServerException)
						callback.onError(((EMServerClient.ServerException) e).status == 401
								? ERROR_USER_AUTHENTICATION_FAILED : ERROR_SERVER, e.getMessage());
					else
						callback.onError(ERROR_NETWORK, e.toString());
					return;
				}
				synchronized (EMClient.this) {
					if (session != mSession) {
						// logout came while logging in
						sendLogout(token, null);
						callback.onError(ERROR_NETWORK, "logged out while logging in");
						return;
					}
					mLoggingIn = false;
					mCurrentUser = username;
					mToken = token;
				}
				debug("login " + username);
				// The caller loads the history in onSuccess; polling starts after it.
				callback.onSuccess();
				mChatManager.startPolling(token, since);
			}
		}, "EMClient-login").start();
	}

	/**
	 * Stops polling at once and tells the server on a background thread; callback (may be null)
	 * gets onSuccess afterwards. unbindToken concerns push tokens, which the stand-in has none of.
	 */
	public void logout(boolean unbindToken, EMCallBack callback) {
		String token;
		synchronized (this) {
			token = mToken;
			mToken = null;
			mCurrentUser = "";
			mLoggingIn = false;
			mSession++;
		}
		mChatManager.stopPolling();
		sendLogout(token, callback);
	}

	private void sendLogout(final String token, final EMCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (token != null) {
					try {
						mServer.post("logout", new JSONObject(), token);
					} catch (Exception e) {
						Log.e(TAG, "logout: " + e);
					}
				}
				if (callback != null)
					callback.onSuccess();
			}
		}, "EMClient-logout").start();
	}

	/** The logged-in username; "" when nobody is logged in. */
	public synchronized String getCurrentUser() {
		return mCurrentUser;
	}

	synchronized String getToken() {
		return mToken;
	}

	Context getContext() {
		return mContext;
	}

	void debug(String text) {
		if (mDebugMode)
			Log.d(TAG, text);
	}
}
