/*
 * A vertical wheel picker built on ScrollView. setItems fills one inner LinearLayout with
 * fixed-height TextView rows and adds mOffset blank rows at each end, and onMeasure sizes the view
 * to exactly 2*mOffset+1 rows so the middle slot holds the selection. Because of that padding,
 * item i sits in the middle slot at scrollY = i*mItemHeight, so scroll position and index convert
 * by a single multiply or divide. After a touch ends, mScrollCheckTask polls until scrolling
 * stops, snaps to a row and reports it, while setSeletion defers its scroll to onLayout through
 * mIsScrollPending. Call setOffset before setItems, because the padding rows are built from the
 * offset current at that time.
 */
package com.sytetec.nuzad.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直滚动，一次显示 2*offset+1 行，中间一行是选中项。
 * 手指抬起且滚动停下后对齐到最近的一行，并通过 OnWheelViewListener 回调选中项。
 */
public class WheelView extends ScrollView {

    /** 选中项的回调 */
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private static final int ITEM_HEIGHT_DP = 40;
    private static final int TEXT_SIZE_SP = 18;
    private static final int COLOR_SELECTED = Color.rgb(0x02, 0x88, 0xCE);
    private static final int COLOR_NORMAL = Color.rgb(0xBB, 0xBB, 0xBB);
    private static final int COLOR_LINE = Color.rgb(0x83, 0xCD, 0xE6);
    /** 检查滚动是否停止的间隔 (ms) */
    private static final int CHECK_DELAY = 50;

    private LinearLayout mContainer;
    private List<String> mItems = new ArrayList<String>();
    /** 选中行上下各留的行数 */
    private int mOffset = 1;
    private int mItemHeight;
    private int mSelectedIndex = 0;
    /** setSeletion 在布局前调用时，等布局完成再滚到选中行 */
    private boolean mIsScrollPending = false;
    private int mLastScrollY;
    private final Paint mLinePaint = new Paint();

    private OnWheelViewListener mOnWheelViewListener;

    /**
     * Polls every CHECK_DELAY ms until two reads of getScrollY agree, then rounds to the nearest
     * row. With mItemHeight 120: y 250 gives index 2 and remainder 10, so it snaps to 240; y 310
     * gives remainder 70, which is over 60, so index 3 and a scroll to 360. A remainder of exactly
     * 60 stays on the lower index.
     */
    private final Runnable mScrollCheckTask = new Runnable() {
        @Override
        public void run() {
            int y = getScrollY();
            if (y != mLastScrollY) {
                // 还在滚动（惯性），继续等
                mLastScrollY = y;
                postDelayed(this, CHECK_DELAY);
                return;
            }
            int remainder = y % mItemHeight;
            int index = y / mItemHeight;
            if (remainder != 0) {
                // 对齐到最近的一行
                if (remainder > mItemHeight / 2) {
                    index++;
                }
                // The smooth scroll fires onScrollChanged on the way, which moves the highlight,
                // but onSelect below already gets the target index before the animation ends.
                smoothScrollTo(0, index * mItemHeight);
            }
            onSelect(index);
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Row height in pixels. Every index/scroll conversion and the measured height depend on
        // it, so it is set before any row can be created.
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ITEM_HEIGHT_DP,
                getResources().getDisplayMetrics());

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        // All rows go into this one child because a ScrollView takes a single direct child.
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mLinePaint.setColor(COLOR_LINE);
        mLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
    }

    /**
     * 选中行上下各显示几行
     */
    public void setOffset(int offset) {
        // Only stored here: rows already built by setItems keep their old padding until setItems
        // runs again.
        mOffset = offset;
    }

    public void setItems(List<String> items) {
        // Copies the caller's list, so later changes to it do not put mItems out of step with the
        // rows.
        mItems = new ArrayList<String>(items);
        mContainer.removeAllViews();
        // 首尾各补 offset 个空行，使第一项和最后一项也能滚到中间
        for (int i = 0; i < mOffset; i++) {
            mContainer.addView(createRow(""));
        }
        for (String item : mItems) {
            mContainer.addView(createRow(item));
        }
        for (int i = 0; i < mOffset; i++) {
            mContainer.addView(createRow(""));
        }
        // Colors the row now under the middle slot right away, without waiting for a scroll event.
        refreshRowColors(getScrollY());
        requestLayout();
    }

    /**
     * 选中第 position 项（超出范围时取最近的一项）
     */
    public void setSeletion(int position) {
        // Clamps into 0..size-1: position 7 with 5 items selects 4, and -3 selects 0.
        mSelectedIndex = Math.max(0, Math.min(position, mItems.size() - 1));
        // The scroll itself runs in onLayout, which requestLayout forces, so this also works
        // before the view has been laid out.
        mIsScrollPending = true;
        requestLayout();
        // Colors are set from the target position now instead of waiting for the scroll after
        // layout.
        refreshRowColors(mSelectedIndex * mItemHeight);
        // Unlike a finger scroll, a programmatic selection reaches the listener at once, in the
        // same call.
        if (mOnWheelViewListener != null) {
            mOnWheelViewListener.onSelected(mSelectedIndex, mItems.get(mSelectedIndex));
        }
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mOnWheelViewListener = listener;
    }

    private TextView createRow(String text) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mItemHeight));
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setTextColor(COLOR_NORMAL);
        return tv;
    }

    /**
     * With no items this returns early, so an empty wheel never calls the listener.
     */
    private void onSelect(int index) {
        if (mItems.isEmpty()) {
            return;
        }
        mSelectedIndex = index;
        if (mOnWheelViewListener != null) {
            mOnWheelViewListener.onSelected(index, mItems.get(index));
        }
    }

    /**
     * 中间一行的文字高亮，其余变灰
     */
    private void refreshRowColors(int scrollY) {
        // Turns a scroll offset into the child index of the middle slot, rounding to the nearest
        // row and then skipping the top padding. With mItemHeight 120 and mOffset 1, scrollY 250
        // gives (250+60)/120 = 2, plus 1 = child 3, which is item 2.
        int center = (scrollY + mItemHeight / 2) / mItemHeight + mOffset;
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            TextView tv = (TextView) mContainer.getChildAt(i);
            tv.setTextColor(i == center ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度固定为 2*offset+1 行
        int height = mItemHeight * (mOffset * 2 + 1);
        // EXACTLY pins the height whatever the parent offers: with offset 1 and 120-px rows the
        // view is 360 px tall.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mIsScrollPending) {
            mIsScrollPending = false;
            // Uses the index clamped by setSeletion; that row lands in the middle slot.
            scrollTo(0, mSelectedIndex * mItemHeight);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Keeps the highlight on the middle slot during flings and smooth scrolls, not only after
        // snapping.
        refreshRowColors(t);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // 抬手后等滚动停下再对齐
            removeCallbacks(mScrollCheckTask);
            // Seeds the comparison with the position at release, so the first check passes only if
            // nothing moved during the delay.
            mLastScrollY = getScrollY();
            postDelayed(mScrollCheckTask, CHECK_DELAY);
        }
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // 选中行上下两条线，随滚动位置平移以保持在可视区域内不动
        int top = getScrollY() + mItemHeight * mOffset;
        int bottom = top + mItemHeight;
        canvas.drawLine(0, top, getWidth(), top, mLinePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, mLinePaint);
    }
}
