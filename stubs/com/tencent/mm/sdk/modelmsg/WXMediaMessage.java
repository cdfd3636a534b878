/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 WXMediaMessage，分享到微信的一条消息。
 * Stand-in for the WeChat SDK's media message: title, description, thumbnail and the shared object.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

    /** 可分享的内容，如 WXWebpageObject */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    /** 缩略图，JPEG 数据 */
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject object) {
        mediaObject = object;
    }

    /** 把缩略图压成 JPEG 存入 thumbData */
    public final void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
