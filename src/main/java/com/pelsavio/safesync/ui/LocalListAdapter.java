/*
 * Renders each TypeAndName entry as a row with an icon chosen by its type, its name, and its size
 * text, which is hidden for folders. Rows are inflated from icon_and_name once and reused through
 * a ViewHolder kept in the view's tag, so recycled rows skip the findViewById lookups. Every entry
 * must carry a non-null type because getView calls equals on it; LocalFileList's fillers set one
 * for each entry.
 */
package com.pelsavio.safesync.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.humyo.HumyoConstant;

import java.util.List;

public class LocalListAdapter extends ArrayAdapter<TypeAndName>
{
	private LayoutInflater mInflater;

	public LocalListAdapter(Context context, List<TypeAndName> objects, ListView listview)
	{
	    // Resource id 0 is passed because getView inflates its own layout and never uses the
	    // ArrayAdapter default.
	    super(context, 0, objects);
	    mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Caches the three child views of a row so a recycled view can be rebound without searching
	 * its hierarchy.
	 */
	static class ViewHolder
	{
		ImageView icon;
		TextView name;
		TextView size;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// A null convertView means there is no row to recycle, so one is inflated and its holder
		// attached with setTag; otherwise the holder is read back from the tag.
		if (convertView == null)
		{
		    convertView = mInflater.inflate(R.layout.icon_and_name, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.image);
			holder.name = (TextView) convertView.findViewById(R.id.text);
			holder.size = (TextView) convertView.findViewById(R.id.size);
			convertView.setTag(holder);
		}
		else
		{
		   holder = (ViewHolder) convertView.getTag();
		}
		
		TypeAndName typeAndname = getItem(position);
		holder.name.setText(typeAndname.getName());
		
		// Visibility is set on both branches because a recycled row may still have the size hidden
		// from a previous folder entry.
		if (typeAndname.getType().equals(HumyoConstant.FOLDER)) {
			holder.size.setVisibility(View.GONE);
		} else {
			holder.size.setVisibility(View.VISIBLE);
			holder.size.setText(typeAndname.getSize());
		}
		
		// Type strings map to icons; DEFAULT and any unrecognised type both get the unknown icon.
		if (typeAndname.getType().equals(HumyoConstant.FOLDER))
		{
			holder.icon.setImageResource(R.drawable.folder);
		}
		else if (typeAndname.getType().equals(HumyoConstant.AUDIO))
		{
			holder.icon.setImageResource(R.drawable.music);
		}
		else if (typeAndname.getType().equals(HumyoConstant.VIDEO))
		{
			holder.icon.setImageResource(R.drawable.video);
		}
		else if (typeAndname.getType().equals(HumyoConstant.IMAGE))
		{
			holder.icon.setImageResource(R.drawable.image);
		}
		else if (typeAndname.getType().equals(HumyoConstant.TEXT))
		{
			holder.icon.setImageResource(R.drawable.text);
		}
		else if (typeAndname.getType().equals(HumyoConstant.WEBPAGE))
		{
			holder.icon.setImageResource(R.drawable.web);
		}
		else if (typeAndname.getType().equals(HumyoConstant.MSWORD))
		{
			holder.icon.setImageResource(R.drawable.word);
		}
		else if (typeAndname.getType().equals(HumyoConstant.MSEXCEL))
		{
			holder.icon.setImageResource(R.drawable.excel);
		}
		else if (typeAndname.getType().equals(HumyoConstant.MSPPT))
		{
			holder.icon.setImageResource(R.drawable.ppt);
		}
		else if (typeAndname.getType().equals(HumyoConstant.PDF))
		{
			holder.icon.setImageResource(R.drawable.pdf);
		}
		else if (typeAndname.getType().equals(HumyoConstant.DEFAULT))
		{
			holder.icon.setImageResource(R.drawable.unknown);
		}
		else
		{
			holder.icon.setImageResource(R.drawable.unknown);
		}

		return convertView;
	}
}
