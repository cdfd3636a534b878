/*
 * Shows a full-screen introduction page with translucent status and navigation bars, closed by its
 * return button.
 */
package com.sytetec.nuzad.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.sytetec.nuzad.R;

public class IntroductionAty extends Activity {
	private float fResultValue = 0;
	View main;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction_aty);
		// 透明状态栏 实现沉浸式状态栏
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// 透明导航栏
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		getLayoutInflater();
		// The layout is inflated again and set as content after the window flags are added,
		// replacing the view set above.
		main = LayoutInflater.from(IntroductionAty.this).inflate(
				R.layout.activity_introduction_aty, null);
		setContentView(main);
		Bundle bundle = this.getIntent().getExtras();
		// Requires the launching intent to carry extras; ResultValue reads as 0 when the key is
		// absent.
		fResultValue = bundle.getFloat("ResultValue");

		// 设置返回按钮的点击事件
		findViewById(R.id.introduction_top_title_return).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	}
}
