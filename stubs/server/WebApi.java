/*
 * 后端替身（代替应用的服务端）里 RestServer 之外的地址：
 * API/Auth/GetToken、API/Auth/RefreshToken（应答直接是 TokenItem 的 JSON），
 * API/Account/Sms/Nonce、Sms/SendCode、Sms/VerifyCode、MobileExist、Register、ChangePwd，
 * api/sys/applog，API/Nuzad/ 下的全地址方法与上传（比色卡的 SendEmail、DownloadCard 见 CardMethods），
 * 微信支付结果通知 /wxpay/notify（见 PayMethods），以及测试用的 /test/smscode、/test/doctorstatus、/test/followup。
 */
package server;

import com.google.gson.JsonObject;
import com.sytetec.nuzad.http.item.MobileIsExistItem;
import com.sytetec.nuzad.http.item.TokenItem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

final class WebApi {

    private WebApi() {
    }

    /** 不要令牌的地址。path 已转小写。 */
    static Req.Reply handle(Req req, Store store, String path) {
        if (path.equals("/api/auth/gettoken")) {
            return getToken(req, store);
        }
        if (path.equals("/api/auth/refreshtoken")) {
            return refreshToken(req, store);
        }
        if (path.equals("/api/account/sms/nonce")) {
            return Req.Reply.ok(store.issueNonce());
        }
        if (path.equals("/api/account/sms/sendcode")) {
            return sendCode(req, store);
        }
        if (path.equals("/api/account/sms/verifycode")) {
            return verifyCode(req, store);
        }
        if (path.equals("/api/account/mobileexist")) {
            return mobileExist(req, store);
        }
        if (path.equals("/api/account/register")) {
            return register(req, store);
        }
        if (path.equals("/api/account/changepwd")) {
            return changePassword(req, store);
        }
        if (path.equals("/api/sys/applog")) {
            return appLog(req, store);
        }
        if (path.equals("/test/smscode")) {
            String code = store.lastSmsCode(req.param("mobile"));
            return code == null ? Req.Reply.fail(404, "no code for this mobile") : Req.Reply.ok(code);
        }
        if (path.equals("/test/doctorstatus")) {
            return doctorStatus(req, store);
        }
        if (path.equals("/test/followup")) {
            // 代替医院一侧的诊断：妈妈正在进行的随访出一份报告，答报告编号
            String mobile = req.param("mobile");
            int id = store.accountByMobile(mobile) == null ? 0 : FollowUpMethods.diagnose(store, mobile);
            return id == 0 ? Req.Reply.fail(404, "no mother with this mobile, or nothing to diagnose") : Req.Reply.ok(id);
        }
        return unknownUrl(req);
    }

    /** API/Nuzad/ 与 API/App/ 下除 RestServer 外的地址（已验过令牌）。 */
    static Req.Reply handleNuzad(Req req, Store store, String path) {
        if (path.equals("/api/nuzad/uploaddoctorqualification")) {
            return uploadQualification(req, store);
        }
        if (path.equals("/api/nuzad/upload")) {
            return RestMethods.call(req, store);
        }
        if (path.equals("/api/nuzad/imsend")) {
            return imSend(req, store);
        }
        Req.Reply card = CardMethods.handle(req, store, path);
        if (card != null) {
            return card;
        }
        // 把 Class.Method 写进地址的调用（如 API/Nuzad/userinfos.userinfobyid），表单字段即参数
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (last.indexOf('.') > 0 && RestMethods.knows(last)) {
            Map<String, String> args = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            args.putAll(req.mParams);
            return RestMethods.call(req, store, last, args);
        }
        return unknownUrl(req);
    }

    /** 其余地址：GET 聊天里发过的语音、图片（http://www.app.example/IM/voice/…、/IM/Images/…）。 */
    static Req.Reply handleOther(Req req, Store store, String path) {
        Req.Reply video = VideoMethods.handle(req, store, path);
        if (video != null) {
            return video;
        }
        if (path.equals("/wxpay/notify")) {
            return PayMethods.wxPayNotify(req, store);
        }
        if (ChatMethods.isRelay(path)) {
            return ChatMethods.relay(req, store, path);
        }
        if (path.startsWith("/im/") && req.mVerb.equals("GET")) {
            Req.Part file = store.file(req.mPath);
            if (file != null) {
                return new Req.Reply(200, file.mContentType, file.mData);
            }
            return Req.Reply.fail(404, "no such file");
        }
        return unknownUrl(req);
    }

    /**
     * 聊天发语音、图片：Type（VOICE / IMAGES）、Mobile（发送人手机号）、voiceOrImageFile。
     * 文件存下，之后在 http://www.app.example/IM/voice/<Mobile>/<文件名>（或 IM/Images/…）可取。
     */
    private static Req.Reply imSend(Req req, Store store) {
        Req.Part file = req.mFiles.get("voiceOrImageFile");
        String type = req.param("Type");
        String mobile = req.param("Mobile");
        if (file == null || mobile.isEmpty() || !(type.equalsIgnoreCase("VOICE") || type.equalsIgnoreCase("IMAGES"))) {
            return Req.Reply.fail(200, "参数错误");
        }
        String name = file.mFileName.substring(file.mFileName.lastIndexOf('/') + 1);
        String path = (type.equalsIgnoreCase("VOICE") ? "/IM/voice/" : "/IM/Images/") + mobile + "/" + name;
        store.putFile(path, file);
        return Req.Reply.ok("http://www.app.example" + path);
    }

    private static Req.Reply unknownUrl(Req req) {
        System.out.println("[server] unknown URL: " + req.mVerb + " " + req.mHost + req.mPath + " " + req.mParams.keySet());
        return Req.Reply.fail(404, "unknown URL");
    }

    // ---------------------------------------------------------------- 登录与令牌

    /**
     * 登录取令牌。字段（名字不分大小写）：mobile（或 UserName）、password，
     * 可选 type（0 妈妈 / 1 医生，给了就要与账号相符）、AppVersion、DeviceId、OpenAppCode。
     * 成功：HTTP 200，正文是 TokenItem 的 JSON；失败：HTTP 400，{"ResultType":0,"Message":...}。
     */
    private static Req.Reply getToken(Req req, Store store) {
        String mobile = req.param("mobile", "UserName");
        String password = req.param("password");
        if (mobile.isEmpty() || password.isEmpty()) {
            return Req.Reply.fail(400, "请输入手机号和密码");
        }
        Store.Account a = store.accountByMobile(mobile);
        if (a == null) {
            return Req.Reply.fail(400, "该手机号尚未注册");
        }
        if (!store.checkPassword(a, password)) {
            return Req.Reply.fail(400, "密码错误");
        }
        String type = req.param("type", "UserType", "role");
        if (!type.isEmpty() && !type.equals(String.valueOf(a.mRole))) {
            return Req.Reply.fail(400, a.mRole == 0 ? "该手机号注册的是妈妈账号" : "该手机号注册的是医生账号");
        }
        rememberDevice(req, a);
        return Req.Reply.json(200, Store.GSON.toJsonTree(store.issueToken(a)));
    }

    /** 刷新令牌。字段 Token = 刷新令牌（表单或 multipart）。不认识或已过期：HTTP 401。 */
    private static Req.Reply refreshToken(Req req, Store store) {
        TokenItem t = store.refreshToken(req.param("Token", "refreshToken"));
        if (t == null) {
            return Req.Reply.fail(401, "刷新令牌无效或已过期");
        }
        return Req.Reply.json(200, Store.GSON.toJsonTree(t));
    }

    private static void rememberDevice(Req req, Store.Account a) {
        if (!req.param("AppVersion").isEmpty()) {
            a.mAppVersion = req.param("AppVersion");
        }
        if (!req.param("DeviceId").isEmpty()) {
            a.mDeviceId = req.param("DeviceId");
        }
    }

    // ---------------------------------------------------------------- 短信验证码、注册、改密码

    /** 发验证码。字段：mobile、nonce（GET Account/Sms/Nonce 得到的，用一次）。 */
    private static Req.Reply sendCode(Req req, Store store) {
        String mobile = req.param("mobile");
        if (!mobile.matches("\\d{11}")) {
            return Req.Reply.fail(200, "请输入正确的手机号");
        }
        if (!store.useNonce(req.param("nonce"))) {
            return Req.Reply.fail(200, "请求已失效，请重新获取");
        }
        store.sendSmsCode(mobile);
        JsonObject o = Req.Reply.okJson("");
        o.addProperty("Message", "验证码已发送");
        return Req.Reply.json(200, o);
    }

    /** 核对验证码。字段：mobile、code。 */
    private static Req.Reply verifyCode(Req req, Store store) {
        if (!store.verifySmsCode(req.param("mobile"), req.param("code"))) {
            return Req.Reply.fail(200, "验证码错误或已过期");
        }
        return Req.Reply.ok("");
    }

    /** 手机号是否已注册。字段：mobile。应答 MobileIsExistItem{user, doctor}。 */
    private static Req.Reply mobileExist(Req req, Store store) {
        Store.Account a = store.accountByMobile(req.param("mobile"));
        MobileIsExistItem item = new MobileIsExistItem();
        item.user = a != null && a.mRole == 0 ? 1 : 0;
        item.doctor = a != null && a.mRole == 1 ? 1 : 0;
        return Req.Reply.ok(item);
    }

    /**
     * 注册。字段：mobile、password、type（0 妈妈 / 1 医生）、code（短信验证码；
     * 不带时要求该手机号刚在 Sms/VerifyCode 验证过）、可选 name。应答 LoginReturnDateItem。
     */
    private static Req.Reply register(Req req, Store store) {
        String mobile = req.param("mobile");
        String password = req.param("password");
        String type = req.param("type", "UserType", "role");
        if (!mobile.matches("\\d{11}")) {
            return Req.Reply.fail(200, "请输入正确的手机号");
        }
        if (password.isEmpty()) {
            return Req.Reply.fail(200, "请输入密码");
        }
        if (!type.equals("0") && !type.equals("1")) {
            return Req.Reply.fail(200, "请选择妈妈或医生");
        }
        if (store.accountByMobile(mobile) != null) {
            return Req.Reply.fail(200, "该手机号已注册");
        }
        if (!store.useVerification(mobile, req.param("code"))) {
            return Req.Reply.fail(200, "验证码错误或已过期");
        }
        Store.Account a = store.register(Integer.parseInt(type), mobile, password, req.param("name", "DoctorName"));
        if (a == null) {
            return Req.Reply.fail(200, "该手机号已注册");
        }
        rememberDevice(req, a);
        return Req.Reply.ok(RestMethods.loginData(a));
    }

    /**
     * 重置密码。字段：mobile、password（新密码）、code（或刚验证过该手机号）；
     * 也可用 oldPassword 代替验证码（已登录时改密码）。
     */
    private static Req.Reply changePassword(Req req, Store store) {
        String mobile = req.param("mobile");
        String password = req.param("password", "newPassword");
        Store.Account a = store.accountByMobile(mobile);
        if (a == null) {
            return Req.Reply.fail(200, "该手机号尚未注册");
        }
        if (password.isEmpty()) {
            return Req.Reply.fail(200, "请输入新密码");
        }
        String old = req.param("oldPassword");
        boolean allowed = old.isEmpty() ? store.useVerification(mobile, req.param("code")) : store.checkPassword(a, old);
        if (!allowed) {
            return Req.Reply.fail(200, old.isEmpty() ? "验证码错误或已过期" : "原密码错误");
        }
        store.setPassword(mobile, password);
        return Req.Reply.ok("");
    }

    // ---------------------------------------------------------------- 日志

    /** 应用日志：Mobile、AppVersion、LogLevel、LogType、LogName、LogContent、Timestamp、Sign，照收。 */
    private static Req.Reply appLog(Req req, Store store) {
        Map<String, String> log = new LinkedHashMap<String, String>(req.mParams);
        log.put("ReceivedAt", Store.now("yyyy-MM-dd HH:mm:ss"));
        store.addAppLog(log);
        return Req.Reply.ok("");
    }

    // ---------------------------------------------------------------- 医生认证

    /** 上传资质照片（doctorId、qualificationFile）：认证状态转为 1 审核中。 */
    private static Req.Reply uploadQualification(Req req, Store store) {
        Store.Account a = store.accountById(req.param("doctorId"), 1);
        Req.Part file = req.mFiles.get("qualificationFile");
        if (a == null || file == null || file.mData.length == 0) {
            return Req.Reply.fail(200, "上传失败");
        }
        synchronized (store) {
            a.mAuthStatus = 1;
            a.mAuthContent = "";
        }
        System.out.println("[server] doctor " + a.mMobile + " uploaded qualification (" + file.mData.length
                + " bytes); review with GET /test/doctorstatus?mobile=" + a.mMobile + "&status=2");
        return Req.Reply.ok("");
    }

    /** 代替后台审核：/test/doctorstatus?mobile=&status=2[&content=拒绝原因] 设医生认证状态。 */
    private static Req.Reply doctorStatus(Req req, Store store) {
        Store.Account a = store.accountByMobile(req.param("mobile"));
        if (a == null || a.mRole != 1 || !req.param("status").matches("[0-4]")) {
            return Req.Reply.fail(404, "no doctor with this mobile, or status not 0-4");
        }
        synchronized (store) {
            a.mAuthStatus = Integer.parseInt(req.param("status"));
            a.mAuthContent = req.param("content");
        }
        return Req.Reply.ok(a.mAuthStatus);
    }
}
