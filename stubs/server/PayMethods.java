/*
 * 后端替身（代替应用服务端的 API/Nuzad/RestServer）的支付方法族：微信支付的订单、支付记录、医生收入。
 * 价格、有效期、医生分成取自 data/payment.json 的收费项（按 WxappInfoId）。
 * Payments.GetPaymentInfo 开一张未付的订单并给出签好名的调起参数（PaymentInfoItem）；
 * 订单只在微信的支付通知（POST /wxpay/notify，prepayid、result_code=SUCCESS）到来时变为已付，
 * 此时给妈妈绑定的医生记一笔收入；servicePaid 答妈妈有没有未过期的已付黄疸检测服务（供拍照付费状态用）。
 * Payments.GetPaymentRecord 列出账号的已付订单，DoctorInfos.QueryIntegralDe 按时段列出医生的收入，都是新的在前。
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.RestMethods.Call;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class PayMethods {

    /** 订单都在一张表里（Store 的记录表 Payments:orders），新开的在前。 */
    private static final String ORDERS = "Payments";
    private static final String ORDERS_OWNER = "orders";
    /** 医生的收入：记录表 Income:<DoctorInfoId>。 */
    private static final String INCOME = "Income";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private PayMethods() {
    }

    static void register() {
        // 开订单，答微信支付的调起参数：UserId、UserType、WxappInfoId、PayCode、PayMode、PaySetId、CodeBindMode、
        // InvitationId、OpenAppCode、PhotoRecordId
        RestMethods.put("Payments.GetPaymentInfo", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject type = type(c.arg("WxappInfoId"));
                if (type == null) {
                    return RestMethods.fail("收费项不存在");
                }
                String userId = c.arg("UserId");
                int userType = c.intArg("UserType", c.mMe.mRole);
                if (userId.isEmpty()) {
                    userId = c.mMe.mId;
                } else if (c.mStore.accountById(userId, userType) == null) {
                    return RestMethods.fail("用户不存在");
                }
                return RestMethods.ok(newOrder(c.mStore, userId, userType, type, c.arg("PhotoRecordId")));
            }
        });
        // 支付记录：userid、usertype、page（从 1 起）、size；只列已付的订单，付款时间新的在前
        RestMethods.put("Payments.GetPaymentRecord", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                String userId = c.arg("userid");
                if (userId.isEmpty()) {
                    userId = c.mMe.mId;
                }
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject order : paidOrders(c.mStore, userId)) {
                    JsonObject r = new JsonObject();
                    r.addProperty("CostName", str(order, "CostName"));
                    r.addProperty("CreateTime", str(order, "PayTime"));
                    r.addProperty("Cost", String.valueOf(order.get("Cost").getAsInt()));
                    rows.add(r);
                }
                return RecordMethods.page(rows, c.intArg("page", 1), c.intArg("size", 15), "Payments");
            }
        });
        // 医生收支明细：Mobile（医生手机号）、QueryType（1 今天，2 近 7 天，3 近 30 天，4 StartTime 到 EndTime）、
        // pageIndex、pageSize；新的在前
        RestMethods.put("DoctorInfos.QueryIntegralDe", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.mStore.accountByMobile(c.arg("Mobile"));
                if (d == null || d.mRole != 1) {
                    return RestMethods.fail("医生不存在");
                }
                String[] range = range(c.intArg("QueryType", 1), c.arg("StartTime"), c.arg("EndTime"));
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (JsonObject r : c.mStore.records(INCOME, d.mId)) {
                    String day = str(r, "generateTime").substring(0, 10);
                    if (day.compareTo(range[0]) >= 0 && day.compareTo(range[1]) <= 0) {
                        rows.add(r);
                    }
                }
                return RecordMethods.page(rows, c.intArg("pageIndex", 1), c.intArg("pageSize", 15), INCOME);
            }
        });
    }

    /**
     * 微信的支付结果通知（代替微信支付服务器回调商户的 notify_url）：prepayid、result_code。
     * SUCCESS 时把未付的订单记为已付（付款时间为此刻），并给妈妈绑定的医生记一笔分成收入；已付的订单不再重记。
     * GMs 视频的诊断订单由 DoctorMethods.payDiagnosticOrder 付清。
     */
    static Req.Reply wxPayNotify(Req req, Store store) {
        // WeChat Pay posts its payment notice as an XML body carrying fields such as out_trade_no
        // and transaction_id, not the prepay id, and expects an XML answer with return_code
        // SUCCESS. Here the notice is read from the plain request parameters prepayid and
        // result_code, and the answer is plain text.
        if (!"SUCCESS".equals(req.param("result_code"))) {
            return Req.Reply.fail(200, "FAIL");
        }
        String prepayId = req.param("prepayid");
        synchronized (store) {
            for (JsonObject order : store.table(ORDERS, ORDERS_OWNER)) {
                if (!str(order, "PrepayId").equals(prepayId)) {
                    continue;
                }
                if (order.get("State").getAsInt() == 0) {
                    order.addProperty("State", 1);
                    order.addProperty("PayTime", Store.now(TIME));
                    addIncome(store, order);
                }
                return Req.Reply.ok("SUCCESS");
            }
        }
        if (DoctorMethods.payDiagnosticOrder(store, prepayId)) {
            return Req.Reply.ok("SUCCESS");
        }
        return Req.Reply.fail(200, "订单不存在");
    }

    /** 账号有没有未过期的已付黄疸检测服务（收费项带有效期的订单，付款后 Validity 天内）。 */
    static boolean servicePaid(Store store, String userId) {
        String today = Store.now("yyyy-MM-dd");
        for (JsonObject order : paidOrders(store, userId)) {
            int days = order.get("Validity").getAsInt();
            if (days > 0 && addDays(str(order, "PayTime").substring(0, 10), days).compareTo(today) > 0) {
                return true;
            }
        }
        return false;
    }

    /** 账号的已付订单（拷贝），付款时间新的在前。 */
    static List<JsonObject> paidOrders(Store store, String userId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        synchronized (store) {
            for (JsonObject order : store.table(ORDERS, ORDERS_OWNER)) {
                if (str(order, "UserId").equals(userId) && order.get("State").getAsInt() == 1) {
                    list.add(order.deepCopy());
                }
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(b, "PayTime").compareTo(str(a, "PayTime"));
            }
        });
        return list;
    }

    /** data/payment.json 里的收费项，没有时返回 null。 */
    static JsonObject type(String wxappInfoId) {
        for (JsonElement e : payment().getAsJsonArray("Types")) {
            if (str(e.getAsJsonObject(), "WxappInfoId").equals(wxappInfoId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject payment() {
        return Store.data("payment.json").getAsJsonObject();
    }

    /** 开一张未付的订单，答 PaymentInfoItem：收费说明、金额、有效期与按微信规则签名的调起参数。 */
    private static JsonObject newOrder(Store store, String userId, int userType, JsonObject type, String photoRecordId) {
        JsonObject merchant = payment().getAsJsonObject("Merchant");
        String orderId = store.nextId();
        // The prepay id is made here from the current time and the order id. WeChat Pay instead
        // hands out prepay_id in its answer to the merchant's unified-order request. wxPayNotify
        // later finds the order by this value.
        String prepayId = "wx" + Store.now("yyyyMMddHHmmss") + orderId;
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String timeStamp = String.valueOf(Store.nowSeconds());
        JsonObject order = new JsonObject();
        order.addProperty("OrderId", orderId);
        order.addProperty("UserId", userId);
        order.addProperty("UserType", userType);
        order.addProperty("WxappInfoId", str(type, "WxappInfoId"));
        order.addProperty("AppName", str(type, "AppName"));
        order.addProperty("CostName", str(type, "CostName"));
        order.addProperty("Cost", type.get("Cost").getAsInt());
        order.addProperty("Validity", type.get("Validity").getAsInt());
        order.addProperty("PhotoRecordId", photoRecordId);
        order.addProperty("PrepayId", prepayId);
        order.addProperty("State", 0);
        order.addProperty("CreateTime", Store.now(TIME));
        order.addProperty("PayTime", "");
        store.insert(ORDERS, ORDERS_OWNER, order, "CreateTime");

        JsonObject info = new JsonObject();
        info.addProperty("orderid", orderId);
        info.addProperty("content", str(type, "CostName"));
        info.addProperty("cost", String.valueOf(type.get("Cost").getAsInt()));
        info.addProperty("validity", String.valueOf(type.get("Validity").getAsInt()));
        info.addProperty("appid", str(merchant, "AppId"));
        info.addProperty("partnerId", str(merchant, "PartnerId"));
        info.addProperty("prepayId", prepayId);
        info.addProperty("packages", "Sign=WXPay");
        info.addProperty("nonceStr", nonce);
        info.addProperty("timeStamp", timeStamp);
        info.addProperty("sign", md5("appid=" + str(merchant, "AppId") + "&noncestr=" + nonce + "&package=Sign=WXPay"
                + "&partnerid=" + str(merchant, "PartnerId") + "&prepayid=" + prepayId + "&timestamp=" + timeStamp
                + "&key=" + str(merchant, "Key")).toUpperCase(Locale.US));
        return info;
    }

    /** 已付订单的医生分成：记到妈妈最近绑定的那位医生名下（没有绑定医生或分成为 0 时不记）。 */
    private static void addIncome(Store store, JsonObject order) {
        JsonObject type = type(str(order, "WxappInfoId"));
        int share = type == null ? 0 : type.get("DoctorShare").getAsInt();
        List<Store.Binding> bindings = store.bindingsOfUser(str(order, "UserId"));
        Store.Account mother = store.accountById(str(order, "UserId"), 0);
        if (share <= 0 || bindings.isEmpty() || mother == null) {
            return;
        }
        Store.Binding b = bindings.get(bindings.size() - 1);
        JsonObject r = new JsonObject();
        r.addProperty("UDGroupId", b.mId);
        r.addProperty("DoctorId", b.mDoctorId);
        r.addProperty("cost", String.format(Locale.US, "%.2f", share / 100f));
        r.addProperty("WXAPPInfoId", str(order, "WxappInfoId"));
        r.addProperty("generateTime", str(order, "PayTime"));
        r.addProperty("type", "1");
        r.addProperty("MobilePhone", mother.mMobile);
        store.insert(INCOME, b.mDoctorId, r, "generateTime");
    }

    /** 查询时段 [起, 止]（yyyy-MM-dd，含两端）：1 今天，2 近 7 天，3 近 30 天，4 所给的起止日期。 */
    private static String[] range(int queryType, String start, String end) {
        String today = Store.now("yyyy-MM-dd");
        switch (queryType) {
            case 2:
                return new String[] {addDays(today, -6), today};
            case 3:
                return new String[] {addDays(today, -29), today};
            case 4:
                return new String[] {start, end};
            default:
                return new String[] {today, today};
        }
    }

    private static String addDays(String day, int days) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return f.format(f.parse(day).getTime() + days * 86400000L);
        } catch (ParseException e) {
            return day;
        }
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
