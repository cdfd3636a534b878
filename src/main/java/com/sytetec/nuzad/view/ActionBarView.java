/*
 * Custom action bar that inflates its own layout and lets screens set the title, pick one of three
 * left-side slots with optional new-message badges, and fill the right side with up to three icon
 * buttons or a text label. Visibility setters decide which child views are shown. The right-side
 * listener setters look at that current visibility, so the icon or text for a slot has to be set
 * before its click listener.
 */
package com.sytetec.nuzad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetec.nuzad.R;

public class ActionBarView extends RelativeLayout {

    private View mLayoutActionBar;
    private ImageView mLeft;
    private View mLayoutLeft;
    private TextView mTitle;
    private TextView mLeftText;

    private View mLayoutLeft0;
    private ImageButton mLeft0;
    private ImageView mLeftNewsMsg;

    private View mLayoutLeft1;
    private ImageView mLeftNewsMsg1;

    private ImageButton mRight;
    private ImageButton mRight1;
    private ImageButton mRight2;
    private TextView mRightText;
    private ImageView mRightNewsMsg;

    public ActionBarView(Context context) {
        this(context, null);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates action_bar_view with this view as parent and attaches it, then caches each child by
     * id; every other method depends on these lookups having found views.
     */
    public ActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.action_bar_view, this, true);

        mLayoutActionBar = findViewById(R.id.layout_action_bar);

        mLayoutLeft1 = findViewById(R.id.layout_left1);
        mLeftNewsMsg1 = (ImageView) findViewById(R.id.left_new_msg1);

        mLayoutLeft0 = findViewById(R.id.layout_left0);
        mLeft0 = (ImageButton) findViewById(R.id.left0);
        mLeftNewsMsg = (ImageView) findViewById(R.id.left_new_msg);

        mLayoutLeft = findViewById(R.id.layout_left);
        mLeft = (ImageView) findViewById(R.id.left);
        mLeftText = (TextView) findViewById(R.id.back_title);
        mRight = (ImageButton) findViewById(R.id.right);
        mRight1 = (ImageButton) findViewById(R.id.right1);
        mRight2 = (ImageButton) findViewById(R.id.right2);

        mRightNewsMsg = (ImageView) findViewById(R.id.right_new_msg);

        mTitle = (TextView) findViewById(R.id.title);

        mRightText = (TextView) findViewById(R.id.right_text);
    }

    /**
     * The colour goes to the inner action-bar layout, not to this RelativeLayout, so the outer
     * view's own background is left unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        mLayoutActionBar.setBackgroundColor(color);
    }

    public void setTitle(int titleId) {
        mTitle.setText(titleId);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * A value of -1 means no text, so the back label is cleared instead of being passed as a
     * resource id.
     */
    public void setBackTitle(int backTitleId) {
        if (backTitleId != -1) {
            mLeftText.setText(backTitleId);
        } else {
            mLeftText.setText("");
        }
    }

    public void setBackTitle(String backtitle) {
        if (backtitle != null) {
            mLeftText.setText(backtitle);
        } else {
            mLeftText.setText("");
        }
        mLeftText.setText(backtitle);
    }

    /**
     * A value of -1 hides the default left slot. In both cases the left0 and left1 slots are
     * hidden, so this call puts the left side back to at most the default slot.
     */
    public void setLeftIcon(int leftIconId) {
        if (leftIconId != -1) {
            mLayoutLeft.setVisibility(VISIBLE);
            mLeft.setImageResource(leftIconId);
        } else {
            mLayoutLeft.setVisibility(GONE);
        }

        mLayoutLeft0.setVisibility(GONE);
        mLayoutLeft1.setVisibility(GONE);
    }

    /**
     * Swaps the default left slot for the left0 slot and starts its badge hidden. The left1 slot's
     * visibility is not changed here.
     */
    public void showLeft0Icon() {
        mLayoutLeft.setVisibility(GONE);
        mLayoutLeft0.setVisibility(VISIBLE);
        mLeftNewsMsg.setVisibility(GONE);
    }

    /**
     * Same as showLeft0Icon but for the left1 slot and its own badge. The left0 slot is left as it
     * was.
     */
    public void showLeft1Icon() {
        mLayoutLeft.setVisibility(GONE);
        mLayoutLeft1.setVisibility(VISIBLE);
        mLeftNewsMsg1.setVisibility(GONE);
    }

    /**
     * Changes only the left0 badge drawable; whether it shows is still set by showLeftNewsMsg and
     * hideLeftNewsMsg.
     */
    public void setLeftNewMsgIconWhite(){
        mLeftNewsMsg.setImageResource(R.drawable.ic_new_msg_white);
    }
    public void setLeftNewMsgIconRed(){
        mLeftNewsMsg.setImageResource(R.drawable.ic_new_msg);
    }
    public void showLeftNewsMsg() {
        mLeftNewsMsg.setVisibility(VISIBLE);
    }

    public void hideLeftNewsMsg() {
        mLeftNewsMsg.setVisibility(GONE);
    }

    public void showLeftNewsMsg1() {
        mLeftNewsMsg1.setVisibility(VISIBLE);
    }

    public void hideLeftNewsMsg1() {
        mLeftNewsMsg1.setVisibility(GONE);
    }

    /**
     * Clears and hides the right text first so the text and the main right icon never share the
     * slot; -1 hides the icon as well.
     */
    public void setRightIcon(int rightIconId) {
        mRightText.setText("");
        mRightText.setVisibility(GONE);
        if (rightIconId != -1) {
            mRight.setVisibility(VISIBLE);
            mRight.setImageResource(rightIconId);
        } else {
            mRight.setVisibility(GONE);
        }
    }

    /**
     * Uses the same -1 rule as setRightIcon but does not touch the right text. setRightText hides
     * this button again.
     */
    public void setRight1Icon(int rightIconId) {
        if (rightIconId != -1) {
            mRight1.setVisibility(VISIBLE);
            mRight1.setImageResource(rightIconId);
        } else {
            mRight1.setVisibility(GONE);
        }
    }

    public void setRight2Icon(int rightIconId) {
        if (rightIconId != -1) {
            mRight2.setVisibility(VISIBLE);
            mRight2.setImageResource(rightIconId);
        } else {
            mRight2.setVisibility(GONE);
        }
    }

    /**
     * Makes text the only right-side content by hiding all three icon buttons. For example, after
     * setRightIcon(id) then setRightText(textId), mRight is GONE, so setRightClickListener
     * attaches to the text.
     */
    public void setRightText(int rightTextId) {
        mRight.setVisibility(GONE);
        mRight1.setVisibility(GONE);
        mRight2.setVisibility(GONE);
        mRightText.setVisibility(VISIBLE);
        mRightText.setText(rightTextId);
    }

    /**
     * Returns the live child view, so callers can restyle it or change its visibility directly.
     */
    public TextView getRightText() {
        return mRightText;
    }

    public ImageView getRightNewsMsg() {
        return mRightNewsMsg;
    }

    public ImageView getLeft1NewsMsg() {
        return mLeftNewsMsg1;
    }

    public void setLeft1ClickListener(OnClickListener l) {
        mLayoutLeft1.setOnClickListener(l);
    }

    public void setLeft0ClickListener(OnClickListener l) {
        mLayoutLeft0.setOnClickListener(l);
    }

    public void setLeftClickListener(OnClickListener l) {
        mLayoutLeft.setOnClickListener(l);
    }

    /**
     * Attaches to the main icon if it is visible, otherwise to the text if that is visible. If
     * neither is visible, the listener is dropped and is not applied later.
     */
    public void setRightClickListener(OnClickListener l) {
        if (mRight.getVisibility() == VISIBLE) {
            mRight.setOnClickListener(l);
        } else if (mRightText.getVisibility() == VISIBLE) {
            mRightText.setOnClickListener(l);
        }
    }

    /**
     * Ignored while right1 is hidden, so call setRight1Icon with a real id before this.
     */
    public void setRight1ClickListener(OnClickListener l) {
        if (mRight1.getVisibility() == VISIBLE) {
            mRight1.setOnClickListener(l);
        }
    }

    /**
     * Same visibility rule as setRight1ClickListener, applied to the right2 button.
     */
    public void setRight2ClickListener(OnClickListener l) {
        if (mRight2.getVisibility() == VISIBLE) {
            mRight2.setOnClickListener(l);
        }
    }
}
