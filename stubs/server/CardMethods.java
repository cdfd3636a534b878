/*
 * 后端替身（代替应用服务端的 API/Nuzad/RestServer 与 API/Nuzad/ 下的全地址）的比色卡方法族：
 * - EmailInfos.EmailInfobyUserInfoIdAndUserType / EmailInfoinsert / EmailInfoupdate：账号的收件邮箱（记录表 EmailInfos:<账号>）；
 * - POST API/Nuzad/SendEmail（UserId、UserType、Email）：不真的发邮件，把“发比色卡图片到该邮箱”的请求存进发件箱
 *   （记录表 CardEmails:<账号>），附上按手机号生成的比色卡图片；
 * - GET API/Nuzad/DownloadCard/<手机号>：按手机号生成的比色卡 PNG（白底，2 x 5 个色块：灰色参考块与由浅到深的黄色块，
 *   下方一排 11 格灰度条，格的深浅是手机号的各位数字）；
 * - UserAddresss.Get / UserExpress / GetExpressAllInfo：账号的快递收件信息与快递比色卡订单（每账号一张，
 *   付费状态取自支付方法族的已付订单：付过快递费的收费项即已支付）。
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.RestMethods.Call;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

final class CardMethods {

    private static final String EMAILS = "EmailInfos";
    private static final String OUTBOX = "CardEmails";
    private static final String ADDRESS = "UserAddresss";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    /** 比色卡 10 个色块的类型：0 灰色参考块，1 黄色比色块 */
    private static final int[] PATCH_TYPES = {0, 0, 1, 1, 0, 1, 1, 0, 1, 1};

    private CardMethods() {
    }

    static void register() {
        // 账号的收件邮箱：UserInfoId、UserType
        RestMethods.put("EmailInfos.EmailInfobyUserInfoIdAndUserType", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject e = email(c.mStore, owner(c, "UserInfoId", "UserType"));
                return e == null ? RestMethods.fail("没有邮箱") : RestMethods.ok(e);
            }
        });
        // 存邮箱：EmailInfo = EmailInfoItem 的 JSON（UserInfoId、UserType、Email）；insert 与 update 都是存成账号唯一的一条
        RestMethods.Method save = new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject in = c.jsonArg("EmailInfo");
                if (in == null || str(in, "Email").isEmpty()) {
                    return RestMethods.fail("参数错误");
                }
                String owner = str(in, "UserType") + ":" + str(in, "UserInfoId");
                synchronized (c.mStore) {
                    JsonObject e = email(c.mStore, owner);
                    if (e == null) {
                        e = new JsonObject();
                        e.addProperty("EmailInfoId", c.mStore.nextId());
                        e.addProperty("UserInfoId", str(in, "UserInfoId"));
                        e.addProperty("UserType", str(in, "UserType"));
                        e.addProperty("Status", "1");
                        e.addProperty("CreateTime", Store.now(TIME));
                        c.mStore.table(EMAILS, owner).add(e);
                    }
                    e.addProperty("Email", str(in, "Email"));
                    return RestMethods.ok(e.deepCopy());
                }
            }
        };
        RestMethods.put("EmailInfos.EmailInfoinsert", save);
        RestMethods.put("EmailInfos.EmailInfoupdate", save);

        // 收件信息：UserId、UserType；没有时答失败（应用保留已填的内容）
        RestMethods.put("UserAddresss.Get", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject a = address(c.mStore, owner(c, "UserId", "UserType"));
                return a == null ? RestMethods.fail("没有收件信息") : RestMethods.ok(a);
            }
        });
        // 提交快递收件信息：UserId、OrderId、Name、Mobile、Address
        RestMethods.put("UserAddresss.UserExpress", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                if (c.arg("Name").isEmpty() || c.arg("Mobile").isEmpty() || c.arg("Address").isEmpty()) {
                    return RestMethods.fail("收件信息不全");
                }
                String owner = owner(c, "UserId", "UserType");
                synchronized (c.mStore) {
                    JsonObject a = expressOrder(c.mStore, owner);
                    a.addProperty("Name", c.arg("Name"));
                    a.addProperty("Mobile", c.arg("Mobile"));
                    a.addProperty("Address", c.arg("Address"));
                    a.addProperty("IsExpressSubmit", 1);
                    a.addProperty("SubmitTime", Store.now(TIME));
                    return RestMethods.ok(a.deepCopy());
                }
            }
        });
        // 快递比色卡订单与收件信息：UserId、UserType（ExpressInfoItem，金额为分）
        RestMethods.put("UserAddresss.GetExpressAllInfo", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                String userId = c.arg("UserId").isEmpty() ? c.mMe.mId : c.arg("UserId");
                JsonObject o;
                synchronized (c.mStore) {
                    o = expressOrder(c.mStore, owner(c, "UserId", "UserType")).deepCopy();
                }
                JsonObject type = PayMethods.type(PayMethods.payment().getAsJsonObject("Express").get("WxappInfoId").getAsString());
                boolean paid = false;
                for (JsonObject order : PayMethods.paidOrders(c.mStore, userId)) {
                    JsonObject t = PayMethods.type(str(order, "WxappInfoId"));
                    paid |= t != null && t.get("ExpressCost").getAsInt() > 0;
                }
                int cost = type.get("Cost").getAsInt();
                o.addProperty("AppName", str(type, "AppName").toLowerCase());
                o.addProperty("WxappInfoId", str(type, "WxappInfoId"));
                o.addProperty("PayMsg", str(type, "PayMsg"));
                o.addProperty("PayMode", "1");
                o.addProperty("CodeBindMode", "0");
                o.addProperty("InvitationId", 0);
                o.addProperty("InvitationMsg", "");
                o.addProperty("Cost", cost);
                o.addProperty("RealCost", cost);
                o.addProperty("JaundiceCost", type.get("JaundiceCost").getAsInt());
                o.addProperty("ExpressCost", type.get("ExpressCost").getAsInt());
                o.addProperty("Validity", type.get("Validity").getAsInt());
                o.addProperty("ExpressStatus", paid ? 1 : 0);
                o.addProperty("IsPaid", paid ? 1 : -1);
                return RestMethods.ok(o);
            }
        });
    }

    /** API/Nuzad/ 下的比色卡地址（已验过令牌）：SendEmail、DownloadCard/<手机号>；别的地址返回 null。 */
    static Req.Reply handle(Req req, Store store, String path) {
        if (path.equals("/api/nuzad/sendemail")) {
            return sendEmail(req, store);
        }
        if (path.startsWith("/api/nuzad/downloadcard/") && req.mVerb.equals("GET")) {
            String mobile = req.mPath.substring(req.mPath.lastIndexOf('/') + 1);
            return new Req.Reply(200, "image/png", card(mobile));
        }
        return null;
    }

    /** 把比色卡图片发到邮箱：存进账号的发件箱（收件人、按手机号生成的图片、时间）。 */
    private static Req.Reply sendEmail(Req req, Store store) {
        String to = req.param("Email");
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Req.Reply.fail(200, "邮箱地址不正确");
        }
        String owner = req.param("UserType").isEmpty() ? req.mAccount.mRole + ":" + req.mAccount.mId
                : req.param("UserType") + ":" + req.param("UserId");
        JsonObject mail = new JsonObject();
        mail.addProperty("To", to);
        mail.addProperty("Subject", "比色卡");
        mail.addProperty("Attachment", "ColorCard_" + req.mAccount.mMobile + ".png");
        mail.addProperty("AttachmentBytes", card(req.mAccount.mMobile).length);
        mail.addProperty("CreateTime", Store.now(TIME));
        // No mail is delivered, unlike the real SendEmail endpoint. The request is only appended
        // to the in-memory CardEmails outbox. The card itself is kept just as its size in
        // AttachmentBytes, not as image data, so tests check the outbox record rather than a
        // mailbox.
        store.insert(OUTBOX, owner, mail, "CreateTime");
        return Req.Reply.ok("");
    }

    /** 按手机号生成的比色卡图片（PNG）。 */
    static byte[] card(String mobile) {
        int w = 600;
        int h = 400;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        int yellow = 0;
        for (int i = 0; i < PATCH_TYPES.length; i++) {
            if (PATCH_TYPES[i] == 0) {
                g.setColor(new Color(128, 128, 128));
            } else {
                // 黄色块由浅到深：蓝色分量递减
                int b = 200 - yellow * 30;
                g.setColor(new Color(250 - yellow * 6, 230 - yellow * 12, b));
                yellow++;
            }
            g.fillRect(40 + (i % 5) * 108, 40 + (i / 5) * 120, 88, 100);
        }
        String digits = mobile.replaceAll("\\D", "");
        for (int i = 0; i < digits.length() && i < 11; i++) {
            int level = 255 - (digits.charAt(i) - '0') * 25;
            g.setColor(new Color(level, level, level));
            g.fillRect(40 + i * 48, 300, 40, 60);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** 账号的键："<UserType>:<UserId>"，参数没给时是登录的本人。 */
    private static String owner(Call c, String idName, String typeName) {
        String id = c.arg(idName);
        if (id.isEmpty()) {
            return c.mMe.mRole + ":" + c.mMe.mId;
        }
        return c.arg(typeName).isEmpty() ? c.mMe.mRole + ":" + id : c.arg(typeName) + ":" + id;
    }

    private static JsonObject email(Store store, String owner) {
        synchronized (store) {
            List<JsonObject> list = store.table(EMAILS, owner);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    private static JsonObject address(Store store, String owner) {
        synchronized (store) {
            List<JsonObject> list = store.table(ADDRESS, owner);
            return list.isEmpty() || !list.get(0).has("Address") ? null : list.get(0).deepCopy();
        }
    }

    /** 账号的快递比色卡订单（含收件信息），没有时开一张。调用方持有 store 的锁。 */
    private static JsonObject expressOrder(Store store, String owner) {
        List<JsonObject> list = store.table(ADDRESS, owner);
        if (list.isEmpty()) {
            JsonObject a = new JsonObject();
            a.addProperty("ExpressId", store.nextId());
            a.addProperty("IsExpressSubmit", 0);
            a.addProperty("CreateTime", Store.now(TIME));
            list.add(a);
        }
        return list.get(0);
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
