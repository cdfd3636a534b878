/*
 * Collects the request addresses and call names used by the app's HTTP layer as public static
 * final fields, with no methods and no mutable state. Four base URLs (HOST, HOST_WEB, ACCOUNT,
 * AUTH) are joined by string concatenation into the complete endpoint URLs near the top, such as
 * POST_INTERFACE and the account and token URLs. Most of the remaining fields are dotted
 * Module.Method strings that carry no scheme or host, so they do not name an addressable resource
 * by themselves. A few fields are absolute URLs or bare path fragments written out in full rather
 * than built from the bases.
 */
package com.sytetec.nuzad.http;

/**
 * 用户接口常量
 */
public class HttpsPostConstants {
    /**
     * Evaluates to 30000. The field carries no unit, so its meaning depends on the client setting
     * that reads it. Like every field here it is a compile-time constant, which Java copies into
     * each calling class, so a changed value takes effect only after those callers are recompiled.
     */
    public static final int TIMEOUT = 30 * 1000;
    /**
     * Ends with a slash, so suffixes such as RestServer, Upload, SendEmail, ImSend and
     * DownloadCard/ are appended directly without a separator. Editing it changes every field
     * built from HOST, but not the fields that spell the same prefix out literally.
     */
    public static final String HOST = "https://api.backend.example/API/Nuzad/";
    /**
     * Holds the site root without the API path. DOCTOR_UPLOAD_IMG_FOR_IDENTIFY appends API/Nuzad/
     * to it, which rebuilds the prefix HOST already holds, so the two have to be kept in step by
     * hand if either moves.
     */
    public static final String HOST_WEB = "https://api.backend.example/";
    /**
     * Prefix for the SMS, mobile-existence, registration and password-change URLs below. Because
     * of the trailing slash, appending Sms/Nonce places that endpoint two path segments beneath
     * ACCOUNT.
     */
    public static final String ACCOUNT = "https://api.backend.example/API/Account/";
    /**
     * Only REFRESH_TOKEN and LOGIN are built from this prefix.
     */
    public static final String AUTH = "https://api.backend.example/API/Auth/";
    /**
     * Complete URL formed as HOST followed by RestServer, with no trailing slash. The dotted
     * Module.Method names further down carry no host, in contrast to this field.
     */
    public static final String POST_INTERFACE = HOST + "RestServer";

    //文件上传
    public static final String UPLOAD_INTERFACE = HOST + "Upload";
    //发送邮件
    public final static String SEND_EMAIL = HOST + "SendEmail";
    //发图片消息
    public final static String IM_IMAGE = HOST + "ImSend";
    //应用日志
    public static final String ADD_APP_LOG = "https://api.backend.example/api/sys/applog";

    //web请求

    //获取注册验证码 get
    public final static String GET_VERIFY_CODE_NONCE = ACCOUNT + "Sms/Nonce";
    //发送验证码 post
    public final static String SEND_VERIFY_CODE = ACCOUNT + "Sms/SendCode";
    //核对验证码 post
    public final static String CHECK_VERIFY_CODE = ACCOUNT + "Sms/VerifyCode";
    //是否已注册过
    public final static String MOBILE_IS_EXIST = ACCOUNT + "MobileExist";
    //注册
    public final static String REGISTER = ACCOUNT + "Register";
    //重置密码
    public final static String CHANGE_PASSWORD = ACCOUNT + "ChangePwd";
    //刷新token
    public final static String REFRESH_TOKEN = AUTH + "RefreshToken";
    //获取token，登录
    public final static String LOGIN = AUTH + "GetToken";
    //获取色卡
    public final static String DOWNLOAD_COLORCARD = HOST + "DownloadCard/";

    //JSON请求
    public static final String ABOUT = "AboutMes.AboutMeFirst";
    //注销
    public static final String LOGOUT = "Account.Logout";
    //获取IM
    public static final String GET_IM_INFO = "Account.GetIM";
    //获取用户绑定的医生信息
    public static final String GET_USER_RELATION_DOCTOR = "Users.GetUserRelationDoctorInfoList";
    //用户绑定新医生
    public static final String USER_BIND_NEW_DOCTOR = "Users.UserRelationDoctorForSweep";
    //获取用户绑定的医生的验证状态
    public static final String GET_DOCTOR_AUTHENTICATION_STATE = "DoctorInfos.GetDoctorAuthenticationStatus";
    //*****************************************************************************************
    //根据id获取用户信息
    public static final String GET_USER_INFO_BY_ID = "https://api.backend.example/API/Nuzad/userinfos.userinfobyid";

    /**
     * GET_USER_INFO_BY_ID just above writes HOST's prefix out in full and is not derived from
     * HOST, so editing HOST leaves it unchanged. This field and those that follow are bare dotted
     * names: the part before the dot groups related calls (UserInfos, BabyInfos, ShitInfos and so
     * on), and the part after names the operation.
     */
    public static final String CHANGE_USER_INFO = "UserInfos.Update";

    public static final String GET_BABY_INFO_BY_USER_ID = "BabyInfos.babyInfobyUserInfoId";

    public static final String CHANGE_BABY_INFO = "BabyInfos.Update";

    public static final String FEEDBACK = "Feedbacks.FeedbackInsert";

    public static final String GET_DOCTOR_LAST_SHIT = "ShitInfos.GetLast";

    public static final String GET_FECES_HISTORY_LIST = "ShitInfos.ShitInfoPageing";

    public static final String GET_DOCTOR_SHIT_LIST = "ShitInfos.GetShitByDoctor";

    public static final String CHANGE_DOCTOR_SHIT_STATE = "Shitinfos.Accord";

    public static final String ADD_NEW_SHIT = "ShitInfos.ShitInfoinsert";

    public static final String DELETE_SHIT = "ShitInfos.ShitInfodelete";

    public static final String DELETE_DOCTOR_SHIT = "ShitInfos.Delete";

    public static final String ADD_NEW_FOOD = "FeedInfos.feedinfoinsert";

    public static final String GET_FOOD_HISTORY_LIST = "FeedInfos.FeedInfoPageing";

    public static final String DELETE_FOOD = "FeedInfos.feedinfodelete";

    public static final String ADD_NEW_TEMPERATURE = "BodyTemperatureInfos.bodyTemperatureinfoinsert";

    public static final String DELETE_TEMPERATURE = "BodyTemperatureInfos.bodyTemperatureinfodelete";

    public static final String GET_TEMPERATURE_HISTORY_LIST = "BodyTemperatureInfos.bodyTemperatureinfoPageing";

    /**
     * Shares the UserDorctorBloodGroups module with LOOK_JAUNDICE further down. Searching by the
     * value rather than by the field name finds both.
     */
    public final static String IS_PHOTO = "UserDorctorBloodGroups.UserDorctorBloodGroupInfo";

    public static final String ADD_NEW_GROWTH = "GrowthInfos.GrowthInfoinsert";

    public static final String GET_WEIGHT_HISTORY_LIST = "GrowthInfos.GrowthInfoPageing";

    public static final String DELETE_GROWTH = "GrowthInfos.GrowthInfodelete";

    /**
     * Despite the field name, the value is the paging call of the JaundiceInfos module, the same
     * module as GET_LAST_JAUNDICE and DELETE_JAUND below.
     */
    public static final String GET_BABY_JAUNDICE_BY_ID = "JaundiceInfos.JaundiceInfoPageing";
    //取最后一次测试信息
    public static final String GET_LAST_JAUNDICE = "JaundiceInfos.GetLast";

    public static final String DELETE_JAUND = "JaundiceInfos.JaundiceInfodelete";

    /**
     * This value and ADD_TSB_JAUNDICE belong to the PhotoRecords module, not JaundiceInfos, even
     * though both field names mention jaundice.
     */
    public static final String ADD_TCB_JAUNDICE = "PhotoRecords.AddTcb";

    public static final String ADD_TSB_JAUNDICE = "PhotoRecords.AddTsb";
    //按名称获取数据字典
    public static final String GET_PROTOCOL = "DataDictionarys.DataDictionarybyName";

    public static final String GET_JAUNDICE_DIAGNOSTICS_DETAIL_LIST = "FollowUp.GetEvaluations";

    public static final String GET_JAUNDICE_DIAGNOSTICS_RECORD = "FollowUp.Page";

    public static final String GET_HISTORY_CHAT = "Chat.OpenChat";

    public static final String GET_HISTORY_MSG = "IMChatInfos.IMChatInfoPageing";

    public static final String READ_MSG = "IMInfos.HaveReadNews";

    public static final String GET_CHAT_NEW_MSG_CNT = "IMInfos.GetNewsCount";

    /**
     * Carries neither a URL nor a dotted method name. It is a five-digit string paired with
     * IM_PREFIX_USER, and the two values differ, so they cannot be swapped without changing
     * behaviour wherever they are read.
     */
    public static final String IM_PREFIX_DOCTOR = "12000";

    public final static String IM_PREFIX_USER = "11000";

    public static final String SEND_MSG = "IMChatInfos.IMChatInfoInsert";
    /**
     * These single-record lookups by id are distinct from the list calls GET_PROVINCE_LIST,
     * GET_CITY_LIST and GET_HOSPITAL_LIST_BY_CITY_ID further down, which use ...ListForHospital
     * and ...ListbyCityId names.
     */
    public static final String GET_HOSPITAL_BY_ID = "HospitalDictionarys.HospitalDictionarybyid";

    public static final String GET_CITY_BY_ID = "Citys.Citybyid";
    public static final String GET_PROVINCE_BY_ID = "Provinces.Provincebyid";

    public static final String INSERT_HOSPITAL_JAUNDICE = "HospitalJaundice.Insert";
    public static final String GET_HOSPITAL_JAUNDICE_LIST = "HospitalJaundice.Page";
    /**
     * 医生端
     **/
    //获取用户详情
    public static final String GET_BIND_USER_DETAIL = "DoctorInfos.GetBindUserDetail";
    //获取绑定用户的状态列表
    public static final String GET_BIND_USERS_STATUS = "DoctorInfos.GetBindUsersStatus";
    //获取所有绑定用户
    public static final String GET_BIND_USERS = "DoctorInfos.GetBindUsers420";

    /**
     * Mirrors GET_BIND_USERS_STATUS and GET_BIND_USERS in the same DoctorInfos module. Those two
     * return users bound to a doctor, while this pair names the doctor side.
     */
    public static final String GET_BIND_DOCTORS_STATUS = "DoctorInfos.GetBindDoctorsStatus";

    public static final String GET_BIND_DOCTORS = "DoctorInfos.GetBindDoctors";

    public static final String GET_BIND_USER_LIST = "Chat.PageContacts";

    public static final String GET_BIND_USER_NEWS_LIST = "Chat.PageDoctorStaging";

    public static final String GET_DOCTOR_INFO_BY_ID = "DoctorInfos.DoctorInfobyid";

    //更改个人信息
    public static final String CHANGE_DOCTOR_INFO = "DoctorInfos.Update";

    //获取医生的黄疸记录列表
    public static final String GET_DOCTOR_JAUNDICE = "JaundiceInfos.JaundiceInfoByDoctorInfoIdPageing";

    //新增邮箱
    public static final String EDIT_EMAIL = "EmailInfos.EmailInfoinsert";

    /**
     * EDIT_EMAIL above is the insert call of EmailInfos despite its name. This field is the update
     * call in the same module.
     */
    public static final String UPDATE_EMAIL = "EmailInfos.EmailInfoupdate";

    public static final String GET_EMAIL_INFO = "EmailInfos.EmailInfobyUserInfoIdAndUserType";

    public static final String GET_APP_SET = "AppSet.GetSet";

    public static final String GET_AD_LIST_BASE64 = "AppSet.GetAdListForBase64";

    public static final String UPDATE_APP_VERSION = "AppSet.UpdateAppVersion";

    public static final String GET_USER_SET = "UserSet.GetUserSet";

    public static final String COUNT_AD = "UserSet.CountAd";

    public static final String GET_TX_VOD_SIGN = "TxVod.GetSignature";

    public static final String GET_ACCOUNT = "Account.getAccount";

    /**
     * The four UserAddresss express entries come as a set and a cancel for the doctor side, plus a
     * single set for the user side and a query that reads all express info.
     */
    public static final String GET_EXPRESS_INFO = "UserAddresss.GetExpressAllInfo";

    public static final String SET_DOCTOR_EXPRESS = "UserAddresss.DoctorExpress";

    public static final String CANCEL_DOCTOR_EXPRESS = "UserAddresss.DoctorExpressCancel";

    public static final String SET_USER_EXPRESS = "UserAddresss.UserExpress";

    public static final String UPDATE_DUE_DATE = "UserInfos.UpdateDueDate";

    public static final String UPDATE_PREGNANCY_STATUS = "UserInfos.UpdatePregnancyStatus";

    public static final String GET_LAST_GMS_VIDEO_INFO = "Video.GetLastUserUpload";

    public static final String GET_GMS_VIDEO_LIST = "Video.UserUploadPage";

    public static final String GET_GMS_HOSPITAL_LIST = "Video.PageDiagHosp";

    public static final String GET_GMS_HOSPITAL_INFO = "Video.GetDiagHospital";

    /**
     * Five Payments calls sit together here. Their values differ only in the method after the dot,
     * so picking the wrong constant still produces a well-formed name.
     */
    public static final String GET_GMS_PAY_PARAM = "Payments.GetDiagnosticPaymentInfo";

    public static final String GET_PAY_PARAM = "Payments.GetWxappInfo";

    public static final String GET_PAY_RECORD = "Payments.GetPaymentRecord";

    public static final String GET_CODE_PAY_STATUS = "Payments.GetCodePayStatus";

    public static final String GET_MSG_PAY_PARAM = "Payments.GetPaymentInfo";

    public static final String GET_MOTHER_LAST_MSG = "IMChatInfos.GetLastIMChatInfo";

    /**
     * Built from HOST_WEB plus API/Nuzad/ rather than from HOST, yet it yields a complete upload
     * URL like UPLOAD_INTERFACE, not a dotted call name.
     */
    public static final String DOCTOR_UPLOAD_IMG_FOR_IDENTIFY = HOST_WEB + "API/Nuzad/UploadDoctorQualification";

    public static final String DOCTOR_ADD_JAUND = "JaundiceInfos.DoctorAddJaundiceInfo";

    public static final String DOCTOR_BIND_NEW_DOCTOR = "DoctorInfos.BindDoctor";

    public static final String UPDATE_JAUND = "JaundiceInfos.UpdateJaundiceInfo";

    public static final String LOOK_JAUNDICE = "UserDorctorBloodGroups.UserDorctorBloodGroupSetZero";

    public static final String DOCTOR_GET_BYBY_ALL_PHOTOS = "DoctorInfos.GetPhotoRecords";

    public static final String DOCTOR_MARK_USER = "UserDoctorGroups.Star";

    public static final String DOCTOR_UNBIND_USER = "UserDoctorGroups.Unbind";

    public static final String DOCTOR_UNMARK_USER = "UserDoctorGroups.UnStar";

    public static final String DOCTOR_READ_NEW_MSG = "DoctorNewsGroups.HaveReadNews";

    public static final String GET_DOCTOR_INFO_BY_MOBILE = "DoctorInfos.DoctorByMobile";

    public static final String GET_USER_INFO_BY_MOBILE = "userinfos.userinfoByMobile";

    public static final String UPDATE_VIDEO_INFO = "Video.UploadComplete";

    /**
     * The HealthRecord module covers pregnancy indicators, fetal heart rate, fetal indicators,
     * uterine contraction and fetal movement. Each has its own Page, Add and Delete name rather
     * than a shared parameterised one.
     */
    public static final String GET_PREGNANT_WOMAN_LIST = "HealthRecord.PagePregnantIndicator";

    public static final String DELETE_PREGNANT_WOMAN_RECORD = "HealthRecord.DeletePregnantIndicator";
    public static final String ADD_PREGNANT_WOMAN_RECORD = "HealthRecord.AddPregnantIndicator";

    public static final String GET_LAST_PREGNANT_HEALTH_RECORD = "HealthRecord.GetLastRecordForAllPregnancy";

    public static final String GET_FHR_LAST_RECORD = "HealthRecord.GetLastFhr";

    public static final String GET_LAST_HEALTH_RECORD = "BabyInfos.GetLastHealthRecord";

    public static final String ADD_FHR_RECORD = "HealthRecord.AddFHR";

    public static final String GET_FHR_LIST = "HealthRecord.PageFHR";

    public static final String DELETE_FHR_RECORD = "HealthRecord.DeleteFHR";

    public static final String ADD_FETAL_RECORD = "HealthRecord.AddFetalIndicator";

    public static final String GET_FETAL_LIST = "HealthRecord.PageFetalIndicator";

    public static final String DELETE_FETAL_RECORD = "HealthRecord.DeleteFetalIndicator";

    public static final String GET_VIDEO_LIST = "Video.PageVideo";

    public static final String SET_VIDEO_COMMEND = "Video.Recommend";

    public static final String DELETE_USER_GMS_VIDEO = "Video.UserDeleteUploadFile";

    public static final String REUPDATE_VIDEO_INFO = "Video.ReUploadComplete";

    public static final String GET_DOCTOR_RELATIVE_MOTHER_INFO = "DoctorInfos.QueryDoctorInfoStat";

    public static final String GET_MONEY_STATISTICS = "DoctorInfos.QueryIntegralDe";

    public static final String GET_USER_ADDRESS = "UserAddresss.Get";

    public static final String SET_USER_ADDRESS = "UserAddresss.Set";

    public static final String GET_ANTENATAL_CARE_REMIND = "AntenatalCare.GetRemind";

    public static final String SET_ANTENATAL_CARE_COMPLETE = "AntenatalCare.SetAntenatalCareCompleted";

    public static final String GET_PROVINCE_LIST = "Provinces.ProvinceListForHospital";

    public static final String GET_CITY_LIST = "Citys.CityListForHospital";

    public static final String GET_HOSPITAL_LIST_BY_CITY_ID = "HospitalDictionarys.HospitalListbyCityId";

    public static final String GET_DEPARTMENT = "DepartmentDictionarys.DepartmentDictionaryList";

    public static final String GET_OFFLINE_USER_LAST_JAUNDICE_RECORD = "FollowUp.GetLast";

    public static final String GET_BABY_HOSPITAL = "BabyInfos.GetHospital";

    /**
     * Fetches contraction data by date, separate from the paged list GET_UTERINE_CONTRACTION_LIST
     * that follows.
     */
    public static final String GET_UTERINE_CONTRACTION_BY_DATE = "HealthRecord.GetUterineContraction";
    /**
     * 宫缩
     */
    public static final String ADD_UTERINE_CONTRACTION_RECORD = "HealthRecord.AddUterineContraction";
    public static final String GET_UTERINE_CONTRACTION_LIST = "HealthRecord.PageUterineContraction";
    public static final String DELETE_UTERINE_CONTRACTION_RECORD = "HealthRecord.DeleteUterineContraction";
    //胎动
    public static final String GET_QUICKENING_LIST = "HealthRecord.PageFetalMovement";
    /**
     * Together with the two neighbouring entries, this forms the Page, Add and Delete triple for
     * the HealthRecord FetalMovement calls, matching the contraction triple above.
     */
    public static final String ADD_QUICKENING_RECORD = "HealthRecord.AddFetalMovement";
    public static final String DELETE_QUICKENING_RECORD = "HealthRecord.DeleteFetalMovement";

    //客户端回传检测记录
    public static final String ADD_PHOTO_TEST_RECORD = "Users.AddPhotoTestRecord";

    /**
     * Completes the HospitalJaundice set together with INSERT_HOSPITAL_JAUNDICE and
     * GET_HOSPITAL_JAUNDICE_LIST, which are declared much earlier.
     */
    public static final String DELETE_HOSPITAL_JAUNDICE = "HospitalJaundice.Delete";
    public final static String GET_DOCTOR_KF = "DoctorInfos.GetKf";
    public final static String GET_KF_STATUS = "DoctorInfos.GetKfStatus";

    public static final String GET_USER_DIAGNOSTICS_DETAIL_LIST = "Video.PageUserDiagDetail";

    public static final String DOCTOR_DIAGNOSE_GMS_VIDEO = "Video.DoctorDiagnose";

    /**
     * Returns a count, while the Page entries that follow return lists for each diagnosis state:
     * to be diagnosed, diagnosing, detail, completed, needing re-upload and not qualified.
     */
    public static final String GET_DOCTOR_TOBE_AND_CONTINUE_DIAGNOSE_GMS_VIDEO_COUNT = "Video.GetToBeDiagnosedCount";

    public static final String GET_DOCTOR_TOBE_DIAGNOSE_GMS_VIDEO_LIST = "Video.PageToBeDiagnosedVideo";

    public static final String GET_DOCTOR_RE_RECORD_GMS_VIDEO_LIST = "Video.PageDoctorDiagnosing";

    public static final String GET_DOCTOR_DIAGNOSTICS_DETAIL_LIST = "Video.PageDiagDetail";

    public static final String GET_DOCTOR_DIAGNOSED_COMPLETED_GMS_VIDEO_LIST = "Video.PageDiagCompleted";

    public static final String GET_DOCTOR_NEED_REUPLOAD_GMS_VIDEO_LIST = "Video.PageDiagNeedReUpload";

    public static final String GET_DOCTOR_NOT_QUALIFIED_GMS_VIDEO_LIST = "Video.PageDiagNotQualified";

    /**
     * This value and the next are bare path fragments with no host, slash or module prefix. They
     * differ from both the absolute URLs and the dotted names, so whatever reads them has to
     * supply the rest of the address.
     */
    public static final String DETECT_JAUNDICE = "upfile";
    public static final String OPEN_DETECT_JAUNDICE = "openupload";

    /**
     * An absolute URL on a host unrelated to the four base constants and not derived from any of
     * them, so changing the bases leaves it untouched.
     */
    public static final String DETECT_FETAL_HEART_RATE = "http://203.0.113.10/babychk/audio";

    /**
     * Another bare path fragment, like DETECT_JAUNDICE, with no host or module prefix.
     */
    public static final String DETECT_FAECES = "shitupfile";
}
