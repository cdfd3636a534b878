package com.sytetec.nuzad.camera;

/**
 * Java entry points into the native colour-card detection and digit recognition code. All image
 * inputs are YUV frames of size w by h.
 */
public class MyCameraAty {

    static {
        // Runs when the class is first initialised. If the library cannot be loaded, that first
        // use fails and no native method here can be called.
        System.loadLibrary("JniDetectColorCard");
    }
    /**
     * @brief 检测彩卡
     * @param src :YUV数据
     * @param w : 宽
     * @param h : 高
     * @param result, 检测结果
    **/
    public native void jniDetectColorCard(byte[]src, int w, int h, int x1, int y1, int x2, int y2, int [] averColor, int [] ResultNum, int [] result);

    /**
     * @brief 获取亮度
     * @param src : YUV数据
     * @param w : 宽
     * @param h : 高
     * @param result : 人脸部分,不合格的显示红色,合格显示绿色,未获取到结果时显示黄色
    **/
    public native void jniDetectBrightness(byte[]src, int w, int h, float [ ] result);

    /**
     * @brief 获取彩卡边框矩形
     * @param src : YUV数据
     * @param w : 宽
     * @param h : 高
     * @param scale : 缩放尺度
     * @param resultRect : 最后传入resultRect长度大于等于8，结果x1,y1,x2,y2,x3,y3,x4,y4
     * @return none.
     */
    public native void jniGetColorCardRect(byte[]src, int w, int h, int scale, int [] resultRect);

    /**
     * @brief 对彩卡进行预处理
     * @param bits : YUV数据
     * @param w : 宽
     * @param h : 高
     * @param x1 : 图像截取的左上角的宽
     * @param y1 : 图像截取的左上角的高
     * @param x2 : 图像截取的右下角的宽
     * @param y2 : 图像截取的右下角的高
     * @param preTimes : 预处理次数
     * @param yRect : Y分量矩形块左上和右下对角坐标x1、y1、x2、y2
     * @param uvRect : UV分量矩形块左上和右下对角坐标
     * @param outData : 输出的原始数据
     * @param outData1 : 输出的需要识别的数据
     * @param dataLen : 输出数据的长度
     * @param FilPiexl : 判为黑色象素的筛选矩阵
     */
    public native void jniOCRPreProcess(byte[]bits, int w, int h, int x1, int y1, int x2, int y2, int preTimes, int [] yRect, int[] uvRect, byte[]outData, byte[]outData1, int dataLen, int FilPiexl, int [] DeleteNn, int [] Axis);

    /**
     * Same inputs as jniOCRPreProcess, without the DeleteNn and Axis arrays.
     */
    public native void jniOCRPreProcess1(byte[]bits, int w, int h, int x1, int y1, int x2, int y2, int preTimes, int [] yRect, int[] uvRect, byte[]outData, byte[]outData1, int dataLen, int FilPiexl);

    /**
     * Like jniOCRPreProcess, but with a single output buffer and no DeleteNn array.
     */
    public native void jniOCRPreProcess2(byte[]bits, int w, int h, int x1, int y1, int x2, int y2, int preTimes, int [] yRect, int[] uvRect, byte[]outData, int dataLen, int FilPiexl,  int [] Axis);


    /**
     * Same parameters as jniDetectColorCard.
     */
    public native void jniDetectColorCardStool(byte[]src, int w, int h, int x1, int y1, int x2, int y2, int [] averColor, int [] ResultNum, int [] result);

    /**
     * @brief OCR提取数字
     * @param srcData : 需要预处理的数据
     * @param w : 宽
     * @param h : 高
     * @param Axis:黑色色块位置坐标x1,y1,x2,y2
     * @param OcrData : OCR处理后的数据
     * @param outbufferSize : 输出缓冲区大小
     */
    public native void jniOCRExtractNum(byte[]srcData, int w, int h, int [] Axis, byte[]OcrData, int outbufferSize, int OriginalSize);

}
