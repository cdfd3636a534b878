/*
 * Shows a help page of photo-taking guide images that closes on any tap of its root layout.
 * onCreate reads the IsFaeces extra before calling initLayout, which sizes the first guide
 * container and, when the flag is set, swaps all three guide images for their stool variants;
 * without the extra the default images stay.
 */
package com.sytetec.nuzad.camera;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytetec.nuzad.R;

public class CameraHelpAty extends Activity {
	/**
	 * Stays false when the intent has no extras; it must be set before initLayout reads it.
	 */
	private boolean bIsFaeces = false;// 是否是大便

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_help_aty);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			bIsFaeces = bundle.getBoolean("IsFaeces", false) == true;
		}

		findViewById(R.id.camera_help_layout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		// 计算高和宽 将第一个和第二个引导图片的高度改成屏幕高度的一半
		initLayout();
	}

	private void initLayout() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		int screenWidth = dm.widthPixels;
		int height = dm.heightPixels;
		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_help12);
		ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
		// Leaves a 20 dp margin, e.g. at density 2 on a 1080 px wide screen the width is 1080 - 40
		// = 1040 px.
		layoutParams.width = screenWidth - (int) (20 * density);
		// Half the screen height by shifting, e.g. 1920 >> 1 = 960 px.
		layoutParams.height = height >> 1;
		layout.setLayoutParams(layoutParams);

		if (bIsFaeces) {
			((ImageView) findViewById(R.id.camera_help1))
					.setImageResource(R.drawable.camera_help1_shit);
			((ImageView) findViewById(R.id.camera_help2))
					.setImageResource(R.drawable.camera_help2_shit);
			((ImageView) findViewById(R.id.camera_help3))
					.setImageResource(R.drawable.camera_help3_shit);
		}
	}
}
