package com.sytetec.nuzad.http.item;

public class JaundiceEvaluationItem {
	public int PhotoRecordId;//照片ID
	/**
	 * A double here, while the other jaundice items hold this value as text.
	 */
	public double JaundiceValue;//黄疸值
	public int ValueType;//记录类型
	public String CreateTime;//记录时间
	public String Risk;//黄疸风险
	public int Position;//记录黄疸结果的序号
	public int PhotoGroupId;//照片组ID
	public int EvaluationId;//评估ID
}
