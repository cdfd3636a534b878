/*
 * A form for recording a percutaneous jaundice reading. The user picks a date and a time and
 * builds the value from three wheels: tens 0–2, units 0–9 and tenths 0–9. The form then posts the
 * reading to one of four server endpoints. Two global flags in Constants decide which host
 * activity onAttach casts to, and the same flags later decide which submit method the save button
 * calls. initControl wires every listener and shares the digit fields, wheel positions and stored
 * date with the dialogs and submit methods. Every request reports through one response handler,
 * which closes the host activity on success.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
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

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.activity.AddJaundiceRecordActivity;
import com.sytetec.nuzad.ui.activity.HospitalJaundiceRecordActivity;
import com.sytetec.nuzad.ui.activity.JaundiceActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.view.WheelView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 经皮
 *
 */
public class PercutaneousFragment extends Fragment
{

    //@formatter:off
	private Activity mActivity;
	/**
	 * mContext and mActivity both point at whichever host activity onAttach accepted; toasts and
	 * dialogs are built on mContext, while the title and finish() go through mActivity.
	 */
	private Context       mContext;
	private MobileApplication mApp;
	private HttpController    mHttpController;
	private RequestHandle     mRequestHandle;
	/**
	 * Set by each submit method just before its request is posted, and dismissed by the shared
	 * handler in both onSuccess and onFailure.
	 */
	private Dialog            mDialog;

	/**
	 * onAttach sets only one of these three, chosen by the Constants flags; the others stay null,
	 * and the edit-mode check and default save path read mAttach.
	 */
	private JaundiceActivity          mAttach  = null;
	private HospitalJaundiceRecordActivity mAttach2 = null;
    private AddJaundiceRecordActivity mAttach3 = null;

	private View       mContainer  = null;
	private View       mDateLayout = null;
	private TextView   mDateTextView = null; // 日期文本框
	private View       mTimeLayout = null;   //时间选择
	private TextView   mTimeTextView = null; //时间
	private View       mValueLayout = null; //测量值
	private TextView   mValueText = null; //测量值文本框
	private Button     mBtnSave    = null; //保存按钮


	/**
	 * The tens wheel offers only 0–2, so the largest reading the wheels can form is 29.9 mg/dL.
	 */
	private static final String[] DECADE_ITEMS = {"0", "1", "2"}; //十位数的选项
	private static final String[] DIGIT_ITEMS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};  // 0~9
	/**
	 * Digits of the reading as strings; decade holds "" rather than "0" when tens is zero, so the
	 * text reads "8.3" instead of "08.3". The defaults show 10.0mg/dL.
	 */
	private String decade= "1",unit="0",decimal="0"; //十几位
	/**
	 * Each wheel item equals its index, so a picked digit parses straight into its wheel position,
	 * and these positions reopen the wheels on the last choice.
	 */
	private int iDecadePos = 1, iUnitPos = 0, iDecimalPos = 0; // 滚轮位置
	/**
	 * 年份，月份，天
	 */
	private int mYear = Calendar.getInstance().get(Calendar.YEAR);
	private int mMonth = Calendar.getInstance().get(Calendar.MONTH);
	private int mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    //@formatter:on


    @Override
    public void onAttach(Activity activity)
    {
        // The YHSF flag is checked before the hospital flag, and the activity is cast to the
        // matching class, so a host of another class throws ClassCastException here.
        super.onAttach(activity);
        //兼容 3个页面
        if(Constants.bIsYHSFJaundiceAdd){
                mAttach3 = (AddJaundiceRecordActivity) activity;
                mApp = (MobileApplication) mAttach3.getApplication();
                mContext = mAttach3;
                mActivity = mAttach3;
        }else {
            if (Constants.bIsHospitalJaundiceAdd) { //住院的
                mAttach2 = (HospitalJaundiceRecordActivity) activity;
                mApp = (MobileApplication) mAttach2.getApplication();
                mContext = mAttach2;
                mActivity = mAttach2;
            } else {    //门诊和 宝宝专属的
                mAttach = (JaundiceActivity) activity;
                mApp = (MobileApplication) mAttach.getApplication();
                mContext = mAttach;
                mActivity = mAttach;
            }
        }

        // Fetched only after a branch above has set mApp, since the controller comes from the
        // application object.
        mHttpController = mApp.getController().getHttpController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_percutaneous_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // initControl runs here and not in onCreateView because it reads getView(), which returns
        // the inflated layout only after onCreateView has returned.
        mActivity.setTitle(R.string.activity_jaundice_title_1);
        // 初始化控件
        initControl();
    }

    /**
     * Resets the stored date to today; the date listener calls it before judging a new pick, so
     * the stored date never keeps a rejected day.
     */
    private void initDate()
    {
        mYear = Calendar.getInstance().get(Calendar.YEAR);
        mMonth = Calendar.getInstance().get(Calendar.MONTH);
        mDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    private void initControl()
    {
        try
        {
            // Wrapped in one try block, so a missing view or an unparsable stored date stops all
            // wiring that follows, and the exception is only printed.
            mContainer = getView();
            // Starts at the current moment and is captured by every listener; it seeds both
            // pickers and, once a date is accepted, holds that day.
            final Calendar c = Calendar.getInstance();
	        mDateTextView = (TextView) mContainer.findViewById(R.id.tv_date);
            // 重新编辑时
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Edit mode applies only to the JaundiceActivity host with an existing item; its date
            // and time strings are joined with a space and parsed as "yyyy-MM-dd HH:mm".
            if(!Constants.bIsYHSFJaundiceAdd && !Constants.bIsHospitalJaundiceAdd && mAttach.getItem()!=null) {
                c.setTime(df.parse(mAttach.getItem().RecordDate + " " + mAttach.getItem().RecordTime));
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                //根据数据初始胡值
                String mJaundice = mAttach.getItem().JaundiceValue;
                // The stored value is split by its length: "12.5" gives decade 1, unit 2 and
                // decimal 5 (index 2 is the dot), and "8.3" gives decade "0", unit 8 and decimal
                // 3. Any other length keeps the defaults.
                if (mJaundice.length() == 4) {
                    decade = mJaundice.substring(0, 1);
                    unit = mJaundice.substring(1, 2);
                    decimal = mJaundice.substring(3, 4);
                } else if (mJaundice.length() == 3) {
                    decade = "0";
                    unit = mJaundice.substring(0, 1);
                    decimal = mJaundice.substring(2, 3);
                }
                // A zero tens digit becomes "" so the display and request send "8.3", and the
                // wheel position is set to 0 directly.
                if ("0".equals(decade)) {
                    iDecadePos = 0;
                    decade = "";
                } else {
                    iDecadePos = Integer.parseInt(decade);
                }
                iUnitPos = Integer.parseInt(unit);
                iDecimalPos = Integer.parseInt(decimal);
            }
            // Shows either today or the parsed record date, depending on whether edit mode moved
            // c.
            mDateTextView.setText(DateFormat.format("yyy-MM-dd", c));
	        mDateLayout = mContainer.findViewById(R.id.layout_date);
            mDateLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker arg0, int year, int month, int day) {
                            // The stored date is reset to today first, then set to the pick when it
                            // is accepted or restored from the shown date when it is rejected.
                            initDate();
                            Calendar c1 = Calendar.getInstance();
                            // The time text is always written as hour, ":" and a two-digit minute,
                            // so hm[0] is the hour and hm[1] the minute.
                            String[] hm = mTimeTextView.getText().toString().split(":");
                            c1.set(year, month, day, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
                            // c1 takes the displayed time of day, so a day is rejected when it would
                            // put the record time in the future.
                            if (Calendar.getInstance().getTime().before(c1.getTime())) {
                                Toast.makeText(mContext, R.string.after, Toast.LENGTH_SHORT).show();
                                mYear = c.get(Calendar.YEAR);
                                mMonth = c.get(Calendar.MONTH);
                                mDay = c.get(Calendar.DAY_OF_MONTH);
                                return;
                            } else {
                                mYear = year;
                                mMonth = month;
                                mDay = day;
                                // c is moved to the accepted day so the picker reopens on it and a
                                // later rejection restores mYear, mMonth and mDay from it.
                                c.set(year, month, day);
                                mDateTextView.setText(DateFormat.format("yyy-MM-dd", c));
                            }
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    // 显示对话框
                    datePickerDialog.show();
                }
            });

	        mTimeTextView = (TextView) mContainer.findViewById(R.id.tv_time);
	        mTimeLayout = mContainer.findViewById(R.id.layout_time);
            // Pads the minute to two digits, e.g. 7 becomes "07" and the text reads "9:07"; the
            // hour is not padded.
            String mStr = c.get(Calendar.MINUTE) <10 ? ""+"0"+c.get(Calendar.MINUTE):""+c.get(Calendar.MINUTE)+"";
            mTimeTextView.setText(c.get(Calendar.HOUR_OF_DAY) + ":" +mStr);
            mTimeLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 显示时间选择对话框
                    TimePickerDialog timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            Calendar c1 = Calendar.getInstance();
                            // The candidate uses the stored date, so on today a time after now is
                            // rejected while any time on an earlier day passes. For example, at
                            // 14:00 picking 15:30 today shows a toast and keeps the old text.
                            c1.set(mYear, mMonth, mDay, hourOfDay, minute);
                            if (Calendar.getInstance().getTime().before(c1.getTime())) {
                                Toast.makeText(mContext, R.string.after_time, Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                String mStr = minute<10?""+"0"+minute:""+minute+"";
                                mTimeTextView.setText(hourOfDay + ":" + mStr);
                            }
                        }
                    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
                    // 显示对话框
                    timePickerDialog.show();
                }
            });

            /**
             * 点击测量值
             */
	        mValueText = (TextView) mContainer.findViewById(R.id.tv_color);
            mValueText.setText(decade+unit+"."+decimal+"mg/dL");
	        mValueLayout = mContainer.findViewById(R.id.layout_color);   //选择pop
	        mValueLayout.setOnClickListener(new View.OnClickListener()
	        {
		        @Override
		        public void onClick(View v)
		        {
                    // Refreshes the display from the digit fields before the wheels open.
                    mValueText.setText(decade+unit+"."+decimal+"mg/dL");
			        View view = LayoutInflater.from(mContext).inflate(R.layout.view_wheel_three, null);
			        WheelView wv = (WheelView) view.findViewById(R.id.wheel_view_wv);
			        wv.setOffset(2);    //展示的滚轮数量
			        wv.setItems(Arrays.asList(DECADE_ITEMS));
			        // Starts the wheel on the stored position so reopening shows the previous tens
			        // choice.
			        wv.setSeletion(iDecadePos);
                    wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
                    {
                        public void onSelected(int selectedIndex, String item)
                        {
                            // Picking "0" clears decade, so tens 0, unit 7 and decimal 2 show
                            // "7.2mg/dL"; any other item is kept as the digit and its position.
                            if(Integer.valueOf(item) > 0){
                                decade = item;
                                iDecadePos = Integer.parseInt(item);
                            }else{
                                decade = "";
                                iDecadePos = 0;
                            }
                            mValueText.setText(decade+unit+"."+decimal+"mg/dL");
                        }
                    });

                    WheelView wv1 = (WheelView) view.findViewById(R.id.wheel_view_wv1);
                    wv1.setOffset(2);    //展示的滚轮数量
                    wv1.setItems(Arrays.asList(DIGIT_ITEMS));
                    wv1.setSeletion(iUnitPos);
                    wv1.setOnWheelViewListener(new WheelView.OnWheelViewListener()
                    {
                        public void onSelected(int selectedIndex, String item)
                        {
                            // The units digit and its position change together, and the display is
                            // rebuilt at once.
                            unit = item;
                            iUnitPos = Integer.parseInt(item);
                            mValueText.setText(decade+unit+"."+decimal+"mg/dL");
                        }
                    });

                    WheelView wv2 = (WheelView) view.findViewById(R.id.wheel_view_wv2);
                    wv2.setOffset(2);    //展示的滚轮数量
                    wv2.setItems(Arrays.asList(DIGIT_ITEMS));
                    wv2.setSeletion(iDecimalPos);
                    wv2.setOnWheelViewListener(new WheelView.OnWheelViewListener()
                    {
                        public void onSelected(int selectedIndex, String item)
                        {
                            // The tenths digit is stored the same way; it always follows the dot
                            // in the display and request.
                            decimal = item;
                            iDecimalPos = Integer.parseInt(item);
                            mValueText.setText(decade+unit+"."+decimal+"mg/dL");
                        }
                    });
			        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			        builder.setTitle(R.string.select);
			        builder.setView(view);
			        // The button has no listener because each wheel already writes its digit to
			        // the fields as it moves, so closing the dialog in any way keeps the
			        // selection.
			        builder.setPositiveButton(R.string.activity_lactation_record_finish, null);
                    builder.show();
		        }
	        });


            // 保存按钮
	        mBtnSave = (Button) mContainer.findViewById(R.id.btn_save);
	        mBtnSave.setOnClickListener(new View.OnClickListener()
	        {
		        @Override
		        public void onClick(View v)
		        {
                    // The flags are checked in the same order as in onAttach, so the chosen method
                    // uses the activity field that was actually set.
                    if(Constants.bIsYHSFJaundiceAdd){
                        addYHSFJaundiceRecord();
                    }else if(Constants.bIsHospitalJaundiceAdd){
                        addHospitalJaundiceRecord();
                    }else {
                        // For the JaundiceActivity host, no item means a new record; otherwise the
                        // open item is updated.
                        if (mAttach.getItem() == null) {
                            addJaundiceRecord();
                        } else {
                            updateJaundiceRecord();
                        }
                    }
		        }
	        });

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 新增黄疸记录
     */
    private void addJaundiceRecord()
    {
        // Posts the parameters as their toString() text. RecordDateTime is the date text, a space
        // and the time text, e.g. date plus " 9:07", and JaundiceValue is e.g. "12.5".
        RequestParams params = new RequestParams();
        // 黄疸时间
        params.put("RecordDateTime", mDateTextView.getText().toString() + " " + mTimeTextView.getText().toString());
	    params.put("JaundiceValue", decade+unit+"."+decimal);
        params.put("MeasurementType", 0);//0,经皮测量
        params.put("BabyId", mAttach.getBabyInfoId());
        params.put("DoctorId", Constants.strMyInfoId);
        // 提示
        mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach, R.string.submitting);
        // 新增黄疸记录
        HttpPostRequest.post(mAttach, "JaundiceInfos.DoctorAddJaundiceInfo", params.toString(),
                mAsyncHttpResponseHandler);

    }

    /**
     * 修改黄疸数据
     */
    private void updateJaundiceRecord()
    {
        // Baby and record ids come from the item being edited; unlike the add call, neither
        // MeasurementType nor DoctorId is sent.
        RequestParams params = new RequestParams();
        params.put("RecordDateTime", mDateTextView.getText().toString() + " " + mTimeTextView.getText().toString());
	    params.put("JaundiceValue", decade+unit+"."+decimal);
        params.put("BabyId", mAttach.getItem().BabyInfoId);
        params.put("RecordId", mAttach.getItem().JaundiceInfoId);
        // 提示
        mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach, R.string.submitting);
        // 修改黄疸记录
        HttpPostRequest.post(mAttach, "JaundiceInfos.UpdateJaundiceInfo", params.toString(),
                mAsyncHttpResponseHandler);
    }

    /**
     * 新增住院宝宝黄疸记录
     */
    private void addHospitalJaundiceRecord()
    {
        // The baby is the application's current baby info, the timestamp key is RecordTime, and
        // UnitType is sent as the string "0".
        RequestParams params = new RequestParams();
        params.put("BabyInfoId", mApp.getBabyInfo().BabyInfoId);
        params.put("JaundiceValue", decade + unit + "." + decimal);
        params.put("RecordTime", mDateTextView.getText().toString() + " " + mTimeTextView.getText().toString());
        params.put("UnitType", "0");

        // 提示
        mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach2, R.string.submitting);
        // 新增黄疸记录
        HttpPostRequest.post(mAttach2, "HospitalJaundice.Insert", params.toString(), mAsyncHttpResponseHandler);

    }
    /**
     * 新增黄疸记录
     */
    private void addYHSFJaundiceRecord()
    {
        // Identifies the record only by Constants.strMyInfoId together with the reading and
        // timestamp.
        RequestParams params = new RequestParams();
        params.put("userId", Constants.strMyInfoId);
        params.put("JaundiceValue", decade + unit + "." + decimal);
        params.put("RecordTime", mDateTextView.getText().toString() + " " + mTimeTextView.getText().toString());

        // 提示
        mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach3, R.string.submitting);
        // 新增黄疸记录
        HttpPostRequest.post(mAttach3, "PhotoRecords.AddTcb", params.toString(), mAsyncHttpResponseHandler);

    }
    /**
     * 处理提交数据请求结果信息
     */
    private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler()
    {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responsebody)
        {
            // Dismissed first so the progress dialog closes whatever the body holds.
            mDialog.dismiss();
            if (responsebody == null)
            {
                // 解析数据失败
                Toast.makeText(mContext, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                return;
            } else
            {
                try
                {

                    // The body is decoded with the platform default charset. ResultType is read as
                    // a string and then parsed to an int.
                    JSONObject jsObject = new JSONObject(new String(responsebody));
                    int iResultType = Integer.valueOf(jsObject.getString("ResultType"));
                    // Only ResultType 1 counts as success; any other value shows the generic error
                    // and leaves the form open for another try.
                    if (iResultType == 1)
                    {
                        Toast.makeText(mContext, R.string.submit_succeed, Toast.LENGTH_SHORT).show();
                        // 关闭activity
                        mActivity.finish();
                    } else
                    {
                        Toast.makeText(mContext, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(mContext, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responsebody, Throwable error)
        {
            mDialog.dismiss();
            String errorMsg = mContext.getString(R.string.submit_error_data);
            // Shows the raw response body as the message when the server sent one, or otherwise
            // the generic submit error.
            if (responsebody != null)
            {
                errorMsg = new String(responsebody);
            }

            // 显示失败信息
            Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * These lifecycle overrides only delegate to the superclass and keep no state of their own.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
