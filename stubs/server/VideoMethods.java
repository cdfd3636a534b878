/*
 * 后端替身（代替应用服务端的 API/Nuzad/RestServer 与腾讯云点播上传）的视频方法族：
 * - 上传：TxVod.GetSignature 发上传签名；视频上传服务 POST https://api.videoservice.example/upload
 *   （multipart：signature、video、cover，应答 {"videoId","videoURL","coverURL"}），文件之后在
 *   GET https://api.videoservice.example/vod/<videoId>.mp4、/vod/<videoId>_cover.jpg 可取；时长读自 MP4 的 mvhd；
 * - 妈妈的 GMs 视频：Video.UploadComplete / ReUploadComplete 登记上传、UserUploadPage 分页（新的在前）、
 *   UserDeleteUploadFile（已付费的不能删）、GetLastUserUpload、PageDiagHosp 诊断医院（data/gmshospitals.json）、
 *   GetDiagHospital、PageUserDiagDetail；
 * - 诊断医生（IsDiagnosticDoctor 为 1，看本医院 HospitalId 的诊断）：PageToBeDiagnosedVideo（待诊断）、
 *   PageDiagNotQualified（判不合格待重拍）、PageDiagNeedReUpload（需继续拍摄待回传）、PageDoctorDiagnosing
 *   （已回传待再诊断）、PageDiagCompleted（合格）、GetToBeDiagnosedCount、PageDiagDetail、DoctorDiagnose；
 * - 宣教视频：Video.PageVideo（data/videos.json，按 classidtype、searchcontent）、Video.Recommend（点赞）。
 * 付费（另一方法族）付清一个诊断订单时调 payDiagnosis：视频记为已付费，诊断单交给所选医院。
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.RestMethods.Call;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class VideoMethods {

    /** 视频上传服务的地址（TXUGCPublish 上传到这里，应用播放、取封面也从这里）。 */
    static final String VOD_HOST = "https://api.videoservice.example";

    /** 妈妈上传的 GMs 视频，按 UserInfoId 分表。 */
    private static final String VIDEOS = "GmsVideos";
    /** 诊断单（一次付费诊断，含后来回传的视频），一张表。 */
    private static final String DIAGS = "GmsDiagnostics";
    /** 诊断单的每次诊断意见，按 DiagnosticId 分表。 */
    private static final String DETAILS = "GmsDiagDetails";
    /** 上传服务收到的文件，一张表。 */
    private static final String VOD = "VodFiles";
    /** 发出的上传签名，一张表。 */
    private static final String SIGNS = "VodSignatures";
    /** 点赞过的宣教视频，按 "userid:usertype" 分表。 */
    private static final String RECOMMENDS = "VideoRecommends";
    private static final String ALL = "all";
    private static final String SORT = "_sort";
    private static final long SIGNATURE_SECONDS = 2 * 60 * 60;

    /** 诊断单状态，对应医生端五个页签。 */
    private static final String TO_BE = "tobe";
    private static final String NOT_QUALIFIED = "notqualified";
    private static final String NEED_RE_UPLOAD = "needreupload";
    private static final String DIAGNOSING = "diagnosing";
    private static final String COMPLETED = "completed";

    private VideoMethods() {
    }

    static void register() {
        upload();
        motherVideos();
        doctorVideos();
        eduVideos();
    }

    // ---------------------------------------------------------------- 共用

    private static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String field) {
        try {
            return Integer.parseInt(str(o, field).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 失败应答：应用在删除视频时读 ErrMsg，其余读 Message。 */
    private static JsonObject errMsg(String message) {
        JsonObject o = RestMethods.fail(message);
        o.addProperty("ErrMsg", message);
        return o;
    }

    private static JsonObject find(Store store, String family, String owner, String field, String value) {
        synchronized (store) {
            for (JsonObject r : store.table(family, owner)) {
                if (str(r, field).equals(value)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** 按 CreateTime 与编号排序存一条（新的在前）。 */
    private static void insert(Store store, String family, String owner, JsonObject rec, String time) {
        rec.addProperty(SORT, time + " " + String.format("%010d", Integer.parseInt(store.nextId())));
        store.insert(family, owner, rec, SORT);
    }

    private static int pageIndex(Call c) {
        return c.intArg("Page", 1);
    }

    private static int pageSize(Call c) {
        return c.intArg("Size", 15);
    }

    private static JsonObject hospital(int hospId) {
        for (JsonElement e : Store.dataArray("gmshospitals.json")) {
            if (e.getAsJsonObject().get("HospId").getAsInt() == hospId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- 上传

    private static void upload() {
        // 上传签名：发给登录的账号，两小时内可用
        RestMethods.put("TxVod.GetSignature", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject s = new JsonObject();
                // The signature is only a random hex string with the current time appended in hex,
                // and receiveUpload just looks it up in the store and checks Expires. Tencent
                // Cloud VOD's client upload signatures are instead HMAC-SHA1-signed,
                // Base64-encoded strings carrying the secret ID, current time and expiry, which
                // the VOD service verifies cryptographically.
                String signature = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(Store.nowSeconds());
                s.addProperty("Signature", signature);
                s.addProperty("AccountId", c.mMe.mId);
                s.addProperty("Expires", Store.nowSeconds() + SIGNATURE_SECONDS);
                c.mStore.insert(SIGNS, ALL, s, "Expires");
                return RestMethods.ok(signature);
            }
        });
    }

    /** 上传服务的地址（不走令牌，凭签名）：POST /upload，GET /vod/<文件名>；别的地址返回 null。path 已转小写。 */
    static Req.Reply handle(Req req, Store store, String path) {
        if (path.equals("/upload") && req.mVerb.equals("POST")) {
            return receiveUpload(req, store);
        }
        if (path.startsWith("/vod/") && req.mVerb.equals("GET")) {
            Req.Part file = store.file(req.mPath);
            return file == null ? Req.Reply.fail(404, "no such file") : new Req.Reply(200, file.mContentType, file.mData);
        }
        return null;
    }

    /**
     * One multipart POST here stores the video and cover and returns the id and URLs at once.
     * Tencent Cloud VOD's client upload instead applies for an upload, puts the file into COS
     * storage and then commits the upload before a FileId is issued.
     */
    private static Req.Reply receiveUpload(Req req, Store store) {
        JsonObject sign = find(store, SIGNS, ALL, "Signature", req.param("signature"));
        if (sign == null || Store.nowSeconds() >= sign.get("Expires").getAsLong()) {
            return Req.Reply.fail(403, "签名无效或已过期");
        }
        Req.Part video = req.mFiles.get("video");
        if (video == null || video.mData.length == 0) {
            return Req.Reply.fail(400, "没有视频文件");
        }
        JsonObject rec = storeVod(store, str(sign, "AccountId"), video, req.mFiles.get("cover"));
        JsonObject reply = new JsonObject();
        reply.addProperty("videoId", str(rec, "videoId"));
        reply.addProperty("videoURL", str(rec, "videoURL"));
        reply.addProperty("coverURL", str(rec, "coverURL"));
        return Req.Reply.json(200, reply);
    }

    /** 存下上传服务收到的视频（和封面），记下上传人、大小、时长与地址。 */
    private static JsonObject storeVod(Store store, String accountId, Req.Part video, Req.Part cover) {
        String videoId = store.nextId();
        String videoPath = "/vod/" + videoId + ".mp4";
        store.putFile(videoPath, video);
        JsonObject rec = new JsonObject();
        rec.addProperty("videoId", videoId);
        rec.addProperty("AccountId", accountId);
        rec.addProperty("Size", video.mData.length);
        rec.addProperty("Duration", mp4Seconds(video.mData));
        rec.addProperty("videoURL", VOD_HOST + videoPath);
        if (cover != null && cover.mData.length > 0) {
            String coverPath = "/vod/" + videoId + "_cover.jpg";
            store.putFile(coverPath, cover);
            rec.addProperty("coverURL", VOD_HOST + coverPath);
        } else {
            rec.addProperty("coverURL", "");
        }
        store.insert(VOD, ALL, rec, "videoId");
        return rec;
    }

    /**
     * 妈妈 mother 上传一段 GMs 视频并登记（上传服务收文件 + Video.UploadComplete 两步合一，供测试与演示备数据）。
     * 返回视频的 FileId。
     */
    public static String addUpload(Store store, Store.Account mother, String name, byte[] mp4) {
        JsonObject vod = storeVod(store, mother.mId, new Req.Part(name + ".mp4", "video/mp4", mp4), null);
        JsonObject v = newVideo(vod, name, "");
        insert(store, VIDEOS, mother.mId, v, str(v, "CreateTime"));
        return str(v, "FileId");
    }

    /** MP4 时长（秒，四舍五入）：moov/mvhd 的 duration / timescale；读不出时为 0。 */
    static int mp4Seconds(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        int moov = box(b, 0, data.length, "moov");
        if (moov < 0) {
            return 0;
        }
        int mvhd = box(b, moov + 8, moov + b.getInt(moov), "mvhd");
        if (mvhd < 0) {
            return 0;
        }
        int p = mvhd + 8;
        int version = b.get(p) & 0xff;
        long timescale;
        long duration;
        if (version == 1) {
            timescale = b.getInt(p + 20) & 0xffffffffL;
            duration = b.getLong(p + 24);
        } else {
            timescale = b.getInt(p + 12) & 0xffffffffL;
            duration = b.getInt(p + 16) & 0xffffffffL;
        }
        return timescale == 0 ? 0 : (int) Math.round((double) duration / timescale);
    }

    /** 在 [from, to) 里找类型为 type 的盒子，返回其起点；没有时返回 -1。 */
    private static int box(ByteBuffer b, int from, int to, String type) {
        int p = from;
        while (p + 8 <= to && p + 8 <= b.limit()) {
            long size = b.getInt(p) & 0xffffffffL;
            String t = new String(new byte[] {b.get(p + 4), b.get(p + 5), b.get(p + 6), b.get(p + 7)}, StandardCharsets.ISO_8859_1);
            if (t.equals(type)) {
                return p;
            }
            if (size == 1 && p + 16 <= b.limit()) {
                size = b.getLong(p + 8);
            } else if (size == 0) {
                size = to - p;
            }
            if (size < 8) {
                return -1;
            }
            p += size;
        }
        return -1;
    }

    // ---------------------------------------------------------------- 妈妈的 GMs 视频

    /** 由上传服务收到的文件建一条 GMs 视频记录（VideoItem 的字段）。 */
    private static JsonObject newVideo(JsonObject vod, String name, String coverUrl) {
        JsonObject v = new JsonObject();
        v.addProperty("FileId", str(vod, "videoId"));
        v.addProperty("Name", name);
        v.addProperty("CreateTime", Store.now("yyyy-MM-dd HH:mm:ss"));
        v.addProperty("Duration", num(vod, "Duration"));
        v.addProperty("Size", num(vod, "Size"));
        v.addProperty("Url", str(vod, "videoURL"));
        v.addProperty("CoverUrl", coverUrl.isEmpty() ? str(vod, "coverURL") : coverUrl);
        v.addProperty("CategoryName", "GMs");
        v.addProperty("IsPaid", 0);
        v.addProperty("IsCompleted", 0);
        v.addProperty("DiagResult", 0);
        v.addProperty("IsReUpload", 0);
        v.addProperty("DiagnosticId", 0);
        v.addProperty("DiagnosticContent", "");
        v.addProperty("DiagnosticTime", "");
        v.addProperty("HospitalName", "");
        v.addProperty("ReportUrl", "");
        return v;
    }

    /** 本人（userid 所指的妈妈）上传到上传服务、尚未登记的文件 fileid；没有时返回 null。 */
    private static JsonObject uploadedFile(Call c, Store.Account m) {
        JsonObject vod = find(c.mStore, VOD, ALL, "videoId", c.arg("fileid"));
        if (vod == null || !str(vod, "AccountId").equals(m.mId) || find(c.mStore, VIDEOS, m.mId, "FileId", c.arg("fileid")) != null) {
            return null;
        }
        return vod;
    }

    private static void motherVideos() {
        // 上传完成：userid、usertype、fileid（上传服务的 videoId）、filename、coverurl
        RestMethods.put("Video.UploadComplete", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userid");
                JsonObject vod = m == null ? null : uploadedFile(c, m);
                if (vod == null) {
                    return RestMethods.fail("视频不存在");
                }
                JsonObject v = newVideo(vod, c.arg("filename"), c.arg("coverurl"));
                insert(c.mStore, VIDEOS, m.mId, v, str(v, "CreateTime"));
                return RestMethods.ok("");
            }
        });
        // 回传（重拍或继续拍摄）：再加 diagnosticId、prefileid（诊断单当前的视频）；新视频随诊断单已付费，待医生再诊断
        RestMethods.put("Video.ReUploadComplete", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userid");
                JsonObject vod = m == null ? null : uploadedFile(c, m);
                if (vod == null) {
                    return RestMethods.fail("视频不存在");
                }
                synchronized (c.mStore) {
                    JsonObject d = find(c.mStore, DIAGS, ALL, "DiagnosticId", c.arg("diagnosticId"));
                    String status = str(d, "Status");
                    if (d == null || !str(d, "UserId").equals(m.mId) || !(status.equals(NOT_QUALIFIED) || status.equals(NEED_RE_UPLOAD))) {
                        return RestMethods.fail("诊断记录不存在或无需回传");
                    }
                    JsonObject prev = find(c.mStore, VIDEOS, m.mId, "FileId", c.arg("prefileid"));
                    if (prev == null || !str(prev, "FileId").equals(str(d, "FileId"))) {
                        return RestMethods.fail("原视频不存在");
                    }
                    prev.addProperty("IsReUpload", 1);
                    JsonObject v = newVideo(vod, c.arg("filename"), c.arg("coverurl"));
                    v.addProperty("IsPaid", 1);
                    v.addProperty("DiagnosticId", num(d, "DiagnosticId"));
                    v.addProperty("HospitalName", str(prev, "HospitalName"));
                    insert(c.mStore, VIDEOS, m.mId, v, str(v, "CreateTime"));
                    d.addProperty("FileId", str(v, "FileId"));
                    d.addProperty("Status", DIAGNOSING);
                }
                return RestMethods.ok("");
            }
        });
        RestMethods.put("Video.UserUploadPage", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userid");
                if (m == null) {
                    return RestMethods.fail("用户不存在");
                }
                return RecordMethods.page(c.mStore.records(VIDEOS, m.mId), pageIndex(c), pageSize(c), VIDEOS);
            }
        });
        RestMethods.put("Video.GetLastUserUpload", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userid");
                List<JsonObject> list = m == null ? new ArrayList<JsonObject>() : c.mStore.records(VIDEOS, m.mId);
                if (list.isEmpty()) {
                    return RestMethods.fail("没有上传的视频");
                }
                JsonObject v = list.get(0).deepCopy();
                v.remove(SORT);
                return RestMethods.ok(v);
            }
        });
        // 删除：userid、fileid；已付费的（属于诊断单）不能删
        RestMethods.put("Video.UserDeleteUploadFile", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userid");
                if (m == null) {
                    return errMsg("用户不存在");
                }
                synchronized (c.mStore) {
                    for (Iterator<JsonObject> it = c.mStore.table(VIDEOS, m.mId).iterator(); it.hasNext(); ) {
                        JsonObject v = it.next();
                        if (str(v, "FileId").equals(c.arg("fileid"))) {
                            if (num(v, "IsPaid") == 1) {
                                return errMsg("已支付的视频不能删除");
                            }
                            it.remove();
                            c.mStore.putFile("/vod/" + str(v, "FileId") + ".mp4", null);
                            c.mStore.putFile("/vod/" + str(v, "FileId") + "_cover.jpg", null);
                            return RestMethods.ok("");
                        }
                    }
                }
                return errMsg("视频不存在");
            }
        });
        // 可选的诊断医院（收费 Cost 以分计）
        RestMethods.put("Video.PageDiagHosp", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                List<JsonElement> list = new ArrayList<JsonElement>();
                for (JsonElement e : Store.dataArray("gmshospitals.json")) {
                    list.add(e);
                }
                return RecordMethods.page(list, pageIndex(c), pageSize(c), "GmsHospitals");
            }
        });
        RestMethods.put("Video.GetDiagHospital", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject d = find(c.mStore, DIAGS, ALL, "DiagnosticId", c.arg("diagnosticid"));
                JsonObject h = d == null ? null : hospital(num(d, "HospId"));
                return h == null ? RestMethods.fail("诊断记录不存在") : RestMethods.ok(h);
            }
        });
        // 妈妈看诊断意见：diagnosticid、userid（须是本人的诊断单）
        RestMethods.put("Video.PageUserDiagDetail", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account m = c.mother("userid");
                JsonObject d = find(c.mStore, DIAGS, ALL, "DiagnosticId", c.arg("diagnosticid"));
                if (m == null || d == null || !str(d, "UserId").equals(m.mId)) {
                    return RestMethods.fail("诊断记录不存在");
                }
                return RecordMethods.page(c.mStore.records(DETAILS, str(d, "DiagnosticId")), pageIndex(c), pageSize(c), DETAILS);
            }
        });
    }

    /**
     * 付清一个视频诊断订单（付费方法族在订单付清时调用）：妈妈 userId 的视频 fileId 记为已付费，
     * 建诊断单交给医院 hospId 的诊断医生。返回 DiagnosticId；视频不存在、已付费或医院不存在时返回 0。
     */
    public static int payDiagnosis(Store store, String userId, String fileId, int hospId) {
        JsonObject h = hospital(hospId);
        synchronized (store) {
            JsonObject v = find(store, VIDEOS, userId, "FileId", fileId);
            if (v == null || h == null || num(v, "IsPaid") == 1) {
                return 0;
            }
            int id = Integer.parseInt(store.nextId());
            JsonObject d = new JsonObject();
            d.addProperty("DiagnosticId", id);
            d.addProperty("UserId", userId);
            d.addProperty("FileId", fileId);
            d.addProperty("HospId", hospId);
            d.addProperty("Status", TO_BE);
            d.addProperty("DiagResult", 0);
            d.addProperty("DoctorId", "");
            d.addProperty("CreateTime", Store.now("yyyy-MM-dd HH:mm:ss"));
            insert(store, DIAGS, ALL, d, str(d, "CreateTime"));
            v.addProperty("IsPaid", 1);
            v.addProperty("DiagnosticId", id);
            v.addProperty("HospitalName", h.get("Name").getAsString());
            return id;
        }
    }

    // ---------------------------------------------------------------- 诊断医生

    /** doctorid 所指的诊断医生所在医院的编号；不是诊断医生时返回 -1。 */
    private static int doctorHospital(Call c) {
        return hospitalOf(c.doctor("doctorid"));
    }

    /** 诊断医生所在医院的编号；不是诊断医生时返回 -1。 */
    private static int hospitalOf(Store.Account d) {
        if (d == null || d.mDoctor.IsDiagnosticDoctor != 1) {
            return -1;
        }
        try {
            return Integer.parseInt(d.mDoctor.HospitalId.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    /** 本院某状态的诊断单，以列表项（DoctorGMsVideoInfoItem 的字段）给出，按视频上传时间新的在前。 */
    private static List<JsonObject> doctorList(Call c, String status) {
        int hosp = doctorHospital(c);
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (hosp < 0) {
            return list;
        }
        synchronized (c.mStore) {
            for (JsonObject d : c.mStore.table(DIAGS, ALL)) {
                if (num(d, "HospId") != hosp || !str(d, "Status").equals(status)) {
                    continue;
                }
                JsonObject v = find(c.mStore, VIDEOS, str(d, "UserId"), "FileId", str(d, "FileId"));
                if (v == null) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("DiagnosticId", num(d, "DiagnosticId"));
                item.addProperty("DiagnosticFileId", str(v, "FileId"));
                item.addProperty("FileName", str(v, "Name"));
                item.addProperty("FileUrl", str(v, "Url"));
                item.addProperty("CoverUrl", str(v, "CoverUrl"));
                item.addProperty("Duration", num(v, "Duration"));
                item.addProperty("UserId", Integer.parseInt(str(d, "UserId")));
                item.addProperty("FileUploadTime", str(v, "CreateTime"));
                item.addProperty("DiagResult", num(d, "DiagResult"));
                item.addProperty("DiagnosticContent", str(v, "DiagnosticContent"));
                item.addProperty("DiagnosticTime", str(v, "DiagnosticTime"));
                item.addProperty(SORT, str(v, SORT));
                int i = 0;
                while (i < list.size() && str(list.get(i), SORT).compareTo(str(item, SORT)) > 0) {
                    i++;
                }
                list.add(i, item);
            }
        }
        return list;
    }

    private static void doctorTab(String method, final String status) {
        RestMethods.put(method, new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                if (doctorHospital(c) < 0) {
                    return RestMethods.fail("不是诊断医生");
                }
                return RecordMethods.page(doctorList(c, status), pageIndex(c), pageSize(c), DIAGS);
            }
        });
    }

    private static void doctorVideos() {
        doctorTab("Video.PageToBeDiagnosedVideo", TO_BE);
        doctorTab("Video.PageDiagNotQualified", NOT_QUALIFIED);
        doctorTab("Video.PageDiagNeedReUpload", NEED_RE_UPLOAD);
        doctorTab("Video.PageDoctorDiagnosing", DIAGNOSING);
        doctorTab("Video.PageDiagCompleted", COMPLETED);
        RestMethods.put("Video.GetToBeDiagnosedCount", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                if (doctorHospital(c) < 0) {
                    return RestMethods.fail("不是诊断医生");
                }
                JsonObject r = new JsonObject();
                r.addProperty("ToBeCount", doctorList(c, TO_BE).size());
                r.addProperty("DiagnosingCount", doctorList(c, DIAGNOSING).size());
                return RestMethods.ok(r);
            }
        });
        // 诊断意见历史：diagnosticid、doctorid（须是该院的诊断医生）
        RestMethods.put("Video.PageDiagDetail", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                JsonObject d = find(c.mStore, DIAGS, ALL, "DiagnosticId", c.arg("diagnosticid"));
                if (d == null || num(d, "HospId") != doctorHospital(c)) {
                    return RestMethods.fail("诊断记录不存在");
                }
                return RecordMethods.page(c.mStore.records(DETAILS, str(d, "DiagnosticId")), pageIndex(c), pageSize(c), DETAILS);
            }
        });
        // 写诊断：diagnosticid、doctorid、qualify（1 合格 / 0 不合格需重拍 / 2 需继续拍摄）、content
        RestMethods.put("Video.DoctorDiagnose", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                return diagnose(c.mStore, c.arg("diagnosticid"), c.doctor("doctorid"), c.arg("qualify"), c.arg("content"));
            }
        });
    }

    /**
     * 医生 doctor 给诊断单写诊断意见（Video.DoctorDiagnose，测试也直接调它备数据）：qualify "1" 合格、"0" 不合格需重拍、
     * "2" 需继续拍摄；只有待诊断、已回传待再诊断的单子能写。返回 RestServer 应答。
     */
    public static JsonObject diagnose(Store store, String diagnosticId, Store.Account doctor, String qualify, String content) {
        int result = "1".equals(qualify) ? 1 : "0".equals(qualify) ? 2 : "2".equals(qualify) ? 3 : 0;
        if (result == 0 || content == null || content.trim().isEmpty()) {
            return RestMethods.fail("参数错误");
        }
        synchronized (store) {
            JsonObject d = find(store, DIAGS, ALL, "DiagnosticId", diagnosticId);
            if (d == null || num(d, "HospId") != hospitalOf(doctor)) {
                return RestMethods.fail("诊断记录不存在");
            }
            if (!str(d, "Status").equals(TO_BE) && !str(d, "Status").equals(DIAGNOSING)) {
                return RestMethods.fail("该视频已诊断");
            }
            JsonObject v = find(store, VIDEOS, str(d, "UserId"), "FileId", str(d, "FileId"));
            String time = Store.now("yyyy-MM-dd HH:mm:ss");
            JsonObject detail = new JsonObject();
            detail.addProperty("DiagnosticId", num(d, "DiagnosticId"));
            detail.addProperty("DiagnosticFileId", str(d, "FileId"));
            detail.addProperty("FileName", str(v, "Name"));
            detail.addProperty("DiagResult", result);
            detail.addProperty("DiagnosticContent", content);
            detail.addProperty("DiagnosticTime", time);
            detail.addProperty("DoctorId", doctor.mId);
            insert(store, DETAILS, str(d, "DiagnosticId"), detail, time);
            d.addProperty("Status", result == 1 ? COMPLETED : result == 2 ? NOT_QUALIFIED : NEED_RE_UPLOAD);
            d.addProperty("DiagResult", result);
            d.addProperty("DoctorId", doctor.mId);
            if (v != null) {
                v.addProperty("IsCompleted", 1);
                v.addProperty("DiagResult", result);
                v.addProperty("DiagnosticContent", content);
                v.addProperty("DiagnosticTime", time);
            }
        }
        return RestMethods.ok("");
    }

    // ---------------------------------------------------------------- 宣教视频

    private static void eduVideos() {
        // 宣教视频：classidtype（yunqi 孕期 / yuer 育儿）、searchcontent（名称或类别含此文字），IsRecommend 为本人是否点过赞
        RestMethods.put("Video.PageVideo", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                String type = c.arg("classidtype");
                String search = c.arg("searchcontent").toLowerCase(Locale.ROOT);
                String owner = c.arg("userid") + ":" + c.arg("usertype");
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (JsonElement e : Store.dataArray("videos.json")) {
                    JsonObject v = e.getAsJsonObject().deepCopy();
                    if (!type.isEmpty() && !str(v, "classidtype").equals(type)) {
                        continue;
                    }
                    if (!search.isEmpty() && !(str(v, "Name") + " " + str(v, "CategoryName")).toLowerCase(Locale.ROOT).contains(search)) {
                        continue;
                    }
                    v.remove("classidtype");
                    v.addProperty("IsRecommend", find(c.mStore, RECOMMENDS, owner, "FileId", str(v, "FileId")) == null ? 0 : 1);
                    list.add(v);
                }
                return RecordMethods.page(list, pageIndex(c), pageSize(c), "Videos");
            }
        });
        RestMethods.put("Video.Recommend", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                String fileId = c.arg("fileid");
                boolean known = false;
                for (JsonElement e : Store.dataArray("videos.json")) {
                    known |= str(e.getAsJsonObject(), "FileId").equals(fileId);
                }
                if (!known) {
                    return RestMethods.fail("视频不存在");
                }
                String owner = c.arg("userid") + ":" + c.arg("usertype");
                synchronized (c.mStore) {
                    if (find(c.mStore, RECOMMENDS, owner, "FileId", fileId) == null) {
                        JsonObject r = new JsonObject();
                        r.addProperty("FileId", fileId);
                        c.mStore.insert(RECOMMENDS, owner, r, "FileId");
                    }
                }
                return RestMethods.ok("");
            }
        });
    }
}
