/*
 * Draws a switch as a rounded track with a round white thumb, green and on the right when open,
 * grey and on the left when closed. It is made clickable but never changes its own state.
 * setOpened stores the state and triggers a redraw, and onDraw reads it. With no exact size from
 * the parent, it measures as 52 by 32 dp plus padding.
 */
package com.sytetec.nuzad.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：只负责画出开/关两种状态。点击不会自己切换，由调用者在 onClick 里取反后调用 setOpened。
 */
public class SwitchView extends View {

    private static final int COLOR_ON = Color.rgb(0x4C, 0xD9, 0x64);
    private static final int COLOR_OFF = Color.rgb(0xE5, 0xE5, 0xE5);
    private static final int COLOR_THUMB = Color.WHITE;

    /** 未指定大小时的宽高 (dp) */
    private static final int DEFAULT_WIDTH_DP = 52;
    private static final int DEFAULT_HEIGHT_DP = 32;

    private boolean mIsOpened = false;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so the view receives clicks and fires its OnClickListener, even though it
        // never toggles itself.
        setClickable(true);
    }

    public void setOpened(boolean isOpened) {
        mIsOpened = isOpened;
        // Only triggers a redraw; no listener is notified of the change.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize uses the default unless the parent asks for an exact or smaller size.
        // Example: at density 2 with no padding, the default width is 104px.
        int width = resolveSize((int) (DEFAULT_WIDTH_DP * density) + getPaddingLeft() + getPaddingRight(),
                widthMeasureSpec);
        int height = resolveSize((int) (DEFAULT_HEIGHT_DP * density) + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        // A radius of half the height makes both ends of the track full semicircles.
        float radius = height / 2;

        // 底槽
        mPaint.setColor(mIsOpened ? COLOR_ON : COLOR_OFF);
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);

        // 圆形滑块：开在右，关在左
        float inset = height * 0.08f;
        float thumbRadius = radius - inset;
        // The thumb center sits one radius in from the end, so the circle is centered in the
        // track's rounded end.
        float cx = mIsOpened ? right - radius : left + radius;
        mPaint.setColor(COLOR_THUMB);
        canvas.drawCircle(cx, top + radius, thumbRadius, mPaint);
    }
}
