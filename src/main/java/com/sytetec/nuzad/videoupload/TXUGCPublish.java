/*
 * Runs at most one video upload at a time. publishVideo validates the parameters, wraps them in an
 * UploadTask whose TVCUploadListener posts every callback to the main looper, stores the task in
 * mTask and starts a worker thread. The worker streams a multipart body of fixed length and
 * reports progress from copyFile. Success and failure both go through complete, which delivers a
 * result only while that task is still mTask. canclePublish sets the task's volatile flag and
 * clears mTask, so anything the cancelled thread still reports is dropped.
 */
package com.sytetec.nuzad.videoupload;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.sytetec.nuzad.videoupload.impl.TVCUploadListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * 上传视频和封面到视频服务。
 * 以 HTTPS multipart/form-data POST 到 UPLOAD_URL，字段：signature（签名文本）、video（视频文件）、
 * cover（封面图片，给了 coverPath 才有）；服务器回 JSON {"videoId","videoURL","coverURL"}。
 * 进度和结果都在主线程回调 ITXVideoPublishListener；取消的上传不再回调。
 */
public class TXUGCPublish {

    private static final String UPLOAD_URL = "https://api.videoservice.example/upload";
    /**
     * Chunk size for reading the video and cover; each chunk is written, counted, and may trigger
     * at most one progress report.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final int READ_TIMEOUT_MS = 60 * 1000;
    /**
     * The signature part, multipart headers, boundary lines and decoded reply all use this
     * charset, so contentLength can be computed from the encoded arrays.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Every listener call and every mTask comparison made by callbacks runs on the main looper
     * through this handler.
     */
    private final Handler mMainHandler;
    private TXUGCPublishTypeDef.ITXVideoPublishListener mListener;
    /** 正在进行的上传，结束或取消后为 null */
    private UploadTask mTask;

    public TXUGCPublish(Context context) {
        // getMainLooper is taken from the context, so the handler targets the main thread
        // whichever thread builds this object.
        mMainHandler = new Handler(context.getMainLooper());
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        mListener = listener;
    }

    /**
     * 开始上传。返回 0 已开始，-1 已有上传在进行，-2 参数为空或没有视频路径，-4 没有签名，-5 视频文件不存在。
     */
    public int publishVideo(TXUGCPublishTypeDef.TXPublishParam param) {
        // mTask goes back to null only when complete delivers a result or canclePublish runs, so a
        // second call before then gets -1.
        if (mTask != null) {
            return -1;
        }
        if (param == null || TextUtils.isEmpty(param.videoPath)) {
            return -2;
        }
        if (TextUtils.isEmpty(param.signature)) {
            return -4;
        }
        // isFile also fails for a path that names a directory, not just a missing one.
        if (!new File(param.videoPath).isFile()) {
            return -5;
        }
        // The task is captured as final so each callback can compare its own task against mTask at
        // delivery time.
        final UploadTask task = new UploadTask(param);
        task.mUploadListener = new TVCUploadListener() {
            @Override
            public void onProgress(final long uploadedBytes, final long totalBytes) {
                // onProgress arrives on the worker thread, so it is posted; a report queued before
                // a cancel but run after it fails the task == mTask check and is dropped.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task == mTask && mListener != null) {
                            mListener.onPublishProgress(uploadedBytes, totalBytes);
                        }
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String message) {
                TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
                result.retCode = errorCode;
                result.descMsg = message;
                complete(task, result);
            }

            @Override
            public void onSucess(String videoId, String playURL, String coverURL) {
                TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
                result.retCode = TXUGCPublishTypeDef.PUBLISH_RESULT_OK;
                result.videoId = videoId;
                result.videoURL = playURL;
                result.coverURL = coverURL;
                complete(task, result);
            }
        };
        // mTask is set before the thread starts, so any result the worker posts matches mTask
        // unless a cancel happens in between.
        mTask = task;
        new Thread(task, "TXUGCPublish-upload").start();
        return 0;
    }

    /** 取消正在进行的上传 */
    public void canclePublish() {
        // The worker polls the volatile flag between chunks and after the reply arrives. Clearing
        // mTask also makes complete discard a result that was already posted. With no upload
        // running this does nothing.
        if (mTask != null) {
            mTask.mCancelled = true;
            mTask = null;
        }
    }

    /**
     * Results are built on the worker thread but handled here on the main thread. The identity
     * check drops results from cancelled tasks. mTask is cleared before the listener runs, so
     * onPublishComplete can start a new upload without getting -1.
     */
    private void complete(final UploadTask task, final TXUGCPublishTypeDef.TXPublishResult result) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (task != mTask) {
                    return;
                }
                mTask = null;
                if (mListener != null) {
                    mListener.onPublishComplete(result);
                }
            }
        });
    }

    /** 在工作线程里做一次 multipart 上传 */
    private static class UploadTask implements Runnable {

        private final TXUGCPublishTypeDef.TXPublishParam mParam;
        /**
         * Assigned by publishVideo after construction and before Thread.start, so the worker
         * thread sees it.
         */
        private TVCUploadListener mUploadListener;
        private volatile boolean mCancelled;

        UploadTask(TXUGCPublishTypeDef.TXPublishParam param) {
            mParam = param;
        }

        @Override
        public void run() {
            // The boundary separates the parts; it is built from the current time in milliseconds.
            String boundary = "----TXUGCPublish" + System.currentTimeMillis();
            File video = new File(mParam.videoPath);
            // An empty or null coverPath means no cover part is written and cover bytes are not
            // counted anywhere.
            File cover = TextUtils.isEmpty(mParam.coverPath) ? null : new File(mParam.coverPath);

            byte[] signaturePart = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"signature\"\r\n\r\n"
                    + mParam.signature + "\r\n").getBytes(UTF8);
            byte[] videoHead = fileHead(boundary, "video", video, "video/mp4");
            byte[] coverHead = cover == null ? new byte[0] : fileHead(boundary, "cover", cover, "image/jpeg");
            byte[] partEnd = "\r\n".getBytes(UTF8);
            byte[] tail = ("--" + boundary + "--\r\n").getBytes(UTF8);

            // Progress counts file bytes only, not multipart overhead. Example: a 900,000-byte
            // video and a 100,000-byte cover give 1,000,000, so every 10,000 bytes is 1%.
            long totalBytes = video.length() + (cover == null ? 0 : cover.length());
            // This sum must equal exactly the bytes written below, because of fixed-length
            // streaming; adding, removing or reordering a part means changing this formula too.
            long contentLength = signaturePart.length + videoHead.length + video.length() + partEnd.length
                    + (cover == null ? 0 : coverHead.length + cover.length() + partEnd.length) + tail.length;

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                // Fixed-length streaming sends the body as it is written instead of buffering the
                // whole video in memory.
                conn.setFixedLengthStreamingMode(contentLength);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                OutputStream out = conn.getOutputStream();
                out.write(signaturePart);
                // One array is shared by both copyFile calls, so progress continues from the video
                // into the cover. Index 1 starts at -1, so the first chunk, at 0%, always produces
                // a report.
                long[] uploaded = new long[] {0, -1};
                out.write(videoHead);
                if (!copyFile(video, out, uploaded, totalBytes)) {
                    // A cancelled copy returns with no callback; the finally block still
                    // disconnects.
                    return;
                }
                out.write(partEnd);
                if (cover != null) {
                    out.write(coverHead);
                    if (!copyFile(cover, out, uploaded, totalBytes)) {
                        return;
                    }
                    out.write(partEnd);
                }
                out.write(tail);
                out.flush();
                out.close();

                // This blocks until the server answers; a timeout or network error here becomes an
                // IOException handled below.
                int code = conn.getResponseCode();
                // For 4xx and 5xx the body comes from the error stream, which can be null; readAll
                // turns null into an empty string.
                String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
                // A cancel that happens while waiting for the reply also ends without any
                // callback.
                if (mCancelled) {
                    return;
                }
                // Only 200 counts as success; any other code, even another 2xx, is reported as a
                // failure with the code in the message.
                if (code != HttpURLConnection.HTTP_OK) {
                    mUploadListener.onFailed(TXUGCPublishTypeDef.PUBLISH_RESULT_UPLOAD_FAILED, "HTTP " + code);
                    return;
                }
                // A body that is not a JSON object throws JSONException, which is reported as
                // PUBLISH_RESULT_BAD_REPLY.
                JSONObject reply = new JSONObject(body);
                String videoId = reply.optString("videoId");
                // optString returns an empty string for a missing key, so this catches a missing
                // videoId. videoURL and coverURL may arrive as empty strings.
                if (TextUtils.isEmpty(videoId)) {
                    mUploadListener.onFailed(TXUGCPublishTypeDef.PUBLISH_RESULT_BAD_REPLY, "no videoId in reply");
                    return;
                }
                mUploadListener.onSucess(videoId, reply.optString("videoURL"), reply.optString("coverURL"));
            } catch (IOException e) {
                if (!mCancelled) {
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of passing null.
                    mUploadListener.onFailed(TXUGCPublishTypeDef.PUBLISH_RESULT_UPLOAD_FAILED, String.valueOf(e.getMessage()));
                }
            } catch (JSONException e) {
                if (!mCancelled) {
                    mUploadListener.onFailed(TXUGCPublishTypeDef.PUBLISH_RESULT_BAD_REPLY, String.valueOf(e.getMessage()));
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        /**
         * 把文件写进请求体；uploaded[0] 是已传字节数，uploaded[1] 是上次报告的百分比。
         * 每多传 1% 报告一次进度。取消时返回 false。
         */
        private boolean copyFile(File file, OutputStream out, long[] uploaded, long totalBytes) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The flag is checked after each read and before each write, so a cancel stops
                    // the upload within one chunk.
                    if (mCancelled) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    uploaded[0] += n;
                    // When totalBytes is 0 (an empty video and no cover), 100 is used to avoid
                    // dividing by zero. Example: 655,360 of 1,000,000 bytes gives 65, reported
                    // once until the value changes.
                    long percent = totalBytes == 0 ? 100 : uploaded[0] * 100 / totalBytes;
                    if (percent != uploaded[1]) {
                        uploaded[1] = percent;
                        mUploadListener.onProgress(uploaded[0], totalBytes);
                    }
                }
                // Checked again after the last chunk, so a cancel during the final write still
                // returns false.
                return !mCancelled;
            } finally {
                in.close();
            }
        }

        private static byte[] fileHead(String boundary, String field, File file, String defaultType) {
            // The content type is guessed from the file extension; when that gives null, the
            // caller's default is used.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            return ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + (type == null ? defaultType : type) + "\r\n\r\n").getBytes(UTF8);
        }

        private static String readAll(InputStream in) throws IOException {
            // getErrorStream can return null when there is no error body.
            if (in == null) {
                return "";
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                // The whole reply is buffered, decoded as UTF-8, and the stream is closed in
                // finally.
                return new String(bytes.toByteArray(), UTF8);
            } finally {
                in.close();
            }
        }
    }
}
