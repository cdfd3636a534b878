/*
 * 后端替身（代替应用的服务端）的一次请求与一次应答。
 * 读取 com.sun.net.httpserver 的请求：查询串、application/x-www-form-urlencoded 表单、
 * multipart/form-data（含 GetTokenSingleton 同步刷新所用的 "Content-Disposition:form-data;name=..." 写法）、
 * JSON 正文，以及 "Authorization: bearer <token>" 头。
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Req {

    /** multipart 中的一个文件。 */
    static final class Part {
        final String mFileName;
        final String mContentType;
        final byte[] mData;

        Part(String fileName, String contentType, byte[] data) {
            mFileName = fileName;
            mContentType = contentType;
            mData = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"");
    private static final Pattern CONTENT_TYPE = Pattern.compile("(?im)^content-type:\\s*(.+)$");

    final String mVerb;
    final String mPath;
    final String mHost;
    final String mBearer;
    final String mContentType;
    final byte[] mBody;
    /** 查询串与表单字段合在一起，键不分大小写（服务端按名取值时不分大小写）。 */
    final Map<String, String> mParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Part> mFiles = new TreeMap<String, Part>(String.CASE_INSENSITIVE_ORDER);
    /** JSON 正文（Content-Type 为 application/json 时），否则为 null。 */
    JsonObject mJson;
    /** 通过令牌校验后的账号。 */
    Store.Account mAccount;

    private Req(HttpExchange ex, byte[] body) {
        mVerb = ex.getRequestMethod();
        mPath = ex.getRequestURI().getPath();
        mHost = ex.getRequestHeaders().getFirst("Host");
        mContentType = ex.getRequestHeaders().getFirst("Content-Type");
        mBody = body;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "bearer ", 0, 7)) {
            mBearer = auth.substring(7).trim();
        } else {
            mBearer = null;
        }
    }

    static Req read(HttpExchange ex) throws IOException {
        Req req = new Req(ex, readAll(ex.getRequestBody()));
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), req.mParams);
        String type = req.mContentType == null ? "" : req.mContentType.toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(req.mBody, StandardCharsets.UTF_8), req.mParams);
        } else if (type.startsWith("multipart/form-data")) {
            req.parseMultipart();
        } else if (type.contains("json") && req.mBody.length > 0) {
            JsonElement json = JsonParser.parseString(new String(req.mBody, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                req.mJson = json.getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : req.mJson.entrySet()) {
                    req.mParams.put(e.getKey(), text(e.getValue()));
                }
            }
        }
        return req;
    }

    /** 按名取第一个非空的字段值（名字不分大小写），都没有时返回 ""。 */
    String param(String... names) {
        for (String name : names) {
            String v = mParams.get(name);
            if (v != null && v.length() > 0) {
                return v;
            }
        }
        return "";
    }

    /** JSON 值转成服务端读参数用的文本：字符串取其内容，其余取 JSON 文本。 */
    static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return e.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        return buf.toByteArray();
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private void parseMultipart() {
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(mContentType);
        if (!m.find()) {
            return;
        }
        String delimiter = "--" + m.group(1).trim();
        // ISO-8859-1 一字节对一字符，文件内容可原样取回字节
        String body = new String(mBody, StandardCharsets.ISO_8859_1);
        int pos = body.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (body.startsWith("--", start)) {
                break;
            }
            int next = body.indexOf(delimiter, start);
            if (next < 0) {
                break;
            }
            String part = body.substring(start, next);
            if (part.startsWith("\r\n")) {
                part = part.substring(2);
            }
            if (part.endsWith("\r\n")) {
                part = part.substring(0, part.length() - 2);
            }
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = part.substring(0, split);
                byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = NAME.matcher(headers);
                if (name.find()) {
                    Matcher fileName = FILE_NAME.matcher(headers);
                    if (fileName.find()) {
                        Matcher type = CONTENT_TYPE.matcher(headers);
                        mFiles.put(name.group(1), new Part(fileName.group(1),
                                type.find() ? type.group(1).trim() : "application/octet-stream", content));
                    } else {
                        mParams.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    /** 一次应答：状态码、类型、正文。 */
    static final class Reply {
        final int mStatus;
        final String mContentType;
        final byte[] mBody;

        Reply(int status, String contentType, byte[] body) {
            mStatus = status;
            mContentType = contentType;
            mBody = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8",
                    Store.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        /** {"ResultType":1,"ResultValue":value} */
        static Reply ok(Object value) {
            return json(200, okJson(value));
        }

        /** {"ResultType":0,"Message":message}，HTTP 状态码照给。 */
        static Reply fail(int status, String message) {
            return json(status, failJson(message));
        }

        static JsonObject okJson(Object value) {
            JsonObject o = new JsonObject();
            o.addProperty("ResultType", 1);
            o.add("ResultValue", Store.GSON.toJsonTree(value));
            return o;
        }

        static JsonObject failJson(String message) {
            JsonObject o = new JsonObject();
            o.addProperty("ResultType", 0);
            o.addProperty("Message", message);
            return o;
        }
    }
}
