/*
 * Records 30 seconds of microphone audio as 8 kHz mono 16-bit PCM, wraps it in a WAV file in the
 * cache directory and uploads it for detection. A successful analysis gets a local timestamp and a
 * risk label, is saved with HealthRecord.AddFHR, and is shown only after that save succeeds. A
 * background thread stops recording by byte count and hands control back to the UI thread; the
 * CountDownTimer only drives the on-screen clock. The start button starts a recording (after the
 * permission check) or cancels one, stopRecord is the single teardown path for both outcomes, and
 * onPause cancels any recording in progress. onResume refreshes the pregnancy text and fetches the
 * last stored record.
 */
package com.sytetec.nuzad.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.HistoryFHRListItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 胎心：用手机麦克风录一段胎心音，上传到胎心音检测服务分析，结果经 HealthRecord.AddFHR 保存，
 * 并显示最近一次记录(HealthRecord.GetLastFhr)。
 */
public class FetalHeartRateFragment extends Fragment implements View.OnClickListener {

    // 胎心音检测地址：APP_SET 中的设置优先，其次系统属性，最后默认地址
    private static final String FHR_DETECT_URL_KEY = "FhrDetectUrl";
    private static final String FHR_DETECT_URL_PROPERTY = "nuzad.fhr.detect.url";
    private static final String FHR_DETECT_URL_DEFAULT = "https://api.host.example/babychk/audio";

    /**
     * Analysis text meaning a heartbeat was found. Both getRisk and showFhr treat any other
     * FhrAnalysis value, including null, as not detected.
     */
    private static final String FHR_NORMAL = "胎心音正常";

    // 录音参数：单声道 16 位 PCM，8kHz，每次检测录 30 秒
    private static final int SAMPLE_RATE = 8000;
    /**
     * Together with SAMPLE_RATE this fixes a full capture at 30 × 8000 × 2 = 480000 bytes.
     */
    private static final int MEASURE_SECONDS = 30;

    private MainActivity mAttach = null;
    private View mContainer = null;
    private MobileApplication mApp;
    private SharedPreferences spUserSet;
    private SharedPreferences spAppSet;
    /**
     * Normal band for the average rate, read once in onAttach from APP_SET with defaults 120 and
     * 160. Later changes to APP_SET are not seen until the fragment attaches again.
     */
    private int iFhrRiskMin;
    private int iFhrRiskMax;

    private TextView mPregnantText;     // 孕周/距预产期
    private TextView mCountDownText;    // 录音倒计时
    private Button mStartBtn;           // 开始/取消检测
    private TextView mFhrValueText;     // 最近一次：胎心均值
    private TextView mFhrRangeText;     // 最近一次：波动范围
    private TextView mFhrRiskText;      // 最近一次：风险
    private TextView mFhrTimeText;      // 最近一次：记录时间
    private Dialog mDialog;

    private AudioRecord mAudioRecord;
    private Thread mRecordThread;
    /**
     * Written on the UI thread and polled by the record thread, hence volatile. Clearing it is how
     * stopRecord ends the read loop.
     */
    private volatile boolean mIsRecording = false;
    /**
     * Filled only by the record thread. The UI thread reads it only after stopRecord has joined
     * that thread.
     */
    private ByteArrayOutputStream mPcmData;
    private CountDownTimer mCountDownTimer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; the cast fails otherwise, and onCreateMenu is called on
        // it.
        mAttach = (MainActivity) activity;
        mApp = (MobileApplication) mAttach.getApplication();
        spUserSet = mAttach.getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
        spAppSet = mAttach.getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE);
        iFhrRiskMin = spAppSet.getInt(Constants.FhrRiskMin, 120);
        iFhrRiskMax = spAppSet.getInt(Constants.FhrRiskMax, 160);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fetal_heart_rate, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!Util.isNetworkAvailable(mAttach)) {
            Toast.makeText(mAttach, R.string.home_text_no_network,
                    Toast.LENGTH_SHORT).show();
        }

        initControl();
    }

    @Override
    public void onResume() {
        super.onResume();

        initActionBar();

        // 怀孕状态及天数
        mPregnantText.setText(spUserSet.getString(Constants.PregnantStatusString, "") + " "
                + spUserSet.getString(Constants.BabyBornLeftDaysString, ""));

        // Refetched on every resume. showFhr drops the result if the view is gone by the time it
        // arrives.
        getLastFhr();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 离开页面(切换标签等)时放弃本次录音
        if (mIsRecording) {
            // false discards the captured audio and only resets the button and the clock.
            stopRecord(false);
        }
    }

    private void initActionBar() {
        mAttach.onCreateMenu(R.string.fetus_heart_rate);
    }

    private void initControl() {
        mContainer = getView();

        mPregnantText = (TextView) mContainer.findViewById(R.id.willBirthTimeText);
        mCountDownText = (TextView) mContainer.findViewById(R.id.tv_fhr_countdown);
        // Shows the full duration, so 30 seconds becomes "00:30".
        mCountDownText.setText(String.format("%02d:%02d", MEASURE_SECONDS / 60, MEASURE_SECONDS % 60));
        mStartBtn = (Button) mContainer.findViewById(R.id.btn_fhr_start);
        mStartBtn.setText(R.string.fhr_start);
        mStartBtn.setOnClickListener(this);

        mFhrValueText = (TextView) mContainer.findViewById(R.id.fhr_record_value);
        mFhrRangeText = (TextView) mContainer.findViewById(R.id.fhr_record_range);
        mFhrRiskText = (TextView) mContainer.findViewById(R.id.fhr_record_risk);
        mFhrTimeText = (TextView) mContainer.findViewById(R.id.fhr_record_time);

        // Runs in onActivityCreated, so it finishes before the first onResume reads the pregnancy
        // strings from the same spUserSet.
        QuickeningFragment.calcPregnantDate(mAttach, mApp, spUserSet);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fhr_start:
                if (mIsRecording) {
                    // 录音中再次点击：取消本次检测
                    stopRecord(false);
                } else {
                    if (ContextCompat.checkSelfPermission(mAttach, Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(mAttach, R.string.fhr_no_permission, Toast.LENGTH_LONG).show();
                        // 结果由 MainActivity.onRequestPermissionsResult(123) 处理
                        ActivityCompat.requestPermissions(mAttach,
                                new String[]{Manifest.permission.RECORD_AUDIO}, 123);
                        // No recording starts on this click; it ends after the permission request.
                        return;
                    }
                    startRecord();
                }
                break;
            default:
                break;
        }
    }

    private void startRecord() {
        HttpPostRequest.confirmTokenValid(mAttach);

        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // SAMPLE_RATE / 5 * 2 = 3200 bytes, which is 1600 samples or 0.2 s of 16-bit mono. The
        // larger of this and the platform minimum sizes both the AudioRecord and the read buffer.
        final int bufferSize = Math.max(minBufferSize, SAMPLE_RATE / 5 * 2); // 至少 0.2 秒
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A recorder that failed to initialise is released at once, and no recording state is set,
        // so the button stays on start.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.release();
            mAudioRecord = null;
            Toast.makeText(mAttach, R.string.fhr_record_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        mPcmData = new ByteArrayOutputStream();
        mAudioRecord.startRecording();
        // Set after startRecording and before the thread starts, because the thread's loop exits
        // immediately while this flag is false.
        mIsRecording = true;

        // 录音线程：读取麦克风数据，录满检测时长后回到主线程上传分析
        final int totalBytes = MEASURE_SECONDS * SAMPLE_RATE * 2;
        mRecordThread = new Thread() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                while (mIsRecording && mPcmData.size() < totalBytes) {
                    // Each read asks for no more than the bytes still missing, so the stream never
                    // exceeds totalBytes. A zero or negative return is skipped and the loop reads
                    // again.
                    int len = mAudioRecord.read(buffer, 0, Math.min(buffer.length, totalBytes - mPcmData.size()));
                    if (len > 0) {
                        mPcmData.write(buffer, 0, len);
                    }
                }
                // Only a full capture is handed on. After a cancel the data is short, and the
                // thread simply ends.
                if (mPcmData.size() >= totalBytes) {
                    // stopRecord touches views and joins this thread, so it is posted to the UI
                    // thread. That join returns once this run method has finished.
                    mAttach.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 期间被取消则不再上传
                            if (mIsRecording) {
                                stopRecord(true);
                            }
                        }
                    });
                }
            }
        };
        mRecordThread.start();

        // 检测期间屏幕常亮
        mContainer.setKeepScreenOn(true);
        mStartBtn.setText(R.string.fhr_cancel);

        // 倒计时只用于显示，录音结束由录音线程按数据长度决定
        mCountDownTimer = new CountDownTimer(MEASURE_SECONDS * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up so the clock starts at 00:30 rather than 00:29. For example, 29001 ms
                // left gives (29001 + 999) / 1000 = 30.
                long sec = (millisUntilFinished + 999) / 1000;
                mCountDownText.setText(String.format("%02d:%02d", sec / 60, sec % 60));
            }

            @Override
            public void onFinish() {
                mCountDownText.setText("00:00");
            }
        };
        mCountDownTimer.start();
    }

    private void stopRecord(boolean isDetect) {
        // Cleared first so the record thread's loop exits and the join below can return.
        mIsRecording = false;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        try {
            if (mRecordThread != null) {
                // After the join, the thread no longer reads mAudioRecord or writes mPcmData, so
                // releasing the recorder and using the data are both race-free.
                mRecordThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mRecordThread = null;
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }

        mContainer.setKeepScreenOn(false);
        mStartBtn.setText(R.string.fhr_start);
        // Cancel path: the captured data is abandoned and the clock is reset to the full duration.
        if (!isDetect) {
            mCountDownText.setText(String.format("%02d:%02d", MEASURE_SECONDS / 60, MEASURE_SECONDS % 60));
            return;
        }

        // The same cache file name is reused, so each detection overwrites the previous recording.
        File wavFile = new File(mAttach.getCacheDir(), "fhr.wav");
        try {
            writeWavFile(wavFile, mPcmData.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
            return;
        }
        detectFhr(wavFile);
    }

    // 写出 WAV 文件：44 字节文件头 + PCM 数据
    private void writeWavFile(File file, byte[] pcm) throws IOException {
        // Bytes per second: 8000 samples × 2 bytes = 16000.
        int byteRate = SAMPLE_RATE * 2;
        byte[] header = new byte[44];
        putString(header, 0, "RIFF");
        // The RIFF size counts everything after this field, which is the remaining 36 header bytes
        // plus the data. A full 30-second capture gives 480036.
        putInt(header, 4, 36 + pcm.length);
        putString(header, 8, "WAVE");
        putString(header, 12, "fmt ");
        putInt(header, 16, 16);                 // fmt 块长度
        putShort(header, 20, 1);                // PCM
        putShort(header, 22, 1);                // 单声道
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, 2);                // 每帧字节数
        putShort(header, 34, 16);               // 位深
        putString(header, 36, "data");
        // Data chunk size is the raw PCM length, 480000 for a full capture.
        putInt(header, 40, pcm.length);

        // Closed in finally, so a failed write still releases the file. The IOException propagates
        // to stopRecord, which shows an error toast.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(header);
            out.write(pcm);
        } finally {
            out.close();
        }
    }

    /**
     * Copies the low 8 bits of each character, which is exact for the ASCII chunk tags written
     * here.
     */
    private static void putString(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Little-endian, as the WAV header requires. For example, 16000 (0x3E80) is written as the
     * bytes 80 3E 00 00.
     */
    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /**
     * Writes the low two bytes of v in little-endian order.
     */
    private static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /**
     * The property lookup runs on every call, even when APP_SET holds a URL, because it is the
     * getString default argument.
     */
    private String getDetectUrl() {
        return spAppSet.getString(FHR_DETECT_URL_KEY,
                System.getProperty(FHR_DETECT_URL_PROPERTY, FHR_DETECT_URL_DEFAULT));
    }

    // 上传胎心音，服务返回 Min/Max/Avg/FhrAnalysis
    private void detectFhr(File wavFile) {
        // Unlike the other requests here, the RequestParams object itself is posted rather than
        // its toString form, since it carries the file.
        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);
        try {
            params.put("file", wavFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // Replaced on each upload and dismissed in both callbacks.
        mDialog = DialogUtil.showIndeterminateProgressDialog(mAttach, R.string.submitting);
        HttpPostRequest.post(mAttach, getDetectUrl(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mDialog.dismiss();
                if (responseBody == null) {
                    Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jo = new JSONObject(new String(responseBody));
                    if (Integer.valueOf(jo.getString("ResultType")) != 1) {
                        Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    HistoryFHRListItem.Records record = (HistoryFHRListItem.Records) Json.JsonToObject(
                            jo.getString("ResultValue"), new TypeToken<HistoryFHRListItem.Records>() {
                            }.getType());
                    if (record == null) {
                        Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The timestamp is the phone's local time when the response arrives, in the
                    // format that showFhr trims to minutes.
                    record.RecordTime = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", Calendar.getInstance());
                    // The risk is computed on the phone from the returned Avg before saving, so
                    // the stored label uses the current FhrRiskMin and FhrRiskMax.
                    record.Risk = getRisk(record);
                    // Nothing is displayed yet; addFhrRecord shows the record only after the save
                    // succeeds.
                    addFhrRecord(record);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mDialog.dismiss();
                String returnMessage = mAttach.getString(R.string.submit_error_data);
                if (responseBody != null) {
                    // A non-null failure body is shown to the user as raw text in place of the
                    // generic message.
                    returnMessage = new String(responseBody);
                }
                Toast.makeText(mAttach, returnMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 风险：均值在 [FhrRiskMin, FhrRiskMax] 内为正常；未检测到胎心音时为空
    private String getRisk(HistoryFHRListItem.Records record) {
        // Not detected gives an empty label. Otherwise, with the default band 120–160, Avg 118
        // gives 偏低 and 165 gives 偏高. 120 and 160 still count as 正常, because both ends are
        // inclusive.
        if (!FHR_NORMAL.equals(record.FhrAnalysis)) {
            return "";
        }
        if (record.Avg < iFhrRiskMin) {
            return "偏低";
        } else if (record.Avg > iFhrRiskMax) {
            return "偏高";
        }
        return "正常";
    }

    private void addFhrRecord(final HistoryFHRListItem.Records record) {
        RequestParams params = new RequestParams();
        params.put("UserId", Constants.strMyInfoId);
        params.put("RecordTime", record.RecordTime);
        params.put("Min", record.Min);
        params.put("Max", record.Max);
        params.put("Avg", record.Avg);
        params.put("Risk", record.Risk);
        params.put("FhrAnalysis", record.FhrAnalysis);

        // The record is displayed only when the save returns ResultType 1. A rejected save shows
        // an error and leaves the previous display in place.
        HttpPostRequest.post(mAttach, "HealthRecord.AddFHR", params.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody == null) {
                    Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject jo = new JSONObject(new String(responseBody));
                    if (Integer.valueOf(jo.getString("ResultType")) == 1) {
                        showFhr(record);
                    } else {
                        Toast.makeText(mAttach, R.string.submit_error_data, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String returnMessage = mAttach.getString(R.string.submit_error_data);
                if (responseBody != null) {
                    returnMessage = new String(responseBody);
                }
                Toast.makeText(mAttach, returnMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 最近一次胎心记录
    private void getLastFhr() {
        RequestParams params = new RequestParams();
        params.put("userid", Constants.strMyInfoId);

        HttpPostRequest.post(mAttach, "HealthRecord.GetLastFhr", params.toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Every failure in this request is silent, so the current display simply stays.
                if (responseBody == null) {
                    return;
                }
                try {
                    JSONObject jo = new JSONObject(new String(responseBody));
                    if (Integer.valueOf(jo.getString("ResultType")) != 1) {
                        return;
                    }
                    HistoryFHRListItem.Records record = (HistoryFHRListItem.Records) Json.JsonToObject(
                            jo.getString("ResultValue"), new TypeToken<HistoryFHRListItem.Records>() {
                            }.getType());
                    if (record != null) {
                        showFhr(record);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private void showFhr(HistoryFHRListItem.Records record) {
        // 视图已销毁(切换标签后)时不再显示
        if (getView() == null) {
            return;
        }
        // RecordTime 形如 "yyyy-MM-dd HH:mm:ss"，显示到分钟
        String time = record.RecordTime == null ? "" : record.RecordTime.replace('T', ' ');
        mFhrTimeText.setText(time.length() > 16 ? time.substring(0, 16) : time);

        if (!FHR_NORMAL.equals(record.FhrAnalysis)) {
            mFhrValueText.setText(R.string.fhr_not_detected);
            mFhrValueText.setTextColor(getResources().getColor(R.color.color_seriousness));
            // INVISIBLE keeps the range row's space in the layout, while GONE collapses the risk
            // label.
            mFhrRangeText.setVisibility(View.INVISIBLE);
            mFhrRiskText.setVisibility(View.GONE);
            return;
        }

        mFhrValueText.setText(record.Avg + "");
        mFhrRangeText.setVisibility(View.VISIBLE);
        mFhrRangeText.setText(record.Min + " - " + record.Max);
        mFhrRiskText.setVisibility(View.VISIBLE);
        // 风险带由 APP_SET 的 FhrRiskMin/FhrRiskMax 决定
        String risk = getRisk(record);
        // Only 正常 gets the safe colour; 偏低 and 偏高 both use the seriousness colour.
        int color = getResources().getColor("正常".equals(risk) ? R.color.color_safe : R.color.color_seriousness);
        mFhrValueText.setTextColor(color);
        mFhrRiskText.setTextColor(color);
        mFhrRiskText.setText(risk);
    }
}
