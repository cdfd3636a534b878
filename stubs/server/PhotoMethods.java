/*
 * 后端替身（代替应用服务端的 API/Nuzad/Upload 与相关 RestServer 方法）：黄疸与大便拍照检测。
 * Upload（multipart：method、args、file）的 upfile / openupload（黄疸）与 shitupfile（大便）：读上传的裁剪图
 * （扫描框，横放的预览方向），按 args 里的几何（皮肤区 iXOffset/iYOffset/iSkinWidth/iSkinHeight 是竖屏下相对
 * 扫描框的坐标，imageWH 是扫描框边长；ColorRect 是比色卡 10 个色块 l,t,r,b 相对扫描框的坐标）计算：
 * - 黄疸：以灰色块（类型 0）的亮度校正光照，皮肤的黄色度 ((R+G)/2-B) 在 6 个黄色块（类型 1，依次代表
 *   3、6、9、12、15、18 mg/dL）之间插值得胆红素值；风险按宝宝出生小时数查 data/jaundicerisk.json；
 * - 大便：以灰色块校正白平衡后的平均颜色，取最近的一种大便比色卡颜色（编号、名称、正常/注意/异常）。
 * 黄疸结果存成宝宝的拍照黄疸记录（JaundiceInfos，MeasurementType "2"），照片可在 http://www.app.example/IM/Images/… 取。
 * 收费：妈妈的第一次拍照结果免费，之后要付费（CanPhoto 0、IsPay 1），可试用一次（Users.AddPhotoTestRecord）。
 * 另有 Payments.GetCodePayStatus（进入拍照前的付费状态）与 DoctorInfos.GetPhotoRecords（宝宝的拍照记录）。
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import server.RestMethods.Call;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

final class PhotoMethods {

    /** 比色卡 10 个色块的类型：0 灰色参考块，1 黄色比色块 */
    private static final int[] PATCH_TYPES = {0, 0, 1, 1, 0, 1, 1, 0, 1, 1};
    /** 黄色比色块依次代表的胆红素值（mg/dL） */
    private static final double[] PATCH_LEVELS = {3, 6, 9, 12, 15, 18};
    /** 妈妈免费的拍照结果次数 */
    private static final int FREE_RESULTS = 1;
    /** 付费查看结果的价格（分） */
    private static final int PRICE = 6900;

    /** 大便比色卡：编号、名称、RGB（白平衡后） */
    private static final Object[][] STOOL_COLOURS = {
            {1, "白陶土色", 235, 230, 215}, {2, "灰白色", 205, 200, 190}, {3, "浅黄白色", 230, 220, 170},
            {4, "淡黄色", 225, 205, 120}, {5, "黄色", 215, 175, 50}, {6, "金黄色", 200, 150, 30},
            {7, "黄绿色", 150, 150, 40}, {8, "墨绿色", 60, 80, 30}, {9, "深褐色", 100, 60, 30},
            {10, "褐色", 150, 95, 45}, {11, "棕色", 120, 80, 40}};

    private PhotoMethods() {
    }

    static void register() {
        RestMethods.put("upfile", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                return jaundice(c, c.mMe, c.arg("babyinfoid"));
            }
        });
        // 别的应用带着本服务发给它的用户令牌来检测
        RestMethods.put("openupload", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account a = c.mStore.checkAccess(c.arg("token"));
                if (a == null) {
                    JsonObject o = RestMethods.fail("token无效");
                    o.addProperty("OpenErrorMsg", "登录信息已失效，请重新登录");
                    return o;
                }
                return jaundice(c, a, "");
            }
        });
        RestMethods.put("shitupfile", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                return stool(c);
            }
        });
        // 试用一次：看这张照片的结果，用掉试用
        RestMethods.put("Users.AddPhotoTestRecord", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject p = pay(c.mStore, c.mMe);
                p.addProperty("TrialUsed", true);
                p.addProperty("TrialPhotoRecordId", c.intArg("PhotoRecordId", 0));
                return RestMethods.ok("");
            }
        });
        RestMethods.put("Payments.GetCodePayStatus", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userId");
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                JsonObject o = payState(c.mStore, m);
                o.addProperty("ResultType", "1");
                return o;
            }
        });
        // 宝宝的拍照黄疸记录（新的在前）
        RestMethods.put("DoctorInfos.GetPhotoRecords", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonArray list = new JsonArray();
                for (JsonObject r : c.mStore.records("JaundiceInfos", c.arg("BabyId"))) {
                    if ("2".equals(r.get("MeasurementType").getAsString())) {
                        JsonObject o = new JsonObject();
                        o.add("PhotoRecordId", r.get("PhotoRecordId"));
                        o.add("PhotoUrl", r.get("PhotoUrl"));
                        // 相册按两位小数读（去掉最后一位），风险按 L/M/H 读
                        o.addProperty("JaundiceValue", String.format(Locale.US, "%.2f", r.get("JaundiceValue").getAsDouble()));
                        o.addProperty("Risk", "LMH".substring(r.get("Risk").getAsInt() - 1, r.get("Risk").getAsInt()));
                        o.add("CreateTime", r.get("CreateTime"));
                        list.add(o);
                    }
                }
                return RestMethods.ok(list);
            }
        });
    }

    // ---------------------------------------------------------------- 黄疸

    private static JsonObject jaundice(Call c, Store.Account a, String babyId) {
        Req.Part file = c.mReq.mFiles.get("file");
        BufferedImage img = image(file);
        int[] rect = ints(c.arg("ColorRect"));
        if (img == null || rect.length < 40) {
            return RestMethods.fail("图片无法识别");
        }
        int size = c.intArg("imageWH", img.getHeight());
        // 皮肤取样时避开比色卡（各色块所在范围，外扩半格）
        int[] card = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < 40; i += 4) {
            card[0] = Math.min(card[0], rect[i]);
            card[1] = Math.min(card[1], rect[i + 1]);
            card[2] = Math.max(card[2], rect[i + 2]);
            card[3] = Math.max(card[3], rect[i + 3]);
        }
        int mx = (card[2] - card[0]) / 10, my = (card[3] - card[1]) / 4;
        int[] skip = {card[0] - mx, card[1] - my, card[2] + mx, card[3] + my};
        double[] skin = mean(img, skinRect(c, size), skip);
        double ref = 0;
        int refs = 0;
        List<double[]> scale = new ArrayList<double[]>();
        int level = 0;
        for (int i = 0; i < 10; i++) {
            double[] m = mean(img, new int[] {rect[i * 4], rect[i * 4 + 1], rect[i * 4 + 2], rect[i * 4 + 3]}, null);
            if (m == null) {
                return RestMethods.fail("比色卡无法识别");
            }
            if (PATCH_TYPES[i] == 0) {
                ref += 0.299 * m[0] + 0.587 * m[1] + 0.114 * m[2];
                refs++;
            } else {
                scale.add(new double[] {yellowness(m), PATCH_LEVELS[level++]});
            }
        }
        if (skin == null || ref <= 0) {
            return RestMethods.fail("皮肤区域无法识别");
        }
        // 灰色块的亮度校正光照（黄色度与亮度成正比）
        double norm = 128.0 * refs / ref;
        for (double[] p : scale) {
            p[0] *= norm;
        }
        double value = Math.round(interpolate(scale, yellowness(skin) * norm) * 10) / 10.0;
        String text = String.format(Locale.US, "%.1f", value);

        // 存成宝宝的拍照黄疸记录：医生给妈妈拍时是那位宝宝，妈妈拍时是自己的宝宝
        Store.Account owner = !babyId.isEmpty() ? c.mStore.accountByBabyId(babyId) : a.mRole == 0 ? a : null;
        String now = Store.now("yyyy-MM-dd HH:mm:ss");
        int id = Integer.parseInt(c.mStore.nextId());
        String name = "a" + id + ".jpg";
        c.mStore.putFile("/IM/Images/" + a.mMobile + "/" + name, file);
        JsonObject row = RestMethods.riskRow(hoursSinceBirth(owner));
        String risk = owner == null ? "1" : RecordMethods.jaundiceRisk(owner, now.substring(0, 16), text, false);
        if (owner != null) {
            JsonObject r = new JsonObject();
            r.addProperty("JaundiceInfoId", id);
            r.addProperty("PhotoRecordId", id);
            r.addProperty("BabyInfoId", owner.mBaby.BabyInfoId);
            r.addProperty("JaundiceValue", text);
            r.addProperty("MeasurementType", "2");
            r.addProperty("Unit", 0);
            r.addProperty("Risk", risk);
            r.addProperty("UserType", a.mRole == 1 ? "1" : "0");
            r.addProperty("DoctorInfoId", a.mRole == 1 ? a.mId : "");
            r.addProperty("RecordDate", now.substring(0, 10));
            r.addProperty("RecordTime", now.substring(11, 16));
            r.addProperty("CreateTime", now);
            r.addProperty("Position", c.intArg("position", 0));
            r.addProperty("Bilirubin", text);
            r.addProperty("PhotoUrl", "http://www.app.example/IM/Images/" + a.mMobile + "/" + name);
            r.addProperty("ClientPhotoUrl", "");
            r.addProperty("ParentId", "0");
            r.addProperty("_sort", now + " " + String.format("%010d", id));
            c.mStore.insert("JaundiceInfos", owner.mBaby.BabyInfoId, r, "_sort");
        }

        JsonObject o = a.mRole == 0 ? payState(c.mStore, a) : new JsonObject();
        if (a.mRole == 0) {
            JsonObject p = pay(c.mStore, a);
            p.addProperty("Results", p.has("Results") ? p.get("Results").getAsInt() + 1 : 1);
        } else {
            o.addProperty("CanPhoto", 1);
            o.addProperty("IsPay", 0);
        }
        boolean shown = o.get("CanPhoto").getAsInt() == 1 || o.has("IsAllowTest") && o.get("IsAllowTest").getAsInt() == 1;
        o.addProperty("ResultType", "1");
        o.addProperty("ResultValue", shown ? text : "");
        o.addProperty("Risk", shown ? risk : "");
        o.addProperty("RiskLow", row.get("Middle").getAsFloat());
        o.addProperty("RiskMiddle", row.get("High").getAsFloat());
        o.addProperty("PhotoRecordId", id);
        o.addProperty("UserId", Integer.parseInt(a.mId));
        o.addProperty("UserType", a.mRole);
        String source = a.mUserSet == null || !a.mUserSet.has("UserSource") ? "" : a.mUserSet.get("UserSource").getAsString();
        o.addProperty("UserSource", source.isEmpty() ? "online" : source);
        return o;
    }

    /** 妈妈此刻的付费状态（JaundiceResultItem 的付费字段）：免费次数内可看结果，之后要付费，可试用一次。 */
    private static JsonObject payState(Store store, Store.Account m) {
        JsonObject p = pay(store, m);
        int results = p.has("Results") ? p.get("Results").getAsInt() : 0;
        // 免费次数内，或已付清拍照服务（微信支付通知过的订单）时，可直接看结果
        boolean free = results < FREE_RESULTS || PayMethods.servicePaid(store, m.mId);
        boolean trial = !p.has("TrialUsed");
        JsonObject o = new JsonObject();
        o.addProperty("CanPhoto", free ? 1 : 0);
        o.addProperty("IsPay", free ? 0 : 1);
        o.addProperty("JaundiceResultType", free ? 0 : 1);
        o.addProperty("IsAllowTest", !free && trial ? 1 : 0);
        o.addProperty("TestCount", results);
        o.addProperty("PhotoCount", results);
        o.addProperty("PayMode", "0");
        o.addProperty("PayCost", PRICE);
        o.addProperty("RealCost", PRICE);
        o.addProperty("PayMsg", free ? "" : String.format(Locale.US, "免费次数已用完，查看结果需支付%.2f元", PRICE / 100.0));
        o.addProperty("InvitationId", 3);
        o.addProperty("InvitationMsg", "");
        o.addProperty("PaymentTypeId", "1");
        o.addProperty("PayCode", "");
        o.addProperty("CodePaySetId", "1");
        o.addProperty("CodeBindMode", "0");
        o.addProperty("NotPhotoMsg", free ? "" : "请付费后查看结果");
        return o;
    }

    /** 一个账号的拍照付费记录（已看结果次数 Results、是否已试用 TrialUsed）。 */
    private static JsonObject pay(Store store, Store.Account a) {
        synchronized (store) {
            List<JsonObject> t = store.table("PhotoPay", a.mId);
            if (t.isEmpty()) {
                t.add(new JsonObject());
            }
            return t.get(0);
        }
    }

    private static int hoursSinceBirth(Store.Account owner) {
        long born = owner == null ? -1 : FollowUpMethods.born(owner);
        return born < 0 ? Integer.MAX_VALUE : (int) Math.max(0, (System.currentTimeMillis() - born) / 3600000L);
    }

    /** 黄色度：红绿均值高出蓝色的量 */
    private static double yellowness(double[] rgb) {
        return (rgb[0] + rgb[1]) / 2 - rgb[2];
    }

    /** 按 (黄色度, 值) 分段线性插值；两端按最近一段外推，结果不小于 0。 */
    private static double interpolate(List<double[]> points, double x) {
        Collections.sort(points, (p, q) -> Double.compare(p[0], q[0]));
        int i = 1;
        while (i < points.size() - 1 && x > points.get(i)[0]) {
            i++;
        }
        double[] a = points.get(i - 1);
        double[] b = points.get(i);
        double v = b[0] == a[0] ? a[1] : a[1] + (x - a[0]) * (b[1] - a[1]) / (b[0] - a[0]);
        return Math.max(0, v);
    }

    // ---------------------------------------------------------------- 大便

    private static JsonObject stool(Call c) {
        Req.Part file = c.mReq.mFiles.get("file");
        BufferedImage img = image(file);
        if (img == null) {
            return RestMethods.fail("图片无法识别");
        }
        int size = c.intArg("imageWH", img.getHeight());
        double[] m = mean(img, skinRect(c, size), null);
        // 白平衡：把扫描框里最亮的一成像素（比色卡的白底）拉到 255
        double[] white = brightest(img);
        if (m == null || white == null) {
            return RestMethods.fail("大便区域无法识别");
        }
        int[] rgb = new int[3];
        for (int k = 0; k < 3; k++) {
            rgb[k] = (int) Math.min(255, Math.round(m[k] * 255 / Math.max(1, white[k])));
        }
        Object[] best = null;
        double bestD = Double.MAX_VALUE;
        for (Object[] col : STOOL_COLOURS) {
            double d = 0;
            for (int k = 0; k < 3; k++) {
                double e = rgb[k] - (Integer) col[2 + k];
                d += e * e;
            }
            if (d < bestD) {
                bestD = d;
                best = col;
            }
        }
        int serial = (Integer) best[0];
        float[] hsv = java.awt.Color.RGBtoHSB(rgb[0], rgb[1], rgb[2], null);
        int id = Integer.parseInt(c.mStore.nextId());
        c.mStore.putFile("/IM/Images/" + c.mMe.mMobile + "/s" + id + ".jpg", file);
        JsonObject v = new JsonObject();
        v.addProperty("SerialNumber", String.valueOf(serial));
        v.addProperty("ColorName", (String) best[1]);
        v.addProperty("R", String.valueOf(rgb[0]));
        v.addProperty("G", String.valueOf(rgb[1]));
        v.addProperty("B", String.valueOf(rgb[2]));
        v.addProperty("H", String.valueOf(Math.round(hsv[0] * 360)));
        v.addProperty("S", String.valueOf(Math.round(hsv[1] * 100)));
        v.addProperty("V", String.valueOf(Math.round(hsv[2] * 100)));
        String status = serial >= 5 && serial <= 7 || serial >= 10 ? "正常" : serial == 4 || serial == 9 ? "注意" : "异常";
        v.addProperty("Status", status);
        v.addProperty("ShitDataId", String.valueOf(serial));
        // 医生拍的记入他的便便照片记录（便便统计、首页最新一条）
        v.addProperty("ShitPhotoRecordId", c.mMe.mRole == 1
                ? DoctorMethods.addShitPhotoRecord(c.mStore, c.mMe.mId, (String) best[1], String.valueOf(serial), status)
                : String.valueOf(id));
        return RestMethods.ok(v);
    }

    // ---------------------------------------------------------------- 图像

    private static BufferedImage image(Req.Part file) {
        if (file == null || file.mData.length == 0) {
            return null;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(file.mData));
        } catch (IOException e) {
            return null;
        }
    }

    private static int[] ints(String csv) {
        if (csv.isEmpty()) {
            return new int[0];
        }
        String[] parts = csv.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    /**
     * 皮肤（或大便）区在裁剪图里的位置 l,t,r,b：参数给的是竖屏下相对扫描框的 (u, v, 宽, 高)；
     * 裁剪图是横放的，竖屏 (u, v) 对应裁剪图 (v, size-1-u)。
     */
    private static int[] skinRect(Call c, int size) {
        int u = c.intArg("iXOffset", 0), v = c.intArg("iYOffset", 0);
        int w = c.intArg("iSkinWidth", 0), h = c.intArg("iSkinHeight", 0);
        return new int[] {v, size - 1 - (u + w), v + h, size - 1 - u};
    }

    /** 矩形 l,t,r,b 中间一半（除去 skip 矩形内的点）的平均 RGB；没有可取的点时为 null。 */
    private static double[] mean(BufferedImage img, int[] r, int[] skip) {
        int w = r[2] - r[0], h = r[3] - r[1];
        int l = Math.max(0, r[0] + w / 4), t = Math.max(0, r[1] + h / 4);
        int rr = Math.min(img.getWidth() - 1, r[2] - w / 4), b = Math.min(img.getHeight() - 1, r[3] - h / 4);
        if (w <= 0 || h <= 0 || rr < l || b < t) {
            return null;
        }
        double[] s = new double[3];
        int n = 0;
        for (int y = t; y <= b; y++) {
            for (int x = l; x <= rr; x++) {
                if (skip != null && x >= skip[0] && x <= skip[2] && y >= skip[1] && y <= skip[3]) {
                    continue;
                }
                int p = img.getRGB(x, y);
                s[0] += (p >> 16) & 0xff;
                s[1] += (p >> 8) & 0xff;
                s[2] += p & 0xff;
                n++;
            }
        }
        if (n == 0) {
            return null;
        }
        for (int k = 0; k < 3; k++) {
            s[k] /= n;
        }
        return s;
    }

    /** 最亮的一成像素的平均 RGB。 */
    private static double[] brightest(BufferedImage img) {
        int n = img.getWidth() * img.getHeight();
        if (n == 0) {
            return null;
        }
        int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        Integer[] idx = new Integer[n];
        int[] luma = new int[n];
        for (int i = 0; i < n; i++) {
            int p = px[i];
            luma[i] = ((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114;
            idx[i] = i;
        }
        Arrays.sort(idx, (a, b) -> luma[b] - luma[a]);
        double[] s = new double[3];
        int top = Math.max(1, n / 10);
        for (int i = 0; i < top; i++) {
            int p = px[idx[i]];
            s[0] += (p >> 16) & 0xff;
            s[1] += (p >> 8) & 0xff;
            s[2] += p & 0xff;
        }
        for (int k = 0; k < 3; k++) {
            s[k] /= top;
        }
        return s;
    }
}
