/*
 * Shared static values for the app: storage paths built once from the external storage root,
 * preference and log key strings, page sizes, and mutable globals that other code writes at
 * runtime, such as screen metrics, sound data and the current user's ids. Controller.initParameter
 * fills in the screen fields and creates the image and camera folders named here. Most String
 * fields hold a key name rather than the data itself; the data is stored and read under that name
 * elsewhere.
 */
package com.sytetec.nuzad;

import android.media.SoundPool;
import android.os.Environment;

import java.util.HashMap;

public class Constants {

	// 相机拍照路径
	public static final String LOCAL_PARAM_IMAGE_DIR = Environment.getExternalStorageDirectory()
			.getPath() + "/DCIM";
	public static final String LOCAL_PARAM_CAMERA_DIR = Environment.getExternalStorageDirectory()
			.getPath() + "/Nuzad";
	/**
	 * Ends with a slash, so a file name can be appended directly, e.g. root + "/tessdata/" +
	 * TESSACT_TRAINED_DATA gives root + "/tessdata/num.traineddata".
	 */
	public static final String LOCAL_TESSACT_DIR = Environment.getExternalStorageDirectory()
			.getPath() + "/tessdata/";
	public static final String TESSACT_TRAINED_DATA = "num.traineddata";

	public static final String EXPRESS_COLOR_CARD = "ExpressColorCard";
	public static final String DOWNLOAD_COLOR_CARD = "DownloadColorCard";

	public static final int MAX_PASSWORD_LENGTH = 6;
	public static final String API_KEY = "YOUR_API_KEY";
	// shareref 文件名
	public static final String PREPERENCE_NAME = "Baby_Preference";

	/**
	 * Fixed counts per page for the different lists: 15 in general, 5 for experts, 3 for videos,
	 * 10 for messages.
	 */
	public static final int PAGE_SIZE = 15;

	public static final int EXPERT_PAGE_SIZE = 5;

	public static final int VIDEO_PAGE_SIZE = 3;
	public static final int MSG_PAGE_SIZE = 10;

	/**
	 * Key names for stored user values; the RoleType value follows USER_TYPE_MOTHER (0) and
	 * USER_TYPE_DOCTOR (1) declared below.
	 */
	public static final String KEY_USER_ID = "UserId";
	public static final String KEY_BABY_ID = "BabyId";
	public static final String KEY_MOBILE = "Mobile";
	public static final String KEY_EMAIL = "Email";
	public static final String KEY_ROLE_TYPE = "RoleType";//角色 0 妈妈  1 医生
	public static final String KEY_USER_SOURCE = "UserSource";
	public static final String KEY_USER_SOURCE_PRE = "PreUserSource";
	public static final String KEY_DOCTOR_ABOUT_BABY_COUNT = "DoctorAboutBabyCount";
	public static final String KEY_DOCTOR_ABOUT_DOCTOR_COUNT = "DoctorAboutDoctorCount";
	public static final String KEY_JAUNDICE_RECORD_PAGE = "JaundiceRecordShowType";
	public static final String KEY_JAUNDICE_RESULT_PAGE = "JaundiceResultPage";

	/**
	 * Mutable global flag; it stays false unless other code sets it.
	 */
	public static boolean bIsMIUIAndroid6 = false;

	/**
	 * No initializer, so both are null until assigned at runtime, and readers must expect null
	 * before then.
	 */
	public static SoundPool soundPool;
	public static HashMap<String, Integer> soundData;

	// 屏幕默认数据
	public static int sScreenWidth = 0;
	public static int sScreenHeight = 0;
	public static int sDensityDpi = 0;
	public static float sDensity = 0;

	// UI配置
	public static String APP_SET = "APP_SET";
	public static String FirstIn = "FirstIn";
	public static String FirstLogin = "FirstLogin";
	public static String MustLogin = "MustLogin";

	// 广告页设置
	public static String IsShowAd = "IsShowAd";
	public static String AdCode = "AdvertisementCode";
	public static String AdDisplayType = "AdDisplayType";
	public static String AdCloseType = "AdCloseType";
	public static String AdImageId = "AdImageId";
	public static String CacheAdImg = "CacheAdvertisementImage";

	//微信支付参数
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_Secret = "YOUR_APP_SECRET";
	public static final String MCH_ID = "YOUR_MCH_ID";

	//  NuzadPay
	public static String NuzadPayState = "NuzadPayState";

	public static String NuzadPayWxappInfoId = "NuzadPayWxappInfoId";
	public static String NuzadPayMoney = "NuzadPayMoney";
	public static String NuzadDiscounts = "NuzadDiscounts";
	public static String NuzadRealPayMoney = "NuzadRealPayMoney";
	public static String NuzadPayValidity = "NuzadPayValidity";
	public static String NuzadPayTips = "NuzadPayTips";
	public static String NuzadPayRemainingDays = "NuzadPayRemainingDays";

	public static String NuzadPayAppName = "NuzadPayAppName";
	public static String NuzadPayContent = "NuzadPayContent";
	public static String NuzadPaySelect = "NuzadPaySelect";

	//测试版使用期限设置
	public static String JaundiceTryCount = "JaundiceTryCount";
	public static String JaundiceTakePhotoCounts = "JaundiceTakePhotoCounts";
	/**
	 * Success code 1, used as the value that other result codes are compared with.
	 */
	public static final int RESULT_SUCCEED = 1;

	//  BSKNuzadPay
	public static String BSKNuzadPayWxappInfoId = "BSKNuzadPayWxappInfoId";
	public static String BSKNuzadPayMoney = "BSKNuzadPayMoney";
	public static String BSKNuzadDiscounts = "BSKNuzadDiscounts";
	public static String BSKNuzadRealPayMoney = "BSKNuzadRealPayMoney";
	public static String BSKNuzadPayValidity = "BSKNuzadPayValidity";
	public static String BSKNuzadPayTips = "BSKNuzadPayTips";
	public static String BSKNuzadPayContent = "BSKNuzadPayContent";
	public static String BSKNuzadPaySelect = "BSKNuzadPaySelect";
	public static String BSKPayWxappInfoId = "BSKPayWxappInfoId";
	public static String BSKPayMoney = "BSKPayMoney";

	public static String AppVersion = "AppVersion";
	public static String PlayCameraVoice = "PlayCameraVoice";

	//更新
	public static String NuzadUpdateState = "NuzadUpdateState";
	public static String NuzadUpdateURL = "NuzadUpdateURL";
	public static String NuzadUpdateTips = "NuzadUpdateTips";

	//用户选择皇疸值单位
	public static String IsMgdL = "IsMgdL";

	//用户区域设置
	public static String AreaName = "MyArea";
	public static String HospitalName = "MyHospital";

	//医生认证状态
	public static String DoctorIdentificationState = "DoctorIdentificationState";

	public static String ShowCameraHelpCnt = "ShowCameraHelpCnt";
	/**
	 * Runtime count that starts at 3; ShowCameraHelpCnt is the key name for its stored value.
	 */
	public static int iCameraHelpCnt = 3;
	public static String CameraTakePhotoType = "CameraTakePhotoType";

	public static int iTabHostStatus = 0;

	//怀孕状态、宝宝出生剩余天数、距离下次产检剩余天数
	public static String PregnantStatusString = "PregnantStatusString";
	public static String BabyBornLeftDaysString = "BabyBornLeftDaysString";
	public static String AntenatalCareLeftDaysString = "AntenatalCareLeftDaysString";
	/**
	 * Has no initializer, so it is null, unlike the neighbouring fields, which hold key names.
	 */
	public static String PregnantDays;

	/**
	 * Runtime values for the antenatal care reminder, starting at 0 and an empty string.
	 */
	public static int IsAntenatalCareRemind = 0;
	public static String AntenatalCareRemindContent = "";
	public static int AntenatalCareRemindWeek = 0;

	public static String FhrRiskMin = "FhrRiskMin";
	public static String FhrRiskMax = "FhrRiskMax";

	public static String FreeStartCode = "FreeStartCode";
	public static String IdentifyImagePath = "IdentifyImagePath";
	public static String IsHaveColorCard = "IsHaveColorCard";
	public static String AgreePolicy = "AgreePolicy";
	/**
	 * The field name and the stored key differ: values saved through this field go under
	 * "EnableUserCode".
	 */
	public static String IsShowHaveColorCardPage = "EnableUserCode";
	public static String IsFirstGoInHaveColorCardPage = "IsFirstGoInHaveColorCardPage";

	public static String MSA_OAID = "MSA_OAID";

	public static long startTime = 0;

	public static String ShareTitle = "ShareTitle";
	public static String ShareContent = "ShareContent";
	public static String ShareLink = "ShareLink";

	public static String Token = "Token";

	//黄疸统计
	public static final String LogType_ColorCardCode = "比色卡编码";
	public static final String LogType_DeviceID = "DeviceID";
	public static final String LogType_JaundiceDetect = "黄疸上传检测";
	public static final String LogType_Login = "登录失败";
	public static final String LogType_Permission = "Permission被拒绝";
	public static final String LogType_Token = "Token失效";

	public static boolean bIsHospitalJaundiceAdd = false;
	public static boolean bIsYHSFJaundiceAdd = false;

	//消息充值
	public static String strMsgPayType = "";
	/**
	 * Starts at -100, which differs from RESULT_SUCCEED (1), so a comparison with success fails
	 * until a real return code is stored.
	 */
	public static int iMsgPayReturnCode = -100;
	public static boolean bMsgPayReturnFirst = false;

	public static String strMyInfoId = "";
	public static String strMyMobile = "";
	/**
	 * Refers to USER_TYPE_MOTHER, which is declared further down; this is allowed because it is a
	 * static final int constant, so iUserType starts at 0 rather than an uninitialized default.
	 */
	public static int iUserType = Constants.USER_TYPE_MOTHER;
	public static String strMyClientNum = "";
	public static String strServiceClientNum = "";
	public static String strDoctorClientNum = "";

	/**
	 * Key names under which the matching runtime values strMyInfoId, strMyMobile and the client
	 * numbers are stored.
	 */
	public static String MyInfoId = "MyInfoId";
	public static String MyMobile = "MyMobile";
	public static final int USER_TYPE_MOTHER = 0;
	public static final int USER_TYPE_DOCTOR = 1;
	/**
	 * -1 marks a user whose type is not known, apart from mother (0) and doctor (1).
	 */
	public static final int USER_TYPE_UNKNOW = -1;
	public static String MyClientNum = "MyClientNum";
	public static String MotherRelateServiceClientNum = "MotherRelateServiceClientNum";
	public static String MotherRelateDoctorClientNum = "MotherRelateDoctorClientNum";
	public static int iIdentificationState = 0;

	/**
	 * Runtime counter that starts at 0 unless other code sets it.
	 */
	public static int iAppStoreNum = 0;
}
