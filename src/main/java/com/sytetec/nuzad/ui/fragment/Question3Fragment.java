/*
 * Reuses the parent's scrollable layout and supplies only a different answer string through
 * getAnswer.
 */
package com.sytetec.nuzad.ui.fragment;

import com.sytetec.nuzad.R;

/**
 * 自动回复第 3 页：黄疸常见问题。
 */
public class Question3Fragment extends Question1Fragment {

    @Override
    protected int getAnswer() {
        return R.string.question_jaundice_answer;
    }
}
