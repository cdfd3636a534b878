/*
 * 替身：libJniDetectColorCard，camera/MyCameraAty 的本地比色卡检测库（原库不在仓库里）。
 * Plain stand-in for the colour-card detector behind com.sytetec.nuzad.camera.MyCameraAty's native
 * methods, built by the Maven build with gcc and found through java.library.path. Everything it
 * answers is computed from the NV21 frame it is given:
 * - jniDetectBrightness: result[0] = mean luma - 128, result[1] = percent of clipped (Y >= 250)
 *   pixels (the app treats result[1] > 1 with result[0] < -30 as back-lit glare).
 * - jniDetectColorCard / jniDetectColorCardStool, for the scan box the app passes (x1 = box left
 *   along the frame width, y1 = box margin along the frame height, x2 = y2 = box size; the box is
 *   rows h-y1-x2 .. h-y1 and columns x1 .. x1+y2 of the landscape frame, as the app crops it):
 *   the card is the bounding box of the near-white pixels in the box; it holds 10 patches on a
 *   2 x 5 grid (along its longer side), of types {0,0,1,1,0,1,1,0,1,1}: 0 = grey (achromatic,
 *   darker than the card), 1 = yellow (Cb well below 128). status[0] = card found (all ten
 *   patches as their types say), status[1] = box brightness usable (mean luma 60..220),
 *   status[2] = sharp (mean squared horizontal luma step over the card >= 100), status[3] = skin
 *   found (>= 8% of the box outside the card in the YCbCr skin range 77<=Cb<=127, 133<=Cr<=173)
 *   or, for stool, >= 5% of the box outside the card darker than the card and coloured,
 *   status[4] = card direction (0 along the frame width, 1 across it);
 *   skinRect = l,t,r,b of the skin/stool pixels in the portrait (display-rotated) frame
 *   (portrait x = h-1-y, portrait y = x); cardRect = the ten patch rects l,t,r,b in landscape
 *   frame coordinates, then the card's rect.
 * The OCR entry points (jniOCRPreProcess*, jniOCRExtractNum, jniGetColorCardRect) serve the
 * colour-card code screen and are not part of this stand-in.
 */
#include <jni.h>
#include <string.h>

static const int PATCH_TYPES[10] = {0, 0, 1, 1, 0, 1, 1, 0, 1, 1};

typedef struct {
    const unsigned char *p;
    int w, h;
} Frame;

static int lumaAt(const Frame *f, int x, int y) {
    return f->p[y * f->w + x];
}

/* NV21: after the Y plane, interleaved V,U at half resolution */
static int crAt(const Frame *f, int x, int y) {
    return f->p[f->w * f->h + (y >> 1) * f->w + (x & ~1)];
}

static int cbAt(const Frame *f, int x, int y) {
    return f->p[f->w * f->h + (y >> 1) * f->w + (x & ~1) + 1];
}

static int absi(int v) {
    return v < 0 ? -v : v;
}

static int isWhite(const Frame *f, int x, int y) {
    return lumaAt(f, x, y) >= 190 && absi(cbAt(f, x, y) - 128) <= 16 && absi(crAt(f, x, y) - 128) <= 16;
}

static int isSkin(const Frame *f, int x, int y) {
    int cb = cbAt(f, x, y), cr = crAt(f, x, y);
    return lumaAt(f, x, y) >= 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
}

static int isStool(const Frame *f, int x, int y) {
    return lumaAt(f, x, y) < 190 && absi(cbAt(f, x, y) - 128) + absi(crAt(f, x, y) - 128) >= 16;
}

JNIEXPORT void JNICALL Java_com_sytetec_nuzad_camera_MyCameraAty_jniDetectBrightness(
        JNIEnv *env, jobject self, jbyteArray src, jint w, jint h, jfloatArray result) {
    jbyte *data = (*env)->GetByteArrayElements(env, src, NULL);
    Frame f = {(const unsigned char *) data, w, h};
    long sum = 0, n = 0, clipped = 0;
    for (int y = 0; y < h; y += 2) {
        for (int x = 0; x < w; x += 2) {
            int l = lumaAt(&f, x, y);
            sum += l;
            clipped += l >= 250;
            n++;
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, data, JNI_ABORT);
    jfloat out[2];
    out[0] = n ? (float) sum / n - 128.0f : 0.0f;
    out[1] = n ? 100.0f * clipped / n : 0.0f;
    (*env)->SetFloatArrayRegion(env, result, 0, 2, out);
}

static void detect(JNIEnv *env, jbyteArray src, jint w, jint h, jint x1, jint y1, jint x2, jint y2,
                   jintArray statusArr, jintArray skinArr, jintArray cardArr, int stool) {
    jbyte *data = (*env)->GetByteArrayElements(env, src, NULL);
    Frame f = {(const unsigned char *) data, w, h};
    jint status[5] = {0, 0, 0, 0, 0};
    jint skin[4] = {0, 0, 0, 0};
    jint card[44];
    memset(card, 0, sizeof(card));

    /* the scan box in the landscape frame */
    int bx0 = x1, bx1 = x1 + y2, by0 = h - y1 - x2, by1 = h - y1;
    if (bx0 < 0) bx0 = 0;
    if (by0 < 0) by0 = 0;
    if (bx1 > w) bx1 = w;
    if (by1 > h) by1 = h;
    long area = (long) (bx1 - bx0) * (by1 - by0);

    /* brightness of the box, and the card as the bounding box of its near-white pixels */
    long sum = 0, whites = 0;
    int cx0 = bx1, cy0 = by1, cx1 = -1, cy1 = -1;
    for (int y = by0; y < by1; y++) {
        for (int x = bx0; x < bx1; x++) {
            sum += lumaAt(&f, x, y);
            if (isWhite(&f, x, y)) {
                whites++;
                if (x < cx0) cx0 = x;
                if (x > cx1) cx1 = x;
                if (y < cy0) cy0 = y;
                if (y > cy1) cy1 = y;
            }
        }
    }
    int mean = area > 0 ? (int) (sum / area) : 0;
    status[1] = mean >= 60 && mean <= 220;

    int haveCard = area > 0 && whites * 100 >= area * 3 && cx1 - cx0 >= 20 && cy1 - cy0 >= 8;
    if (haveCard) {
        int horizontal = (cx1 - cx0) >= (cy1 - cy0);
        status[4] = horizontal ? 0 : 1;
        int ok = 1;
        for (int i = 0; i < 10; i++) {
            int along = i % 5, across = i / 5;
            int l, t, r, b;
            if (horizontal) {
                int cw = (cx1 - cx0 + 1) / 5, ch = (cy1 - cy0 + 1) / 2;
                l = cx0 + along * cw + cw / 4;
                r = cx0 + along * cw + cw * 3 / 4;
                t = cy0 + across * ch + ch / 4;
                b = cy0 + across * ch + ch * 3 / 4;
            } else {
                int cw = (cx1 - cx0 + 1) / 2, ch = (cy1 - cy0 + 1) / 5;
                l = cx0 + across * cw + cw / 4;
                r = cx0 + across * cw + cw * 3 / 4;
                t = cy0 + along * ch + ch / 4;
                b = cy0 + along * ch + ch * 3 / 4;
            }
            card[i * 4] = l;
            card[i * 4 + 1] = t;
            card[i * 4 + 2] = r;
            card[i * 4 + 3] = b;
            long n = 0, ys = 0, cbs = 0, crs = 0;
            for (int y = t; y <= b; y++) {
                for (int x = l; x <= r; x++) {
                    ys += lumaAt(&f, x, y);
                    cbs += cbAt(&f, x, y);
                    crs += crAt(&f, x, y);
                    n++;
                }
            }
            if (n == 0) {
                ok = 0;
                break;
            }
            int py = (int) (ys / n), pcb = (int) (cbs / n), pcr = (int) (crs / n);
            if (PATCH_TYPES[i] == 0) {
                ok &= py < 170 && absi(pcb - 128) <= 16 && absi(pcr - 128) <= 16;
            } else {
                ok &= pcb <= 108;
            }
        }
        card[40] = cx0;
        card[41] = cy0;
        card[42] = cx1;
        card[43] = cy1;
        status[0] = ok;
    }

    /* sharpness: mean squared horizontal luma step over the card (or the box) */
    int sx0 = haveCard ? cx0 : bx0, sx1 = haveCard ? cx1 : bx1 - 1;
    int sy0 = haveCard ? cy0 : by0, sy1 = haveCard ? cy1 : by1 - 1;
    long energy = 0, steps = 0;
    for (int y = sy0; y <= sy1; y += 2) {
        for (int x = sx0; x < sx1; x++) {
            int d = lumaAt(&f, x + 1, y) - lumaAt(&f, x, y);
            energy += (long) d * d;
            steps++;
        }
    }
    status[2] = steps > 0 && energy / steps >= 100;

    /* skin (or stool) outside the card */
    long found = 0;
    int kx0 = bx1, ky0 = by1, kx1 = -1, ky1 = -1;
    for (int y = by0; y < by1; y++) {
        for (int x = bx0; x < bx1; x++) {
            if (haveCard && x >= cx0 - 2 && x <= cx1 + 2 && y >= cy0 - 2 && y <= cy1 + 2) {
                continue;
            }
            if (stool ? isStool(&f, x, y) : isSkin(&f, x, y)) {
                found++;
                if (x < kx0) kx0 = x;
                if (x > kx1) kx1 = x;
                if (y < ky0) ky0 = y;
                if (y > ky1) ky1 = y;
            }
        }
    }
    status[3] = area > 0 && found * 100 >= area * (stool ? 5 : 8);
    if (found > 0) {
        skin[0] = h - 1 - ky1;
        skin[1] = kx0;
        skin[2] = h - 1 - ky0;
        skin[3] = kx1;
    }

    (*env)->ReleaseByteArrayElements(env, src, data, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, statusArr, 0, 5, status);
    (*env)->SetIntArrayRegion(env, skinArr, 0, 4, skin);
    (*env)->SetIntArrayRegion(env, cardArr, 0, 44, card);
}

JNIEXPORT void JNICALL Java_com_sytetec_nuzad_camera_MyCameraAty_jniDetectColorCard(
        JNIEnv *env, jobject self, jbyteArray src, jint w, jint h, jint x1, jint y1, jint x2, jint y2,
        jintArray averColor, jintArray resultNum, jintArray result) {
    detect(env, src, w, h, x1, y1, x2, y2, averColor, resultNum, result, 0);
}

JNIEXPORT void JNICALL Java_com_sytetec_nuzad_camera_MyCameraAty_jniDetectColorCardStool(
        JNIEnv *env, jobject self, jbyteArray src, jint w, jint h, jint x1, jint y1, jint x2, jint y2,
        jintArray averColor, jintArray resultNum, jintArray result) {
    detect(env, src, w, h, x1, y1, x2, y2, averColor, resultNum, result, 1);
}
