/*
 * 替身：应用自带、放在 PullToRefresh 包里的侧滑菜单列表（下拉刷新/上拉加载的 XListView 与侧滑菜单
 * SwipeMenuListView 合成的控件），不在 PullToRefresh 2.1.1 apklib 里。
 * Stand-in for the app's swipe-menu list, written from its callers (called members only):
 * - a ListView whose rows, when a SwipeMenuCreator is set, can be swiped left to reveal the menu
 *   items the creator built for that row; tapping an item calls
 *   OnMenuItemClickListener.onMenuItemClick(position, menu, index) and closes the menu;
 *   setMenuCreator(null) means rows can't be swiped;
 * - pull down at the top calls IXListViewListener.onRefresh (when refresh is enabled), pull up at
 *   the end or a tap on the footer calls onLoadMore (when load is enabled);
 * - no header view is added, so item positions are adapter positions; the footer is not an item.
 * Callers never call stopRefresh, so the pull-down indicator springs back as soon as onRefresh is
 * called; the footer's "loading" state ends with stopLoadMore or when the adapter's data change.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class PullToRefreshSwipeMenuListView extends ListView {

	/** 下拉刷新 / 上拉加载的回调 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** 菜单项点击：position 为数据位置，index 为菜单项次序 */
	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/** 一行开始 / 结束侧滑 */
	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private static final String TEXT_PULL_REFRESH = "下拉刷新";
	private static final String TEXT_RELEASE_REFRESH = "松开刷新数据";
	private static final String TEXT_LOAD_MORE = "查看更多";
	private static final String TEXT_RELEASE_LOAD = "松开载入更多";
	private static final String TEXT_LOADING = "正在加载...";

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_SCROLL = 1;
	private static final int TOUCH_SWIPE = 2;
	private static final int TOUCH_PULL_DOWN = 3;
	private static final int TOUCH_PULL_UP = 4;
	private static final int TOUCH_SWALLOW = 5;

	/** 手指移动距离与拉出距离之比 */
	private static final float PULL_RESISTANCE = 2f;
	private static final int PULL_THRESHOLD_DP = 60;
	private static final int SETTLE_DURATION_MS = 200;

	private IXListViewListener mXListViewListener;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;
	private SwipeMenuCreator mMenuCreator;

	private boolean mPullRefreshEnable = true;
	private boolean mPullLoadEnable = false;
	private boolean mPullLoading = false;

	private ListAdapter mAdapter;
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			stopLoadMore();
		}

		@Override
		public void onInvalidated() {
			stopLoadMore();
		}
	};

	private final int mTouchSlop;
	private final int mPullThreshold;
	private final Paint mHeaderPaint;
	private int mHeaderPull;

	private final LinearLayout mFooterView;
	private final TextView mFooterText;
	private int mFooterPull;

	private int mTouchState = TOUCH_NONE;
	private float mDownX;
	private float mDownY;
	private SwipeMenuLayout mTouchRow;
	private int mTouchRowStartOffset;
	private boolean mCloseOnTap;
	/** 当前展开菜单的行 */
	private SwipeMenuLayout mOpenRow;

	public PullToRefreshSwipeMenuListView(Context context) {
		this(context, null);
	}

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullThreshold = dp(PULL_THRESHOLD_DP);

		mHeaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHeaderPaint.setColor(Color.GRAY);
		mHeaderPaint.setTextAlign(Paint.Align.CENTER);
		mHeaderPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));

		mFooterView = new LinearLayout(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterText = new TextView(context);
		mFooterText.setGravity(Gravity.CENTER);
		mFooterText.setTextColor(Color.GRAY);
		mFooterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mFooterText.setPadding(0, dp(12), 0, dp(12));
		mFooterText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addFooterView(mFooterView, null, false);
		updateFooter();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		mOpenRow = null;
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
	}

	/** null：各行不能侧滑 */
	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mOnSwipeListener = listener;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mXListViewListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
	}

	/** false：隐藏底部“查看更多”，不再回调 onLoadMore */
	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		if (!enable) {
			mPullLoading = false;
		}
		updateFooter();
	}

	/** 结束“正在加载”状态 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			updateFooter();
		}
	}

	private void startLoadMore() {
		if (!mPullLoadEnable) {
			return;
		}
		mPullLoading = true;
		updateFooter();
		if (mXListViewListener != null) {
			mXListViewListener.onLoadMore();
		}
	}

	private void updateFooter() {
		mFooterText.setVisibility(mPullLoadEnable ? View.VISIBLE : View.GONE);
		if (mPullLoading) {
			mFooterText.setText(TEXT_LOADING);
		} else if (mFooterPull >= mPullThreshold) {
			mFooterText.setText(TEXT_RELEASE_LOAD);
		} else {
			mFooterText.setText(TEXT_LOAD_MORE);
		}
	}

	private void setHeaderPull(int pull) {
		mHeaderPull = pull;
		invalidate();
	}

	private void setFooterPull(int pull) {
		mFooterPull = pull;
		updateFooter();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mHeaderPull > 0) {
			// 列表整体下移，上方空出的地方画提示
			String text = mHeaderPull >= mPullThreshold ? TEXT_RELEASE_REFRESH : TEXT_PULL_REFRESH;
			canvas.drawText(text, getWidth() / 2f,
					getPaddingTop() + mHeaderPull / 2f + mHeaderPaint.getTextSize() / 3f, mHeaderPaint);
			canvas.save();
			canvas.translate(0, mHeaderPull);
			super.dispatchDraw(canvas);
			canvas.restore();
		} else if (mFooterPull > 0) {
			canvas.save();
			canvas.translate(0, -mFooterPull);
			super.dispatchDraw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				mDownX = x;
				mDownY = y;
				mTouchState = TOUCH_NONE;
				mCloseOnTap = false;
				View child = getChildAt(pointToPosition((int) x, (int) y) - getFirstVisiblePosition());
				mTouchRow = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
				mTouchRowStartOffset = mTouchRow == null ? 0 : mTouchRow.getOffset();
				if (mOpenRow != null && mOpenRow != mTouchRow) {
					// 点到别处：先收起展开的菜单，这一下不再做别的
					mOpenRow.smoothClose();
					mOpenRow = null;
					mTouchState = TOUCH_SWALLOW;
					return true;
				}
				if (mOpenRow != null && x < mOpenRow.getWidth() - mOpenRow.getOffset()) {
					// 点在展开行的内容部分：轻点只收起菜单
					mCloseOnTap = true;
				}
				if (mTouchRow != null && mTouchRow.hasMenu()) {
					// 先不让外层（如 ViewPager）抢走横向滑动
					requestParentDisallowIntercept(true);
				}
				return super.dispatchTouchEvent(ev);
			}
			case MotionEvent.ACTION_MOVE: {
				float dx = x - mDownX;
				float dy = y - mDownY;
				if (mTouchState == TOUCH_NONE) {
					if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
						if (mTouchRow != null && mTouchRow.hasMenu() && (dx < 0 || mTouchRowStartOffset > 0)) {
							mTouchState = TOUCH_SWIPE;
							cancelSuper(ev);
							requestParentDisallowIntercept(true);
							if (mOnSwipeListener != null) {
								mOnSwipeListener.onSwipeStart(mTouchRow.getPosition());
							}
						} else {
							mTouchState = TOUCH_SCROLL;
							requestParentDisallowIntercept(false);
						}
					} else if (Math.abs(dy) > mTouchSlop) {
						if (dy > 0 && mPullRefreshEnable && isAtTop()) {
							mTouchState = TOUCH_PULL_DOWN;
							mDownY = y;
							cancelSuper(ev);
						} else if (dy < 0 && mPullLoadEnable && isAtBottom()) {
							mTouchState = TOUCH_PULL_UP;
							mDownY = y;
							cancelSuper(ev);
						} else {
							mTouchState = TOUCH_SCROLL;
							requestParentDisallowIntercept(false);
						}
					}
				}
				switch (mTouchState) {
					case TOUCH_SWIPE:
						mTouchRow.scrollMenuTo(mTouchRowStartOffset - (int) dx);
						return true;
					case TOUCH_PULL_DOWN:
						setHeaderPull(Math.max(0, (int) ((y - mDownY) / PULL_RESISTANCE)));
						return true;
					case TOUCH_PULL_UP:
						setFooterPull(Math.max(0, (int) ((mDownY - y) / PULL_RESISTANCE)));
						return true;
					case TOUCH_SWALLOW:
						return true;
					default:
						return super.dispatchTouchEvent(ev);
				}
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
				int state = mTouchState;
				mTouchState = TOUCH_NONE;
				switch (state) {
					case TOUCH_SWIPE: {
						SwipeMenuLayout row = mTouchRow;
						if (up && row.getOffset() > row.getMenuWidth() / 2) {
							row.smoothOpen();
							mOpenRow = row;
						} else {
							row.smoothClose();
							if (mOpenRow == row) {
								mOpenRow = null;
							}
						}
						if (mOnSwipeListener != null) {
							mOnSwipeListener.onSwipeEnd(row.getPosition());
						}
						return true;
					}
					case TOUCH_PULL_DOWN: {
						boolean refresh = up && mHeaderPull >= mPullThreshold;
						setHeaderPull(0);
						if (refresh && mXListViewListener != null) {
							mXListViewListener.onRefresh();
						}
						return true;
					}
					case TOUCH_PULL_UP: {
						boolean load = up && mFooterPull >= mPullThreshold;
						setFooterPull(0);
						if (load) {
							startLoadMore();
						}
						return true;
					}
					case TOUCH_SWALLOW:
						return true;
					case TOUCH_NONE:
						if (up && mCloseOnTap && mOpenRow != null) {
							cancelSuper(ev);
							mOpenRow.smoothClose();
							mOpenRow = null;
							return true;
						}
						return super.dispatchTouchEvent(ev);
					default:
						return super.dispatchTouchEvent(ev);
				}
			}
			default:
				return mTouchState == TOUCH_NONE || mTouchState == TOUCH_SCROLL
						? super.dispatchTouchEvent(ev) : true;
		}
	}

	/** 让列表和行里的子视图放弃这次按下（开始侧滑或拉动时） */
	private void cancelSuper(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private void requestParentDisallowIntercept(boolean disallow) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(disallow);
		}
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private boolean isAtBottom() {
		return getLastVisiblePosition() >= getCount() - 1
				&& (getChildCount() == 0
						|| getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
	}

	private void onMenuItemClick(SwipeMenuLayout row, int index) {
		row.smoothClose();
		if (mOpenRow == row) {
			mOpenRow = null;
		}
		if (mOnMenuItemClickListener != null) {
			mOnMenuItemClickListener.onMenuItemClick(row.getPosition(), row.getMenu(), index);
		}
	}

	private int dp(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 包住调用方的 Adapter：每行放进一个 SwipeMenuLayout（行内容 + 右侧菜单）。
	 * 数据观察者直接登记到调用方的 Adapter 上，调用方 notifyDataSetChanged 照常刷新。
	 */
	private class SwipeMenuAdapter implements WrapperListAdapter {

		private final ListAdapter mInner;

		SwipeMenuAdapter(ListAdapter inner) {
			mInner = inner;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeMenuLayout row;
			if (convertView instanceof SwipeMenuLayout) {
				row = (SwipeMenuLayout) convertView;
				row.closeNow();
				if (mOpenRow == row) {
					mOpenRow = null;
				}
				row.setContentView(mInner.getView(position, row.getContentView(), parent));
			} else {
				row = new SwipeMenuLayout(getContext());
				row.setContentView(mInner.getView(position, null, parent));
			}
			if (row.getMenu() == null || row.getMenuCreator() != mMenuCreator) {
				SwipeMenu menu = new SwipeMenu(getContext());
				if (mMenuCreator != null) {
					mMenuCreator.create(menu);
				}
				row.setMenu(menu, mMenuCreator);
			}
			row.setPosition(position);
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mInner;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mInner.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mInner.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mInner.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mInner.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mInner.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mInner.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mInner.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mInner.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mInner.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mInner.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mInner.isEmpty();
		}
	}

	/**
	 * 一行：内容占满行宽，菜单排在内容右侧的屏幕外；向左滚动 (scrollX) 即露出菜单。
	 */
	private class SwipeMenuLayout extends ViewGroup {

		private View mContentView;
		private LinearLayout mMenuView;
		private SwipeMenu mMenu;
		private SwipeMenuCreator mCreator;
		private int mMenuWidth;
		private int mPosition;
		private final Scroller mScroller;
		private final Runnable mSettle = new Runnable() {
			@Override
			public void run() {
				if (mScroller.computeScrollOffset()) {
					scrollTo(mScroller.getCurrX(), 0);
					postOnAnimation(this);
				}
			}
		};

		SwipeMenuLayout(Context context) {
			super(context);
			mScroller = new Scroller(context);
		}

		View getContentView() {
			return mContentView;
		}

		void setContentView(View content) {
			if (content == mContentView) {
				return;
			}
			if (mContentView != null) {
				removeView(mContentView);
			}
			mContentView = content;
			addView(content, 0);
		}

		SwipeMenu getMenu() {
			return mMenu;
		}

		SwipeMenuCreator getMenuCreator() {
			return mCreator;
		}

		void setMenu(SwipeMenu menu, SwipeMenuCreator creator) {
			closeNow();
			if (mMenuView != null) {
				removeView(mMenuView);
			}
			mMenu = menu;
			mCreator = creator;
			mMenuWidth = 0;
			mMenuView = new LinearLayout(getContext());
			mMenuView.setOrientation(LinearLayout.HORIZONTAL);
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				mMenuView.addView(createItemView(item, i), new LinearLayout.LayoutParams(
						item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
				mMenuWidth += item.getWidth();
			}
			addView(mMenuView);
		}

		private View createItemView(SwipeMenuItem item, final int index) {
			LinearLayout itemView = new LinearLayout(getContext());
			itemView.setOrientation(LinearLayout.VERTICAL);
			itemView.setGravity(Gravity.CENTER);
			itemView.setBackground(item.getBackground());
			Drawable icon = item.getIcon();
			if (icon != null) {
				ImageView iconView = new ImageView(getContext());
				iconView.setImageDrawable(icon);
				itemView.addView(iconView);
			}
			if (item.getTitle() != null && item.getTitle().length() > 0) {
				TextView titleView = new TextView(getContext());
				titleView.setText(item.getTitle());
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				titleView.setTextColor(item.getTitleColor());
				titleView.setGravity(Gravity.CENTER);
				itemView.addView(titleView);
			}
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onMenuItemClick(SwipeMenuLayout.this, index);
				}
			});
			return itemView;
		}

		boolean hasMenu() {
			return mMenuWidth > 0;
		}

		int getMenuWidth() {
			return mMenuWidth;
		}

		int getPosition() {
			return mPosition;
		}

		void setPosition(int position) {
			mPosition = position;
		}

		int getOffset() {
			return getScrollX();
		}

		void scrollMenuTo(int offset) {
			scrollTo(Math.max(0, Math.min(mMenuWidth, offset)), 0);
		}

		void smoothOpen() {
			settleTo(mMenuWidth);
		}

		void smoothClose() {
			settleTo(0);
		}

		void closeNow() {
			mScroller.abortAnimation();
			removeCallbacks(mSettle);
			scrollTo(0, 0);
		}

		private void settleTo(int offset) {
			mScroller.abortAnimation();
			removeCallbacks(mSettle);
			mScroller.startScroll(getScrollX(), 0, offset - getScrollX(), 0, SETTLE_DURATION_MS);
			postOnAnimation(mSettle);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			ViewGroup.LayoutParams lp = mContentView.getLayoutParams();
			int contentHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0,
					lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height);
			mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);
			int height = mContentView.getMeasuredHeight();
			if (mMenuView != null) {
				mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			mContentView.layout(0, 0, width, height);
			if (mMenuView != null) {
				mMenuView.layout(width, 0, width + mMenuWidth, height);
			}
		}
	}
}
