/*
 * 后端替身（代替应用服务端的 API/Nuzad/RestServer）的黄疸随访与诊断报告方法族：
 * FollowUp.Page / GetEvaluations / GetLast（线下妈妈的黄疸自测随访），Video.GetDiagHospital（GMs 诊断医院）。
 * 随访：妈妈宝宝的黄疸记录（JaundiceInfos：经皮、采血、拍照）里还没归入报告的那些是“诊断中”的一次随访
 * （FollowUpId 0）；医院诊断完（diagnose，由医院一侧调用，应用里没有这一步）就成一份报告：给它编号、
 * 报告地址，并加一条“综合”评估（本次随访的最高值与风险）。
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.RestMethods.Call;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class FollowUpMethods {

    private static final String FAMILY = "FollowUp";
    /** 报告页地址：诊断时把报告页存成文件，和聊天图片一样由 handleOther 答出 */
    static final String REPORT_PATH = "/IM/Report/";

    private FollowUpMethods() {
    }

    static void register() {
        RestMethods.put("FollowUp.Page", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userId");
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                List<JsonObject> rows = new ArrayList<JsonObject>();
                synchronized (c.mStore) {
                    List<JsonObject> open = openRecords(c.mStore, m);
                    if (!open.isEmpty()) {
                        rows.add(followUp(m, 0, open, ""));
                    }
                    for (JsonObject f : c.mStore.table(FAMILY, m.mId)) {
                        rows.add(shown(f));
                    }
                }
                return RecordMethods.page(rows, c.intArg("Page", 1), c.intArg("Size", 15), FAMILY);
            }
        });
        RestMethods.put("FollowUp.GetEvaluations", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("UserId");
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                int id = c.intArg("FollowUpId", 0);
                synchronized (c.mStore) {
                    if (id == 0) {
                        return RestMethods.ok(evaluations(m, openRecords(c.mStore, m), 0));
                    }
                    for (JsonObject f : c.mStore.table(FAMILY, m.mId)) {
                        if (f.get("FollowUpId").getAsInt() == id) {
                            return RestMethods.ok(f.get("_evaluations"));
                        }
                    }
                }
                return RestMethods.fail("随访不存在");
            }
        });
        RestMethods.put("FollowUp.GetLast", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userId");
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                List<JsonObject> done = c.mStore.records(FAMILY, m.mId);
                return done.isEmpty() ? RestMethods.fail("没有诊断报告") : RestMethods.ok(shown(done.get(0)));
            }
        });
    }

    /**
     * 医院一侧：诊断完妈妈正在进行的随访，出一份报告（编号、报告地址、各条评估与一条综合评估）。
     * 没有待诊断的记录时返回 0。
     */
    public static int diagnose(Store store, String motherMobile) {
        Store.Account m = store.accountByMobile(motherMobile);
        synchronized (store) {
            List<JsonObject> open = openRecords(store, m);
            if (open.isEmpty()) {
                return 0;
            }
            int id = Integer.parseInt(store.nextId());
            JsonObject f = followUp(m, id, open, "http://www.app.example" + REPORT_PATH + id + ".htm");
            JsonArray ev = evaluations(m, open, id);
            // 综合：本次随访的最高值（mg/dL）与它的风险
            JsonObject top = null;
            for (JsonElement e : ev) {
                if (top == null || e.getAsJsonObject().get("JaundiceValue").getAsDouble() > top.get("JaundiceValue").getAsDouble()) {
                    top = e.getAsJsonObject();
                }
            }
            JsonObject all = top.deepCopy();
            all.addProperty("EvaluationId", Integer.parseInt(store.nextId()));
            all.addProperty("ValueType", 4);
            all.addProperty("Position", 0);
            all.addProperty("CreateTime", Store.now("yyyy-MM-dd HH:mm:ss"));
            ev.add(all);
            JsonArray ids = new JsonArray();
            for (JsonObject r : open) {
                ids.add(r.get("JaundiceInfoId"));
            }
            f.add("_records", ids);
            f.add("_evaluations", ev);
            f.addProperty("_sort", String.format(Locale.US, "%010d", id));
            store.insert(FAMILY, m.mId, f, "_sort");
            StringBuilder page = new StringBuilder("<html><body><h3>黄疸随访评估报告</h3><p>")
                    .append(f.get("BornHoursDisplay").getAsString()).append("</p><ul>");
            for (JsonElement e : ev) {
                JsonObject o = e.getAsJsonObject();
                page.append("<li>").append(o.get("CreateTime").getAsString())
                        .append(String.format(Locale.US, " %.1f mg/dL", o.get("JaundiceValue").getAsDouble())).append("</li>");
            }
            page.append("</ul></body></html>");
            store.putFile(REPORT_PATH + id + ".htm", new Req.Part(id + ".htm", "text/html; charset=utf-8",
                    page.toString().getBytes(StandardCharsets.UTF_8)));
            return id;
        }
    }

    /** 妈妈宝宝的黄疸记录里还没归入任何报告的（旧的在前）。 */
    private static List<JsonObject> openRecords(Store store, Store.Account m) {
        Set<String> used = new HashSet<String>();
        for (JsonObject f : store.table(FAMILY, m.mId)) {
            for (JsonElement e : f.getAsJsonArray("_records")) {
                used.add(e.getAsString());
            }
        }
        List<JsonObject> open = new ArrayList<JsonObject>();
        for (JsonObject r : store.records("JaundiceInfos", m.mBaby.BabyInfoId)) {
            if (!used.contains(r.get("JaundiceInfoId").getAsString())) {
                open.add(0, r);
            }
        }
        return open;
    }

    /** 一次随访的列表项 JaundiceDiagnosticsItem。 */
    private static JsonObject followUp(Store.Account m, int id, List<JsonObject> records, String reportUrl) {
        long begin = time(records.get(0));
        long end = time(records.get(records.size() - 1));
        int photos = 0;
        for (JsonObject r : records) {
            if ("2".equals(r.get("MeasurementType").getAsString())) {
                photos++;
            }
        }
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
        long minutes = (end - begin) / 60000L;
        long born = born(m);
        JsonObject o = new JsonObject();
        o.addProperty("FollowUpId", id);
        o.addProperty("FollowUpContent", "");
        o.addProperty("BornHoursDisplay", born < 0 ? "" : "出生" + Math.max(0, (begin - born) / 3600000L) + "小时");
        o.addProperty("PhotoCount", photos);
        o.addProperty("BeginTimeDisplay", f.format(begin));
        o.addProperty("EndTimeDisplay", f.format(end));
        o.addProperty("DurationDisplay", minutes >= 60 ? minutes / 60 + "小时" + minutes % 60 + "分钟" : minutes + "分钟");
        o.addProperty("DictReportSrc", reportUrl);
        return o;
    }

    /** 各条记录的评估 JaundiceEvaluationItem：值换成 mg/dL；拍照 1、经皮 2、采血 3。 */
    private static JsonArray evaluations(Store.Account m, List<JsonObject> records, int followUpId) {
        JsonArray a = new JsonArray();
        for (JsonObject r : records) {
            String type = r.get("MeasurementType").getAsString();
            double v = Double.parseDouble(r.get("JaundiceValue").getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("EvaluationId", r.get("JaundiceInfoId").getAsInt());
            o.addProperty("PhotoRecordId", r.has("PhotoRecordId") ? r.get("PhotoRecordId").getAsInt() : 0);
            o.addProperty("PhotoGroupId", followUpId);
            o.addProperty("JaundiceValue", type.equals("1") ? v / 17.1 : v);
            o.addProperty("ValueType", type.equals("2") ? 1 : type.equals("0") ? 2 : 3);
            o.addProperty("Position", r.get("Position").getAsInt());
            o.addProperty("Risk", r.get("Risk").getAsString());
            o.addProperty("CreateTime", r.get("RecordDate").getAsString() + " " + RecordMethods.normTime(r.get("RecordTime").getAsString())
                    + (r.get("RecordTime").getAsString().length() <= 5 ? ":00" : ""));
            a.add(o);
        }
        return a;
    }

    /** 列表与 GetLast 应答里去掉内部字段。 */
    private static JsonObject shown(JsonObject f) {
        JsonObject o = f.deepCopy();
        o.remove("_records");
        o.remove("_evaluations");
        o.remove("_sort");
        return o;
    }

    private static long time(JsonObject r) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(r.get("RecordDate").getAsString() + " "
                    + RecordMethods.normTime(r.get("RecordTime").getAsString()).substring(0, 5)).getTime();
        } catch (ParseException | StringIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /** 宝宝出生时刻（毫秒），生日未知时为 -1。 */
    static long born(Store.Account m) {
        String b = m.mBaby == null ? null : m.mBaby.Birthday;
        if (b == null || b.length() < 10) {
            return -1;
        }
        String[] dt = RecordMethods.splitDateTime(b);
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(dt[0] + " "
                    + (dt[1].length() >= 5 ? dt[1].substring(0, 5) : "00:00")).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
