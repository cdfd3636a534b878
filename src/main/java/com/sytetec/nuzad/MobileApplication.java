/*
 * Sets up process-wide services when the app starts and gives the rest of the app one static
 * access point to them. onCreate registers the Controller as the Dispatcher's listener, asks
 * OaidHelper for device identifiers and saves the OAID when it arrives, preloads sounds into a
 * shared SoundPool, configures the image loader, and copies saved identity values from preferences
 * into static Constants fields. Profile reads and writes go through the Controller's database
 * controller. The role, the counts, the picture path and the per-key doctor ids live in the
 * "Baby_Preference" file instead. The Check methods inspect stored profiles and return a string
 * resource id for the first missing field, or 0.
 */
package com.sytetec.nuzad;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.util.Log;

import com.sytetec.nuzad.IM.common.IMEngine;
import com.sytetec.nuzad.IM.em.EmIMEngine;
import com.sytetec.nuzad.dispatcher.Dispatcher;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
import com.sytetec.nuzad.http.item.UserInfoItem;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.util.Util;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.HashMap;

public class MobileApplication extends Application {

	/**
	 * Assigned in onCreate, so getInstance returns null until the application object has been
	 * created.
	 */
	private static MobileApplication sInstance = null;

	private Dispatcher mDispatcher = null;
	private Controller mController = null;
	private MainActivity mMainActivity = null;
	private SharedPreferences mSharedPreferences;
	private SharedPreferences spAppSet;
	/**
	 * Cache of the saved role; getRoleType re-reads it from preferences on every call, and -1
	 * means no role was saved.
	 */
	private int mRoleType = -1;
	private String mDoctorAboutBabyCount = null; // 目标用户数 有多少babyidentify跟我相关
	private String mDoctorAboutDoctorCount = null; // 目标用户数 有多少doctoridentify跟我相关

	/**
	 * Shared counter behind getTransId; it starts at 0, so the first id handed out is 1.
	 */
	private static int sTransId;
	/**
	 * Set to true in onCreate and cleared in onLowMemory.
	 */
	public static boolean isThreadStrart;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// OaidHelper receives the base context here, before onCreate runs.
		OaidHelper.getInstance().attachBaseContext(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		isThreadStrart = true;
		mDispatcher = Dispatcher.getInstance();
		mController = Controller.getInstance(this);
		// The controller is initialised before it is registered as the dispatcher's listener.
		mController.initController();
		Log.v("TAG", "------>>>>>> onCreate");
		mDispatcher.setListener(mController);
		// Mode 0 is MODE_PRIVATE. This file holds the role type, the counts, the picture path and
		// the per-key doctor ids, separate from the APP_SET file read below.
		mSharedPreferences = this.getSharedPreferences("Baby_Preference", 0);

		// The start time lets the OAID callback log how many milliseconds the lookup took.
		Constants.startTime = System.currentTimeMillis();
		OaidHelper.getInstance().getDeviceIds(this);
		// The OAID arrives later through this callback and is written to APP_SET with commit,
		// which writes synchronously.
		OaidHelper.getInstance().addOaidListener(new OaidHelper.OaidListener() {
			@Override
			public void onOaid(String oaid) {
				Log.e("MobileApplication", "OAID: " + oaid + "; Time= " + (System.currentTimeMillis() - Constants.startTime) + " ms");
				getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE).edit().putString(Constants.MSA_OAID, oaid).commit();
			}
		});

		this.loadVoice();
		this.initImageLoader(this.getApplicationContext());

		spAppSet = this.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
		// Each value falls back to an empty string when nothing has been saved yet.
		Constants.strMyInfoId = spAppSet.getString(Constants.MyInfoId, "");
		Constants.strMyMobile = spAppSet.getString(Constants.MyMobile, "");
		Constants.strMyClientNum = spAppSet.getString(Constants.MyClientNum, "");

		Constants.strServiceClientNum = spAppSet.getString(Constants.MotherRelateServiceClientNum, "");
		Constants.strDoctorClientNum = spAppSet.getString(Constants.MotherRelateDoctorClientNum, "");

		Log.e("MobileApplication", "OnCreate");
	}

	public static MobileApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		// Requests a collection before the superclass handler runs, then clears the thread flag.
		System.gc();
		super.onLowMemory();
		isThreadStrart = false;
	}

	public Dispatcher getDispatcher() {
		return mDispatcher;
	}

	public Controller getController() {
		return mController;
	}

	/**
	 * Ids increase by one and wrap to 0 after Integer.MAX_VALUE. For example, with the counter at
	 * MAX_VALUE-1 the calls return MAX_VALUE, then 0, then 1.
	 */
	public static int getTransId() {
		if (sTransId < Integer.MAX_VALUE)
			sTransId++;
		else
			sTransId = 0;
		return sTransId;
	}

	public UserInfoItem getUserInfo() {
		// Nothing is cached here, so each call asks the database controller again.
		return mController.getDBController().getUserInfo();
	}

	public void setUserInfo(UserInfoItem userInfoItem) {
		mController.getDBController().insertUserInfo(userInfoItem);
	}

	public BabyInfoItem getBabyInfo() {
		return mController.getDBController().getBabyInfo();
	}

	public void setUri(String path) {
		mSharedPreferences.edit().putString("Uri", path).commit();
	}

	/**
	 * Returns null when the saved path names no existing file, which includes the case where no
	 * path was ever saved.
	 */
	public Uri getUri() {
		String path = mSharedPreferences.getString("Uri", "");
		File file = new File(path);
		if (file.exists())
			return Uri.fromFile(file);
		else
			return null;
	}

	public void setBabyInfo(BabyInfoItem babyInfoItem) {
		mController.getDBController().insertBabyInfo(babyInfoItem);
	}

	public DoctorInfoItem getDoctorInfo() {
		return mController.getDBController().getDoctorInfo();
	}

	public void setDoctorInfo(DoctorInfoItem doctorInfoItem) {
		mController.getDBController().insertDoctorInfo(doctorInfoItem);
	}

	public int getRoleType() {
		// Reading from preferences makes the result match the last setRoleType, even before this
		// object's cache has been set.
		mRoleType = mSharedPreferences.getInt("RoleType", -1);
		return mRoleType;
	}

	/**
	 * The caller chooses the key; getBabyAboutDoctorID returns an empty string for a key that was
	 * never set.
	 */
	public void setBabyAboutDoctorID(String key, String doctorids) {
		mSharedPreferences.edit().putString(key, doctorids).commit();
	}

	public String getBabyAboutDoctorID(String key) {
		return mSharedPreferences.getString(key, "");
	}

	public void setRoleType(int type) {
		mSharedPreferences.edit().putInt("RoleType", type).commit();
		mRoleType = type;
	}

	public String getDoctorAboutBabyCount() {
		mDoctorAboutBabyCount = mSharedPreferences.getString("DoctorAboutBabyCount", "0");
		return mDoctorAboutBabyCount;
	}

	public void setDoctorAboutBabyCount(String count) {
		// A count that Util.isEmpty reports as empty is stored as "0", which matches the getter's
		// default.
		if (Util.isEmpty(count))
			count = "0";
		mSharedPreferences.edit().putString("DoctorAboutBabyCount", count).commit();
		mDoctorAboutBabyCount = count;
	}

	public String getDoctorAboutDoctorCount() {
		mDoctorAboutDoctorCount = mSharedPreferences.getString("DoctorAboutDoctorCount", "0");
		return mDoctorAboutDoctorCount;
	}

	public void setDoctorAboutDoctorCount(String count) {
		if (Util.isEmpty(count))
			count = "0";
		mSharedPreferences.edit().putString("DoctorAboutDoctorCount", count).commit();
		mDoctorAboutDoctorCount = count;
	}

	public SharedPreferences getSharedPreferences() {
		return mSharedPreferences;
	}

	public MainActivity getMainActivity() {
		return mMainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}

	/**
	 * Validation runs only when both user and baby info exist and IsRequired is "1"; otherwise the
	 * result is 0. The checks are ordered, so if Name and Birthday are both empty, the mother-name
	 * message is returned. The hospital check passes when either a BornHospitalId other than "0"
	 * or a custom hospital name is present.
	 */
	public int CheckUserInfo() {
		if (this.getUserInfo() != null && this.getBabyInfo() != null && this.getUserInfo().IsRequired != null
				&& this.getUserInfo().IsRequired.equals("1")) {

			if (Util.isEmpty(this.getUserInfo().Name)) {
				return R.string.activity_edit_user_info_error_mother_name;
			} else if (Util.isEmpty(this.getBabyInfo().Birthday)) {
				return R.string.activity_edit_user_info_error_birthday;
			} else if (Util.isEmpty(this.getBabyInfo().GestationalAge)) {
				return R.string.activity_edit_user_info_error_gestational_age;
			} else if (Util.isEmpty(this.getBabyInfo().BornWeight) || this.getBabyInfo().BornWeight.equals("0.0")) {
				return R.string.activity_edit_user_info_error_Born_Weight;
			} else if (Util.isEmpty(this.getBabyInfo().NiceName)) {
				return R.string.activity_edit_user_info_error_nick_name;
			} else if (Util.isEmpty(this.getBabyInfo().SexId)) {
				return R.string.activity_edit_user_info_error_sex_01;
			} else if (Util.isEmpty(this.getBabyInfo().AreaId) || this.getBabyInfo().AreaId.equals("0")) {
				return R.string.activity_edit_user_info_error_area;
			} else if (((Util.isEmpty(this.getBabyInfo().BornHospitalId) || this.getBabyInfo().BornHospitalId.equals("0")))
					&& Util.isEmpty(this.getBabyInfo().CustomHospitalName)) {
				return R.string.activity_edit_user_info_error_hospital;
			}
		}
		return 0;
	}

	/**
	 * A shorter variant that checks the due date, area and hospital under the same IsRequired
	 * condition.
	 */
	public int CheckUserInfo2() {
		if (this.getUserInfo() != null && this.getBabyInfo() != null && this.getUserInfo().IsRequired != null
				&& this.getUserInfo().IsRequired.equals("1")) {
			if (Util.isEmpty(this.getUserInfo().DueDate)) {
				return R.string.activity_edit_user_info_error_due_date;
			} else if (Util.isEmpty(this.getBabyInfo().AreaId) || this.getBabyInfo().AreaId.equals("0")) {
				return R.string.activity_edit_user_info_error_area;
			} else if (((Util.isEmpty(this.getBabyInfo().BornHospitalId) || this.getBabyInfo().BornHospitalId.equals("0")))
					&& Util.isEmpty(this.getBabyInfo().CustomHospitalName)) {
				return R.string.activity_edit_user_info_error_hospital;
			}
		}
		return 0;
	}

	/**
	 * The doctor profile is checked in order: name, area, hospital, then department. A value of
	 * "0" counts as unset for the area, hospital and department ids.
	 */
	public int CheckDoctorInfo() {
		if (this.getDoctorInfo() != null && this.getDoctorInfo().IsRequired != null
				&& this.getDoctorInfo().IsRequired.equals("1")) {
			if (Util.isEmpty(this.getDoctorInfo().DoctorName)) {
				return R.string.activity_edit_doctor_info_error_doctor_name;
			} else if (Util.isEmpty(this.getDoctorInfo().AreaId) || this.getDoctorInfo().AreaId.equals("0")) {
				return R.string.activity_edit_doctor_info_error_area;
			} else if (((Util.isEmpty(this.getDoctorInfo().HospitalId) || this.getDoctorInfo().HospitalId.equals("0")))
					&& Util.isEmpty(this.getDoctorInfo().CustomHospitalName)) {
				return R.string.activity_edit_doctor_info_error_hospital;
			} else if (Util.isEmpty(this.getDoctorInfo().DepartmentId) || this.getDoctorInfo().DepartmentId.equals("0")) {
				return R.string.activity_edit_doctor_info_error_department;
			}
		}

		return 0;
	}

	/**
	 * IM
	 */
	public IMEngine getIMEngine() {
		// Each call returns EmIMEngine's shared engine.
		return EmIMEngine.getImEngine();
	}

	public void loadVoice() {
		// Up to 13 streams may play at once, matching the 13 sounds loaded below; the last
		// argument is the sample-rate converter quality.
		Constants.soundPool = new SoundPool(13, // 13个声音
				AudioManager.STREAM_MUSIC, 0);

		// Maps each name to the sound id returned by SoundPool.load. Loading is asynchronous, so a
		// sound may not be ready to play right away.
		Constants.soundData = new HashMap<String, Integer>();
		Constants.soundData.put("skin", Constants.soundPool.load(this, R.raw.skin, 1));
		Constants.soundData.put("bsklocation", Constants.soundPool.load(this, R.raw.bsklocation, 1));
		Constants.soundData.put("bskdetect", Constants.soundPool.load(this, R.raw.bskdetect, 1));
		Constants.soundData.put("hold", Constants.soundPool.load(this, R.raw.hold, 1));

		Constants.soundData.put("image", Constants.soundPool.load(this, R.raw.image, 1));
		Constants.soundData.put("light", Constants.soundPool.load(this, R.raw.light, 1));
		Constants.soundData.put("success", Constants.soundPool.load(this, R.raw.success, 1));
		Constants.soundData.put("lowrisk", Constants.soundPool.load(this, R.raw.lowrisk, 1));
		Constants.soundData.put("midrisk", Constants.soundPool.load(this, R.raw.midrisk, 1));

		Constants.soundData.put("highrisk", Constants.soundPool.load(this, R.raw.highrisk, 1));
		Constants.soundData.put("normal", Constants.soundPool.load(this, R.raw.normal, 1));
		Constants.soundData.put("notice", Constants.soundPool.load(this, R.raw.notice, 1));
		Constants.soundData.put("abnormal", Constants.soundPool.load(this, R.raw.abnormal, 1));
	}

	/**
	 * 初始化ImageLoader
	 */
	public void initImageLoader(Context context) {
		// LIFO order loads the newest requests first, and only one size of each image is kept in
		// memory. Disk files are named by MD5 and capped at 200. Loader threads run at priority
		// NORM_PRIORITY-2, which is 3.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSize(50 * 1024 * 1024).diskCacheFileCount(200)
				.writeDebugLogs()
				.build();

		// The loader must be initialised before any image is displayed, which is why onCreate
		// calls this method.
		ImageLoader.getInstance().init(config);
	}
}
