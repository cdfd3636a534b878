/*
 * Shows one fixed answer text in a padded, scrollable view. Subclasses change only the string
 * resource that getAnswer returns, and onCreateView builds the same layout for each of them.
 */
package com.sytetec.nuzad.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sytetec.nuzad.R;

/**
 * 自动回复第 1 页：比色卡常见问题。Question2-4Fragment 只换答案文字。
 */
public class Question1Fragment extends Fragment {

    public Question1Fragment() {
    }

    /** 本页显示的问答文字 */
    protected int getAnswer() {
        return R.string.question_color_card_answer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        // Converts 16 dp to pixels using the screen density, e.g. density 3.0 gives 48 px on every
        // side; the cast drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(getAnswer());
        // The text is wrapped in a ScrollView so that a long answer scrolls instead of being cut
        // off at the screen edge.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(text);
        return scroll;
    }
}
