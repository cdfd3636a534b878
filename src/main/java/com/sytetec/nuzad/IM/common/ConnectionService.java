/*
 * Keeps the app's IM session logged in from a background service. onCreate initialises the IM
 * engine once per application object and registers a receiver for ACTION_LOGIN. Each start command
 * and each such broadcast runs connect(), which looks up the stored IM account for the current
 * role and reconnects the engine. For a mother, connect() also posts two HTTP requests, and
 * NewsHandler forwards their parsed replies to the application's dispatcher as messages 10 and 8.
 * The receiver registered in onCreate is unregistered in onDestroy, so the two calls must stay
 * paired.
 */
package com.sytetec.nuzad.IM.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.UIDfineAction;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.IMInfoItem;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;
import com.sytetec.nuzad.http.item.UserDorctorBloodGroup;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.Util;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 即时通讯连接服务，由MainActivity启动。
 * 第一次创建时初始化IM引擎；每次启动时用本账号的IM信息(Account.GetIM的结果，存在DBController里)
 * 登录IM；SplashActivity取得IM信息后广播UIDfineAction.ACTION_LOGIN，收到后重新登录。
 * 妈妈登录IM时，再把服务器上不在线时攒下的未读消息数（事件10）和医生新加的黄疸记录（事件8）
 * 发给等着它们的首页与胎动页。
 */
public class ConnectionService extends Service {

	// The application the IM engine was initialised for: init() runs once per application.
	private static MobileApplication sInitedApp = null;

	/**
	 * Set in onCreate before anything else runs; connect() and NewsHandler read role, user,
	 * doctor, baby and dispatcher through it.
	 */
	private MobileApplication mApp;

	private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			connect();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = (MobileApplication) getApplication();
		// The static reference survives service restarts in the same process, so init() is skipped
		// when the service is recreated; a new application object runs it again.
		if (sInitedApp != mApp) {
			mApp.getIMEngine().init();
			sInitedApp = mApp;
		}
		IntentFilter filter = new IntentFilter(UIDfineAction.ACTION_LOGIN);
		// Android 13+ needs the flag; the broadcast comes from this app only.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mLoginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mLoginReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		connect();
		// START_STICKY lets the system recreate the service after killing it; the intent is not
		// used, so a redelivered null intent still just reconnects.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mLoginReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Logs in to IM as this user (role 0) or doctor (role 1) with the ClientNumber/IMPassWord
	 * stored for them, leaving any earlier login first. Without stored IM info (not logged in, or
	 * Account.GetIM not answered yet) nothing happens; ACTION_LOGIN comes when it is there.
	 */
	private void connect() {
		IMInfoItem im = null;
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
			if (mApp.getUserInfo() != null)
				im = mApp.getController().getDBController().getIMInfo(mApp.getUserInfo().UserInfoId);
		} else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
			if (mApp.getDoctorInfo() != null)
				im = mApp.getController().getDBController().getIMInfo(mApp.getDoctorInfo().DoctorInfoId);
		}
		// Returning here happens before disConnect(), so a missing record or empty ClientNumber
		// leaves any current session untouched.
		if (im == null || Util.isEmpty(im.ClientNumber)) {
			return;
		}
		IMEngine engine = mApp.getIMEngine();
		engine.disConnect();
		engine.connect(im.ClientNumber, im.IMPassWord);
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
			sendMotherNews();
		}
	}

	// 未读消息数 -> 事件10（Integer）；绑定的医生新加的黄疸记录 -> 事件8（UserDorctorBloodGroup）
	private void sendMotherNews() {
		RequestParams params = new RequestParams();
		params.put("ClientNumber", Constants.strMyClientNum);
		// The unread count request is sent whenever a mother connects; the jaundice request below
		// also needs a related doctor and baby info, otherwise it is skipped.
		HttpPostRequest.post(this, "IMInfos.GetNewsCount", params.toString(), new NewsHandler(10));

		RelationDoctorGroup doctor = mApp.getController().getDBController().getMotherRelativeDoctorInfo();
		if (doctor == null || mApp.getBabyInfo() == null) {
			return;
		}
		UserDorctorBloodGroup item = new UserDorctorBloodGroup();
		item.BabyInfoId = mApp.getBabyInfo().BabyInfoId;
		item.DoctorInfoId = doctor.DoctorId;
		params = new RequestParams();
		params.put("UserDorctorBloodGroup", Json.ObjectToJson(item));
		HttpPostRequest.post(this, "UserDorctorBloodGroups.UserDorctorBloodGroupInfo", params.toString(), new NewsHandler(8));
	}

	/** Passes a successful reply's ResultValue to the dispatcher as event what. */
	private class NewsHandler extends AsyncHttpResponseHandler {
		private final int mWhat;

		NewsHandler(int what) {
			mWhat = what;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody == null) {
				return;
			}
			try {
				JSONObject json = new JSONObject(new String(responseBody));
				// Replies whose ResultType is not 1 are dropped without a message; a non-numeric
				// ResultType throws NumberFormatException, which is caught below.
				if (Integer.valueOf(json.getString("ResultType")) != 1) {
					return;
				}
				Object value;
				// mWhat decides how ResultValue is parsed: 10 as an Integer, any other value as a
				// UserDorctorBloodGroup object.
				if (mWhat == 10) {
					value = Integer.valueOf(json.getString("ResultValue"));
				} else {
					value = Json.JsonToObject(json.getString("ResultValue"), UserDorctorBloodGroup.class);
				}
				// obtainMessage(what, obj) puts the parsed value in Message.obj, and what is the
				// event number the page handlers switch on.
				mApp.getDispatcher().sendMessage(mApp.getDispatcher().obtainMessage(mWhat, value));
			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Failed requests are ignored; the data is only fetched again on the next connect().
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		}
	}
}
