/*
 * A form for recording one stool entry: the user picks a date, a time and a colour, then saves.
 * Saving posts the entry as JSON and closes the activity on success, while a second button opens
 * the camera activity flagged for stool photos. initControl, run from onActivityCreated, wires
 * every listener around one Calendar captured at setup. mYear/mMonth/mDay hold the chosen date so
 * the time picker can reject times later than now on that day. The save click and the response
 * handler share mDialog, which the handler dismisses on success and on failure.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.camera.JaundiceCameraActivity;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.ShitInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.view.WheelView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FaecesFragment extends Fragment {

	/**
	 * Labels shown in the colour wheel. The chosen label text itself, not an index, is what later
	 * goes into ShitColorId.
	 */
	private static final String[] PLANETS = new String[] { "浅白色", "灰色", "陶土色",
			"浅黄色", "黄色", "棕色", "绿色", "红色", "黑色" };

	private MobileApplication mApp;

	private Activity mAttach = null;

	private View mContainer = null;

	private View mDateLayout = null;
	private TextView mDateTextView = null;

	private View mTimeLayout = null;
	private TextView mTimeTextView = null;

	private View mColorLayout = null;
	private TextView mColorTextView = null;

	private Button mBtnSave = null;

	private Button mBtnTakePhoto = null;

	private Dialog mDialog;

	/**
	 * Default to today. The time picker combines these with the picked hour and minute, and
	 * initDate resets them to today.
	 */
	private int mYear = Calendar.getInstance().get(Calendar.YEAR);
	private int mMonth = Calendar.getInstance().get(Calendar.MONTH);
	private int mDay = Calendar.getInstance().get(Calendar.DATE);

	public FaecesFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = activity;
		mApp = (MobileApplication) mAttach.getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_faeces_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initActionBar();
		initControl();
	}

	private void initDate() {
		mYear = Calendar.getInstance().get(Calendar.YEAR);
		mMonth = Calendar.getInstance().get(Calendar.MONTH);
		mDay = Calendar.getInstance().get(Calendar.DATE);
	}

	private void initControl() {
		mContainer = getView();
		final Calendar c = Calendar.getInstance();
		mDateTextView = (TextView) mContainer.findViewById(R.id.tv_date);
		// The date is shown from the setup-time Calendar, and the save button reads this text back
		// as ShitDate.
		CharSequence strDate = DateFormat.format("yyy-MM-dd", c);
		mDateTextView.setText(strDate);
		mDateLayout = mContainer.findViewById(R.id.layout_date);
		mDateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog mDatePickerDialog = new DatePickerDialog(
						mAttach, new OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// The fields are reset to today before the check, so a rejected
								// pick leaves them at today rather than at the previous choice.
								initDate();
								Calendar instance = Calendar.getInstance();
								instance.set(year, monthOfYear, dayOfMonth);
								// The picked Calendar keeps the current time of day and the
								// comparison instance is created afterwards, so today passes and
								// only a later day is rejected.
								if (Calendar.getInstance().getTime()
										.before(instance.getTime())) {
									Toast.makeText(mAttach, R.string.after, 0)
											.show();
								} else {
									mYear = year;
									mMonth = monthOfYear;
									mDay = dayOfMonth;
									// Updating c makes the date dialog reopen at the chosen date
									// and gives CreateTime the chosen day. c keeps the time of day
									// from setup, since the time picker never changes it.
									c.set(year, monthOfYear, dayOfMonth);
									CharSequence strDate = DateFormat
											.format("yyy-MM-dd", c);
									mDateTextView.setText(strDate);
								}
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
								.get(Calendar.DATE));
				mDatePickerDialog.show();
			}
		});

		mTimeTextView = (TextView) mContainer.findViewById(R.id.tv_time);
		mTimeLayout = mContainer.findViewById(R.id.layout_time);
		// Minutes are zero-padded but hours are not. For example, 9 hours and 5 minutes shows
		// "9:05" and 14:30 shows "14:30".
		String strMinute = (c.get(Calendar.MINUTE) < 10 ? "0" : "")
				+ c.get(Calendar.MINUTE);
		mTimeTextView.setText(c.get(Calendar.HOUR_OF_DAY) + ":" + strMinute);
		mTimeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog mTimePickerDialog = new TimePickerDialog(
						mAttach, new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hour,
									int minute) {
								Calendar instance = Calendar.getInstance();
								// The picked time is combined with the chosen date. With yesterday
								// chosen, any hour passes; with today chosen and the clock at
								// 10:00, picking 23:00 is rejected.
								instance.set(mYear, mMonth, mDay, hour, minute);
								if (Calendar.getInstance().getTime()
										.before(instance.getTime())) {
									Toast.makeText(mAttach, R.string.after_time, 0)
											.show();
								} else {
									String strMinute = (minute < 10 ? "0" : "")
											+ minute;
									mTimeTextView.setText(hour + ":"
											+ strMinute);
								}
							}
						}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
						true);
				mTimePickerDialog.show();
			}
		});

		mColorTextView = (TextView) mContainer.findViewById(R.id.tv_color);
		mColorLayout = mContainer.findViewById(R.id.layout_color);
		mColorLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View outerView = LayoutInflater.from(mAttach).inflate(
						R.layout.view_wheel, null);
				WheelView wv = (WheelView) outerView
						.findViewById(R.id.wheel_view_wv);
				wv.setOffset(2);
				wv.setItems(Arrays.asList(PLANETS));
				wv.setSeletion(4);
				// The label is written as soon as the wheel selection changes. The positive button
				// has no listener and only closes the dialog.
				wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
					public void onSelected(int selectedIndex, String item) {
						mColorTextView.setText(item);
					}
				});
				new AlertDialog.Builder(mAttach)
						.setTitle(R.string.activity_lactation_record_select_duration)
						.setView(outerView)
						.setPositiveButton(
								R.string.activity_lactation_record_finish, null)
						.show();
			}
		});

		mBtnSave = (Button) mContainer.findViewById(R.id.btn_save);
		mBtnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShitInfoItem item = new ShitInfoItem();
				// Requires the application to hold baby info; a null result from getBabyInfo()
				// would throw here.
				item.BabyInfoId = mApp.getBabyInfo().BabyInfoId;
				// Combines the chosen date, via c, with the time of day captured at setup.
				item.CreateTime = (String) DateFormat.format(
						"yyyy-MM-dd HH:mm:ss", c);
				item.ShitDate = mDateTextView.getText().toString();
				item.ShitTime = mTimeTextView.getText().toString();
				// If no colour was picked, this is whatever text the layout preset in the view.
				item.ShitColorId = mColorTextView.getText().toString();
				item.ShitType = "0";
				item.Status = "1";
				RequestParams params = new RequestParams();
				params.put("ShitInfo", Json.ObjectToJson(item));
				// The dialog is assigned before posting so the response handler, which dismisses
				// it, never sees it unset.
				mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach,R.string.submitting);
				HttpPostRequest
						.post(mAttach, "ShitInfos.ShitInfoinsert", params.toString(),
								mAsyncHttpResponseHandler);
			}
		});
		
		mBtnTakePhoto = (Button) mContainer
				.findViewById(R.id.btn_faeces_take_photo);
		
		mBtnTakePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAttach,JaundiceCameraActivity.class);
				// The camera activity receives IsFaeces set to true.
				intent.putExtra("IsFaeces", true);
				startActivity(intent);
			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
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

	private void initActionBar() {
		
	}

	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] binaryData) {
			// Dismissed first so every outcome below clears the progress dialog.
			mDialog.dismiss();
			if (binaryData == null) {
				// 返回数据格式不对
				Toast.makeText(mAttach, R.string.activity_login_error_data, 0)
						.show();
			} else {
				try {
					JSONObject jsonObject = new JSONObject(new String(
							binaryData));
					int iResultType = Integer.valueOf(jsonObject
							.getString("ResultType"));
					if (iResultType == 1) { // 成功
						Toast.makeText(mAttach, R.string.submit_succeed, 0)
								.show();
						// Finishes the whole host activity, not just this fragment, returning the
						// user to the previous screen.
						mAttach.finish();
					} else { // 失败
						Toast.makeText(mAttach, R.string.submit_error_data, 0)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mAttach, R.string.submit_error_data, 0)
							.show();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] binaryData, Throwable error) {
			mDialog.dismiss();
			String errorResponse = getString(R.string.submit_error_data);
			if (binaryData != null) {
				// A response body replaces the default message. A failure without a body, such as
				// a lost connection, shows submit_error_data.
				errorResponse = new String(binaryData);
			} // 网络连接错误
			// A duration of 0 equals Toast.LENGTH_SHORT.
			Toast.makeText(mAttach, errorResponse, 0).show();
		}

	};

}
