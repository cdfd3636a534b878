/*
 * Draws a ring progress indicator. The current value is stored, and each draw turns it into a
 * ratio of mMaxValue and a sweep angle from 12 o'clock. With one block it draws a full background
 * ring and then the progress arc. With more blocks it draws each segment's background and fills
 * only the part the progress has reached. Value changes either set the value directly or run a
 * ValueAnimator that redraws on every frame, and only one animator is kept at a time.
 */
package com.sytetec.nuzad.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * 圆环进度：从 12 点方向顺时针画出 value/maxValue 的弧。
 * 圆环可分成 blockCount 段（段间留空隙），已走过的部分用进度色，其余用底色。
 * 中间不画文字，计时文字由页面自己的控件显示。
 */
public class CircleProgressView extends View {

    /** setValueAnimated 不给时长时的动画时长 (ms) */
    private static final long DEFAULT_ANIMATION_DURATION = 900;
    private static final int DEFAULT_SIZE_DP = 200;
    private static final int BAR_WIDTH_DP = 12;
    /** 分段之间的空隙 (度) */
    private static final float BLOCK_GAP_DEGREE = 2f;

    private static final int COLOR_RIM = Color.rgb(0xE3, 0xEE, 0xF5);
    /** 进度色由浅到深渐变 */
    private static final int COLOR_BAR_START = Color.rgb(0x7F, 0xD1, 0xF5);
    private static final int COLOR_BAR_END = Color.rgb(0x1E, 0x90, 0xD8);

    private float mMaxValue = 100;
    private float mCurrentValue = 0;
    /**
     * Values of 1 or less draw the ring without segments, as onDraw checks <= 1.
     */
    private int mBlockCount = 1;

    private ValueAnimator mAnimator;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Recomputed in onSizeChanged; it stays empty until the view has been given a size.
     */
    private final RectF mCircleBounds = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float barWidth = dp2px(BAR_WIDTH_DP);

        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(barWidth);
        mRimPaint.setColor(COLOR_RIM);

        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(barWidth);
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    /**
     * 立即设到 value，不带动画（进行中的动画被取消）
     */
    public void setValue(float value) {
        cancelAnimation();
        mCurrentValue = value;
        invalidate();
    }

    public void setValueAnimated(float value) {
        setValueAnimated(mCurrentValue, value, DEFAULT_ANIMATION_DURATION);
    }

    public void setValueAnimated(float value, long animationDuration) {
        setValueAnimated(mCurrentValue, value, animationDuration);
    }

    /**
     * 在 animationDuration 毫秒内从 valueFrom 变到 valueTo
     */
    public void setValueAnimated(float valueFrom, float valueTo, long animationDuration) {
        cancelAnimation();
        // The value jumps to valueFrom at once, so the two-argument forms start from whatever is
        // currently shown, including a value from a cancelled animation.
        mCurrentValue = valueFrom;
        mAnimator = ValueAnimator.ofFloat(valueFrom, valueTo);
        mAnimator.setDuration(animationDuration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Called on each animation frame with the interpolated value, which decelerates
                // toward valueTo.
                mCurrentValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    /**
     * 圆环分成几段，1 为不分段
     */
    public void setBlockCount(int blockCount) {
        mBlockCount = blockCount;
        invalidate();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling on detach stops the animator from invalidating a view that is no longer in a
        // window.
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize returns 200dp unless the parent gives an exact size or a smaller maximum.
        int defaultSize = (int) dp2px(DEFAULT_SIZE_DP);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        // 保持正方形
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insetting by half the stroke width keeps the whole stroke inside the padded area instead
        // of clipping at the edges.
        float inset = mBarPaint.getStrokeWidth() / 2;
        mCircleBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                w - getPaddingRight() - inset, h - getPaddingBottom() - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ratio is capped at 1, so values above mMaxValue draw a full ring.
        float ratio = Math.min(1, mCurrentValue / mMaxValue);
        float progressDegree = 360f * ratio;
        // The bar colour is recomputed on every draw from the ratio, so the colour changes as the
        // progress grows.
        mBarPaint.setColor(ColorUtils.getRGBGradient(COLOR_BAR_END, COLOR_BAR_START, ratio));

        if (mBlockCount <= 1) {
            // -90 degrees is 12 o'clock in drawArc, because 0 degrees points to 3 o'clock and
            // positive sweeps go clockwise.
            canvas.drawArc(mCircleBounds, -90, 360, false, mRimPaint);
            canvas.drawArc(mCircleBounds, -90, progressDegree, false, mBarPaint);
            return;
        }

        // 分段画：每段先画底色，再把落在进度内的部分画成进度色
        float blockDegree = 360f / mBlockCount;
        // Each segment leaves a 2 degree gap; for example, 4 blocks give a 90 degree step and an
        // 88 degree arc.
        float drawDegree = blockDegree - BLOCK_GAP_DEGREE;
        for (int i = 0; i < mBlockCount; i++) {
            float start = i * blockDegree;
            canvas.drawArc(mCircleBounds, start - 90, drawDegree, false, mRimPaint);
            // For example, with 4 blocks at 45% progress (162 degrees), block 0 fills 88 degrees,
            // block 1 fills min(88, 72) = 72 degrees, and blocks 2 and 3 get zero or a negative
            // value and are skipped.
            float filled = Math.min(drawDegree, progressDegree - start);
            if (filled > 0) {
                canvas.drawArc(mCircleBounds, start - 90, filled, false, mBarPaint);
            }
        }
    }

    private float dp2px(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
