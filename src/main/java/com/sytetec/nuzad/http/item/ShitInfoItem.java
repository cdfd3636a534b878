package com.sytetec.nuzad.http.item;

/**
 * Every field, ids, dates and times included, is a String. Gson, as used in Json, maps JSON keys
 * to these field names exactly, so renaming a field changes which key it reads.
 */
public class ShitInfoItem {
    /// <summary>
    /// 大便记录编号
    /// </summary>
    public String ShitInfoId;

    /// <summary>
    /// 宝宝记录编号
    /// </summary>
    public String BabyInfoId;

    /// <summary>
    /// 记录日期
    /// </summary>
    public String ShitDate;

    /// <summary>
    /// 记录时间
    /// </summary>
    public String ShitTime;

    /// <summary>
    /// 大便颜色id
    /// </summary>
    public String ShitColorId;

    /// <summary>
    /// 大便图片
    /// </summary>
    public String ShitImageUrl;

    /// <summary>
    /// 大便类型
    /// </summary>
    public String ShitType;

    /// <summary>
    /// 大便次数属性id
    /// </summary>
    public String ShitAttributeId;

    /// <summary>
    /// 大便值id
    /// </summary>
    public String ShitValueId;

    /// <summary>
    /// 客户端上传图片
    /// </summary>
    public String ClientImageUrl;

    /// <summary>
    /// 大便数据id
    /// </summary>
    public String ShitDataId;

    /// <summary>
    /// 当前状态
    /// </summary>
    public String Status;

    /// <summary>
    /// 创建时间
    /// </summary>
    public String CreateTime;
	
}
