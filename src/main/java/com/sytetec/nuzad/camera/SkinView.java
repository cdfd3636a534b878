/*
 * Image view that draws a status rectangle over a region supplied by the caller, green when the
 * first four status flags are all 1 and red otherwise. setRectColor must be called before
 * setSKinRect, since the drawable is only created there; clearSKinRect hides the rectangle again.
 */
package com.sytetec.nuzad.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sytetec.nuzad.R;

public class SkinView extends ImageView {

	private static final String TAG = "SkinView";
	private Drawable mFaceIndicator = null;
	private Rect mRect = new Rect();

	private boolean bShowRect;
	private Context mContext;

	public SkinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mFaceIndicator = null;
		bShowRect = false;
	}

	/**
	 * Needs at least four entries; any of the first four that is not 1 selects red.
	 */
	public void setRectColor(int[] statusVale){
		if(statusVale[0] == 1 && statusVale[1] == 1 && statusVale[2] == 1 && statusVale[3] == 1){
			mFaceIndicator = getResources().getDrawable(R.drawable.skin_green_rect);
		}else{
			mFaceIndicator = getResources().getDrawable(R.drawable.skin_red_rect);
		}
	}

	public void setSKinRect(Rect rect) {
		mRect = rect;
		bShowRect = true;
		invalidate();
	}

	public void clearSKinRect() {
		bShowRect = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// While hidden, the view skips super.onDraw, so its own image is not drawn either.
		if (bShowRect == false)
			return;

		super.onDraw(canvas);
		mFaceIndicator.setBounds(mRect);
		mFaceIndicator.draw(canvas);
		canvas.save();
		canvas.restore();
	}

}
