package com.sytetec.nuzad.http.item;

public class JaundiceDiagnosticsItem {
	public String FollowUpContent;//随访内容
	public int FollowUpId;//随访ID
	/**
	 * The Display fields are text; only FollowUpId and PhotoCount are numeric.
	 */
	public String BeginTimeDisplay;//开始时间
	public String EndTimeDisplay;//结束时间
	public String DurationDisplay;//耗时
	public String BornHoursDisplay;//新生儿出生时龄
	public int PhotoCount;//拍照次数
	public String DictReportSrc;//黄疸检测类别
}
