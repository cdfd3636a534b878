/*
 * 替身：应用自带、放在 PullToRefresh 包里的侧滑菜单列表（XListView + SwipeMenuListView）的一部分，
 * 不在 PullToRefresh 2.1.1 apklib 里。Stand-in for the swipe-menu list's menu builder.
 */
package com.handmark.pulltorefresh.library;

/**
 * 为每一行建菜单：列表每建一个行视图就调用一次 create，调用方往 menu 里加 SwipeMenuItem。
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
