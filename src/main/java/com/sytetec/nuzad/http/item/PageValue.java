/*
 * Paging details, carried as the PageValue field of the history list responses.
 */
package com.sytetec.nuzad.http.item;

/**
 * 翻页信息
 * 
 */
public class PageValue {

	public String TableName;
	public String PrimaryKey;
	public String FieldList;
	public String Where;
	public String Order;
	public int SortType;
	/**
	 * These int fields default to 0 whenever a response leaves them unset.
	 */
	public int PageIndex;
	public int PageSize;
	public int TotalCount;
	public int RecorderCount;
	public int TotalPageCount;
	
}
