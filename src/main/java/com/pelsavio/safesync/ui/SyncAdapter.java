/*
 * Grid adapter that turns a list of ImageAndText items into fixed 100 by 100 pixel cells. Each
 * cell holds a thumbnail requested through one shared ImageDownloader and a share badge. Views are
 * recycled: a cell is inflated only when the grid passes no convertView, and its ViewCache holder
 * is kept in the view tag so reused cells skip view lookups. The styled background is read once in
 * the constructor and applied only when a cell is first inflated.
 */
package com.pelsavio.safesync.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelsavio.safesync.R;

import java.util.List;

public class SyncAdapter extends BaseAdapter {
	public static final int THUMBNAIL_WIDTH 	= 100;
	public static final int THUMBNAIL_HEIGHT 	= 100;

	private int mGridItemBackground;
	private Context mContext;
	
	private ImageDownloader imageDownloader = new ImageDownloader();	
	private List<ImageAndText> mImageAndTexts;

	public SyncAdapter(Context context, List<ImageAndText> imageAndTexts, GridView listView) {
		this.mContext = context;
		this.mImageAndTexts = imageAndTexts;
		
		// Reads the first attribute of the Gallery1 styleable. A result of 0 means no resource,
		// and getView then leaves the default background.
		TypedArray a = mContext.obtainStyledAttributes(R.styleable.Gallery1);
		mGridItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	public View getView(int p, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewCache viewCache;

		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.grid_item, null);
			v.setLayoutParams(new AbsListView.LayoutParams(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
			viewCache = new ViewCache(v);
			v.setTag(viewCache);
			
			if (mGridItemBackground > 0)
				v.setBackgroundResource(mGridItemBackground);

		} else {
			viewCache = (ViewCache) v.getTag();
		}
		
		ImageAndText imageAndText = mImageAndTexts.get(p);
		String imageUrl = imageAndText.getImageUrl();

		ImageView imageView = viewCache.getImageView();

		// The URL is set as the tag on every bind, so a recycled cell always carries the URL of
		// its current item, not the one it showed before.
		imageView.setTag(imageUrl);
		
		String type = imageAndText.getType();
		imageDownloader.download(imageUrl, type, imageView);

		// share icon - only show if it is shared
		ImageView shareIcon = viewCache.getShareIcon();
		// Both branches set visibility because a recycled cell may still show the badge from its
		// previous item. INVISIBLE keeps the badge's layout space.
		if (imageAndText.isShared())
			shareIcon.setVisibility(View.VISIBLE);
		else
			shareIcon.setVisibility(View.INVISIBLE);

		return v;
	}

	public int getCount() {
		return mImageAndTexts.size();
	}

	public Object getItem(int position) {
		ImageAndText imageAndText = mImageAndTexts.get(position);
		// Returns the item's own index value, not the ImageAndText object.
		return imageAndText.getIndex();
	}

	public long getItemId(int position) {
		return 0;
	}
}
