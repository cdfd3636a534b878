/*
 * 后端替身（代替应用的服务端数据库）的内存数据：账号（妈妈 0 / 医生 1）、令牌、短信验证码、IM 账号、
 * 医患绑定、按方法族分表的记录、应用日志；字典数据（省市、医院、科室、应用设置、关于、黄疸风险表）
 * 读自 server/data/*.json（类路径、系统属性 server.dataDir 指的目录，或 stubs/server/data/）。
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
import com.sytetec.nuzad.http.item.IMInfoItem;
import com.sytetec.nuzad.http.item.TokenItem;
import com.sytetec.nuzad.http.item.UserInfoItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Store {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** IM 号前缀，与 HttpsPostConstants.IM_PREFIX_USER / IM_PREFIX_DOCTOR 相同。 */
    static final String IM_PREFIX_USER = "11000";
    static final String IM_PREFIX_DOCTOR = "12000";

    private static final long SMS_CODE_SECONDS = 10 * 60;
    private static final long VERIFIED_SECONDS = 30 * 60;
    private static final long NONCE_SECONDS = 10 * 60;

    /** 一个账号：妈妈（role 0，带 UserInfo 与 BabyInfo）或医生（role 1，带 DoctorInfo）。 */
    public static final class Account {
        public final String mId;
        public final int mRole;
        public final String mMobile;
        String mPassword;
        public UserInfoItem mUser;
        public BabyInfoItem mBaby;
        public DoctorInfoItem mDoctor;
        /** IM 号在建账号时就定下，Account.GetIM 带 Create=1 时才开通（mIm 不为 null）。 */
        public final String mClientNumber;
        public IMInfoItem mIm;
        public String mAppVersion = "";
        public String mDeviceId = "";
        /** 医生认证状态：0 未认证，1 审核中，2 已通过，3 被拒，4 需重新认证。 */
        public int mAuthStatus;
        public String mAuthContent = "";
        /** 妈妈提交的比色卡编码（UserInfos.Update 的 code）。 */
        public String mCardCode = "";
        /** UserSet.GetUserSet 的各项设置。 */
        public JsonObject mUserSet;
        final Set<Integer> mAntenatalDone = new HashSet<Integer>();
        final boolean mIsKf;

        Account(String id, int role, String mobile, String password, boolean isKf) {
            mId = id;
            mRole = role;
            mMobile = mobile;
            mPassword = password;
            mIsKf = isKf;
            mClientNumber = (role == 0 ? IM_PREFIX_USER : IM_PREFIX_DOCTOR) + id;
        }

        public String name() {
            return mRole == 0 ? mUser.Name : mDoctor.DoctorName;
        }
    }

    /** 一次登录得到的令牌；刷新时换新的访问令牌，刷新令牌不变。 */
    static final class Token {
        String mTokenId;
        String mAccess;
        String mRefresh;
        long mAccessExpires;
        long mRefreshExpires;
        Account mAccount;

        TokenItem item() {
            TokenItem t = new TokenItem();
            t.tokenId = mTokenId;
            t.accessToken = mAccess;
            t.refreshToken = mRefresh;
            t.accessExpires = mAccessExpires;
            t.refreshExpires = mRefreshExpires;
            return t;
        }
    }

    /** 妈妈与医生的一条绑定（UserDoctorGroups）。 */
    static final class Binding {
        String mId;
        String mUserId;
        String mDoctorId;
        String mBabyId;
        String mCreateTime;
        boolean mStar;
    }

    private static final class Expiring {
        final String mValue;
        final long mExpires;

        Expiring(String value, long expires) {
            mValue = value;
            mExpires = expires;
        }
    }

    private static final Map<String, JsonElement> sDataCache = new HashMap<String, JsonElement>();

    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId;
    private final Map<String, Account> mAccountsById = new LinkedHashMap<String, Account>();
    private final Map<String, Account> mAccountsByMobile = new HashMap<String, Account>();
    private final Map<String, Token> mAccessTokens = new HashMap<String, Token>();
    private final Map<String, Token> mRefreshTokens = new HashMap<String, Token>();
    private final Map<String, Long> mNonces = new HashMap<String, Long>();
    private final Map<String, Expiring> mSmsCodes = new HashMap<String, Expiring>();
    private final Map<String, Long> mVerifiedMobiles = new HashMap<String, Long>();
    private final List<Binding> mBindings = new ArrayList<Binding>();
    private final Map<String, List<JsonObject>> mRecords = new HashMap<String, List<JsonObject>>();
    private final List<Map<String, String>> mAppLogs = new ArrayList<Map<String, String>>();
    private final Map<String, Integer> mAdClicks = new HashMap<String, Integer>();
    private final Map<String, Req.Part> mFiles = new HashMap<String, Req.Part>();
    private Account mKf;

    Store() {
        clear();
    }

    /** 清空全部数据，只留客服账号。 */
    synchronized void clear() {
        mNextId = 1001;
        mAccountsById.clear();
        mAccountsByMobile.clear();
        mAccessTokens.clear();
        mRefreshTokens.clear();
        mNonces.clear();
        mSmsCodes.clear();
        mVerifiedMobiles.clear();
        mBindings.clear();
        mRecords.clear();
        mAppLogs.clear();
        mAdClicks.clear();
        mFiles.clear();
        JsonObject kf = appSet().getAsJsonObject("Kf");
        mKf = newAccount(1, kf.get("Mobile").getAsString(), kf.get("Password").getAsString(),
                kf.get("Name").getAsString(), true);
        mKf.mAuthStatus = 2;
        openIm(mKf);
    }

    // ---------------------------------------------------------------- 时间与编号

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(System.currentTimeMillis()));
    }

    synchronized String nextId() {
        return String.valueOf(mNextId++);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static long seconds(String property, long def) {
        String v = System.getProperty(property);
        return v == null || v.trim().isEmpty() ? def : Long.parseLong(v.trim());
    }

    // ---------------------------------------------------------------- 账号

    /** 建账号；手机号已被任一角色占用时返回 null。 */
    public synchronized Account register(int role, String mobile, String password, String name) {
        if (mAccountsByMobile.containsKey(mobile)) {
            return null;
        }
        return newAccount(role, mobile, password, name, false);
    }

    private Account newAccount(int role, String mobile, String password, String name, boolean isKf) {
        Account a = new Account(nextId(), role, mobile, password, isKf);
        if (role == 0) {
            UserInfoItem u = new UserInfoItem();
            u.UserInfoId = a.mId;
            u.Name = name;
            u.MobilePhone = mobile;
            u.DueDate = "";
            u.IsRequired = "1";
            u.PregnancyStatus = 0;
            a.mUser = u;
            BabyInfoItem b = new BabyInfoItem();
            b.BabyInfoId = nextId();
            b.NiceName = "";
            b.Birthday = "";
            b.BornHospitalId = "";
            b.SexId = "";
            b.AreaId = "";
            b.BornWeight = "";
            b.GestationalAge = "";
            b.PhotoTherapy = "";
            b.Feeding = "";
            b.LossWeight = "";
            b.EarlyDischarge = "";
            b.Hematoma = "";
            b.CustomHospitalName = "";
            a.mBaby = b;
        } else {
            DoctorInfoItem d = new DoctorInfoItem();
            d.DoctorInfoId = a.mId;
            d.DoctorName = name;
            d.MobilePhone = mobile;
            d.CertificateNumber = "";
            d.DepartmentId = "";
            d.HospitalId = "";
            d.AreaId = "";
            d.CustomHospitalName = "";
            d.IsDiagnosticDoctor = 0;
            d.StudyStatus = "0";
            d.IsRequired = "1";
            a.mDoctor = d;
        }
        a.mUserSet = appSet().getAsJsonObject("UserSet").deepCopy();
        mAccountsById.put(a.mId, a);
        mAccountsByMobile.put(mobile, a);
        return a;
    }

    public synchronized Account accountByMobile(String mobile) {
        return mAccountsByMobile.get(mobile);
    }

    /** 按 UserInfoId / DoctorInfoId 找账号；role 为 -1 时不论角色。 */
    synchronized Account accountById(String id, int role) {
        Account a = mAccountsById.get(id);
        return a != null && (role < 0 || a.mRole == role) ? a : null;
    }

    synchronized Account accountByBabyId(String babyId) {
        for (Account a : mAccountsById.values()) {
            if (a.mBaby != null && a.mBaby.BabyInfoId.equals(babyId)) {
                return a;
            }
        }
        return null;
    }

    synchronized Account accountByClientNumber(String clientNumber) {
        for (Account a : mAccountsById.values()) {
            if (a.mClientNumber.equals(clientNumber)) {
                return a;
            }
        }
        return null;
    }

    synchronized boolean setPassword(String mobile, String password) {
        Account a = mAccountsByMobile.get(mobile);
        if (a == null) {
            return false;
        }
        a.mPassword = password;
        return true;
    }

    synchronized boolean checkPassword(Account a, String password) {
        return a.mPassword.equals(password);
    }

    Account kf() {
        return mKf;
    }

    /** 开通账号的 IM（Account.GetIM 带 Create=1）。 */
    synchronized IMInfoItem openIm(Account a) {
        if (a.mIm == null) {
            IMInfoItem im = new IMInfoItem();
            im.ClientNumber = a.mClientNumber;
            im.IMPassWord = randomHex(6);
            im.IsRegistered = "1";
            a.mIm = im;
        }
        return a.mIm;
    }

    // ---------------------------------------------------------------- 令牌

    synchronized TokenItem issueToken(Account a) {
        long now = nowSeconds();
        Token t = new Token();
        t.mTokenId = randomHex(8);
        t.mAccess = randomHex(24);
        t.mRefresh = randomHex(24);
        t.mAccessExpires = now + seconds("server.accessTokenSeconds", 2 * 60 * 60);
        t.mRefreshExpires = now + seconds("server.refreshTokenSeconds", 30L * 24 * 60 * 60);
        t.mAccount = a;
        mAccessTokens.put(t.mAccess, t);
        mRefreshTokens.put(t.mRefresh, t);
        return t.item();
    }

    /** 用刷新令牌换新的访问令牌；刷新令牌不认识或已过期时返回 null。 */
    synchronized TokenItem refreshToken(String refresh) {
        Token old = mRefreshTokens.get(refresh);
        long now = nowSeconds();
        if (old == null || now >= old.mRefreshExpires) {
            return null;
        }
        Token t = new Token();
        t.mTokenId = old.mTokenId;
        t.mAccess = randomHex(24);
        t.mRefresh = old.mRefresh;
        t.mAccessExpires = Math.min(now + seconds("server.accessTokenSeconds", 2 * 60 * 60), old.mRefreshExpires);
        t.mRefreshExpires = old.mRefreshExpires;
        t.mAccount = old.mAccount;
        mAccessTokens.put(t.mAccess, t);
        mRefreshTokens.put(t.mRefresh, t);
        return t.item();
    }

    /** 访问令牌对应的账号；令牌不是本服务发的或已过期时返回 null。 */
    synchronized Account checkAccess(String access) {
        if (access == null) {
            return null;
        }
        Token t = mAccessTokens.get(access);
        if (t == null || nowSeconds() >= t.mAccessExpires) {
            return null;
        }
        return t.mAccount;
    }

    /** 注销：作废这次登录的全部访问令牌和刷新令牌。 */
    synchronized void revokeSession(String access) {
        Token t = mAccessTokens.get(access);
        if (t == null) {
            return;
        }
        for (Iterator<Token> it = mAccessTokens.values().iterator(); it.hasNext(); ) {
            if (it.next().mTokenId.equals(t.mTokenId)) {
                it.remove();
            }
        }
        mRefreshTokens.remove(t.mRefresh);
    }

    // ---------------------------------------------------------------- 短信验证码

    synchronized String issueNonce() {
        String n = randomHex(8);
        mNonces.put(n, nowSeconds() + NONCE_SECONDS);
        return n;
    }

    /** 用掉一个 Nonce；不是本服务发的或已过期时返回 false。 */
    synchronized boolean useNonce(String nonce) {
        Long expires = mNonces.remove(nonce);
        return expires != null && nowSeconds() < expires;
    }

    /** 给手机号发验证码：不真的发短信，打印到标准输出，并留作 /test/smscode 可读。 */
    synchronized String sendSmsCode(String mobile) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mSmsCodes.put(mobile, new Expiring(code, nowSeconds() + SMS_CODE_SECONDS));
        System.out.println("[server] 短信验证码 mobile=" + mobile + " code=" + code);
        return code;
    }

    /** 手机号最近一个仍有效的验证码，没有时返回 null。 */
    public synchronized String lastSmsCode(String mobile) {
        Expiring e = mSmsCodes.get(mobile);
        return e != null && nowSeconds() < e.mExpires ? e.mValue : null;
    }

    /** 核对验证码：对上则用掉它，并记下该手机号已验证（供随后的注册、重置密码用）。 */
    synchronized boolean verifySmsCode(String mobile, String code) {
        String live = lastSmsCode(mobile);
        if (live == null || !live.equals(code)) {
            return false;
        }
        mSmsCodes.remove(mobile);
        mVerifiedMobiles.put(mobile, nowSeconds() + VERIFIED_SECONDS);
        return true;
    }

    /** 注册、重置密码前的验证：带了验证码就核对它，没带就要求该手机号刚验证过；通过后用掉。 */
    synchronized boolean useVerification(String mobile, String code) {
        if (code != null && !code.isEmpty() && !verifySmsCode(mobile, code)) {
            return false;
        }
        Long expires = mVerifiedMobiles.remove(mobile);
        return expires != null && nowSeconds() < expires;
    }

    // ---------------------------------------------------------------- 绑定

    synchronized Binding bind(String userId, String doctorId, String babyId) {
        for (Binding b : mBindings) {
            if (b.mUserId.equals(userId) && b.mDoctorId.equals(doctorId)) {
                return b;
            }
        }
        Binding b = new Binding();
        b.mId = nextId();
        b.mUserId = userId;
        b.mDoctorId = doctorId;
        b.mBabyId = babyId;
        b.mCreateTime = now("yyyy-MM-dd HH:mm:ss");
        mBindings.add(b);
        return b;
    }

    /** 妈妈扫医生二维码绑定的结果（按两人的手机号），供测试直接建立绑定。 */
    public synchronized void bindMobiles(String motherMobile, String doctorMobile) {
        Account m = mAccountsByMobile.get(motherMobile);
        bind(m.mId, mAccountsByMobile.get(doctorMobile).mId, m.mBaby.BabyInfoId);
    }

    synchronized void unbind(Binding b) {
        mBindings.remove(b);
    }

    synchronized List<Binding> bindingsOfUser(String userId) {
        List<Binding> list = new ArrayList<Binding>();
        for (Binding b : mBindings) {
            if (b.mUserId.equals(userId)) {
                list.add(b);
            }
        }
        return list;
    }

    synchronized List<Binding> bindingsOfDoctor(String doctorId) {
        List<Binding> list = new ArrayList<Binding>();
        for (Binding b : mBindings) {
            if (b.mDoctorId.equals(doctorId)) {
                list.add(b);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- 记录表

    /** 一张记录表（方法族 + 所属 id），新的在前。返回的是表本身，调用方在同一把锁内改它。 */
    synchronized List<JsonObject> table(String family, String owner) {
        String key = family + ":" + owner;
        List<JsonObject> list = mRecords.get(key);
        if (list == null) {
            list = new ArrayList<JsonObject>();
            mRecords.put(key, list);
        }
        return list;
    }

    /** 存一条记录，按 sortKey 字段（"yyyy-MM-dd HH:mm:ss" 一类可按字典序比较的文本）排进去，新的在前。 */
    synchronized JsonObject insert(String family, String owner, JsonObject record, String sortKey) {
        List<JsonObject> list = table(family, owner);
        String key = sortText(record, sortKey);
        int i = 0;
        while (i < list.size() && sortText(list.get(i), sortKey).compareTo(key) > 0) {
            i++;
        }
        list.add(i, record);
        return record;
    }

    private static String sortText(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** 在一个方法族的所有表里按 id 删一条；删到返回 true。 */
    synchronized boolean delete(String family, String idField, String id) {
        for (Map.Entry<String, List<JsonObject>> e : mRecords.entrySet()) {
            if (!e.getKey().startsWith(family + ":")) {
                continue;
            }
            for (Iterator<JsonObject> it = e.getValue().iterator(); it.hasNext(); ) {
                JsonElement v = it.next().get(idField);
                if (v != null && !v.isJsonNull() && v.getAsString().equals(id)) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /** 一个方法族里某所属 id 的记录（拷贝），新的在前。 */
    public synchronized List<JsonObject> records(String family, String owner) {
        return new ArrayList<JsonObject>(table(family, owner));
    }

    // ---------------------------------------------------------------- 日志与广告

    synchronized void addAppLog(Map<String, String> log) {
        mAppLogs.add(log);
    }

    /** 收到的应用日志（api/sys/applog），按到达次序。 */
    public synchronized List<Map<String, String>> appLogs() {
        return new ArrayList<Map<String, String>>(mAppLogs);
    }

    synchronized int countAd(String adImageId) {
        Integer n = mAdClicks.get(adImageId);
        n = n == null ? 1 : n + 1;
        mAdClicks.put(adImageId, n);
        return n;
    }

    // ---------------------------------------------------------------- 上传的文件

    /** 存一个上传的文件，之后按 path（如 /IM/Images/<手机号>/<文件名>）取。 */
    synchronized void putFile(String path, Req.Part file) {
        mFiles.put(path, file);
    }

    synchronized Req.Part file(String path) {
        return mFiles.get(path);
    }

    // ---------------------------------------------------------------- 字典数据

    static JsonObject appSet() {
        return data("appset.json").getAsJsonObject();
    }

    static JsonObject about() {
        return data("about.json").getAsJsonObject();
    }

    static JsonArray dataArray(String name) {
        return data(name).getAsJsonArray();
    }

    /** 读 data/ 下的 JSON 文件（只读，读一次）：先看 server.dataDir，再看类路径 server/data/，再看 stubs/server/data/。 */
    static JsonElement data(String name) {
        synchronized (sDataCache) {
            JsonElement e = sDataCache.get(name);
            if (e == null) {
                e = load(name);
                sDataCache.put(name, e);
            }
            return e;
        }
    }

    private static JsonElement load(String name) {
        try {
            InputStream in = null;
            String dir = System.getProperty("server.dataDir");
            if (dir != null && new File(dir, name).isFile()) {
                in = new FileInputStream(new File(dir, name));
            }
            if (in == null) {
                in = Store.class.getResourceAsStream("/server/data/" + name);
            }
            if (in == null && new File("stubs/server/data", name).isFile()) {
                in = new FileInputStream(new File("stubs/server/data", name));
            }
            if (in == null) {
                throw new IllegalStateException("server data file not found: " + name
                        + " (class path server/data/, -Dserver.dataDir, or stubs/server/data/)");
            }
            Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
            try {
                return JsonParser.parseReader(r);
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read server data file " + name, e);
        }
    }
}
