/*
 * Draws a red dot or a number badge over a target view. bindTarget swaps the target for a
 * FrameLayout that holds the target and then this view, so the badge is drawn on top and is the
 * same size as the target. onDraw works out the badge size from the number and the padding, places
 * it by the resolved gravity and offsets, and draws a rounded rectangle with centred text. Each
 * setter updates a field and calls invalidate(), so changes show on the next frame.
 */
package com.sytetec.nuzad.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 角标 View。bindTarget 时把目标 View 在其父布局中的位置换成一个 FrameLayout，
 * FrameLayout 里依次放目标 View 和本 View，本 View 与目标同大，在角上画红色圆形/圆角数字。
 */
public class QBadgeView extends View implements Badge {

    private static final int COLOR_BADGE = Color.rgb(0xE8, 0x45, 0x3C);
    private static final int COLOR_TEXT = Color.WHITE;
    private static final int COLOR_SHADOW = Color.argb(0x55, 0, 0, 0);

    private static final float DEFAULT_TEXT_SIZE_SP = 11;
    private static final float DEFAULT_PADDING_DP = 5;
    private static final float DEFAULT_OFFSET_DP = 1;
    /** 只显示红点时的半径 (dp) */
    private static final float DOT_RADIUS_DP = 4;

    /**
     * Follows the Badge contract: 0 hides the badge, a negative value draws a dot, and a positive
     * value draws the number.
     */
    private int mBadgeNumber = 0;
    private boolean mShowShadow = true;
    /**
     * Stored in px, because the setters and the constructor convert dp values before storing them.
     */
    private float mBadgePadding;
    private int mBadgeGravity = Gravity.END | Gravity.TOP;
    private float mGravityOffsetX;
    private float mGravityOffsetY;

    /**
     * The paints and rect are reused on every onDraw to avoid allocating objects while drawing.
     */
    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBadgeRect = new RectF();

    public QBadgeView(Context context) {
        super(context);
        mBadgePadding = dp2px(DEFAULT_PADDING_DP);
        mGravityOffsetX = dp2px(DEFAULT_OFFSET_DP);
        mGravityOffsetY = dp2px(DEFAULT_OFFSET_DP);

        mBadgePaint.setColor(COLOR_BADGE);
        mBadgePaint.setStyle(Paint.Style.FILL);

        mTextPaint.setColor(COLOR_TEXT);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
                getResources().getDisplayMetrics()));

        // mShowShadow starts as true, so the shadow layer is applied to the badge paint from the
        // start.
        updateShadow();
    }

    /**
     * 把角标挂到 targetView 上。targetView 必须已在某个父布局中。
     */
    public Badge bindTarget(View targetView) {
        // A target with no parent makes this throw, which is why the target must already be in a
        // layout.
        ViewGroup parent = (ViewGroup) targetView.getParent();
        // Saving the index and the LayoutParams before removal lets the container take the
        // target's exact place and size.
        int index = parent.indexOfChild(targetView);
        ViewGroup.LayoutParams targetParams = targetView.getLayoutParams();
        // The target must be removed first because a view can have only one parent.
        parent.removeView(targetView);

        // 容器接替目标原来的位置和布局参数，目标和角标都铺满容器
        FrameLayout container = new FrameLayout(getContext());
        container.addView(targetView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the target, so the badge is drawn above it.
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(container, index, targetParams);
        return this;
    }

    @Override
    public Badge setBadgeNumber(int badgeNum) {
        mBadgeNumber = badgeNum;
        invalidate();
        return this;
    }

    @Override
    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        mShowShadow = showShadow;
        updateShadow();
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgePadding(float padding, boolean isDpValue) {
        mBadgePadding = isDpValue ? dp2px(padding) : padding;
        invalidate();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        mBadgeGravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        mGravityOffsetX = isDpValue ? dp2px(offsetX) : offsetX;
        mGravityOffsetY = isDpValue ? dp2px(offsetY) : offsetY;
        invalidate();
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 不撑大容器：只在容器给定确切大小时取该大小，容器的大小由目标 View 决定
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec) : 0;
        // A non-EXACTLY spec measures as 0, so the badge never makes the container grow;
        // MATCH_PARENT inside the container gives EXACTLY once the target has sized it.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : 0;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A value of 0 draws nothing but keeps the view in place, so setting a number later shows
        // the badge again without any re-layout.
        if (mBadgeNumber == 0) {
            return;
        }

        String text = null;
        float badgeWidth;
        float badgeHeight;
        if (mBadgeNumber < 0) {
            // 只画红点
            badgeWidth = badgeHeight = dp2px(DOT_RADIUS_DP) * 2;
        } else {
            // Numbers above 99 show as "99+", which keeps the badge width bounded.
            text = mBadgeNumber > 99 ? "99+" : String.valueOf(mBadgeNumber);
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            float textHeight = fm.descent - fm.ascent;
            badgeHeight = textHeight + mBadgePadding * 2;
            // Using max with the height makes short text a circle; for example, with a text height
            // of 14px and padding of 10px the height is 24, a "5" about 7px wide gives a width of
            // 24, and "99+" gives a wider pill.
            badgeWidth = Math.max(badgeHeight, mTextPaint.measureText(text) + mBadgePadding * 2);
        }

        // Resolves START/END against the layout direction, so the default END|TOP becomes
        // RIGHT|TOP in left-to-right layouts and LEFT|TOP in right-to-left ones.
        int gravity = Gravity.getAbsoluteGravity(mBadgeGravity, getLayoutDirection());
        float left;
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                left = mGravityOffsetX;
                break;
            case Gravity.CENTER_HORIZONTAL:
                left = (getWidth() - badgeWidth) / 2 + mGravityOffsetX;
                break;
            default:
                // Covers RIGHT and also a gravity with no horizontal part, so the badge defaults
                // to the right edge.
                left = getWidth() - badgeWidth - mGravityOffsetX;
                break;
        }
        float top;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                top = getHeight() - badgeHeight - mGravityOffsetY;
                break;
            case Gravity.CENTER_VERTICAL:
                top = (getHeight() - badgeHeight) / 2 + mGravityOffsetY;
                break;
            default:
                // Covers TOP and a gravity with no vertical part, so the badge defaults to the top
                // edge.
                top = mGravityOffsetY;
                break;
        }

        mBadgeRect.set(left, top, left + badgeWidth, top + badgeHeight);
        // A radius of half the height gives fully round ends, so a badge as wide as it is tall
        // becomes a circle.
        float radius = badgeHeight / 2;
        canvas.drawRoundRect(mBadgeRect, radius, radius, mBadgePaint);

        if (text != null) {
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // ascent is negative, so subtracting the average of ascent and descent centres the
            // glyphs vertically; for example, ascent -10 and descent 3 put the baseline 3.5px
            // below the centre.
            float baseline = mBadgeRect.centerY() - (fm.ascent + fm.descent) / 2;
            canvas.drawText(text, mBadgeRect.centerX(), baseline, mTextPaint);
        }
    }

    private void updateShadow() {
        if (mShowShadow) {
            // The shadow has a 1dp blur and is shifted 1dp down with no horizontal offset.
            mBadgePaint.setShadowLayer(dp2px(1), 0, dp2px(1), COLOR_SHADOW);
        } else {
            mBadgePaint.clearShadowLayer();
        }
    }

    private float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
