package com.sytetec.nuzad.IM.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.UIDfineAction;
import com.sytetec.nuzad.http.item.IMInfoItem;
import com.sytetec.nuzad.util.Util;

/**
 * 即时通讯连接服务，由MainActivity启动。
 * 第一次创建时初始化IM引擎；每次启动时用本账号的IM信息(Account.GetIM的结果，存在DBController里)
 * 登录IM；SplashActivity取得IM信息后广播UIDfineAction.ACTION_LOGIN，收到后重新登录。
 */
public class ConnectionService extends Service {

	// The application the IM engine was initialised for: init() runs once per application.
	private static MobileApplication sInitedApp = null;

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
		if (mApp.getRoleType() == 0) {
			if (mApp.getUserInfo() != null)
				im = mApp.getController().getDBController().getIMInfo(mApp.getUserInfo().UserInfoId);
		} else if (mApp.getRoleType() == 1) {
			if (mApp.getDoctorInfo() != null)
				im = mApp.getController().getDBController().getIMInfo(mApp.getDoctorInfo().DoctorInfoId);
		}
		if (im == null || Util.isEmpty(im.ClientNumber)) {
			return;
		}
		IMEngine engine = mApp.getIMEngine();
		engine.disConnect();
		engine.connect(im.ClientNumber, im.IMPassWord);
	}
}
