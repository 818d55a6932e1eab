/*
 * Builds each row of a file list from TypeAndText items, showing the name, date, size, share badge
 * and a type icon. Folder and team-space rows hide date and size. Rows are recycled through a
 * ViewHolder stored as the view's tag. While rows are drawn, the adapter also pages: reaching the
 * last row of the last loaded page sends MSG_LIST_PAGE to the static handler set through
 * setUIhandler, which must be set before the list is shown.
 */
package com.pelsavio.safesync.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.humyo.HumyoConstant;

import java.util.List;

/*
 * Create layout for list view and messages  from data set
 */
public class ListAdapter extends ArrayAdapter<TypeAndText> {
    private LayoutInflater mInflater;
    /**
     * Static, so all adapters share it; getView uses it without a null check.
     */
    private static Handler uihandler = null;
    
    public static void setUIhandler(Handler _handler)
    {
    	uihandler = _handler;
    }
    
    public ListAdapter(Context context, List<TypeAndText> list,ListView listView) {
        // getView inflates its own row layout, so the resource id passed here is 0.
        super(context, 0, list);
        mInflater = LayoutInflater.from(context);
    }
    
	/*
	 * Create the holder to contain all widgets of every item view
	 */
    static class ViewHolder {
        TextView name;
        ImageView icon;
        ImageView share_icon;
        TextView size;
        TextView date;
    }

    /*
     * Create layout for per item view
     */    
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A recycled view's tag must be the ViewHolder set below.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.image_and_text_row, null);
            
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.image);
            holder.share_icon = (ImageView) view.findViewById(R.id.share_icon);
            holder.name = (TextView) view.findViewById(R.id.text);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.size = (TextView) view.findViewById(R.id.size);
            
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        
        
        TypeAndText ti;
		// If getItem throws, the method returns null instead of a row.
		try {
			ti = getItem(position);
		} catch (Exception e) {
			return null;
		}
        
        holder.name.setText(ti.getText());
         
        // setText(null) shows nothing, so a recycled row drops the date or size it had before.
        holder.date.setText(ti.getDate());
        holder.size.setText(ti.getSize());
        
        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)holder.share_icon.getLayoutParams();
        // Reset on every bind because a recycled row may carry the other kind's margin.
        rl.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        rl.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // Container types: the folder and the four team-space kinds.
        if( ti.getType().equals(HumyoConstant.FOLDER)
        || ti.getType().equals(HumyoConstant.TEAMSPACE)
        || ti.getType().equals(HumyoConstant.TEAMSPACE_EDITOR)
        || ti.getType().equals(HumyoConstant.TEAMSPACE_OWNER)
        || ti.getType().equals(HumyoConstant.TEAMSPACE_VIEWER))
        {
        	holder.size.setVisibility(View.GONE);
        	holder.date.setVisibility(View.GONE);       	
        	// Container rows, whose date and size are hidden, get a bottom margin of 10 under the
        	// share icon; file rows get 0.
        	rl.bottomMargin = 10;

        }
        else
        {
	        holder.size.setVisibility(View.VISIBLE);
	        holder.date.setVisibility(View.VISIBLE);
	        rl.bottomMargin = 0;
         }   
        holder.share_icon.setLayoutParams(rl);                                
        
        if (ti.isShared()) {
            holder.share_icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so names line up whether or not a row is shared.
            holder.share_icon.setVisibility(View.INVISIBLE);
        }
        
        // Every team-space kind uses the teamfolder icon, and DEFAULT and unmatched types both get
        // the unknown icon.
        if (ti.getType().equals(HumyoConstant.FOLDER)) {
            holder.icon.setImageResource(R.drawable.folder);
        } else if (ti.getType().equals(HumyoConstant.AUDIO)) {
            holder.icon.setImageResource(R.drawable.music);
        } else if (ti.getType().equals(HumyoConstant.VIDEO)) {
            holder.icon.setImageResource(R.drawable.video);
        } else if (ti.getType().equals(HumyoConstant.IMAGE)) {
            holder.icon.setImageResource(R.drawable.image);
        } else if (ti.getType().equals(HumyoConstant.TEXT)) {
            holder.icon.setImageResource(R.drawable.text);
        } else if (ti.getType().equals(HumyoConstant.WEBPAGE)) {
            holder.icon.setImageResource(R.drawable.web);
        }else if (ti.getType().equals(HumyoConstant.MSWORD)) {
            holder.icon.setImageResource(R.drawable.word);
        }else if (ti.getType().equals(HumyoConstant.MSEXCEL)) {
            holder.icon.setImageResource(R.drawable.excel);
        }else if (ti.getType().equals(HumyoConstant.MSPPT)) {
            holder.icon.setImageResource(R.drawable.ppt);
        }else if (ti.getType().equals(HumyoConstant.PDF)) {
            holder.icon.setImageResource(R.drawable.pdf);
        }else if (ti.getType().equals(HumyoConstant.ZIP)) {
            holder.icon.setImageResource(R.drawable.zip);
        }else if (ti.getType().equals(HumyoConstant.MSACCESS)){
        	holder.icon.setImageResource(R.drawable.access);
        }else if( ti.getType().equals( HumyoConstant.FLASH ) ){	
        	holder.icon.setImageResource(R.drawable.flash);
        }else if( ti.getType().equals( HumyoConstant.EXE ) ){	
        	holder.icon.setImageResource(R.drawable.exe);
        }else if (ti.getType().equals(HumyoConstant.TEAMSPACE)) {
            holder.icon.setImageResource(R.drawable.teamfolder);
        }else if (ti.getType().equals(HumyoConstant.TEAMSPACE_OWNER)) {
            holder.icon.setImageResource(R.drawable.teamfolder);	
        }else if (ti.getType().equals(HumyoConstant.TEAMSPACE_EDITOR)) {
            holder.icon.setImageResource(R.drawable.teamfolder);
        }else if (ti.getType().equals(HumyoConstant.TEAMSPACE_VIEWER)) {
            holder.icon.setImageResource(R.drawable.teamfolder);
        }else if (ti.getType().equals(HumyoConstant.DEFAULT)) {
            holder.icon.setImageResource(R.drawable.unknown);
        } else {
            holder.icon.setImageResource(R.drawable.unknown);
        }
        
        
        /*
         *  when the last item of the last loaded page is shown, ask for the next items
         */
        if( position % Main.ONE_PAGE_NUMBER == (Main.ONE_PAGE_NUMBER - 1) &&
        	(position / Main.ONE_PAGE_NUMBER) == (Main.getCurrentTotalPages() - 1) )
        {
       	    // If ONE_PAGE_NUMBER were 20 with 2 pages loaded, position 39 gives 39 % 20 = 19 and
       	    // 39 / 20 = 1 = 2 - 1, so the next page is requested; position 19 no longer fires.
       	    Message msg = uihandler.obtainMessage();
       	    msg.what = HumyoConstant.MSG_LIST_PAGE;
       	    // getView can run again for the same row, for example on scrolling back, so this
       	    // request may be sent more than once for one page.
       	    msg.arg1 = position;
       	    uihandler.sendMessage(msg);	
        }   
        return view;
    }
}
