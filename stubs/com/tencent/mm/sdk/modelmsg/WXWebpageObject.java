/*
 * 替身：微信开放 SDK（旧包名 com.tencent.mm.sdk）的 WXWebpageObject，分享的网页。
 * Stand-in for the WeChat SDK's web-page media object.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    /** 网页地址 */
    public String webpageUrl;
}
