package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Part of the stand-in for the EaseMob (Hyphenate) SDK: the HTTPS link between the chat stand-in
 * and the chat relay of the backend replacement (stubs/server). The real SDK talks to EaseMob's
 * own servers; this one talks to the URLs below.
 *
 * Contract (the server must answer exactly this):
 *
 * Base URL https://api.host.example/im/ . Request and reply bodies are UTF-8 JSON
 * (Content-Type: application/json) unless said otherwise. Success is HTTP 200 with the JSON
 * reply below; any other status is a failure and its body is {"error":"<text>"}.
 * Auth: every request but /im/login carries the header "Authorization: Bearer <token>", the
 * token that /im/login gave; a missing or unknown token gets 401.
 *
 * POST /im/login    {"username":"<ClientNumber>","password":"<IMPassWord>"}
 *                   -> 200 {"token":"<opaque text>","since":<long>}
 *                   The accounts are the ClientNumber/IMPassWord pairs that Account.GetIM hands
 *                   out; an unknown user or a wrong password -> 401. "since" is the highest
 *                   message seq this user has acknowledged (see /im/poll), 0 for a new user, so
 *                   messages sent while the user was away are delivered once after login.
 * POST /im/logout   {} -> 200 {}                      the token stops being valid.
 * POST /im/file?name=<URL-encoded file name>
 *                   body: the file's raw bytes (Content-Type: application/octet-stream)
 *                   -> 200 {"url":"https://api.host.example/im/file/<id>/<name>"}
 * GET  /im/file/<id>/<name>
 *                   -> 200 the raw bytes, with Content-Length; 404 if unknown.
 * POST /im/send     {"msgId":"<id made by the sender>","to":"<ClientNumber>",
 *                    "type":"txt"|"image"|"voice",
 *                    "text":"<text>"                       (txt only)
 *                    "url":"<url from /im/file>","fileName":"<name>"  (image and voice)
 *                    "length":<seconds>}                   (voice only)
 *                   -> 200 {"seq":<long>,"time":<ms since 1970>}
 *                   The server stores the message with from = the token's user, the msgId as
 *                   given, and a new seq (one counter for the whole server, increasing).
 * POST /im/poll     {"since":<long>}
 *                   -> 200 {"messages":[<msg>,...]}  the messages addressed TO the token's user
 *                   with seq > since, in ascending seq; answers at once (no long poll). The
 *                   server keeps "since" as the user's acknowledged seq (never lowering it).
 * POST /im/history  {} -> 200 {"messages":[<msg>,...]}  every message from or to the token's
 *                   user, in ascending seq.
 * <msg> = {"seq":<long>,"msgId":"..","from":"<ClientNumber>","to":"<ClientNumber>",
 *          "type":"txt"|"image"|"voice","text":"..","url":"..","fileName":"..","length":<int>,
 *          "time":<ms>}   (text, url, fileName, length present as for /im/send)
 *
 * The client polls once a second while logged in.
 */
class EMServerClient {

	static final String BASE_URL = "https://api.host.example/im/";

	private static final int TIMEOUT = 15000;

	/** A reply other than 200; status is the HTTP status. */
	static class ServerException extends IOException {
		final int status;

		ServerException(int status, String message) {
			super(status + " " + message);
			this.status = status;
		}
	}

	/** POST path (relative to BASE_URL) with a JSON body; returns the JSON reply. */
	JSONObject post(String path, JSONObject body, String token) throws IOException, JSONException {
		HttpURLConnection conn = open(BASE_URL + path, token);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return new JSONObject(reply(conn));
		} finally {
			conn.disconnect();
		}
	}

	/** Uploads a file's bytes; returns the URL the server keeps it under. */
	String upload(File file, String token) throws IOException, JSONException {
		HttpURLConnection conn = open(BASE_URL + "file?name=" + URLEncoder.encode(file.getName(), "UTF-8"), token);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(file.length());
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.close();
			return new JSONObject(reply(conn)).getString("url");
		} finally {
			conn.disconnect();
		}
	}

	/** Fetches url into localFile (its folder is made if missing). */
	void download(String url, File localFile, String token) throws IOException {
		HttpURLConnection conn = open(url, token);
		try {
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new ServerException(status, url);
			}
			localFile.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(localFile);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private HttpURLConnection open(String url, String token) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (token != null) {
			conn.setRequestProperty("Authorization", "Bearer " + token);
		}
		return conn;
	}

	private String reply(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			copy(in, bytes);
			in.close();
		}
		String text = bytes.toString("UTF-8");
		if (status != HttpURLConnection.HTTP_OK) {
			throw new ServerException(status, text);
		}
		return text;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
