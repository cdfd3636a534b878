/*
 * Shows a paged list of pregnancy videos from the "Video.PageVideo" endpoint, with a search box
 * that switches to search results and a clear button that switches back. Two backing lists, one
 * for all videos and one for search, share one adapter through mResultValueList, and the
 * all-videos page number is parked while search is shown. getVideoList tags each request with the
 * current list generation, and the shared response handler appends each parsed page to the shown
 * list and creates or refreshes the adapter. Each row formats the duration, opens a player, posts
 * a recommendation and loads its cover from a local file or the network.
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

public class PregnantVideoFragment extends Fragment {

	private ActionBar mActionBar = null;
	private View mContainer = null;

	private PullToRefreshListView mListView = null;
	private ItemAdapter mAdapter = null;
	/**
	 * Next page to request for the shown list; it moves up by one only after a page inside
	 * TotalPageCount comes back.
	 */
	private int mPageIndex = 1;
	/**
	 * Page position of the all-videos list, held here while search results are shown and restored
	 * when the search is cleared.
	 */
	private int mPageIndexAll = 1;
	/**
	 * Last TotalPageCount reported by the server; a page number above it means there is nothing
	 * more to load.
	 */
	private int mTotalPageCount = 1;
	private List<VideoItem> mResultValueList = null; //list currently shown: all videos or search results
	private List<VideoItem> mResultValueListAll = null;
	private List<VideoItem> mResultValueListSearch = null;
	private boolean bSearching = false; //all videos if false; otherwise, search result
	private int mListGeneration = 0; //changes whenever the shown list is switched
    private MainActivity mAttach = null;
    private MobileApplication mApp = null;
    private TextView mNoVideoNote = null;

	private ProgressListBar mProgress;
    private Matrix matrix;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mAttach = (MainActivity) activity;

		mApp = (MobileApplication)mAttach.getApplication();
		// Taken here so it is set before the first request, which initialize sends from
		// onActivityCreated.
		mHttpController = mApp.getController().getHttpController();

        matrix = new Matrix();
        matrix.setRotate(-90);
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
		// initControl must run first, because initialize calls getVideoList, which reads
		// mContainer and the list view that initControl sets.
		initControl();
		initialize();
	}

	private void initControl() {
		mContainer = getView();
		mPageIndexAll = 1;
		mAdapter = null;
		mListView = (PullToRefreshListView)mContainer.findViewById(R.id.video_list);
		// Only pulling past the end fires onRefresh, so the gesture loads the next page instead of
		// reloading the list.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Keeps the current mode: while a non-empty search is active the next search page
				// is loaded, otherwise the next page of all videos.
				if (bSearching && !Util.isEmpty(mSearchContent)) {
					getVideoList(false, mSearchContent);
				} else {
					getVideoList(false, "");
				}
			}
		});

		//search edit and button
		mEditText = (EditText)mContainer.findViewById(R.id.edt_search_video);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
 
                switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                	// Trimmed first, so whitespace-only input counts as empty; that shows a toast,
                	// returns false and leaves the shown list as it was.
                	mSearchContent = mEditText.getText().toString().trim();
                    if (Util.isEmpty(mSearchContent)) {
                    	Toast.makeText(mAttach, R.string.invalid_search_content, Toast.LENGTH_SHORT).show();
                        return false;
                    }

                	//hide virtual keyboard
                    InputMethodManager inputManager = (InputMethodManager) mAttach.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mAttach.getWindow().getDecorView().getWindowToken(), 0);

    				// The all-list page is saved only when leaving all-videos mode, so a second
    				// search in a row cannot overwrite it with a search page number.
    				if (!bSearching) {
    					mPageIndexAll = mPageIndex;
    				}
    				bSearching = true;

    				mPageIndex = 1;
    				// Bumping the generation makes any in-flight response for the previous list or
    				// an earlier search get dropped on arrival.
    				mListGeneration++;
    				// The search list is reused and emptied, so each new search starts at page 1
    				// with no earlier results.
    				mResultValueList = mResultValueListSearch;
    				if (mResultValueList != null) {
    					mResultValueList.clear();
    				}
    				// The adapter is still null if no page has arrived yet.
    				if (mAdapter != null) {
    					mAdapter.notifyData();
    				}
    				getVideoList(true, mSearchContent);

                    return true;
                }
                return false;
            }
        });

		mDeleteImg = (ImageView)mContainer.findViewById(R.id.iv_delete);
		mDeleteImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mEditText.setText("");
				mSearchContent = "";
				mNoVideoNote.setVisibility(View.GONE);
				// Clearing the box while all videos are shown changes nothing else.
				if (bSearching) {
					bSearching = false;
					mPageIndex = mPageIndexAll;
					mListGeneration++;
					mResultValueList = mResultValueListAll;
					// Pages of all videos loaded before the search are shown again without
					// refetching; if none were loaded, loading resumes from the restored page.
					if (mResultValueList.size() > 0) {
						mAdapter.notifyDataSetChanged();
					} else {
						getVideoList(true, "");
					}
				}
				
			}
		});

		mNoVideoNote = (TextView)mContainer.findViewById(R.id.tv_no_video_note);
		mNoVideoNote.setVisibility(View.GONE);
	}

	/**
	 * Empties both backing lists, creating them on first use, then loads the first page for the
	 * active mode, so a recreated view starts from empty lists.
	 */
	private void initialize() {		
		if (mResultValueListAll != null) {
			mResultValueListAll.clear();
		} else {
			mResultValueListAll = new ArrayList<VideoItem>();
		}
		
		if (mResultValueListSearch != null) {
			mResultValueListSearch.clear();
		} else {
			mResultValueListSearch = new ArrayList<VideoItem>();
		}

		//refresh list
		if (bSearching && !Util.isEmpty(mSearchContent)) {
			// A search restarts at page 1, while the all-videos list resumes at mPageIndexAll,
			// which initControl has just reset to 1.
			mPageIndex = 1;
			mResultValueList = mResultValueListSearch;
			getVideoList(true, mSearchContent);
		} else {
			mPageIndex = mPageIndexAll;
			mResultValueList = mResultValueListAll;
			getVideoList(true, "");
		}
	}

	private RequestHandle mRequestHandle;
	private HttpController mHttpController;
	private String mSearchContent;
	private EditText mEditText;
	private ImageView mDeleteImg;
	/**
	 * Builds the request from the current mPageIndex with page size 3, class type "yunqi" and the
	 * search text ("" for all videos), optionally shows the progress bar, and forwards the reply
	 * to mAsyncHttpResponseHandler only while the shown list is unchanged.
	 */
	private void getVideoList(boolean needProgress, final String searchContent) {
		
		RequestParams params = new RequestParams();
		params.put("userid", Constants.strMyInfoId);
		params.put("usertype", mApp.getRoleType());
		params.put("Page", mPageIndex+"");
		params.put("Size", 3);
		params.put("classidtype", "yunqi");
		params.put("searchcontent", searchContent);

		// Looked up on every call, so mProgress is set before either handler closes it.
		mProgress = (ProgressListBar) mContainer.findViewById(R.id.video_progressbar);
		if (needProgress) {
			mProgress.show();
		}

		// Captured per request; if the list is switched before the reply arrives, mListGeneration
		// has moved on and the reply is ignored.
		final int requestGeneration = mListGeneration;
		HttpPostRequest.post(mAttach, "Video.PageVideo", params.toString(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// A response for a list that was switched away from since the request is dropped.
				if (requestGeneration != mListGeneration) {
					return;
				}
				mAsyncHttpResponseHandler.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Stale failures are dropped too, so they cannot close the indicators of a newer
				// request.
				if (requestGeneration != mListGeneration) {
					return;
				}
				mAsyncHttpResponseHandler.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}
	
	/**
	 * Shared handler for current-generation replies: it parses the page and appends it to
	 * whichever list mResultValueList points to.
	 */
	private AsyncHttpResponseHandler mAsyncHttpResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {

			// Both indicators are closed before anything else, so they stop even on a null body or
			// a JSON error.
			mProgress.close(true);
			mListView.onRefreshComplete();
			if (response == null) {
				Toast.makeText(mAttach, R.string.activity_login_error_data, Toast.LENGTH_SHORT).show();
				return;
			}

			try {
				String result = new String(response);				
				JSONObject obj = new JSONObject(result);			
				// ResultType comes as a string; any value other than 1 leaves the list and page
				// number unchanged.
				int resultType = Integer.valueOf(obj.getString("ResultType")).intValue();
				if (resultType == 1)
				{
	    			JSONObject obj1 = new JSONObject(obj.getString("PageValue"));
	    			mTotalPageCount = obj1.getInt("TotalPageCount");
					mNoVideoNote.setVisibility(View.GONE);
	    			// Past the last page nothing is appended and mPageIndex stays put. If a search
	    			// gets TotalPageCount 0 on page 1, the note appears and the adapter is bound
	    			// to the emptied list, so the list shows blank.
	    			if (mPageIndex > mTotalPageCount) {
	    				if (bSearching && mPageIndex == 1) {
	    					mNoVideoNote.setVisibility(View.VISIBLE);
	    					//search no result should have blank list
	    					if (mAdapter == null ) {
	    						mAdapter = new ItemAdapter();
	    					    mListView.setAdapter(mAdapter);
	    					} else {
		                       	mAdapter.notifyData();
	    					}
	    				}
	    				return;
	    			}
	    			// Advanced before the items are parsed, so the next pull asks for the
	    			// following page.
	    			mPageIndex++;

	    			Type entityType = new TypeToken<List<VideoItem>>(){}.getType();										
	    			List<VideoItem> newsList = (List<VideoItem>) Json.JsonToObject(obj.getString("ResultValue"), entityType);
	    			// Appends to the list that was selected when the request was sent; responses
	    			// for a list switched away from are dropped before reaching here.
	    			mResultValueList.addAll(newsList);

					// An empty page neither creates nor refreshes the adapter.
					if (mResultValueList.size() > 0) {
		    			if (mAdapter == null) {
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
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// The page number and list stay unchanged, so the next pull repeats the same page.
			mProgress.close(true);
			mListView.onRefreshComplete();
		}
	};	

	@Override
	public void onResume() {
		super.onResume();
		// The title is set on every resume, so it is restored whenever this fragment becomes
		// visible again.
		initActionBar();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initActionBar() {
		mAttach.onCreateMenu(R.string.activity_main_tabhost_pregnant_video);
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
	 * Reads the list that mResultValueList points to at call time, so switching that field and
	 * notifying is enough to change what the list shows.
	 */
	private class ItemAdapter extends BaseAdapter {
		
		public ItemAdapter() {

		}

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
			ViewHolder holder;
			View result_view ;

			// A new row is inflated only when no recycled view is given; its holder is kept in the
			// view's tag for later reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				result_view = LayoutInflater.from(mAttach).inflate(R.layout.list_item_pregnant_video, parent, false);
				holder.title = (TextView) result_view.findViewById(R.id.video_title);
				holder.cover = (ImageView) result_view.findViewById(R.id.video_cover);
				holder.btnPlay = (ImageView) result_view.findViewById(R.id.video_play_btn);
				holder.tvDuration = (TextView) result_view.findViewById(R.id.video_duration);
				holder.hospitalName = (TextView) result_view.findViewById(R.id.video_hospital_txt);
				
				holder.btnCommend = (ImageView) result_view.findViewById(R.id.video_commend_img);
				holder.CommendLayout = result_view.findViewById(R.id.video_commend_layout);
				result_view.setTag(holder);
			} else {
				result_view = convertView;
				holder = (ViewHolder) result_view.getTag();
			}
			final ViewHolder finalHolder = holder;

			final VideoItem item = mResultValueList.get(position);
			holder.title.setText(item.Name);
			holder.hospitalName.setText(item.CategoryName);

			// time_second holds minutes, time_mini holds seconds
			int time_hour = item.Duration / 3600;
			int time_second = item.Duration / 60;
			if (time_hour != 0) {
				time_second = time_second - time_hour * 60;
			}
			int time_mini = item.Duration % 60;
			
			String strTime = String.format("%02d", time_second) + ":" + String.format("%02d", time_mini);
			if (time_hour != 0) {
				strTime = String.format("%02d", time_hour) + ":" + strTime;
			}
			holder.tvDuration.setText(strTime);
			holder.btnPlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty URL makes the play button do nothing; otherwise the title and URL
					// go to the player as extras.
					if (!Util.isEmpty(item.Url)){
						Intent intent = new Intent(mAttach, TXVideoPlayerActivity.class);
						intent.putExtra("title", item.Name);
						intent.putExtra("url", item.Url);
						startActivity(intent);
					}
				}
			});
			// Reset from the item on every bind, because a recycled holder may still carry the
			// state of another row.
			holder.isCommend = item.IsRecommend==0?false:true;
			holder.btnCommend.setImageResource(holder.isCommend?R.drawable.comment_good_blue:R.drawable.comment_good_gray);
			holder.btnCommend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rows already recommended send nothing, and a recommendation cannot be
					// withdrawn here.
					if (!finalHolder.isCommend) {
						RequestParams params = new RequestParams();
						params.put("userid", Constants.strMyInfoId);
						params.put("usertype", mApp.getRoleType());
						params.put("fileid", item.FileId);
						HttpPostRequest.post(mAttach, "Video.Recommend", params.toString(), new AsyncHttpResponseHandler() {
			
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								finalHolder.btnCommend.setImageResource(R.drawable.comment_good_blue);
								finalHolder.isCommend = true;
								// Also stored on the item, so the blue icon stays after the row is
								// recycled and bound again.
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
			// Tapping the surrounding layout sends the same recommend request as the icon.
			holder.CommendLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!finalHolder.isCommend) {
						RequestParams params = new RequestParams();
						params.put("userid", Constants.strMyInfoId);
						params.put("usertype", mApp.getRoleType());
						params.put("fileid", item.FileId);
						HttpPostRequest.post(mAttach, "Video.Recommend", params.toString(), new AsyncHttpResponseHandler() {
			
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								finalHolder.btnCommend.setImageResource(R.drawable.comment_good_blue);
								finalHolder.isCommend = true;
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

			// The local cache file is named after the video name inside the camera directory.
			final String finalCoverPath = Constants.LOCAL_PARAM_CAMERA_DIR+"/"+item.Name+"_cover.jpg";
			Log.e("Cover Img", "VideoCoverImg: " + finalCoverPath);
			File f = new File(finalCoverPath);
			// The tag records which cover this view expects, for checking when an async download
			// returns.
			holder.cover.setTag(finalCoverPath);
			// The cover is read from disk only if its resolved path lies inside the camera
			// directory and the file exists; otherwise it is downloaded from CoverUrl.
			final boolean coverInCacheDir = isInCameraDir(f);
			if(coverInCacheDir && f.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(finalCoverPath);
				holder.cover.setImageBitmap(bitmap);
			} else {
				HttpPostRequest.get(mAttach, item.CoverUrl, new AsyncHttpResponseHandler() {
					
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						if (responseBody != null) {
							Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(responseBody));
							// By now the view may have been recycled for another video, so the
							// bitmap is set only if the tag still names this cover.
							if (finalCoverPath.equals(finalHolder.cover.getTag())) {
								finalHolder.cover.setImageBitmap(bitmap);
							}
							// Covers whose path resolves outside the camera directory are shown
							// but never written, so they are downloaded again on every bind.
							if (!coverInCacheDir) {
								return;
							}
							//cache
							FileOutputStream out = null;
							try {
								out = new FileOutputStream(finalCoverPath);
								// Stored as JPEG at quality 90, and read back later by decodeFile
								// on the next bind.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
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
					}
				});
			}
			return result_view;
		}

		/**
		 * Canonical paths resolve ".." and links before comparing. The separator is appended so a
		 * sibling such as "/x/cam2/a.jpg" does not match base "/x/cam"; an IOException returns
		 * false, which turns off disk reads and writes for that cover.
		 */
		private boolean isInCameraDir(File file) {
			try {
				String base = new File(Constants.LOCAL_PARAM_CAMERA_DIR).getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					base = base + File.separator;
				}
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
		
		private class ViewHolder {
			TextView title;
			ImageView cover;
			ImageView btnPlay;
			TextView tvDuration;
			TextView hospitalName;

			ImageView btnCommend;
			View CommendLayout;
			Boolean isCommend;
		}
	}
}
