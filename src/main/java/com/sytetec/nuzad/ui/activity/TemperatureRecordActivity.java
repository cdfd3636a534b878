/*
 * Lets the user record one body temperature reading for the baby held by the application and
 * submit it to the server. The temperature is picked from a horizontal Gallery of string
 * resources, while the date and time come from picker dialogs that refuse any moment later than
 * now. On Save, the selections are copied into a BodyTemperatureInfoItem, serialised to JSON and
 * posted, and mAsyncHttpResponseHandler dismisses the progress dialog and closes the screen when
 * the server reports success. Between onCreate and onDestroy the activity is registered with the
 * application's Controller for UI_EVENT_FINISH_ALL_ACTIVITY, so that event can finish it.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BodyTemperatureInfoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UIEventListener so the Controller can deliver UI events to handleUIEvent; all other
 * state is per screen and lives in the fields below.
 */
public class TemperatureRecordActivity extends Activity implements UIEventListener {
    private ActionBarView mActionBarView;
    private View mDateLayout = null;
    private TextView mDateTextView = null;
    private View mTimeLayout = null;
    private TextView mTimeTextView = null;
    private Button mBtnSave = null;
    private Gallery mGallery;
    private List<Integer> mResIdList = null;
    /**
     * Text of the Gallery entry now selected; it starts as entry 8 in initControl and is sent
     * unchanged as TemperatureValue on save.
     */
    private String mCurrentTemper = null;
    /**
     * Date of the last accepted date pick, defaulting to today when the activity object is built;
     * only the time picker reads these, to build the full moment it compares with now.
     */
    private int mYear = Calendar.getInstance().get(Calendar.YEAR);
    private int mMonth = Calendar.getInstance().get(Calendar.MONTH);
    private int mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    /**
     * Progress dialog shown while the save request runs; both response callbacks dismiss it.
     */
    private Dialog mDialog;
    private RequestHandle mRequestHandle;
    private MobileApplication mApp;
    private Controller mController;
    /**
     * True when the starting Intent carried JumpFromStat, in which case the action bar's
     * right-hand link is not shown.
     */
    private boolean bJumpFromStat;
    private HttpController mHttpController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_trmperature_record_layout);
        mApp = (MobileApplication) getApplication();
        mController = mApp.getController();
        mHttpController = mController.getHttpController();
        Intent intent=getIntent();
    	// Read before initActionBar, which tests this flag when deciding whether to add the
    	// right-hand link.
    	bJumpFromStat  = intent.getBooleanExtra("JumpFromStat", false);
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));
        initActionBar();
        // initResource must run before initControl, because the adapter and the initial selection
        // at index 8 both read mResIdList.
        initResource();
        initControl();

        // 注册ui事件
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    /**
     * Fills mResIdList with the 37 string resources shown in the Gallery, in display order, so a
     * position in this list is the Gallery position. Clearing first keeps the list at 37 entries
     * if this method runs again.
     */
    private void initResource() {
        if (null == mResIdList) {
            mResIdList = new ArrayList<Integer>();
        }
        mResIdList.clear();
        mResIdList.add(R.string.activity_temperature_record_36);
        mResIdList.add(R.string.activity_temperature_record_361);
        mResIdList.add(R.string.activity_temperature_record_362);
        mResIdList.add(R.string.activity_temperature_record_363);
        mResIdList.add(R.string.activity_temperature_record_364);
        mResIdList.add(R.string.activity_temperature_record_365);
        mResIdList.add(R.string.activity_temperature_record_366);
        mResIdList.add(R.string.activity_temperature_record_367);
        mResIdList.add(R.string.activity_temperature_record_368);
        mResIdList.add(R.string.activity_temperature_record_369);
        mResIdList.add(R.string.activity_temperature_record_37);
        mResIdList.add(R.string.activity_temperature_record_371);
        mResIdList.add(R.string.activity_temperature_record_372);
        mResIdList.add(R.string.activity_temperature_record_373);
        mResIdList.add(R.string.activity_temperature_record_374);
        mResIdList.add(R.string.activity_temperature_record_375);
        mResIdList.add(R.string.activity_temperature_record_376);
        mResIdList.add(R.string.activity_temperature_record_377);
        mResIdList.add(R.string.activity_temperature_record_378);
        mResIdList.add(R.string.activity_temperature_record_379);
        mResIdList.add(R.string.activity_temperature_record_38);
        mResIdList.add(R.string.activity_temperature_record_381);
        mResIdList.add(R.string.activity_temperature_record_382);
        mResIdList.add(R.string.activity_temperature_record_383);
        mResIdList.add(R.string.activity_temperature_record_384);
        mResIdList.add(R.string.activity_temperature_record_385);
        mResIdList.add(R.string.activity_temperature_record_386);
        mResIdList.add(R.string.activity_temperature_record_387);
        mResIdList.add(R.string.activity_temperature_record_388);
        mResIdList.add(R.string.activity_temperature_record_389);
        mResIdList.add(R.string.activity_temperature_record_39);
        mResIdList.add(R.string.activity_temperature_record_391);
        mResIdList.add(R.string.activity_temperature_record_392);
        mResIdList.add(R.string.activity_temperature_record_393);
        mResIdList.add(R.string.activity_temperature_record_394);
        mResIdList.add(R.string.activity_temperature_record_395);
        mResIdList.add(R.string.activity_temperature_record_396);
    }

    /**
     * Replaces the standard action bar content with an ActionBarView; if getActionBar returns
     * null, nothing is set up and mActionBarView stays null.
     */
    private void initActionBar() {
        ActionBar ab = getActionBar();
        if (null != ab) {
            ab.setTitle(R.string.activity_temperature_record_title);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setHomeButtonEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayShowCustomEnabled(true);

            mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activity_temperature_record_title);

            // The caller's backTitle extra is passed through; -1 is handed on when the Intent has
            // none.
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
			});
            // The link to PagerRecordActivity is offered only when this screen was not opened with
            // JumpFromStat.
            if (!bJumpFromStat){
            	mActionBarView.setRightText(R.string.activity_pager_record_title);
            	mActionBarView.setRightClickListener(new View.OnClickListener() {

            		@Override
            		public void onClick(View v) {
            			Intent intent = new Intent(TemperatureRecordActivity.this,
            					PagerRecordActivity.class);
            			intent.putExtra("backTitle", R.string.activity_temperature_record_title);
            			// Index 0 and JumpFromAdd are fixed extras, and this screen's title is
            			// handed over as the back label.
            			intent.putExtra("index", 0);
            			intent.putExtra("JumpFromAdd", true);
            			startActivity(intent);
            		}
            	});
            }
            ab.setCustomView(mActionBarView);
        }
    }

    /**
     * Resets the stored date to today. onDateSet calls it first, so after a rejected pick mYear,
     * mMonth and mDay hold today rather than the previous choice.
     */
    private void initDate() {
        mYear = Calendar.getInstance().get(Calendar.YEAR);
        mMonth = Calendar.getInstance().get(Calendar.MONTH);
        mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    private void initControl() {
        mGallery = (Gallery) findViewById(R.id.gallery);
        ItemAdapter adapter = new ItemAdapter();
        mGallery.setAdapter(adapter);
        // mCurrentTemper is set directly as well, so it matches the shown entry, the one built
        // from activity_temperature_record_368, even before the user scrolls.
        mGallery.setSelection(8);
        mCurrentTemper = getString(mResIdList.get(8).intValue());
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection change replaces the saved text with the entry at the new
                // position.
                mCurrentTemper = getString(mResIdList.get(position).intValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // c is shared by the dialogs and the save button. It starts as the current moment,
        // accepted date picks move its date fields while keeping its clock time, and it seeds both
        // picker dialogs.
        final Calendar c = Calendar.getInstance();
        mDateTextView = (TextView) findViewById(R.id.tv_date);
        // The same pattern is used here and in onDateSet, so the initial label and later picks
        // have the same text form.
        mDateTextView.setText(DateFormat.format("yyy-MM-dd", c));
        mDateLayout = findViewById(R.id.layout_date);
        mDateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = new DatePickerDialog(TemperatureRecordActivity.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        initDate();
                        Calendar cal = Calendar.getInstance();
                        // cal keeps the clock time from getInstance and cal2 is taken a moment
                        // later, so picking today passes the check while any later day shows the
                        // after message.
                        cal.set(year, month, day);
                        Calendar cal2 = Calendar.getInstance();
                        if (cal2.getTime().before(cal.getTime())) {
                            Toast.makeText(TemperatureRecordActivity.this, R.string.after, Toast.LENGTH_SHORT).show();
                        } else {
                            mYear = year;
                            mMonth = month;
                            mDay = day;
                            // Only an accepted pick updates the fields, c and the label.
                            c.set(year, month, day);
                            mDateTextView.setText(DateFormat.format("yyy-MM-dd", c));
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        mTimeTextView = (TextView) findViewById(R.id.tv_time);
        mTimeLayout = findViewById(R.id.layout_time);
        // Pads minutes below 10 with a zero, so 9 minutes past 14 shows as 14:09; the hour is not
        // padded, so 7:05 has no leading zero.
        String strMinut = c.get(Calendar.MINUTE) < 10 ? "0" + c.get(Calendar.MINUTE) : ""
                + c.get(Calendar.MINUTE);
        mTimeTextView.setText(c.get(Calendar.HOUR_OF_DAY) + ":" + strMinut);

        mTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = new TimePickerDialog(TemperatureRecordActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // timeTemp combines the stored date with the chosen hour and
                                // minute and keeps the seconds of this instant; with now at
                                // 10:15:30, picking 10:15 is accepted and 10:16 is refused.
                                Calendar timeTemp = Calendar.getInstance();
                                timeTemp.set(mYear, mMonth, mDay, hourOfDay, minute);
                                Calendar timeNow = Calendar.getInstance();
                                if (timeNow.getTime().before(timeTemp.getTime())) {
                                    Toast.makeText(TemperatureRecordActivity.this,
                                            R.string.after_time, Toast.LENGTH_SHORT).show();
                                } else {
                                    String strMinut = minute < 10 ? "0" + minute : "" + minute;
                                    mTimeTextView.setText(hourOfDay + ":" + strMinut);
                                }
                            }
                        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                dialog.show();
            }
        });
        mBtnSave = (Button) findViewById(R.id.btn_save);
        mBtnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Builds the record from what the screen shows: date and time are the label texts,
                // the value is mCurrentTemper and the baby id comes from the application's current
                // baby info.
                final BodyTemperatureInfoItem item = new BodyTemperatureInfoItem();
                item.BabyInfoId = mApp.getBabyInfo().BabyInfoId;
                // CreateTime is formatted from c, so it carries the last accepted date with the
                // clock time from when the screen was built.
                item.CreateTime = (String) DateFormat.format(
                        "yyyy-MM-dd HH:mm:ss", c);
                item.TemperatureDate = mDateTextView.getText().toString();
                item.TemperatureTime = mTimeTextView.getText().toString();
                item.TemperatureValue = mCurrentTemper;
                item.Status = "1";
                RequestParams params = new RequestParams();
                // The whole record goes as one JSON string under the bodytemperatureinfo key; the
                // request body passed below is params rendered with toString.
                params.put("bodytemperatureinfo", Json.ObjectToJson(item));
                // The dialog is stored so the handler can dismiss it when the request ends.
                mDialog = DialogUtil.showIndeterminateProgressDialog(
                        TemperatureRecordActivity.this, R.string.submitting);
                HttpPostRequest.post(TemperatureRecordActivity.this,
                        "BodyTemperatureInfos.bodyTemperatureinfoinsert",
                        params.toString(), mAsyncHttpResponseHandler);
            }
        });
    }

    /**
     * Shared by every save request; both callbacks first dismiss mDialog, which the save button
     * sets before posting.
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

            mDialog.dismiss();

            // 数据为空
            if (null == responseBody) {
                // An empty body counts as an error, and the screen stays open.
                Toast.makeText(
                        TemperatureRecordActivity.this,
                        getString(R.string.activity_login_error_data),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // 数据解析
            try {
                // ResultType 1 means the record was saved
                JSONObject obj = new JSONObject(new String(responseBody));

                // ResultType is read as a string and converted; any other value shows
                // submit_error_data and leaves the form open for another save.
                if (Integer.valueOf(obj.getString("ResultType")) == 1) {
                    Toast.makeText(TemperatureRecordActivity.this,
                            R.string.submit_succeed, Toast.LENGTH_SHORT).show();
                    // Success is the only path that closes the screen from the response.
                    finish();
                } else {
                    Toast.makeText(TemperatureRecordActivity.this,
                            R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // Malformed JSON is reported with the same message as a rejected save.
                e.printStackTrace();
                Toast.makeText(TemperatureRecordActivity.this,
                        R.string.submit_error_data,
                        Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                Throwable error) {

            mDialog.dismiss();

            // The server's own body text, when present, replaces the default message, so a status
            // error shows whatever the response contained.
            String s = getString(R.string.submit_error_data);
            if (null != responseBody) {
                s = new String(responseBody);
            }
            Toast.makeText(TemperatureRecordActivity.this, s, Toast.LENGTH_SHORT)
                    .show();
        }
    };

    /**
     * Adapts mResIdList for the Gallery: each position shows the text of the resource at that
     * index, and the resource id doubles as the item and the item id.
     */
    public class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mResIdList.size();
        }

        @Override
        public Object getItem(int position) {
            return mResIdList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mResIdList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            if (null == convertView) {
                // A new row is inflated only when the Gallery offers no recycled view; its
                // TextView is kept as the tag so reused rows skip findViewById.
                convertView = LayoutInflater.from(TemperatureRecordActivity.this).inflate(R.layout.gallery_item_text, parent, false);
                textView = (TextView) convertView.findViewById(R.id.tv_temperature);
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }
            // setText with an int resolves the resource id to its string.
            textView.setText(mResIdList.get(position).intValue());
            return convertView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The home button just closes the screen, the same as the ActionBarView back click.
        if (itemId == android.R.id.home) {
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

    /**
     * Removes the listener added in onCreate, so this activity is no longer among the Controller's
     * listeners for the finish-all event.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 注销事件
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
    }

    @Override
    public void handleUIEvent(Message msg) {

        // Only UI_EVENT_FINISH_ALL_ACTIVITY, the one event registered in onCreate, is handled; it
        // finishes the screen whatever state the form is in.
        switch (msg.what) {
            case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
                finish();
                break;
            default:
                break;
        }
    }
}
