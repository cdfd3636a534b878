package com.sytetec.nuzad.http.item;

/**
 * Flags such as IsReUpload, IsCompleted, IsRecommend and IsPaid are ints here, not booleans.
 */
public class VideoItem {
    public int DiagnosticId; //影像诊断记录Id
    public String FileId; //文件编号
    public int DiagResult; // 异常情况
    public String CoverUrl;//封面图片Url
    public String Url;//视频Url
    public int Size;//视频文件大小
    public int Duration;//视频时长
    public String Name; //视频名称
    public String DiagnosticTime;//检查时间
    public int IsReUpload;// 是否重新上传
    public String ReportUrl;//检查报告图片
    public String CreateTime;//添加时间
    /// <summary>
    /// 类型名称
    /// </summary>
    public String CategoryName;
    /// <summary>
    /// 是否关联业务
    /// </summary>
    public int IsCompleted;
    // 诊断信息
    public String DiagnosticContent;

    //是否精彩视频
    public int IsRecommend;

    //是否付费
    public int IsPaid;
    public String HospitalName;
    /**
     * Nested items stay null when the JSON omits them; check before use.
     */
    public GMsHospitalInfoItem hospitalInfo;
    public GMsDoctorInfoItem doctorInfo;

}
