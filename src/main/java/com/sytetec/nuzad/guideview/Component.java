/*
 * Describes a view to be placed relative to a target: pixel offsets, the view built from a
 * LayoutInflater, which side it anchors to and how it aligns along that side.
 */
package com.sytetec.nuzad.guideview;

import android.view.LayoutInflater;
import android.view.View;

public interface Component {
   public int getXOffset();

   public int getYOffset();

   public View getView(LayoutInflater inflate);

   public int getAnchor();

   public int getFitPosition();

   public static final int ROUNDRECT = 0x0;

   public static final int CIRCLE = 0x1;

   public static final int ANCHOR_LEFT = 0x1;

   public static final int ANCHOR_TOP = 0x2;

   public static final int ANCHOR_RIGHT = 0x3;

   public static final int ANCHOR_BOTTOM = 0x4;

   public static final int ANCHOR_OVER = 0x5;

   /**
    * Fit codes step by 0x10, so none equals an anchor code from 1 to 5.
    */
   public static final int FIT_START = 0x10;

   public static final int FIT_CENTER = 0x20;

   public static final int FIT_END = 0x30;

}
