/*
 * 替身：应用自带、放在 PullToRefresh 包里的侧滑菜单列表的一部分（不在 PullToRefresh 2.1.1 apklib 里）。
 * Stand-in for the swipe-menu list's per-row menu: the items revealed when a row is swiped left.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

	private final Context mContext;
	private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	/** 菜单项自左向右排列；点击回调里的 index 即加入的次序 */
	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
