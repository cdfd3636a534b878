/*
 * Holds every server address the HTTP layer uses: one int timeout plus String constants. Most are
 * made by appending a server method name to HOST, whose query ends in the method parameter. Some
 * append a page or file path to HOST_WEB, and a few are written out in full. All fields are static
 * final and built from constant expressions, so the compiler folds each concatenation and copies
 * the value into every class that reads it. Nothing is computed at run time and no call order is
 * needed.
 */
package com.sytetec.nuzad.http;

/**
 * 网络静态常量
 */
public final class HttpConstants {

    /**
     * A compile-time int constant, so the literal is copied into each class that reads it. After
     * changing it, every class that uses it must be recompiled, not just this one. The unit is
     * whatever the API it is passed to expects.
     */
    public static final int TIMEOUT = 30000;

    /**
     * Ends with the method query parameter, so each constant built from it is a complete request
     * address. For example, LOGIN is HOST followed by Account.Login, and the server method is
     * chosen only by that suffix. Suffixes are joined raw with no URL encoding, so spaces,
     * ampersands and similar characters in them would change the query.
     */
    public static final String HOST = "https://www.nursing-service.example/restserver.aspx?method=";
    // 网站根地址
    public static final String HOST_WEB = "https://www.nursing-service.example/";

    //<editor-fold desc="方法接口">
    // 注册账号
    public static final String REGISTER = HOST + "Account.Register";
    // 登陆
    public static final String LOGIN = HOST + "Account.Login";
    // 医生登陆
    public static final String LOGIN_DOCTOT = HOST + "DoctorInfos.DoctorLogin";
    // 注销
    public static final String LOGOUT = HOST + "Account.Logout";
    // 获取IM账号
    public static final String GET_IM_INFO = HOST + "Account.GetIM";
    // 修改密码
    public static final String CHANGE_PASSWORD = HOST + "Account.ChangePwd";
    // 判断已录入的手机号码是否存在
    public static final String MOBILE_IS_EXIST = HOST + "Account.MobileIsExist";
    // 判断是否绑定过该医生
    public static final String IS_ABOUT_DOCTOR = HOST + "UserDoctorGroups.userdoctorgroupIsExsitBabyInfoId";
    // 获取医生绑定的妈妈信息信息 分页
    public static final String GET_DOCTOR_RELATIVE_MOTHER_INFO = HOST + "DoctorInfos.QueryDoctorInfoStat";
    // 按宝宝ID获取与宝宝绑定的医生信息
    public static final String GET_DORCORS_BY_BABY_ID = HOST + "UserDoctorGroups.userdoctorgroupbyBabyInfoId";
    // 医生注册
    public static final String REGISTER_DOCTOR = HOST + "DoctorInfos.DoctorInfoinsert";
    // 妈妈注册
    public static final String REGISTER_MONTHER = HOST + "userinfos.userinfoinsert";
    // 用户图片照片上传
    public static final String DETECT_JAUNDICE = "https://www.nursing-service.example/upfileserver.aspx";
    // 相关孕妈 最近获取的最新一条聊天记录
    public static final String GET_MONTHER_MSG_LAST = HOST + "IMChatInfos.IMChatInfoPageing";
    // 扫码绑定
    public static final String SCAN_BIND_DOCTOR = HOST + "UserDoctorGroups.userdoctorgroupinsert";
    // 扫码绑定修改
    public static final String SCAN_BIND_DOCTOR_FIX = HOST + "UserDoctorGroups.userdoctorgroupupdate";
    // 获取APP设置
    public static final String GET_APP_SET = HOST + "AppSet.GetSet";
    //用户端验证用户的手机号、验证码、密码
    public static final String MOBILE_PASSWORD_REGISTERD_MOTHER = HOST + "UserInfos.UserInfoRegister";
    // 按手机号码获取孕妈基础信息
    public static final String GET_USER_INFO_BY_MOBILE = HOST + "userinfos.userinfoByMobile";
    // 按Id获取孕妈基础信息
    public static final String GET_USER_INFO_BY_ID = HOST + "userinfos.userinfobyid";
    // 获取黄疸首条记录
    public static final String GET_JAUNDICE_LAST = HOST + "JaundiceInfos.JaundiceInfofirst";
    // 获取黄疸首条记录
    public static final String GET_JAUNDICE_HISTORY_LAST = HOST + "JaundiceInfos.JaundiceInfofirst";
    // 获取孕妈或医生IM账号信息
    public static final String GET_USER_OR_DOCTOR_IM_INFO = HOST + "IMInfos.IMInfobyId";
    // 按时间获取分页历史聊天信息
    public static final String GET_HISTORY_MSG = HOST + "IMChatInfos.IMChatInfoPageing";
    // 孕妈 最近获取的最新一条聊天记录 用以查询未读聊天记录
    public static final String GET_MOTHER_LAST_MSG = HOST + "IMChatInfos.GetLastIMChatInfo";
    // 孕妈端获取是否有新消息
    public static final String IS_NEW_MSG = HOST + "IMInfos.IMInfobyClientNumber";
    // 获取新消息数量
    public static final String GET_CHAT_NEW_MSG_CNT = HOST + "IMInfos.GetNewsCount";
    // 获取通讯记录
    public static final String GET_HISTORY_CHAT = HOST + "Chat.OpenChat";
    //发送消息
    public static final String SEND_MSG = HOST + "IMChatInfos.IMChatInfoInsert";
    // 医生获取是否有新消息
    public static final String DOCTOR_IS_NEW_MSG = HOST + "DoctorNewsGroups.DoctorNewsGroupCountPageing";
    // 医生阅读新消息后自动调用该方法
    public static final String DOCTOR_READ_NEW_MSG = HOST + "DoctorNewsGroups.HaveReadNews";
    // 妈妈阅读新消息后自动调用该方法
    public static final String READ_MSG = HOST + "IMInfos.HaveReadNews";
    // 按医生Id分页获取相关宝宝分页信息
    public static final String GET_BABY_ABOUT_DOCTOR = HOST + "DoctorBabayGroupLists.DoctorBabayGroupListPageing";
    // 为孕妈推送新消息
    public static final String ADD_NEW_MSG_TO_MOTHER = HOST + "IMInfos.AddNews";
    // 为医生推送新消息
    public static final String ADD_NEW_MSG_TO_DOCTOR = HOST + "DoctorNewsGroups.AddNews";
    // 添加新的血清记录
    public static final String ADD_TSB_JAUNDICE = HOST + "PhotoRecords.AddTsb";
    // 添加新的经皮记录
    public static final String ADD_TCB_JAUNDICE = HOST + "PhotoRecords.AddTcb";
    // 删除单个黄疸记录
    public static final String DELETE_JAUND = HOST + "JaundiceInfos.JaundiceInfodelete";
    // 医生获取最新一条黄疸记录
    public static final String GET_DOCTOR_LAST_JAUNDICE = HOST + "JaundiceInfos.JaundiceInfoLastByDoctorInfoId";
    public static final String GET_LAST_SHIT = HOST + "JaundiceInfos.JaundiceInfoLastByDoctorInfoId";
    // 按出生时间获取黄疸风险等级
    public static final String GET_RISK_LEVEL = HOST + "JaundiceRisks.JaundiceRiskbyTimeOfBirth";
    // 获取孕妈端设置
    public static final String GET_USER_SET = HOST + "UserSet.GetUserSet";
    // 获取缴费状态
    public static final String GET_PAY_STATE = HOST + "Payments.GetPaymentStatus";
    // 检查缴费条件
    public static final String CHECK_PAY_PHOTO = HOST + "Payments.CheckPaymentTerms";
    // 获取色卡
    public static final String DOWNLOAD_COLORCARD = HOST_WEB + "colorcard.aspx?mobile=";
    // 更新黄疸记录
    public static final String UPDATE_JAUND = HOST + "JaundiceInfos.UpdateJaundiceInfo";
    // 获取微信支付信息
    public static final String GET_PAY_PARAM = HOST + "Payments.GetWxappInfo";
    // 上传认证图片
    public static final String DOCTOR_UPLOAD_IMG_FOR_IDENTIFY = "https://www.nursing-service.example/DoctorUpload.aspx";
    /**
     * GET_CITY_LIST and GET_PROVINCE_LIST pair with GET_CITY_BY_ID and GET_PROVINCE_BY_ID further
     * down, which call the byid methods of the same Citys and Provinces groups.
     */
    public static final String GET_CITY_LIST = HOST + "Citys.CityListForHospital"; // 获取城市
    // 获取省份列表
    public static final String GET_PROVINCE_LIST = HOST + "Provinces.ProvinceListForHospital";
    // 按城市获取医院列表
    public static final String GET_HOSPITAL_LIST_BY_CITY_ID = HOST + "HospitalDictionarys.HospitalListbyCityId";
    // 获取医院列表
    public static final String GET_HOSPITAL_LIST = HOST + "HospitalDictionarys.HospitalDictionaryList";
    // 生长记录
    public static final String GET_WEIGHT_HISTORY_LAST = HOST + "GrowthInfos.GrowthInfofirst";
    /**
     * Paged list of the GrowthInfos group, whose first-record method GET_WEIGHT_HISTORY_LAST
     * calls; only the suffix differs.
     */
    public static final String GET_WEIGHT_HISTORY_LIST = HOST + "GrowthInfos.GrowthInfoPageing";
    /**
     * Insert and delete for growth records. The server method is chosen purely by this text, so a
     * misspelt suffix still compiles and only fails once the request reaches the server.
     */
    public static final String ADD_NEW_GRPWTH = HOST + "GrowthInfos.GrowthInfoinsert";
    public static final String DELETE_GRPWTH = HOST + "GrowthInfos.GrowthInfodelete";
    /**
     * DoctorInfos has two update methods, DoctorInfoupdate here and Update on the next line; they
     * are distinct server calls, so swapping them changes which operation runs.
     */
    public static final String FIX_DOCTOR_INFO = HOST + "DoctorInfos.DoctorInfoupdate"; // 医生信息修改
    public static final String CHANGE_DOCTOR_INFO = HOST + "DoctorInfos.Update"; // 修改医生基础信息
    public static final String CHANGE_DOCTOR_SHIT_STATE = HOST + "Shitinfos.Accord"; // 修改便便状态
    public static final String DELETE_DOCTOR_SHIT = HOST + "ShitInfos.Delete"; // 删除便便数据
    /**
     * Two lookups of a doctor record in the DoctorInfos group, keyed by id here and by mobile
     * number on the next line.
     */
    public static final String GET_DOCTOR_INFO_BY_ID = HOST + "DoctorInfos.DoctorInfobyid";
    public static final String GET_DOCTOR_INFO_BY_MOBILE = HOST + "DoctorInfos.DoctorByMobile";
    public static final String DOCTOR_ADD_JAUND = HOST + "JaundiceInfos.DoctorAddJaundiceInfo";
    public static final String UPDATE_APP_VERSION = HOST + "AppSet.UpdateAppVersion";
    /**
     * Built from HOST_WEB, so this is a plain file path under the site root with no method query;
     * DOWNLOAD_BISEKA2 further down follows the same pattern.
     */
    public static final String DOWNLOAD_BISEKA = HOST_WEB + "image/biseka.jpg"; // 下载色卡
    /**
     * A page on the site root instead of a method call, so any parameters travel in the request
     * itself; there is no method suffix to carry them.
     */
    public static final String SEND_EMAIL = HOST_WEB + "EmailServer.aspx"; // 发送邮件
    /**
     * User and baby records each have a longer-named update method (userinfoupdate,
     * BabyInfoupdate) and a plain Update method; CHANGE_BABY_INFO and CHANGE_MOTHER_NAME use the
     * plain one.
     */
    public static final String FIX_USER_INFO = HOST + "UserInfos.userinfoupdate";
    public static final String FIX_BABY_INFO = HOST + "BabyInfos.BabyInfoupdate";
    public static final String CHANGE_BABY_INFO = HOST + "BabyInfos.Update"; // 修改宝宝基础信息
    public static final String GET_DOCTOR_LAST_SHIT = HOST + "ShitInfos.GetLast";
    public static final String GET_HOSPITAL_BY_ID = HOST + "HospitalDictionarys.HospitalDictionarybyid";
    public static final String GET_LAST_JAUNDICE = HOST + "JaundiceInfos.GetLast";
    public static final String CHANGE_MOTHER_NAME = HOST + "UserInfos.Update";
    public static final String GET_LAST_HOSPITAL_JAUNDICE = HOST + "HospitalJaundice.GetLastHospitalJaundice";
    public static final String GET_LAST_HEALTH_RECORD = HOST + "BabyInfos.GetLastHealthRecord";
    public static final String GET_VIDEO_LIST = HOST + "Video.PageVideo";
    /**
     * Holds the same address as GET_VERIFY_CODE and REGISTER_IM, so the address alone does not
     * separate these operations; whatever tells them apart must be in the request contents.
     */
    public static final String IM_IMAGE = HOST_WEB + "IMServer.aspx"; // 发送图片
    /**
     * Kept as String, not int, so joining keeps the text as written: IM_PREFIX_DOCTOR + "42" gives
     * "1200042", and appending "042" gives "12000042" with the zero kept. Integer addition would
     * sum the values instead.
     */
    public static final String IM_PREFIX_DOCTOR = "12000";
    public static final String IM_PREFIX_USER = "11000";
    public static final String FEEDBACK = HOST + "Feedbacks.FeedbackInsert"; // 意见反馈
    public static final String USER_BIND_NEW_DOCTOR = HOST + "Users.UserRelationDoctorForSweep"; // 孕妈绑定新医生传递医生Id
    /**
     * Mobile-number existence checks are split by account type. This one queries DoctorInfos, the
     * next queries userinfos, and MOBILE_IS_EXIST above goes through Account.
     */
    public static final String MOBILE_EXIST_IN_DOCTOR = HOST + "DoctorInfos.DoctorIsExsitByMobile";
    public static final String MOBILE_EXIST_IN_MOTHER = HOST + "userinfos.userinfoIsExsitMobile";
    public static final String IS_PHOTO = HOST + "UserDorctorBloodGroups.UserDorctorBloodGroupInfo";
    /**
     * Four MultiUpload constants share one group prefix and differ only in their suffix, each a
     * separate server step.
     */
    public static final String MULTIPLE_UPLOAD_INITLIZE = HOST + "MultiUpload.Init";
    public static final String MULTIPLE_UPLOADING = HOST + "MultiUpload.aspx";
    public static final String MULTIPLE_UPLOAD_COMPLETE = HOST + "MultiUpload.Complete";
    public static final String MULTIPLE_UPLOAD_ABORT = HOST + "MultiUpload.Abort";
    /**
     * HospitalJaundice delete, insert and page sit together here; the single-record read
     * GET_LAST_HOSPITAL_JAUNDICE is defined further up.
     */
    public static final String DELETE_HOSPITAL_JAUNDICE = HOST + "HospitalJaundice.Delete";
    public static final String INSERT_HOSPITAL_JAUNDICE = HOST + "HospitalJaundice.Insert";
    public static final String GET_HOSPITAL_JAUNDICE_LIST = HOST + "HospitalJaundice.Page";
    public static final String DOCTOR_GET_BYBY_ALL_PHOTOS = HOST + "DoctorInfos.GetPhotoRecords";
    public static final String REGISTER_IM = HOST_WEB + "IMServer.aspx";
    // 体温记录
    public static final String GET_TEMPERATERE_HISTORY_LAST = HOST + "BodyTemperatureInfos.bodyTemperatureinfofirst";
    /**
     * Paged, delete and insert methods of the BodyTemperatureInfos group, whose first record
     * GET_TEMPERATERE_HISTORY_LAST reads. These method names start in lower case and are sent
     * exactly so.
     */
    public static final String GET_TEMPERATERE_HISTORY_LIST = HOST + "BodyTemperatureInfos.bodyTemperatureinfoPageing";
    public static final String DELETE_TEMPERATERE = HOST + "BodyTemperatureInfos.bodyTemperatureinfodelete";
    public static final String ADD_NEW_TEMPERATERE = HOST + "BodyTemperatureInfos.bodyTemperatureinfoinsert";
    /**
     * Feed records are split across the table: this paged read is here, while the first-record,
     * insert and delete methods of the same FeedInfos group appear further down.
     */
    public static final String GET_FOOD_HISTORY_LIST = HOST + "FeedInfos.FeedInfoPageing";
    public static final String GET_SHIT_LEVEL = HOST + "ShitDatas.ShitDataBySerialNumber";
    /**
     * GET_PROTOCOL and GET_GONGSI both read the DataDictionarys group, the first by name and the
     * second by id, so the parameter sent must match the lookup kind.
     */
    public static final String GET_PROTOCOL = HOST + "DataDictionarys.DataDictionarybyName";
    public static final String GET_DEPARTMENT = HOST + "DepartmentDictionarys.DepartmentDictionaryList";
    public static final String GET_BSK_EXPRESS_STATE = HOST + "Payments.GetBSKExpressStatus";
    public static final String GET_GONGSI = HOST + "DataDictionarys.DataDictionarybyid"; // 公司
    /**
     * First-record, paged and delete methods of the ShitInfos group; ADD_NEW_SHIT, the insert, is
     * defined much later.
     */
    public static final String GET_FAECES_HISTORY_LAST = HOST + "ShitInfos.ShitInfofirst";
    public static final String GET_FAECES_HISTORY_LIST = HOST + "ShitInfos.ShitInfoPageing";
    public static final String DELETE_SHIT = HOST + "ShitInfos.ShitInfodelete";
    /**
     * Holds exactly the same string as the next constant, so both names reach one server method.
     * Each is its own field, so editing one leaves the other unchanged.
     */
    public static final String GET_RELEVANCE_BABY_NUMBER = HOST + "BabyInfos.BabyInfoCountByDoctorId";
    public static final String GET_DOCTOR_ABOUT_BABY_COUNT = HOST + "BabyInfos.BabyInfoCountByDoctorId";
    public static final String GET_BABY_HOSPITAL = HOST + "BabyInfos.GetHospital";
    public static final String LOOK_JAUND = HOST + "UserDorctorBloodGroups.UserDorctorBloodGroupSetZero";
    /**
     * The suffix names a Base64 variant of the ad list; any decoding happens wherever the response
     * is read.
     */
    public static final String GET_AD_LIST_BASE64 = HOST + "AppSet.GetAdListForBase64";
    public static final String COUNT_AD = HOST + "UserSet.CountAd";
    /**
     * EmailInfos lookup plus insert and update. The lookup is keyed by user id and user type
     * together, so the same id can be queried for different account kinds.
     */
    public static final String GET_EMAIL_INFO = HOST + "EmailInfos.EmailInfobyUserInfoIdAndUserType";
    public static final String EDIT_EMAIL = HOST + "EmailInfos.EmailInfoinsert";
    public static final String UPDATE_EMAIL = HOST + "EmailInfos.EmailInfoupdate";
    public static final String ABOUT = HOST + "AboutMes.AboutMeFirst"; // 关于
    /**
     * An upload page on HOST_WEB, not a method call. DETECT_JAUNDICE instead writes its upload
     * page out in full, so it would not follow a change to HOST_WEB.
     */
    public static final String DETECT_FAECES = HOST_WEB + "shitupfileserver.aspx"; // 粪便上传
    /**
     * Pass-check and nonce methods of the VerificationCode group; the code image itself comes from
     * the IMServer page held in GET_VERIFY_CODE.
     */
    public static final String CHECK_VERIFY_CODE = HOST + "VerificationCode.IsPass"; // 是否通过验证码路径
    public static final String GET_VERIFY_CODE_NONCE = HOST + "VerificationCode.Nonce"; // 获取验证码的Nonce
    public static final String GET_VERIFY_CODE = HOST_WEB + "IMServer.aspx"; // 获取验证码请求返回的图片
    public static final String ADD_BABY_INFO_BY_USER_ID = HOST + "BabyInfos.BabyInfoinsert"; // 添加宝宝基础信息
    public static final String GET_BABY_INFO_BY_USER_ID = HOST + "BabyInfos.babyInfobyUserInfoId"; // 根据孕妇id获取与其关联的宝宝基础信息
    public static final String GET_BABY_JAUNDICE_BY_ID = HOST + "JaundiceInfos.JaundiceInfoPageing"; // 获取黄疸记录分页信息
    public static final String GET_DOCTOR_JAUNDICE = HOST + "JaundiceInfos.JaundiceInfoByDoctorInfoIdPageing"; // 医生获取黄疸分页信息
    public static final String GET_IS_EXIST_PHOTO_INFO = HOST + "JaundiceInfos.JaundiceInfoByParentId";
    public static final String UPDATE_DUE_DATE = HOST + "UserInfos.UpdateDueDate"; // 设置预产日期
    public static final String UPDATE_PREGNANCY_STATUS = HOST + "UserInfos.UpdatePregnancyStatus"; // 更新为新生宝宝状态
    public static final String GET_PHOTO_STATUS = HOST + "UserInfos.GetPhotoStatus"; // 查询拍照状态
    /**
     * These Payments methods share the Payments prefix with GET_PAY_STATE, CHECK_PAY_PHOTO,
     * GET_PAY_PARAM, GET_BSK_EXPRESS_STATE, GET_GMS_PAY_PARAM and CHECK_IS_NEED_PAY elsewhere.
     * Field names and suffixes do not line up one to one, so check the string when wiring a call.
     */
    public static final String UPDATE_MSG_PAY_STATE = HOST + "Payments.PaymentSuccess";
    public static final String GET_CONSULTATION_PAY_INFO = HOST + "Payments.GetConsultationPaymentInfo";
    public static final String GET_PAY_RECORD = HOST + "Payments.GetPaymentRecord"; // 缴费记录
    public static final String GET_MSG_PAY_PARAM = HOST + "Payments.GetPaymentInfo"; // 查询诊后咨询缴费参数
    public static final String GET_CONSULTATION_PAY_PARAM = HOST + "Payments.ConsultationPaymentInfo"; // 获取咨询支付参数
    public static final String ADD_MSG_PAY_ORDRE = HOST + "Payments.AddPaymentOrder";
    public static final String GET_DOCTOR_KF = HOST + "DoctorInfos.GetKf"; // 医生客服
    public static final String GET_KF_STATUS = HOST + "DoctorInfos.GetKfStatus";
    public static final String GET_PROVINCE_BY_ID = HOST + "Provinces.Provincebyid";  // 获取省份通过ID
    public static final String GET_CITY_BY_ID = HOST + "Citys.Citybyid";  // 获取城市通过ID
    /**
     * GetPaymentTerms is a different server method from CheckPaymentTerms, which CHECK_PAY_PHOTO
     * uses; the two are not interchangeable.
     */
    public static final String CHECK_IS_NEED_PAY = HOST + "Payments.GetPaymentTerms";
    /**
     * A lookup by client number in the DoctorNewsGroups group; DOCTOR_IS_NEW_MSG uses that group's
     * paged count method instead.
     */
    public static final String DOCTOR_ABOUT_MOTHER_IS_NEW_MSG = HOST + "DoctorNewsGroups.DoctorNewsGroupbyClientNumber"; // 医生查询关联妈妈是否有新消息
    /**
     * HealthRecord adds and deletes come in pairs per record kind: FHR, fetal indicator, pregnant
     * indicator and fetal movement here, and uterine contraction further down. The paged and dated
     * reads for each sit elsewhere in the table.
     */
    public static final String ADD_FHR_RECORD = HOST + "HealthRecord.AddFHR";
    public static final String ADD_FETAL_RECORD = HOST + "HealthRecord.AddFetalIndicator";
    public static final String DELETE_FETAL_RECORD = HOST + "HealthRecord.DeleteFetalIndicator";
    public static final String ADD_PREGNANT_WOMAN_RECORD = HOST + "HealthRecord.AddPregnantIndicator";
    public static final String DELETE_PREGNANT_WOMAN_RECORD = HOST + "HealthRecord.DeletePregnantIndicator";
    public static final String ADD_QUICKENING_RECORD = HOST + "HealthRecord.AddFetalMovement";
    public static final String DELETE_QUICKENING_RECORD = HOST + "HealthRecord.DeleteFetalMovement";
    public static final String GET_QUICKENING_BY_DATE = HOST + "HealthRecord.GetFetalMovement";
    public static final String GET_FHR_LAST_RECORD = HOST + "HealthRecord.GetLastFhr";
    public static final String DELETE_FHR_RECORD = HOST + "HealthRecord.DeleteFHR";
    public static final String ADD_PHOTO_TEST_RECORD = HOST + "Users.AddPhotoTestRecord";
    public static final String GET_DOCTOR_FIRST_BABY_INFO = HOST + "BabyInfos.BabyInfoFirst";
    public static final String GET_DOCTOR_SHIT_LIST = HOST + "ShitInfos.GetShitByDoctor"; // 获取医生查询孕妇便便页面
    // 获取医学录入记录表内容
    public static final String GET_FETAL_LIST = HOST + "HealthRecord.PageFetalIndicator";
    public static final String GET_DOCTOR_SEARCH_BABY = HOST + "DoctorBabayGroupLists.DoctorBabayGroupListPageingForSearch";
    /**
     * Paged read of the FHR records that ADD_FHR_RECORD writes and whose latest entry
     * GET_FHR_LAST_RECORD reads.
     */
    public static final String GET_FHR_LIST = HOST + "HealthRecord.PageFHR"; // 胎心记录分页
    public static final String GET_FOOD_HISTORY_LAST = HOST + "FeedInfos.feedinfofirst";
    public static final String ADD_NEW_FOOD = HOST + "FeedInfos.feedinfoinsert"; // 添加喂养记录
    public static final String DELETE_FOOD = HOST + "FeedInfos.feedinfodelete";
    public static final String GET_GMS_PAY_PARAM = HOST + "Payments.GetDiagnosticPaymentInfo";
    public static final String GET_TX_VOD_SIGN = HOST + "TxVod.GetSignature";
    public static final String GET_ALL_VIDEO_LIST = HOST + "Video.GetAll";
    public static final String GET_BIND_DOCTORS_STATUS = HOST + "DoctorInfos.GetBindDoctorsStatus";
    public static final String GET_DOCTOR_AUTHENTICATION_STATE = HOST + "DoctorInfos.GetDoctorAuthenticationStatus";
    public static final String GET_GMS_HOSPITAL_LIST = HOST + "Video.PageDiagHosp";
    public static final String GET_PREGNANT_WOMAN_LIST = HOST + "HealthRecord.PagePregnantIndicator";
    public static final String GET_QUICKENING_LIST = HOST + "HealthRecord.PageFetalMovement";
    public static final String GET_ANTENATAL_CARE_REMIND = HOST + "AntenatalCare.GetRemind";
    public static final String GET_LAST_PREGNANT_HEALTH_RECORD = HOST + "HealthRecord.GetLastRecordForAllPregnancy";
    public static final String GET_UTERINE_CONTRACTION_LIST = HOST + "HealthRecord.PageUterineContraction";
    /**
     * Written out in full rather than built from HOST or HOST_WEB, so it uses its own scheme and
     * host and does not change when either root constant is edited.
     */
    public static final String DETECT_FETAL_HEART_RATE = "http://203.0.113.10/babychk/audio"; // 胎心音检测
    public static final String GET_UTERINE_CONTRACTION_BY_DATE = HOST + "HealthRecord.GetUterineContraction";
    /**
     * UserAddresss group: Set and Get plus insert and update. The group name is part of the server
     * path and is sent exactly as spelled.
     */
    public static final String SET_USER_ADDRESS = HOST + "UserAddresss.Set";
    public static final String GET_USER_ADDRESS = HOST + "UserAddresss.Get";
    public static final String ADD_ADDRESS = HOST + "UserAddresss.UserAddressinsert";
    public static final String UPDATE_ADDRESS = HOST + "UserAddresss.UserAddressupdate";
    /**
     * Express data spans ExpressInfos (insert here, user lookup in GET_KUAIDI) and UserAddresss
     * (SET_USER_EXPRESS, SET_DOCTOR_EXPRESS, GET_EXPRESS_INFO, CANCEL_DOCTOR_EXPRESS).
     */
    public static final String EDIT_EXPRESS = HOST + "ExpressInfos.ExpressInfoinsert";
    public static final String SET_USER_EXPRESS = HOST + "UserAddresss.UserExpress";
    public static final String DELETE_USER_GMS_VIDEO = HOST + "Video.UserDeleteUploadFile";
    /**
     * Another upload page on the site root, separate from the address in DETECT_JAUNDICE.
     */
    public static final String OPEN_DETECT_JAUNDICE = HOST_WEB + "UploadOpenServer.aspx";
    public static final String SET_ANTENATAL_CARE_COMPLETE = HOST + "AntenatalCare.SetAntenatalCareCompleted";
    public static final String GET_EXPRESS_INFO = HOST + "UserAddresss.GetExpressAllInfo";
    public static final String CANCEL_DOCTOR_EXPRESS = HOST + "UserAddresss.DoctorExpressCancel";
    public static final String GET_KUAIDI = HOST + "ExpressInfos.ExpressInfobyUserInfoIdAndUserType";
    /**
     * Delete and add for uterine contraction records, completing the HealthRecord pairs that start
     * near ADD_FHR_RECORD.
     */
    public static final String DELETE_UTERINE_CONTRACTION_RECORD = HOST + "HealthRecord.DeleteUterineContraction";
    public static final String ADD_NEW_SHIT = HOST + "ShitInfos.ShitInfoinsert";
    public static final String ADD_UTERINE_CONTRACTION_RECORD = HOST + "HealthRecord.AddUterineContraction";
    public static final String GET_BIND_DOCTORS = HOST + "DoctorInfos.GetBindDoctors";
    // GMS 相关
    public static final String GET_GMS_DOCTOR_INFO = HOST + "Video.GetDiagDoctorInfo";
    public static final String SET_DOCTOR_EXPRESS = HOST + "UserAddresss.DoctorExpress";
    /**
     * GetToBeDiagnosedCount here and ToBeDiagnosedCount on the next line are separate Video
     * methods with near-identical names; keep each field bound to its own suffix.
     */
    public static final String GET_DOCTOR_TOBE_AND_CONTINUE_DIAGNOSE_GMS_VIDEO_COUNT = HOST + "Video.GetToBeDiagnosedCount";
    public static final String GET_DOCTOR_TOBE_DIAGNOSE_GMS_VIDEO_COUNT = HOST + "Video.ToBeDiagnosedCount";
    /**
     * The Video paged lists below each select one diagnosis queue. They share one group, so the
     * method name is the only part of the address that differs between them.
     */
    public static final String GET_DOCTOR_NEED_REUPLOAD_GMS_VIDEO_LIST = HOST + "Video.PageDiagNeedReUpload";
    public static final String GET_DOCTOR_RE_RECORD_GMS_VIDEO_LIST = HOST + "Video.PageDoctorDiagnosing";
    public static final String GET_DOCTOR_CONTINUE_DIAGNOSE_GMS_VIDEO_LIST = HOST + "Video.PageDiagContinue";
    public static final String GET_DOCTOR_DIAGNOSED_GMS_VIDEO_LIST = HOST + "Video.PageDiagnosedVideo";
    public static final String GET_DOCTOR_TOBE_DIAGNOSE_GMS_VIDEO_LIST = HOST + "Video.PageToBeDiagnosedVideo";
    public static final String GET_DOCTOR_DIAGNOSED_COMPLETED_GMS_VIDEO_LIST = HOST + "Video.PageDiagCompleted";
    public static final String GET_DOCTOR_NOT_QUALIFIED_GMS_VIDEO_LIST = HOST + "Video.PageDiagNotQualified";
    public static final String GET_DOCTOR_DIAGNOSTICS_DETAIL_LIST = HOST + "Video.PageDiagDetail";
    public static final String DOCTOR_DIAGNOSE_GMS_VIDEO = HOST + "Video.DoctorDiagnose"; // 医生诊断视频
    public static final String GET_USER_DIAGNOSTICS_DETAIL_LIST = HOST + "Video.PageUserDiagDetail";
    /**
     * GetBindUsersStatus and GetBindUserDetail are DoctorInfos reads; GET_BIND_USERS further down
     * calls a third method of that group whose name ends in digits.
     */
    public static final String GET_BIND_USERS_STATUS = HOST + "DoctorInfos.GetBindUsersStatus";
    public static final String GET_BIND_USER_DETAIL = HOST + "DoctorInfos.GetBindUserDetail";
    public static final String GET_MONEY_STATISTICS = HOST + "DoctorInfos.QueryIntegralDe";
    public static final String GET_YEKT_VIDEO_LIST = HOST + "Video.YektPage"; // 接收医看看视频列表
    public static final String GET_USER_RELATION_DOCTOR = HOST + "Users.GetUserRelationDoctorInfoList"; // 查询关联医生列表
    public static final String DOCTOR_BIND_NEW_DOCTOR = HOST + "DoctorInfos.BindDoctor"; // 诊后绑定新医生
    public static final String DOWNLOAD_BISEKA2 = HOST_WEB + "image/colorcard.jpg"; // 下载色卡2
    public static final String SET_VIDEO_COMMEND = HOST + "Video.Recommend"; // 推荐与不推荐接口
    /**
     * Chat group methods: this contacts page, the staging page in GET_BIND_USER_NEWS_LIST and
     * OpenChat in GET_HISTORY_CHAT all go through the same group.
     */
    public static final String GET_BIND_USER_LIST = HOST + "Chat.PageContacts";
    /**
     * FollowUp group: Page here, with GetEvaluations and GetLast a few lines below.
     */
    public static final String GET_JAUNDICE_DIAGNOSTICS_RECORD = HOST + "FollowUp.Page";
    /**
     * The trailing digits belong to the method name and are sent exactly as written; dropping them
     * names a different method.
     */
    public static final String GET_BIND_USERS = HOST + "DoctorInfos.GetBindUsers420"; // 诊后绑定孕妇信息获取
    public static final String GET_GMS_HOSPITAL_INFO = HOST + "Video.GetDiagHospital"; // 根据id获取医院详情
    public static final String GET_GMS_DOCTOR_LIST = HOST + "Video.PageDiagnosticDoctor"; // 绑定此机构的医生分页
    public static final String GET_JAUNDICE_DIAGNOSTICS_DETAIL_LIST = HOST + "FollowUp.GetEvaluations";
    public static final String GET_OFFLINE_USER_LAST_JAUNDICE_RECORD = HOST + "FollowUp.GetLast";
    /**
     * UploadComplete and ReUploadComplete are distinct Video methods, so a first upload and a
     * repeated upload are reported through different addresses.
     */
    public static final String UPDATE_VIDEO_INFO = HOST + "Video.UploadComplete"; // 视频上传完成
    public static final String REUPDATE_VIDEO_INFO = HOST + "Video.ReUploadComplete";
    public static final String GET_BIND_USER_NEWS_LIST = HOST + "Chat.PageDoctorStaging";
    /**
     * Latest-record and paged reads of a user's own Video uploads, the user-side counterparts of
     * the doctor lists above.
     */
    public static final String GET_LAST_GMS_VIDEO_INFO = HOST + "Video.GetLastUserUpload"; // 用户查询诊后录视频评估结果
    public static final String GET_GMS_VIDEO_LIST = HOST + "Video.UserUploadPage"; // 用户查询上传过的诊后录视频信息
    //</editor-fold>
}
