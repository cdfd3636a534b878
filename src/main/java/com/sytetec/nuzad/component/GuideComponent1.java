/*
 * Supplies a guide overlay piece through the Component interface: getView wraps the home_arrow1
 * image in a full-width vertical layout, and the other getters return fixed numbers the guide host
 * reads to place it. The anchor is 4, the fit position 32, and the offsets -40 on x and -210 on y.
 */
package com.sytetec.nuzad.component;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytetec.nuzad.R;
import com.sytetec.nuzad.guideview.Component;

public class GuideComponent1 implements Component {

    /** 返回这个组件要处理的View **/
    public View getView(LayoutInflater inflater) {
        // A new container is built on every call, so each call returns its own view tree holding
        // only the arrow image.
        LinearLayout ll = new LinearLayout(inflater.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);
        ImageView view = new ImageView(inflater.getContext());
        view.setImageResource(R.drawable.home_arrow1);
        ll.removeAllViews();
        ll.addView(view);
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
        return -40;
    }

    /** 返回y偏移**/
    public int getYOffset() {
        return -210;
    }

}
