/*
 * Runs a one-to-one chat screen for either a mother or a doctor, showing text, image and voice
 * messages in a pull-to-refresh list. Mothers switch between a service tab and a doctor tab, each
 * with its own message map, page index and first-load flag; doctors use a single map. Older
 * history is fetched page by page from the server, while live messages and send confirmations
 * arrive as controller UI events that are registered in onResume and removed in onPause. Outgoing
 * content goes through the app's IM engine; each confirmed send is then saved to the server, and
 * after that its image or voice file is uploaded. onCreate must build the views and adapter before
 * getUserRelationDoctor runs, because the doctor path loads a page at once and its handler draws
 * into the adapter.
 */
package com.sytetec.nuzad.ui.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.Controller;
import com.sytetec.nuzad.DownloadItem;
import com.sytetec.nuzad.IM.common.IMMessage;
import com.sytetec.nuzad.IM.common.IVoiceRecordListener;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.UIDfineAction;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.BindDoctorGroup;
import com.sytetec.nuzad.http.item.IMMsgInfoItem;
import com.sytetec.nuzad.http.item.PageValue;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.DialogUtil;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ActionBarView;
import com.sytetec.nuzad.view.CustomRelativeLayout;
import com.sytetec.nuzad.zxing.CaptureActivity;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UIEventListener so the controller can hand message and download events to
 * handleUIEvent while this screen is resumed.
 */
public class IMMessageActivity extends Activity implements UIEventListener {
	
	
	/**
	 * Pulling down from the top of this list requests the next older page of history through the
	 * shared response handler.
	 */
	private PullToRefreshListView messagelist;
	
	/**
	 * Set from Constants.strMyClientNum in getUserRelationDoctor and null before that. It is sent
	 * as UserId in page requests, and it decides whether a loaded message was sent by this user.
	 */
	private String mMyClientNumber;
	/**
	 * The chat partner's client number and the key in msgList of the conversation on screen. It
	 * starts from the "toNumber" extra, and for mothers it is replaced by the service or doctor
	 * client number whenever a tab is shown.
	 */
	private String phoneNumber = "";

	// 接收消息、历史记录及文件发送进度的广播
	private BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent.getAction().equals(UIDfineAction.ACTION)) {
				if (adapter != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			} else if (intent.getAction().equals(UIDfineAction.ACTION_HISTORY)) {
				if (adapter != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			} else if (intent.getAction().equals(UIDfineAction.ACTION_SEND_FILE_PROGRESS)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A missing extra reads as 0, which counts as still in progress. For
						// example, 45 shows the bar with im_send_img + "45" + im_percent and hides
						// the text box.
						int progress = intent.getIntExtra(UIDfineAction.RESULT_KEY, 0);
						if (progress < 100) {
							mProgressLayout.setVisibility(View.VISIBLE);
							mProgress.setProgress(progress);
							mProText.setText(getString(R.string.im_send_img) + progress + getString(R.string.im_percent));
							im_send_text.setVisibility(View.GONE);
						} else {
							// A value of 100 or more ends the send: the cleared text box comes
							// back and the bar is reset to 0 for the next file.
							im_send_text.setVisibility(View.VISIBLE);
							im_send_text.setText("");
							mProgressLayout.setVisibility(View.GONE);
							mProgress.setProgress(0);
							mProText.setText(getString(R.string.im_send_img) + "0" + getString(R.string.im_percent));
						}
					}
				});
			} else if (intent.getAction().equals(UIDfineAction.ACTION_MSG)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Every listed reason code falls through to default, so any ACTION_MSG
						// broadcast, whatever its reason, restores the text box and hides the
						// progress layout.
						switch (intent.getIntExtra(UIDfineAction.REASON_KEY, 0)) {
						case 300013:
						case 300227:
						case 300228:
						case 300229:
						case 300231:
						case 300232:
						case 300244:
						case 300245:
						case 300246:
						default:
							im_send_text.setVisibility(View.VISIBLE);
							im_send_text.setText("");
							mProgressLayout.setVisibility(View.GONE);
							mProgress.setProgress(0);
							mProText.setText("\u9359\u6226\ufffd\ufffd:0%");
							break;
						}
					}
				});
			}
		}
	};
	
	/**
	 * Points at the active conversation map. For mothers it is msgListService or msgListDoctor,
	 * chosen by showButton; for doctors it is a fresh map made in getUserRelationDoctor. Keys are
	 * partner client numbers and values are lists in display order. It stays null for a mother
	 * until showButton runs in onResume.
	 */
	public HashMap<String, ArrayList<IMMessage>> msgList;
	/**
	 * Kept separately from msgListDoctor so that switching tabs keeps each tab's loaded history
	 * without refetching.
	 */
	public HashMap<String, ArrayList<IMMessage>> msgListService = new HashMap<String, ArrayList<IMMessage>>();
	public HashMap<String, ArrayList<IMMessage>> msgListDoctor = new HashMap<String, ArrayList<IMMessage>>();

	private ActionBarView mActionBarView;
	
	// 此为发送文件的进度
	private View mProgressLayout = null;
	private ProgressBar mProgress;
	private TextView mProText;

	
	private MessageAdapter adapter;
	private Handler mHandler;
	
	private EditText im_send_text;
	private TextView im_send_btn;
	private TextView im_tv_record;
	private RelativeLayout im_key;
	private RelativeLayout im_audio;
	private RelativeLayout im_more;
	private LinearLayout im_ll_file;
	private LinearLayout im_ll_photo;
	private LinearLayout im_ll_record;
	private LinearLayout im_no_doctor_layout;
	
	private ImageView im_iv_record;
	/**
	 * True while the finger stays on the record button. It decides whether a finished recording is
	 * sent and whether handleMessage draws record or cancel frames.
	 */
	private Boolean send_record = true;
	
	private LinearLayout ll_bottom;
	private TextView tv_service;
	private TextView tv_pay_ask_text;
	private TextView tv_pay_ask_note;
	private TextView tv_pay_rest_day;
	private TextView tv_baby_hospital;
	private RadioGroup radioGroup;
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	private RadioButton radioButton3;
	
	private LinearLayout im_ll_more;
	/**
	 * Non-null only while a recording is running, so ACTION_UP, ACTION_CANCEL and onDestroy use it
	 * as the recording-in-progress flag.
	 */
	private Timer timer = null;
	/**
	 * Tick counter of the record animation. startRecordTimer resets it, and the timer thread
	 * increments it.
	 */
	private int num = 0;
	
	// 录制音频的参数设置
	public static int audioSource = MediaRecorder.AudioSource.MIC;
	public static int sampleRateInHz = 16000;
	public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;// 立体声
	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;// PCM_16
	public static int bufferSizeInBytes = 0;

	/**
	 * Static flag that is true between onResume and onPause, so other code can tell whether this
	 * chat is in the foreground.
	 */
	public static boolean sHasMessage;

	/**
	 * Time of the last accepted ACTION_UP. A new press within 2000 ms of it is swallowed.
	 */
	private long uptime = 0;
	
	ActionBar actionBar = null;
	private PayReq payReq;

	/**
	 * When non-null, the action bar's back action first opens the doctor-info or baby-info screen
	 * and then finishes.
	 */
	private String strHasNewMsg;
	
	private MobileApplication mApp;
	private Controller mController;
	private int iPayType = 0;//支付套餐：1按天，2按周，3按月

	private String mServicePhone;
	private Button btn_doctor1;
	private Button btn_doctor2;
	private Button btn_bind_and_pay;
	private IWXAPI msgApi;
	
	/**
	 * Read with Float.parseFloat and divided by 100 for the pay button label, so "990" shows as
	 * 9.9. The matching value must be set before its radio button is checked.
	 */
	private String strDayCost;
	private String strWeekCost;
	private String strMonthCost;
	
	private String strDayAppID;
	private String strWeekAppID;
	private String strMonthAppID;
	
	private String babyid;

	private String mPhone;
	private String mDoctorPhone;

	private CustomRelativeLayout mBaseLayout;
	/**
	 * On the doctor side this is the partner's phone, used as the folder in attachment URLs for
	 * messages the partner sent.
	 */
	private String mToPhone;
	
	// 接诊医生类型：0服务号，1医生
	private int iDoctorType = 0;
	/**
	 * True while the next page loaded counts as the first for the current conversation. The
	 * response handler then scrolls to the bottom and clears it; later pages scroll to the top
	 * instead.
	 */
	private boolean isInit = true;
	/**
	 * Saved page indexes of the two tabs. The tab-switch code copies the live mPageIndex into the
	 * tab being left and restores the one being shown.
	 */
	private int mServicePageIndex = 1;
	private int mDoctorPageIndex = 1;
	/**
	 * Per-tab flags that stay true until that tab's first page has loaded. They are copied into
	 * isInit when a tab is shown.
	 */
	private boolean isServiceInit = true;
	private boolean isDoctorInit = true;
	private boolean bAlreadyPay = false;
	
	/**
	 * Taken from the "iDoctorType" extra. A value of 0 or 1 preselects the service or doctor tab
	 * in getUserRelationDoctor, and -1 leaves the service tab.
	 */
	private int iLastMsgDoctorType = -1;
	/**
	 * Adapter position of the voice row now playing, or -1. Tapping the same position again stops
	 * playback.
	 */
	private int iClickPos = -1;
	private int mToUserType = 0;
	private String strOrderNo = "";
	private String strCost="";
	private String strAppID = "";
	private String strValidity = "";
	
	/**
	 * Checked in applyPermission, which asks only for the entries not yet granted.
	 */
	private String[] mPermissions = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};

	/**
	 * Runs in this order: permissions, controller, intent extras, payment setup, action bar, views
	 * and adapter, receiver, history broadcast, then partner lookup. The partner lookup goes last
	 * because the doctor path loads a page right away, and that page's handler needs the list and
	 * adapter built in initviews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.activity_immessage);
		// 动态申请权限
		applyPermission();
		
		mApp = (MobileApplication) getApplication();
		mController = mApp.getController();

		Util.setToolbar(this, getResources().getColor(R.color.blue_bg));

		phoneNumber = getIntent().getStringExtra("toNumber"); // 收发消息的目标帐号
		mToUserType = getIntent().getIntExtra("toUserType",0);
		iLastMsgDoctorType = getIntent().getIntExtra("iDoctorType", -1);
		msgPayInit();

		initActionBar();

		initviews();
		mToPhone = getIntent().getStringExtra("toPhone");
		strHasNewMsg = getIntent().getStringExtra("HasNewMsg");
		IntentFilter filter = new IntentFilter(UIDfineAction.ACTION);// 只有持有相同的action的接受者才能接收此广播
		filter.addAction(UIDfineAction.ACTION_SEND_FILE_PROGRESS);
		filter.addAction(UIDfineAction.ACTION_MSG);
		filter.addAction(UIDfineAction.ACTION_HISTORY);
		// Registered before the history broadcast goes out, so this receiver is among those able
		// to get it.
		registerReceiver(br, filter);
		sendBroadcast(new Intent(UIDfineAction.ACTION_HISTORY));//请求历史消息
		getUserRelationDoctor();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs on every stop, so the server is told the messages are read each time the screen
		// leaves view, not only when it is closed.
		clearNewsCnt();
	}
	
	/**
	 * Runs only on API 23 or later, where runtime permissions exist. It collects the ungranted
	 * entries, logs each, and requests them together with request code 123, which
	 * onRequestPermissionsResult matches.
	 */
	public void applyPermission(){
		if (Build.VERSION.SDK_INT >= 23) {
			// 创建一个mPermissionList，逐个判断哪些权限未授予，未授予的权限存储到mPerrrmissionList中
			List<String> mPermissionList = new ArrayList<>();
			for (String permission:mPermissions){
				if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(permission);
				}
			}
			//申请未授予的权限
			if (!mPermissionList.isEmpty()) {
				for (int i = 0; i < mPermissionList.size(); i++) {
					if (mPermissionList.get(i).equals(mPermissions[0])){
						Log.e("permission","动态申请相机权限");
					}else if (mPermissionList.get(i).equals(mPermissions[1])){
						Log.e("permission","动态申请麦克风权限");
					}else if (mPermissionList.get(i).equals(mPermissions[2])){
						Log.e("permission","动态申请存储卡读写权限");
					}
				}
				ActivityCompat.requestPermissions(this,mPermissionList.toArray(new String[mPermissionList.size()]), 123);
			}else {
				Log.e("permission", "相机、麦克风和存储卡读写权限，都已授权");
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 123){
			String strDenied = "";
			int iDelayPermissionCount = 0;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != 0) {
					// 被拒绝
					if (permissions[i].equals(mPermissions[0])){
						Log.e("permission","相机授权被拒绝");
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
							Log.e("permission","未勾选不再提醒");
							Toast.makeText(this, "拒绝该权限则无法完成黄疸拍照", Toast.LENGTH_LONG).show();
							iDelayPermissionCount++;
							strDenied = "1.相机授权被拒绝；";
						}
					}else if (permissions[i].equals(mPermissions[1])){
						Log.e("permission","麦克风授权被拒绝");
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
							Log.e("permission","未勾选不再提醒");
							Toast.makeText(this, "拒绝该权限则无法录制脑发育视频", Toast.LENGTH_LONG).show();
							iDelayPermissionCount++;
							strDenied = strDenied + "2.麦克风授权被拒绝；";
						}
					}else if (permissions[i].equals(mPermissions[2])){
						Log.e("permission","存储卡读写授权被拒绝");
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
							Log.e("permission","未勾选不再提醒");
							Toast.makeText(this, "拒绝该权限则无法完成黄疸拍照", Toast.LENGTH_LONG).show();
							iDelayPermissionCount++;
							strDenied = strDenied + "3.麦克风授权被拒绝；";
						}
					}
				}
			}
			// Asking again from inside the result callback repeats until the user grants, or ticks
			// "don't ask again" for each denied permission.
			if (iDelayPermissionCount > 0){
				//有权限被用户拒绝，且未勾选不再提醒
				Util.addLogToServer(this,4,"Permission被拒绝","有权限被用户拒绝",strDenied);
				applyPermission();
			}else {
				Log.e("permission","同意授权");
				Util.createNewFolder(Constants.LOCAL_PARAM_IMAGE_DIR);
				Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);
			}
		}
	}

	/**
	 * Requests one page of 10 messages at mPageIndex between this user and phoneNumber, and the
	 * shared handler processes the result. For doctors, isInit is forced true, so every page a
	 * doctor loads scrolls the list to the bottom.
	 */
	private void initializ() {
		if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
			isInit = true;
		}
		RequestParams param = new RequestParams();
		param.put("PageSize",10);
		param.put("PageIndex",mPageIndex+"");
		param.put("UserId", mMyClientNumber);
		param.put("ChatUserId", phoneNumber);
		
		HttpPostRequest.post(IMMessageActivity.this, "IMChatInfos.IMChatInfoPageing", param.toString(), mAsyncHttpResponseHandler);
	}

	/**
	 * Creates and registers the payment SDK API object and builds an empty PayReq. It also sets
	 * the shared Constants.strMsgPayType value that other screens read.
	 */
	private void msgPayInit() {
		msgApi = WXAPIFactory.createWXAPI(IMMessageActivity.this, null);

		// 将该app注册到微信
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		payReq = new PayReq();
		Constants.strMsgPayType = "ZXZF";
	}

	/**
	 * Shared by initializ and the pull-to-refresh listener. Both callbacks end the refresh
	 * animation first, so the pull header never stays spinning after success, failure or an empty
	 * body.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler(){
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (messagelist != null){
				messagelist.onRefreshComplete();
			}
			if (responseBody == null){
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(new String(responseBody));
				int resultType = Integer.valueOf(jsonObject.getString("ResultType"));
				// A result other than 1 only redraws the current list and clears the first-load
				// flags, so the next load is not treated as a first one.
				if (resultType != 1){
					adapter.notifyDataSetChanged(msgList.get(phoneNumber));
					if (isInit){
						isInit = false;
						if (isServiceInit && iDoctorType == 0){
							isServiceInit = false;
						}
						if (isDoctorInit && iDoctorType == 1){
							isDoctorInit = false;
						}
					}
				}else {
					Type type = new TypeToken<PageValue>(){}.getType();
					PageValue pageValue = (PageValue) Json.JsonToObject(jsonObject.getString("PageValue"), type);
					// Saves the total page count so onRefresh can stop asking once mPageIndex
					// passes it. Zero pages still redraws so an empty conversation is shown.
					mTotalPageCount = pageValue.TotalPageCount;
					if (pageValue.TotalPageCount == 0){
						adapter.notifyDataSetChanged(msgList.get(phoneNumber));
					}
					// A page is used only while the index is within range. For example, with 3
					// pages and index 1, page 1 is converted and the index becomes 2; once the
					// index reaches 4, later pulls return at once.
					if (mPageIndex <= pageValue.TotalPageCount){
						mPageIndex++;
						Type type2 = new TypeToken<List<IMMsgInfoItem>>(){}.getType();
						List<IMMsgInfoItem> itemList= (List<IMMsgInfoItem>) Json.JsonToObject(jsonObject.getString("ResultValue"),type2);
						if (itemList != null && itemList.size()>0){
							ArrayList<IMMessage> lst = new ArrayList<IMMessage>();
							for (int i = 0; i < itemList.size(); i++) {
								IMMsgInfoItem item = itemList.get(i);
								IMMessage message = new IMMessage();
								message.setCurrentTime(item.SendTime);
								message.setMsg(item.MsgString);
								message.setMsgId(item.IMChatInfoId);
								// An empty content type counts as 1 (text); otherwise it is
								// parsed, with 2 for image and 3 for voice as used by getView.
								message.setExtra_mime(Util.isEmpty(item.MsgContentType)?1:Integer.valueOf(item.MsgContentType));
								// Type 1 draws the right-hand bubble for this user's own messages,
								// and -1 draws the left-hand bubble for the partner's.
								if (mMyClientNumber.equals(item.UserId)){
									message.setType(1);
								}else {
									message.setType(-1);
								}
								// Picks the phone used as the folder in attachment URLs. It is the
								// user's own phone for their own messages. Otherwise it is
								// mToPhone on the doctor side, or the doctor or service phone on
								// the mother side depending on the tab.
								String phone = "";
								if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
									if (item.UserId.equals(mMyClientNumber)){
										phone = mApp.getDoctorInfo().MobilePhone;
									}else {
										phone = mToPhone;
									}
								}else if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER){
									if (item.UserId.equals(mMyClientNumber)){
										phone = mApp.getUserInfo().MobilePhone;
									}else {
										if (iDoctorType == 1){
											phone = mDoctorPhone;
										}else {
											phone = mServicePhone;
										}
									}
								}
								String strAudioName = "";
								// Stored attachment paths have the form "myDocument/name", which
								// updateText produces. substring(11) drops that 11-character
								// prefix, so "myDocument/123.amr" gives the name "123.amr" and a
								// voice URL under the sender's phone folder. getView then sees the
								// http prefix and downloads the file.
								if ("3".equals(item.MsgContentType)){
									if (item.MsgString != null && item.MsgString.indexOf("myDocument/") != -1){
										strAudioName = item.MsgString.substring(11);
										item.MsgString = "http://www.app.example/IM/voice/"+phone+"/"+strAudioName;
									}
									message.setMsg(item.MsgString);
								}else if ("2".equals(item.MsgContentType)){
									if (item.MsgString != null && item.MsgString.indexOf("myDocument/") != -1){
										strAudioName = item.MsgString.substring(11);
										item.MsgString = "http://www.app.example/IM/Images/"+phone+"/"+strAudioName;
									}
									message.setMsg(item.MsgString);
								}
								// The file name stays empty for text and for attachments without
								// the prefix; getView assigns a timestamp name to such images when
								// it downloads them.
								message.setFileName(strAudioName);
								message.setFromuid(item.UserId);
								message.setTouid(item.ChatUserNumber);
								lst.add(message);
							}
							// Second pass files each message under the partner's number: the
							// receiver for this user's own messages, the sender otherwise. Each
							// one is inserted at the front, so a page returned newest-first is
							// shown oldest-first, and an older page pulled later lands above what
							// is on screen.
							for (int i = 0; i < lst.size(); i++) {
								IMMessage message = lst.get(i);
								String key;
								if (mMyClientNumber.equals(message.getFromuid())){
									key = message.getTouid();
								}else {
									key = message.getFromuid();
								}
								ArrayList<IMMessage> tempList = msgList.get(key);
								if (tempList == null){
									tempList = new ArrayList<IMMessage>();
									msgList.put(key,tempList);
								}
								// The duplicate check relies on IMMessage.equals, so a message
								// already present from a live event is not added twice only if
								// equals matches it.
								if (!tempList.contains(message)){
									tempList.add(0,message);
								}
							}
							adapter.notifyDataSetChanged(msgList.get(phoneNumber));
							// This local num hides the timer counter field. The first page selects
							// the list's bottom coordinate to reach the end, and later pages
							// select row 0 so the older messages just prepended are in view.
							int num = 0;
							if (isInit){
								num = messagelist.getRefreshableView().getBottom();
							}
							messagelist.getRefreshableView().setSelection(num);
							
							isInit = false;
							if (isServiceInit && iDoctorType == 0){
								isServiceInit = false;
							}
							if (isDoctorInit && iDoctorType == 1){
								isDoctorInit = false;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			if (messagelist != null){
				messagelist.onRefreshComplete();
			}
		}
	};
	private int mPageIndex =1;
	private int mTotalPageCount = 1;

	/**
	 * For a mother, reads the bound service and doctor from the local database to get their
	 * phones, and applies the preselected tab; loading waits for showButton in onResume. For a
	 * doctor, it creates the map and loads the first page at once. If the role info is missing,
	 * mMyClientNumber stays null.
	 */
	private void getUserRelationDoctor() {
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER &&mApp.getUserInfo() != null ){
			mPhone = mApp.getUserInfo().MobilePhone;
			mMyClientNumber = Constants.strMyClientNum;
			RelationDoctorGroup serviceItem = mController.getDBController().getMotherRelativeServiceInfo();
			RelationDoctorGroup doctorItem = mController.getDBController().getMotherRelativeDoctorInfo();
			if (serviceItem != null){
				mServicePhone = serviceItem.DoctorMobile;
			}
			if (doctorItem != null){
				mDoctorPhone = doctorItem.DoctorMobile;
			}
			if (iLastMsgDoctorType == 0 || iLastMsgDoctorType == 1){
				iDoctorType = iLastMsgDoctorType;
				if (iLastMsgDoctorType == 0){
					phoneNumber = Constants.strServiceClientNum;
				}else {
					phoneNumber = Constants.strDoctorClientNum;
				}
			}
		}else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR &&mApp.getDoctorInfo() != null){
			mPhone = mApp.getDoctorInfo().MobilePhone;
			mMyClientNumber = Constants.strMyClientNum;
			msgList = new HashMap<String, ArrayList<IMMessage>>();
			initializ();
		}
	}

	/**
	 * Switches the screen to the doctor conversation. It is called from showButton and after a
	 * successful payment return in onResume, and it redraws the cached list before loading the
	 * first page if this tab has not loaded yet.
	 */
	private void showRelationDoctorIMList() {
		messagelist.setVisibility(View.VISIBLE);
		ll_bottom.setVisibility(View.VISIBLE);
		im_no_doctor_layout.setVisibility(View.GONE);
		tv_service.setVisibility(View.GONE);

		isInit = isDoctorInit;
		phoneNumber = Constants.strDoctorClientNum;
		// When the service tab was shown, its page index is saved before the doctor tab's index
		// is loaded. Swapping these two lines would lose the service tab's position. isInit takes
		// the doctor tab's flag, so that tab's first page is fetched only on its first visit.
		if (msgList == msgListService) {
			mServicePageIndex = mPageIndex;
			mPageIndex = mDoctorPageIndex;
		}
		msgList = msgListDoctor;
		adapter.notifyDataSetChanged(msgList.get(phoneNumber));
		messagelist.getRefreshableView().setSelection(messagelist.getRefreshableView().getBottom());
		if (isInit) {
			initializ();
		}
	}

	/**
	 * Mothers only. Styles the two tab buttons, then either shows the chat for the chosen tab or a
	 * notice when that tab has no bound partner. Whenever msgList is still null, it is set anyway,
	 * so later event handlers always have a map to write into.
	 */
	private void showButton(int iDocType) {
		if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER){
			return;
		}
		if (iDocType == 0){
			btn_doctor1.setTextColor(getResources().getColor(R.color.blue_bg));
			btn_doctor2.setTextColor(getResources().getColor(R.color.btn_white));
			btn_doctor1.setBackgroundResource(R.drawable.white_left_soild);
			btn_doctor2.setBackgroundResource(R.drawable.white_right_hollow);
			if (Util.isEmpty(Constants.strServiceClientNum)){
				messagelist.setVisibility(View.GONE);
				ll_bottom.setVisibility(View.GONE);
				im_no_doctor_layout.setVisibility(View.GONE);
				tv_service.setVisibility(View.VISIBLE);
				tv_service.setText(R.string.no_binded_doctor0);
				tv_pay_rest_day.setVisibility(View.GONE);
				if (msgList == null) {
					msgList = msgListService;
				}
			}else {
				messagelist.setVisibility(View.VISIBLE);
				ll_bottom.setVisibility(View.VISIBLE);
				im_no_doctor_layout.setVisibility(View.GONE);
				tv_service.setVisibility(View.GONE);
				tv_pay_rest_day.setVisibility(View.GONE);
				// isInit takes this tab's first-load flag, so the page request runs only on the
				// first visit and later visits just redraw and scroll to the bottom.
				isInit = isServiceInit;
				phoneNumber = Constants.strServiceClientNum;
				// This mirrors showRelationDoctorIMList. When the doctor tab was shown, its index
				// is saved into the doctor slot before the service index is restored, and msgList
				// is pointed at the service map.
				if (msgList == msgListDoctor) {
					mDoctorPageIndex = mPageIndex;
					mPageIndex = mServicePageIndex;
				}
				msgList = msgListService;
				if (isInit) {
					initializ();
				}else {
					adapter.notifyDataSetChanged(msgList.get(phoneNumber));
					messagelist.getRefreshableView().setSelection(messagelist.getRefreshableView().getBottom());
				}
			}
		}else if (iDocType == 1){
			btn_doctor1.setTextColor(getResources().getColor(R.color.btn_white));
			btn_doctor2.setTextColor(getResources().getColor(R.color.blue_bg));
			btn_doctor1.setBackgroundResource(R.drawable.white_left_hollow);
			btn_doctor2.setBackgroundResource(R.drawable.white_right_soild);
			// With no doctor bound, the bind-and-pay layout is shown with the pay note and options
			// greyed out.
			if (Util.isEmpty(Constants.strDoctorClientNum)){
				messagelist.setVisibility(View.GONE);
				ll_bottom.setVisibility(View.GONE);
				im_no_doctor_layout.setVisibility(View.VISIBLE);
				tv_pay_ask_note.setVisibility(View.GONE);
				radioGroup.setVisibility(View.GONE);
				tv_service.setVisibility(View.GONE);
				tv_pay_rest_day.setVisibility(View.VISIBLE);
				tv_pay_ask_note.setTextColor(getResources().getColor(R.color.btn_grey));
				radioButton1.setTextColor(getResources().getColor(R.color.btn_grey));
				radioButton2.setTextColor(getResources().getColor(R.color.btn_grey));
				radioButton3.setTextColor(getResources().getColor(R.color.btn_grey));
				if (msgList == null) {
					msgList = msgListDoctor;
				}
			}else {
				// The views are hidden first, and showRelationDoctorIMList then makes the list and
				// input bar visible again.
				messagelist.setVisibility(View.GONE);
				ll_bottom.setVisibility(View.GONE);
				im_no_doctor_layout.setVisibility(View.GONE);
				tv_service.setVisibility(View.GONE);
				tv_pay_rest_day.setVisibility(View.GONE);
				tv_pay_ask_note.setTextColor(getResources().getColor(R.color.black));
				radioButton1.setTextColor(getResources().getColor(R.color.black));
				radioButton2.setTextColor(getResources().getColor(R.color.black));
				radioButton3.setTextColor(getResources().getColor(R.color.black));
				showRelationDoctorIMList();
			}
		}
	}

	/**
	 * Binds every view and listener; it must run before anything that draws into the adapter. A
	 * doctor opened with a BabyInfoId also fetches the baby's hospital, shown as "province  city
	 * hospital" and hidden on any error or non-1 result.
	 */
	private void initviews() {
		babyid = getIntent().getStringExtra("BabyInfoId");
		if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
			if (babyid != null){
				tv_baby_hospital = (TextView) findViewById(R.id.im_baby_hospital);
				tv_baby_hospital.setVisibility(View.VISIBLE);
				RequestParams params = new RequestParams();
				params.put("babyid", babyid);
				HttpPostRequest.post(this, "BabyInfos.GetHospital", params.toString(), new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						
						if (responseBody == null) {
							return;
						}
						try {
							JSONObject jsonObject = new JSONObject(new String(responseBody));
							int resultType = Integer.valueOf(jsonObject.getString("ResultType"));
							if (resultType != 1) {
								tv_baby_hospital.setVisibility(View.GONE);
							} else {
								// 显示宝宝所在医院
								JSONObject obj = new JSONObject(jsonObject.getString("ResultValue"));
								String provinceName = obj.getString("provinceName");
								String cityName = obj.getString("cityName");
								String hospitalName = obj.getString("hospitalName");
								tv_baby_hospital.setText(provinceName+"  "+cityName+"  "+hospitalName);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							tv_baby_hospital.setVisibility(View.GONE);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						tv_baby_hospital.setVisibility(View.GONE);
					}
				});
			}
		}
		
		btn_doctor1 = (Button) findViewById(R.id.btn_doctor1);
		btn_doctor2 = (Button) findViewById(R.id.btn_doctor2);
		btn_doctor1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A click on the tab already selected is ignored, so it does not re-run the tab
				// switch or reload.
				if (iDoctorType != 0){
					iDoctorType = 0;
					showButton(iDoctorType);
				}
			}
		});

		btn_doctor2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (iDoctorType != 1){
					iDoctorType = 1;
					showButton(iDoctorType);
				}
			}
		});
		
		findViewById(R.id.layout_top_retrun).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.layout_top_retrun0).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Result code 123 is set only when opened from a tab, so the caller can tell how
				// the screen was left.
				if (getIntent().getBooleanExtra("FromTab", false)){
					Intent intent = new Intent();
					IMMessageActivity.this.setResult(123,intent);
				}
				finish();
			}
		});
		btn_bind_and_pay = (Button) findViewById(R.id.im_btn_bind_and_pay);
		btn_bind_and_pay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mApp.getRoleType() != Constants.USER_TYPE_MOTHER){
					return;
				}
				// 未绑定医生时扫码绑定
				if (Util.isEmpty(Constants.strDoctorClientNum)){
					Intent intent = new Intent(IMMessageActivity.this, CaptureActivity.class);
					intent.putExtra("backTitle", R.string.fragment_home_online_ask);
					intent.putExtra("HasBackTitle", "1");
					startActivity(intent);
				}
			}
		});
		
		radioGroup = (RadioGroup) findViewById(R.id.im_pay_money);
		radioButton1 = (RadioButton) findViewById(R.id.im_pay_day_money);
		radioButton2 = (RadioButton) findViewById(R.id.im_pay_week_money);
		radioButton3 = (RadioButton) findViewById(R.id.im_pay_month_money);
		// Each option sets the pay type, app id and cost together so a later payment uses matching
		// values. For example, a week cost of "3000" labels the button with 30.0.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	if (checkedId==radioButton1.getId()){
            		iPayType = 1;
            		strAppID = strDayAppID;
            		strCost = strDayCost;
            		btn_bind_and_pay.setText(String.format(getString(R.string.ExpressColorCardBtn2), String.valueOf(Float.parseFloat(strDayCost)/100)));
            	}else if (checkedId==radioButton2.getId()){
            		iPayType = 2;
            		strAppID = strWeekAppID;
            		strCost = strWeekCost;
            		btn_bind_and_pay.setText(String.format(getString(R.string.ExpressColorCardBtn2), String.valueOf(Float.parseFloat(strWeekCost)/100)));
            	}else if (checkedId==radioButton3.getId()){
            		iPayType = 3;
            		strAppID = strMonthAppID;
            		strCost = strMonthCost;
            		btn_bind_and_pay.setText(String.format(getString(R.string.ExpressColorCardBtn2), String.valueOf(Float.parseFloat(strMonthCost)/100)));
            	}
            }
        });
		
		// 此为发送文件的进度
		mProgressLayout = findViewById(R.id.layout_progress);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mProText = (TextView) findViewById(R.id.tv_progress);

		// 消息列表，下拉加载更早的消息
		messagelist = (PullToRefreshListView) findViewById(R.id.im_list);
		// Pulls are allowed only from the top. Transcript mode is off, so new rows do not
		// auto-scroll; the explicit setSelection calls do the scrolling instead.
		messagelist.setMode(Mode.PULL_FROM_START);
		messagelist.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		messagelist.getRefreshableView().setDivider(null);
		messagelist.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
					isInit = true;
				}
				// Stops once every page has been fetched, ending the animation without a request.
				if (mPageIndex > mTotalPageCount){
					refreshView.onRefreshComplete();
					return;
				}
				RequestParams param = new RequestParams();
				param.put("PageSize",10);
				param.put("PageIndex",mPageIndex+"");
				param.put("UserId", mMyClientNumber);
				param.put("ChatUserId", phoneNumber);
				
				HttpPostRequest.post(IMMessageActivity.this, "IMChatInfos.IMChatInfoPageing", param.toString(), mAsyncHttpResponseHandler);
			}
		});
		adapter = new MessageAdapter();
		messagelist.setAdapter(adapter);
		
		im_tv_record = (TextView) findViewById(R.id.im_tv_record);
		
		im_tv_record.setText(R.string.im_down_to_speak);
		
		im_send_text = (EditText) findViewById(R.id.im_send_text);
		im_send_btn = (TextView) findViewById(R.id.im_send_btn);
		im_key = (RelativeLayout) findViewById(R.id.im_key);
		im_audio = (RelativeLayout) findViewById(R.id.im_audio);
		im_more = (RelativeLayout) findViewById(R.id.im_more);
		im_ll_file = (LinearLayout) findViewById(R.id.im_ll_file);
		im_ll_photo = (LinearLayout) findViewById(R.id.im_ll_photo);
		im_ll_more = (LinearLayout) findViewById(R.id.im_ll_more);
		im_ll_record = (LinearLayout) findViewById(R.id.im_ll_record);
		im_no_doctor_layout = (LinearLayout) findViewById(R.id.im_no_doctor_layout);
		
		im_iv_record = (ImageView) findViewById(R.id.im_iv_record);
		
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		tv_service = (TextView) findViewById(R.id.service_text);
		tv_pay_ask_text = (TextView) findViewById(R.id.im_pay_ask_text);
		tv_pay_ask_note = (TextView) findViewById(R.id.im_pay_ask_note);
		tv_pay_rest_day = (TextView) findViewById(R.id.im_pay_rest_day);
		
		// 文本显示
		im_send_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only text counts as empty: the "more" button shows and the send
				// button hides, so blank messages cannot be sent from here.
				if ("".equals(im_send_text.getText().toString().trim())) {
					im_send_btn.setVisibility(View.GONE);
					im_more.setVisibility(View.VISIBLE);
					im_audio.setVisibility(View.VISIBLE);
					im_key.setVisibility(View.GONE);
				} else {
					im_send_btn.setVisibility(View.VISIBLE);
					im_more.setVisibility(View.GONE);
					im_audio.setVisibility(View.VISIBLE);
					im_key.setVisibility(View.GONE);
				}
			}
		});
		// 点击文本输入框
		im_send_text.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ("".equals(im_send_text.getText().toString().trim())) {
					im_send_btn.setVisibility(View.GONE);
					im_audio.setVisibility(View.VISIBLE);
					im_key.setVisibility(View.GONE);
				} else {
					im_send_btn.setVisibility(View.VISIBLE);
					im_audio.setVisibility(View.VISIBLE);
					im_key.setVisibility(View.GONE);
				}
				im_ll_record.setVisibility(View.GONE);
				im_ll_more.setVisibility(View.GONE);
				// Returns false so the EditText still gets the touch for focus and cursor
				// placement.
				return false;
			}
		});
		
		// 发送文字信息
		im_send_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is captured before the box is cleared and sent off the main thread as
				// type 1. The message comes back through UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, which
				// adds it to the list.
				final String msgToSend = im_send_text.getText().toString();
				new Thread(new Runnable() {
					public void run() {
						mApp.getIMEngine().sendMessage(phoneNumber, msgToSend, null, 1);
					}
				}).start();
				im_send_text.setText("");
			}
		});
		
		// 按下键盘
		im_key.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				im_key.setVisibility(View.GONE);
				im_audio.setVisibility(View.VISIBLE);
				im_ll_record.setVisibility(View.GONE);
				im_ll_more.setVisibility(View.GONE);
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Waits 200 ms so the keyboard and layout change settle before scrolling to the
				// last row.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						messagelist.getRefreshableView().setSelection(messagelist.getRefreshableView().getBottom());
					}
				}, 200);
			}
		});
		
		// 按下录音
		im_audio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				im_audio.setVisibility(View.GONE);
				im_key.setVisibility(View.VISIBLE);
				im_ll_record.setVisibility(View.VISIBLE);
				im_ll_more.setVisibility(View.GONE);
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						messagelist.getRefreshableView().setSelection(messagelist.getRefreshableView().getBottom());
					}
				}, 200);
			}
		});
		
		// 按下更多
		im_more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (im_ll_more.getVisibility() == View.VISIBLE) {
					im_ll_more.setVisibility(View.GONE);
				} else {
					im_ll_more.setVisibility(View.VISIBLE);
				}
				im_ll_record.setVisibility(View.GONE);
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						messagelist.getRefreshableView().setSelection(messagelist.getRefreshableView().getBottom());
					}
				}, 200);
			}
		});
		
		// 若是发送文件
		im_ll_file.setOnClickListener(new OnClickListener() {
			@Override
			// 用于发送图片
			public void onClick(View v) {
				openFile();
			}
		});
		
		// 如果是拍摄照片
		im_ll_photo.setOnClickListener(new OnClickListener() {
			@Override
			// 用于拍摄图像
			public void onClick(View v) {
				// Needs mounted external storage. The timestamped target path is stored in mApp
				// because the camera result carries no data, and case 301 reads it back. API 24
				// and later must pass a FileProvider content URI with write permission; older
				// versions use a file URI.
				if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String fileName = Constants.LOCAL_PARAM_IMAGE_DIR + System.currentTimeMillis() + ".jpg";
					mApp.setUri(fileName);
					if (Build.VERSION.SDK_INT >= 24) {
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								FileProvider.getUriForFile(getApplicationContext(), "com.sytetec.nuzad.provider", new File(fileName)));
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}else {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
					}
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(intent, 301);
				} else {
					Toast.makeText(getApplicationContext(), R.string.im_be_sure_insert_sdcard, Toast.LENGTH_LONG).show();
				}
			}
		});
		// 按下语音录制按钮
		im_iv_record.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The microphone probe runs on every touch event, including each move, and a
				// failed probe shows the permission dialog without starting anything.
				if(!isHasPermission()){
					DialogUtil.showDialogAudioPermission(IMMessageActivity.this, null);
					return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:// 按下按钮，开始录制语音
					// A press within 2 s of the last finished recording is consumed and ignored.
					if (System.currentTimeMillis() - uptime < 2000) {
						return true;
					}
					im_tv_record.setText(R.string.im_up_to_send);
					startRecordTimer();
					String name = mApp.getIMEngine().createAudioFileName(phoneNumber);
					send_record = true;
					// The tag keeps the file name so the finish callback sends the same file that
					// was recorded, even if another recording starts later.
					im_iv_record.setTag(name);
					// 开始录制语音
					mApp.getIMEngine().startVoiceRecord(IMMessageActivity.this, name, new IVoiceRecordListener() {
						@Override
						public void onFinishedRecordingVoice() {
							if (send_record) {
								mApp.getIMEngine().sendMessage(phoneNumber, null, im_iv_record.getTag().toString(), 3);
							}
						}
						@Override
						public void onFinishedPlayingVoice() {
							
						}
					});
					break;
					
				case MotionEvent.ACTION_MOVE:// 手指移出按钮上方则取消发送
					// A negative y means the finger has moved above the button's top edge, which
					// marks the recording for cancelling.
					if (event.getY() < 0) {
						send_record = false;
						im_tv_record.setText(R.string.im_cancel_send);
					} else {
						send_record = true;
						im_tv_record.setText(R.string.im_up_to_send);
					}
					break;
					
				case MotionEvent.ACTION_UP:// 抬起手指，结束录制
					// With no recording running there is nothing to stop. uptime is updated only
					// here, so it marks the end of the last completed recording.
					if (timer == null || System.currentTimeMillis() - uptime < 2000) {
						return true;
					}else{
						uptime = System.currentTimeMillis();
					}
					
					im_tv_record.setText(R.string.im_down_to_speak);
					im_iv_record.setBackgroundResource(R.drawable.im_record1);
					stopTimer();
					mApp.getIMEngine().stopVoiceRecord();
					break;
					
				case MotionEvent.ACTION_CANCEL:// 触摸被取消，停止录制且不发送
					if (timer != null) {
						send_record = false;
						im_tv_record.setText(R.string.im_down_to_speak);
						im_iv_record.setBackgroundResource(R.drawable.im_record1);
						stopTimer();
						mApp.getIMEngine().stopVoiceRecord();
					}
					break;
					
				default:
					break;
				}
				return true;
			}
		});
		
		// Created on the main thread, so timer ticks posted from the Timer thread run
		// handleMessage on the UI thread.
		mHandler = new Handler(new Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				IMMessageActivity.this.handleMessage(msg);
				return true;
			}
		});
		mBaseLayout = (CustomRelativeLayout) findViewById(R.id.base);
		// Runs when the root layout resizes, for example when the keyboard opens, and keeps the
		// last message in view after a 200 ms delay.
		mBaseLayout.setListener(new CustomRelativeLayout.SizeChanged() {
			@Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
				if (adapter != null) {
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							messagelist.getRefreshableView().setSelection(messagelist.getRefreshableView().getBottom());
						}
					}, 200);
			    }
            }
        });
	}

	/**
	 * Replaces the stock bar with a custom view. A doctor sees the "name" extra as the title, and
	 * mothers hide the bar in onResume.
	 */
	private void initActionBar() {
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.activity_about_online_ask_title);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			mActionBarView = new ActionBarView(this);
			mActionBarView.setTitle(R.string.activity_about_online_ask_title);
			if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR && !Util.isEmpty(getIntent().getStringExtra("name"))){
				mActionBarView.setTitle(getIntent().getStringExtra("name"));
			}
			mActionBarView.setBackTitle(getIntent().getIntExtra("backTitle", -1));
			mActionBarView.setLeftClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (strHasNewMsg != null){
						if (getIntent().getStringExtra("IsDoctorList") != null){
							Intent intent =new Intent(IMMessageActivity.this,DoctorInfoActivity.class);
							intent.putExtra("Item", (BindDoctorGroup)getIntent().getSerializableExtra("Item"));
							intent.putExtra("backTitle",R.string.activity_doctor_list_title);
							startActivity(intent);
						}else{
							Intent intent =new Intent(IMMessageActivity.this,BabyInfoActivity.class);
							intent.putExtra("backTitle",R.string.activity_baby_list_title);
							intent.putExtra("doctorId", getIntent().getStringExtra("doctorId"));
							intent.putExtra("doctorName", getIntent().getStringExtra("doctorName"));
							intent.putExtra("UserInfoId", getIntent().getStringExtra("UserInfoId"));
							intent.putExtra("BabyInfoId", getIntent().getStringExtra("BabyInfoId"));
							startActivity(intent);
						}
						
						overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
					}
					finish();
				}
			});
			// The extra must be a color resource id; the check skips the default -1.
			int iColor = getIntent().getIntExtra("barColor", -1);
			if ( iColor > 0){
				mActionBarView.setBackgroundColor(getResources().getColor(getIntent().getIntExtra("barColor", -1)));
			}
			actionBar.setCustomView(mActionBarView);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * msg.what 1 to 3 picks an animation frame, and send_record chooses between record and cancel
	 * artwork.
	 */
	protected void handleMessage(Message msg) {
		if (send_record) {
			switch (msg.what) {
			case 1:
				im_iv_record.setBackgroundResource(R.drawable.im_record1);
				break;
			case 2:
				im_iv_record.setBackgroundResource(R.drawable.im_record2);
				break;
			case 3:
				im_iv_record.setBackgroundResource(R.drawable.im_record3);
				break;

			default:
				break;
			}
		} else {
			switch (msg.what) {
			case 1:
				im_iv_record.setBackgroundResource(R.drawable.im_cancel1);
				break;
			case 2:
				im_iv_record.setBackgroundResource(R.drawable.im_cancel2);
				break;
			case 3:
				im_iv_record.setBackgroundResource(R.drawable.im_cancel3);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Cancels any earlier timer, then ticks at once and every 600 ms. num % 3 + 1 cycles the
	 * frames 2, 3, 1, 2 and so on, starting at num 1.
	 */
	private void startRecordTimer() {
		stopTimer();

		if (timer == null) {
			timer = new Timer();
		}
		num = 0;
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				num++;
				mHandler.obtainMessage(num % 3 + 1).sendToTarget();
			}
		}, 0, 600);
	}

	/**
	 * Setting the timer to null is what marks the recording as stopped for the touch handler and
	 * onDestroy.
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void openFile() {
		// 从相册选择图片
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 100);
	}

	/**
	 * Request 100 is the gallery and 301 is the camera. Images are compressed in place with
	 * compressImageFromFile2 and then sent as type 2 on a background thread.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//100:相册选择，301：拍摄照片
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 100:
					Uri file = data.getData();
					final String filePath = getFilePathFromUri(file);
					String newFilePath = filePath;
					//如果选择本地（其他目录）图片
					if (!filePath.startsWith(Constants.LOCAL_PARAM_CAMERA_DIR)) {
						String tempFilename = Constants.LOCAL_PARAM_CAMERA_DIR+ "/" + System.currentTimeMillis() + ".jpg";
						// 生成文件路径
						newFilePath = Util.copyFile(filePath, tempFilename);
						Util.saveImage(compressImageFromFile2(newFilePath), newFilePath,true);
					}
					File f;
					if (newFilePath == null) {
						f = new File(filePath);
						newFilePath = filePath;
					} else {
						f = new File(newFilePath);
					}

					if (f.exists()) {
						// 发送图片
						final String filePath2 = newFilePath;
						new Thread(new Runnable() {
							@Override
							public void run() {
								mApp.getIMEngine().sendMessage(phoneNumber, null, filePath2, 2);
							}
						}).start();
					} else {
						Toast.makeText(this, R.string.im_file_path_error, Toast.LENGTH_SHORT).show();
					}
					break;
				case 301:
					Uri uri = mApp.getUri();
					File filePhoto = null;
					if (uri != null){
						String picPath = getFilePathFromUri(uri);
						filePhoto = new File(picPath);
					}
					if (filePhoto == null || !filePhoto.exists()) {
						Toast.makeText(IMMessageActivity.this, R.string.im_file_not_exist, Toast.LENGTH_SHORT).show();
						return;
					}
					final String fpath = filePhoto.getPath();
					
					Util.saveImage(compressImageFromFile2(fpath),fpath,true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							mApp.getIMEngine().sendMessage(phoneNumber, null, fpath, 2);
						}
					}).start();
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public String getFilePathFromUri(Uri uri) {
		String filePath = "";
		if (uri != null) {
			if (uri.getScheme().toString().compareTo("content") == 0) {
				//content://开头的uri
				ContentResolver cr = getContentResolver();
				Cursor cursor = cr.query(uri, null, null, null, null);// 根据Uri从数据库中找
	
				if (cursor != null && cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (column_index > -1) {
						filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));// 获取图片路径
						// A path that does not exist and has no known storage prefix gets "/mnt"
						// prepended before it is returned.
						if (!new File(filePath).exists() && !filePath.startsWith("/data") && !filePath.startsWith("/storage") && !filePath.startsWith("/mnt")) {
							filePath = "/mnt" + filePath;
						}
					}
					cursor.close();
				} else if (cursor != null) {
					cursor.close();
				}
			} else if (uri.getScheme().compareTo("file") == 0) {
				// file://开头的uri
				uri.toString();
				filePath = uri.toString().replace("file://", "");
				if (!filePath.startsWith("/storage")) {
					int n = filePath.indexOf("/sdcard");
					if (n != -1) {
						filePath = filePath.substring(n);

					}
					if (!filePath.startsWith("/mnt")) {
						filePath = "/mnt" + filePath;
					}
				}
			}
		}
		return filePath;
	}
	
	/**
	 * Decodes a downscaled bitmap for list rows after first reading only the bounds. The sample
	 * size is the longer side divided by 512 for landscape or 640 for portrait, rounded down, so a
	 * 2048x1536 image uses 4. Square images are not scaled.
	 */
	private Bitmap compressImageFromFile(String imgPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;// 只读边,不读内容
		Bitmap bitmap = BitmapFactory.decodeFile(imgPath, newOpts);

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 640;
		float ww = 512;
		int be = 1;
		if (w > h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;

		bitmap = BitmapFactory.decodeFile(imgPath, newOpts);
		return bitmap;
	}
	
	/**
	 * Same two-pass decode with a 960 limit, rounded up, so a 4000x3000 image gives ceil(4.17) =
	 * 5. The decoder uses powers of two, so it effectively samples by 4. Square images take the
	 * height branch.
	 */
	private Bitmap compressImageFromFile2(String imgPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		//先只读取图片尺寸
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(imgPath, newOpts);
		
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		//高和宽的上限为960
		float hh = 960;//
		float ww = 960;//
		//缩放比例。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;//be=1表示不缩放
		if (w > h) {
			if (w > ww) {//如果宽度大的话根据宽度固定大小缩放
				double be1 = w/ww;
				be = (int) Math.ceil(be1);
			} 
		}else{
			if (h > hh) {//如果高度高的话根据高度固定大小缩放
				double be1 = h/hh;
				be = (int) Math.ceil(be1);
			} 
		}
		Log.e("TAG", "SrcWH = "+w+" x "+h+" ; Scale Size : "+be);
		
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;//设置缩放比例
		//按缩放比例重新读入图片
		newOpts.inDither = false;
		// A null config lets the decoder pick the bitmap format.
		newOpts.inPreferredConfig = null;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		bitmap = BitmapFactory.decodeFile(imgPath, newOpts);
		
		return bitmap;
	}
	
	/**
	 * Mothers get the custom header in place of the action bar. A one-shot payment-return flag
	 * shows the result dialog and opens the doctor list on code 0. showButton then redraws the
	 * current tab, and the four UI events are registered here and removed in onPause, so only the
	 * visible screen receives them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		actionBar = getActionBar();
		if (actionBar != null && mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
			actionBar.hide();
			findViewById(R.id.layout_ask_doctor).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_ask_server).setVisibility(View.GONE);
			if (getIntent().getIntExtra("backTitle", -1) > 0){
				TextView tvBack = (TextView) findViewById(R.id.im_back_title);
				tvBack.setText(getIntent().getIntExtra("backTitle", -1));
			}
		}else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR){
			findViewById(R.id.layout_ask_doctor).setVisibility(View.GONE);
			findViewById(R.id.layout_ask_server).setVisibility(View.GONE);
		}
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && Constants.bMsgPayReturnFirst){
			Constants.bMsgPayReturnFirst = false;
			String strText;
			if (Constants.iMsgPayReturnCode == 0){
				strText = getString(R.string.MsgPayReturnSuccess);
				showRelationDoctorIMList();
			}else {
				strText = getString(R.string.MsgPayReturnFailed);
			}
			DialogUtil.showDialogMsgPayReturn(this, strText);
		}

		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER){
			showButton(iDoctorType);
		}
		
		sHasMessage = true;
		
		mApp.getController().addUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mApp.getController().addUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mApp.getController().addUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_DOWNLOAD_FINISH, this);
		mApp.getController().addUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_DOWNLOAD_ERROR, this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mApp.getIMEngine().stopPlayerVoice();
		sHasMessage = false;
		Util.closeInputKeyboard(this);
		
		mApp.getController().removeUIEventListener(DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE, this);
		mApp.getController().removeUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE, this);
		mApp.getController().removeUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_DOWNLOAD_FINISH, this);
		mApp.getController().removeUIEventListener(DispatcherEventEnum.UI_EVENT_SEND_NEW_DOWNLOAD_ERROR, this);
	}
	
	// 注销广播
	@Override
	protected void onDestroy() {
		// If a recording is still running, it is marked not to send before it is stopped, so
		// leaving the screen discards it.
		unregisterReceiver(br);
		if (timer != null) {
			send_record = false;
			stopTimer();
			mApp.getIMEngine().stopVoiceRecord();
		}
		super.onDestroy();
	}

	// 根据文件后缀判断消息类型：1文本，2图片，3语音
	public int getMsgType(String path) {
		if (Util.isEmpty(path)) {
			return 1;
		}
		String lowerPath = path.toLowerCase();
		if ((lowerPath.endsWith(".jpg") || lowerPath.endsWith(".png") || lowerPath.endsWith(".jpe")
				|| lowerPath.endsWith(".jpeg") || lowerPath.endsWith(".gif")) && new File(path).exists()) {
			return 2;
		}
		if (lowerPath.endsWith(".amr") && new File(path).exists()) {
			return 3;
		}
		return 1;
	}

	// 将已发送的消息保存到服务器，成功后再上传图片或语音文件
	public void updateText(final IMMessage msg) {
		IMMsgInfoItem item = new IMMsgInfoItem();
		item.MsgId = msg.getMsgId();
		item.ChatUserNumber = msg.getTouid();
		item.IsMe = "0";
		item.IsSelf = "1";
		int iMime = msg.getExtra_mime();
		item.MsgContentType = "" + iMime;
		if (iMime != 2 && iMime != 3) {
			item.MsgString = msg.getMsg();
		} else {
			item.MsgString = "myDocument" + msg.getMsg().substring(msg.getMsg().lastIndexOf("/"));
		}
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
			item.PhoneNumber = mApp.getUserInfo().MobilePhone;
			item.IsDoctor = "0";
		} else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
			item.PhoneNumber = mApp.getDoctorInfo().MobilePhone;
			item.IsDoctor = "1";
		}
		item.UserId = msg.getFromuid();
		// A message without a sender falls back to this user's client number so the record is
		// still attributed.
		if (msg.getFromuid() == null || msg.getFromuid().isEmpty()) {
			item.UserId = mMyClientNumber;
		}
		item.SendTime = Util.getCurrentDate();
		RequestParams params = new RequestParams();
		params.put("IMChatInfo", Json.ObjectToJson(item));
		Log.v("TAG", "------>>>>>> 上传文本,参数为：" + Json.ObjectToJson(item));
		HttpPostRequest.post(this, "IMChatInfos.IMChatInfoInsert", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					int resultType = Integer.valueOf(new JSONObject(new String(responseBody)).getString("ResultType"));
					if (resultType != 1) {
						Log.v("TAG", "------>>>>>> 上传文本失败result = " + new String(responseBody));
					} else {
						Log.v("TAG", "------>>>>>> 上传文本成功 result = " + new String(responseBody));
						updateImage(msg);
						updateVoice(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.v("TAG", "------>>>>>> 上传文本失败result = " + new String(responseBody));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.v("TAG", "------>>>>>> 上传文本失败result = " + responseBody);
			}
		});
	}

	// 上传语音文件
	public void updateVoice(IMMessage message) {
		if (message.getExtra_mime() != 3) {
			return;
		}
		try {
			File file = new File(message.getMsg());
			RequestParams params = new RequestParams();
			params.put("Type", "VOICE");
			params.put("Mobile", mPhone);
			params.put("voiceOrImageFile", file);
			Log.v("TAG", "------>>>>>> 该消息为语音消息,地址是:" + message.getMsg() + ", Type = VOICE , Phone = " + mPhone);
			HttpPostRequest.post(this, "https://api.app.example/API/Nuzad/ImSend", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						int resultType = Integer.valueOf(new JSONObject(new String(responseBody)).getString("ResultType"));
						if (resultType != 1) {
							Log.v("TAG", "------>>>>>> 上传语音失败result = " + new String(responseBody));
						} else {
							Log.v("TAG", "------>>>>>> 上传语音成功 result = " + new String(responseBody));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.v("TAG", "------>>>>>> 上传语音失败result = " + new String(responseBody));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.v("TAG", "------>>>>>> 上传语音失败 result = " + responseBody);
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 上传图片文件
	public void updateImage(IMMessage message) {
		if (message.getExtra_mime() != 2) {
			return;
		}
		try {
			File file = new File(message.getMsg());
			RequestParams params = new RequestParams();
			params.put("Type", "IMAGES");
			params.put("Mobile", mPhone);
			params.put("voiceOrImageFile", file);
			Log.v("TAG", "------>>>>>> 该消息为图片消息,地址是:" + message.getMsg() + ", Type = IMAGES , Phone = " + mPhone);
			HttpPostRequest.post(this, "https://api.app.example/API/Nuzad/ImSend", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						int resultType = Integer.valueOf(new JSONObject(new String(responseBody)).getString("ResultType"));
						if (resultType != 1) {
							Log.v("TAG", "------>>>>>> 上传图片失败result = " + new String(responseBody));
						} else {
							Log.v("TAG", "------>>>>>> 上传图片成功 result = " + new String(responseBody));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.v("TAG", "------>>>>>> 上传图片失败result = " + new String(responseBody));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.v("TAG", "------>>>>>> 上传图片失败 result = " + responseBody);
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 通知服务器消息已读
	private void clearNewsCnt() {
		if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER) {
			RequestParams params = new RequestParams();
			params.put("ClientNumber", Constants.strMyClientNum);
			HttpPostRequest.post(this, "IMInfos.HaveReadNews", params.toString(), new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				}
			});
		} else if (mApp.getRoleType() == Constants.USER_TYPE_DOCTOR) {
			RequestParams params = new RequestParams();
			params.put("ClientNumber", phoneNumber);
			params.put("DoctorClientNumber", Constants.strMyClientNum);
			HttpPostRequest.post(this, "DoctorNewsGroups.HaveReadNews", params.toString(), new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				}
			});
		}
	}

	// 尝试开始录音，以判断是否有麦克风权限
	public boolean isHasPermission() {
		bufferSizeInBytes = 0;
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			Toast.makeText(this, "麦克风权限未打开", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			audioRecord.release();
			return false;
		}
		audioRecord.stop();
		audioRecord.release();
		return true;
	}

	/**
	 * Received messages are routed for mothers by sender to the doctor or service map, and go to
	 * the active map otherwise. They are appended unless the id is already there, and only the
	 * visible conversation is redrawn, so a service message that arrives while the doctor tab is
	 * shown stays off screen.
	 */
	@Override
	public void handleUIEvent(Message msg) {
		switch (msg.what) {
		case DispatcherEventEnum.UI_EVENT_FINISH_ALL_ACTIVITY:
			finish();
			break;
		case DispatcherEventEnum.UI_EVENT_GET_NEW_MESSAGE_COMMPLTE:
			// 收到新消息
			if (msg.obj != null && msg.obj instanceof IMMessage) {
				IMMessage received = (IMMessage) msg.obj;
				HashMap<String, ArrayList<IMMessage>> target = msgList;
				if (mApp.getRoleType() == Constants.USER_TYPE_MOTHER && received.getFromuid() != null) {
					if (received.getFromuid().equals(Constants.strDoctorClientNum)) {
						target = msgListDoctor;
					} else if (received.getFromuid().equals(Constants.strServiceClientNum)) {
						target = msgListService;
					}
				}
				ArrayList<IMMessage> list = target.get(received.getFromuid());
				if (list == null) {
					list = new ArrayList<IMMessage>();
					target.put(received.getFromuid(), list);
				}
				boolean isNew = true;
				for (IMMessage item : list) {
					if (item.getMsgId().equals(received.getMsgId())) {
						isNew = false;
						break;
					}
				}
				if (isNew) {
					list.add(list.size(), received);
				}
				adapter.notifyDataSetChanged(msgList.get(phoneNumber), 0, 0);
				messagelist.getRefreshableView().setSelection(messagelist.getRefreshableView().getBottom());
			}
			break;
		// A sent message is stored under its receiver in the active map. updateText runs only on
		// the first event for an id, so a repeated event does not save or upload twice.
		case DispatcherEventEnum.UI_EVENT_SEND_NEW_MESSAGE_COMMPLTE:
			// 消息已发送
			if (msg.obj != null && msg.obj instanceof IMMessage) {
				IMMessage sent = (IMMessage) msg.obj;
				ArrayList<IMMessage> list = msgList.get(sent.getTouid());
				if (list == null) {
					list = new ArrayList<IMMessage>();
					msgList.put(sent.getTouid(), list);
				}
				boolean isNew = true;
				for (IMMessage item : list) {
					if (item.getMsgId().equals(sent.getMsgId())) {
						isNew = false;
						break;
					}
				}
				if (isNew) {
					list.add(sent);
				}
				adapter.notifyDataSetChanged(msgList.get(phoneNumber), 0, 0);
				messagelist.getRefreshableView().setSelection(messagelist.getRefreshableView().getBottom());
				if (isNew) {
					updateText((IMMessage) msg.obj);
				}
			}
			break;
		// Both download outcomes replace the message's remote path with the item's path in the
		// first match of each list. getView shows an error picture for paths starting with
		// "error:", and a local path is decoded.
		case DispatcherEventEnum.UI_EVENT_SEND_NEW_DOWNLOAD_FINISH:
		case DispatcherEventEnum.UI_EVENT_SEND_NEW_DOWNLOAD_ERROR:
			// 附件下载完成，替换为本地路径
			if (msg.obj != null && msg.obj instanceof DownloadItem) {
				DownloadItem download = (DownloadItem) msg.obj;
				for (String key : msgList.keySet()) {
					for (IMMessage item : msgList.get(key)) {
						if (item.getMsgId().equals(download.msgId)) {
							item.setMsg(download.filePaht);
							break;
						}
					}
				}
				adapter.notifyDataSetChanged(msgList.get(phoneNumber));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Holds its own copy of the visible conversation. getView inflates a fresh row on each call
	 * and never reuses convertView.
	 */
	class MessageAdapter extends BaseAdapter {
		private int localClientPosition;
		private int toClientPosition;
		private List<DownItem> mVidioList = new ArrayList<DownItem>();
		private ArrayList<IMMessage> currentMsgList = new ArrayList<IMMessage>();
		private ArrayList<ImageView> mAudioRecode = new ArrayList<ImageView>();

		// 按发送时间排序
		public final Comparator<IMMessage> BY_DATE = new Comparator<IMMessage>() {
			@Override
			public int compare(IMMessage lhs, IMMessage rhs) {
				try {
					SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					return s.parse(lhs.getCurrentTime()).compareTo(s.parse(rhs.getCurrentTime()));
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
		};
		
		/**
		 * Copies the given list, or clears it on null, and stores the two positions before
		 * redrawing.
		 */
		public void notifyDataSetChanged(ArrayList<IMMessage> currentMsgs, int top, int last) {
			currentMsgList.clear();
			if (currentMsgs != null && currentMsgs.size() > 0)
				currentMsgList.addAll(currentMsgs);
			toClientPosition = top;
			localClientPosition = last;
			this.toClientPosition = top;
			this.localClientPosition = last;
			super.notifyDataSetChanged();
		}

		public void notifyDataSetChanged(ArrayList<IMMessage> currentMsgs) {
			currentMsgList.clear();
			if (currentMsgs != null && currentMsgs.size() >= 0)
				currentMsgList.addAll(currentMsgs);
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return currentMsgList.size();
		}

		@Override
		public Object getItem(int position) {
			return currentMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final IMMessage messageItem = (IMMessage) getItem(position);
			final HolderView hv = new HolderView();
			View retView;
			if (messageItem.getType() == 1) {
				retView = LayoutInflater.from(IMMessageActivity.this).inflate(R.layout.listitem_message_right, null); 
			} else {
				retView = LayoutInflater.from(IMMessageActivity.this).inflate(R.layout.listitem_message_left, null); 
			}
			hv.msgitem = (RelativeLayout) retView.findViewById(R.id.message_list);
			hv.msgimage = (ImageView) retView.findViewById(R.id.message_list_iv);
			hv.msgtext = (TextView) retView.findViewById(R.id.message_list_tv);
			hv.mImageLayout = retView.findViewById(R.id.layout_message_list_image);
			hv.mImage = (ImageView) retView.findViewById(R.id.ic_message_list_image);
			hv.mImagePro = (TextView) retView.findViewById(R.id.message_list_image_pro);
			
			hv.mAudioLayout = retView.findViewById(R.id.layout_message_list_audio);
			hv.mAudio = (ImageView) retView.findViewById(R.id.ic_message_list_audio);
			hv.mAudioTime = (TextView) retView.findViewById(R.id.tv_message_list_audio_dur);
			
			hv.mMessageTime = (TextView) retView.findViewById(R.id.message_time);
			
			int iRightId = R.drawable.im_month;
			int iLeftId = R.drawable.im_doctor;
			if (MobileApplication.getInstance().getRoleType() == Constants.USER_TYPE_MOTHER) {
				iRightId = R.drawable.im_month;
			}else {
				iRightId = R.drawable.im_doctor;
			}
			if (iRightId == R.drawable.im_month){
				iLeftId = R.drawable.im_doctor;
			}else {
				iLeftId = R.drawable.im_month;
			}
			if (getIntent().getBooleanExtra("IsChatToDoctor", false)) {
				iRightId = R.drawable.im_doctor;
				iLeftId = R.drawable.im_doctor;
			}
			//获得语音图片，增加语音泡，
			int iPlayImageId;
			int iStopImageId;
			if (messageItem.getType() == 1) {
				hv.msgimage.setBackgroundResource(iRightId);
				
				iPlayImageId = R.drawable.play_audio_right;
				iStopImageId = R.drawable.speech_right_3;
			} else {
				hv.msgimage.setBackgroundResource(iLeftId);
				
				iPlayImageId = R.drawable.play_audio;
				iStopImageId = R.drawable.speech_left_03;
			}
			//消息类型 1：文本，2：图片，3：语音
			if (messageItem.getExtra_mime() == 2) {
				//图片
				hv.msgitem.setClickable(true);
				hv.msgtext.setVisibility(View.GONE);
				
				hv.mAudioLayout.setVisibility(View.GONE);
				hv.mAudio.setVisibility(View.GONE);
				hv.mAudioTime.setVisibility(View.GONE);
				
				hv.mImageLayout.setVisibility(View.VISIBLE);
				hv.mImage.setVisibility(View.VISIBLE);
				hv.mImagePro.setVisibility(View.VISIBLE);
				hv.mImage.setClickable(true);
				
				//此处为获得下载图片的操作
				String imgpath = messageItem.getMsg();
				// A remote image gets a timestamp file name if it has none and is downloaded into
				// the sender's picture folder. The row shows no picture until the download event
				// swaps in the local path and redraws.
				if (imgpath.startsWith("http:")) {
					// 图片为url，下载到本地
					if (Util.isEmpty(messageItem.getFileName())){
						messageItem.setFileName(System.currentTimeMillis()+".jpg");
					}
					String fileName = messageItem.getFileName();
					String filePath = mApp.getIMEngine().createPicFilePath(messageItem.getFromuid()) + fileName;
					mApp.getIMEngine().downloadAttached(imgpath, filePath,messageItem.getMsgId(),null);
				} else if (imgpath.startsWith("error:")) {
					hv.mImage.setImageResource(R.drawable.picture_download_error);
				} else {
					// A local image is decoded with the thumbnail sampler on every draw, and
					// tapping it opens the full image screen with its id, path, sender and name.
					Bitmap img = compressImageFromFile(imgpath);
					BitmapDrawable drawable =new BitmapDrawable(img);
					hv.mImage.setImageDrawable(drawable);
					hv.mImage.setScaleType(ImageView.ScaleType.FIT_XY);
					hv.mImage.setAdjustViewBounds(true);
					hv.mImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(IMMessageActivity.this,IMImageActivity.class);
							intent.putExtra("msgid", messageItem.getMsgId());
							intent.putExtra("path", messageItem.getMsg());
							intent.putExtra("formuid", messageItem.getFromuid());
							intent.putExtra("fileName", messageItem.getFileName());
							startActivity(intent);
						}
					});
				}
			} else if (messageItem.getExtra_mime() == 3){
				hv.msgitem.setClickable(true);
				hv.msgtext.setVisibility(View.GONE);
				
				hv.mImageLayout.setVisibility(View.GONE);
				hv.mImage.setVisibility(View.GONE);
				hv.mImagePro.setVisibility(View.GONE);
				
				hv.mAudioLayout.setVisibility(View.VISIBLE);
				hv.mAudio.setVisibility(View.VISIBLE);
				hv.mAudioTime.setVisibility(View.VISIBLE);
				// 此处为获得下载语音的操作
				String recodePath = messageItem.getMsg();
				// A remote voice message starts a download to a newly created audio file name each
				// time the row is drawn while the path is still remote.
				if (recodePath.startsWith("http:")) {
					String recodeName = mApp.getIMEngine()
							.createAudioFileName(messageItem.getFromuid());
					mApp.getIMEngine()
							.downloadAttached(recodePath, recodeName,
									messageItem.getMsgId(), null);
				} else {
					try {
						// Each drawn voice row is recorded, so starting one playback can reset
						// every voice icon drawn so far to its stop image.
						DownItem item = new DownItem();
						item.image = hv.mAudio;
						item.stopId = iStopImageId;
						item.playId = iPlayImageId;
						mVidioList.add(item);
						
						// Pads the bubble with two spaces per second: 3 seconds gives eight
						// spaces, placed after the duration on the right and before it on the
						// left.
						StringBuilder sb = new StringBuilder("  ");
						int iDuration = mApp.getIMEngine().getVoiceDuration(recodePath);
						for (int i = 0; i < iDuration; i++) {
							sb.append("  ");
						}
						if (messageItem.getType() == 1) {
							hv.mAudioTime.setText(iDuration+"\""+sb.toString());
						} else {
							hv.mAudioTime.setText(sb.toString()+iDuration+"\"");
						}
						hv.msgitem.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the row that is playing stops it. Any other tap resets
								// all icons, animates this one and plays the file; the finish
								// callback restores the stop icon.
								if (position == iClickPos) {
									iClickPos = -1;
									mApp.getIMEngine().stopPlayerVoice();
									if (hv.mAudio.getDrawable() instanceof AnimationDrawable){
										((AnimationDrawable)hv.mAudio.getDrawable()).stop();
									}
									hv.mAudio.setImageResource(iStopImageId);
								}else{
									iClickPos = position;
									for (int i = 0; i < mVidioList.size(); i++) {
										DownItem item = mVidioList.get(i);
										ImageView image = item.image;
										int iStopId = item.stopId;
										if (image.getDrawable() instanceof AnimationDrawable){
											((AnimationDrawable)image.getDrawable()).stop();
										}
										image.setImageResource(iStopId);
									}
									hv.mAudio.setImageResource(iPlayImageId);
									if (hv.mAudio.getDrawable() instanceof AnimationDrawable){
										((AnimationDrawable)hv.mAudio.getDrawable()).start();
									}
									Log.v("TAG", "------>>>>>> 111 CHICK messageItem.getMsg() = "+messageItem.getMsg());
									mApp.getIMEngine().startPlayerVoice(messageItem.getMsg(),
											new IVoiceRecordListener() {
										
										@Override
										public void onFinishedRecordingVoice() {
											
										}
										
										@Override
										public void onFinishedPlayingVoice() {
											if (hv.mAudio.getDrawable() instanceof AnimationDrawable){
												((AnimationDrawable)hv.mAudio.getDrawable()).stop();
											}
											hv.mAudio.setImageResource(iStopImageId);
										}
									});
								}
							}
						});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			} else if (messageItem.getExtra_mime() == 1){
				//文本
				hv.msgtext.setVisibility(View.VISIBLE);
				hv.msgtext.setText(messageItem.getMsg());
				// Long press copies the text to the clipboard; returning false lets other
				// long-click handling continue.
				hv.msgtext.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// 得到剪贴板管理器
						ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
						cmb.setText(hv.msgtext.getText());
						Toast.makeText(IMMessageActivity.this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
						return false;
					}
				});
				
				hv.mImageLayout.setVisibility(View.GONE);
				hv.mImage.setVisibility(View.GONE);
				hv.mImagePro.setVisibility(View.GONE);
				
				hv.mAudioLayout.setVisibility(View.GONE);
				hv.mAudio.setVisibility(View.GONE);
				hv.mAudioTime.setVisibility(View.GONE);
			}
			// The label stays hidden when this message is less than 300000 ms (5 minutes) after
			// the previous row. Otherwise it compares calendar dates: today shows HH:mm, then
			// "yesterday", "the day before", "3 days ago" and "4 days ago" with the time, and
			// anything older shows the full date. For example, two dates back at 09:15 gives the
			// "day before" label with 09:15. A parse error leaves the label unset.
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
			
			Date name;
			try {
				name = s.parse(messageItem.getCurrentTime().replace("T", " "));
				if ( name != null ){
					// 与上一条消息间隔不足5分钟时不显示时间
					if ( position > 0 ){
						IMMessage item = (IMMessage) getItem(position-1);
						Date name2 = s.parse(item.getCurrentTime().replace("T", " "));
						if ( name.getTime() - name2.getTime() < 5*60*1000 ){
							return retView;
						}
					}
				    Date currentTime = new Date();  
				    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				    String currenttimestr = formatter.format(currentTime);  
				    String msgdate = formatter.format(name);
				    currentTime = formatter.parse(currenttimestr);
				    Date msgdate2=formatter.parse(msgdate);
				    
				    SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm");
				    String msgTime="";
				    if (msgdate.equals(currenttimestr)) {
				    	msgTime = formatter2.format(name);
					}else if( currentTime.getTime()-msgdate2.getTime() <= 24*3600*1000){
						msgTime = "昨天"+" "+formatter2.format(name);
					}else if (currentTime.getTime()-msgdate2.getTime() <= 24*3600*1000*2){
						msgTime = "前天"+" "+formatter2.format(name);
					}else if (currentTime.getTime()-msgdate2.getTime() <= 24*3600*1000*3){
						msgTime = "3天前"+" "+formatter2.format(name);
					}else if (currentTime.getTime()-msgdate2.getTime() <= 24*3600*1000*4){
						msgTime = "4天前"+" "+formatter2.format(name);
					}else {
						SimpleDateFormat formatter3 = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
						msgTime = formatter3.format(name);
					}
					hv.mMessageTime.setText(msgTime);
					hv.mMessageTime.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return retView;
		}
		
		//获得头像，
		private int getIMHead(int i) {
			int iRet = R.drawable.head1_small;
			switch (i) {
			case 1:
				iRet = R.drawable.head2_small;
				break;
			case 2:
				iRet = R.drawable.head3_small;
				break;
			case 3:
				iRet = R.drawable.head4_small;
				break;
			case 4:
				iRet = R.drawable.head5_small;
				break;
			case 5:
				iRet = R.drawable.head6_small;
				break;
			default:
				iRet = R.drawable.head1_small;
				break;
			}
			return iRet;
		}
		
		/**
		 * Filled anew for each row and not kept as a tag, since rows are never reused.
		 */
		class HolderView {
			public RelativeLayout msgitem;
			public ImageView msgimage;
			public TextView msgtext;
			public ImageView mImage;
			public TextView mImagePro;
			public ImageView mAudio;
			public TextView mAudioTime;
			public View mAudioLayout;
			public View mImageLayout;
			public TextView mMessageTime;
		}
	}
	
	/**
	 * One drawn voice row's icon with its stop and play drawables, so playback of another row can
	 * reset this icon.
	 */
	public class DownItem{
		ImageView image;
		int stopId;
		int playId;
	}
}
