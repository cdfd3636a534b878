/*
 * Builds a share sheet in code when the dialog is created: a title, a one-row grid of two share
 * targets and a cancel button, stacked in a white vertical panel. The caller supplies an item
 * listener at construction. A grid tap dismisses the dialog first and then forwards the tapped
 * position unchanged. The cancel button and a tap outside the panel only dismiss the dialog. The
 * window is made transparent, pinned to the bottom and stretched to full width.
 */
package com.sytetec.nuzad.share;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetec.nuzad.R;

/**
 * 分享对话框：从屏幕底部弹出，列出“微信好友”(位置 0) 和“微信朋友圈”(位置 1)。
 * 点中一项先关闭对话框，再把位置交给调用方的 OnItemClickListener（调用方据此发 SendMessageToWX）。
 * 界面在代码里搭建，不用布局文件。
 */
public class ShareDialog extends Dialog {

    private final AdapterView.OnItemClickListener mListener;

    public ShareDialog(Context context, AdapterView.OnItemClickListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        // 16dp is converted to pixels once and reused as the panel padding and the grid's top and
        // bottom margins.
        int padding = dip2px(16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setText(R.string.share_title);
        title.setTextColor(Color.DKGRAY);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        String[] targets = new String[] {
                context.getString(R.string.share_wechat_session),
                context.getString(R.string.share_wechat_timeline)
        };
        GridView grid = new GridView(context);
        // The column count follows the array length, so both targets sit side by side in one row,
        // and position 0 or 1 matches the array index the caller receives.
        grid.setNumColumns(targets.length);
        grid.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, targets));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is dismissed before the caller's listener runs, so the caller's
                // handler starts with the sheet already closing, even if it opens another screen.
                dismiss();
                mListener.onItemClick(parent, view, position, id);
            }
        });
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridParams.topMargin = padding;
        gridParams.bottomMargin = padding;
        root.addView(grid, gridParams);

        Button cancel = new Button(context);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        setCanceledOnTouchOutside(true);

        // 贴底、占满屏宽
        Window window = getWindow();
        // A transparent window background removes the default dialog frame, so the white root
        // panel is the only visible surface.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: adding 0.5 before the int cast rounds
     * instead of truncating. For example, 16dp at density 1.47 is 23.52, plus 0.5 is 24.02, giving
     * 24 rather than 23.
     */
    private int dip2px(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
