/*
 * Supplies a guide overlay piece that stacks the home_arrow2 image above a home_know image inside
 * a full-width vertical layout. The home_know image runs the click listener passed to the
 * constructor. Anchor 4 and fit position 32 match the other guide pieces; the offsets are -110 on
 * x and 0 on y.
 */
package com.sytetec.nuzad.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytetec.nuzad.R;
import com.sytetec.nuzad.guideview.Component;

public class GuideComponent2 implements Component {

    /**
     * Listener from the constructor; getView attaches it to the home_know image each time it
     * builds the layout.
     */
    private View.OnClickListener oclClose;

    public GuideComponent2(View.OnClickListener ocl) {
        super();
        this.oclClose = ocl;
    }

    /** 返回这个组件要处理的View **/
    public View getView(LayoutInflater inflater) {
        LinearLayout ll = new LinearLayout(inflater.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);
        ImageView arrow = new ImageView(inflater.getContext());
        arrow.setImageResource(R.drawable.home_arrow2);

        ImageView close = new ImageView(inflater.getContext());
        close.setImageResource(R.drawable.home_know);
        ll.removeAllViews();
        // The order of the addView calls sets the vertical order: arrow first, home_know image
        // below it.
        ll.addView(arrow);
        ll.addView(close);
        close.setOnClickListener(this.oclClose);
        return ll;
    }

    /** 返回你的锚点**/
    public int getAnchor() {
        return 4;
    }

    /** 返回你期望的位置**/
    public int getFitPosition() {
        return 32;
    }

    /** 返回x偏移**/
    public int getXOffset() {
        return -110;
    }

    /** 返回y偏移**/
    public int getYOffset() {
        return 0;
    }

}
