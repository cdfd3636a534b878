/*
 * Draws ten rectangle frames over the image to mark where colours are sampled on a colour card,
 * but only after setSKinRect supplies coordinates. clearSKinRect hides them again, and while they
 * are hidden onDraw draws nothing, not even the image itself.
 */
package com.sytetec.nuzad.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sytetec.nuzad.R;

/**
 * 显示比色卡取色的方框
 *
 */

public class ColorCardView extends ImageView {
	
	private final static String TAG="ColorCardView";

	private Drawable mFaceIndicator = null;
	private Context mContext;
	private boolean bShowRect;

	/**
	 * Four ints per frame in left, top, right, bottom order; onDraw reads only the first ten
	 * frames, which is 40 entries.
	 */
	private int iRect[] = new int[11*4];
	private int iRectType[]={0,0,1,1,0,1,1,0,1,1};

	private int iXRate;
	private int iYRate;
	private int iXOffset;

	public ColorCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		bShowRect = false;
		mFaceIndicator = getResources().getDrawable(
				R.drawable.cardbwborder160x160);//默认
	}

	/**
	 * The rates are scale factors in 1/256 units: x 100 with iXRate 512 maps to (100*512)>>8 =
	 * 200, and then iXOffset is subtracted; y is scaled the same way without an offset.
	 */
	public void setSKinRect(int rect[], int iXRate, int iYRate, int iXOffset) {
		iRect = rect;
		this.iXRate = iXRate;
		this.iYRate = iYRate;
		this.iXOffset = iXOffset;
		bShowRect = true;
		invalidate();
	}

	public void clearSKinRect() {
		bShowRect = false;
		invalidate();
	}


	@Override
  	protected void onDraw(Canvas canvas) {
		if (!bShowRect)
			return;
		super.onDraw(canvas);
		for(int i=0,j=0;i<10;i++,j+=4 )
		{
		    // Type 0 picks the cardbwborder drawable, and any other value picks cardcolorborder.
		    if(iRectType[i]==0)
		    {
			mFaceIndicator = getResources().getDrawable(
					R.drawable.cardbwborder160x160);
		    }else
		    {
			mFaceIndicator = getResources().getDrawable(
					R.drawable.cardcolorborder144x144);
		    }
		     mFaceIndicator.setBounds(((iRect[j]*iXRate) >> 8) - iXOffset, (iRect[j+1] * iYRate) >> 8,
					((iRect[j+2]*iXRate) >> 8) - iXOffset,
					(iRect[j+3] * iYRate) >> 8);
		    mFaceIndicator.draw(canvas);
		}
	 		  mFaceIndicator.draw(canvas);		
		canvas.save();
		canvas.restore();
	}

}
