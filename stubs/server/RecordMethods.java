/*
 * 后端替身（代替应用服务端的 API/Nuzad/RestServer）的记录类方法族：宝宝的体温、喂养、大小便、生长、
 * 医院黄疸记录、黄疸记录 JaundiceInfos（按 BabyInfoId 存），孕期的胎动、宫缩、孕妇指标、胎儿指标、胎心记录（按 UserInfoId 存）；
 * 新增即存，分页新的在前（页码从 1 起），删除按记录 id，GetLastHealthRecord / GetLastRecordForAllPregnancy
 * 取每类最新的一条。
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import server.RestMethods.Call;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class RecordMethods {

    /** 排序用的隐藏字段：日期 时间 编号，新的在前；应答里去掉。 */
    private static final String SORT = "_sort";

    private RecordMethods() {
    }

    static void register() {
        babyFamily("BodyTemperatureInfos", "BodyTemperatureInfoId", "bodytemperatureinfo", "TemperatureDate", "TemperatureTime",
                "bodyTemperatureinfoinsert", "bodyTemperatureinfoPageing", "bodyTemperatureinfodelete");
        babyFamily("FeedInfos", "FeedInfoId", "feedinfo", "FeedDate", "FeedTime",
                "feedinfoinsert", "FeedInfoPageing", "feedinfodelete");
        babyFamily("ShitInfos", "ShitInfoId", "ShitInfo", "ShitDate", "ShitTime",
                "ShitInfoinsert", "ShitInfoPageing", "ShitInfodelete");
        babyFamily("GrowthInfos", "GrowthInfoId", "GrowthInfo", "GrowthDate", "GrowthTime",
                "GrowthInfoinsert", "GrowthInfoPageing", "GrowthInfodelete");
        hospitalJaundice();
        jaundiceInfos();
        lastHealthRecord();
        fetalMovement();
        uterineContraction();
        indicators();
        fhr();
        lastPregnancyRecord();
    }

    // ---------------------------------------------------------------- 共用

    /** "9:05" → "09:05"，"9:05:03" → "09:05:03"；其他原样。 */
    static String normTime(String t) {
        if (t == null) {
            return "";
        }
        t = t.trim();
        return t.matches("\\d:\\d\\d(:\\d\\d)?") ? "0" + t : t;
    }

    /** "yyyy-MM-dd H:mm[:ss]" 拆成日期与时间（时间补成两位小时）。 */
    static String[] splitDateTime(String s) {
        s = s == null ? "" : s.trim().replace('T', ' ');
        int sp = s.indexOf(' ');
        if (sp < 0) {
            return new String[] {s, ""};
        }
        return new String[] {s.substring(0, sp), normTime(s.substring(sp + 1))};
    }

    private static String sortKey(String date, String time, int id) {
        String t = normTime(time);
        if (t.length() == 5) {
            t += ":00";
        }
        return date + " " + t + " " + String.format("%010d", id);
    }

    /** 存一条记录：给它编号（idField，数字）与排序键。 */
    private static JsonObject save(Call c, String family, String owner, String idField, JsonObject rec, String date, String time) {
        int id = Integer.parseInt(c.mStore.nextId());
        rec.addProperty(idField, id);
        rec.addProperty(SORT, sortKey(date, time, id));
        return c.mStore.insert(family, owner, rec, SORT);
    }

    private static JsonObject clean(JsonObject rec) {
        JsonObject o = rec.deepCopy();
        o.remove(SORT);
        return o;
    }

    private static JsonArray cleanAll(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows) {
            a.add(clean(r));
        }
        return a;
    }

    /** 分页应答：{"ResultType":1,"PageValue":{...,"TotalPageCount":n},"ResultValue":[本页]}，page 从 1 起。 */
    static <T extends JsonElement> JsonObject page(List<T> rows, int page, int size, String table) {
        if (size <= 0) {
            size = 15;
        }
        if (page <= 0) {
            page = 1;
        }
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
            JsonElement e = rows.get(i);
            items.add(e.isJsonObject() ? clean(e.getAsJsonObject()) : e);
        }
        JsonObject pv = new JsonObject();
        pv.addProperty("TableName", table);
        pv.addProperty("PageIndex", page);
        pv.addProperty("PageSize", size);
        pv.addProperty("TotalCount", rows.size());
        pv.addProperty("RecorderCount", rows.size());
        pv.addProperty("TotalPageCount", (rows.size() + size - 1) / size);
        JsonObject o = new JsonObject();
        o.addProperty("ResultType", 1);
        o.add("PageValue", pv);
        o.add("ResultValue", items);
        return o;
    }

    private static int pageIndex(Call c) {
        return c.intArg(c.arg("PageIndex").isEmpty() ? "Page" : "PageIndex", 1);
    }

    private static int pageSize(Call c) {
        return c.intArg(c.arg("PageSize").isEmpty() ? "Size" : "PageSize", 15);
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(String s) {
        try {
            return (int) Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 数值字段：空串存成 null（应用按 float/int 读，null 保持 0）。 */
    private static void putNumber(JsonObject o, String field, String value) {
        if (value == null || value.trim().isEmpty()) {
            o.add(field, JsonNull.INSTANCE);
        } else {
            o.addProperty(field, value.trim());
        }
    }

    /** 孕周文字，如 "孕12周+3天"；没有预产期时为 ""。 */
    static String pregnancyText(Store.Account mother, String date) {
        int days = RestMethods.pregnancyDays(mother, date);
        if (days < 0) {
            return "";
        }
        return "孕" + days / 7 + "周" + (days % 7 == 0 ? "" : "+" + days % 7 + "天");
    }

    private static Store.Account babyOwner(Call c, String babyId) {
        if (babyId.isEmpty()) {
            return c.mMe.mRole == 0 ? c.mMe : null;
        }
        return c.mStore.accountByBabyId(babyId);
    }

    // ---------------------------------------------------------------- 宝宝记录

    /** 体温、喂养、大小便、生长：新增参数是一段 JSON（含 BabyInfoId、日期、时间），分页 PageIndex/PageSize/BabyInfoId。 */
    private static void babyFamily(final String family, final String idField, final String jsonArg,
                                   final String dateField, final String timeField,
                                   String insert, String pageing, String delete) {
        RestMethods.put(family + "." + insert, new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject rec = c.jsonArg(jsonArg);
                if (rec == null) {
                    return RestMethods.fail("参数错误");
                }
                Store.Account owner = babyOwner(c, str(rec, "BabyInfoId"));
                if (owner == null || owner.mBaby == null) {
                    return RestMethods.fail("宝宝不存在");
                }
                String createTime = Store.now("yyyy-MM-dd HH:mm:ss");
                rec.addProperty("BabyInfoId", owner.mBaby.BabyInfoId);
                if (str(rec, "CreateTime").isEmpty()) {
                    rec.addProperty("CreateTime", createTime);
                }
                if (str(rec, "Status").isEmpty()) {
                    rec.addProperty("Status", "1");
                }
                String date = str(rec, dateField).isEmpty() ? str(rec, "CreateTime").substring(0, 10) : str(rec, dateField);
                String time = str(rec, timeField).isEmpty() ? splitDateTime(str(rec, "CreateTime"))[1] : str(rec, timeField);
                rec.addProperty(dateField, date);
                rec.addProperty(timeField, time);
                JsonObject saved = save(c, family, owner.mBaby.BabyInfoId, idField, rec, date, time);
                return RestMethods.ok(saved.get(idField));
            }
        });
        RestMethods.put(family + "." + pageing, babyPage(family));
        RestMethods.put(family + "." + delete, new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                return c.mStore.delete(family, idField, c.arg(idField)) ? RestMethods.ok("") : RestMethods.fail("记录不存在");
            }
        });
    }

    /** 宝宝一个方法族的记录分页（BabyInfoId、pageIndex、pageSize），新的在前。 */
    private static RestMethods.Method babyPage(final String family) {
        return new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account owner = babyOwner(c, c.arg("BabyInfoId"));
                if (owner == null || owner.mBaby == null) {
                    return RestMethods.fail("宝宝不存在");
                }
                return page(c.mStore.records(family, owner.mBaby.BabyInfoId), pageIndex(c), pageSize(c), family);
            }
        };
    }

    /** 医院测的黄疸：Insert(BabyInfoId, JaundiceValue, RecordTime "yyyy-MM-dd H:mm", UnitType)、Page、Delete、GetLastHospitalJaundice。 */
    private static void hospitalJaundice() {
        final String family = "HospitalJaundice";
        RestMethods.put("HospitalJaundice.Insert", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account owner = babyOwner(c, c.arg("BabyInfoId"));
                if (owner == null || owner.mBaby == null || c.arg("JaundiceValue").isEmpty()) {
                    return RestMethods.fail("参数错误");
                }
                String[] dt = splitDateTime(c.arg("RecordTime"));
                if (dt[0].isEmpty()) {
                    dt = splitDateTime(Store.now("yyyy-MM-dd HH:mm"));
                }
                JsonObject rec = new JsonObject();
                rec.addProperty("BabyInfoId", owner.mBaby.BabyInfoId);
                rec.addProperty("RecordDate", dt[0]);
                rec.addProperty("RecordTime", dt[1]);
                rec.addProperty("Value", c.arg("JaundiceValue"));
                rec.addProperty("UnitType", num(c.arg("UnitType")));
                rec.addProperty("CreateTime", Store.now("yyyy-MM-dd HH:mm:ss"));
                return RestMethods.ok(save(c, family, owner.mBaby.BabyInfoId, "HospitalJaundiceId", rec, dt[0], dt[1]).get("HospitalJaundiceId"));
            }
        });
        RestMethods.put("HospitalJaundice.Page", babyPage(family));
        RestMethods.put("HospitalJaundice.Delete", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                return c.mStore.delete(family, "HospitalJaundiceId", c.arg("hospitalJaundiceId"))
                        ? RestMethods.ok("") : RestMethods.fail("记录不存在");
            }
        });
        RestMethods.put("HospitalJaundice.GetLastHospitalJaundice", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account owner = babyOwner(c, c.arg("BabyInfoId"));
                if (owner == null || owner.mBaby == null) {
                    return RestMethods.fail("宝宝不存在");
                }
                List<JsonObject> rows = c.mStore.records(family, owner.mBaby.BabyInfoId);
                return rows.isEmpty() ? RestMethods.fail("没有记录") : RestMethods.ok(clean(rows.get(0)));
            }
        });
    }

    /**
     * 黄疸记录（JaundiceInfos）：MeasurementType "0" 经皮（mg/dL）、"1" 血清（μmol/L，Unit 1）、"2" 拍照；
     * Risk 按宝宝出生小时数查 data/jaundicerisk.json（mg/dL）："1" 低于 75 百分位线，"2" 75–95，"3" 高于 95。
     * 医生录入 DoctorAddJaundiceInfo(RecordDateTime, JaundiceValue, MeasurementType, BabyId, DoctorId)、
     * 改 UpdateJaundiceInfo(RecordDateTime, JaundiceValue, BabyId, RecordId)、妈妈录入 PhotoRecords.AddTcb/AddTsb
     * (userId, JaundiceValue mg/dL, RecordTime)，分页 JaundiceInfoPageing / JaundiceInfoByDoctorInfoIdPageing，
     * 删除 JaundiceInfodelete(JaundiceInfoid)，最新一条 GetLast(UserId, Type 0 妈妈 / 1 医生)。
     */
    private static void jaundiceInfos() {
        final String family = "JaundiceInfos";
        RestMethods.put("JaundiceInfos.DoctorAddJaundiceInfo", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account owner = babyOwner(c, c.arg("BabyId"));
                if (owner == null || owner.mBaby == null || c.arg("JaundiceValue").isEmpty()) {
                    return RestMethods.fail("参数错误");
                }
                JsonObject rec = jaundice(owner, c.arg("RecordDateTime"), c.arg("JaundiceValue"),
                        String.valueOf(num(c.arg("MeasurementType"))), "1", c.arg("DoctorId"));
                return RestMethods.ok(saveJaundice(c, owner, rec));
            }
        });
        RestMethods.put("JaundiceInfos.UpdateJaundiceInfo", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account owner = babyOwner(c, c.arg("BabyId"));
                if (owner == null || owner.mBaby == null) {
                    return RestMethods.fail("宝宝不存在");
                }
                String id = c.arg("RecordId");
                synchronized (c.mStore) {
                    JsonObject old = null;
                    for (JsonObject r : c.mStore.table(family, owner.mBaby.BabyInfoId)) {
                        if (str(r, "JaundiceInfoId").equals(id)) {
                            old = r;
                        }
                    }
                    if (old != null) {
                        String time = c.arg("RecordDateTime").isEmpty()
                                ? str(old, "RecordDate") + " " + str(old, "RecordTime") : c.arg("RecordDateTime");
                        String value = c.arg("JaundiceValue").isEmpty() ? str(old, "JaundiceValue") : c.arg("JaundiceValue");
                        JsonObject rec = jaundice(owner, time, value, str(old, "MeasurementType"),
                                str(old, "UserType"), str(old, "DoctorInfoId"));
                        rec.addProperty("JaundiceInfoId", num(id));
                        rec.addProperty("CreateTime", str(old, "CreateTime"));
                        rec.addProperty(SORT, sortKey(str(rec, "RecordDate"), str(rec, "RecordTime"), num(id)));
                        c.mStore.delete(family, "JaundiceInfoId", id);
                        c.mStore.insert(family, owner.mBaby.BabyInfoId, rec, SORT);
                        return RestMethods.ok(num(id));
                    }
                }
                return RestMethods.fail("记录不存在");
            }
        });
        RestMethods.put("PhotoRecords.AddTcb", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                return motherJaundice(c, "0", c.arg("JaundiceValue"));
            }
        });
        RestMethods.put("PhotoRecords.AddTsb", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                // 传来的是 mg/dL，血清记录存 μmol/L
                String v = c.arg("JaundiceValue");
                try {
                    v = String.format(Locale.US, "%.1f", Double.parseDouble(v) * 17.1);
                } catch (NumberFormatException e) {
                    return RestMethods.fail("参数错误");
                }
                return motherJaundice(c, "1", v);
            }
        });
        RestMethods.put("JaundiceInfos.JaundiceInfoPageing", babyPage(family));
        RestMethods.put("JaundiceInfos.JaundiceInfoByDoctorInfoIdPageing", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.doctor("DoctorInfoId");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                return page(doctorJaundice(c, d), pageIndex(c), pageSize(c), family);
            }
        });
        RestMethods.put("JaundiceInfos.JaundiceInfodelete", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                return c.mStore.delete(family, "JaundiceInfoId", c.arg("JaundiceInfoid")) ? RestMethods.ok("") : RestMethods.fail("记录不存在");
            }
        });
        RestMethods.put("JaundiceInfos.GetLast", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                List<JsonObject> rows;
                if (c.intArg("Type", c.mMe.mRole) == 1) {
                    Store.Account d = c.doctor("UserId");
                    rows = d == null ? new ArrayList<JsonObject>() : doctorJaundice(c, d);
                } else {
                    Store.Account m = c.mother("UserId");
                    rows = m == null ? new ArrayList<JsonObject>() : c.mStore.records(family, m.mBaby.BabyInfoId);
                }
                return rows.isEmpty() ? RestMethods.fail("没有记录") : RestMethods.ok(clean(rows.get(0)));
            }
        });
    }

    private static JsonObject motherJaundice(Call c, String type, String value) {
        Store.Account m = c.mother("userId");
        if (m == null || value.isEmpty()) {
            return RestMethods.fail("参数错误");
        }
        JsonObject rec = jaundice(m, c.arg("RecordTime"), value, type, "0", "");
        return RestMethods.ok(saveJaundice(c, m, rec));
    }

    private static JsonElement saveJaundice(Call c, Store.Account owner, JsonObject rec) {
        return save(c, "JaundiceInfos", owner.mBaby.BabyInfoId, "JaundiceInfoId", rec,
                str(rec, "RecordDate"), str(rec, "RecordTime")).get("JaundiceInfoId");
    }

    /** 一条黄疸记录（未编号）。 */
    private static JsonObject jaundice(Store.Account owner, String recordTime, String value, String type,
                                       String userType, String doctorId) {
        String[] dt = splitDateTime(recordTime);
        if (dt[0].isEmpty()) {
            dt = splitDateTime(Store.now("yyyy-MM-dd HH:mm"));
        }
        JsonObject r = new JsonObject();
        r.addProperty("BabyInfoId", owner.mBaby.BabyInfoId);
        r.addProperty("JaundiceValue", value);
        r.addProperty("MeasurementType", type);
        r.addProperty("Unit", type.equals("1") ? 1 : 0);
        r.addProperty("Risk", jaundiceRisk(owner, dt[0] + " " + dt[1], value, type.equals("1")));
        r.addProperty("UserType", userType);
        r.addProperty("DoctorInfoId", doctorId);
        r.addProperty("RecordDate", dt[0]);
        r.addProperty("RecordTime", dt[1]);
        r.addProperty("CreateTime", Store.now("yyyy-MM-dd HH:mm:ss"));
        r.addProperty("Position", 0);
        r.addProperty("Bilirubin", "");
        r.addProperty("PhotoUrl", "");
        r.addProperty("ClientPhotoUrl", "");
        r.addProperty("ParentId", "0");
        return r;
    }

    /** 风险等级：宝宝生日未知时按表的最后一行（出生一周左右）判。 */
    static String jaundiceRisk(Store.Account owner, String recordTime, String value, boolean umol) {
        double mg;
        try {
            mg = Double.parseDouble(value.trim()) / (umol ? 17.1 : 1);
        } catch (NumberFormatException e) {
            return "1";
        }
        int hours = Integer.MAX_VALUE;
        String birthday = owner.mBaby.Birthday;
        if (birthday != null && birthday.length() >= 10) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                String[] b = splitDateTime(birthday);
                long born = f.parse(b[0] + " " + (b[1].length() >= 5 ? b[1].substring(0, 5) : "00:00")).getTime();
                long at = f.parse(recordTime.substring(0, Math.min(16, recordTime.length()))).getTime();
                hours = (int) Math.max(0, (at - born) / 3600000L);
            } catch (ParseException | StringIndexOutOfBoundsException e) {
                hours = Integer.MAX_VALUE;
            }
        }
        JsonObject row = RestMethods.riskRow(hours);
        if (mg >= row.get("High").getAsDouble()) {
            return "3";
        }
        return mg >= row.get("Middle").getAsDouble() ? "2" : "1";
    }

    /** 医生绑定的所有宝宝的黄疸记录，新的在前。 */
    private static List<JsonObject> doctorJaundice(Call c, Store.Account d) {
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (Store.Binding b : c.mStore.bindingsOfDoctor(d.mId)) {
            all.addAll(c.mStore.records("JaundiceInfos", b.mBabyId));
        }
        Collections.sort(all, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(b, SORT).compareTo(str(a, SORT));
            }
        });
        return all;
    }

    /** 宝宝各类记录最新的一条：Temperature、Feed、ShitAndPee、Growth、HospitalJaundice，没有的为 null。 */
    private static void lastHealthRecord() {
        RestMethods.put("BabyInfos.GetLastHealthRecord", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account owner = babyOwner(c, c.arg("BabyInfoId"));
                if (owner == null || owner.mBaby == null) {
                    return RestMethods.fail("宝宝不存在");
                }
                String baby = owner.mBaby.BabyInfoId;
                JsonObject r = new JsonObject();
                JsonObject t = newest(c, "BodyTemperatureInfos", baby);
                r.add("Temperature", t == null ? JsonNull.INSTANCE
                        : last(t, "TemperatureDate", "TemperatureTime", "Value", str(t, "TemperatureValue")));
                JsonObject f = newest(c, "FeedInfos", baby);
                JsonObject feed = f == null ? null : last(f, "FeedDate", "FeedTime", "Value", str(f, "FeedValue"));
                if (feed != null) {
                    feed.addProperty("FeedType", num(str(f, "FeedType")));
                }
                r.add("Feed", feed == null ? JsonNull.INSTANCE : feed);
                JsonObject s = newest(c, "ShitInfos", baby);
                JsonObject shit = s == null ? null : last(s, "ShitDate", "ShitTime", "Color", str(s, "ShitColorId"));
                if (shit != null) {
                    shit.addProperty("ShitType", num(str(s, "ShitType")));
                }
                r.add("ShitAndPee", shit == null ? JsonNull.INSTANCE : shit);
                JsonObject g = newest(c, "GrowthInfos", baby);
                JsonObject growth = g == null ? null : last(g, "GrowthDate", "GrowthTime", "Weight", str(g, "Weight"));
                if (growth != null) {
                    growth.addProperty("Height", str(g, "Height"));
                }
                r.add("Growth", growth == null ? JsonNull.INSTANCE : growth);
                JsonObject h = newest(c, "HospitalJaundice", baby);
                JsonObject hj = h == null ? null : last(h, "RecordDate", "RecordTime", "Value", str(h, "Value"));
                if (hj != null) {
                    hj.addProperty("UnitType", num(str(h, "UnitType")));
                }
                r.add("HospitalJaundice", hj == null ? JsonNull.INSTANCE : hj);
                return RestMethods.ok(r);
            }
        });
    }

    private static JsonObject newest(Call c, String family, String owner) {
        List<JsonObject> rows = c.mStore.records(family, owner);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static JsonObject last(JsonObject rec, String dateField, String timeField, String valueName, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("RecordDate", str(rec, dateField));
        o.addProperty("RecordTime", str(rec, timeField));
        o.addProperty(valueName, value);
        return o;
    }

    // ---------------------------------------------------------------- 孕期记录（按 UserInfoId）

    private static Store.Account mother(Call c) {
        return c.mother("userid");
    }

    /** 按日期分组（新的日期在前），每组 {UserId, Date, PregnancyDays, Records:[...]}；summary 补组内合计。 */
    private interface Summary {
        void fill(JsonObject group, List<JsonObject> records);
    }

    private static List<JsonObject> groupByDate(Store.Account m, List<JsonObject> rows, Summary summary) {
        Map<String, List<JsonObject>> byDate = new LinkedHashMap<String, List<JsonObject>>();
        for (JsonObject r : rows) {
            String date = str(r, "Date");
            List<JsonObject> list = byDate.get(date);
            if (list == null) {
                list = new ArrayList<JsonObject>();
                byDate.put(date, list);
            }
            list.add(r);
        }
        List<JsonObject> groups = new ArrayList<JsonObject>();
        for (Map.Entry<String, List<JsonObject>> e : byDate.entrySet()) {
            groups.add(group(m, e.getKey(), e.getValue(), summary));
        }
        return groups;
    }

    private static JsonObject group(Store.Account m, String date, List<JsonObject> records, Summary summary) {
        JsonObject g = new JsonObject();
        g.addProperty("UserId", num(m.mId));
        g.addProperty("Date", date);
        g.addProperty("PregnancyDays", pregnancyText(m, date));
        g.add("Records", cleanAll(records));
        if (summary != null) {
            summary.fill(g, records);
        }
        return g;
    }

    private static List<JsonObject> onDate(List<JsonObject> rows, String date) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject r : rows) {
            if (str(r, "Date").equals(date)) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * 一类孕期记录：add 存 adder 做的记录（编号字段 idField）；分页时 grouped 为 true 则按日期分组
     * （summary 补合计，可为 null），否则逐条并补 PregnancyDays；getByDate（可为 null）取某天一组；delete 按 recordid 删。
     */
    private static void pregnancyFamily(final String family, final String idField, String add, final Adder adder,
                                        String pageName, final boolean grouped, final Summary summary,
                                        String getByDate, String delete) {
        RestMethods.put(add, new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = mother(c);
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                JsonObject rec = adder.make(c, m);
                if (rec == null) {
                    return RestMethods.fail("参数错误");
                }
                String[] dt = splitDateTime(str(rec, "RecordTime"));
                return RestMethods.ok(save(c, family, m.mId, idField, rec, dt[0], dt[1]).get(idField));
            }
        });
        RestMethods.put(pageName, new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = mother(c);
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                List<JsonObject> rows = c.mStore.records(family, m.mId);
                if (!grouped) {
                    List<JsonObject> out = new ArrayList<JsonObject>();
                    for (JsonObject r : rows) {
                        JsonObject o = clean(r);
                        o.addProperty("PregnancyDays", pregnancyText(m, str(r, "Date")));
                        out.add(o);
                    }
                    return page(out, pageIndex(c), pageSize(c), family);
                }
                return page(groupByDate(m, rows, summary), pageIndex(c), pageSize(c), family);
            }
        });
        if (getByDate != null) {
            RestMethods.put(getByDate, new RestMethods.Method() {
                @Override
                public JsonObject call(Call c) {
                    Store.Account m = mother(c);
                    if (m == null) {
                        return RestMethods.fail("用户不存在");
                    }
                    String date = c.arg("date").isEmpty() ? Store.now("yyyy-MM-dd") : c.arg("date").substring(0, Math.min(10, c.arg("date").length()));
                    JsonArray list = new JsonArray();
                    list.add(group(m, date, onDate(c.mStore.records(family, m.mId), date), summary));
                    return RestMethods.ok(list);
                }
            });
        }
        RestMethods.put(delete, new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                return c.mStore.delete(family, idField, c.arg("recordid")) ? RestMethods.ok("") : RestMethods.fail("记录不存在");
            }
        });
    }

    /** 从参数做一条记录（含 Date 与 RecordTime），参数不对时返回 null。 */
    private interface Adder {
        JsonObject make(Call c, Store.Account mother);
    }

    /** 胎动：AddFetalMovement(userid, moveCount, clickCount, beginTime, endTime, duration 分钟)，记在当天。 */
    private static void fetalMovement() {
        pregnancyFamily("FetalMovement", "Id", "HealthRecord.AddFetalMovement", new Adder() {
            @Override
            public JsonObject make(Call c, Store.Account m) {
                if (c.arg("moveCount").isEmpty()) {
                    return null;
                }
                String date = Store.now("yyyy-MM-dd");
                JsonObject r = new JsonObject();
                r.addProperty("Date", date);
                r.addProperty("BeginTime", normTime(c.arg("beginTime")));
                r.addProperty("EndTime", normTime(c.arg("endTime")));
                r.addProperty("ClickCount", String.valueOf(num(c.arg("clickCount"))));
                r.addProperty("MoveCount", String.valueOf(num(c.arg("moveCount"))));
                r.addProperty("Duration", String.valueOf(num(c.arg("duration"))));
                r.addProperty("RecordTime", date + " " + normTime(c.arg("beginTime")));
                return r;
            }
        }, "HealthRecord.PageFetalMovement", true, new Summary() {
            @Override
            public void fill(JsonObject g, List<JsonObject> records) {
                int clicks = 0;
                int moves = 0;
                int minutes = 0;
                for (JsonObject r : records) {
                    clicks += num(str(r, "ClickCount"));
                    moves += num(str(r, "MoveCount"));
                    minutes += num(str(r, "Duration"));
                }
                // 12 小时胎动数：按记录时段的每小时胎动数推算
                int hours12 = minutes > 0 ? Math.round(moves * 60f * 12 / minutes) : 0;
                g.addProperty("TotalClickCount", String.valueOf(clicks));
                g.addProperty("TotalMoveCount", String.valueOf(moves));
                g.addProperty("TotalDuartion", String.valueOf(minutes));
                g.addProperty("MoveCount_Hours12", String.valueOf(hours12));
                g.addProperty("MoveCount_Hours12_RiskContent", hours12 >= 30 ? "正常" : hours12 >= 20 ? "注意" : "异常");
            }
        }, "HealthRecord.GetFetalMovement", "HealthRecord.DeleteFetalMovement");
    }

    /** 宫缩：AddUterineContraction(userid, beginTime "HH:mm:ss", duration 秒, interval 秒)，记在当天。 */
    private static void uterineContraction() {
        pregnancyFamily("UterineContraction", "Id", "HealthRecord.AddUterineContraction", new Adder() {
            @Override
            public JsonObject make(Call c, Store.Account m) {
                if (c.arg("beginTime").isEmpty()) {
                    return null;
                }
                String date = Store.now("yyyy-MM-dd");
                JsonObject r = new JsonObject();
                r.addProperty("Date", date);
                r.addProperty("BeginTime", normTime(c.arg("beginTime")));
                r.addProperty("Duration", num(c.arg("duration")));
                r.addProperty("Interval", num(c.arg("interval")));
                r.addProperty("RecordTime", date + " " + normTime(c.arg("beginTime")));
                return r;
            }
        }, "HealthRecord.PageUterineContraction", true, new Summary() {
            @Override
            public void fill(JsonObject g, List<JsonObject> records) {
                int duration = 0;
                int interval = 0;
                int intervals = 0;
                for (JsonObject r : records) {
                    duration += num(str(r, "Duration"));
                    if (num(str(r, "Interval")) > 0) {
                        interval += num(str(r, "Interval"));
                        intervals++;
                    }
                }
                g.addProperty("TotalCount", String.valueOf(records.size()));
                g.addProperty("AverageDuration", records.isEmpty() ? 0 : duration / records.size());
                g.addProperty("AverageInterval", intervals == 0 ? 0 : interval / intervals);
            }
        }, "HealthRecord.GetUterineContraction", "HealthRecord.DeleteUterineContraction");
    }

    /** 孕妇指标与胎儿指标：按 RecordTime（"yyyy-MM-dd H:mm"）记，分页为逐条。 */
    private static void indicators() {
        pregnancyFamily("PregnantIndicator", "PregnantIndicatorId", "HealthRecord.AddPregnantIndicator", new Adder() {
            @Override
            public JsonObject make(Call c, Store.Account m) {
                JsonObject r = timed(c);
                for (String f : new String[] {"Weight", "BloodPressureHigh", "BloodPressureLow", "BloodGlucose",
                        "FundalHeight", "AbdominalGirth", "FHR"}) {
                    putNumber(r, f, c.arg(f));
                }
                r.addProperty("FetalPosition", c.arg("FetalPosition"));
                return r;
            }
        }, "HealthRecord.PagePregnantIndicator", false, null, null, "HealthRecord.DeletePregnantIndicator");
        pregnancyFamily("FetalIndicator", "FetalIndicatorId", "HealthRecord.AddFetalIndicator", new Adder() {
            @Override
            public JsonObject make(Call c, Store.Account m) {
                JsonObject r = timed(c);
                r.addProperty("BabyId", c.arg("babyid"));
                putNumber(r, "FHR", c.arg("FHR"));
                r.addProperty("FetalPosition", c.arg("FetalPosition"));
                return r;
            }
        }, "HealthRecord.PageFetalIndicator", false, null, null, "HealthRecord.DeleteFetalIndicator");
    }

    /** 带 RecordTime 参数的记录：拆出 Date，RecordTime 规整成 "yyyy-MM-dd HH:mm"（没给时用现在）。 */
    private static JsonObject timed(Call c) {
        String[] dt = splitDateTime(c.arg("RecordTime"));
        if (dt[0].isEmpty()) {
            dt = splitDateTime(Store.now("yyyy-MM-dd HH:mm"));
        }
        JsonObject r = new JsonObject();
        r.addProperty("Date", dt[0]);
        r.addProperty("RecordTime", dt[0] + " " + dt[1]);
        return r;
    }

    /**
     * 胎心：AddFHR(userid, Min, Max, Avg[, Risk, FhrAnalysis, RecordTime])；Risk 没给时按应用设置的
     * FhrRiskMin/FhrRiskMax 判 "正常" / "偏低" / "偏高"（Avg 为 0，即未测到胎心时留空）。PageFHR 按日期分组，GetLastFhr 取最新一条。
     */
    private static void fhr() {
        pregnancyFamily("FHR", "Id", "HealthRecord.AddFHR", new Adder() {
            @Override
            public JsonObject make(Call c, Store.Account m) {
                if (c.arg("Avg").isEmpty()) {
                    return null;
                }
                JsonObject r = timed(c);
                int avg = num(c.arg("Avg"));
                r.addProperty("Min", num(c.arg("Min")));
                r.addProperty("Max", num(c.arg("Max")));
                r.addProperty("Avg", avg);
                JsonObject set = Store.appSet().getAsJsonObject("AppSet");
                String risk = c.arg("Risk");
                if (risk.isEmpty() && avg > 0) {
                    risk = avg < set.get("FhrRiskMin").getAsInt() ? "偏低"
                            : avg > set.get("FhrRiskMax").getAsInt() ? "偏高" : "正常";
                }
                r.addProperty("Risk", risk);
                String analysis = c.arg("FhrAnalysis");
                r.addProperty("FhrAnalysis", analysis.isEmpty() ? (avg > 0 ? "胎心音正常" : "未检测到胎心音") : analysis);
                return r;
            }
        }, "HealthRecord.PageFHR", true, null, null, "HealthRecord.DeleteFHR");
        RestMethods.put("HealthRecord.GetLastFhr", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = mother(c);
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                JsonObject r = newest(c, "FHR", m.mId);
                return r == null ? RestMethods.fail("没有记录") : RestMethods.ok(clean(r));
            }
        });
    }

    /** 孕期各类记录最新的一条：FetalMovement、UterineContraction、PregnantIndicator、FetalIndicator、FHR。 */
    private static void lastPregnancyRecord() {
        RestMethods.put("HealthRecord.GetLastRecordForAllPregnancy", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = mother(c);
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                JsonObject r = new JsonObject();
                for (String family : new String[] {"FetalMovement", "UterineContraction", "PregnantIndicator", "FetalIndicator", "FHR"}) {
                    JsonObject rec = newest(c, family, m.mId);
                    r.add(family, rec == null ? JsonNull.INSTANCE : clean(rec));
                }
                return RestMethods.ok(r);
            }
        });
    }

}
