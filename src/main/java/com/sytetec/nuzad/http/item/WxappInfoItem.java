package com.sytetec.nuzad.http.item;

import java.util.List;

/**
 * Flags here are booleans, unlike the int flags in VideoItem. PaidInfo and both lists stay null,
 * not empty, when the response omits them, so check before iterating.
 */
public class WxappInfoItem {
    /// <summary>
    /// 是否付费
    /// </summary>
    public boolean IsPaid;
    /// <summary>
    /// 是否过期
    /// </summary>
    public boolean IsExpired;
    /// <summary>
    /// 是否需要支付
    /// </summary>
    public boolean IsNeedPay;
    /// <summary>
    /// 已付款并未过期的详情
    /// </summary>
    public PaidAndNotExpired PaidInfo;
    /// <summary>
    /// 未付款和已过期的详情
    /// </summary>
    public List<NotPaidOrExpired> NotPaidInfos;
    /// <summary>
    /// 可选支付项
    /// </summary>
    public List<SelectPayInfos> SelectPayOptions;

    /**
     * Nested classes are static so Gson can create them without an enclosing WxappInfoItem. Every
     * Cost is an int, so amounts carry no fractional part.
     */
    public static class SelectPayInfos {
        /// <summary>
        /// 支付金额
        /// </summary>
        public int Cost;
        /// <summary>
        /// 支付大文本
        /// </summary>
        public String MainText;
        /// <summary>
        /// 支付小文本
        /// </summary>
        public String SelectText;
        /// <summary>
        /// WXAPP Info Id
        /// </summary>
        public String WxappInfoId;
    }
    /// <summary>
    /// 已付款并未过期的详情
    /// </summary>
    public static class PaidAndNotExpired {
        /// <summary>
        /// 应用名称
        /// </summary>
        public String AppName;
        /// <summary>
        /// 有效期
        /// </summary>
        public String Validity;
        /// <summary>
        /// 支付金额
        /// </summary>
        public int Cost;
        /// <summary>
        /// 已使用天数
        /// </summary>
        public String UsageDays;
        /// <summary>
        /// 开始日期
        /// </summary>
        public String BeginDate;
        /// <summary>
        /// 结束日期
        /// </summary>
        public String ExpiredDate;
        /// <summary>
        /// WXAPP Info Id
        /// </summary>
        public String WxappInfoId;

    }

    /// <summary>
    /// 未付款和已过期的详情
    /// </summary>
    public static class NotPaidOrExpired {
        /// <summary>
        /// 应用名称
        /// </summary>
        public String AppName;
        /// <summary>
        /// 有效期
        /// </summary>
        public String Validity;
        /// <summary>
        /// 试用次数
        /// </summary>
        public int TryCount;
        /// <summary>
        /// 标准金额
        /// </summary>
        public int Cost;
        /// <summary>
        /// 折扣比例
        /// </summary>
        public int Discounts;
        /// <summary>
        /// 折扣金额
        /// </summary>
        public int RealCost;
        /// <summary>
        /// 折扣说明
        /// </summary>
        public String Tips;
        /// <summary>
        /// WXAPP Info Id
        /// </summary>
        public String WxappInfoId;

    }
}
