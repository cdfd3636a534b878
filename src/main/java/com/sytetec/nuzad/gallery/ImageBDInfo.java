/*
 * Serializable holder for a rectangle in pixels, where x and y are the left and top edges used as
 * the zoom start.
 */
package com.sytetec.nuzad.gallery;

import java.io.Serializable;

/**
 * 被点图片在屏幕上的位置和大小（像素），预览页从这个矩形放大到全屏。
 * Serializable 以便放进 Intent（"bdinfo"）。
 */
public class ImageBDInfo implements Serializable {
    public float x;
    public float y;
    public float width;
    public float height;
}
