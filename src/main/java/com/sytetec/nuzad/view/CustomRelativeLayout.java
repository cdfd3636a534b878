/*
 * A RelativeLayout that passes each onSizeChanged on to one optional listener, after the
 * superclass has handled it, with the new and old width and height unchanged.
 */
package com.sytetec.nuzad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 尺寸变化（如软键盘弹出/收起）时通知监听者的 RelativeLayout。
 */
public class CustomRelativeLayout extends RelativeLayout {

    private SizeChanged mListener;

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(SizeChanged listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, a size change only does the normal layout work.
        if (mListener != null) {
            mListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public interface SizeChanged {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
