/*
 * Holds the constants, the input, the result and the callback shared with TXUGCPublish. The worker
 * thread reads the param and fills the result, and the listener receives that result on the main
 * thread.
 */
package com.sytetec.nuzad.videoupload;

/**
 * 视频上传（TXUGCPublish）用到的参数、结果和回调。
 */
public class TXUGCPublishTypeDef {

    /** 上传成功 */
    public static final int PUBLISH_RESULT_OK = 0;
    /** 上传请求失败（网络、服务器返回非 200） */
    public static final int PUBLISH_RESULT_UPLOAD_FAILED = 1001;
    /** 服务器应答无法解析 */
    public static final int PUBLISH_RESULT_BAD_REPLY = 1002;

    /** 上传参数 */
    public static class TXPublishParam {
        /** 服务端（TxVod.GetSignature）给的上传签名 */
        public String signature;
        /** 本地视频文件路径 */
        public String videoPath;
        /** 本地封面图片路径 */
        public String coverPath;
    }

    /** 上传结果 */
    public static class TXPublishResult {
        /** 0 成功，其他为失败码 */
        public int retCode;
        /** 失败原因 */
        public String descMsg;
        /**
         * videoId, videoURL and coverURL are filled only on success, from the server reply; after
         * a failure they stay null.
         */
        public String videoId;
        public String videoURL;
        public String coverURL;
    }

    /** 上传回调，都在主线程 */
    public interface ITXVideoPublishListener {
        /** 上传进度：已传字节数 / 总字节数 */
        void onPublishProgress(long uploadBytes, long totalBytes);

        /** 上传结束（成功或失败）；取消的上传不回调 */
        void onPublishComplete(TXPublishResult result);
    }
}
