/*
 * Collects one antenatal check record and posts it to the server: record date and time, weight,
 * both blood pressure readings, blood glucose, fundal height, abdominal girth, fetal heart rate
 * and fetal position. onCreate sets up the action bar and calls initControl, which gives every row
 * a click handler. Each numeric row opens an AlertDialog of WheelView digit columns, and their
 * listeners rebuild the row's text from the shared digit fields hundred, decade, unit, decimal and
 * decimal2. The text views are therefore the only store of entered values. The save button checks
 * them with isRecordInfo, sends them through HttpPostRequest, and mAsyncHttpResponseHandler closes
 * the screen when the server reports success.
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
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is both the form screen and a UIEventListener, so the Controller can close it through
 * handleUIEvent while it is registered, which is from onCreate to onDestroy.
 */
public class PregnantWomanRecordActivity extends Activity implements UIEventListener {
    private MobileApplication mApp;
    private Controller mController;
    private HttpController mHttpController;
    private ActionBarView mActionBarView;
    private RequestHandle mRequestHandle;
    /**
     * Digit lists for the wheel columns. PLANETS1 (0-1) is used only by the weight hundreds
     * column. PLANETS3 (0-2) feeds the hundreds column of both blood pressures, abdominal girth
     * and heart rate. PLANETS2 (0-9) feeds every other digit column.
     */
    private static final String[] PLANETS1 = new String[] { "0", "1" };
    private static final String[] PLANETS2 = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private static final String[] PLANETS3 = new String[] { "0", "1", "2" };
    /**
     * Fixed labels for the fetal position wheel; the chosen label is shown and later sent
     * unchanged as the FetalPosition parameter.
     */
    private static final String[] PLANETS4 = new String[] { "头位", "臀位", "横位", "斜位" };
    /**
     * Progress dialog shown while the save request runs; both callbacks of
     * mAsyncHttpResponseHandler dismiss it when it is set.
     */
    private Dialog mDialog;
    /**
     * Each row pairs a clickable layout that opens its picker with a text view that holds the
     * value. The two blood pressure rows have only text views, which take the clicks themselves.
     */
    private View mDateLayout = null;
    private TextView mDateTextView = null;
    private View mTimeLayout = null;
    private TextView mTimeTextView = null;
    private View mWeightLayout = null;
    private TextView mWeightTextView = null;
    private TextView mBloodPressureLowTextView = null;
    private TextView mBloodPressureHighTextView = null;
    private View mBloodGlucoseLayout = null;
    private TextView mBloodGlucoseTextView = null;
    private View mFundalHeightLayout = null;
    private TextView mFundalHeightTextView = null;
    private View mAbdominalGirthLayout = null;
    private TextView mAbdominalGirthTextView = null;
    private View mFetusHeartRateLayout = null;
    private TextView mFetusHeartRateTextView = null;
    private View mFetusPositionLayout = null;
    private TextView mFetusPositionTextView = null;
    private Button mBtnSave = null;
    /**
     * Digit fields shared by every numeric picker. Each dialog resets the fields it uses when it
     * opens, and each wheel listener overwrites one field and rebuilds the row text by
     * concatenation, so an empty string leaves that digit out. These fields only reflect the
     * picker opened most recently; saving reads the text views, not these fields.
     */
    private String hundred = "";
    private String decade = "";
    private String unit = "";
    private String decimal = "";
    private String decimal2 = "";
    /**
     * Date last accepted by the date picker. onTimeSet combines it with the picked hour and minute
     * to refuse times later than now.
     */
    private int mYear = Calendar.getInstance().get(Calendar.YEAR);// 获取当前年份
    private int mMonth = Calendar.getInstance().get(Calendar.MONTH); // 获取当前月份
    private int mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
    /**
     * Set from the JumpFromStat extra; when true, initActionBar adds neither the statistics icon
     * nor its click handler.
     */
    private boolean bJumpFromStat = false;// 是否从统计结果页面跳转过来
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_pregnant_woman_record_layout);
        mApp = (MobileApplication)getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        bJumpFromStat = getIntent().getBooleanExtra("JumpFromStat", false);
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        initActionBar();
        initControl();
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY,this);
    }
    /**
     * Hides the platform title, home and logo and shows an ActionBarView instead, whose left
     * button finishes the screen. Nothing is set up when getActionBar returns null.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.antenatal_care_indicator);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.antenatal_care_indicator);
            // backTitle is read as a resource id, and -1 is passed on as it is when the extra is
            // absent.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PregnantWomanRecordActivity.this.finish();
                }
            });
            if(!bJumpFromStat) {
                mActionBarView.setRightIcon(R.drawable.ic_statistics2);
                mActionBarView.setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the statistics pager with index 3 and JumpFromAdd set, using this
                        // screen's title as the back title. This screen is not finished, so
                        // returning leaves the form as it was.
                        Intent intent = new Intent(PregnantWomanRecordActivity.this, PregnantPagerRecordActivity.class);
                        intent.putExtra("backTitle", R.string.antenatal_care_indicator);
                        intent.putExtra("index", 3);
                        intent.putExtra("JumpFromAdd", true);
                        startActivity(intent);
                    }
                });
            }
            actionBar.setCustomView(mActionBarView);
        }
    }
    /**
     * The local calendar starts at the moment the screen is built. The date and time listeners
     * both capture it: the date listener moves it to each accepted day, and both pickers open on
     * its fields.
     */
    private void initControl() {

        Calendar calendar=Calendar.getInstance();
        mDateTextView = (TextView)findViewById(R.id.tv_date);
        // The date row starts at today, and its text is what later goes into RecordTime and is
        // checked by isRecordInfo.
        mDateTextView.setText(DateFormat.format("yyy-MM-dd",calendar));
        mDateLayout = findViewById(R.id.layout_date);
        mDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the calendar's date, which onDateSet updates, so reopening
                // starts on the last accepted day.
                DatePickerDialog datePicker = new DatePickerDialog(PregnantWomanRecordActivity.this,
                        new DatePickerDialog.OnDateSetListener(){
                            @Override
                            public void onDateSet(DatePicker view, int year, int month,int day){
                                // c takes the chosen day and the displayed time of day, so a day
                                // is rejected when it would put the record time in the future.
                                Calendar c = Calendar.getInstance();
                                // The time text is always written as hour, colon and two-digit
                                // minute by this method, so splitting on ':' gives two parts;
                                // "9:05" gives 9 and 5.
                                String[] hm = mTimeTextView.getText().toString().split(":");
                                c.set(year, month, day, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                                Calendar currentTime = Calendar.getInstance();
                                Date date =currentTime.getTime();
                                if(date.before(c.getTime())) {
                                    Toast.makeText(PregnantWomanRecordActivity.this, R.string.after,Toast.LENGTH_SHORT).show();
                                } else {
                                    // Only an accepted day is stored. It goes into mYear, mMonth
                                    // and mDay for the time check and into the captured calendar
                                    // for the next opening; a refused day changes none of them.
                                    mYear =  year;
                                    mMonth = month;
                                    mDay = day;
                                    calendar.set(year, month, day);
                                    mDateTextView.setText(DateFormat.format("yyy-MM-dd",calendar));
                                }
                           }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });

        mTimeTextView = (TextView)findViewById(R.id.tv_time);
        mTimeLayout = findViewById(R.id.layout_time);
        // Minutes are padded to two digits but hours are not, so the text reads like 9:05 or
        // 14:30. The date listener's split depends on this colon format.
        String strMinute = "";
        if(calendar.get(Calendar.MINUTE) < 10) {
            strMinute = "0";
        }
        strMinute = strMinute + calendar.get(Calendar.MINUTE);
        mTimeTextView.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + strMinute);
        mTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens in 24-hour mode on the hour and minute held in calendar. Those fields are
                // set only when the screen is built, because the date listener changes only the
                // day and onTimeSet does not touch calendar.
                TimePickerDialog timePicker = new TimePickerDialog(PregnantWomanRecordActivity.this,
                        new TimePickerDialog.OnTimeSetListener(){
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                Calendar c = Calendar.getInstance();
                                // Checks the picked time on the last accepted date. For a record
                                // dated today, an hour later than now is refused with a toast and
                                // the time text keeps its old value.
                                c.set(mYear, mMonth, mDay, hourOfDay, minute);
                                Calendar currentTime = Calendar.getInstance();
                                Date date =currentTime.getTime();
                                if(date.before(c.getTime())) {
                                    Toast.makeText(PregnantWomanRecordActivity.this, R.string.after_time,Toast.LENGTH_SHORT).show();
                                } else {
                                    String strMinute = "";
                                    if (minute < 10) {
                                        strMinute = "0";
                                    }
                                    strMinute = strMinute + minute;
                                    mTimeTextView.setText(hourOfDay + ":" + strMinute);
                                }
                            }
                        },calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true);
                timePicker.show();
            }
        });
        mWeightTextView = (TextView)findViewById(R.id.tv_weight);
        mWeightLayout = findViewById(R.id.layout_weight);
        mWeightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the dialog already writes 60.0 into the row: hundreds empty, tens 6,
                // units 0, first decimal 0 and the second decimal hidden. Each wheel's first
                // selection matches one of these digits.
                hundred = "";
                decade = "6";
                unit = "0";
                decimal = "0";
                decimal2 = "";
                mWeightTextView.setText(hundred + decade + unit + "." + decimal + decimal2);
                View content = LayoutInflater.from(
                        PregnantWomanRecordActivity.this).inflate(R.layout.view_wheel_five_kg, null);
                WheelView wva = (WheelView) content.findViewById(R.id.wheel_view_wv);
                wva.setOffset(2);
                wva.setItems(Arrays.asList(PLANETS1));
                wva.setSeletion(0);
                wva.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // A nonzero hundreds digit turns an empty tens digit into "0" so the
                        // number keeps three integer places. With tens on 0 and units on 5 the
                        // text is "5.0"; hundreds 1 makes it "105.0", and going back to 0 gives
                        // "5.0" again.
                        if(Integer.valueOf(item) > 0) {
                            hundred = item;
                            if(Util.isEmpty(decade)) {
                                decade = "0";
                            }
                        } else {
                            hundred = "";
                            if("0".equals(decade)) {
                                decade = "";
                            }
                        }
                        mWeightTextView.setText(hundred + decade + unit + "." + decimal + decimal2);
                    }
                });
                WheelView wva1 = (WheelView) content.findViewById(R.id.wheel_view_wv1);
                wva1.setOffset(2);
                wva1.setItems(Arrays.asList(PLANETS2));
                wva1.setSeletion(6);
                wva1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // A tens digit of 0 is hidden only while there is no hundreds digit. Tens
                        // 0 with units 7 shows "7.0", but with hundreds 1 it shows "107.0".
                        decade = item;
                        if (Util.isEmpty(hundred) && decade.equals("0")) {
                            decade = "";
                        }
                        mWeightTextView.setText(hundred + decade + unit + "." + decimal + decimal2);
                    }
                });

                WheelView wva2 = (WheelView) content.findViewById(R.id.wheel_view_wv2);
                wva2.setOffset(2);
                wva2.setItems(Arrays.asList(PLANETS2));
                wva2.setSeletion(0);
                wva2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // Units and first decimal are stored as picked, 0 included, so the weight
                        // text always has a units digit and one decimal place.
                        unit = item;
                        mWeightTextView.setText(hundred + decade + unit + "." + decimal + decimal2);
                    }
                });

                WheelView wva3 = (WheelView) content.findViewById(R.id.wheel_view_wv3);
                wva3.setOffset(2);
                wva3.setItems(Arrays.asList(PLANETS2));
                wva3.setSeletion(0);
                wva3.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        decimal = item;
                        mWeightTextView.setText(hundred + decade + unit + "." + decimal + decimal2);
                    }
                });

                WheelView wva4 = (WheelView) content.findViewById(R.id.wheel_view_wv4);
                wva4.setOffset(2);
                wva4.setItems(Arrays.asList(PLANETS2));
                wva4.setSeletion(0);
                wva4.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // The second decimal appears only when nonzero: from 60.0, picking 5 gives
                        // "60.05", and going back to 0 gives "60.0".
                        if(Integer.valueOf(item) > 0) {
                            decimal2 = item;
                        } else {
                            decimal2 = "";
                        }
                        mWeightTextView.setText(hundred + decade + unit + "." + decimal + decimal2);
                    }
                });
                // The positive button has no listener and only closes the dialog. The value is
                // already in the text view, so closing the dialog any other way keeps it too.
                new AlertDialog.Builder(PregnantWomanRecordActivity.this)
                        .setTitle(R.string.pregnant_woman_weight)
                        .setView(content)
                        .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });
        mBloodPressureLowTextView = (TextView)findViewById(R.id.tv_blood_pressure_low);
        mBloodPressureLowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to 80 with hundreds empty, tens 8 and units 0, and the wheels preselected
                // to match.
                hundred = "";
                decade = "8";
                unit = "0";
                mBloodPressureLowTextView.setText(hundred + decade + unit);
                View content = LayoutInflater.from(
                        PregnantWomanRecordActivity.this).inflate(R.layout.view_wheel_three_mmhg, null);
                WheelView wva = (WheelView) content.findViewById(R.id.wheel_view_wv);
                wva.setOffset(2);
                wva.setItems(Arrays.asList(PLANETS3));
                wva.setSeletion(0);
                wva.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // Same hundreds rule as for weight, without decimals. From "80", hundreds
                        // 1 gives "180"; with tens on 0 and units on 5 the text is "5", and
                        // hundreds 1 makes it "105". Values therefore run from 0 to 299.
                        if(Integer.valueOf(item) > 0) {
                            hundred = item;
                            if(Util.isEmpty(decade)) {
                                decade = "0";
                            }
                        } else {
                            hundred = "";
                            if("0".equals(decade)) {
                                decade = "";
                            }
                        }
                        mBloodPressureLowTextView.setText(hundred + decade + unit);
                    }
                });
                WheelView wva1 = (WheelView) content.findViewById(R.id.wheel_view_wv1);
                wva1.setOffset(2);
                wva1.setItems(Arrays.asList(PLANETS2));
                wva1.setSeletion(8);
                wva1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        decade = item;
                        // A tens 0 is hidden only without a hundreds digit, which keeps "5" from
                        // showing as "05".
                        if (Util.isEmpty(hundred) && decade.equals("0")) {
                            decade = "";
                        }
                        mBloodPressureLowTextView.setText(hundred + decade + unit);
                    }
                });

                WheelView wva2 = (WheelView) content.findViewById(R.id.wheel_view_wv2);
                wva2.setOffset(2);
                wva2.setItems(Arrays.asList(PLANETS2));
                wva2.setSeletion(0);
                wva2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        unit = item;
                        mBloodPressureLowTextView.setText(hundred + decade + unit);
                    }
                });
                new AlertDialog.Builder(PregnantWomanRecordActivity.this)
                        .setTitle(R.string.hint_blood_pressure_low)
                        .setView(content)
                        .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });
        mBloodPressureHighTextView = (TextView)findViewById(R.id.tv_blood_pressure_high);
        mBloodPressureHighTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to 120, with hundreds preselected at index 1 and tens at index 2 to
                // match. Here the hundreds digit starts filled, so moving it to 0 leaves "20",
                // because the tens digit 2 is kept.
                hundred = "1";
                decade = "2";
                unit = "0";
                mBloodPressureHighTextView.setText(hundred + decade + unit);
                View content = LayoutInflater.from(
                        PregnantWomanRecordActivity.this).inflate(R.layout.view_wheel_three_mmhg, null);
                WheelView wva = (WheelView) content.findViewById(R.id.wheel_view_wv);
                wva.setOffset(2);
                wva.setItems(Arrays.asList(PLANETS3));
                wva.setSeletion(1);
                wva.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        if(Integer.valueOf(item) > 0) {
                            hundred = item;
                            if(Util.isEmpty(decade)) {
                                decade = "0";
                            }
                        } else {
                            hundred = "";
                            if("0".equals(decade)) {
                                decade = "";
                            }
                        }
                        mBloodPressureHighTextView.setText(hundred + decade + unit);
                    }
                });
                WheelView wva1 = (WheelView) content.findViewById(R.id.wheel_view_wv1);
                wva1.setOffset(2);
                wva1.setItems(Arrays.asList(PLANETS2));
                wva1.setSeletion(2);
                wva1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        decade = item;
                        if (Util.isEmpty(hundred) && decade.equals("0")) {
                            decade = "";
                        }
                        mBloodPressureHighTextView.setText(hundred + decade + unit);
                    }
                });

                WheelView wva2 = (WheelView) content.findViewById(R.id.wheel_view_wv2);
                wva2.setOffset(2);
                wva2.setItems(Arrays.asList(PLANETS2));
                wva2.setSeletion(0);
                wva2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        unit = item;
                        mBloodPressureHighTextView.setText(hundred + decade + unit);
                    }
                });
                new AlertDialog.Builder(PregnantWomanRecordActivity.this)
                        .setTitle(R.string.hint_blood_pressure_high)
                        .setView(content)
                        .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });
        mBloodGlucoseTextView = (TextView)findViewById(R.id.tv_blood_glucose);
        mBloodGlucoseLayout = findViewById(R.id.layout_blood_glucose);
        mBloodGlucoseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to 4.5, with the tens column at 0 (hidden), units at 4 and tenths at 5.
                // There is no hundreds column and the tenths digit is always shown, so values run
                // from 0.0 to 99.9.
                decade = "";
                unit = "4";
                decimal = "5";
                mBloodGlucoseTextView.setText(decade + unit + "." + decimal);
                View content = LayoutInflater.from(
                        PregnantWomanRecordActivity.this).inflate(R.layout.view_wheel_three_mmoll, null);
                WheelView wva = (WheelView) content.findViewById(R.id.wheel_view_wv);
                wva.setOffset(2);
                wva.setItems(Arrays.asList(PLANETS2));
                wva.setSeletion(0);
                wva.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // A tens digit of 0 is dropped rather than shown: tens 1 gives "14.5", and
                        // going back to 0 gives "4.5".
                        if(Integer.valueOf(item) > 0) {
                            decade = item;
                        } else {
                            decade = "";
                        }
                        mBloodGlucoseTextView.setText(decade + unit + "." + decimal);
                    }
                });


                WheelView wva1 = (WheelView) content.findViewById(R.id.wheel_view_wv1);
                wva1.setOffset(2);
                wva1.setItems(Arrays.asList(PLANETS2));
                wva1.setSeletion(4);
                wva1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        unit = item;
                        mBloodGlucoseTextView.setText(decade + unit + "." + decimal);
                    }
                });

                WheelView wva2 = (WheelView) content.findViewById(R.id.wheel_view_wv2);
                wva2.setOffset(2);
                wva2.setItems(Arrays.asList(PLANETS2));
                wva2.setSeletion(5);
                wva2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        decimal = item;
                        mBloodGlucoseTextView.setText(decade + unit + "." + decimal);
                    }
                });
                new AlertDialog.Builder(PregnantWomanRecordActivity.this)
                        .setTitle(R.string.pregnant_woman_blood_glucose)
                        .setView(content)
                        .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });
        mFundalHeightTextView = (TextView)findViewById(R.id.tv_fundal_height);
        mFundalHeightLayout = findViewById(R.id.layout_fundal_height);
        mFundalHeightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to 20.0, with the tens wheel at index 2 to match. As with blood glucose,
                // a tens digit of 0 is dropped, so tens 0 with units 0 shows "0.0".
                decade = "2";
                unit = "0";
                decimal = "0";
                mFundalHeightTextView.setText(decade + unit + "." + decimal);
                View content = LayoutInflater.from(
                        PregnantWomanRecordActivity.this).inflate(R.layout.view_wheel_three_cm, null);
                WheelView wva = (WheelView) content.findViewById(R.id.wheel_view_wv);
                wva.setOffset(2);
                wva.setItems(Arrays.asList(PLANETS2));
                wva.setSeletion(2);
                wva.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        if(Integer.valueOf(item) > 0) {
                            decade = item;
                        } else {
                            decade = "";
                        }
                        mFundalHeightTextView.setText(decade + unit + "." + decimal);
                    }
                });

                WheelView wva1 = (WheelView) content.findViewById(R.id.wheel_view_wv1);
                wva1.setOffset(2);
                wva1.setItems(Arrays.asList(PLANETS2));
                wva1.setSeletion(0);
                wva1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        unit = item;
                        mFundalHeightTextView.setText(decade + unit + "." + decimal);
                    }
                });

                WheelView wva2 = (WheelView) content.findViewById(R.id.wheel_view_wv2);
                wva2.setOffset(2);
                wva2.setItems(Arrays.asList(PLANETS2));
                wva2.setSeletion(0);
                wva2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        decimal = item;
                        mFundalHeightTextView.setText(decade + unit + "." + decimal);
                    }
                });
                new AlertDialog.Builder(PregnantWomanRecordActivity.this)
                        .setTitle(R.string.pregnant_woman_fundal_height)
                        .setView(content)
                        .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });
        mAbdominalGirthTextView = (TextView)findViewById(R.id.tv_abdominal_girth);
        mAbdominalGirthLayout = findViewById(R.id.layout_abdominal_girth);
        mAbdominalGirthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to 80 like the low blood pressure reading, and its three wheels follow
                // the same rules, with hundreds limited to 0-2.
                hundred = "";
                decade = "8";
                unit = "0";
                mAbdominalGirthTextView.setText(hundred + decade + unit);
                View content = LayoutInflater.from(
                        PregnantWomanRecordActivity.this).inflate(R.layout.view_wheel_three_cm2, null);
                WheelView wva = (WheelView) content.findViewById(R.id.wheel_view_wv);
                wva.setOffset(2);
                wva.setItems(Arrays.asList(PLANETS3));
                wva.setSeletion(0);
                wva.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        if(Integer.valueOf(item) > 0) {
                            hundred = item;
                            if(Util.isEmpty(decade)) {
                                decade = "0";
                            }
                        } else {
                            hundred = "";
                            if("0".equals(decade)) {
                                decade = "";
                            }
                        }
                        mAbdominalGirthTextView.setText(hundred + decade + unit);
                    }
                });

                WheelView wva1 = (WheelView) content.findViewById(R.id.wheel_view_wv1);
                wva1.setOffset(2);
                wva1.setItems(Arrays.asList(PLANETS2));
                wva1.setSeletion(8);
                wva1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        decade = item;
                        if (Util.isEmpty(hundred) && decade.equals("0")) {
                            decade = "";
                        }
                        mAbdominalGirthTextView.setText(hundred + decade + unit);
                    }
                });

                WheelView wva2 = (WheelView) content.findViewById(R.id.wheel_view_wv2);
                wva2.setOffset(2);
                wva2.setItems(Arrays.asList(PLANETS2));
                wva2.setSeletion(0);
                wva2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        unit = item;
                        mAbdominalGirthTextView.setText(hundred + decade + unit);
                    }
                });
                new AlertDialog.Builder(PregnantWomanRecordActivity.this)
                        .setTitle(R.string.pregnant_woman_abdominal_girth)
                        .setView(content)
                        .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });
        mFetusHeartRateTextView = (TextView)findViewById(R.id.tv_fetus_heart_rate);
        mFetusHeartRateLayout = findViewById(R.id.layout_fetus_heart_rate);
        mFetusHeartRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets to 130 with hundreds preselected at 1 and tens at 3. The listeners follow
                // the same three-digit rules as blood pressure, so values run from 0 to 299.
                hundred = "1";
                decade = "3";
                unit = "0";
                mFetusHeartRateTextView.setText(hundred + decade + unit);
                View content = LayoutInflater.from(
                        PregnantWomanRecordActivity.this).inflate(R.layout.view_wheel_three2, null);
                WheelView wva = (WheelView) content.findViewById(R.id.wheel_view_wv);
                wva.setOffset(2);
                wva.setItems(Arrays.asList(PLANETS3));
                wva.setSeletion(1);
                wva.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        if(Integer.valueOf(item) > 0) {
                            hundred = item;
                            if(Util.isEmpty(decade)) {
                                decade = "0";
                            }
                        } else {
                            hundred = "";
                            if("0".equals(decade)) {
                                decade = "";
                            }
                        }
                        mFetusHeartRateTextView.setText(hundred + decade + unit);
                    }
                });
                WheelView wva1 = (WheelView) content.findViewById(R.id.wheel_view_wv1);
                wva1.setOffset(2);
                wva1.setItems(Arrays.asList(PLANETS2));
                wva1.setSeletion(3);
                wva1.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        decade = item;
                        if (Util.isEmpty(hundred) && decade.equals("0")) {
                            decade = "";
                        }
                        mFetusHeartRateTextView.setText(hundred + decade + unit);
                    }
                });

                WheelView wva2 = (WheelView) content.findViewById(R.id.wheel_view_wv2);
                wva2.setOffset(2);
                wva2.setItems(Arrays.asList(PLANETS2));
                wva2.setSeletion(0);
                wva2.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        unit = item;
                        mFetusHeartRateTextView.setText(hundred + decade + unit);
                    }
                });
                new AlertDialog.Builder(PregnantWomanRecordActivity.this)
                        .setTitle(R.string.fetus_heart_rate)
                        .setView(content)
                        .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });
        mFetusPositionTextView = (TextView)findViewById(R.id.tv_fetus_position);
        mFetusPositionLayout = findViewById(R.id.layout_fetus_position);
        mFetusPositionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening resets the row to the first label. The wheel then writes the chosen
                // label text directly, without using the shared digit fields.
                mFetusPositionTextView.setText(PLANETS4[0]);
                View content = LayoutInflater.from(
                        PregnantWomanRecordActivity.this).inflate(R.layout.view_wheel, null);
                WheelView wva = (WheelView) content.findViewById(R.id.wheel_view_wv);
                wva.setOffset(2);
                wva.setItems(Arrays.asList(PLANETS4));
                wva.setSeletion(0);
                wva.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        mFetusPositionTextView.setText(item);
                    }
                });
                new AlertDialog.Builder(PregnantWomanRecordActivity.this)
                        .setTitle(R.string.fetus_position)
                        .setView(content)
                        .setPositiveButton(R.string.activity_lactation_record_finish, null).show();
            }
        });
        // Nothing is sent unless isRecordInfo passes. Every field is then sent from its text view,
        // so a row never picked sends whatever text it currently holds.
        mBtnSave = (Button)findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isRecordInfo()) {
                    RequestParams params = new RequestParams();
                    params.put("UserId", Constants.strMyInfoId);
                    params.put("Weight", mWeightTextView.getText().toString());
                    params.put("BloodPressureHigh", mBloodPressureHighTextView.getText().toString());
                    params.put("BloodPressureLow", mBloodPressureLowTextView.getText().toString());
                    params.put("BloodGlucose", mBloodGlucoseTextView.getText().toString());
                    params.put("FundalHeight", mFundalHeightTextView.getText().toString());
                    params.put("AbdominalGirth", mAbdominalGirthTextView.getText().toString());
                    params.put("FHR", mFetusHeartRateTextView.getText().toString());
                    params.put("FetalPosition", mFetusPositionTextView.getText().toString());
                    // RecordTime joins the displayed date and time with a single space, for
                    // example the date text followed by " 14:30".
                    params.put("RecordTime",
                            mDateTextView.getText().toString() + " " + mTimeTextView.getText().toString());
                    // The dialog is kept in mDialog so that either response callback can dismiss
                    // it.
                    mDialog = DialogUtil.showIndeterminateProgressDialog(PregnantWomanRecordActivity.this,
                            R.string.submitting);
                    // The parameters are passed as the single string from RequestParams.toString,
                    // together with the method name HealthRecord.AddPregnantIndicator. The reply
                    // is handled by mAsyncHttpResponseHandler.
                    HttpPostRequest.post(PregnantWomanRecordActivity.this,
                            "HealthRecord.AddPregnantIndicator", params.toString(),
                            mAsyncHttpResponseHandler);
                }
            }
        });
    }
    /**
     * Validates the form from the text views alone and returns false after a toast for the first
     * rule that fails. Date and time must be present, and at least one reading must be filled in.
     * Blood pressure counts only as a pair, so a high value with an empty low value does not pass
     * the check on its own.
     */
    private boolean isRecordInfo() {
        String strDate = mDateTextView.getText().toString();
        String strTime = mTimeTextView.getText().toString();
        String strWeight = mWeightTextView.getText().toString();
        String strBloodPressureHigh = mBloodPressureHighTextView.getText().toString();
        String strBloodPressureLow = mBloodPressureLowTextView.getText().toString();
        String strBloodGlucose = mBloodGlucoseTextView.getText().toString();
        String strFundalHeight = mFundalHeightTextView.getText().toString();
        String strAbdominalGirth = mAbdominalGirthTextView.getText().toString();
        String strFetusHeartRate = mFetusHeartRateTextView.getText().toString();
        String strFetusPosition = mFetusPositionTextView.getText().toString();
        // initControl fills both the date and the time rows at startup, so this branch only
        // matters if either text is empty.
        if(Util.isEmpty(strDate) || Util.isEmpty(strTime)) {
            Toast.makeText(PregnantWomanRecordActivity.this, R.string.please_select_date,Toast.LENGTH_SHORT).show();
            return false;
        }
        if(Util.isEmpty(strWeight)
                && (Util.isEmpty(strBloodPressureHigh) || Util.isEmpty(strBloodPressureLow))
                && Util.isEmpty(strBloodGlucose)
                && Util.isEmpty(strFundalHeight)
                && Util.isEmpty(strAbdominalGirth)
                && Util.isEmpty(strFetusHeartRate)
                && Util.isEmpty(strFetusPosition)) {
            Toast.makeText(PregnantWomanRecordActivity.this, R.string.please_select_at_least_one,Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /**
     * Handles the save reply on success. The body must be a JSON object whose ResultType, read as
     * a string and parsed as an integer, equals 1; the screen then closes. Any other value, a body
     * that is not JSON or a missing key shows an error toast and keeps the form open for another
     * try. A null body shows a separate message.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            if (responseBody != null) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    int nSuccess = Integer.valueOf(jsonObject.getString("ResultType"));
                    if (nSuccess == 1) {
                        Toast.makeText(PregnantWomanRecordActivity.this, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(PregnantWomanRecordActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PregnantWomanRecordActivity.this, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PregnantWomanRecordActivity.this, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            String strError = getString(R.string.submit_error_data);
            if (responseBody != null) {
                strError = new String(responseBody);
            }
            Toast.makeText(PregnantWomanRecordActivity.this, strError, Toast.LENGTH_SHORT).show();
        }
    };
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
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }
    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                this.finish();
                break;
            default:
                break;
        }
    }
}
