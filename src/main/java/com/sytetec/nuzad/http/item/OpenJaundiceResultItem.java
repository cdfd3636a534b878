package com.sytetec.nuzad.http.item;

/**
 * 黄疸结果Item
 * 
 */
public class OpenJaundiceResultItem {

	/**
	 * All three fields are strings; ErrorMsg is null when never assigned.
	 */
	public String JaundiceValue;//黄疸值
	public String JaundiceRisk;//黄疸风险
	public String ErrorMsg;//错误提示

}
