/*
 * Shows the signed-in doctor's card: a QR code built from the doctor ID run through DoctorNum's
 * encryptDoctorID, the doctor's name, the hospital name from app-settings preferences, and the
 * department name from the local database. onAttach obtains the application and preferences that
 * initControl reads later. onActivityCreated sets the action bar before it builds the views.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.item.DepartmentItem;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.util.DoctorNum;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.zxing.encoding.EncodingHandler;
import com.google.zxing.WriterException;

public class QrCodeFragment extends Fragment  {

	private ActionBar mActionBar = null;
	private View mContainer = null;
    private MainActivity mAttach = null;
	
    private ImageView mIconQrCode = null;
    private TextView mName;
    private TextView mHospital;
    private TextView mDepartment;
    
    private MobileApplication mApp;
    private SharedPreferences spAppSet;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = (MainActivity) activity;

        mApp = (MobileApplication) mAttach.getApplication();
        spAppSet = mAttach.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_qrcode_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		initControl();
	}

	private void initControl() {
		mContainer = getView();
		
		mIconQrCode = (ImageView)mContainer.findViewById(R.id.ic_qr_code);

		// The QR box is a square 70% of screen width; for example 1080 px gives 756 px, and the
		// code bitmap is made 30 px smaller, 726 px.
		int qrWidth = (int)(Constants.sScreenWidth * 0.7);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(qrWidth, qrWidth);
        int dp20 = Util.dip2px(mAttach, 20);
		// 20dp margins on the left, top and right, none at the bottom.
		layoutParams.setMargins(dp20, dp20, dp20, 0);
		mIconQrCode.setLayoutParams(layoutParams);
			 
		try {
			Bitmap qrBitmap = EncodingHandler.createQRCode(DoctorNum.getInstance().encryptDoctorID(mApp.getDoctorInfo().DoctorInfoId), qrWidth-30);
			mIconQrCode.setImageBitmap(qrBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		
		mName = (TextView)mContainer.findViewById(R.id.tv_name);
		mName.setText(mApp.getDoctorInfo().DoctorName);
		
		mHospital = (TextView)mContainer.findViewById(R.id.tv_hospital);
		// Shows an empty string if no hospital name was ever stored.
		mHospital.setText(spAppSet.getString(Constants.HospitalName, ""));
		
		mDepartment = (TextView)mContainer.findViewById(R.id.tv_division);
		DepartmentItem item = mApp.getController().getDBController().getDepartmentById(mApp.getDoctorInfo().DepartmentId);
		// If the department ID is not in the database, the text view keeps its layout content.
		if (item != null) {
			mDepartment.setText(item.DepartmentName);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initActionBar() {		
		mAttach.onCreateMenu(R.string.activity_main_tabhost_qrcode);
		// The left action-bar icon is hidden after the title is set.
		mAttach.hideActionBarLeftIcon();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
