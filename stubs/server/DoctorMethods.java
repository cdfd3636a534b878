/*
 * 后端替身（代替应用服务端的医生端）：医生绑定的妈妈（宝宝）与医生、按表单筛选、星标、解绑、
 * 医生互相绑定（DoctorInfos.BindDoctor）、医生拍的便便照片记录（ShitPhotoRecords：列表、
 * 判定不符、删除）、医生统计（QueryDoctorInfoStat）、宝宝的新黄疸记录数
 * （UserDorctorBloodGroups）、专家医院（Video.PageDiagHosp）与诊断付款单。
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytetec.nuzad.http.item.BindBabyGroup;
import com.sytetec.nuzad.http.item.BindDoctorGroup;
import com.sytetec.nuzad.http.item.DoctorRelativeInfoItem;
import com.sytetec.nuzad.http.item.PaymentInfoItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class DoctorMethods {

    /** 医生拍的便便照片记录，按医生 id 分表，新的在前。 */
    static final String SHIT_PHOTOS = "ShitPhotoRecords";
    /** 医生互相绑定，按医生 id 分表：{DoctorInfoId 对方, Direction active/passive, BindTime}。 */
    private static final String DOCTOR_BINDINGS = "DoctorBindings";
    /** 看过的另一方黄疸记录数，按 "看的人的角色:医生id:宝宝id" 分表。 */
    private static final String SEEN_JAUNDICE = "SeenJaundice";

    /** 妈妈的 GMs 诊断订单，按妈妈 id 分表，新的在前。 */
    static final String DIAGNOSTIC_ORDERS = "DiagnosticOrders";

    private DoctorMethods() {
    }

    /**
     * 存一条医生拍的便便照片记录（便便检测上传 shitupfile 的结果）：颜色、分值、结果（正常/注意/不正常）；
     * 返回记录 id。
     */
    public static String addShitPhotoRecord(Store store, String doctorId, String color, String value, String result) {
        String id = store.nextId();
        JsonObject r = new JsonObject();
        r.addProperty("ShitPhotoRecordId", id);
        r.addProperty("ShitColor", color);
        r.addProperty("ShitValue", value);
        r.addProperty("ShitResult", result);
        r.addProperty("IsAccord", 1);
        r.addProperty("CreateTime", Store.now("yyyy-MM-dd HH:mm:ss"));
        r.addProperty("_sort", Store.now("yyyy-MM-dd HH:mm:ss") + " " + String.format("%010d", Long.parseLong(id)));
        store.insert(SHIT_PHOTOS, doctorId, r, "_sort");
        return id;
    }

    static void register() {
        RestMethods.put("DoctorInfos.GetBindUsers420", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                return bindUsersPage(c, true);
            }
        });
        // 一位绑定的妈妈与宝宝的详情：userid、doctorid
        RestMethods.put("DoctorInfos.GetBindUserDetail", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account m = c.mStore.accountById(c.arg("userid"), 0);
                Store.Account d = c.doctor("doctorid");
                return m == null || d == null ? RestMethods.fail("用户不存在") : RestMethods.ok(babyGroup(c.mStore, m, d));
            }
        });
        RestMethods.put("UserDoctorGroups.Star", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                return star(c, true);
            }
        });
        RestMethods.put("UserDoctorGroups.UnStar", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                return star(c, false);
            }
        });
        RestMethods.put("UserDoctorGroups.Unbind", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Binding b = binding(c);
                if (b == null) {
                    return RestMethods.fail("没有绑定");
                }
                c.mStore.unbind(b);
                return RestMethods.ok("");
            }
        });
        // 医生绑定医生：activedoctorid 扫码的一方，passivedoctorid 被扫的一方
        RestMethods.put("DoctorInfos.BindDoctor", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account a = c.mStore.accountById(c.arg("activedoctorid"), 1);
                Store.Account p = c.mStore.accountById(c.arg("passivedoctorid"), 1);
                if (a == null || p == null || a == p) {
                    return RestMethods.fail("医生不存在");
                }
                synchronized (c.mStore) {
                    for (Store.Account o : boundDoctors(c.mStore, a.mId)) {
                        if (o == p) {
                            return RestMethods.fail("已经关联过该医生");
                        }
                    }
                    String time = Store.now("yyyy-MM-dd HH:mm:ss");
                    c.mStore.table(DOCTOR_BINDINGS, a.mId).add(0, doctorBinding(p.mId, "active", time));
                    c.mStore.table(DOCTOR_BINDINGS, p.mId).add(0, doctorBinding(a.mId, "passive", time));
                }
                return RestMethods.ok("");
            }
        });
        // 医生绑定的医生：size、page、doctorid、bindtype（all/active/passive）、filter_mobile
        RestMethods.put("DoctorInfos.GetBindDoctors", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                String type = c.arg("bindtype");
                String mobile = c.arg("filter_mobile");
                List<JsonElement> rows = new ArrayList<JsonElement>();
                for (JsonObject b : c.mStore.records(DOCTOR_BINDINGS, d.mId)) {
                    Store.Account o = c.mStore.accountById(ChatMethods.str(b, "DoctorInfoId"), 1);
                    String direction = ChatMethods.str(b, "Direction");
                    if (o == null || (!type.isEmpty() && !type.equals("all") && !type.equals(direction))
                            || (!mobile.isEmpty() && !o.mMobile.equals(mobile))) {
                        continue;
                    }
                    BindDoctorGroup g = new BindDoctorGroup();
                    g.DoctorInfoId = o.mId;
                    g.DoctorName = o.mDoctor.DoctorName;
                    g.MobilePhone = o.mMobile;
                    g.ClientNumber = o.mClientNumber;
                    g.Direction = direction;
                    g.BindTime = ChatMethods.str(b, "BindTime");
                    g.CustomHospitalName = o.mDoctor.CustomHospitalName;
                    String[] place = place(o.mDoctor.AreaId, o.mDoctor.HospitalId, o.mDoctor.CustomHospitalName);
                    g.ProvinceName = place[0];
                    g.CityName = place[1];
                    g.HospitalName = place[2];
                    g.CityId = o.mDoctor.AreaId;
                    g.DepartmentName = department(o.mDoctor.DepartmentId);
                    g.NewsCount = String.valueOf(ChatMethods.unread(c.mStore, o.mClientNumber, d.mClientNumber));
                    rows.add(Store.GSON.toJsonTree(g));
                }
                return RecordMethods.page(rows, c.intArg("page", 1), c.intArg("size", 30), "BindDoctors");
            }
        });
        // 医生（按手机号）最新的一条便便照片记录；没有时 ResultType 0
        RestMethods.put("ShitInfos.GetLast", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account d = c.mStore.accountByMobile(c.arg("mobile"));
                List<JsonObject> rows = d == null ? null : c.mStore.records(SHIT_PHOTOS, d.mId);
                return rows == null || rows.isEmpty() ? RestMethods.fail("没有记录") : RestMethods.ok(rows.get(0));
            }
        });
        // 医生拍的便便照片记录：PageSize、PageIndex、userId（医生 id）
        RestMethods.put("ShitInfos.GetShitByDoctor", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account d = c.doctor("userId");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                return RecordMethods.page(c.mStore.records(SHIT_PHOTOS, d.mId), c.intArg("PageIndex", 1),
                        c.intArg("PageSize", 15), SHIT_PHOTOS);
            }
        });
        RestMethods.put("ShitInfos.Delete", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                return c.mStore.delete(SHIT_PHOTOS, "ShitPhotoRecordId", c.arg("id"))
                        ? RestMethods.ok("") : RestMethods.fail("记录不存在");
            }
        });
        // 医生判定检测结果与实际是否相符：id、isaccord（0 不符）
        RestMethods.put("Shitinfos.Accord", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                synchronized (c.mStore) {
                    for (JsonObject r : c.mStore.records(SHIT_PHOTOS, c.mMe.mId)) {
                        if (ChatMethods.str(r, "ShitPhotoRecordId").equals(c.arg("id"))) {
                            r.addProperty("IsAccord", c.intArg("isaccord", 1));
                            return RestMethods.ok("");
                        }
                    }
                }
                return RestMethods.fail("记录不存在");
            }
        });
        // 医生统计：Mobile、QueryType（1 今天 / 2 近7天 / 3 近30天 / 4 StartTime..EndTime）
        RestMethods.put("DoctorInfos.QueryDoctorInfoStat", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account d = c.mStore.accountByMobile(c.arg("Mobile"));
                if (d == null || d.mRole != 1) {
                    return RestMethods.fail("医生不存在");
                }
                String[] range = range(c.intArg("QueryType", 1), c.arg("StartTime"), c.arg("EndTime"));
                int users = 0;
                int photoUsers = 0;
                int chatUsers = 0;
                for (Store.Binding b : c.mStore.bindingsOfDoctor(d.mId)) {
                    Store.Account m = c.mStore.accountById(b.mUserId, 0);
                    if (m == null) {
                        continue;
                    }
                    if (in(b.mCreateTime, range)) {
                        users++;
                    }
                    for (JsonObject j : c.mStore.records("JaundiceInfos", m.mBaby.BabyInfoId)) {
                        if (in(ChatMethods.str(j, "CreateTime"), range)) {
                            photoUsers++;
                            break;
                        }
                    }
                    for (JsonObject msg : ChatMethods.between(c.mStore, m.mClientNumber, d.mClientNumber)) {
                        if (in(ChatMethods.str(msg, "SendTime"), range)) {
                            chatUsers++;
                            break;
                        }
                    }
                }
                int[] sent = new int[4];
                for (JsonObject msg : c.mStore.records(ChatMethods.CHAT, "all")) {
                    if (d.mClientNumber.equals(ChatMethods.str(msg, "UserId")) && in(ChatMethods.str(msg, "SendTime"), range)) {
                        sent[0]++;
                        String t = ChatMethods.str(msg, "MsgContentType");
                        sent[t.equals("2") ? 2 : t.equals("3") ? 3 : 1]++;
                    }
                }
                DoctorRelativeInfoItem item = new DoctorRelativeInfoItem();
                item.UserCount = String.valueOf(users);
                item.UserPhotoCount = String.valueOf(photoUsers);
                item.UserChatCount = String.valueOf(chatUsers);
                item.UserMsgCount = String.valueOf(sent[0]);
                item.UserTxtCount = String.valueOf(sent[1]);
                item.UserPhotoMsgCount = String.valueOf(sent[2]);
                item.UserVoiceMsgCount = String.valueOf(sent[3]);
                item.UserMoney = "0";
                return RestMethods.ok(item);
            }
        });
        // 新黄疸记录数：UserDorctorBloodGroup = {BabyInfoId, DoctorInfoId}。妈妈问的是医生加的、
        // 医生问的是妈妈测的，各自清零（UserDorctorBloodGroupSetZero）后新加的条数
        RestMethods.put("UserDorctorBloodGroups.UserDorctorBloodGroupInfo", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                JsonObject g = c.jsonArg("UserDorctorBloodGroup");
                if (g == null) {
                    return RestMethods.fail("参数错误");
                }
                String baby = ChatMethods.str(g, "BabyInfoId");
                String doctor = ChatMethods.str(g, "DoctorInfoId");
                int count = otherSideJaundice(c, baby);
                int seen;
                synchronized (c.mStore) {
                    List<JsonObject> s = c.mStore.table(SEEN_JAUNDICE, c.mMe.mRole + ":" + doctor + ":" + baby);
                    seen = s.isEmpty() ? 0 : s.get(0).get("Count").getAsInt();
                }
                JsonObject o = new JsonObject();
                o.addProperty("UserDorctorBloodGroupId", doctor + ":" + baby);
                o.addProperty("BabyInfoId", baby);
                o.addProperty("DoctorInfoId", doctor);
                o.addProperty("AddCount", String.valueOf(Math.max(count - seen, 0)));
                return RestMethods.ok(o);
            }
        });
        RestMethods.put("UserDorctorBloodGroups.UserDorctorBloodGroupSetZero", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                JsonObject g = c.jsonArg("UserDorctorBloodGroup");
                if (g == null) {
                    return RestMethods.fail("参数错误");
                }
                String baby = ChatMethods.str(g, "BabyInfoId");
                JsonObject seen = new JsonObject();
                seen.addProperty("Count", otherSideJaundice(c, baby));
                synchronized (c.mStore) {
                    List<JsonObject> s = c.mStore.table(SEEN_JAUNDICE, c.mMe.mRole + ":" + ChatMethods.str(g, "DoctorInfoId") + ":" + baby);
                    s.clear();
                    s.add(seen);
                }
                return RestMethods.ok("");
            }
        });
        // 选了专家医院的诊断付款单：userid、hospId、fileid（视频）；记下未付的订单，答微信支付参数
        RestMethods.put("Payments.GetDiagnosticPaymentInfo", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                JsonObject hosp = find(Store.dataArray("gmshospitals.json"), "HospId", c.arg("hospId"));
                Store.Account m = c.mother("userid");
                if (hosp == null || m == null || c.arg("fileid").isEmpty()) {
                    return RestMethods.fail("参数错误");
                }
                String orderId = c.mStore.nextId();
                JsonObject order = new JsonObject();
                order.addProperty("orderid", orderId);
                order.addProperty("HospId", hosp.get("HospId").getAsInt());
                order.addProperty("FileId", c.arg("fileid"));
                order.addProperty("Cost", hosp.get("Cost").getAsInt());
                order.addProperty("IsPaid", 0);
                order.addProperty("UserId", m.mId);
                PaymentInfoItem pay = new PaymentInfoItem();
                pay.orderid = orderId;
                pay.appid = "YOUR_WECHAT_APP_ID";
                pay.partnerId = "1900000109";
                // The prepay id is built here from the current time and the order id, whereas
                // WeChat Pay issues a prepay id only through its unified-order request.
                pay.prepayId = "wx" + Store.now("yyyyMMddHHmmss") + orderId;
                synchronized (c.mStore) {
                    c.mStore.table(DIAGNOSTIC_ORDERS, m.mId).add(0, order);
                    // 同一张单也按预支付 id 记下，微信的付款通知（payDiagnosticOrder）凭它找到
                    c.mStore.table(DIAGNOSTIC_ORDERS, pay.prepayId).add(order);
                }
                pay.packages = "Sign=WXPay";
                pay.nonceStr = Long.toHexString(Double.doubleToLongBits(Math.random()));
                pay.timeStamp = String.valueOf(Store.nowSeconds());
                pay.cost = String.valueOf(hosp.get("Cost").getAsInt());
                pay.content = hosp.get("Name").getAsString() + " GMs 视频诊断";
                // The sign is the hex String.hashCode of five fields joined together, with no
                // merchant key and without the package field, whereas WeChat Pay expects an MD5 or
                // HMAC-SHA256 signature over the key-sorted parameters plus the merchant API key.
                pay.sign = Integer.toHexString((pay.appid + pay.partnerId + pay.prepayId + pay.nonceStr + pay.timeStamp).hashCode());
                return RestMethods.ok(pay);
            }
        });
    }

    /**
     * 微信通知付清的诊断订单（预支付 id prepayId）：未付的记为已付，视频交给所选医院（VideoMethods.payDiagnosis）。
     * 没有这张单时返回 false。
     */
    static boolean payDiagnosticOrder(Store store, String prepayId) {
        synchronized (store) {
            List<JsonObject> t = store.table(DIAGNOSTIC_ORDERS, prepayId);
            if (t.isEmpty()) {
                return false;
            }
            JsonObject order = t.get(0);
            if (order.get("IsPaid").getAsInt() == 0) {
                order.addProperty("IsPaid", 1);
                VideoMethods.payDiagnosis(store, ChatMethods.str(order, "UserId"), ChatMethods.str(order, "FileId"),
                        order.get("HospId").getAsInt());
            }
            return true;
        }
    }

    /** 宝宝的黄疸记录里由另一方（妈妈看医生的，医生看妈妈的）录入的条数。 */
    private static int otherSideJaundice(RestMethods.Call c, String babyId) {
        String other = c.mMe.mRole == 0 ? "1" : "0";
        int n = 0;
        for (JsonObject r : c.mStore.records("JaundiceInfos", babyId)) {
            if (other.equals(ChatMethods.str(r, "UserType"))) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- 共用

    /** 医生绑定的医生（两个方向）。 */
    static List<Store.Account> boundDoctors(Store store, String doctorId) {
        List<Store.Account> list = new ArrayList<Store.Account>();
        for (JsonObject b : store.records(DOCTOR_BINDINGS, doctorId)) {
            Store.Account o = store.accountById(ChatMethods.str(b, "DoctorInfoId"), 1);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    private static JsonObject doctorBinding(String other, String direction, String time) {
        JsonObject b = new JsonObject();
        b.addProperty("DoctorInfoId", other);
        b.addProperty("Direction", direction);
        b.addProperty("BindTime", time);
        return b;
    }

    /** 省名、市名、医院名：areaId 是城市 id，医院取字典，没有时取自定义医院名。 */
    static String[] place(String areaId, String hospitalId, String customHospital) {
        String province = "";
        String city = "";
        JsonObject c = find(Store.dataArray("cities.json"), "CityID", areaId);
        if (c != null) {
            city = c.get("Name").getAsString();
            JsonObject p = find(Store.dataArray("provinces.json"), "ProvinceID", c.get("ProvinceID").getAsString());
            province = p == null ? "" : p.get("Name").getAsString();
        }
        JsonObject h = find(Store.dataArray("hospitals.json"), "HospitalDictionaryId", hospitalId);
        String hospital = h != null ? h.get("HospitalName").getAsString() : customHospital == null ? "" : customHospital;
        return new String[] {province, city, hospital};
    }

    private static String department(String id) {
        JsonObject d = find(Store.dataArray("departments.json"), "DepartmentDictionaryId", id);
        return d == null ? "" : d.get("DepartmentName").getAsString();
    }

    private static JsonObject find(JsonArray array, String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** 一位妈妈与宝宝在医生列表里的样子，带对这位医生的未读数、黄疸照片数、星标。 */
    static BindBabyGroup babyGroup(Store store, Store.Account m, Store.Account d) {
        BindBabyGroup g = new BindBabyGroup();
        g.UserInfoId = m.mId;
        g.BabyInfoId = m.mBaby.BabyInfoId;
        g.NiceName = m.mBaby.NiceName;
        g.Birthday = m.mBaby.Birthday;
        g.Name = m.mUser.Name;
        g.MobilePhone = m.mMobile;
        g.SexId = m.mBaby.SexId;
        g.GestationalAge = m.mBaby.GestationalAge;
        g.BornWeight = m.mBaby.BornWeight;
        g.ClientNumber = m.mClientNumber;
        g.CityId = m.mBaby.AreaId;
        g.HospitalDictionaryId = m.mBaby.BornHospitalId;
        g.CustomHospitalName = m.mBaby.CustomHospitalName;
        String[] place = place(m.mBaby.AreaId, m.mBaby.BornHospitalId, m.mBaby.CustomHospitalName);
        g.ProvinceName = place[0];
        g.CityName = place[1];
        g.HospitalName = place[2];
        g.NewsCount = ChatMethods.unread(store, m.mClientNumber, d.mClientNumber);
        g.UnreadCount = g.NewsCount;
        g.PhotoCount = store.records("JaundiceInfos", m.mBaby.BabyInfoId).size();
        g.Photo = 1;
        g.IsPaid = 0;
        for (Store.Binding b : store.bindingsOfUser(m.mId)) {
            if (b.mDoctorId.equals(d.mId) && b.mStar) {
                g.IsStar = 1;
            }
        }
        return g;
    }

    /**
     * 医生绑定的妈妈，一页：size、page、doctorid 与筛选 filter_mobile、filter_name（包含）、
     * filter_photouser / filter_pay / filter_star（1 有，2 没有）、filter_date（绑定日期：1 今天、2 昨天、
     * 3 近3天、4 近7天、5 近30天、6 filter_begindate..filter_enddate）。星标的在前，其余新绑定的在前。
     */
    static JsonObject bindUsersPage(RestMethods.Call c, boolean withStar) {
        Store.Account d = c.doctor("doctorid");
        if (d == null) {
            return RestMethods.fail("医生不存在");
        }
        String mobile = c.arg("filter_mobile");
        String name = c.arg("filter_name");
        String[] range = dateFilter(c.intArg("filter_date", 0), c.arg("filter_begindate"), c.arg("filter_enddate"));
        List<JsonElement> starred = new ArrayList<JsonElement>();
        List<JsonElement> rows = new ArrayList<JsonElement>();
        List<Store.Binding> list = c.mStore.bindingsOfDoctor(d.mId);
        for (int i = list.size() - 1; i >= 0; i--) {
            Store.Binding b = list.get(i);
            Store.Account m = c.mStore.accountById(b.mUserId, 0);
            if (m == null) {
                continue;
            }
            BindBabyGroup g = babyGroup(c.mStore, m, d);
            if ((!mobile.isEmpty() && !m.mMobile.equals(mobile))
                    || (!name.isEmpty() && (g.Name == null || !g.Name.contains(name)))
                    || !yesNo(c.intArg("filter_photouser", 0), g.PhotoCount > 0)
                    || !yesNo(c.intArg("filter_pay", 0), g.IsPaid > 0)
                    || (withStar && !yesNo(c.intArg("filter_star", 0), g.IsStar > 0))
                    || (range != null && !in(b.mCreateTime, range))) {
                continue;
            }
            (withStar && g.IsStar > 0 ? starred : rows).add(Store.GSON.toJsonTree(g));
        }
        starred.addAll(rows);
        return RecordMethods.page(starred, c.intArg("page", 1), c.intArg("size", 30), "BindUsers");
    }

    /** 筛选值 1 要有，2 要没有，其他不筛。 */
    private static boolean yesNo(int filter, boolean has) {
        return filter == 1 ? has : filter != 2 || !has;
    }

    private static Store.Binding binding(RestMethods.Call c) {
        for (Store.Binding b : c.mStore.bindingsOfDoctor(c.arg("doctorId"))) {
            if (b.mUserId.equals(c.arg("userId"))) {
                return b;
            }
        }
        return null;
    }

    private static JsonObject star(RestMethods.Call c, boolean star) {
        Store.Binding b = binding(c);
        if (b == null) {
            return RestMethods.fail("没有绑定");
        }
        synchronized (c.mStore) {
            b.mStar = star;
        }
        return RestMethods.ok("");
    }

    /** 绑定日期筛选的起止（"yyyy-MM-dd" 含两端）；不筛时为 null。 */
    private static String[] dateFilter(int type, String begin, String end) {
        if (type < 1 || type > 6) {
            return null;
        }
        if (type == 6) {
            return new String[] {begin, end};
        }
        int[] back = {0, 0, 1, 2, 6, 29};
        String[] r = {day(-back[type - 1]), day(0)};
        if (type == 2) {
            r[1] = r[0] = day(-1);
        }
        return r;
    }

    /** 统计的起止：1 今天、2 近7天、3 近30天、4 start..end。 */
    private static String[] range(int type, String start, String end) {
        if (type == 4) {
            return new String[] {start, end};
        }
        return new String[] {day(type == 2 ? -6 : type == 3 ? -29 : 0), day(0)};
    }

    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    private static boolean in(String time, String[] range) {
        if (time == null || time.length() < 10) {
            return false;
        }
        String d = time.substring(0, 10);
        return d.compareTo(range[0]) >= 0 && d.compareTo(range[1]) <= 0;
    }
}
