/*
 * 后端替身（代替应用服务端的 API/Nuzad/RestServer）中首页与主界面所用的方法：聊天记录的最新一条与未读数
 * （IMChatInfos、IMInfos）、医生首页的绑定统计与客服未读（DoctorInfos.GetBind*Status、GetKfStatus）、
 * 医生新录黄疸的提示（UserDorctorBloodGroups）、最新 GMs 视频（Video.GetLastUserUpload）与待诊断数、
 * 线下用户最新随访（FollowUp.GetLast）、医生最新大便照片（ShitInfos.GetLast）。
 * 数据放在 Store 的记录表里：
 *   "IMChatInfos" / ""           聊天消息（IMMsgInfoItem 的 JSON，UserId 发送方 IM 号，ChatUserNumber 接收方），
 *                                 "_unread" 为 true 表示接收方未读；
 *   "Video" / 用户 id             用户上传的 GMs 视频（VideoItem 的 JSON，CreateTime 排序）；
 *   "VideoDiagnose" / 医生 id     分给该医生诊断的视频（IsCompleted 0 待诊断、"Diagnosing" 1 诊断中）；
 *   "FollowUp" / 用户 id          线下用户的随访（JaundiceDiagnosticsItem 的 JSON）；
 *   "ShitPhotoRecords" / 医生 id  医生拍的大便照片结果（ShitDataItem 的 JSON）；
 *   "DoctorGroups" / 医生 id      医生之间的绑定（{DoctorInfoId}）；
 *   "UserDorctorBloodGroups" / 宝宝 id:医生 id  妈妈看过的医生录入黄疸记录的最大编号。
 * 黄疸拍照的付费状态（Payments.GetCodePayStatus）照计费替身的规矩一律答"未支付"，价格与提示取自 data/codepay.json。
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.RestMethods.Call;

import java.util.List;

final class HomeMethods {

    static final String CHAT = "IMChatInfos";
    private static final String UNREAD = "_unread";

    private HomeMethods() {
    }

    static void register() {
        chat();
        doctorStatus();
        bloodGroups();
        video();
        followUpAndShit();
        codePay();
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** 发给 to 的未读消息数；from 不为 null 时只数它发的。 */
    static int unread(Store store, String to, String from) {
        int n = 0;
        synchronized (store) {
            for (JsonObject m : store.table(CHAT, "")) {
                if (str(m, "ChatUserNumber").equals(to) && (from == null || str(m, "UserId").equals(from))
                        && m.has(UNREAD) && m.get(UNREAD).getAsBoolean()) {
                    n++;
                }
            }
        }
        return n;
    }

    private static JsonObject bindStatus(int count, int news) {
        JsonObject o = new JsonObject();
        o.addProperty("Count", String.valueOf(count));
        o.addProperty("NewsCount", String.valueOf(news));
        return o;
    }

    // ---------------------------------------------------------------- 聊天

    private static void chat() {
        // 存一条聊天消息：IMChatInfo = IMMsgInfoItem 的 JSON（UserId 发送方，ChatUserNumber 接收方）
        RestMethods.put("IMChatInfos.IMChatInfoInsert", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject m = c.jsonArg("IMChatInfo");
                if (m == null || str(m, "UserId").isEmpty() || str(m, "ChatUserNumber").isEmpty()) {
                    return RestMethods.fail("参数错误");
                }
                String id = c.mStore.nextId();
                m.addProperty("IMChatInfoId", id);
                if (str(m, "SendTime").isEmpty()) {
                    m.addProperty("SendTime", Store.now("yyyy-MM-dd HH:mm:ss"));
                }
                m.addProperty(UNREAD, true);
                m.addProperty("_sort", str(m, "SendTime") + " " + String.format("%010d", Integer.parseInt(id)));
                c.mStore.insert(CHAT, "", m, "_sort");
                return RestMethods.ok(id);
            }
        });
        // 本人（UserId）与客服（ChatUserNumber）或医生（ChatDoctorNumber）之间最新的一条消息；没有时 ResultValue 为 null
        RestMethods.put("IMChatInfos.GetLastIMChatInfo", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                String me = c.arg("UserId");
                String kf = c.arg("ChatUserNumber");
                String doctor = c.arg("ChatDoctorNumber");
                synchronized (c.mStore) {
                    for (JsonObject m : c.mStore.table(CHAT, "")) {
                        String from = str(m, "UserId");
                        String to = str(m, "ChatUserNumber");
                        String other = from.equals(me) ? to : to.equals(me) ? from : null;
                        if (other != null && !other.isEmpty() && (other.equals(kf) || other.equals(doctor))) {
                            JsonObject o = m.deepCopy();
                            o.remove(UNREAD);
                            o.remove("_sort");
                            return RestMethods.ok(o);
                        }
                    }
                }
                return RestMethods.ok(null);
            }
        });
        // 发给 ClientNumber 的未读消息数（ResultValue 是数字）
        RestMethods.put("IMInfos.GetNewsCount", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                return RestMethods.ok(unread(c.mStore, c.arg("ClientNumber"), null));
            }
        });
        // 发给 ClientNumber 的消息全部标为已读
        RestMethods.put("IMInfos.HaveReadNews", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                String to = c.arg("ClientNumber");
                synchronized (c.mStore) {
                    for (JsonObject m : c.mStore.table(CHAT, "")) {
                        if (str(m, "ChatUserNumber").equals(to)) {
                            m.addProperty(UNREAD, false);
                        }
                    }
                }
                return RestMethods.ok("");
            }
        });
    }

    // ---------------------------------------------------------------- 医生首页

    private static void doctorStatus() {
        // 绑定的妈妈数与她们发来的未读消息数
        RestMethods.put("DoctorInfos.GetBindUsersStatus", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                List<Store.Binding> list = c.mStore.bindingsOfDoctor(d.mId);
                int news = 0;
                for (Store.Binding b : list) {
                    Store.Account m = c.mStore.accountById(b.mUserId, 0);
                    if (m != null) {
                        news += unread(c.mStore, d.mClientNumber, m.mClientNumber);
                    }
                }
                return RestMethods.ok(bindStatus(list.size(), news));
            }
        });
        // 绑定的医生数与他们发来的未读消息数
        RestMethods.put("DoctorInfos.GetBindDoctorsStatus", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                List<JsonObject> list = c.mStore.records("DoctorGroups", d.mId);
                int news = 0;
                for (JsonObject g : list) {
                    Store.Account other = c.mStore.accountById(str(g, "DoctorInfoId"), 1);
                    if (other != null) {
                        news += unread(c.mStore, d.mClientNumber, other.mClientNumber);
                    }
                }
                return RestMethods.ok(bindStatus(list.size(), news));
            }
        });
        // 客服发给医生的未读消息数
        RestMethods.put("DoctorInfos.GetKfStatus", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                return RestMethods.ok(bindStatus(1, unread(c.mStore, d.mClientNumber, c.mStore.kf().mClientNumber)));
            }
        });
    }

    // ---------------------------------------------------------------- 医生新录的黄疸

    /** 宝宝的黄疸记录里该医生录入的、编号大于 seen 的条数。 */
    private static int doctorAdded(Store store, String babyId, String doctorId, int seen) {
        int n = 0;
        for (JsonObject r : store.records("JaundiceInfos", babyId)) {
            if (str(r, "UserType").equals("1") && str(r, "DoctorInfoId").equals(doctorId)
                    && Integer.parseInt(str(r, "JaundiceInfoId")) > seen) {
                n++;
            }
        }
        return n;
    }

    private static int seen(Store store, String key) {
        List<JsonObject> rows = store.records("UserDorctorBloodGroups", key);
        return rows.isEmpty() ? 0 : rows.get(0).get("Seen").getAsInt();
    }

    private static void bloodGroups() {
        // UserDorctorBloodGroup = {BabyInfoId, DoctorInfoId}：AddCount 为医生新录、妈妈还没看的黄疸记录数
        RestMethods.put("UserDorctorBloodGroups.UserDorctorBloodGroupInfo", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject g = c.jsonArg("UserDorctorBloodGroup");
                if (g == null) {
                    return RestMethods.fail("参数错误");
                }
                String baby = str(g, "BabyInfoId");
                String doctor = str(g, "DoctorInfoId");
                JsonObject o = new JsonObject();
                o.addProperty("UserDorctorBloodGroupId", baby + ":" + doctor);
                o.addProperty("BabyInfoId", baby);
                o.addProperty("DoctorInfoId", doctor);
                o.addProperty("AddCount", String.valueOf(doctorAdded(c.mStore, baby, doctor, seen(c.mStore, baby + ":" + doctor))));
                return RestMethods.ok(o);
            }
        });
        // 妈妈看过了：记下现有的最大编号，AddCount 归零
        RestMethods.put("UserDorctorBloodGroups.UserDorctorBloodGroupSetZero", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject g = c.jsonArg("UserDorctorBloodGroup");
                if (g == null) {
                    return RestMethods.fail("参数错误");
                }
                String key = str(g, "BabyInfoId") + ":" + str(g, "DoctorInfoId");
                int max = 0;
                for (JsonObject r : c.mStore.records("JaundiceInfos", str(g, "BabyInfoId"))) {
                    max = Math.max(max, Integer.parseInt(str(r, "JaundiceInfoId")));
                }
                JsonObject row = new JsonObject();
                row.addProperty("Seen", max);
                synchronized (c.mStore) {
                    c.mStore.table("UserDorctorBloodGroups", key).clear();
                    c.mStore.table("UserDorctorBloodGroups", key).add(row);
                }
                return RestMethods.ok("");
            }
        });
    }

    // ---------------------------------------------------------------- 视频

    private static void video() {
        // 用户最新上传的 GMs 视频；没有时 ResultValue 为 null
        RestMethods.put("Video.GetLastUserUpload", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userid");
                List<JsonObject> rows = m == null ? null : c.mStore.records("Video", m.mId);
                return RestMethods.ok(rows == null || rows.isEmpty() ? null : rows.get(0));
            }
        });
        // 医生待诊断（IsCompleted 0 且未开始）与诊断中的视频数
        RestMethods.put("Video.GetToBeDiagnosedCount", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                int toBe = 0;
                int diagnosing = 0;
                for (JsonObject v : c.mStore.records("VideoDiagnose", d.mId)) {
                    if (!str(v, "IsCompleted").equals("1")) {
                        if (str(v, "Diagnosing").equals("1")) {
                            diagnosing++;
                        } else {
                            toBe++;
                        }
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("ToBeCount", toBe);
                o.addProperty("DiagnosingCount", diagnosing);
                return RestMethods.ok(o);
            }
        });
    }

    // ---------------------------------------------------------------- 随访、大便照片

    private static void followUpAndShit() {
        // 线下用户最新的一次随访；没有时 ResultType 0
        RestMethods.put("FollowUp.GetLast", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("UserId");
                List<JsonObject> rows = m == null ? null : c.mStore.records("FollowUp", m.mId);
                return rows == null || rows.isEmpty() ? RestMethods.fail("没有记录") : RestMethods.ok(rows.get(0));
            }
        });
        // 医生（按手机号）最新的一条大便照片结果；没有时 ResultType 0
        RestMethods.put("ShitInfos.GetLast", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.mStore.accountByMobile(c.arg("mobile"));
                List<JsonObject> rows = d == null ? null : c.mStore.records("ShitPhotoRecords", d.mId);
                return rows == null || rows.isEmpty() ? RestMethods.fail("没有记录") : RestMethods.ok(rows.get(0));
            }
        });
    }

    // ---------------------------------------------------------------- 付费

    private static void codePay() {
        // 黄疸拍照是否要付费：应答是顶层的 JaundiceResultItem（不包在 ResultValue 里），IsPay 1 = 须先支付
        RestMethods.put("Payments.GetCodePayStatus", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userId");
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                JsonObject o = Store.data("codepay.json").getAsJsonObject().deepCopy();
                o.addProperty("ResultType", "1");
                o.addProperty("IsPay", 1);
                o.addProperty("UserId", Integer.parseInt(m.mId));
                o.addProperty("UserType", 0);
                return o;
            }
        });
    }
}
