/*
 * Plain serializable holder of two unread-message counts, both kept as strings.
 */
package com.sytetec.nuzad.http.item;

import java.io.Serializable;

/**
 * 检查绑定Item
 * 
 */
public class BindStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public String Count;// 标题栏未读消息数
	public String NewsCount;// 宝贝列表未读消息

}
