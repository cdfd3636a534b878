/*
 * Lets the user record a baby's urination event by picking a date, time and colour, then posts it
 * to the server. After the activity is created, initControl finds the views, fills in the current
 * date and time, and attaches click listeners that open the date, time and colour pickers. An
 * accepted date is written into mYear/mMonth/mDay and the shared calendar, which the time picker
 * and the save button then read. Saving builds a ShitInfoItem, serialises it to JSON, shows a
 * progress dialog and posts it; mAsyncHttpResponseHandler closes the dialog, reports the result
 * and finishes the activity on success.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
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

/**
 * PeeFragment提供将宝宝小便的信息提交到服务器的功能.
 *
 */

public class PeeFragment extends Fragment {

    /**
     * Host activity saved in onAttach; toasts, dialogs and the request all use it as their
     * context.
     */
    private Activity mAttach = null;

    private View mContainer = null;

    private View mDateLayout = null;

    private TextView mDateTextView = null;

    private View mTimeLayout = null;

    private TextView mTimeTextView = null;

    private View mColorLayout = null;

    private TextView mColorTextView = null;

    private Button mBtnSave = null;

    /**
     * Cast from the host's Application, so the app must run with MobileApplication as its
     * application class.
     */
    private MobileApplication mApp;

    /**
     * Progress dialog shown on save and dismissed by both response callbacks, so it must be set
     * before the request is posted.
     */
    private Dialog mDialog;

    /**
     * Holds the last accepted date, defaulting to today when the fragment is built; the time
     * picker checks chosen times against this date.
     */
    private int mYear = Calendar.getInstance().get(Calendar.YEAR);

    private int mMonth = Calendar.getInstance().get(Calendar.MONTH);

    private int mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

    /**
     * Choices shown on the colour wheel; the chosen string itself is what gets sent as the colour.
     */
    private static final String[] COLORS = new String[]{"无色","浅黄色","深黄色"};

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAttach = activity;
        mApp = (MobileApplication) activity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pee_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initActionBar();

        // initControl calls getView(), so it must run after onCreateView has inflated the layout.
        initControl();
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

    /**
     * Resets the stored date to today.
     */
    private void initDate() {
        mYear = Calendar.getInstance().get(Calendar.YEAR);
        mMonth = Calendar.getInstance().get(Calendar.MONTH);
        mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    private void initActionBar() {

    }

    private void initControl() {
        mContainer = getView();

        // Shared by the date picker, time picker and save listeners; only the date listener
        // changes it, and only its year, month and day.
        final Calendar calendar = Calendar.getInstance();

        mDateTextView = (TextView) mContainer.findViewById(R.id.tv_date);

        mDateTextView.setText(DateFormat.format("yyy-MM-dd", calendar));

        mDateLayout = mContainer.findViewById(R.id.layout_date);
        mDateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on the calendar's date, which is the last accepted date.
                new DatePickerDialog(mAttach, new DatePickerDialog.OnDateSetListener(){

                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // selectDate keeps the current clock time here, so this first check
                        // rejects only days after today.
                        Calendar selectDate = Calendar.getInstance();
                        selectDate.set(year, month, day);

                        if (Calendar.getInstance().getTime().before(selectDate.getTime())) {
                            Toast.makeText(mAttach, R.string.after, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Parses the shown "H:mm" text, which this class always writes itself, so
                        // it has two numeric parts. Combining it with the date rejects, for
                        // example, today at 23:00 when it is now 10:00.
                        String[] time = mTimeTextView.getText().toString().split(":");
                        selectDate.set(year, month, day, Integer.parseInt(time[0]), Integer.parseInt(time[1]));
                        if (Calendar.getInstance().getTime().before(selectDate.getTime())) {
                            Toast.makeText(mAttach, R.string.after_time, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        mYear = year;
                        mMonth = month;
                        mDay = day;

                        // Only the date fields change, so the calendar keeps the hour and minute
                        // from when the view was created.
                        calendar.set(year, month, day);
                        mDateTextView.setText(DateFormat.format("yyy-MM-dd", calendar));
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }

        });

        mTimeTextView = (TextView) mContainer.findViewById(R.id.tv_time);

        mTimeLayout = mContainer.findViewById(R.id.layout_time);

        // Pads the minute to two digits while the hour stays unpadded, so 9 hours and 5 minutes
        // shows as "9:05".
        String min = "";
        if (calendar.get(Calendar.MINUTE) < 10) {
            min = "0" + calendar.get(Calendar.MINUTE);
        } else {
            min = calendar.get(Calendar.MINUTE) + "";
        }

        mTimeTextView.setText(calendar.get(Calendar.HOUR_OF_DAY) + ":" + min);

        mTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on the calendar's time, which stays at view creation and does
                // not follow earlier picks, and it uses a 24-hour clock.
                new TimePickerDialog(mAttach, new TimePickerDialog.OnTimeSetListener(){

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        Calendar selectTime = Calendar.getInstance();
                        // Checks the chosen time against the stored date, not today, so any time
                        // on a past day passes and only future times on today are refused.
                        selectTime.set(mYear, mMonth, mDay, hourOfDay, minute);

                        if (Calendar.getInstance().getTime().before(selectTime.getTime())) {
                            Toast.makeText(mAttach, R.string.after_time, Toast.LENGTH_SHORT).show();

                            return ;
                        }

                        String min = "";
                        if (minute < 10) {
                            min = "0" + minute;
                        } else {
                            min = minute + "";
                        }
                        // A rejected time leaves the earlier text in place, and the date listener
                        // later parses this text.
                        mTimeTextView.setText(hourOfDay + ":" + min);
                    }

                }, calendar.get(Calendar.HOUR_OF_DAY),  calendar.get(Calendar.MINUTE), true).show();
            }

        });

        mColorTextView = (TextView) mContainer.findViewById(R.id.tv_color);

        mColorLayout = mContainer.findViewById(R.id.layout_color);

        mColorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new wheel and dialog are inflated on every click, so the wheel starts from its
                // fixed selection each time rather than the current text.
                View wheelContainer = LayoutInflater.from(mAttach)
                                .inflate(R.layout.view_wheel, null);

                WheelView wheelView = (WheelView) wheelContainer.findViewById(R.id.wheel_view_wv);
                wheelView.setOffset(2);
                wheelView.setItems(Arrays.asList(COLORS));
                wheelView.setSeletion(1);

                wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {

                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // The label changes as soon as the wheel reports a selection; the dialog's
                        // finish button has no listener of its own and just closes the dialog.
                        mColorTextView.setText(item);
                    }
                });

                new AlertDialog.Builder(mAttach)
                        .setTitle(R.string.activity_lactation_record_select_duration)
                        .setView(wheelContainer)
                        .setPositiveButton(R.string.activity_lactation_record_finish, null)
                        .show();
            }

        });

        mBtnSave = (Button) mContainer.findViewById(R.id.btn_save);

        mBtnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShitInfoItem item = new ShitInfoItem();
                item.BabyInfoId = mApp.getBabyInfo().BabyInfoId;

                // CreateTime comes from the shared calendar: the last accepted date with the clock
                // time from view creation, formatted with a four-digit year.
                item.CreateTime = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", calendar);
                item.ShitDate = mDateTextView.getText().toString();
                item.ShitTime = mTimeTextView.getText().toString();
                // The colour field receives the displayed colour text, not an index into COLORS.
                item.ShitColorId = mColorTextView.getText().toString();

                item.ShitType = "1";
                item.Status = "1";

                RequestParams params = new RequestParams();
                // The item is sent as a single JSON string under the ShitInfo key; the params'
                // string form becomes the request body.
                params.put("ShitInfo", Json.ObjectToJson(item));

                mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach, R.string.submitting);

                // The request is asynchronous; the result arrives in mAsyncHttpResponseHandler
                // while the progress dialog is showing.
                HttpPostRequest.post(mAttach, "ShitInfos.ShitInfoinsert",  params.toString(), mAsyncHttpResponseHandler);
            }

        });
    }

    /**
     * Created with the fragment and shared by every save, so it works through the mDialog and
     * mAttach values current when a response arrives.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
            // Dismissed before any check, so the dialog closes on every success path, including an
            // empty body.
            mDialog.dismiss();

            if (response == null) {
                Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                return ;
            }

            try {
                JSONObject json = new JSONObject(new String(response));
                String result = json.getString("ResultType");
                // A ResultType of 1 counts as accepted and closes the screen; any other number
                // shows the submit error and keeps the form open for another attempt.
                if (Integer.valueOf(result) == 1) {
                    Toast.makeText(mAttach, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
                    mAttach.finish();
                } else {
                    Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Unparseable JSON or a missing ResultType key leads here and shows the same
                // message as a rejected submission.
                Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
            mDialog.dismiss();
            String errorString = mAttach.getString(R.string.submit_error_data);
            // A server body, when present, is shown as the message instead of the default text, so
            // the user sees the server's own error.
            if (errorResponse != null) {
                errorString = new String(errorResponse);
            }
            Toast.makeText(mAttach, errorString, Toast.LENGTH_SHORT).show();
        }
    };

}
