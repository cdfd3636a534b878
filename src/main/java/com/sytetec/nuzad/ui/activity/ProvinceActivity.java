/*
 * Lists provinces and hands the chosen one to CityActivity. initializ shows the progress bar and
 * posts the province request. The response handler parses ResultValue into mDataSource and sets an
 * adapter over it. A click builds the CityActivity intent from that item and the incoming "type"
 * and "backTitle" extras, forwards the result and finishes. A retry event from the progress bar
 * calls initializ again.
 */
package com.sytetec.nuzad.ui.activity;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.ProvinceItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 省份列表：选中省份后打开该省的城市列表（CityActivity），"type" 与 "backTitle" 原样传下去。
 * 城市页对 type 100/200 自己保存地区；其它 type 的结果（109）经 FLAG_ACTIVITY_FORWARD_RESULT 交回调用方。
 */
public class ProvinceActivity extends ListActivity implements UIEventListener {

    private Controller mController;
    private ProgressListBar mProgress;
    /**
     * Null until a successful response. Clicks read from it by position, which is safe only
     * because the adapter is built from this same list.
     */
    private List<ProvinceItem> mDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setOverflowShowingAlways(this);
        setContentView(R.layout.activity_city_layout);
        // The controller is used here only to register and remove UI event listeners.
        mController = ((MobileApplication) getApplication()).getController();
        Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

        initActionBar();
        initializ();

        // 事件 1 关闭本页，事件 3 重新加载（ProgressListBar 的重试）
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.addUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
    }

    @Override
    protected void onDestroy() {
        // Both listeners are removed before super.onDestroy, matching the two registrations in
        // onCreate.
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY, this);
        mController.removeUIEventListener(DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY, this);
        super.onDestroy();
    }

    private void initializ() {
        mProgress = (ProgressListBar) findViewById(R.id.progressbar);
        mProgress.show();
        // Sends an empty body. The handler is an instance field, so it already exists when
        // onCreate calls this.
        HttpPostRequest.post(this, "Provinces.ProvinceListForHospital", "", mAsyncHttpResponseHandlerGetProvince);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, CityActivity.class);
        intent.putExtra("ID", mDataSource.get(position).ProvinceID);
        intent.putExtra("ProvinceName", mDataSource.get(position).Name);
        // -1 is passed on when the caller gave no type or back title.
        intent.putExtra("type", getIntent().getIntExtra("type", -1));
        intent.putExtra("backTitle", getIntent().getIntExtra("backTitle", -1));
        // FORWARD_RESULT makes CityActivity reply to whoever started this list. Finishing right
        // after removes this list from the back stack, so returning from the city list goes
        // straight back to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }

    private AsyncHttpResponseHandler mAsyncHttpResponseHandlerGetProvince = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // A null body makes new String throw, which the catch below turns into the error
                // toast.
                JSONObject jsonObj = new JSONObject(new String(responseBody));
                // A rejected result closes the progress bar as failed but, unlike an exception,
                // shows no toast.
                if (Integer.valueOf(jsonObj.getString("ResultType")) != 1) {
                    mProgress.close(false);
                    return;
                }
                // Gson builds a List<ProvinceItem> from the ResultValue text; a retry replaces the
                // previous list.
                mDataSource = (List<ProvinceItem>) Json.JsonToObject(jsonObj.getString("ResultValue"),
                        new TypeToken<List<ProvinceItem>>() {}.getType());
                mProgress.close(true);
                // Resource 0 is never used because getView inflates its own row layout and reuses
                // convertView when one is given.
                setListAdapter(new ArrayAdapter<ProvinceItem>(ProvinceActivity.this, 0, mDataSource) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(ProvinceActivity.this).inflate(
                                    R.layout.list_item_singe_selecter, parent, false);
                        }
                        ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).Name);
                        return convertView;
                    }
                });
            } catch (Exception e) {
                // Any exception, including bad JSON or a non-numeric ResultType, closes the
                // progress bar as failed and shows the error toast.
                mProgress.close(false);
                Toast.makeText(ProvinceActivity.this, R.string.error_data, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            mProgress.close(false);
            Toast.makeText(ProvinceActivity.this, R.string.error_data, Toast.LENGTH_SHORT).show();
        }
    };

    private void initActionBar() {
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            // Only the custom ActionBarView is shown, so its title and back text make up the whole
            // bar.
            mActionBar.setDisplayShowCustomEnabled(true);

            ActionBarView mActionBarView = new ActionBarView(this);
            mActionBarView.setTitle(R.string.activit_province_city_title);
            mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
            mActionBarView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mActionBar.setCustomView(mActionBarView);
        }
    }

    @Override
    public void handleUIEvent(Message msg) {
        // A retry event reruns initializ, which shows the progress bar again and reposts the
        // request.
        if (msg.what == DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY) {
            finish();
        } else if (msg.what == DispatcherEventEnum.UI_EVENT_PROGRESS_LIST_RETRY) {
            initializ();
        }
    }
}
