/*
 * Collects the settings for a guide overlay through chained setters and hands them to Guide. Each
 * setter stores one value and returns the same builder, and createGuide passes the whole builder
 * to the Guide constructor. The fields are package-private, so code in this package, Guide
 * included, can read them directly without getters. Components are kept in the order addComponent
 * is called.
 */
package com.sytetec.nuzad.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导层的建造者：设置高亮目标、遮罩透明度、高亮形状和要显示的 Component，最后 createGuide() 得到 Guide。
 * 圆角、内边距以及 Component 的偏移量都以 dp 计。
 */
public class GuideBuilder {

    /** 引导层显示/消失的回调 */
    public interface OnVisibilityChangedListener {
        void onShown();

        void onDismiss();
    }

    /**
     * View to highlight; it stays null until setTargetView is called.
     */
    View mTargetView;
    /** 遮罩的不透明度 0~255 */
    int mAlpha = 255;
    /**
     * Corner and padding both start at 0, and the setters store the argument without any range
     * check, so negative values pass through unchanged.
     */
    int mCorner = 0;
    int mPadding = 0;
    /** Component.ROUNDRECT 或 Component.CIRCLE */
    int mGraphStyle = Component.ROUNDRECT;
    /** true 时遮罩也盖住目标，目标区域不接收点击 */
    boolean mOverlayTarget = false;
    /** true 时目标以外的区域的点击透到下面的界面 */
    boolean mOutsideTouchable = false;
    /** true 时点一下就关闭引导层 */
    boolean mAutoDismiss = true;
    OnVisibilityChangedListener mOnVisibilityChangedListener;
    /**
     * The list is final and created once, so every addComponent call appends to the same list;
     * duplicates and nulls are accepted as given.
     */
    final List<Component> mComponents = new ArrayList<Component>();

    public GuideBuilder setTargetView(View view) {
        mTargetView = view;
        return this;
    }

    public GuideBuilder setAlpha(int alpha) {
        mAlpha = alpha;
        return this;
    }

    public GuideBuilder setHighTargetCorner(int corner) {
        mCorner = corner;
        return this;
    }

    public GuideBuilder setHighTargetPadding(int padding) {
        mPadding = padding;
        return this;
    }

    public GuideBuilder setHighTargetGraphStyle(int style) {
        mGraphStyle = style;
        return this;
    }

    public GuideBuilder setOverlayTarget(boolean overlayTarget) {
        mOverlayTarget = overlayTarget;
        return this;
    }

    public GuideBuilder setOutsideTouchable(boolean touchable) {
        mOutsideTouchable = touchable;
        return this;
    }

    public GuideBuilder setAutoDismiss(boolean autoDismiss) {
        mAutoDismiss = autoDismiss;
        return this;
    }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        mOnVisibilityChangedListener = listener;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        mComponents.add(component);
        return this;
    }

    public Guide createGuide() {
        return new Guide(this);
    }
}
