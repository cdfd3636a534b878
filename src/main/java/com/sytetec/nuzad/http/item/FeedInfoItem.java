package com.sytetec.nuzad.http.item;

/**
 * 婴儿喂养Item
 * 
 */
public class FeedInfoItem {

	public String FeedInfoId;// 喂养ID
	public String BabyInfoId;// 婴儿ID
	public String FeedType;// 喂养类型
	public String FeedDate;// 日期
	public String FeedTime;// 时间
	/**
	 * FeedValue is text here but a float in HistoryFoodListItem.ResultValue.
	 */
	public String FeedValue;// 喂养值
	public String Status;// 状态
	public String CreateTime;// 喂养信息创建时间

}
