/*
 * Shows a guide overlay for one target view. show() builds a MaskView with each Component's view
 * in list order and adds it to the DecorView, so it covers the whole window. On each layout,
 * MaskView measures where the target is, builds an even-odd path of the full area minus the padded
 * rectangle or circle hole, and places each component view relative to that hole. Touches either
 * pass through to the UI below or are consumed, depending on the builder flags. dismiss() removes
 * the mask and notifies the builder's listener.
 */
package com.sytetec.nuzad.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导层：盖在 Activity 的 DecorView 上的半透明遮罩，目标 View 处挖空高亮，
 * 各 Component 的 View 按锚点/对齐方式/偏移摆在高亮区域旁边。
 */
public class Guide {

    private final GuideBuilder mBuilder;
    private final List<Component> mComponents;
    /** true 时按目标在窗口中的位置定位，false 时按其在屏幕上的位置 */
    private boolean mShouldCheckLocInWindow = true;
    private MaskView mMaskView;

    Guide(GuideBuilder builder) {
        mBuilder = builder;
        // The list is copied, so components added to the builder after construction do not appear
        // in this guide.
        mComponents = new ArrayList<Component>(builder.mComponents);
    }

    public void setShouldCheckLocInWindow(boolean check) {
        mShouldCheckLocInWindow = check;
    }

    public void show(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mMaskView = new MaskView(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        for (Component component : mComponents) {
            // Components are added in list order; onLayout depends on child i matching
            // mChildComponents index i.
            mMaskView.addComponentView(component.getView(inflater), component);
        }
        // Adding the mask last to the DecorView places it above all existing content.
        decor.addView(mMaskView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mBuilder.mOnVisibilityChangedListener != null) {
            mBuilder.mOnVisibilityChangedListener.onShown();
        }
    }

    public void dismiss() {
        // A second dismiss, or a dismiss before show, returns here, so the listener's onDismiss
        // runs at most once per show.
        if (mMaskView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) mMaskView.getParent();
        if (parent != null) {
            parent.removeView(mMaskView);
        }
        mMaskView = null;
        if (mBuilder.mOnVisibilityChangedListener != null) {
            mBuilder.mOnVisibilityChangedListener.onDismiss();
        }
    }

    private float dp2px(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 遮罩层本身：画遮罩和高亮洞，摆放 Component，处理点击。
     */
    private class MaskView extends ViewGroup {

        private final List<Component> mChildComponents = new ArrayList<Component>();
        /** 高亮区域（相对本 View） */
        private final RectF mHoleRect = new RectF();
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Dismissal is posted instead of run inline, so the view is not removed from its parent
         * during its own touch dispatch.
         */
        private final Runnable mDismissTask = new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        };

        MaskView(Context context) {
            super(context);
            // ViewGroup skips onDraw by default; without this call the mask would not be painted.
            setWillNotDraw(false);
            // mAlpha is the mask's alpha channel and should be in the 0-255 range.
            mPaint.setColor(Color.argb(mBuilder.mAlpha, 0, 0, 0));
        }

        void addComponentView(View view, Component component) {
            mChildComponents.add(component);
            // This must stay the only way children are added, or the index pairing with
            // mChildComponents used in onLayout breaks.
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            for (int i = 0; i < getChildCount(); i++) {
                // AT_MOST lets each component wrap its content while staying within the full mask
                // size.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The hole is recomputed on every layout, so the target must already be laid out, with
            // its final position and size, when the mask is laid out.
            updateHole();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Component component = mChildComponents.get(i);
                int cw = child.getMeasuredWidth();
                int ch = child.getMeasuredHeight();
                float x;
                float y;
                switch (component.getAnchor()) {
                    case Component.ANCHOR_LEFT:
                        // Places the component so its right edge touches the hole's left edge;
                        // ANCHOR_TOP likewise ends at the hole's top, and the right and bottom
                        // anchors start at the hole's far edge.
                        x = mHoleRect.left - cw;
                        y = fitVertical(component.getFitPosition(), ch);
                        break;
                    case Component.ANCHOR_TOP:
                        x = fitHorizontal(component.getFitPosition(), cw);
                        y = mHoleRect.top - ch;
                        break;
                    case Component.ANCHOR_RIGHT:
                        x = mHoleRect.right;
                        y = fitVertical(component.getFitPosition(), ch);
                        break;
                    case Component.ANCHOR_BOTTOM:
                        x = fitHorizontal(component.getFitPosition(), cw);
                        y = mHoleRect.bottom;
                        break;
                    default:
                        // ANCHOR_OVER：盖在高亮区域上
                        x = fitHorizontal(component.getFitPosition(), cw);
                        y = fitVertical(component.getFitPosition(), ch);
                        break;
                }
                // Offsets are given in dp and converted here; the final position is truncated to
                // whole pixels.
                x += dp2px(getContext(), component.getXOffset());
                y += dp2px(getContext(), component.getYOffset());
                child.layout((int) x, (int) y, (int) x + cw, (int) y + ch);
            }
        }

        private float fitHorizontal(int fit, int width) {
            switch (fit) {
                case Component.FIT_START:
                    return mHoleRect.left;
                case Component.FIT_END:
                    return mHoleRect.right - width;
                default:
                    // Any fit other than START or END centres the view on the hole; for example, a
                    // hole with centerX 300 and a 100px view gives x = 250.
                    return mHoleRect.centerX() - width / 2f;
            }
        }

        private float fitVertical(int fit, int height) {
            switch (fit) {
                case Component.FIT_START:
                    return mHoleRect.top;
                case Component.FIT_END:
                    return mHoleRect.bottom - height;
                default:
                    return mHoleRect.centerY() - height / 2f;
            }
        }

        /**
         * 按目标 View 当前的位置算出高亮区域和遮罩路径
         */
        private void updateHole() {
            View target = mBuilder.mTargetView;
            int[] targetLoc = new int[2];
            int[] maskLoc = new int[2];
            if (mShouldCheckLocInWindow) {
                target.getLocationInWindow(targetLoc);
                // Both locations are in window coordinates, so subtracting the mask's location
                // gives the target's position relative to the mask.
                getLocationInWindow(maskLoc);
            } else {
                // In this branch maskLoc stays {0, 0}, so the hole uses raw screen coordinates.
                target.getLocationOnScreen(targetLoc);
            }
            float padding = dp2px(getContext(), mBuilder.mPadding);
            float left = targetLoc[0] - maskLoc[0] - padding;
            float top = targetLoc[1] - maskLoc[1] - padding;
            float right = targetLoc[0] - maskLoc[0] + target.getWidth() + padding;
            float bottom = targetLoc[1] - maskLoc[1] + target.getHeight() + padding;

            mPath.reset();
            // With even-odd filling, points inside both the full rectangle and the hole are
            // covered twice and left unpainted, which cuts the hole out of the mask.
            mPath.setFillType(Path.FillType.EVEN_ODD);
            mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (mBuilder.mGraphStyle == Component.CIRCLE) {
                float cx = (left + right) / 2;
                float cy = (top + bottom) / 2;
                // The radius is half the larger side, so the circle spans the full width or
                // height; for example, a 100x40 target gives a 50px radius.
                float radius = Math.max(right - left, bottom - top) / 2;
                mHoleRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
                mPath.addCircle(cx, cy, radius, Path.Direction.CW);
            } else {
                mHoleRect.set(left, top, right, bottom);
                float corner = dp2px(getContext(), mBuilder.mCorner);
                mPath.addRoundRect(mHoleRect, corner, corner, Path.Direction.CW);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // 偶奇填充：整屏减去高亮洞
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Touch coordinates are relative to this view, which is the same space mHoleRect uses.
            boolean inTarget = mHoleRect.contains(event.getX(), event.getY());
            // Inside the hole the touch passes through unless mOverlayTarget is set; outside the
            // hole it passes through only if mOutsideTouchable is set.
            boolean passThrough = inTarget ? !mBuilder.mOverlayTarget : mBuilder.mOutsideTouchable;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && passThrough) {
                // 点击交给下面的界面
                if (mBuilder.mAutoDismiss) {
                    post(mDismissTask);
                }
                // Returning false on ACTION_DOWN means the mask receives none of the rest of the
                // gesture, and the views below can handle it.
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP && mBuilder.mAutoDismiss) {
                post(mDismissTask);
            }
            // All other touches are consumed, so the UI under the mask does not receive them.
            return true;
        }
    }
}
