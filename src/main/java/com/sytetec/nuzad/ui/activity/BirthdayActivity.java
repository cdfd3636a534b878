/*
 * Lets the user edit one field of the current baby's record: birth date-time, gestational age or
 * birth weight, chosen by the integer "type" extra. A button shows the current value. Tapping it
 * opens either a date picker followed by a time picker, or a dialog of wheel pickers whose
 * listeners rewrite the button text on every change. The action bar's save button posts that text
 * to "BabyInfos.Update"; on a success response the same text is copied into the application's
 * cached BabyInfoItem, stored through the database controller, and the screen closes. The activity
 * also closes when the controller dispatches the finish-all event, which it registers for in
 * onCreate and unregisters from in onDestroy.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.WheelView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayActivity extends Activity implements UIEventListener {
    /**
     * Week choices for the gestational-age wheel; index 7 is "39", the same value written as the
     * default week when that dialog opens.
     */
    private static final String[] PLANETS1 = {
            "32", "33", "34", "35", "36", "37", "38", "39", "40", "41", "42"};

    /**
     * Day choices for the second gestational-age wheel; index 1 is "1", matching the default day.
     */
    private static final String[] PLANETS2 = {
            "0", "1", "2", "3", "4", "5", "6"};

    /**
     * Digit choices shared by all three birth-weight wheels; the defaults "3", "5" and "0" sit at
     * indexes 3, 5 and 0, the selections those wheels are given.
     */
    private static final String[] PLANETS3 = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    private MobileApplication mApp;

    private Controller mController;

    private TextView mPrompt;

    private ActionBarView mActionBarView;

    private Button mBrithday;

    /**
     * mDate and mTime hold the formatted parts of a picked birth date-time, mWeek and mDay hold
     * the current gestational-age wheel values, and mContent is the incoming value placed on the
     * button at start.
     */
    private String mContent, mDate, mTime, mWeek, mDay;

    /**
     * mType selects the edited field: 0 for birth date-time, 1 for gestational age, 2 for birth
     * weight; any other value shows no prompt and opens no picker. mTitle is a string resource id
     * used for both titles.
     */
    private int mType, mTitle;

    private TimePickerDialog mTimePickerDialog;

    private DatePickerDialog mDatePickerDialog;

    /**
     * Carries the accepted date from the date picker to the time picker and seeds both pickers, so
     * reopening them starts at the last accepted choice rather than today.
     */
    private Calendar mCalendar = Calendar.getInstance();

    private Dialog mDialog;

    private HttpController mHttpController;

    private RequestHandle mRequestHandle;

    /**
     * unit, decimal and decimal2 are the three weight digits, shown as unit.decimal followed by
     * decimal2; for example "3", "5" and "0" give "3.50". All three are reset to these defaults
     * each time the weight dialog opens.
     */
    private String unit = "3";

    private String decimal = "5";

    private String decimal2 = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_birthday_layout);
        mApp = (MobileApplication) this.getApplication();
        mController = mApp.getController();
        mContent = this.getIntent().getStringExtra("content");
        mHttpController = mController.getHttpController();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        // Read before initActionBar and initControl below, which both branch on mType; a missing
        // extra falls back to 0, the birth date-time mode.
        mType = this.getIntent().getIntExtra("type", 0);
        // Falls back to the birthday title resource when the caller passes no title.
        mTitle = this.getIntent().getIntExtra("title", R.string.activit_brithday_title);
        initActionBar();
        initControl();
        initializ();
        // Paired with the removal in onDestroy; while registered, handleUIEvent finishes this
        // screen when the finish-all event fires.
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu save path returns the trimmed button text to the caller as the "content" extra
        // with result code 10096 and closes without any server request; the action bar's save
        // button goes through updateBabyInfo instead.
        if (item.getItemId() == R.id.menu_action_save) {
            Intent intent = new Intent();
            intent.putExtra("content", mBrithday.getText().toString().trim());
            this.setResult(10096, intent);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    private void initActionBar() {
        // The platform title and home views are turned off and an ActionBarView is installed as
        // the custom view, so the title, back label and save text all come from it. The back label
        // comes from the "backTitle" extra, or -1 when that extra is absent.
        final ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(mTitle);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setHomeButtonEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(mTitle);
            mActionBarView.setBackTitle(this.getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            mActionBarView.setRightText(R.string.activity_dowload_biseka_menu_save);
            mActionBarView.setRightClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty button text blocks saving and shows a toast naming the field for the
                    // current mType; any other text is posted to the server.
                    if (Util.isEmpty(mBrithday.getText().toString().trim())) {
                        if (mType == 0)
                            Toast.makeText(BirthdayActivity.this, R.string.activity_edit_user_info_error_birthday, Toast.LENGTH_SHORT)
                                    .show();
                        else if (mType == 1)
                            Toast.makeText(BirthdayActivity.this, R.string.activity_edit_user_info_error_gestational_age, Toast.LENGTH_SHORT)
                                    .show();
                        else if (mType == 2)
                            Toast.makeText(BirthdayActivity.this, R.string.activity_edit_user_info_error_Born_Weight, Toast.LENGTH_SHORT)
                                    .show();
                        return;
                    } else
                        updateBabyInfo();
                }
            });
            mActionBar.setCustomView(mActionBarView);
        }
    }

    /**
     * 更新宝宝信息
     */
    private void updateBabyInfo() {
        // The request carries the cached baby id plus one field named by mType. For weight, the
        // last two characters of the button text are cut off before trimming, so only the number
        // before the displayed unit is sent; for example "3.50 " followed by a two-character unit
        // leaves "3.50".
        RequestParams mParams = new RequestParams();
        mParams.put("BabyId", mApp.getBabyInfo().BabyInfoId);
        if (mType == 0)
            mParams.put("Birthday", mBrithday.getText().toString().trim());
        else if (mType == 1)
            mParams.put("GestationalAge", mBrithday.getText().toString().trim());
        else if (mType == 2)
            mParams.put("BornWeight", mBrithday.getText().toString().substring(0, mBrithday.getText().toString().length() - 2).trim());
        // The progress dialog is kept in mDialog so that both callbacks of
        // mAsyncHttpResponseHandler can dismiss it.
        mDialog = DialogUtil.showIndeterminateProgressDialog(this, R.string.submitting);
        HttpPostRequest.post(this, "BabyInfos.Update", mParams.toString(), mAsyncHttpResponseHandler);
    }

    /**
     * Handles the update response. Each callback first dismisses the progress dialog, and only a
     * JSON body whose "ResultType" reads 1 counts as success.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (mRequestHandle != null)
                DialogUtil.dismiss(mRequestHandle.getTag());
            if (mDialog != null)
                mDialog.dismiss();
            // A null body is reported with the generic error toast, and the screen stays open so
            // the user can retry.
            if (responseBody == null) {
                Toast.makeText(BirthdayActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject obj = new JSONObject(new String(responseBody));
                // ResultType arrives as a string and is parsed to an int; any value other than 1
                // shows the generic error toast and keeps the screen open.
                int type = Integer.valueOf(obj.getString("ResultType"));
                if (type == 1) {
                    Toast.makeText(BirthdayActivity.this, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
                    // The cached item is changed in place with the same text transformation used
                    // for the request, so the local copy matches what was sent. It is then written
                    // to the local database before the screen closes.
                    BabyInfoItem item = mApp.getBabyInfo();
                    if (mType == 0)
                        item.Birthday = mBrithday.getText().toString().trim();
                    else if (mType == 1)
                        item.GestationalAge = mBrithday.getText().toString().trim();
                    else if (mType == 2)
                        item.BornWeight = mBrithday.getText().toString().substring(0, mBrithday.getText().toString().length() - 2).trim();
                    mController.getDBController().insertBabyInfo(item);
                    finish();
                } else {
                    Toast.makeText(BirthdayActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(BirthdayActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                              Throwable error) {
            if (mRequestHandle != null)
                DialogUtil.dismiss(mRequestHandle.getTag());
            if (mDialog != null)
                mDialog.dismiss();
            Toast.makeText(BirthdayActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
        }
    };

    @SuppressWarnings("deprecation")
    private void initControl() {
        mPrompt = (TextView) findViewById(R.id.tv_prompt);
        // The prompt text above the button depends on mType; an unmatched type keeps the layout's
        // own text.
        if (mType == 0)
            mPrompt.setText(R.string.prompt1);
        else if (mType == 1)
            mPrompt.setText(R.string.prompt2);
        else if (mType == 2)
            mPrompt.setText(R.string.prompt3);
        mBrithday = (Button) findViewById(R.id.btn_birthday);
        // Starts with the value passed in by the caller, so saving without opening a picker
        // resubmits that value unchanged.
        mBrithday.setText(mContent);
        mBrithday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType == 0) {
                    // In birth date-time mode, the date picker opens at mCalendar's date. A chosen
                    // day later than now is refused with a toast; otherwise the time picker
                    // follows.
                    mDatePickerDialog = new DatePickerDialog(BirthdayActivity.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                            mDatePickerDialog.dismiss();

                            Calendar c = Calendar.getInstance();
                            // c keeps the present time of day and "now" is read after it, so
                            // picking today passes the check and only future days are refused.
                            c.set(year, monthOfYear, dayOfMonth);

                            Date date = Calendar.getInstance().getTime();
                            Date dateSelect = c.getTime();

                            if (date.before(dateSelect)) {
                                Toast.makeText(BirthdayActivity.this, R.string.after, Toast.LENGTH_SHORT).show();
                            } else {
                                // The accepted date is stored in mCalendar and formatted into
                                // mDate. Any time picker still held is dismissed and replaced, so
                                // the new one opens on this date.
                                mCalendar.set(year, monthOfYear, dayOfMonth);
                                mDate = (String) DateFormat.format("yyy-MM-dd", mCalendar);
                                if (mTimePickerDialog != null) {
                                    mTimePickerDialog.dismiss();
                                    mTimePickerDialog = null;
                                }
                                if (mTimePickerDialog == null) {
                                    // The time picker uses 24-hour mode and starts at mCalendar's
                                    // hour and minute.
                                    mTimePickerDialog = new TimePickerDialog(BirthdayActivity.this, new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                            mTimePickerDialog.dismiss();
                                            mTimePickerDialog = null;
                                            // Hours and minutes are zero-padded and seconds are
                                            // fixed at zero; for example, 9 and 5 give "09:05:00".
                                            String hour = hourOfDay < 10 ? "0" + hourOfDay
                                                    : "" + hourOfDay;
                                            String minute1 = minute < 10 ? "0" + minute : ""
                                                    + minute;
                                            // c is mCalendar itself, so the chosen hour and minute
                                            // are written into it before the check and stay there
                                            // even when the full date-time is refused.
                                            Calendar c = mCalendar;
                                            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                            c.set(Calendar.MINUTE, minute);

                                            Date date = Calendar.getInstance().getTime();
                                            Date dateSelect = c.getTime();

                                            // A combined date-time after now only shows a toast
                                            // and leaves the button text unchanged; otherwise the
                                            // button shows mDate, a space and mTime.
                                            if (date.before(dateSelect)) {
                                                Toast.makeText(BirthdayActivity.this, R.string.after_time, Toast.LENGTH_SHORT).show();
                                            } else {
                                                mTime = hour + ":" + minute1 + ":00";
                                                mBrithday.setText(mDate + " " + mTime);
                                            }

                                        }
                                    }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
                                    if (!mTimePickerDialog.isShowing()) {
                                        mTimePickerDialog.show();
                                    }
                                }
                            }
                        }
                    }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                            mCalendar.get(Calendar.DAY_OF_MONTH));
                    if (!mDatePickerDialog.isShowing()) {
                        mDatePickerDialog.show();
                    }
                } else if (mType == 1) {
                    // Opening the gestational-age dialog resets the button to 39 weeks and 1 day
                    // before any wheel moves, producing "39周1天". Each wheel listener then replaces
                    // one part and rebuilds the text from both fields.
                    mWeek = "39";
                    mDay = "1";
                    mBrithday.setText(mWeek + "周" + mDay + "天");
                    View mContentView = LayoutInflater.from(BirthdayActivity.this).inflate(R.layout.view_wheel_two_2, null);
                    WheelView wheelView = (WheelView) mContentView.findViewById(R.id.wheel_view_wv);
                    wheelView.setOffset(1);
                    wheelView.setItems(Arrays.asList(PLANETS1));
                    wheelView.setSeletion(7);
                    wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                            mWeek = item;
                            mBrithday.setText(mWeek + "周" + mDay + "天");
                        }
                    });
                    WheelView wheelView1 = (WheelView) mContentView.findViewById(R.id.wheel_view_wv1);
                    wheelView1.setOffset(1);
                    wheelView1.setItems(Arrays.asList(PLANETS2));
                    wheelView1.setSeletion(1);
                    wheelView1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                            mDay = item;
                            mBrithday.setText(mWeek + "周" + mDay + "天");
                        }
                    });
                    // The finish button has no listener and only closes the dialog; the wheels
                    // have already written their values to the button.
                    new AlertDialog.Builder(BirthdayActivity.this)
                            .setTitle(R.string.activit_brithday_age)
                            .setView(mContentView)
                            .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
                } else if (mType == 2) {
                    // Opening the weight dialog resets the digits and the button to the default
                    // 3.50 followed by the unit string from resources. Each of the three wheels
                    // replaces one digit and rebuilds the whole text.
                    unit = "3";
                    decimal = "5";
                    decimal2 = "0";
                    mBrithday.setText(unit + "." + decimal + decimal2 + " " + getString(R.string.activity_growth_weight_default_unit));
                    View mContentView = LayoutInflater.from(BirthdayActivity.this).inflate(R.layout.view_wheel_three_kg, null);
                    WheelView wheelView = (WheelView) mContentView.findViewById(R.id.wheel_view_wv1);
                    wheelView.setOffset(2);
                    wheelView.setItems(Arrays.asList(PLANETS3));
                    wheelView.setSeletion(3);
                    wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                            unit = item;
                            mBrithday.setText(unit + "." + decimal + decimal2 + " " + getString(R.string.activity_growth_weight_default_unit));
                        }
                    });

                    WheelView wheelView2 = (WheelView) mContentView.findViewById(R.id.wheel_view_wv2);
                    wheelView2.setOffset(2);
                    wheelView2.setItems(Arrays.asList(PLANETS3));
                    wheelView2.setSeletion(5);
                    wheelView2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                            decimal = item;
                            mBrithday.setText(unit + "." + decimal + decimal2 + " " + getString(R.string.activity_growth_weight_default_unit));
                        }
                    });

                    WheelView wheelView3 = (WheelView) mContentView.findViewById(R.id.wheel_view_wv3);
                    wheelView3.setOffset(2);
                    wheelView3.setItems(Arrays.asList(PLANETS3));
                    wheelView3.setSeletion(0);
                    wheelView3.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                        @Override
                        public void onSelected(int selectedIndex, String item) {
                            decimal2 = item;
                            mBrithday.setText(unit + "." + decimal + decimal2 + " " + getString(R.string.activity_growth_weight_default_unit));
                        }
                    });
                    // As with the age dialog, closing it keeps whatever the wheels last wrote to
                    // the button; nothing is sent until save is pressed.
                    new AlertDialog.Builder(BirthdayActivity.this)
                            .setTitle(R.string.activity_edit_user_info_born_weight)
                            .setView(mContentView)
                            .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
                }
            }
        });
    }

    private void initializ() {

    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open soft keyboard when the screen leaves the foreground.
        Util.closeInputKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate, so a later finish-all broadcast no longer
        // reaches this destroyed activity.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message message) {
        // Any other event is ignored; only the finish-all event closes this screen.
        if (message.what == DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY)
            finish();
    }
}
