/*
 * Reuses the parent's scrollable layout and supplies only a different answer string through
 * getAnswer.
 */
package com.sytetec.nuzad.ui.fragment;

import com.sytetec.nuzad.R;

/**
 * 自动回复第 2 页：拍照常见问题。
 */
public class Question2Fragment extends Question1Fragment {

    @Override
    protected int getAnswer() {
        return R.string.question_take_photo_answer;
    }
}
