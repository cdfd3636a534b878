/*
 * Binds a list of ImageInfo records to a two-column grid of cells, each showing a thumbnail, a
 * jaundice reading and its time. getView reuses recycled cells through a ViewHolder kept as the
 * view tag. It formats the reading in the unit chosen in shared preferences and colours the cell
 * by risk letter. Each thumbnail's ImageOnclick listener opens PreviewImageActivity with the whole
 * list, the clicked index and an ImageBDInfo holding the bounds to enlarge into.
 */
package com.sytetec.nuzad.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.R;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter {
	private Context context; 
	private ArrayList<ImageInfo> data;
	private final static int mGridCount = 2;//每行显示列数

	/**
	 * Shared by every click listener of this adapter; each click rewrites its fields before
	 * putting it into the Intent.
	 */
	private ImageBDInfo bdInfo;
	
	public GridViewAdapter(Context context, ArrayList<ImageInfo> datalist) {
		this.context = context;
		this.data = datalist;
		bdInfo = new ImageBDInfo();//放大Bitmap时使用
	}
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View gridView = null;
		ViewHolder holder = null;
		// This local shadows the list field for the rest of getView, so the image URL loaded below
		// comes from this item.
		final ImageInfo data = this.data.get(position);
		// A null convertView means no recycled cell: inflate one and cache its child views in a
		// ViewHolder tag so reuse skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			gridView = View.inflate(context, R.layout.grid_view, null);
			holder.gridimage = (ImageView) gridView.findViewById(R.id.gridimage);
			holder.jaundiceValue = (TextView)gridView.findViewById(R.id.jaundiceValue);
			holder.jaundiceTime = (TextView)gridView.findViewById(R.id.jaundiceTime);
			holder.gridLayout = gridView.findViewById(R.id.gridLayout);
			gridView.setTag(holder);
		} else {
			gridView = convertView;
			holder = (ViewHolder) gridView.getTag();
		}
		ImageInfo info = this.data.get(position);
		Log.e("ImageInfo", "=============== " + position + " ===============");
		Log.e("ImageInfo", info.url);
		Log.e("ImageInfo", info.jaundiceValue);
		Log.e("ImageInfo", info.jaundiceRisk);
		Log.e("ImageInfo", info.jaundiceTime);
		SharedPreferences preferences = context.getSharedPreferences(Constants.strMyMobile, Context.MODE_PRIVATE);
		//根据获取的默认单位显示mg/dL或者μmol/L
		if (preferences.getBoolean(Constants.IsMgdL, true) || info.jaundiceValue.isEmpty()) {
			holder.jaundiceValue.setText(info.jaundiceValue + " mg/dL");
		} else {
			float value = Float.valueOf(info.jaundiceValue);
			// Converts mg/dL to μmol/L with factor 17.1, rounded to one decimal: 12.3 gives
			// 210.33, times 10 is 2103.3, rounded 2103, divided by 10 is 210.3.
			float tranceData = Math.round(value * 17.1f * 10f) / 10f;
			holder.jaundiceValue.setText(tranceData + " μmol/L");
		}
		holder.jaundiceTime.setText(info.jaundiceTime);
		// Only L, M and H set the background and text colour; any other value leaves whatever the
		// cell already had.
		if (info.jaundiceRisk.equals("L")) {
			holder.gridLayout.setBackgroundResource(R.drawable.color_corner_green_light);
			holder.jaundiceValue.setTextColor(gridView.getResources().getColor(R.color.normal_result));
		} else if (info.jaundiceRisk.equals("M")){
			holder.gridLayout.setBackgroundResource(R.drawable.color_corner_orange_light);
			holder.jaundiceValue.setTextColor(gridView.getResources().getColor(R.color.high_result));
		} else if (info.jaundiceRisk.equals("H")){
			holder.gridLayout.setBackgroundResource(R.drawable.color_corner_red_light);
			holder.jaundiceValue.setTextColor(gridView.getResources().getColor(R.color.higher_result));
		}
		ImageLoaders.setsendimg(data.url, holder.gridimage);//异步下载图片
		// A new listener is set on every bind, so a recycled cell opens the index it currently
		// shows.
		holder.gridimage.setOnClickListener(new ImageOnclick(position, holder.gridimage));
		return gridView;
	}

	public class ViewHolder {
		ImageView gridimage;
		View gridLayout;
		TextView jaundiceValue;
		TextView jaundiceTime;
	}

	/**
	 * Adds 0.5 before the int cast to round half up: at density 1.5, 3 dp is 4.5, plus 0.5 is 5.0,
	 * giving 5 pixels.
	 */
	public int dip2px(float paramFloat) {
		return (int) (paramFloat * context.getResources().getDisplayMetrics().density + 0.5F);
	}

	private class ImageOnclick implements View.OnClickListener {
		private int index;//想要显示的图片的位置
		private ImageView imageView;
		
		public ImageOnclick(int index, ImageView imageView) {
			this.index = index;
			this.imageView = imageView;
		}

		@Override
		public void onClick(View v) {
			// The adapter's context must be a GridViewActivity, because its grid and Width and
			// Height fields are read here.
			GridViewActivity grivity = (GridViewActivity) context;
			int top = grivity.gridView.getChildAt(0).getTop();

			int firstRow = grivity.gridView.getFirstVisiblePosition();
			firstRow = firstRow / 2;
			// Two columns per row: row is index / 2 and column is index % 2, so index 5 is row 2,
			// column 1.
			int column = index;
			int row = index / 2;
			column = column % 2;
			Log.e("1", "高==" + top + "=" + firstRow + "b=" + column);
			bdInfo.width = (grivity.Width - (dip2px(2) * 2)) / 2.0F;
			bdInfo.height = bdInfo.width;
			bdInfo.x = dip2px(1) + bdInfo.width * column + dip2px(2) * column;
			bdInfo.y = dip2px(1) + bdInfo.height * (row - firstRow) + top + (row - firstRow)
					* dip2px(2) + grivity.gridView.getTop() - dip2px(1);

			// The bounds passed on are a square as wide as the activity's Width, centred: Width
			// 1080 and Height 1920 give x 0 and y 420.
			bdInfo.width = grivity.Width;
			bdInfo.height = grivity.Width;
			bdInfo.x = (grivity.Width - bdInfo.width) / 2;
			bdInfo.y = (grivity.Height - bdInfo.height) / 2;
			Intent intent = new Intent(context, PreviewImageActivity.class);
			// Here data is the adapter's whole list, not one item, so the preview gets every image
			// plus the clicked index.
			intent.putExtra("data", data);
			intent.putExtra("bdinfo", bdInfo);
			intent.putExtra("index", index);
			intent.putExtra("type", 0);
			context.startActivity(intent);
			grivity.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_from_left);
		}
	}
}
