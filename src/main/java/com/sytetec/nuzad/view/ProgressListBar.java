/*
 * A loading row with two visible states: a spinner with loading text, or retry text that can be
 * clicked. show and close switch between them by setting mIsRetry, clickability and visibility
 * together. A click in the retry state is broadcast through the application Dispatcher, not sent
 * to a direct callback, so any page listening for that event can respond.
 */
package com.sytetec.nuzad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.dispatcher.Dispatcher;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

/**
 * 列表加载条：show() 显示转圈和“加载中”文字；close(true) 隐藏；close(false) 显示“加载失败，点击重试”，
 * 点击后发出 UI 事件 3（UI_EVENT_PROGRESS_LIST_RETRY），监听它的页面会重新加载并再次调用 show()。
 */
public class ProgressListBar extends LinearLayout implements View.OnClickListener {

    private ProgressBar mProgressBar;
    private TextView mText;

    /** 当前是否处于“点击重试”状态 */
    private boolean mIsRetry = false;

    public ProgressListBar(Context context) {
        this(context, null);
    }

    public ProgressListBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // 10dp converted to pixels; used for the padding on all sides and for the gap between
        // spinner and text.
        int padding = (int) (10 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setIndeterminate(true);
        addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mText = new TextView(context);
        mText.setText(R.string.progress_list_loading);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = padding;
        addView(mText, textParams);

        // setOnClickListener makes the view clickable, so setClickable(false) has to come after
        // it.
        setOnClickListener(this);
        // 只有重试状态才响应点击
        setClickable(false);
    }

    /**
     * 显示加载状态
     */
    public void show() {
        mIsRetry = false;
        // show undoes everything close(false) changed, including the spinner that close hid.
        setClickable(false);
        mProgressBar.setVisibility(View.VISIBLE);
        mText.setText(R.string.progress_list_loading);
        setVisibility(View.VISIBLE);
    }

    /**
     * 结束加载：ok 为 true 时隐藏；为 false 时显示点击重试
     */
    public void close(boolean ok) {
        if (ok) {
            mIsRetry = false;
            setClickable(false);
            setVisibility(View.GONE);
        } else {
            mIsRetry = true;
            mProgressBar.setVisibility(View.GONE);
            mText.setText(R.string.progress_list_retry);
            setClickable(true);
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // mIsRetry guards the click even though clickability already follows the same state.
        if (mIsRetry) {
            // 通知所有监听重试事件的页面重新加载
            Dispatcher dispatcher = MobileApplication.getInstance().getDispatcher();
            dispatcher.sendMessage(dispatcher.obtainMessage(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY));
        }
    }
}
