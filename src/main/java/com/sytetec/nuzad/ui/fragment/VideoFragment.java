/*
 * Shows a paged list of videos from the "Video.PageVideo" service, loading more pages when the
 * user pulls up and switching to a separate result list when a search is submitted.
 * mResultValueList points at either the browse list or the search list, and the adapter, the
 * pull-up listener and the response handler all read and write through it. mPageIndex is the next
 * page to request; mPageIndexAll keeps the browse position while a search is active.
 * onActivityCreated must run initControl before initialize, because requests look up the progress
 * bar through the view it stores. Each row binds duration, playback, a one-way recommend action
 * and a cover image cached on local storage.
 */
package com.sytetec.nuzad.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.http.item.VideoItem;
import com.sytetec.nuzad.resolve.Json;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.TXVideoPlayerActivity;
import com.sytetec.nuzad.util.Util;
import com.sytetec.nuzad.view.ProgressListBar;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment {

	private MainActivity mAttach = null;
	private MobileApplication mApp ;
	
	private ActionBar mActionBar = null;
	private View mContainer = null;

	private PullToRefreshListView mListView = null;

	private ItemAdapter mAdapter = null;

	private HttpController mHttpController;
	private RequestHandle mRequestHandle;
	/**
	 * Next page to request for the list now shown, advanced only after a page arrives.
	 */
	private int mPageIndex = 1; //黄区
	/**
	 * Browse page index saved on entering search and restored on leaving it.
	 */
	private int mPageIndexAll = 1;
	private int mTotalPageCount = 1;
	/**
	 * Alias of either mResultValueListAll or mResultValueListSearch; the adapter reads it on every
	 * call, so reassigning it plus a notify switches what is shown.
	 */
	private List<VideoItem> mResultValueList = null;//黄区和搜索结果
	private List<VideoItem> mResultValueListAll = null; //所有黄区内容
	private List<VideoItem> mResultValueListSearch = null; //搜索结果
	
	private ProgressListBar mProgress;

	private EditText mEditText;
	
	private String mSearchContent;
	
	private ImageView mDeleteImg;
	private TextView mNoVideoNote;
	private Matrix matrix;
	
	/**
	 * True from a submitted search until the delete icon is pressed; it picks the list, the page
	 * index and the search text used by pull-up and initialize.
	 */
	private boolean bSearching = false;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = (MainActivity) activity;
		mApp = (MobileApplication) mAttach.getApplication();
		mHttpController = mApp.getController().getHttpController();
		matrix= new Matrix();
		matrix.setRotate(-90);//旋转角度
        
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_video, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initActionBar();
		initControl();
		initialize();
	}

	/**
	 * Shared handler that appends a received page to the current list and refreshes the view;
	 * getVideoList forwards to it only while the list that made the request is still the one
	 * shown.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			mProgress.close(true);
			mListView.onRefreshComplete();
			if (null == responseBody) {
				Toast.makeText(mAttach, R.string.activity_login_error_data,
						Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				String str = new String(responseBody);
				JSONObject obj = new JSONObject(str);
				String strResultType = obj.getString("ResultType");
				// ResultType arrives as a string; only the value 1 is handled, and any other value
				// leaves the list unchanged.
				int nResultType = Integer.valueOf(strResultType);
				if (nResultType == 1) {
					//page value
					JSONObject objvalue = new JSONObject(obj.getString("PageValue"));
					mTotalPageCount = objvalue.getInt("TotalPageCount");
					mNoVideoNote.setVisibility(View.GONE);
					// Reached once every page has been loaded, for example TotalPageCount 2 with
					// mPageIndex 3; later pull-ups stop here without changing the list.
					if(mPageIndex > mTotalPageCount)
					{
						// With mPageIndex at 1 this means TotalPageCount is 0, so a search that
						// found nothing shows the note, and the adapter is still created or
						// refreshed so the cleared search list is drawn.
						if (bSearching && mPageIndex == 1  )
						{
							mNoVideoNote.setVisibility(View.VISIBLE);
							if (null == mAdapter) {
								mAdapter = new ItemAdapter();
								mListView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyData();
							}
						}							
						return;
					}
					// Advanced before parsing so the next pull-up asks for the following page,
					// e.g. 1 becomes 2 after the first page.
					mPageIndex++;
					//video list
					Type type = new TypeToken<List<VideoItem>>() {}.getType();
					// ResultValue holds the page's items as a JSON string, which Gson parses
					// through the type token into VideoItem objects.
					List<VideoItem> list = (List<VideoItem>) Json.JsonToObject(obj.getString("ResultValue"), type);	
					mResultValueList.addAll(list);
					if (mResultValueList.size() > 0) {
						if (null == mAdapter) {
							mAdapter = new ItemAdapter();
							mListView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyData();
						}
					}
 
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Only stops the progress bar and the refresh animation; the page index stays put so the
		// same page is requested again on the next pull-up.
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			// reset interface
			mProgress.close(true);
			mListView.onRefreshComplete();
		}
	};

	/**
	 * Binds the views and their listeners; because it is called on each onActivityCreated, the
	 * adapter and the browse page are reset here.
	 */
	private void initControl() {
		View v = mContainer = getView();
		mPageIndexAll = 1;
		mAdapter = null;
		mListView = (PullToRefreshListView) v.findViewById(R.id.video_list);
		// Pulling only from the end of the list makes a refresh mean "load the next page", never a
		// reload from the top.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up keeps the current mode, passing the search text while searching and an
				// empty string for browsing.
				if(bSearching && !Util.isEmpty(mSearchContent))
					getVideoList(false, mSearchContent);
				else
					getVideoList(false, "");
			}
		});
		
		mEditText = (EditText) mContainer.findViewById(R.id.edt_search_video);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action submits; an empty trimmed text shows a toast
				// and leaves the current list and mode unchanged.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mSearchContent = mEditText.getText().toString().trim();
					if (Util.isEmpty(mSearchContent)) {
						Toast.makeText(mAttach, R.string.invalid_search_content,Toast.LENGTH_SHORT).show();
						return false;
					}

					// hide soft input panel
					InputMethodManager imm = (InputMethodManager) mAttach.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mAttach.getWindow().getDecorView().getWindowToken(), 0);
					// The browse page is saved only when entering search from browse mode, so a
					// second search in a row does not overwrite it with a search page index.
					if(!bSearching)
						mPageIndexAll = mPageIndex;
					bSearching = true;
					mPageIndex = 1;
					// The search list is cleared and redrawn before the request so results from an
					// earlier search never mix with the new ones.
					mResultValueList = mResultValueListSearch;
					if (mResultValueList != null )
						mResultValueList.clear();
					if (mAdapter != null)
						mAdapter.notifyData();
					getVideoList(true, mSearchContent);
					return true;
				} else{
					return false;
				}
			}
		});

		mDeleteImg = (ImageView) mContainer.findViewById(R.id.iv_delete);
		mDeleteImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditText.setText("");
				mSearchContent = "";
				mNoVideoNote.setVisibility(View.GONE);
				// Leaving search restores the browse list and its page index, so browsing resumes
				// where it stopped.
				if(bSearching)//退出搜索
				{
					bSearching = false;
					mPageIndex = mPageIndexAll;
					mResultValueList = mResultValueListAll;
					// The browse list is fetched again only when it is empty, for example when the
					// first search was made before any browse page arrived.
					if (mResultValueList.size() > 0) {
						mAdapter.notifyDataSetChanged();
					} else {
						getVideoList(true, "");
					}
				}
				
			}
		});

		mNoVideoNote = (TextView) mContainer.findViewById(R.id.tv_no_video_note);
		mNoVideoNote.setVisibility(View.GONE);
	}
 
	/**
	 * Creates both lists on first use and empties them on later calls, then loads the first page
	 * for the current mode; the adapter already points at the field, so no rebinding is needed.
	 */
	private void initialize() {
		if (null != mResultValueListAll) {
			mResultValueListAll.clear();
		} else {
			mResultValueListAll = new ArrayList<VideoItem>();
		}
		if (null != mResultValueListSearch) {
			mResultValueListSearch.clear();
		} else {
			mResultValueListSearch = new ArrayList<VideoItem>();
		}		
		if(bSearching && ! Util.isEmpty(mSearchContent))
		{
			mPageIndex = 1;
			mResultValueList = mResultValueListSearch;
			getVideoList(true,mSearchContent);
		}
		else
		{
			// mPageIndexAll was reset to 1 in initControl, so browsing restarts from the first
			// page.
			mPageIndex = mPageIndexAll;			
			mResultValueList = mResultValueListAll;
			getVideoList(true,"");
	}

	}

	/**
	 * Posts one page request for the current mPageIndex; progressVisible controls only the
	 * progress bar, while the pull-to-refresh animation is closed by the shared handler.
	 */
	private void getVideoList(boolean progressVisible, String searchcontent) {


		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		params.put("usertype", mApp.getRoleType());
		params.put("Page", "" + mPageIndex);
		// Three items per page, so TotalPageCount counts pages of three.
		params.put("Size", 3);
		params.put("classidtype", "yuer");
		params.put("searchcontent", searchcontent);
		mProgress = (ProgressListBar) mContainer.findViewById(R.id.video_progressbar);		
		if (progressVisible)
			mProgress.show();
		// The list in use is captured when the request starts so the response can be matched
		// against the list in use when it arrives.
		final List<VideoItem> targetList = mResultValueList;
		HttpPostRequest.post(mAttach, "Video.PageVideo", params.toString(),
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A page for a list that is no longer shown is dropped.
				if (targetList == mResultValueList)
					mAsyncHttpResponseHandler.onSuccess(statusCode, headers, responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mAsyncHttpResponseHandler.onFailure(statusCode, headers, responseBody, error);
			}
		});


	}

	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}

	private void initActionBar() {
		mAttach.onCreateMenu(R.string.activity_main_tabhost_video);
	}

	/**
	 * Compares canonical paths so that "..", symbolic links or separators in the file name cannot
	 * place the file outside dir; any IOException counts as outside.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/a/bc/x" from matching the base
			// "/a/b".
			if (!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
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
	 * Row adapter over the list mResultValueList points at when it is called; convertView
	 * recycling is handled through ViewHolder tags.
	 */
	private class ItemAdapter extends BaseAdapter {
		public ItemAdapter() {}

		public void notifyData() {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mResultValueList.size();
		}

		@Override
		public Object getItem(int position) {
			return mResultValueList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewItem = convertView;
			final ViewHolder holder;
			if (null == viewItem) {
				holder = new ViewHolder();
				viewItem = LayoutInflater.from(mAttach).inflate(R.layout.list_item_video, parent, false);
				holder.title = (TextView) viewItem.findViewById(R.id.video_title);
				holder.cover = (ImageView) viewItem.findViewById(R.id.video_cover);
				holder.btnPlay = (ImageView) viewItem.findViewById(R.id.video_play_btn);
				holder.tvDuration = (TextView) viewItem.findViewById(R.id.video_duration);
				holder.hospitalName = (TextView) viewItem.findViewById(R.id.video_hospital_txt);
				holder.btnCommend = (ImageView)viewItem.findViewById(R.id.video_commend_img);
				holder.CommendLayout = viewItem.findViewById(R.id.video_commend_layout);
				viewItem.setTag(holder);
			} else {
				holder = (ViewHolder) viewItem.getTag();
			}
				
			// refresh data
			final VideoItem item = mResultValueList.get(position);
			holder.title.setText(item.Name);
			holder.hospitalName.setText(item.CategoryName);
			
			// The minutes value is total minutes, reduced by whole hours when there are any; e.g.
			// Duration 3725 gives hour 1, minute 62 − 60 = 2, second 5, shown as "01:02:05", while
			// 125 gives "02:05".
			int nDurationHour = item.Duration / 3600;
			int nDurationMinute = item.Duration / 60;
			if (nDurationHour != 0)
				nDurationMinute -= nDurationHour * 60;
			int nDurationSecond = item.Duration % 60;
			
			String strDuration = String.format("%02d", nDurationMinute) + 
					":" + String.format("%02d", nDurationSecond);
			if (nDurationHour != 0) {
				strDuration = String.format("%02d", nDurationHour) + ":" + strDuration;
			}
			holder.tvDuration.setText(strDuration);
			
			holder.btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Playback opens only when the item has a URL; otherwise the tap does nothing.
					if (! Util.isEmpty(item.Url)) {
						Intent intent = new Intent(mAttach, TXVideoPlayerActivity.class);
						intent.putExtra("title", item.Name);
						intent.putExtra("url", item.Url);
	                    startActivity(intent);
					}
				}
			});
			
			// The recommend state is copied from the item on each bind so a recycled row does not
			// keep the previous item's state.
			holder.isCommend = item.IsRecommend != 0;
			holder.btnCommend.setImageResource(holder.isCommend ? R.drawable.comment_good_blue : R.drawable.comment_good_gray);
			holder.btnCommend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a row not yet recommended sends a request; on success the icon, holder
					// and item all turn recommended, so later binds stay blue, while a failure
					// leaves everything gray.
					if (! holder.isCommend) {
						RequestParams params = new RequestParams();
						params.put("userid", Constants.strMyInfoId );
						params.put("usertype",mApp.getRoleType());
						params.put("fileid", item.FileId);
						
						HttpPostRequest.post(mAttach, "Video.Recommend", params.toString(), 
								new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								holder.btnCommend.setImageResource(R.drawable.comment_good_blue);
								holder.isCommend= true;
								item.IsRecommend = 1;
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
							}
						});
					}
				}
			});
			// The surrounding layout repeats the icon's recommend action so taps anywhere in the
			// area count.
			holder.CommendLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (! holder.isCommend) {
						RequestParams params = new RequestParams();
						params.put("userid", Constants.strMyInfoId );
						params.put("usertype",mApp.getRoleType());
						params.put("fileid", item.FileId);
						
						HttpPostRequest.post(mAttach, "Video.Recommend", params.toString(), 
								new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								holder.btnCommend.setImageResource(R.drawable.comment_good_blue);
								holder.isCommend= true;
								item.IsRecommend = 1;
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
							}
						});
					}
				}
			});
			
			// The cache file is named after the video's Name in the camera directory, so two items
			// with the same name share one cover file.
			final String finalCoverPath = Constants.LOCAL_PARAM_CAMERA_DIR + "/" + item.Name + "_cover.jpg";
			Log.e("Cover Img" , "VideoCoverImg: " + finalCoverPath);
			final File file = new File(finalCoverPath);
			// A path that resolves outside the camera directory is never read from or written to;
			// that cover is downloaded on every bind.
			final boolean bCacheable = isInsideDir(new File(Constants.LOCAL_PARAM_CAMERA_DIR), file);
			// The tag records which item this recycled ImageView currently shows, for checking
			// when a download finishes.
			holder.cover.setTag(item);
            if (bCacheable && file.exists()) {
                Bitmap b = BitmapFactory.decodeFile(finalCoverPath);
                holder.cover.setImageBitmap(b);
            } else {
            	// remote
            	HttpPostRequest.get(mAttach, item.CoverUrl, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody) {

				        if (null == responseBody) {
				        	return;
				        }
				        
				        Bitmap b = BitmapFactory.decodeStream(new ByteArrayInputStream(responseBody));
				        // If the row was recycled for another item while downloading, the bitmap
				        // is not shown there, though it is still saved under this item's path.
				        if (holder.cover.getTag() == item)
				        	holder.cover.setImageBitmap(b);
				        if (!bCacheable) {
				        	return;
				        }
				     // save local         
						FileOutputStream out = null;
						try {
							out = new FileOutputStream(finalCoverPath);
							// Saved as JPEG at quality 90, so the next bind reads the file instead
							// of downloading.
							b.compress(Bitmap.CompressFormat.JPEG, 90, out);
							out.flush();
						} catch (Exception e) {
							Log.e("Sys", "Error:" + e.getMessage());
						} finally {
							if (out != null) {
								try {
									out.close();
								} catch (IOException e) {
									Log.e("Sys", "Error:" + e.getMessage());
								}
							}
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable error) {
								
					}
				});
            }
			          			            
			return viewItem;
		}
		
		private class ViewHolder {
			TextView title;
			ImageView cover;
			ImageView btnPlay;
			TextView tvDuration;
			TextView hospitalName;
			ImageView btnCommend;
			View CommendLayout;
			/**
			 * Mirrors item.IsRecommend for the bound row and is set to true by a successful
			 * recommend response.
			 */
			Boolean isCommend;
		}
	}


}
