/*
 * 后端替身（代替应用服务端的 API/Nuzad/RestServer）：按表单字段 method 分派，args 是 RequestParams.toString()
 * 的 "k=v&k=v"（未经 URL 编码）或一段 JSON。一个方法族一段：Account、Users、UserInfos、BabyInfos、
 * DoctorInfos、AppSet、UserSet、AntenatalCare、字典（省市、医院、科室、关于、数据字典、黄疸风险）、Feedbacks；
 * 记录类方法族在 RecordMethods。应答 {"ResultType":1,"ResultValue":...}；不认识的方法答
 * {"ResultType":0,"Message":"unknown method"} 并打印出来。
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytetec.nuzad.http.item.CustomService;
import com.sytetec.nuzad.http.item.LoginReturnDateItem;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class RestMethods {

    /** 一个 RestServer 方法：返回整个应答（含 ResultType）。 */
    interface Method {
        JsonObject call(Call c);
    }

    /** 一次方法调用：参数（名字不分大小写）、令牌对应的账号、数据。 */
    static final class Call {
        final Req mReq;
        final Store mStore;
        final Map<String, String> mArgs;
        final Store.Account mMe;

        Call(Req req, Store store, Map<String, String> args) {
            mReq = req;
            mStore = store;
            mArgs = args;
            mMe = req.mAccount;
        }

        /** 第一个非空的参数值，都没有时返回 ""。 */
        String arg(String... names) {
            for (String name : names) {
                String v = mArgs.get(name);
                if (v != null && v.length() > 0 && !v.equals("null")) {
                    return v;
                }
            }
            return "";
        }

        int intArg(String name, int def) {
            try {
                return Integer.parseInt(arg(name).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** 参数里的一段 JSON 对象（如 bodytemperatureinfo={...}），没有或不是对象时返回 null。 */
        JsonObject jsonArg(String name) {
            String v = arg(name);
            if (!v.startsWith("{")) {
                return null;
            }
            return JsonParser.parseString(v).getAsJsonObject();
        }

        /** 参数给的妈妈账号（按所给参数名取 UserInfoId），没给时是登录的本人。 */
        Store.Account mother(String... names) {
            String id = arg(names);
            return id.isEmpty() ? (mMe.mRole == 0 ? mMe : null) : mStore.accountById(id, 0);
        }

        /** 参数给的医生账号，没给时是登录的本人。 */
        Store.Account doctor(String... names) {
            String id = arg(names);
            return id.isEmpty() ? (mMe.mRole == 1 ? mMe : null) : mStore.accountById(id, 1);
        }
    }

    private static final Map<String, Method> METHODS = new HashMap<String, Method>();

    static {
        account();
        users();
        userInfos();
        babyInfos();
        doctorInfos();
        appSet();
        userSet();
        antenatalCare();
        dictionaries();
        feedbacks();
        RecordMethods.register();
        VideoMethods.register();
        FollowUpMethods.register();
        PhotoMethods.register();
        PayMethods.register();
        CardMethods.register();
        ChatMethods.register();
        DoctorMethods.register();
    }

    private RestMethods() {
    }

    static void put(String name, Method m) {
        METHODS.put(name.toLowerCase(Locale.US), m);
    }

    static boolean knows(String name) {
        return METHODS.containsKey(name.toLowerCase(Locale.US));
    }

    /** RestServer 请求：表单字段 method、args（或 JSON 正文里的 method、args）。 */
    static Req.Reply call(Req req, Store store) {
        return call(req, store, req.param("method"), parseArgs(req.mParams.get("args")));
    }

    static Req.Reply call(Req req, Store store, String name, Map<String, String> args) {
        // 方法名偶尔整个写成地址（…/API/App/userinfos.userinfobyid），取最后一段
        String method = name.substring(name.lastIndexOf('/') + 1);
        Method m = METHODS.get(method.toLowerCase(Locale.US));
        if (m == null) {
            System.out.println("[server] unknown method: " + name + " args=" + args);
            return Req.Reply.fail(200, "unknown method");
        }
        return Req.Reply.json(200, m.call(new Call(req, store, args)));
    }

    /**
     * 解析 args：JSON 对象，或 "k=v&k=v"（值未编码，可能含 & 或 =：只在 & 后紧跟 "名字=" 处切开；
     * 以 { 或 [ 开头的值取到配对的括号为止）。
     */
    static Map<String, String> parseArgs(String args) {
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (args == null) {
            return map;
        }
        String s = args.trim();
        if (s.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(s).getAsJsonObject().entrySet()) {
                map.put(e.getKey(), Req.text(e.getValue()));
            }
            return map;
        }
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                map.put(s.substring(i), "");
                break;
            }
            int start = eq + 1;
            int end;
            if (start < s.length() && (s.charAt(start) == '{' || s.charAt(start) == '[')) {
                end = nextSplit(s, closingBracket(s, start) + 1);
            } else {
                end = nextSplit(s, start);
            }
            map.put(s.substring(i, eq), s.substring(start, end));
            i = end + 1;
        }
        return map;
    }

    private static int nextSplit(String s, int from) {
        for (int p = s.indexOf('&', from); p >= 0; p = s.indexOf('&', p + 1)) {
            int q = p + 1;
            while (q < s.length() && (Character.isLetterOrDigit(s.charAt(q)) || s.charAt(q) == '_')) {
                q++;
            }
            if (q > p + 1 && q < s.length() && s.charAt(q) == '=') {
                return p;
            }
        }
        return s.length();
    }

    private static int closingBracket(String s, int open) {
        int depth = 0;
        boolean inString = false;
        for (int p = open; p < s.length(); p++) {
            char ch = s.charAt(p);
            if (inString) {
                if (ch == '\\') {
                    p++;
                } else if (ch == '"') {
                    inString = false;
                }
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '{' || ch == '[') {
                depth++;
            } else if (ch == '}' || ch == ']') {
                depth--;
                if (depth == 0) {
                    return p;
                }
            }
        }
        return s.length() - 1;
    }

    static JsonObject ok(Object value) {
        return Req.Reply.okJson(value);
    }

    static JsonObject fail(String message) {
        return Req.Reply.failJson(message);
    }

    // ---------------------------------------------------------------- 共用

    /** 登录后取本人资料用的 LoginReturnDateItem{BabyInfo, UserInfo, DoctorInfo, UserType}。 */
    static LoginReturnDateItem loginData(Store.Account a) {
        LoginReturnDateItem item = new LoginReturnDateItem();
        item.UserType = a.mRole;
        item.UserInfo = a.mUser;
        item.BabyInfo = a.mBaby;
        item.DoctorInfo = a.mDoctor;
        return item;
    }

    /** 按参数名（不分大小写）改 item 的同名公有字段；idNames 里的参数不改。 */
    static void applyFields(Object item, Map<String, String> args, String... idNames) {
        outer:
        for (Map.Entry<String, String> e : args.entrySet()) {
            for (String id : idNames) {
                if (id.equalsIgnoreCase(e.getKey())) {
                    continue outer;
                }
            }
            for (Field f : item.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !f.getName().equalsIgnoreCase(e.getKey())) {
                    continue;
                }
                try {
                    if (f.getType() == String.class) {
                        f.set(item, e.getValue());
                    } else if (f.getType() == int.class) {
                        f.setInt(item, Integer.parseInt(e.getValue().trim()));
                    }
                } catch (IllegalAccessException | NumberFormatException ex) {
                    // 值对不上字段类型的不改
                }
            }
        }
    }

    /** 怀孕天数：由预产期（yyyy-MM-dd）推算，280 天减去距预产期的天数；没有预产期时返回 -1。 */
    static int pregnancyDays(Store.Account mother, String date) {
        if (mother == null || mother.mUser == null || mother.mUser.DueDate == null
                || mother.mUser.DueDate.length() < 10 || date == null || date.length() < 10) {
            return -1;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            long due = f.parse(mother.mUser.DueDate.substring(0, 10)).getTime();
            long day = f.parse(date.substring(0, 10)).getTime();
            return 280 - (int) Math.round((due - day) / 86400000.0);
        } catch (ParseException e) {
            return -1;
        }
    }

    /** 比较版本号（按点分的数字逐段比，非数字字符略去）：a 新于 b 时为正。 */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? digits(x[i]) : 0;
            long q = i < y.length ? digits(y[i]) : 0;
            if (p != q) {
                return p > q ? 1 : -1;
            }
        }
        return 0;
    }

    private static long digits(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Long.parseLong(d.length() > 12 ? d.substring(0, 12) : d);
    }

    private static JsonObject findIn(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray filter(JsonArray array, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                out.add(e);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- Account

    private static void account() {
        // 开通 / 取 IM 账号：UserId、Type（0/1）、Create（1 = 没有就开通）
        put("Account.GetIM", new Method() {
            @Override
            public JsonObject call(Call c) {
                int type = c.intArg("Type", c.mMe.mRole);
                String id = c.arg("UserId");
                Store.Account a = id.isEmpty() ? c.mMe : c.mStore.accountById(id, type);
                if (a == null) {
                    return fail("用户不存在");
                }
                if (a.mIm == null && !"1".equals(c.arg("Create"))) {
                    return fail("IM账号不存在");
                }
                return ok(c.mStore.openIm(a));
            }
        });
        // 注销：作废这次登录的令牌
        put("Account.Logout", new Method() {
            @Override
            public JsonObject call(Call c) {
                c.mStore.revokeSession(c.mReq.mBearer);
                return ok("");
            }
        });
        // 登录后取本人资料（可给 mobile 取别的账号）
        put("Account.getAccount", new Method() {
            @Override
            public JsonObject call(Call c) {
                String mobile = c.arg("mobile");
                Store.Account a = mobile.isEmpty() ? c.mMe : c.mStore.accountByMobile(mobile);
                return a == null ? fail("用户不存在") : ok(loginData(a));
            }
        });
    }

    // ---------------------------------------------------------------- Users

    private static void users() {
        // 妈妈的关联列表：客服（UserType "1"）与绑定的医生（UserType "0"）
        put("Users.GetUserRelationDoctorInfoList", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("UserInfoId");
                if (m == null) {
                    return fail("用户不存在");
                }
                List<RelationDoctorGroup> list = new ArrayList<RelationDoctorGroup>();
                Store.Account kf = c.mStore.kf();
                list.add(relation(m, kf, "0", "1"));
                for (Store.Binding b : c.mStore.bindingsOfUser(m.mId)) {
                    Store.Account d = c.mStore.accountById(b.mDoctorId, 1);
                    if (d != null) {
                        list.add(relation(m, d, b.mId, "0"));
                    }
                }
                return ok(list);
            }
        });
        // 扫码绑定医生：UserInfoId、DoctorInfoId、BabyInfoId
        put("Users.UserRelationDoctorForSweep", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("UserInfoId");
                Store.Account d = c.mStore.accountById(c.arg("DoctorInfoId"), 1);
                if (m == null || d == null) {
                    return fail("用户或医生不存在");
                }
                String baby = c.arg("BabyInfoId");
                return ok(c.mStore.bind(m.mId, d.mId, baby.isEmpty() ? m.mBaby.BabyInfoId : baby).mId);
            }
        });
    }

    static RelationDoctorGroup relation(Store.Account m, Store.Account d, String groupId, String userType) {
        RelationDoctorGroup g = new RelationDoctorGroup();
        g.UDGroupId = groupId;
        g.UserInfoId = m.mId;
        g.DoctorId = d.mId;
        g.BabyInfoId = m.mBaby.BabyInfoId;
        g.UserType = userType;
        g.DoctorClientNumber = d.mClientNumber;
        g.ClientNumber = m.mClientNumber;
        g.UserMobile = m.mMobile;
        g.DoctorMobile = d.mMobile;
        g.DoctorName = d.mDoctor.DoctorName;
        g.HospitalDictionaryId = d.mDoctor.HospitalId;
        JsonObject h = findIn(Store.dataArray("hospitals.json"), "HospitalDictionaryId", d.mDoctor.HospitalId);
        g.HospitalName = h == null ? d.mDoctor.CustomHospitalName : h.get("HospitalName").getAsString();
        g.CustomHospitalName = d.mDoctor.CustomHospitalName;
        g.DepartmentDictionaryId = d.mDoctor.DepartmentId;
        JsonObject dep = findIn(Store.dataArray("departments.json"), "DepartmentDictionaryId", d.mDoctor.DepartmentId);
        g.DepartmentName = dep == null ? "" : dep.get("DepartmentName").getAsString();
        return g;
    }

    // ---------------------------------------------------------------- UserInfos

    private static void userInfos() {
        put("userinfos.userinfoByMobile", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mStore.accountByMobile(c.arg("mobile"));
                return a == null || a.mRole != 0 ? fail("用户不存在") : ok(a.mUser);
            }
        });
        put("userinfos.userinfobyid", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mStore.accountById(c.arg("userInfoId", "id"), 0);
                return a == null ? fail("用户不存在") : ok(a.mUser);
            }
        });
        // 改名字（userId、name）或记下比色卡编码（userId、code）
        put("UserInfos.Update", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mother("userId");
                if (a == null) {
                    return fail("用户不存在");
                }
                synchronized (c.mStore) {
                    if (c.mArgs.containsKey("name")) {
                        a.mUser.Name = c.arg("name");
                    }
                    if (c.mArgs.containsKey("code")) {
                        a.mCardCode = c.arg("code");
                    }
                }
                return ok(a.mUser);
            }
        });
        // 预产期：userid、duedate（yyyy-MM-dd）
        put("UserInfos.UpdateDueDate", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mother("userid");
                if (a == null) {
                    return fail("用户不存在");
                }
                synchronized (c.mStore) {
                    a.mUser.DueDate = c.arg("duedate");
                }
                return ok(a.mUser);
            }
        });
        // 怀孕状态：userid、status（2 孕期，3 宝宝已出生）
        put("UserInfos.UpdatePregnancyStatus", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mother("userid");
                int status = c.intArg("status", -1);
                if (a == null || status < 0) {
                    return fail("参数错误");
                }
                synchronized (c.mStore) {
                    a.mUser.PregnancyStatus = status;
                }
                return ok(a.mUser);
            }
        });
    }

    // ---------------------------------------------------------------- BabyInfos

    private static void babyInfos() {
        put("BabyInfos.babyInfobyUserInfoId", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mother("userInfoId");
                return a == null ? fail("用户不存在") : ok(a.mBaby);
            }
        });
        // 改宝宝资料：BabyId 加要改的字段（NiceName、Birthday、BornHospitalId、AreaId……）
        put("BabyInfos.Update", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mStore.accountByBabyId(c.arg("BabyId", "BabyInfoId"));
                if (a == null) {
                    return fail("宝宝不存在");
                }
                synchronized (c.mStore) {
                    applyFields(a.mBaby, c.mArgs, "BabyId", "BabyInfoId");
                }
                return ok(a.mBaby);
            }
        });
    }

    // ---------------------------------------------------------------- DoctorInfos

    private static void doctorInfos() {
        // 医生端的客服账号
        put("DoctorInfos.GetKf", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account kf = c.mStore.kf();
                CustomService s = new CustomService();
                s.ClientNumber = kf.mClientNumber;
                s.Mobile = kf.mMobile;
                s.DoctorId = kf.mId;
                return ok(s);
            }
        });
        // 认证状态，放在 ResultData 里：{"status":0-4,"content":拒绝原因}
        put("DoctorInfos.GetDoctorAuthenticationStatus", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.doctor("DoctorInfoId");
                if (d == null) {
                    return fail("医生不存在");
                }
                JsonObject data = new JsonObject();
                synchronized (c.mStore) {
                    data.addProperty("status", d.mAuthStatus);
                    data.addProperty("content", d.mAuthContent);
                }
                JsonObject o = new JsonObject();
                o.addProperty("ResultType", 1);
                o.add("ResultData", data);
                return o;
            }
        });
        put("DoctorInfos.DoctorByMobile", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mStore.accountByMobile(c.arg("mobile"));
                return a == null || a.mRole != 1 ? fail("医生不存在") : ok(a.mDoctor);
            }
        });
        put("DoctorInfos.DoctorInfobyid", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.doctor("DoctorInfoid");
                return d == null ? fail("医生不存在") : ok(d.mDoctor);
            }
        });
        // 改医生资料：DoctorId 加要改的字段（DoctorName、HospitalId、DepartmentId、AreaId……）
        put("DoctorInfos.Update", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.doctor("DoctorId", "DoctorInfoId");
                if (d == null) {
                    return fail("医生不存在");
                }
                synchronized (c.mStore) {
                    applyFields(d.mDoctor, c.mArgs, "DoctorId", "DoctorInfoId");
                }
                return ok(d.mDoctor);
            }
        });
    }

    // ---------------------------------------------------------------- AppSet

    private static void appSet() {
        put("AppSet.GetSet", new Method() {
            @Override
            public JsonObject call(Call c) {
                return ok(Store.appSet().get("AppSet"));
            }
        });
        // 广告图（base64）：code
        put("AppSet.GetAdListForBase64", new Method() {
            @Override
            public JsonObject call(Call c) {
                return ok(Store.appSet().get("Ads"));
            }
        });
        // 记下版本与设备，比对最新版本：userid、usertype、ostype、appversion、DeviceId、OpenAppCode
        put("AppSet.UpdateAppVersion", new Method() {
            @Override
            public JsonObject call(Call c) {
                String version = c.arg("appversion");
                synchronized (c.mStore) {
                    c.mMe.mAppVersion = version;
                    if (!c.arg("DeviceId").isEmpty()) {
                        c.mMe.mDeviceId = c.arg("DeviceId");
                    }
                }
                JsonObject v = Store.appSet().getAsJsonObject("Version");
                JsonObject r = new JsonObject();
                r.addProperty("IsUpgrade", compareVersions(v.get("Latest").getAsString(), version) > 0);
                r.addProperty("IsForceUpgrade", compareVersions(v.get("MinSupported").getAsString(), version) > 0);
                r.addProperty("Url", v.get("Url").getAsString());
                r.addProperty("UpgradeTips", v.get("UpgradeTips").getAsString());
                return ok(r);
            }
        });
    }

    // ---------------------------------------------------------------- UserSet

    private static void userSet() {
        // 妈妈的设置；UserSource 随宝宝出生医院（医院数据里标了 online / offline 的）而定
        put("UserSet.GetUserSet", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mStore.accountById(c.arg("userid"), c.intArg("usertype", -1));
                if (a == null) {
                    a = c.mMe;
                }
                JsonObject set;
                synchronized (c.mStore) {
                    set = a.mUserSet.deepCopy();
                    if (a.mBaby != null) {
                        JsonObject h = findIn(Store.dataArray("hospitals.json"), "HospitalDictionaryId", a.mBaby.BornHospitalId);
                        if (h != null && h.has("UserSource") && !h.get("UserSource").getAsString().isEmpty()) {
                            set.addProperty("UserSource", h.get("UserSource").getAsString());
                        }
                    }
                }
                return ok(set);
            }
        });
        // 广告点击计数：adimageid
        put("UserSet.CountAd", new Method() {
            @Override
            public JsonObject call(Call c) {
                return ok(c.mStore.countAd(c.arg("adimageid")));
            }
        });
    }

    // ---------------------------------------------------------------- AntenatalCare

    private static void antenatalCare() {
        // 产检提醒：按预产期算孕周，找本周起第一个未完成的产检周，本周或下周到期时提醒
        put("AntenatalCare.GetRemind", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userid");
                if (m == null) {
                    return fail("用户不存在");
                }
                int days = pregnancyDays(m, Store.now("yyyy-MM-dd"));
                JsonObject r = new JsonObject();
                r.addProperty("IsRemind", 0);
                r.addProperty("RemindContent", "");
                r.addProperty("AntenatalCareWeek", 0);
                if (days < 0) {
                    return ok(r);
                }
                int week = days / 7;
                for (JsonElement e : Store.appSet().getAsJsonArray("AntenatalCare")) {
                    int w = e.getAsJsonObject().get("Week").getAsInt();
                    boolean done;
                    synchronized (c.mStore) {
                        done = m.mAntenatalDone.contains(w);
                    }
                    if (w < week || done) {
                        continue;
                    }
                    r.addProperty("IsRemind", w - week <= 1 ? 1 : 0);
                    r.addProperty("RemindContent", e.getAsJsonObject().get("Content").getAsString());
                    r.addProperty("AntenatalCareWeek", w);
                    break;
                }
                return ok(r);
            }
        });
        // 标记某产检周已完成：userid、week
        put("AntenatalCare.SetAntenatalCareCompleted", new Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userid");
                int week = c.intArg("week", -1);
                if (m == null || week < 0) {
                    return fail("参数错误");
                }
                synchronized (c.mStore) {
                    m.mAntenatalDone.add(week);
                }
                return ok("");
            }
        });
    }

    // ---------------------------------------------------------------- 字典

    private static void dictionaries() {
        put("Provinces.ProvinceListForHospital", new Method() {
            @Override
            public JsonObject call(Call c) {
                return ok(Store.dataArray("provinces.json"));
            }
        });
        put("Provinces.Provincebyid", new Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject p = findIn(Store.dataArray("provinces.json"), "ProvinceID", c.arg("ProvinceId", "id"));
                return p == null ? fail("省份不存在") : ok(p);
            }
        });
        put("Citys.CityListForHospital", new Method() {
            @Override
            public JsonObject call(Call c) {
                return ok(filter(Store.dataArray("cities.json"), "ProvinceID", c.arg("ProvinceId")));
            }
        });
        put("Citys.Citybyid", new Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject p = findIn(Store.dataArray("cities.json"), "CityID", c.arg("CityId", "id"));
                return p == null ? fail("城市不存在") : ok(p);
            }
        });
        put("HospitalDictionarys.HospitalListbyCityId", new Method() {
            @Override
            public JsonObject call(Call c) {
                return ok(filter(Store.dataArray("hospitals.json"), "CityId", c.arg("CityId")));
            }
        });
        put("HospitalDictionarys.HospitalDictionarybyid", new Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject h = findIn(Store.dataArray("hospitals.json"), "HospitalDictionaryId",
                        c.arg("HospitalDictionaryid", "id"));
                return h == null ? fail("医院不存在") : ok(h);
            }
        });
        put("DepartmentDictionarys.DepartmentDictionaryList", new Method() {
            @Override
            public JsonObject call(Call c) {
                return ok(Store.dataArray("departments.json"));
            }
        });
        // 关于：可带 type（如 yunqi）取另一份
        put("AboutMes.AboutMeFirst", new Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject about = Store.about();
                String type = c.arg("type");
                JsonObject byType = about.getAsJsonObject("AboutMeByType");
                if (!type.isEmpty() && byType.has(type)) {
                    return ok(byType.get(type));
                }
                return ok(about.get("AboutMe"));
            }
        });
        // 数据字典：Name → {DataDictionaryId, Name, Content}
        put("DataDictionarys.DataDictionarybyName", new Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject d = findIn(Store.about().getAsJsonArray("Dictionary"), "Name", c.arg("Name"));
                return d == null ? fail("没有该条目") : ok(d);
            }
        });
        // 黄疸风险分界（mg/dL，按出生小时数的 40/75/95 百分位曲线取整）：TimeOfBirth（小时）取不超过它的最近一行
        put("JaundiceRisks.JaundiceRiskbyTimeOfBirth", new Method() {
            @Override
            public JsonObject call(Call c) {
                return ok(riskRow(c.intArg("TimeOfBirth", 0)));
            }
        });
    }

    /** 黄疸风险表里出生小时数不超过 hours 的最后一行（不足第一行时取第一行）。 */
    static JsonObject riskRow(int hours) {
        JsonArray rows = Store.dataArray("jaundicerisk.json");
        JsonObject row = rows.get(0).getAsJsonObject();
        for (JsonElement e : rows) {
            if (e.getAsJsonObject().get("TimeOfBirth").getAsInt() <= hours) {
                row = e.getAsJsonObject();
            }
        }
        return row;
    }

    // ---------------------------------------------------------------- Feedbacks

    private static void feedbacks() {
        // 意见反馈：Feedback = FeedbackItem 的 JSON
        put("Feedbacks.FeedbackInsert", new Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject f = c.jsonArg("Feedback");
                if (f == null) {
                    return fail("参数错误");
                }
                f.addProperty("FeedbackId", Integer.parseInt(c.mStore.nextId()));
                f.addProperty("CreateTime", Store.now("yyyy-MM-dd HH:mm:ss"));
                c.mStore.insert("Feedbacks", c.mMe.mId, f, "CreateTime");
                return ok("");
            }
        });
    }
}
