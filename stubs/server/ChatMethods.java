/*
 * 后端替身（代替应用服务端的聊天部分）：
 * 1. EaseMob 替身（stubs/com/hyphenate）所连的聊天中转 https://api.host.example/im/*（约定见
 *    com.hyphenate.chat.EMServerClient 开头）：login / logout / file / send / poll / history，
 *    账号是 Account.GetIM 发出的 ClientNumber / IMPassWord（Store.openIm）。
 * 2. RestServer 的聊天方法：IMChatInfos（聊天记录存取、最后一条）、IMInfos 与 DoctorNewsGroups
 *    （未读数、标为已读）、DoctorInfos.GetKfStatus / GetBindUsersStatus / GetBindDoctorsStatus、
 *    BabyInfos.GetHospital、Chat.PageContacts / PageDoctorStaging。
 * 未读数由 IMChatInfoInsert 存下的记录算出：收件人还没标为已读的条数。
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytetec.nuzad.http.item.BindBabyGroup;
import com.sytetec.nuzad.http.item.BindStatus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class ChatMethods {

    /** 聊天记录表（RestServer 的 IMChatInfos），新的在前。 */
    static final String CHAT = "IMChatInfos";
    /** 中转里的消息、令牌、每个用户已确认的 seq。 */
    private static final String RELAY = "im-relay";
    private static final String RELAY_TOKEN = "im-token";
    private static final String RELAY_ACK = "im-ack";
    /** 记录里的内部字段：排序键、是否已读；应答里去掉。 */
    private static final String SORT = "_sort";
    private static final String READ = "_read";

    private ChatMethods() {
    }

    // ---------------------------------------------------------------- 聊天中转 /im/*

    /** /im/ 下属于中转的地址（/IM/voice/…、/IM/Images/… 是 ImSend 存的文件，不在此列）。 */
    static boolean isRelay(String path) {
        return path.equals("/im/login") || path.equals("/im/logout") || path.equals("/im/send")
                || path.equals("/im/poll") || path.equals("/im/history") || path.equals("/im/file")
                || path.startsWith("/im/file/");
    }

    /** 中转请求；path 已转小写。 */
    static Req.Reply relay(Req req, Store store, String path) {
        if (path.equals("/im/login")) {
            return login(req, store);
        }
        String user = relayUser(store, req.mBearer);
        if (user == null) {
            return error(401, "unknown token");
        }
        if (path.equals("/im/logout")) {
            synchronized (store) {
                store.table(RELAY_TOKEN, req.mBearer).clear();
            }
            return Req.Reply.json(200, new JsonObject());
        }
        if (path.equals("/im/file") && req.mVerb.equals("POST")) {
            String name = req.param("name");
            name = name.substring(name.lastIndexOf('/') + 1);
            String filePath = "/im/file/" + store.nextId() + "/" + name;
            store.putFile(filePath, new Req.Part(name, "application/octet-stream", req.mBody));
            JsonObject o = new JsonObject();
            o.addProperty("url", "https://api.host.example" + filePath);
            return Req.Reply.json(200, o);
        }
        if (path.startsWith("/im/file/") && req.mVerb.equals("GET")) {
            Req.Part file = store.file(req.mPath);
            return file == null ? error(404, "no such file") : new Req.Reply(200, file.mContentType, file.mData);
        }
        JsonObject body = req.mJson == null ? new JsonObject() : req.mJson;
        if (path.equals("/im/send")) {
            JsonObject m = body.deepCopy();
            long seq = Long.parseLong(store.nextId());
            long time = System.currentTimeMillis();
            m.addProperty("seq", seq);
            m.addProperty("from", user);
            m.addProperty("time", time);
            synchronized (store) {
                store.table(RELAY, "all").add(m);
            }
            JsonObject o = new JsonObject();
            o.addProperty("seq", seq);
            o.addProperty("time", time);
            return Req.Reply.json(200, o);
        }
        if (path.equals("/im/poll")) {
            long since = body.has("since") ? body.get("since").getAsLong() : 0;
            JsonArray list = new JsonArray();
            synchronized (store) {
                for (JsonObject m : store.table(RELAY, "all")) {
                    if (user.equals(str(m, "to")) && m.get("seq").getAsLong() > since) {
                        list.add(m.deepCopy());
                    }
                }
                if (since > ack(store, user)) {
                    setAck(store, user, since);
                }
            }
            return messages(list);
        }
        if (path.equals("/im/history")) {
            JsonArray list = new JsonArray();
            synchronized (store) {
                for (JsonObject m : store.table(RELAY, "all")) {
                    if (user.equals(str(m, "to")) || user.equals(str(m, "from"))) {
                        list.add(m.deepCopy());
                    }
                }
            }
            return messages(list);
        }
        return error(404, "unknown URL");
    }

    private static Req.Reply login(Req req, Store store) {
        String user = req.param("username");
        Store.Account a = store.accountByClientNumber(user);
        synchronized (store) {
            if (a == null || a.mIm == null || !a.mIm.IMPassWord.equals(req.param("password"))) {
                return error(401, "wrong user or password");
            }
            String token = store.nextId() + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
            JsonObject t = new JsonObject();
            t.addProperty("user", user);
            store.table(RELAY_TOKEN, token).add(t);
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            o.addProperty("since", ack(store, user));
            return Req.Reply.json(200, o);
        }
    }

    private static String relayUser(Store store, String token) {
        if (token == null) {
            return null;
        }
        synchronized (store) {
            List<JsonObject> t = store.table(RELAY_TOKEN, token);
            return t.isEmpty() ? null : str(t.get(0), "user");
        }
    }

    private static long ack(Store store, String user) {
        List<JsonObject> a = store.table(RELAY_ACK, user);
        return a.isEmpty() ? 0 : a.get(0).get("since").getAsLong();
    }

    private static void setAck(Store store, String user, long since) {
        List<JsonObject> a = store.table(RELAY_ACK, user);
        a.clear();
        JsonObject o = new JsonObject();
        o.addProperty("since", since);
        a.add(o);
    }

    private static Req.Reply messages(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("messages", list);
        return Req.Reply.json(200, o);
    }

    private static Req.Reply error(int status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return new Req.Reply(status, "application/json; charset=utf-8",
                Store.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- RestServer 方法

    static void register() {
        // 存一条已发出的消息：IMChatInfo = IMMsgInfoItem 的 JSON（MsgId、UserId 发件人、ChatUserNumber 收件人……）
        RestMethods.put("IMChatInfos.IMChatInfoInsert", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                JsonObject m = c.jsonArg("IMChatInfo");
                if (m == null || str(m, "UserId").isEmpty() || str(m, "ChatUserNumber").isEmpty()) {
                    return RestMethods.fail("参数错误");
                }
                String id = c.mStore.nextId();
                // 记录编号取消息本身的 MsgId，历史与实时收到的同一条消息编号相同
                if (str(m, "MsgId").isEmpty()) {
                    m.addProperty("MsgId", id);
                }
                m.addProperty("IMChatInfoId", str(m, "MsgId"));
                if (str(m, "SendTime").isEmpty()) {
                    m.addProperty("SendTime", Store.now("yyyy-MM-dd HH:mm:ss"));
                }
                m.addProperty(SORT, str(m, "SendTime").replace('T', ' ') + " " + String.format("%010d", Long.parseLong(id)));
                m.addProperty(READ, false);
                c.mStore.insert(CHAT, "all", m, SORT);
                return RestMethods.ok(str(m, "IMChatInfoId"));
            }
        });
        // 两人间的聊天记录，新的在前：PageSize、PageIndex、UserId（本人 IM 号）、ChatUserId（对方）
        RestMethods.put("IMChatInfos.IMChatInfoPageing", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                List<JsonObject> rows = between(c.mStore, c.arg("UserId"), c.arg("ChatUserId"));
                return RecordMethods.page(rows, c.intArg("PageIndex", 1), c.intArg("PageSize", 10), CHAT);
            }
        });
        // 妈妈与客服（ChatUserNumber）或医生（ChatDoctorNumber）的最后一条消息
        RestMethods.put("IMChatInfos.GetLastIMChatInfo", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                String me = c.arg("UserId");
                List<JsonObject> rows = between(c.mStore, me, c.arg("ChatUserNumber"));
                rows.addAll(between(c.mStore, me, c.arg("ChatDoctorNumber")));
                JsonObject last = null;
                for (JsonObject r : rows) {
                    if (last == null || str(r, SORT).compareTo(str(last, SORT)) > 0) {
                        last = r;
                    }
                }
                return last == null ? RestMethods.fail("没有聊天记录") : RestMethods.ok(clean(last));
            }
        });
        // 发给 ClientNumber 的未读消息数
        RestMethods.put("IMInfos.GetNewsCount", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                return RestMethods.ok(String.valueOf(unread(c.mStore, null, c.arg("ClientNumber"))));
            }
        });
        // 妈妈看过消息：发给 ClientNumber 的都标为已读
        RestMethods.put("IMInfos.HaveReadNews", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                return RestMethods.ok(markRead(c.mStore, null, c.arg("ClientNumber")));
            }
        });
        // 医生看过与 ClientNumber 的消息：ClientNumber 发给 DoctorClientNumber 的标为已读
        RestMethods.put("DoctorNewsGroups.HaveReadNews", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                return RestMethods.ok(markRead(c.mStore, c.arg("ClientNumber"), c.arg("DoctorClientNumber")));
            }
        });
        // 医生首页：客服发来的未读数
        RestMethods.put("DoctorInfos.GetKfStatus", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                return RestMethods.ok(status(1, unread(c.mStore, c.mStore.kf().mClientNumber, d.mClientNumber)));
            }
        });
        // 医生首页：绑定的妈妈数与她们发来的未读数
        RestMethods.put("DoctorInfos.GetBindUsersStatus", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                int news = 0;
                List<Store.Binding> list = c.mStore.bindingsOfDoctor(d.mId);
                for (Store.Binding b : list) {
                    Store.Account m = c.mStore.accountById(b.mUserId, 0);
                    if (m != null) {
                        news += unread(c.mStore, m.mClientNumber, d.mClientNumber);
                    }
                }
                return RestMethods.ok(status(list.size(), news));
            }
        });
        // 医生首页：绑定的医生数与他们发来的未读数
        RestMethods.put("DoctorInfos.GetBindDoctorsStatus", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                int news = 0;
                List<Store.Account> list = DoctorMethods.boundDoctors(c.mStore, d.mId);
                for (Store.Account o : list) {
                    news += unread(c.mStore, o.mClientNumber, d.mClientNumber);
                }
                return RestMethods.ok(status(list.size(), news));
            }
        });
        // 宝宝出生医院所在省市：{provinceName, cityName, hospitalName}
        RestMethods.put("BabyInfos.GetHospital", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account m = c.mStore.accountByBabyId(c.arg("babyid"));
                if (m == null) {
                    return RestMethods.fail("宝宝不存在");
                }
                String[] place = DoctorMethods.place(m.mBaby.AreaId, m.mBaby.BornHospitalId, m.mBaby.CustomHospitalName);
                JsonObject o = new JsonObject();
                o.addProperty("provinceName", place[0]);
                o.addProperty("cityName", place[1]);
                o.addProperty("hospitalName", place[2]);
                return RestMethods.ok(o);
            }
        });
        // 医生的联系人（绑定的妈妈），带未读数；筛选同 DoctorInfos.GetBindUsers420
        RestMethods.put("Chat.PageContacts", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                return DoctorMethods.bindUsersPage(c, false);
            }
        });
        // 医生的消息台：发来过消息的妈妈，新消息在前
        RestMethods.put("Chat.PageDoctorStaging", new RestMethods.Method() {
            @Override
            public JsonObject call(RestMethods.Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                List<JsonElement> rows = new ArrayList<JsonElement>();
                for (JsonObject m : c.mStore.records(CHAT, "all")) {
                    Store.Account from = c.mStore.accountByClientNumber(str(m, "UserId"));
                    if (from == null || from.mRole != 0 || !d.mClientNumber.equals(str(m, "ChatUserNumber"))) {
                        continue;
                    }
                    boolean seen = false;
                    for (JsonElement e : rows) {
                        seen |= e.getAsJsonObject().get("UserInfoId").getAsString().equals(from.mId);
                    }
                    if (!seen) {
                        BindBabyGroup g = DoctorMethods.babyGroup(c.mStore, from, d);
                        JsonObject o = Store.GSON.toJsonTree(g).getAsJsonObject();
                        o.addProperty("MsgString", str(m, "MsgString"));
                        o.addProperty("MsgContentType", str(m, "MsgContentType"));
                        o.addProperty("SendTime", str(m, "SendTime"));
                        rows.add(o);
                    }
                }
                return RecordMethods.page(rows, c.intArg("page", 1), c.intArg("size", 30), "Chat");
            }
        });
    }

    /** 两人之间的聊天记录（拷贝，去掉已读标记），新的在前。 */
    static List<JsonObject> between(Store store, String a, String b) {
        List<JsonObject> rows = new ArrayList<JsonObject>();
        if (a.isEmpty() || b.isEmpty()) {
            return rows;
        }
        for (JsonObject m : store.records(CHAT, "all")) {
            String from = str(m, "UserId");
            String to = str(m, "ChatUserNumber");
            if ((a.equals(from) && b.equals(to)) || (a.equals(to) && b.equals(from))) {
                JsonObject o = m.deepCopy();
                o.remove(READ);
                rows.add(o);
            }
        }
        return rows;
    }

    /** from（null 为任何人）发给 to 的未读消息数。 */
    static int unread(Store store, String from, String to) {
        int n = 0;
        synchronized (store) {
            for (JsonObject m : store.table(CHAT, "all")) {
                if (to.equals(str(m, "ChatUserNumber")) && (from == null || from.equals(str(m, "UserId")))
                        && !m.get(READ).getAsBoolean()) {
                    n++;
                }
            }
        }
        return n;
    }

    /** from（null 为任何人）发给 to 的消息标为已读；返回标了几条。 */
    private static int markRead(Store store, String from, String to) {
        int n = 0;
        synchronized (store) {
            for (JsonObject m : store.table(CHAT, "all")) {
                if (to.equals(str(m, "ChatUserNumber")) && (from == null || from.equals(str(m, "UserId")))
                        && !m.get(READ).getAsBoolean()) {
                    m.addProperty(READ, true);
                    n++;
                }
            }
        }
        return n;
    }

    private static BindStatus status(int count, int news) {
        BindStatus s = new BindStatus();
        s.Count = String.valueOf(count);
        s.NewsCount = String.valueOf(news);
        return s;
    }

    private static JsonObject clean(JsonObject m) {
        JsonObject o = m.deepCopy();
        o.remove(SORT);
        o.remove(READ);
        return o;
    }

    static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
