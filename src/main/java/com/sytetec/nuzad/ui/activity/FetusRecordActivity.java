/*
 * Records one fetal indicator entry, heart rate and/or fetal position at a chosen date and time,
 * and posts it to the server. onCreate reads the JumpFromStat extra, builds the custom action bar,
 * and initControl wires each row to a picker. The date and time dialogs refuse moments in the
 * future. A three-wheel dialog builds the heart rate digit by digit, and a one-wheel dialog picks
 * the position. The picked values live only in the row TextViews. Save reads them back from there,
 * checks them in isRecordInfo, shows a progress dialog and posts them. The shared handler then
 * closes the dialog and either finishes on success or shows an error.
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

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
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

import org.json.JSONException;
import org.json.JSONObject;

public class FetusRecordActivity extends Activity implements UIEventListener {

    private View        mDateLayout = null;
    private TextView    mDateTextView = null;
    private View        mTimeLayout = null;
    private TextView    mTimeTextView = null;
    private View        mFetusHeartRateLayout = null;
    private TextView    mFetusHeartRateTextView = null;
    private View        mFetusPositionLayout = null;
    private TextView    mFetusPositionTextView = null;
    private Button      mBtnSave = null;

    private static final String[] PLANETS1 = new String[] { "0", "1"};
    /**
     * Digits 0 to 9, used by both the tens wheel and the units wheel of the heart-rate dialog.
     */
    private static final String[] PLANETS2 = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Choices for the hundreds wheel, so the heart rate this dialog can build is at most 299.
     */
    private static final String[] PLANETS3 = new String[] { "0", "1","2"};
    /**
     * The four position labels for the position wheel; the first one is also written to the row
     * each time that dialog opens.
     */
    private static final String[] PLANETS4 = new String[] {"头位","臀位","横位","斜位"};

    private Controller      mController;
    private MobileApplication mApp;
    private ActionBarView   mActionBarView;
    private Dialog          mDialog;

    /**
     * The three heart-rate digits, joined in the order hundred, decade, unit to form the displayed
     * text. An empty string leaves that digit out, which is how leading zeros are dropped: hundred
     * "", decade "8", unit "5" gives "85".
     */
    private String          hundred = "";
    private String          decade  = "";
    private String          unit    = "";
    /**
     * The last accepted date from the date picker, starting as today. The month is zero-based, as
     * in Calendar. The time picker combines these fields with the chosen hour and minute to reject
     * times in the future.
     */
    private int             mYear        = Calendar.getInstance().get(Calendar.YEAR);
    private int             mMonth       = Calendar.getInstance().get(Calendar.MONTH);
    private int             mDay         = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    private HttpController  mHttpController;
    private RequestHandle   mRequestHandle;
    /**
     * True when the caller passed JumpFromStat. It hides the statistics shortcut in the action
     * bar, so it must be read before initActionBar runs.
     */
    private boolean         bJumpFromStat = false;

    /**
     * Response handler for the Save post. It dismisses the progress dialog if one exists, treats a
     * null body as bad data, and on ResultType 1 toasts success and finishes. Any other result, or
     * a reply that is not JSON, shows the generic error and keeps the picked values on screen.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
            if (null != mDialog) {
                mDialog.dismiss();
            }

            if (null == responseBody) {
                Toast.makeText(FetusRecordActivity.this, R.string.activity_login_error_data,
                    Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject json = new JSONObject(new String(responseBody));
                if (Integer.valueOf(json.getString("ResultType")) == 1) {
                    Toast.makeText(FetusRecordActivity.this, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(FetusRecordActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(FetusRecordActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
            }
        };

        public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody,
                              Throwable error) {
            if (null != mDialog) {
                mDialog.dismiss();
            }
            String errorResponse = FetusRecordActivity.this.getString(R.string.submit_error_data);
            // The server's response body is shown verbatim when present; otherwise the generic
            // submit-error text is shown.
            if (null != responseBody) {
                errorResponse = new String(responseBody);
            }
            Toast.makeText(FetusRecordActivity.this, errorResponse, Toast.LENGTH_SHORT).show();
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_fetus_record_layout);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        // Read before initActionBar, because that method decides from it whether to add the
        // statistics button.
        bJumpFromStat = getIntent().getBooleanExtra("JumpFromStat", false);
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        initActionBar();
        initControl();
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    private void initActionBar() {
        ActionBar bar = getActionBar();
        if (null != bar) {
            bar.setTitle(R.string.activity_fetal_title);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayShowCustomEnabled(true);

            // 设置自定义ActionBar
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activity_fetal_title);
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            // The shortcut opens PregnantPagerRecordActivity on page index 3. It passes
            // JumpFromAdd and this screen's title as the back label.
            if (!bJumpFromStat) {
                mActionBarView.setRightIcon(R.drawable.ic_statistics2);
                mActionBarView.setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent(FetusRecordActivity.this,PregnantPagerRecordActivity.class);
                        mIntent.putExtra("backTitle", R.string.activity_fetal_title);
                        mIntent.putExtra("index", 3);
                        mIntent.putExtra("JumpFromAdd", true);
                        startActivity(mIntent);
                    }
                });
            }

            bar.setCustomView(mActionBarView);
        }
    }

    private void initControl() {
        // Holds "now" when the screen is built. It supplies the initial date and time text and the
        // defaults for both pickers. The date picker moves its date to each accepted day, so the
        // next date dialog opens there. The time picker's default hour and minute stay at the
        // values taken here.
        final Calendar calendar = Calendar.getInstance();
        mDateTextView = (TextView) findViewById(R.id.tv_date);
        // Save sends the date as this displayed text, unchanged.
        mDateTextView.setText(DateFormat.format("yyy-MM-dd", calendar));
        mDateLayout = findViewById(R.id.layout_date);
        mDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(FetusRecordActivity.this, new DatePickerDialog.OnDateSetListener(){
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // c takes the displayed time of day, so a day is rejected when it would
                        // put the record time in the future.
                        Calendar c=Calendar.getInstance();
                        // Relies on the time text being hour, colon, minute as written by this
                        // class: "9:05" gives hour 9 and minute 5.
                        String[] hm = mTimeTextView.getText().toString().split(":");
                        c.set(year, monthOfYear, dayOfMonth, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                        // Rejects a day that would put the displayed time after now. Suppose
                        // yesterday was accepted with time 23:00, and it is now 10:00. Picking
                        // today makes c today at 23:00, which is later than now, so a toast
                        // appears and nothing changes.
                        if(Calendar.getInstance().getTime().before(c.getTime())){
                            Toast.makeText(FetusRecordActivity.this, R.string.after, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Only an accepted date reaches this point, so mYear, mMonth, mDay and
                        // calendar always hold a date the checks allowed.
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                        // The three-argument set changes only the date fields, so the time
                        // picker's default hour and minute are unaffected.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        mDateTextView.setText(DateFormat.format("yyy-MM-dd", calendar));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        mTimeTextView = (TextView) findViewById(R.id.tv_time);
        mTimeLayout = findViewById(R.id.layout_time);

        // Minutes get a leading zero and hours do not, so the text reads "9:05" or "14:30".
        String minute = (calendar.get(Calendar.MINUTE) < 10) ? "0" + calendar.get(Calendar.MINUTE)
            : calendar.get(Calendar.MINUTE) + "";
        mTimeTextView.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + minute);
        mTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(FetusRecordActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar startCalendar = Calendar.getInstance(); // 开始时间
                        // The chosen time is tested against the last accepted date. With today
                        // selected at 10:00, choosing 11:00 is later than now and is refused.
                        startCalendar.set(mYear, mMonth, mDay, hourOfDay, minute);
                        if (Calendar.getInstance().getTime().before(startCalendar.getTime())) {
                            Toast.makeText(FetusRecordActivity.this, R.string.after_time, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The same padding as the initial text keeps the format that the date
                        // listener splits.
                        String min = minute < 10 ? "0" + minute : minute + "";
                        mTimeTextView.setText(hourOfDay + ":" + min);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
            }
        });

        mFetusHeartRateTextView = (TextView) findViewById(R.id.tv_fetus_heart_rate);
        mFetusHeartRateLayout = findViewById(R.id.layout_fetus_heart_rate);
        mFetusHeartRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the dialog at once resets the value to 130. That matches the wheels'
                // starting selections: index 1 of PLANETS3 is "1", index 3 of PLANETS2 is "3", and
                // index 0 is "0". Any earlier value is overwritten.
                hundred = "1";
                decade = "3";
                unit = "0";
                mFetusHeartRateTextView.setText(hundred + decade + unit);
                LayoutInflater inflater = LayoutInflater.from(FetusRecordActivity.this);
                final View wheelView = inflater.inflate(R.layout.view_wheel_three2, null);

                WheelView wPlan1 = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
                wPlan1.setOffset(2);
                wPlan1.setItems(Arrays.asList(PLANETS3));
                wPlan1.setSeletion(1);
                wPlan1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // A nonzero hundreds digit is kept, and an empty tens digit becomes "0",
                        // so hundreds 1, tens 0, units 5 shows "105" rather than "15". Hundreds 0
                        // clears that digit and also drops a "0" tens digit, so the same wheels at
                        // 0, 0, 5 show "5".
                        if(Integer.valueOf(item)>0){
                            hundred = item;
                            if (Util.isEmpty(decade)) {
                                decade = "0";
                            }
                        }else{
                            hundred = "";
                            if ("0".equals(decade)) {
                                decade = "";
                            }
                        }

                        mFetusHeartRateTextView.setText(hundred + decade + unit);
                    }
                });

                WheelView wPlan2 = (WheelView) wheelView.findViewById(R.id.wheel_view_wv1);
                wPlan2.setOffset(2);
                wPlan2.setItems(Arrays.asList(PLANETS2));
                wPlan2.setSeletion(3);
                wPlan2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // With no hundreds digit, a tens "0" is dropped: hundreds 0, tens 0, units
                        // 7 shows "7". With a hundreds digit, the "0" is kept.
                        decade = item;
                        if (Util.isEmpty(hundred)) {
                            if (decade.equals("0")) {
                                decade = "";
                            }
                        }
                        mFetusHeartRateTextView.setText(hundred + decade + unit);
                    }
                });

                WheelView wPlan3 = (WheelView) wheelView.findViewById(R.id.wheel_view_wv2);
                wPlan3.setOffset(2);
                wPlan3.setItems(Arrays.asList(PLANETS2));
                wPlan3.setSeletion(0);
                wPlan3.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // The units digit is always kept, even "0", so the heart-rate text is
                        // never empty once this dialog has been opened.
                        unit = item;
                        mFetusHeartRateTextView.setText(hundred + decade + unit);
                    }
                });

                // The finish button has no listener. Every wheel change has already been written
                // to the row, so closing the dialog by any means keeps the value.
                new AlertDialog.Builder(FetusRecordActivity.this).setTitle(R.string.fetus_heart_rate).setView(wheelView)
                    .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });

        mFetusPositionTextView = (TextView) findViewById(R.id.tv_fetus_position);
        mFetusPositionLayout = findViewById(R.id.layout_fetus_position);
        mFetusPositionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with heart rate, opening the dialog resets the row to the first label,
                // matching the wheel's selection 0.
                mFetusPositionTextView.setText(PLANETS4[0]);
                LayoutInflater inflater = LayoutInflater.from(FetusRecordActivity.this);
                final View wheelView = inflater.inflate(R.layout.view_wheel, null);

                WheelView wPlan1 = (WheelView) wheelView.findViewById(R.id.wheel_view_wv);
                wPlan1.setOffset(2);
                wPlan1.setItems(Arrays.asList(PLANETS4));
                wPlan1.setSeletion(0);
                wPlan1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        mFetusPositionTextView.setText(item);
                    }
                });

                new AlertDialog.Builder(FetusRecordActivity.this).setTitle(R.string.fetus_position).setView(wheelView)
                    .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });

        mBtnSave = (Button) findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless isRecordInfo accepts the displayed values.
                if (isRecordInfo()) {
                    RequestParams params = new RequestParams();
                    params.put("UserId", Constants.strMyInfoId);
                    // getBabyInfo() is dereferenced here, so baby info must be loaded in the app
                    // before Save is pressed.
                    params.put("babyid", mApp.getBabyInfo().BabyInfoId);
                    // Heart rate and position are sent as their displayed text, so one of them may
                    // go out empty when only the other was filled.
                    params.put("FHR", mFetusHeartRateTextView.getText().toString());
                    params.put("FetalPosition", mFetusPositionTextView.getText().toString());
                    // RecordTime is the date text, a space, then the time text.
                    params.put("RecordTime", mDateTextView.getText().toString() + " " + mTimeTextView.getText().toString());
                    // Assigned before the post so the response handler can dismiss it.
                    mDialog = DialogUtil.showIndeterminateProgressDialog(FetusRecordActivity.this, R.string.submitting);
                    HttpPostRequest.post(FetusRecordActivity.this, "HealthRecord.AddFetalIndicator", params.toString(),
                        mAsyncHttpResponseHandler);
                }
            }
        });
    }

    /**
     * Accepts the entry only when both date and time text are present and at least one of heart
     * rate or position is non-empty. A toast explains each rejection, and it returns false.
     */
    private boolean isRecordInfo() {
        String date = mDateTextView.getText().toString();
        String time = mTimeTextView.getText().toString();
        String fetusHeartRate = mFetusHeartRateTextView.getText().toString();
        String fetusPostion = mFetusPositionTextView.getText().toString();

        if (Util.isEmpty(date) || Util.isEmpty(time)) {
            Toast.makeText(FetusRecordActivity.this, R.string.please_select_date, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (Util.isEmpty(fetusHeartRate) && Util.isEmpty(fetusPostion)) {
            Toast.makeText(FetusRecordActivity.this, R.string.please_select_at_least_one, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the destroyed activity no longer receives
        // finish events.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {
        // Only the finish-all event is acted on; any other message is ignored.
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
        }
    }
}
