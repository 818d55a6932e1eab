/*
 * Shows image thumbnails in a grid and forwards user actions on them (open, delete, share,
 * unshare) as messages to a static UI handler set through setUIhandler. That handler must be set
 * before any item is clicked or chosen. Results come back on the instance handler, which is
 * registered with the Main data source and with ImageDownloader and passes each message to
 * doSomething. doSomething shows or dismisses a loading/deleting ProgressDialog and a download
 * progress dialog built by onCreateDialog. The static flags isCancel1Normal and isCancel2Normal
 * tell a dismissal done in code by dismissProgressDlg apart from one done by the user, which
 * cancels the open or finishes the activity. The long-click listener records the pressed item's
 * share state and action bits before the context menu is built from them.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.datamanager.DataManager;
import com.pelsavio.safesync.humyo.HumyoConstant;

/*
 * Used for thumbnail view 
 * 
 */
public class ImageList extends Activity {
	/**
	 * Built over dataSource.getThumbnail(0) and refreshed when MSG_IMAGE_LIST_READY arrives.
	 */
	private BaseAdapter mAdapter;
	GridView gridview;
	public static final String LOG_TAG ="SafeSync.UI.ImageList";
	RelativeLayout rl_title;
	TextView tv_offline;
	Message msg;
	/**
	 * Static, so every instance sends to the same handler. It is dereferenced without a null check
	 * in the click, context-menu and dismiss paths, so setUIhandler must run first.
	 */
	private static Handler uihandler = null;
	
	public static final int DLG_PROGRESS = 2;
	private View mProgressView;
	private ProgressBar mProgressBar;
	private TextView mProgressPercent;
	/**
	 * Static so that the static dismissProgressDlg can reach it; each showProgressDlg call
	 * replaces it with a new dialog.
	 */
	static ProgressDialog mPDialog;
	private static AlertDialog mProgressDlg;
	
	/**
	 * Each flag is set to true just before a dismiss done in code, so that dialog's dismiss
	 * listener skips the cancel logic; the listener then resets the flag to false.
	 */
	private static boolean isCancel1Normal = false;
	private static boolean isCancel2Normal = false;
	MainInterface dataSource;
	public static String s_ShareLink = null; 
	
    /**
     * isDeleting picks the dialog text, isOpening makes dismissAction cancel an open instead of
     * finishing, and a false isNeedCancelAction makes a user dismissal of the loading dialog do
     * nothing.
     */
    boolean isDeleting = false;
	boolean isOpening = false;
    boolean isNeedCancelAction = true;
    /**
     * Both are set by the long-click listener and read by onCreateContextMenu.
     */
    private boolean mIsShared = false;
	private int mAction = 0;
    
	/**
	 * Created with no looper argument during activity setup, so it binds to the main thread and
	 * doSomething runs on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			doSomething(msg);
		}
	};
	
	private void doSomething(Message msg)
	{
		switch( msg.what )
		{
		// refresh the thumbnails
		case HumyoConstant.MSG_IMAGE_LIST_READY:
		{
			// Closes the loading dialog that onCreate shows when thumbnails already exist.
			dismissProgressDlg();
			mAdapter.notifyDataSetChanged();
			break;
		}
		
		case HumyoConstant.MSG_IMAGE_DELETE_FAIL:
		{
			// Only clears the flag, so the next progress dialog says loading; no dialog is
			// dismissed here.
			isDeleting = false;
			break;
		}
		
		// offline
		case HumyoConstant.MSG_OFFLINE_SET:
		{
			setWorkStatus(false);
			break;
		}
		
		// online
		case HumyoConstant.MSG_ONLINE_SET:
		{
			setWorkStatus(true);
			break;
		}
		
		case HumyoConstant.MSG_DOWNLOAD_FINISH_SUCC:
		case HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL:
		{	
			dismissProgressDlg();
			break;
		}
		
		case HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL_OFFLINE:
		{
			dismissProgressDlg();
			break;
		}
		
		// download progress: arg1 is the new percent, arg2 the previous one
		case HumyoConstant.MSG_DOWNLOAD_PROGRESS:
		{
			// Adds only the difference between the two percents. For example, arg1 40 and arg2 25
			// advances the bar by 15. An update to 0 is skipped. mProgressPercent is
			// assumed non-null whenever the bar is.
			if( msg.arg1 > 0 && mProgressBar != null )
			{
				mProgressBar.incrementProgressBy(msg.arg1-msg.arg2);
				mProgressPercent.setText(msg.arg1 + "%");
			}
			break;
		}
		
		case HumyoConstant.MSG_DOWNLOAD_START:
		{		
			// showDialog calls onCreateDialog once and onPrepareDialog on every show, so the bar
			// restarts at 0 for each download.
			dismissProgressDlg();	
			showDialog(DLG_PROGRESS);
			break;		
		}
		
		case HumyoConstant.MSG_IMAGE_UPDATING:
		{
			isDeleting = false;
			Main.hasShownSameHint = false;
			// With isNeedCancelAction false, a user dismissing this dialog neither cancels nor
			// finishes.
			isNeedCancelAction = false;
			showProgressDlg();
			break;
		}
	
		case HumyoConstant.MSG_IMAGE_UNSHARE_SUCCESS:
		{
			isNeedCancelAction = false;
			showProgressDlg();
			break;
		}
		
		// share link is ready, send it by mail
		case HumyoConstant.MSG_IMAGE_SHARE_SUCCESS:
		{
			dismissProgressDlg();
			isNeedCancelAction = false;
			// The fresh loading dialog stays up while the send intent starts, until a later
			// message dismisses it.
			showProgressDlg();
			
			sendEmail(); 
			break;
		}
		
		case HumyoConstant.MSG_IMAGE_GET_SUCCESS:
		{
			dismissProgressDlg();
			break;
		}
		default:
			break;
		}
	}

    public static void setUIhandler(Handler _handler)
    {
	    uihandler = _handler;
    }

    private void setWorkStatus( boolean _isOnline )
    {
		if (_isOnline) {
			// INVISIBLE keeps the banner's layout space, so the grid does not shift when the
			// status toggles.
			tv_offline.setVisibility(View.INVISIBLE);
		} else {
			tv_offline.setVisibility(View.VISIBLE);
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate but still before setContentView, which is the order the
        // framework requires.
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
        setContentView(R.layout.gridview);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        
        rl_title     = (RelativeLayout)findViewById(R.id.title);
        tv_offline  = (TextView)findViewById( R.id.offline );
	    
	    if( initData() )
	        {   	
	        dataSource.setImageHandle(handler);
	        gridview = (GridView) findViewById(R.id.gridview); 
	        gridview.setEmptyView(findViewById(R.id.empty));
	        mAdapter = new SyncAdapter(getApplicationContext(),dataSource.getThumbnail(0),gridview);
	        gridview.setAdapter(mAdapter);
	        gridview.setColumnWidth(100);
	        
	        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					isOpening = true;
					Main.hasShownSameHint = false;					
					Message msg = uihandler.obtainMessage();
					msg.what = HumyoConstant.MSG_IMAGE_OPEN;
					// The adapter item's text must parse as an int, and that int is sent as the
					// image id in arg1.
					msg.arg1 = Integer.parseInt(mAdapter.getItem(position).toString());
					uihandler.sendMessage(msg);	                        
					// True here, so if the user dismisses this dialog, dismissAction sees
					// isOpening and sends MSG_CANCELOPENIMAGE.
					isNeedCancelAction = true;
					showProgressDlg();
	            }
	        });
	        
	        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        	public boolean onItemLongClick(AdapterView<?> parent,
	        		View view, int position, long id) {
	        		
	        		ImageAndText info = (ImageAndText) dataSource.getThumbnail(0).get(position);
	        		mIsShared = info.isShared();
	        		mAction = info.getAction();
	        				        		
	        		// Returns false so the long press is not consumed and the context menu
	        		// registered below still opens, using the fields set just above.
	        		return false;
	        		}
	        		});
	        registerForContextMenu(gridview);
	        
	        setWorkStatus(DataManager.isOnLine());
	        ImageDownloader.setImageListhandler(handler);
	        ImageDownloader.isNeedNotify = true;

	        // show loading
	        if( dataSource.getThumbnail(0).size() > 0 )
	        {
	            // The loading dialog is shown only when thumbnails exist; an empty list shows the
	            // empty view and no dialog.
	            isNeedCancelAction = true;
	            showProgressDlg();	
	        }
        }
     	else
     		finish();
    }
    
	/*
	 * Get the data source of the thumbnails.
	 */
	private boolean initData()
	{	
		dataSource = new Main();
		if( dataSource == null )
			return false;
		
		return true;
	}
    
    @Override
    public void onRestart()
    {
    	// reset UI
        setWorkStatus(DataManager.isOnLine());
        super.onRestart();
    }
    
    @Override
    public void onDestroy()
    {
    	// Clears static flags shared with Main and ImageDownloader when this screen is destroyed.
    	Main.isTNMode = false;
    	Main.hasShownSameHint = false;
    	ImageDownloader.isNeedNotify = true;
        super.onDestroy();
    }
        
    /*
     *  LOADING/DELETING progress dialog 
     */
    private void showProgressDlg()
    {
        // Only the newest dialog is kept in mPDialog, so dismissProgressDlg reaches that one.
        mPDialog = new ProgressDialog(this);
        String file = ImageList.this.getString(R.string.loading);
        if( isDeleting == true )
        {
        	// isDeleting is set after a delete is confirmed and cleared by MSG_IMAGE_DELETE_FAIL
        	// or MSG_IMAGE_UPDATING.
        	file = ImageList.this.getString(R.string.deleting_file);
        }
        
        if (file != null)
        {
            mPDialog.setMessage(file);
            mPDialog.setIndeterminate(true);
            mPDialog.setCancelable(true);
            mPDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                public void onDismiss(DialogInterface dialog) {
                	Log.d(LOG_TAG, "onDismiss_1:"+isCancel1Normal);
                	// If the user presses back while an image opens, isCancel1Normal is false and
                	// isNeedCancelAction is true, so dismissAction runs. After dismissProgressDlg
                	// the flag is true, so it is only reset.
                	if( isCancel1Normal == false && isNeedCancelAction )
                	{
                		dismissAction();
                	}
                	else
                	{
						isCancel1Normal = false;
                	}
                }});
            
            try 
            {
            	// Any exception from show is ignored, and the method returns with no visible
            	// dialog.
            	mPDialog.show();
            } catch (Exception e) {
            }

        }
    }
    
    private void dismissAction()
    {
    	// isOpening is true only between an item click and this cancel; a user cancelling any
    	// other cancellable loading dialog leaves the screen.
    	if( isOpening )
    	{
    		Log.d(LOG_TAG, "Cancel opening");
    		Message msg = uihandler.obtainMessage();
    		msg.what = HumyoConstant.MSG_CANCELOPENIMAGE;
    		uihandler.sendMessage(msg);
        	isOpening = false;
    	}
    	else
    	{
    		finish();
    	}            	
    }

    /**
     * Each flag is set before dismiss, so the dismiss listener, whenever it runs, treats this as a
     * dismissal done in code.
     */
    public static void dismissProgressDlg()
    {
	    if( mPDialog != null && mPDialog.isShowing() )
	    {
	        try
	        {
	            isCancel1Normal = true;
	            mPDialog.dismiss();
	        }
	        catch( Exception e )
	        {
	            Log.e(LOG_TAG, "dismiss Progress Dlg_1:" + e.toString());
	        }
	    }
	
	    if( mProgressDlg != null && mProgressDlg.isShowing() )
	    {
	        try
	        {
	            isCancel2Normal = true;
	            mProgressDlg.dismiss();
	        }
	        catch( Exception e )
	        {
	            Log.e(LOG_TAG, "dismiss Progress Dlg_2:" + e.toString());
	        }
	    }
    }
    
    /*
     * context menu to show the delete, share and unshare menu
     */
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.options);
        // delete allowed
        if ((mAction & 0x80000) == 0x80000) {
			// Item ids 1, 2 and 3 are matched in onContextItemSelected.
			menu.add(0, 1, 0, getString(R.string.delete));
		}

        // share allowed
        if ((mAction & 0x100) == 0x100) {
			menu.add(0, 2, 0, getString(R.string.share));

        	if(mIsShared)
			{
				menu.add(0, 3, 0, getString(R.string.unshare));
			}
        }    
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    
    /*
     * used for doing things intended for context menu
     */
    public boolean onContextItemSelected(MenuItem item) {
    	// Returning true consumes the selection, so nothing is sent while offline.
    	if(!Main.isOnline)
    	{
    		Toast.makeText(getApplicationContext(), getString(R.string.can_not_do_action),Toast.LENGTH_SHORT).show();
			return true;
    	}
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) return false;
        int pos = info.position;
        if (pos < 0) return false;
        
        // send message to the UI handler to do the job
        msg = uihandler.obtainMessage();
	    msg.arg1 = Integer.parseInt(mAdapter.getItem(pos).toString());
        
        if (item.getItemId() == 1) {
            msg.what = HumyoConstant.MSG_IMAGE_DELETE;
            // Delete waits for the user to confirm, while share and unshare are sent at once.
            showDeleteAskDlg();
        }
        else if (item.getItemId() == 2) {
            msg.what = HumyoConstant.MSG_IMAGE_SHARE;
            uihandler.sendMessage(msg);
        }
        else if (item.getItemId() == 3) {
            msg.what = HumyoConstant.MSG_IMAGE_UNSHARE;
            uihandler.sendMessage(msg);
        }
        
        return super.onContextItemSelected(item);
    }
    
    private void showDeleteAskDlg()
    {
    	new AlertDialog.Builder(this)
        .setTitle(R.string.delete_file)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	// The message is sent first, then isDeleting makes the dialog say deleting.
            	// isNeedCancelAction false makes a user dismissal do nothing.
            	if( msg != null )
            		uihandler.sendMessage( msg );
            	isDeleting = true;
            	isNeedCancelAction = false;
            	showProgressDlg();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
    }
    
    @Override
    public void onContextMenuClosed(Menu menu)
    {
    	super.onContextMenuClosed(menu);
    }
    
    /*
     * download progress bar should be re-set before display again
     */
    protected void onPrepareDialog(int id, Dialog dlg) {
	    // The dialog object is reused across downloads, and MSG_DOWNLOAD_PROGRESS adds
	    // differences. Starting from 0 keeps the bar at the latest percent: updates 25 then 40
	    // leave it at 40.
	    switch (id) {
	    case DLG_PROGRESS:
	        if (mProgressDlg != null)
	            mProgressDlg.setTitle(R.string.download_progress);
	        
	        if (mProgressBar != null)
	        {
	            mProgressBar.setProgress(0);
	            mProgressBar.setMax(Main.FULL_PROGRESS);
	        }
	        
	        if (mProgressPercent != null)
	            mProgressPercent.setText("0%");
	        break;
	    default:
	        break;
	    }
    }
    
    /*
     * download progress bar
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(getApplicationContext());
		
		switch (id) 
		{
			case DLG_PROGRESS:
			{
			    mProgressView = factory.inflate(R.layout.progress_dialog, null);
			    mProgressBar = (ProgressBar) mProgressView
			            .findViewById(R.id.progressbar);
			    mProgressBar.setProgress(0);
			    mProgressBar.setMax(Main.FULL_PROGRESS);
			    
			    mProgressPercent = (TextView) mProgressView
			            .findViewById(R.id.percent);
			    
			    mProgressDlg = new AlertDialog.Builder(this)
			            .setTitle(R.string.app_name).create();
			    mProgressDlg.setView(mProgressView);
			    // If the user dismisses the dialog (flag false), the open is cancelled; a
			    // dismissal done in code only resets the flag.
			    mProgressDlg.setCancelable(true);
			    mProgressDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
			                public void onDismiss(DialogInterface dialog) {
			                	Log.d(LOG_TAG, "onDismiss_2:"+isCancel2Normal);
			                	if( isCancel2Normal == false )
			                	{
			                		Message msg = uihandler.obtainMessage();
			                		msg.what = HumyoConstant.MSG_CANCELOPENIMAGE;
			                		uihandler.sendMessage(msg);
			                	}
			                	else
			                	{
			                		isCancel2Normal = false;
			                	}
			                }});
			    
			    dialog = mProgressDlg;
			    
			    break;
			}
			
			default:
			    break;
		}
		
		// Null for any id other than DLG_PROGRESS.
		return dialog;
	}
    
    private void sendEmail()
    {
    	String mailContent = getString(R.string.share_mail_content);
    	// The link is appended only when non-empty; otherwise the body is just the template text.
    	if( s_ShareLink != null && s_ShareLink.length() > 0 )
    	{
    		mailContent = mailContent + s_ShareLink;
    	}
    	
    	final Intent emailIntent = new Intent(
				Intent.ACTION_SEND);
		
		emailIntent.putExtra(Intent.EXTRA_TEXT, mailContent);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
		// ACTION_SEND with text/plain lets the system offer any app that accepts plain text.
		emailIntent.setType("text/plain");
		startActivity(emailIntent);
    }
}
