/*
 * Builds a bottom action sheet in code: one white button per title plus a cancel button, in a
 * full-width window held at the bottom of the screen. The Builder puts the titles and the
 * outside-touch flag into fragment arguments. It sets the listener directly on the instance field,
 * so a fragment that the system recreates has no listener and fires no callbacks. mIsCancel is set
 * by the button handlers before dismiss, and onDismiss reports it.
 */
package com.sytetec.nuzad.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 底部弹出的操作菜单：若干选项按钮加一个取消按钮。
 * 点选项回调 onOtherButtonClick(index)，随后关闭；关闭时回调 onDismiss(isCancel)，
 * 点取消、返回键或点外部关闭时 isCancel 为 true。
 */
public class ActionSheetView extends DialogFragment {

    /**
     * Argument keys read back in onCreateDialog and getButtonTitleAtIndex.
     */
    private static final String ARG_CANCEL_BUTTON_TITLE = "cancel_button_title";
    private static final String ARG_OTHER_BUTTON_TITLES = "other_button_titles";
    private static final String ARG_CANCELABLE_ONTOUCHOUTSIDE = "cancelable_ontouchoutside";

    private static final int COLOR_BUTTON_TEXT = Color.rgb(0x00, 0x7A, 0xFF);
    private static final int COLOR_CANCEL_TEXT = Color.rgb(0xFF, 0x3B, 0x30);

    /**
     * Not saved in the arguments, so it is only present on the instance created by Builder.show.
     */
    private ActionSheetViewListener mListener;
    /** 关闭原因：选了某项后为 false，其余方式关闭为 true */
    private boolean mIsCancel = true;

    public interface ActionSheetViewListener {
        void onDismiss(ActionSheetView actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheetView actionSheet, int index);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    /**
     * 第 index 个选项按钮的文字
     */
    public String getButtonTitleAtIndex(int index) {
        // Throws if the titles array is null or index is out of range.
        return getArguments().getStringArray(ARG_OTHER_BUTTON_TITLES)[index];
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle args = getArguments();
        // The loop below needs this array to be non-null, so setOtherButtonTitles must have been
        // called on the Builder.
        String[] titles = args.getStringArray(ARG_OTHER_BUTTON_TITLES);

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // If the Builder flag was never set, the argument is false and touching outside does not
        // close the sheet.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE));

        // 8dp serves both as the panel padding and as the extra gap above the cancel button.
        int margin = dp2px(8);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(margin, margin, margin, margin);

        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            Button button = createButton(context, titles[i], COLOR_BUTTON_TEXT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Must be set before dismiss, because dismiss leads to onDismiss, which
                    // reports this value.
                    mIsCancel = false;
                    if (mListener != null) {
                        mListener.onOtherButtonClick(ActionSheetView.this, index);
                    }
                    dismiss();
                }
            });
            panel.addView(button);
        }

        Button cancel = createButton(context, args.getString(ARG_CANCEL_BUTTON_TITLE), COLOR_CANCEL_TEXT);
        // The cast works because createButton already gave the button LinearLayout.LayoutParams;
        // the margin is changed on that same object before addView.
        LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancel.getLayoutParams();
        cancelParams.topMargin = margin;
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset to true so tapping cancel is reported the same way as back or an outside
                // touch.
                mIsCancel = true;
                dismiss();
            }
        });
        panel.addView(cancel);

        dialog.setContentView(panel);

        // 贴在屏幕底部，宽度占满
        Window window = dialog.getWindow();
        // A transparent window background lets the padding and the gaps between the white buttons
        // show through.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onDismiss(this, mIsCancel);
        }
    }

    private Button createButton(Context context, String title, int textColor) {
        Button button = new Button(context);
        button.setText(title);
        button.setTextColor(textColor);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        button.setAllCaps(false);
        button.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp2px(48));
        // A one-pixel gap, in raw pixels not dp, between stacked buttons.
        lp.topMargin = 1;
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Uses getResources, so it only works while the fragment is attached.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    public static class Builder {

        private Context mContext;
        private FragmentManager mFragmentManager;
        private String mCancelButtonTitle;
        private String[] mOtherButtonTitles;
        private boolean mCancelableOnTouchOutside;
        private ActionSheetViewListener mListener;

        public Builder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            mCancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            mOtherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            mCancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetViewListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * instantiate attaches the arguments before show; the class name is used as the fragment
         * tag.
         */
        public ActionSheetView show() {
            Bundle args = new Bundle();
            args.putString(ARG_CANCEL_BUTTON_TITLE, mCancelButtonTitle);
            args.putStringArray(ARG_OTHER_BUTTON_TITLES, mOtherButtonTitles);
            args.putBoolean(ARG_CANCELABLE_ONTOUCHOUTSIDE, mCancelableOnTouchOutside);

            ActionSheetView actionSheet = (ActionSheetView) ActionSheetView.instantiate(mContext,
                    ActionSheetView.class.getName(), args);
            actionSheet.mListener = mListener;
            actionSheet.show(mFragmentManager, ActionSheetView.class.getName());
            return actionSheet;
        }
    }
}
