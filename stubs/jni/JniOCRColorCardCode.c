/*
 * Stand-in for the OCR pre-processing of the native colour-card library (libJniDetectColorCard.so,
 * not in the repository) that camera/ColorCardCodeDetectActivity calls through
 * camera.MyCameraAty.jniOCRPreProcess2 before handing the result to Tesseract. Compiled into the
 * same library as the detector stand-in (stubs/jni/JniDetectColorCard.c).
 *
 * jniOCRPreProcess2(bits = NV21 frame w x h (landscape), x1 = scan box left along the frame width,
 * y1 = box margin along the frame height, x2 = y2 = box size, preTimes (unused), yRect (unused),
 * uvRect = out flag, outData = 8-bit grey image dataLen x FilPiexl, dataLen = its width,
 * FilPiexl = its height, Axis = out l, t, width, height of the text in outData):
 * the scan box (rows h-y1-x2 .. h-y1, columns x1 .. x1+y2 of the frame, as the detector stand-in
 * reads it) is scaled into outData and binarised at its mean luma: dark pixels (print) 0, the rest
 * 255. uvRect[0] = 1 when the dark pixels are between 2% and 50% of the image (something printed
 * on a light ground), else 0; Axis is the bounding box of the dark pixels (0,0,0,0 when none).
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_sytetec_nuzad_camera_MyCameraAty_jniOCRPreProcess2(
        JNIEnv *env, jobject self, jbyteArray bits, jint w, jint h, jint x1, jint y1, jint x2, jint y2,
        jint preTimes, jintArray yRect, jintArray uvRect, jbyteArray outData, jint dataLen, jint filPixel,
        jintArray axis) {
    jint flag[2] = {0, 0};
    jint box[4] = {0, 0, 0, 0};
    jsize frameLen = (*env)->GetArrayLength(env, bits);
    jsize outLen = (*env)->GetArrayLength(env, outData);
    int top = h - y1 - x2;
    if (dataLen <= 0 || filPixel <= 0 || outLen < dataLen * filPixel || x2 <= 0 || y2 <= 0
            || top < 0 || y1 < 0 || x1 < 0 || x1 + y2 > w || frameLen < w * h) {
        (*env)->SetIntArrayRegion(env, uvRect, 0, 1, flag);
        (*env)->SetIntArrayRegion(env, axis, 0, 4, box);
        return;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, bits, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, outData, NULL);
    long sum = 0;
    int n = dataLen * filPixel;
    for (int oy = 0; oy < filPixel; oy++) {
        int fy = top + (int) ((long) oy * x2 / filPixel);
        for (int ox = 0; ox < dataLen; ox++) {
            int fx = x1 + (int) ((long) ox * y2 / dataLen);
            unsigned char v = (unsigned char) src[fy * w + fx];
            dst[oy * dataLen + ox] = (jbyte) v;
            sum += v;
        }
    }
    int mean = (int) (sum / n);
    int dark = 0;
    int l = dataLen, t = filPixel, r = -1, b = -1;
    for (int oy = 0; oy < filPixel; oy++) {
        for (int ox = 0; ox < dataLen; ox++) {
            unsigned char v = (unsigned char) dst[oy * dataLen + ox];
            if (v < mean) {
                dst[oy * dataLen + ox] = 0;
                dark++;
                if (ox < l) l = ox;
                if (ox > r) r = ox;
                if (oy < t) t = oy;
                if (oy > b) b = oy;
            } else {
                dst[oy * dataLen + ox] = (jbyte) 255;
            }
        }
    }
    if (dark > 0) {
        box[0] = l;
        box[1] = t;
        box[2] = r - l + 1;
        box[3] = b - t + 1;
    }
    flag[0] = dark * 50 >= n && dark * 2 <= n ? 1 : 0;
    (*env)->ReleaseByteArrayElements(env, outData, dst, 0);
    (*env)->ReleaseByteArrayElements(env, bits, src, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, uvRect, 0, 1, flag);
    (*env)->SetIntArrayRegion(env, axis, 0, 4, box);
}
