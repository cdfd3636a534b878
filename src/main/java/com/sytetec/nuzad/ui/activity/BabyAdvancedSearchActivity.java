/*
 * Collects filter criteria for a baby-record search and hands them back to the calling activity as
 * result extras. The user picks a search type in a spinner, which decides whether the phone or
 * mother-name field is shown. Three pairs of toggle buttons set photo, pay and mark filters, and a
 * row of date buttons picks a preset range or opens a custom start/end pair backed by date
 * pickers. Each toggle updates an int status field and then redraws its button group from that
 * field. Submitting validates the custom dates and phone number, packs every field into an Intent
 * and finishes. A controller event can also close the screen at any time.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;

import java.util.Calendar;

/**
 * Implements OnClickListener so that a single onClick switch handles every filter button, and
 * UIEventListener so that the controller can close this screen.
 */
public class BabyAdvancedSearchActivity extends Activity implements OnClickListener, UIEventListener {

	private MobileApplication mApp;
	private Controller mController;

	private ActionBarView mActionBarView;

	private ImageView ivDelete;
	private Spinner spinner;
	private EditText editPhoneNumber;
	private EditText editMotherName;
	private Button btnHasPhoto;
	private Button btnNoPhoto;
	private Button btnHasPay;
	private Button btnNoPay;
	private Button btnHasMark;
	private Button btnNoMark;
	private Button btnToday;
	private Button btnYesterday;
	private Button btnLast3Day;
	private Button btnLast7Day;
	private Button btnLast30Day;
	private Button btnSelfDefineDay;
	private View layoutSelfDefineDay;
	private Button btnStartDay;
	private Button btnEndDay;
	private Button btnSearch;

	/**
	 * Mirrors the spinner position. Position 0 shows the phone field; any other position shows the
	 * mother-name field.
	 */
	private int mSearchType = 0;
	/**
	 * Photo, pay and mark statuses share one encoding: 0 means no filter, 1 is set by the "has"
	 * button and 2 by the "no" button.
	 */
	private int mPhotoStatus = 0;
	private int mPayStatus = 0;
	private int mMarkStatus = 0;
	/**
	 * 0 means no date filter, 1 to 5 match the today, yesterday, last 3, last 7 and last 30 day
	 * buttons in that order, and 6 means a custom range chosen with the pickers.
	 */
	private int mDateStatus = 0;

	/**
	 * Both start as null and stay null unless an editor Done action, the delete icon or
	 * submitSearchResult assigns them, so the result extras can carry null.
	 */
	private String mPhoneNumber;
	private String mMotherName;

	/**
	 * Hold yyyy-MM-dd text set only by an accepted date pick; setDateBtnState resets both to empty
	 * on every date-button change.
	 */
	private String mStartDay;
	private String mEndDay;

	/**
	 * Receive the Calendar of the last accepted start or end pick; each pick builds a fresh
	 * mCalendar, so start and end never share one instance.
	 */
	private Calendar mStartCalendar;
	private Calendar mEndCalendar;

	/**
	 * Formatted text of the latest accepted pick, reset to empty each time a picker opens.
	 */
	private String mSeletedDate;

	private Calendar mCalendar;
	private DatePickerDialog mDatePickerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before initActionBar and initControl, because initControl looks
		// up every view by id in this layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_advanced_search);
		mApp = (MobileApplication) getApplication();
		// The controller must be fetched before the listener registration at the end of onCreate,
		// which calls into it.
		mController = mApp.getController();
		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
		initActionBar();
		initControl();
		// Registers for the finish-all broadcast; onDestroy removes the same registration so the
		// controller does not keep a reference to this activity after it is destroyed.
		mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	private void initControl() {
		spinner = (Spinner) findViewById(R.id.spinner);
		// The listener reads editPhoneNumber and editMotherName, which are assigned further down
		// in this method, so those lookups must stay in initControl.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// mSearchType starts at 0, so an initial selection of position 0 changes nothing;
				// only a real change of position swaps the visible field.
				if (mSearchType != position) {
					mSearchType = position;
					if (position == 0) {
						// INVISIBLE rather than GONE keeps the hidden field's space, so the layout
						// does not jump when the type changes.
						editPhoneNumber.setVisibility(View.VISIBLE);
						editMotherName.setVisibility(View.INVISIBLE);
					} else {
						editPhoneNumber.setVisibility(View.INVISIBLE);
						editMotherName.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		editPhoneNumber = (EditText) findViewById(R.id.edt_search_phone);
		// On the keyboard Done action, a valid phone number becomes the search value; an invalid
		// one only shows the mobile-number error.
		editPhoneNumber.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String phone = editPhoneNumber.getText().toString();
					// A number is valid only if it is non-empty, exactly 11 characters long and
					// accepted by Util.isMobileNum; for example, a 10-digit entry fails the length
					// test before isMobileNum is called.
					if (Util.isEmpty(phone) || phone.length() != 11 || Util.isMobileNum(phone) == false) {
						Toast.makeText(BabyAdvancedSearchActivity.this, R.string.activity_login_error_mobile, Toast.LENGTH_SHORT)
								.show();
					} else {
						mPhoneNumber = phone;
						// Clearing the mother name keeps a single text criterion active after a
						// phone number is confirmed; returning true consumes the Done action.
						mMotherName = "";
						return true;
					}
				}
				// Returning false for other actions, or for an invalid number, leaves the editor's
				// default handling in place.
				return false;
			}
		});
		editMotherName = (EditText) findViewById(R.id.edt_search_mother_name);
		editMotherName.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The mother-name path does the reverse and clears the phone number. Any text
					// is accepted here, including an empty string.
					mPhoneNumber = "";
					mMotherName = editMotherName.getText().toString();
					return true;
				}
				return false;
			}
		});

		ivDelete = (ImageView) findViewById(R.id.iv_delete);
		// The delete icon clears both fields and both stored values, whichever field is visible.
		ivDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				editPhoneNumber.setText("");
				editMotherName.setText("");
				mPhoneNumber = "";
				mMotherName = "";
			}
		});

		btnHasPhoto = (Button) findViewById(R.id.baby_search_has_photo_btn);
		btnNoPhoto = (Button) findViewById(R.id.baby_search_no_photo_btn);

		btnHasPay = (Button) findViewById(R.id.baby_search_has_pay_btn);
		btnNoPay = (Button) findViewById(R.id.baby_search_no_pay_btn);

		btnHasMark = (Button) findViewById(R.id.baby_search_has_mark_btn);
		btnNoMark = (Button) findViewById(R.id.baby_search_no_mark_btn);

		btnToday = (Button) findViewById(R.id.baby_search_today_btn);
		btnYesterday = (Button) findViewById(R.id.baby_search_yesterday_btn);
		btnLast3Day = (Button) findViewById(R.id.baby_search_last_3_day_btn);
		btnLast7Day = (Button) findViewById(R.id.baby_search_last_7_day_btn);
		btnLast30Day = (Button) findViewById(R.id.baby_search_last_30_day_btn);
		btnSelfDefineDay = (Button) findViewById(R.id.baby_search_self_define_day_btn);
		layoutSelfDefineDay = findViewById(R.id.layout_self_define_day);
		btnStartDay = (Button) findViewById(R.id.baby_search_start_day_btn);
		btnEndDay = (Button) findViewById(R.id.baby_search_end_day_btn);

		btnSearch = (Button) findViewById(R.id.btn_search);

		// Every button below routes to this activity's onClick, which switches on the view id.
		btnHasPhoto.setOnClickListener(this);
		btnNoPhoto.setOnClickListener(this);
		btnHasPay.setOnClickListener(this);
		btnNoPay.setOnClickListener(this);
		btnHasMark.setOnClickListener(this);
		btnNoMark.setOnClickListener(this);
		btnToday.setOnClickListener(this);
		btnYesterday.setOnClickListener(this);
		btnLast3Day.setOnClickListener(this);
		btnLast7Day.setOnClickListener(this);
		btnLast30Day.setOnClickListener(this);
		btnSelfDefineDay.setOnClickListener(this);
		// This layout's id has no case in onClick, so clicks on the layout itself fall through the
		// switch with no effect.
		layoutSelfDefineDay.setOnClickListener(this);
		btnStartDay.setOnClickListener(this);
		btnEndDay.setOnClickListener(this);

		btnSearch.setOnClickListener(this);
	}

	/**
	 * getActionBar can return null, so setup runs only when a bar exists; the built-in title and
	 * home icon are turned off and ActionBarView is shown as a custom view instead.
	 */
	private void initActionBar() {
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setTitle(R.string.title_activity_baby_advanced_search);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setHomeButtonEnabled(false);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayShowCustomEnabled(true);

			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.title_activity_baby_advanced_search);
			// Passes through the caller's "backTitle" extra, or -1 when the intent does not carry
			// one.
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Finishing here without setResult returns the default canceled result to the
					// caller, so no search criteria are delivered.
					finish();
				}
			});
			actionbar.setCustomView(mActionBarView);
		}
	}

	/**
	 * Each group of cases follows one toggle rule: choosing a value that is not current selects
	 * it, and choosing the current value again resets the group to 0. The redraw call then
	 * repaints the whole group from the status field.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.baby_search_has_photo_btn: {
			// Example: with mPhotoStatus at 1, a second tap on the has-photo button sets it to 0
			// and clears both photo buttons, while a tap on no-photo would switch it to 2.
			if (mPhotoStatus != 1) {
				mPhotoStatus = 1;
			} else {
				mPhotoStatus = 0;
			}
			setPhotoBtnState();
			break;
		}

		case R.id.baby_search_no_photo_btn: {
			if (mPhotoStatus != 2) {
				mPhotoStatus = 2;
			} else {
				mPhotoStatus = 0;
			}
			setPhotoBtnState();
			break;
		}

		case R.id.baby_search_has_pay_btn: {
			if (mPayStatus != 1) {
				mPayStatus = 1;
			} else {
				mPayStatus = 0;
			}
			setPayBtnState();
			break;
		}

		case R.id.baby_search_no_pay_btn: {
			if (mPayStatus != 2) {
				mPayStatus = 2;
			} else {
				mPayStatus = 0;
			}
			setPayBtnState();
			break;
		}

		case R.id.baby_search_has_mark_btn: {
			if (mMarkStatus != 1) {
				mMarkStatus = 1;
			} else {
				mMarkStatus = 0;
			}
			setMarkBtnState();
			break;
		}

		case R.id.baby_search_no_mark_btn: {
			if (mMarkStatus != 2) {
				mMarkStatus = 2;
			} else {
				mMarkStatus = 0;
			}
			setMarkBtnState();
			break;
		}

		// The date buttons form one group of six values. Any change calls setDateBtnState, which
		// also throws away any custom dates already picked.
		case R.id.baby_search_today_btn: {
			if (mDateStatus != 1) {
				mDateStatus = 1;
			} else {
				mDateStatus = 0;
			}
			setDateBtnState();
			break;
		}

		case R.id.baby_search_yesterday_btn: {
			if (mDateStatus != 2) {
				mDateStatus = 2;
			} else {
				mDateStatus = 0;
			}
			setDateBtnState();
			break;
		}

		case R.id.baby_search_last_3_day_btn: {
			if (mDateStatus != 3) {
				mDateStatus = 3;
			} else {
				mDateStatus = 0;
			}
			setDateBtnState();
			break;
		}

		case R.id.baby_search_last_7_day_btn: {
			if (mDateStatus != 4) {
				mDateStatus = 4;
			} else {
				mDateStatus = 0;
			}
			setDateBtnState();
			break;
		}

		case R.id.baby_search_last_30_day_btn: {
			if (mDateStatus != 5) {
				mDateStatus = 5;
			} else {
				mDateStatus = 0;
			}
			setDateBtnState();
			break;
		}

		case R.id.baby_search_self_define_day_btn: {
			if (mDateStatus != 6) {
				mDateStatus = 6;
			} else {
				mDateStatus = 0;
			}
			setDateBtnState();
			break;
		}

		// The start and end pickers open only in custom mode (status 6); in any other mode these
		// taps do nothing.
		case R.id.baby_search_start_day_btn: {
			if (mDateStatus == 6) {
				selectDate(0);
			}
			break;
		}

		case R.id.baby_search_end_day_btn: {
			if (mDateStatus == 6) {
				selectDate(1);
			}
			break;
		}

		// Validation and returning the result both happen in submitSearchResult, which may return
		// early and keep the screen open.
		case R.id.btn_search: {
			submitSearchResult();
			break;
		}
		}
	}

	/**
	 * iType 0 stores the pick as the start date and any other value stores it as the end date. A
	 * fresh dialog is built on every call, and it opens on today's date.
	 */
	public void selectDate(final int iType) {
		mSeletedDate = "";

		// A new Calendar per call means an earlier accepted start pick, already stored in
		// mStartCalendar, is not changed by a later end pick.
		mCalendar = Calendar.getInstance();
		mDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mDatePickerDialog.dismiss();
				Calendar end = Calendar.getInstance();
				// set changes only the year, month and day, so end keeps the current time of day.
				// Picking today therefore yields a moment no later than the fresh "now" built on
				// the next line, and today is accepted.
				end.set(year, monthOfYear, dayOfMonth);
				// Picking tomorrow makes "now" fall before end, so the pick is rejected with a
				// toast and nothing is stored. This repeats the limit that setMaxDate also puts on
				// the picker.
				if (Calendar.getInstance().getTime().before(end.getTime())) {
					Toast.makeText(BabyAdvancedSearchActivity.this, "日期不能超过今天", Toast.LENGTH_SHORT).show();
				} else {
					mCalendar.set(year, monthOfYear, dayOfMonth);
					// monthOfYear is zero-based as in Calendar, and the "MM" pattern prints it
					// one-based and zero-padded; for example, monthOfYear 8 and day 5 come out as
					// month 09 and day 05.
					mSeletedDate = (String) DateFormat.format("yyyy-MM-dd", mCalendar);

					// On acceptance the chosen button shows the date text and switches to the
					// selected colour and background.
					if (iType == 0) {
						mStartCalendar = mCalendar;
						mStartDay = mSeletedDate;
						btnStartDay.setText(mSeletedDate);
						btnStartDay.setTextColor(getResources().getColor(R.color.blue_bg));
						btnStartDay.setBackgroundResource(R.drawable.btn_color_corner_search_seleted);
					} else {
						mEndCalendar = mCalendar;
						mEndDay = mSeletedDate;
						btnEndDay.setText(mSeletedDate);
						btnEndDay.setTextColor(getResources().getColor(R.color.blue_bg));
						btnEndDay.setBackgroundResource(R.drawable.btn_color_corner_search_seleted);
					}

				}
			}
		}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		DatePicker datePicker = mDatePickerDialog.getDatePicker();
		// no dates after today can be picked
		datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
		// The dialog is built on each call, so this check passes and show runs every time.
		if (mDatePickerDialog.isShowing() == false) {
			mDatePickerDialog.show();
		}
	}

	/**
	 * Repaints both photo buttons from mPhotoStatus. Only the chosen button of the pair gets the
	 * blue text and pressed background, and status 0 leaves both normal. The pay and mark methods
	 * below follow the same pattern.
	 */
	private void setPhotoBtnState() {
		if (mPhotoStatus == 0) {
			btnHasPhoto.setTextColor(getResources().getColor(R.color.color_system_font));
			btnHasPhoto.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnNoPhoto.setTextColor(getResources().getColor(R.color.color_system_font));
			btnNoPhoto.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
		} else if (mPhotoStatus == 1) {
			btnHasPhoto.setTextColor(getResources().getColor(R.color.blue_bg));
			btnHasPhoto.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
			btnNoPhoto.setTextColor(getResources().getColor(R.color.color_system_font));
			btnNoPhoto.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
		} else if (mPhotoStatus == 2) {
			btnHasPhoto.setTextColor(getResources().getColor(R.color.color_system_font));
			btnHasPhoto.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnNoPhoto.setTextColor(getResources().getColor(R.color.blue_bg));
			btnNoPhoto.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
		}
	}

	private void setPayBtnState() {
		if (mPayStatus == 0) {
			btnHasPay.setTextColor(getResources().getColor(R.color.color_system_font));
			btnHasPay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnNoPay.setTextColor(getResources().getColor(R.color.color_system_font));
			btnNoPay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
		} else if (mPayStatus == 1) {
			btnHasPay.setTextColor(getResources().getColor(R.color.blue_bg));
			btnHasPay.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
			btnNoPay.setTextColor(getResources().getColor(R.color.color_system_font));
			btnNoPay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
		} else if (mPayStatus == 2) {
			btnHasPay.setTextColor(getResources().getColor(R.color.color_system_font));
			btnHasPay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnNoPay.setTextColor(getResources().getColor(R.color.blue_bg));
			btnNoPay.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
		}
	}

	private void setMarkBtnState() {
		if (mMarkStatus == 0) {
			btnHasMark.setTextColor(getResources().getColor(R.color.color_system_font));
			btnHasMark.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnNoMark.setTextColor(getResources().getColor(R.color.color_system_font));
			btnNoMark.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
		} else if (mMarkStatus == 1) {
			btnHasMark.setTextColor(getResources().getColor(R.color.blue_bg));
			btnHasMark.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
			btnNoMark.setTextColor(getResources().getColor(R.color.color_system_font));
			btnNoMark.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
		} else if (mMarkStatus == 2) {
			btnHasMark.setTextColor(getResources().getColor(R.color.color_system_font));
			btnHasMark.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnNoMark.setTextColor(getResources().getColor(R.color.blue_bg));
			btnNoMark.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
		}
	}

	/**
	 * Both custom dates are cleared on every call, so leaving custom mode and coming back to it
	 * requires picking both dates again.
	 */
	private void setDateBtnState() {
		mStartDay = "";
		mEndDay = "";
		// Entering custom mode shows the picker row and resets both picker buttons to their prompt
		// text in the not-selected style, then highlights only the custom button.
		if (mDateStatus == 6) {
			layoutSelfDefineDay.setVisibility(View.VISIBLE);

			btnStartDay.setText(R.string.select_start_date);
			btnStartDay.setTextColor(getResources().getColor(R.color.camera_red));
			btnStartDay.setBackgroundResource(R.drawable.btn_color_corner_search_not_seleted);
			btnEndDay.setText(R.string.select_end_date);
			btnEndDay.setTextColor(getResources().getColor(R.color.camera_red));
			btnEndDay.setBackgroundResource(R.drawable.btn_color_corner_search_not_seleted);

			btnToday.setTextColor(getResources().getColor(R.color.color_system_font));
			btnToday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnYesterday.setTextColor(getResources().getColor(R.color.color_system_font));
			btnYesterday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnLast3Day.setTextColor(getResources().getColor(R.color.color_system_font));
			btnLast3Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnLast7Day.setTextColor(getResources().getColor(R.color.color_system_font));
			btnLast7Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnLast30Day.setTextColor(getResources().getColor(R.color.color_system_font));
			btnLast30Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			btnSelfDefineDay.setTextColor(getResources().getColor(R.color.blue_bg));
			btnSelfDefineDay.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);

		} else {
			// Any other status hides the picker row. Status 0 leaves every date button normal, and
			// 1 to 5 highlight exactly one preset.
			layoutSelfDefineDay.setVisibility(View.INVISIBLE);

			if (mDateStatus == 0) {
				btnToday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnToday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnYesterday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnYesterday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast3Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast3Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast7Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast7Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast30Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast30Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnSelfDefineDay.setTextColor(getResources().getColor(R.color.color_system_font));
				btnSelfDefineDay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			} else if (mDateStatus == 1) {
				btnToday.setTextColor(getResources().getColor(R.color.blue_bg));
				btnToday.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
				btnYesterday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnYesterday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast3Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast3Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast7Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast7Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast30Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast30Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnSelfDefineDay.setTextColor(getResources().getColor(R.color.color_system_font));
				btnSelfDefineDay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			} else if (mDateStatus == 2) {
				btnToday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnToday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnYesterday.setTextColor(getResources().getColor(R.color.blue_bg));
				btnYesterday.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
				btnLast3Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast3Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast7Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast7Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast30Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast30Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnSelfDefineDay.setTextColor(getResources().getColor(R.color.color_system_font));
				btnSelfDefineDay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			} else if (mDateStatus == 3) {
				btnToday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnToday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnYesterday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnYesterday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast3Day.setTextColor(getResources().getColor(R.color.blue_bg));
				btnLast3Day.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
				btnLast7Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast7Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast30Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast30Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnSelfDefineDay.setTextColor(getResources().getColor(R.color.color_system_font));
				btnSelfDefineDay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			} else if (mDateStatus == 4) {
				btnToday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnToday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnYesterday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnYesterday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast3Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast3Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast7Day.setTextColor(getResources().getColor(R.color.blue_bg));
				btnLast7Day.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
				btnLast30Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast30Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnSelfDefineDay.setTextColor(getResources().getColor(R.color.color_system_font));
				btnSelfDefineDay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			} else if (mDateStatus == 5) {
				btnToday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnToday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnYesterday.setTextColor(getResources().getColor(R.color.color_system_font));
				btnYesterday.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast3Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast3Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast7Day.setTextColor(getResources().getColor(R.color.color_system_font));
				btnLast7Day.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
				btnLast30Day.setTextColor(getResources().getColor(R.color.blue_bg));
				btnLast30Day.setBackgroundResource(R.drawable.btn_color_corner_search_pressed);
				btnSelfDefineDay.setTextColor(getResources().getColor(R.color.color_system_font));
				btnSelfDefineDay.setBackgroundResource(R.drawable.btn_color_corner_search_normal);
			}
		}
	}

	/**
	 * Checks run in order and the first failure shows a toast and returns, so the screen stays
	 * open. In custom mode both dates are needed and the start must not be after the end; after
	 * that, a phone number in the visible phone field must pass the same check as the Done action.
	 */
	private void submitSearchResult() {
		if (mDateStatus == 6) {
			if (Util.isEmpty(mStartDay)) {
				Toast.makeText(BabyAdvancedSearchActivity.this, "请选择开始时间", Toast.LENGTH_SHORT).show();
				return;
			}

			if (Util.isEmpty(mEndDay)) {
				Toast.makeText(BabyAdvancedSearchActivity.this, "请选择结束时间", Toast.LENGTH_SHORT).show();
				return;
			}

			// Comparing the strings works because yyyy-MM-dd is fixed-width and zero-padded, so
			// text order equals date order; for example, month 09 sorts before month 10, which a
			// bare 9 against 10 would not.
			if (mStartDay.compareTo(mEndDay) > 0) {
				Toast.makeText(BabyAdvancedSearchActivity.this, "开始时间不能超过结束时间", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// The field text is read again here, so a number typed without pressing Done is still
		// checked and used. An empty field leaves mPhoneNumber at whatever it held before.
		String phone = editPhoneNumber.getText().toString();
		if (mSearchType == 0 && !Util.isEmpty(phone)) {
			if (phone.length() != 11 || Util.isMobileNum(phone) == false) {
				Toast.makeText(this, R.string.activity_login_error_mobile, Toast.LENGTH_SHORT).show();
				return;
			} else {
				mPhoneNumber = phone;
			}
		}
		String name = editMotherName.getText().toString();
		// Non-empty mother-name text overrides the stored name only when the name type is
		// selected; empty text keeps the earlier value.
		if (mSearchType == 1 && !Util.isEmpty(name)) {
			mMotherName = name;
		}

		// The extras carry every filter field under fixed keys that the caller reads back. The
		// date strings are empty unless custom mode is set with both dates picked.
		Intent intentResult = new Intent();
		intentResult.putExtra("SearchType", mSearchType);
		intentResult.putExtra("PhoneNumber", mPhoneNumber);
		intentResult.putExtra("MotherName", mMotherName);
		intentResult.putExtra("PhotoStatus", mPhotoStatus);
		intentResult.putExtra("PayStatus", mPayStatus);
		intentResult.putExtra("MarkStatus", mMarkStatus);
		intentResult.putExtra("DateStatus", mDateStatus);
		intentResult.putExtra("StartDay", mStartDay);
		intentResult.putExtra("EndDay", mEndDay);
		// Uses the literal result code 19815 rather than RESULT_OK, so the caller has to test for
		// this exact value.
		setResult(19815, intentResult);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Removes the registration made in onCreate, using the same event id.
		super.onDestroy();
		mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
	}

	/**
	 * Closes this screen when the controller broadcasts the finish-all event; any other message id
	 * is ignored.
	 */
	@Override
	public void handleUIEvent(Message msg) {
		int what = msg.what;
		switch (what) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY: {
			finish();
			break;
		}
		}
	}

}
