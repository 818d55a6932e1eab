/*
 * Shows one remote folder at a time as a paged list and runs every file operation on it through
 * the shared DataManager dm. showFolder chooses between a cached and an online listing and starts
 * a job through requestListDir. dm posts results to uihandler, and doThings acts on listing,
 * download and upload results only when their job ID matches the job last started. showDir stores
 * each returned page in the parallel lists mHfile and mListNodes and rebuilds the list rows and
 * thumbnail entries from all pages. mCurAction records the running operation, so dismissing a
 * progress dialog cancels the right job.
 */
package com.pelsavio.safesync.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.datamanager.DataManager;
import com.pelsavio.safesync.datamanager.TaskResult;
import com.pelsavio.safesync.humyo.HumyoConstant;
import com.pelsavio.safesync.humyo.HumyoFile;
import com.pelsavio.safesync.humyo.HumyoNode;
import com.pelsavio.safesync.humyo.HumyoUri;
import com.pelsavio.safesync.util.NetChecker;
import com.pelsavio.safesync.util.SharedFileControl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Main extends ListActivity implements MainInterface {
	
	/**
	 * UI WorkMode:
	 * NULL: initial status
	 * Action_List_Dir: list Dir,from screen or back
	 * Action_Create_Folder: Create Folder
	 * Action_Delete_Folder: Delete Folder
	 * Action_Rename_Folder: Rename Folder
	 * Action_Upload: Upload from local
	 * Action_Download_File: Download file
	 * Action_Delete_File: Delete file
	 * Action_Rename_File: Rename file
	 */
	private enum Action{
		/**
		 * showDir also moves into this state after a listing unless a download or upload is
		 * running. dismissAllAction arms swipe paging when a listing in this state is cancelled.
		 */
		Action_List_Dir,
		Action_Upload,
		Action_Create_Folder,
		Action_Rename_Folder,
		Action_Delete_Folder,
		Action_Rename_File,
		Action_Delete_File,
		/**
		 * Set only when the image list asks for a deletion through MSG_IMAGE_DELETE; no progress
		 * dialog of this activity is shown for it.
		 */
		Action_Delete_Image,
		Action_Download_File,
		Action_Open_Stream,
		/**
		 * Set while a picture is recompressed before upload. If the user dismisses the progress
		 * dialog in this state, mShouldUploadImage is cleared and the compressed local picture is
		 * deleted instead of uploaded.
		 */
		Action_Compressing,
		NULL
	}
	
	/**
	 * File type to be upload
	 * Photo: File from photo
	 * Video: Video from record
	 * Normal: normal type online
	 */
	private enum FileType{
		/**
		 * File_Photo marks a camera capture whose file is deleted after its upload ends or is
		 * refused. File_Video uploads mVideoFileName with mStrVideoType. File_Normal covers picked
		 * files.
		 */
		File_Normal,
		File_Photo,
		File_Video
	}

	public static final String LOG_TAG = "SafeSync.UI.Main";

	/**
	 * Static; filled from the first home listing in showDir and passed to getResumeUploadFileTask
	 * to find an interrupted upload.
	 */
	private static String userUri = "";
	public static DataManager dm = DataManager.getInstance();
	
	/**
	 * Static, so the rows outlive an instance; initData clears them before the adapter is built,
	 * and setFileArray rebuilds them from every cached page.
	 */
	private static ArrayList<TypeAndText> mFileArray = new ArrayList<TypeAndText>();

	/**
	 * Static thumbnail entries handed to the image list through getThumbnail. Only nodes with a
	 * thumbnail are added, each tagged with its flat index across pages.
	 */
	private static ArrayList<ImageAndText> mFileGridArray = new ArrayList<ImageAndText>();
	/**
	 * mHfile and mListNodes move in step: element k holds page k+1 of the current folder and that
	 * page's nodes. mHfile.get(0) serves as the current folder for uploads, new folders, parent
	 * lookups and menus, so those paths first check that the list is not empty.
	 */
	private ArrayList<HumyoFile> mHfile = new ArrayList<HumyoFile>();// cache all humyoFiles
	private static ArrayList<ArrayList<HumyoNode> > mListNodes = new ArrayList<ArrayList<HumyoNode>>();// cache all nodes of humyoFiles
	/**
	 * Folder URIs listed at least once. When online, showFolder asks the server for a folder
	 * missing from this list, and reads a listed folder through the offline API unless a refresh
	 * is requested.
	 */
	private ArrayList<String> mAccessPathList;// if all contents of the folder are fetched
	private ArrayList<String> pList;

	/**
	 * Folder and page pairs for pages after the first, recorded in showDir; listPage reads them to
	 * decide whether the next page comes from cache or from the server.
	 */
	private ArrayList<PathAndPage> mAccessPathAndPageList;// if all contents of the page are fetched

	public static boolean isOnline = false;
	private IntentFilter mFilter;
	private BroadcastReceiver mReceiver;
	public static boolean isTNMode = false;
	/**
	 * In image-list mode, several error cases show their toast only while this flag is false and
	 * then set it, so repeated failures give a single hint.
	 */
	public static boolean hasShownSameHint = false;
	
	public static final int MENU_ITEM_RANEME = 1;
	public static final int MENU_ITEM_DELETE = 2;
	public static final int MENU_ITEM_SHARE = 3;
	public static final int MENU_ITEM_UNSHARE = 4;
	public static final int DLG_CREATE_FOLDER = 1;
	public static final int DLG_RENAME_FOLDER = 2;
	public static final int DLG_DELETE_FOLDER = 3;
	public static final int DLG_UPLOAD_SELECT = 4;
	public static final int DLG_RESUEM_UPLOAD = 5;
	public static final int DLG_UPLOAD_FILE = 6;
	public static final int DLG_CANNOT_UPLOAD = 7;
	public static final int DLG_CANNOT_DOWNLOAD = 8;
	public static final int DLG_PROGRESS = 9;
	public static final int DLG_ITEM_NOT_EXIST = 10;

	TelephonyManager mTelephonyMgr = null;
	TeleListener mTeleListener = null;

	private static Handler imageHandler = null;//image list handler
	private static Handler offlineHandler = null;//for offline ask
	private static Handler LocalFileHandler = null;//for local file list job
	private static Handler wvHandler = null;//for web view job
	
	private String mHomePath;

	public static boolean s_isLoadNormal = false;
	public static boolean s_isLogin = true;

	/**
	 * Last percentage applied to mProgressBar. Progress messages carry an absolute percentage, and
	 * the bar is advanced by the difference from this value; onPrepareDialog resets it to 0 for
	 * each progress dialog.
	 */
	private static int s_progress = 0;
	public static final int FULL_PROGRESS = 100;
	public static final int ORIGIN_PROGRESS = 0;
	/**
	 * Flat list positions map to pages by this size: position 234 is entry 34 of page index 2,
	 * which is page 3 of the folder.
	 */
	public static final int ONE_PAGE_NUMBER = 100;//one page including 100 files and folder
	/**
	 * Number of pages cached for the current folder, copied from mListNodes.size() by
	 * getCurrentTotalPages. showDir compares the arriving page number against it to chain a
	 * refresh through every page shown, and the back key sets it to 1.
	 */
	private static int mTotalShownPage = 0;//current total shown page, user can see and get,not all

	private String mCurDir;

	private AlertDialog mFolderDlg;
	/**
	 * mFolderName belongs to the create dialog, mFolderNameEdt to the rename dialog and mFileName
	 * to the upload-name dialog; the text watcher tells them apart by comparing their editables.
	 */
	private EditText mFolderName;// only for create folder;
	private View mFolderView;

	private AlertDialog mFolderNameDlg;
	private EditText mFolderNameEdt;
	private View mFolderNameView;
	private TextView mFolderNameHint;

	private AlertDialog mFileDlg;
	private EditText mFileName;// only for upload file name;
	private View mFileView;

	/**
	 * mPDialog is the spinner used for listings, folder operations and compression; mProgressDlg
	 * is the percentage dialog used for uploads and downloads. dismissProgressDlg closes both.
	 */
	private ProgressDialog mPDialog;
	private AlertDialog mProgressDlg;
	private View mProgressView;
	private ProgressBar mProgressBar;
	private TextView mProgressPercent;

	private AlertDialog mUploadSelectDlg;

	private AlertDialog mResumeUploadDlg;
	
	/**
	 * Row selected in the upload source dialog; it starts at 0, which opens the local file list.
	 */
	private int mUploadSelectIndex = 0;

	public static final String IMAGE_TYPE_PRIX = "image";
	
	NetChecker mNetCh = null;

	/**
	 * Folder under external storage that holds camera captures and recompressed pictures.
	 */
	public static final String TEMP_DIR = ".safesync4tmp";

	private File mTmpDir;

	/**
	 * Copied from the long-pressed node; decides whether the context menu offers unshare.
	 */
	private boolean mIsShared;
	private String mLink;

	private ListAdapter mFileAdapter;

	private String mFName;
	private String mFPath;
	/**
	 * URI prefix of cached folder listings to forget once the pending create, rename, delete or
	 * share finishes; modifyAccessed(String) consumes it and sets it back to null.
	 */
	private String mRemovePath = null;

	/**
	 * Forces the soft keyboard open whenever one of the name fields gains focus.
	 */
	View.OnFocusChangeListener FCListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (hasFocus) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
	};
	
	/**
	 * Strips every '/' and '\' from whichever of the three name fields changed, e.g. "a/b" becomes
	 * "ab", then moves the cursor to the end and shows a hint. setText fires this watcher again,
	 * but the second pass finds no separator and stops.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		public void afterTextChanged(Editable arg0) {
			if (mFolderNameEdt != null
					&& mFolderNameEdt.getEditableText().equals(arg0)) {
				String s = arg0.toString();
				if (s.contains("/") || s.contains("\\")) {
					s = s.replace("/", "");
					s = s.replace("\\", "");
					mFolderNameEdt.setText(s);
					Selection.setSelection(mFolderNameEdt.getText(), mFolderNameEdt.getText().length());
					showHint(R.string.name_invalid,Toast.LENGTH_SHORT);
				}
			} else if (mFolderName != null && mFolderName.getEditableText().equals(arg0)) {
				String s = arg0.toString();
				if (s.contains("/") || s.contains("\\")) {
					s = s.replace("/", "");
					s = s.replace("\\", "");
					mFolderName.setText(s);
					Selection.setSelection(mFolderName.getText(), mFolderName.getText().length());
					showHint(R.string.name_invalid,Toast.LENGTH_SHORT);
				}
			} else if (mFileName != null && mFileName.getEditableText().equals(arg0)) {
				String s = arg0.toString();
				if (s.contains("/") || s.contains("\\")) {
					s = s.replace("/", "");
					s = s.replace("\\", "");
					mFileName.setText(s);
					Selection.setSelection(mFileName.getText(), mFileName.getText().length());
					showHint(R.string.name_invalid,Toast.LENGTH_SHORT);
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};

	/**
	 * The camera capture is renamed to this tmp_ path before recompression; CreateFileFromBitmap
	 * deletes it before writing the smaller copy.
	 */
	private String mCamerTmpFile;
	/**
	 * Path the camera writes to: the temp folder, the current millisecond count and .jpg. After
	 * recompression the smaller file replaces the capture at this same path.
	 */
	private String mCamerFileName = null;
	private String mVideoFileName = null;
	private FileType mFileType;
	/**
	 * Extensions appended to the name typed in the upload dialog; mStrVideoType is replaced by the
	 * recorded clip's own extension when its display name has one.
	 */
	private String mStrPhotoType = ".jpg";
	private String mStrVideoType = ".3gp";
	/**
	 * Timestamps from getTime2String taken when a capture starts; onPrepareDialog offers them as
	 * the default upload name.
	 */
	private String mCamerTime = null;
	private String mVideoTime = null;
	private String mUploadfileName;
	private String mUploadDestName;
	/**
	 * Recompressed copy of a picked local picture, written to the temp folder with the tmp_ prefix
	 * and deleted when its upload finishes, fails or is cancelled.
	 */
	private String mTmpLocalPicture;
	/**
	 * Original file name of that picture, used as the remote name so the tmp_ prefix does not
	 * reach the server.
	 */
	private String mRealLocalPicture;
	/**
	 * True while a tapped file downloads in order to be opened; MSG_DOWNLOAD_FINISH_SUCC opens the
	 * result only when this is set or the image viewer is open.
	 */
	private boolean mFileOpening = false;

	public static final String ACTION = "action";
	public static final String TYPE = "type";
	public static final int PICK_FILE = 0X101;
	public static final int TAKE_PICTURE = 258;
	public static final int RECORD_VIDEO = 259;
	public static final int SELECT_IMAGE = 260;
	public static final int SELECT_AUDIO = 261;
	public static final int SELECT_VIDEO = 262;
	/**
	 * True until the first home listing arrives; until then connectivity broadcasts are ignored
	 * and setWorkStatus skips the resume-upload check.
	 */
	private boolean firstRun = true;

	/**
	 * Node last picked by a tap, a long press or an image-list message; rename, delete, share,
	 * stream opening and the context menu all act on it.
	 */
	private HumyoNode pNode = null;
	
	/**
	 * Operation in progress. Progress dialogs take their message and title from it, and their
	 * dismiss listeners use it to choose which job to cancel.
	 */
	private Action mCurAction = Action.NULL;
	
	/**
	 * True when the long-pressed item is a file; chooses file or folder wording in the rename and
	 * delete dialogs and in the delete error hint.
	 */
	private boolean isFileAction = false;
	
	/**
	 * Forces the next showFolder online even for a folder already listed; refreshFolder sets it
	 * when online, and showFolder clears it once an online listing starts.
	 */
	private boolean isRefresh = false;
	
	/**
	 * Set after a missing-folder error moves the view to the parent; a second such error while it
	 * is still set goes to the root. getNode clears it.
	 */
	private boolean isRefreshFolder = false;
	
	/**
	 * Set just before code dismisses a dialog, so the dismiss listener can tell that from a user
	 * cancel; P1 is the spinner, P2 the percentage dialog.
	 */
	private boolean isCancelP1Normal = false;
	
	private boolean isCancelP2Normal = false;
	
	/**
	 * Cleared when a row is tapped and set again by dismissProgressDlg, showDir, stream opening
	 * and cancels, so a second tap cannot start another job meanwhile.
	 */
	private boolean mCanClick = true;//should delay to click
	
	/**
	 * True while a follow-on page is fetched; setFileArray then keeps the scroll position, and
	 * showFolder lists the current folder rather than pNode.
	 */
	private boolean isListpage = false;
	
	ProgressBar pb_bar;

	RelativeLayout rl_title;

	TextView tv_offline;
	
	/**
	 * Choices held while the picture quality and cache dialogs are open; they are committed only
	 * on OK.
	 */
	private int mPictureIndex = 0;
	private int mCacheIndex = 1;
	
	private DataManager.ResumeUploadFileInfo mResumeInfo = null;
	
	private int mGetPage = 0;
	private int mCurrentIndex;
	private int mCurrentPage = 0;
	
	/**
	 * Touch start height and vertical movement, used to detect an upward drag for paging.
	 */
	private float y = 0;
	private float dy = 0;
	private boolean bShouldListPage = false;
	/**
	 * Flat position passed to listPage when an armed upward drag fires.
	 */
	private int pageShouldBeListed = 0;
	private boolean bListDirByClick = false;

	public static final String TEMP_FILE_PRIX = "tmp_";
	/**
	 * 10*1024*1024 is 10485760 bytes; a larger file is refused when NetChecker does not report a
	 * high-speed network.
	 */
	public static final int MAX_SIZE = 10*1024*1024; //on a slow network, upload files must be smaller than 10M
	
	/**
	 * Size in bytes of the file chosen for upload, compared with MAX_SIZE.
	 */
	private long file_size = 0;
	
	/**
	 * Set when showFolder answers from the local cache, so showDir follows the cached page with an
	 * online listing.
	 */
	private boolean isDirInCache = false;
	
	/**
	 * sNode and iPage describe the online listing to run after a cached page: iPage of -1 means
	 * none, and a null sNode asks for the home folder.
	 */
	private HumyoNode sNode = null;
	private int iPage = -1;
	/**
	 * True while that background listing runs and the title spinner is visible; resetDirUpdate
	 * clears it.
	 */
	boolean isListDirOnBG = false;
	/**
	 * Whether the image being opened is already in the image cache; that skips the progress dialog
	 * and is passed on to downloadFile.
	 */
	boolean isImageInCache = false;
	/**
	 * Tells showFolder to list the parent of the current folder instead of pNode; showFolder
	 * clears it on use.
	 */
	private boolean mIsBack = false;
	/**
	 * mIsSBUser is true when the home listing contains a team space. For such users mIsInNobinHome
	 * marks being at home, which changes back-key handling and hides delete and thumbnails there.
	 */
	private boolean mIsSBUser = false;
	private boolean mIsInNobinHome = true;
	
	/**
	 * Job IDs of the last started job of each kind. Result messages whose ID is not this same
	 * object are ignored, so results of cancelled or replaced jobs have no effect.
	 */
	private String mStrListDirJob = null;
	private String mStrDownLoadJob = null;
	private String mStrUploadJob = null;
	private String mStrStreamJob = null;
	
	/**
	 * True while the image viewer shows a cached image and a fresh copy downloads behind it.
	 */
	private boolean isDownLoadImage = false;
	
	/**
	 * To deal with every message and done the reaction
	 * 1.business message like DataManager operation
	 * 2.UI message
	 */
	Handler uihandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			doThings(msg);
		}		
	};
	
	private boolean isLocalPhoto = false;
	/**
	 * Cleared when the compression spinner is cancelled; AsyncCompressLocalPicture then deletes
	 * its output instead of uploading it and sets the flag back.
	 */
	private boolean mShouldUploadImage = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// While s_isLogin holds, a popup activity is shown first and workModeSelect runs later on
		// MSG_POPUP_GONE; otherwise it runs directly below.
		if(s_isLogin){
			Intent intent = new Intent(getApplicationContext(),Popup.class);
			startActivity(intent);
		}
		
		SharedFileControl.setContext(getApplicationContext());
		SharedFileControl.setKey("2130903055");
		
		// Unless a caller set s_isLoadNormal, SafeSync.IsLogged is invoked; the flag is consumed
		// either way.
		if (!s_isLoadNormal) {
			SafeSync.IsLogged();
		} else {
			s_isLoadNormal = false;
		}

		// The platform requires the custom title to be requested before setContentView, and
		// setFeatureInt can fill it only after the layout is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_list);
		getListView().setEmptyView(findViewById(R.id.empty));

		// A failed initData finishes the activity before any listener is wired.
		if (false == initData()) {
			Log.e(LOG_TAG, "init data fail");
			finish();
		} else {
			setMyFileView();
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			
			rl_title = (RelativeLayout) findViewById(R.id.title);
			tv_offline = (TextView) findViewById(R.id.offline);
			pb_bar = (ProgressBar) findViewById(R.id.progress);
			
			if(s_isLogin == false)
				workModeSelect();
			
			// The first listing is page 1 of the home folder.
			mGetPage = 1;
			mIsBack = false;
			showFolder(HumyoConstant.SERVER_ROOT_DIR,mGetPage);// show home folder
			registerForContextMenu(getListView());// context menu
		}
	}
	
	/**
	 * Resets per-instance state and wires the shared services: every collaborator posts to
	 * uihandler, connectivity and data-connection changes are watched, and the temp folder is
	 * created. Returns false only if a required object is null, which onCreate treats as fatal.
	 */
	private boolean initData(){
		boolean ret = true;
		// mFileArray is static, so rows from an earlier instance are dropped before the new
		// adapter takes the list.
		mFileArray.clear();
		mNetCh = new NetChecker(getApplicationContext());

		mFileAdapter = new ListAdapter(this, mFileArray, getListView());
		mAccessPathList = new ArrayList<String>();
		pList = new ArrayList<String>();
		mAccessPathAndPageList = new ArrayList<PathAndPage>();

		if (dm == null || mNetCh == null || mFileArray == null
				|| mFileGridArray == null || mFileAdapter == null)
			ret = false;
		else
		{
			isOnline = mNetCh.isAvailable();
			dm.setOnLine(isOnline);

			dm.setContext(getApplicationContext());// set context
			dm.setUIhandler(uihandler);//set ui handler as the Main.java handle it
			Popup.setUIhandler(uihandler);//same as above
			ImageList.setUIhandler(uihandler);//same as above
			ListAdapter.setUIhandler(uihandler);//same as above
			OfflineAsk.setUIhandler(uihandler);//same as above
			mReceiver = new ConnectionChangeReceiver();
			mFilter = new IntentFilter();
			mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(mReceiver, mFilter);

			mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);// telephony manager
			if(mTelephonyMgr != null)
				mTelephonyMgr.listen(mTeleListener = new TeleListener(), PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

			
			// Camera captures and recompressed pictures are written here; getTmpDirectory falls
			// back to the storage root if creation failed.
			mTmpDir = new File(Environment.getExternalStorageDirectory(), TEMP_DIR);
			createTmpDirectory(mTmpDir);// create the temp directory
		}// end else
		
		return ret;
	}
	
	@Override
	public void onResume()
	{
		// Coming back from the image viewer while its refresh download still runs cancels that
		// download and closes any progress dialog.
		if(isDownLoadImage)//stop download when wv is exit
		{
			isDownLoadImage = false;
			dismissProgressDlg();
			cancelDownLoad();
		}
		super.onResume();
	}

	// returns true only if the directory was newly created
	private boolean createTmpDirectory(File file) {
		boolean success = false;
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e(LOG_TAG,"Unable to create tmp directory");
			} else {
				success = true;
			}
		}
		return success;
	}

	/**
	 * Returns a path ending in "/": the temp folder when it exists, otherwise the external storage
	 * root, e.g. ".../.safesync4tmp/" or ".../".
	 */
	private String getTmpDirectory() {
		String path = Environment.getExternalStorageDirectory() + "/";
		if (mTmpDir != null && mTmpDir.exists())
			path += TEMP_DIR + "/";
		return path;
	}

	@Override
	public void onDestroy()
	{
		// The handler is detached first so no job result reaches the finishing activity; then
		// tracked jobs are cancelled, cookies flushed and both listeners removed.
		dm.setUIhandler(null);
		cancelAllJobs();

		CookieSyncManager.createInstance(getApplicationContext());
		CookieSyncManager.getInstance().sync();

		if (null != mReceiver)
			unregisterReceiver(mReceiver);
		mReceiver = null;
		if (null != mTeleListener)
			mTelephonyMgr.listen(mTeleListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	public void setImageHandle(Handler handler) {
		imageHandler = handler;
	}
	
	public void setWVHandle(Handler handler){
		wvHandler = handler;
	}
	
	/**
	 * Each notify helper builds a message on the handler another screen registered and sends it;
	 * when no handler is registered it does nothing.
	 */
	private void notifyWV(int msg,String path)
	{
		if(wvHandler != null)
		{
	    	Message msgsend = wvHandler.obtainMessage();
	    	msgsend.what = msg;
	    	msgsend.obj = path;
	    	wvHandler.sendMessage(msgsend);
		}
	}

	/**
	 * For download progress, arg1 carries the new percentage and arg2 the previous one.
	 */
	private void notifyImageList(int msg, int arg1,int arg2) {
		if (null != imageHandler) {
	    	Message msgsend = imageHandler.obtainMessage();
	    	msgsend.what = msg;
	    	msgsend.arg1 = arg1;
	    	msgsend.arg2 = arg2;
	    	imageHandler.sendMessage(msgsend);
		}
	}
	
	private void notifyLocalFile(int msg){
		if(null != LocalFileHandler){
			Message msgSend =LocalFileHandler.obtainMessage();
			msgSend.what = msg;
			LocalFileHandler.sendMessage(msgSend);
		}
	}

	public void setOfflineHandle(Handler handler) {
		offlineHandler = handler;
	}
	
	public void setLocalFileHandle(Handler handler){
		LocalFileHandler = handler;
	}
	
	private void notifyOffline(int msg) {
		if (null != offlineHandler) {
	    	Message msgsend = offlineHandler.obtainMessage();
	    	msgsend.what = msg;
	    	offlineHandler.sendMessage(msgsend);
		}
	}
	
	/**
	 * Re-reads connectivity. Online, it closes the offline prompt, tells the image list and
	 * refreshes the title state. Offline, it records the mode in dm, resets progress and taps,
	 * cancels a running upload without deleting its remote copy or cancels a download, and opens
	 * the offline prompt once per OfflineAsk.s_shown.
	 */
	private void workModeSelect(){
		isOnline = mNetCh.isAvailable();
		if (isOnline)// online
		{
			notifyOffline(OfflineAsk.MSG_EXIT);
			notifyImageList(HumyoConstant.MSG_ONLINE_SET, 0, 0);
			setWorkStatus();// refresh GUI
		} else {
			dm.setOnLine(isOnline);

			s_progress = ORIGIN_PROGRESS;//clear
			mCanClick = true;
			
			if(mCurAction == Action.Action_Upload)
			{
				Log.d(LOG_TAG,"cancel upload in offline");
				// With no folder page cached there is nothing to cancel into; checkHFile has
				// already started listing the root.
				if(!checkHFile())
				{
					mCurAction = Action.NULL;
					return;
				}
				cancelUpLoadWithoutDelete();
			}else if(mCurAction == Action.Action_Download_File){
				Log.d(LOG_TAG,"cancel download in offline");
				cancelDownLoad();
			}
			
			mCurAction = Action.NULL;
			dismissProgressDlg();

			if (OfflineAsk.s_shown == false) {// not shown last time
				
				OfflineAsk.s_shown = true;
				Intent intent = new Intent(getApplicationContext(),OfflineAsk.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * The offline label follows availability. The resume check runs here only after the first
	 * listing, since showDir does it for the first home listing itself.
	 */
	private void setWorkStatus() {
		isOnline = mNetCh.isAvailable();
		tv_offline.setVisibility(isOnline ? View.INVISIBLE : View.VISIBLE);
		dm.setOnLine(isOnline);
		
		if(false == firstRun)
		{
			if (isOnline)
				checkReusmeUploadFileTask();
		}		
	}
	
	/**
	 * Also stores the count in mTotalShownPage, which setGridArray and showDir read later.
	 */
	public static int getCurrentTotalPages()
	{
		mTotalShownPage = mListNodes.size();
		return mTotalShownPage;
	}
	
	/**
	 * Integer division, e.g. 234 / 100 = 2. The result is kept in mCurrentPage, which delete,
	 * share and error handlers use to reload the page of the last picked node.
	 */
	private int getCurrentPage(int curIndex)
	{
		mCurrentPage = curIndex/ONE_PAGE_NUMBER;		
		
		return mCurrentPage;
	}
	
	/**
	 * Remainder within the page, e.g. 234 % 100 = 34, also kept in mCurrentIndex.
	 */
	private int getIndexOnCurrentPage(int curIndex)
	{
		mCurrentIndex = curIndex%ONE_PAGE_NUMBER;
		
		return mCurrentIndex;
	}
	
	/**
	 * Get node info
	 * @param curIndex:total index on all shown page, user can fetch
	 * @return node which want to get
	 */
	private HumyoNode getNode(int curIndex)
	{
		// Any node lookup ends the missing-folder retry state, so the next such error goes to the
		// parent again rather than to the root.
		isRefreshFolder = false;
		HumyoNode pNode = null;
		
		if (mListNodes == null || mListNodes.size() == 0)
			return null;

		getCurrentTotalPages();
		// The flat index picks page and slot, e.g. 234 reads mListNodes.get(2).get(34); the index
		// must fall within the cached pages.
		int curPage = getCurrentPage(curIndex);
		int curOnPage = getIndexOnCurrentPage(curIndex);
		
		ArrayList<HumyoNode> tmp = mListNodes.get(curPage);
		if (tmp == null)
			return null;
		
		pNode = tmp.get(curOnPage);
		if (pNode == null)
			return null;
	
		return pNode;
	}
	
	/**
	 * Returns false and starts listing the root when no page of the current folder is cached,
	 * since most operations read mHfile.get(0).
	 */
	private boolean checkHFile()
	{
		boolean ret = true;
		if (mHfile.size() == 0)
		{
			goToRoot();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Wires the adapter and three list listeners: a tap opens a file or lists a folder, a long
	 * press records the item for the context menu, and an upward drag may request the next page.
	 */
	private void setMyFileView() {
		
		setListAdapter(mFileAdapter);// judge file type to set different icons
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						
						// Taps are ignored while the job of a previous tap runs.
						if(!mCanClick)//not click
							return;
						
						pNode = getNode(position);
						if (pNode == null)
							return;
						
						mCanClick = false;//show click status keeps until list complete or error or cancel
						
						// Entering a subfolder starts at page 1, is not a back step, and leaves
						// the home state.
						if (pNode.isContainer()) {		
							if(checkHFile())
							{
								String folderUri = pNode.getURI();
								mGetPage = 1;
								bListDirByClick = true;
								mIsBack = false;
								mIsInNobinHome = false;
								showFolder(folderUri,mGetPage);
							}
						} else {
							openFile(pNode);
						}
						
					}
				});

		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int position, long arg3) {
						
						pNode = getNode(position);
						if(pNode == null)
							return false;
						
						// A trailing "/" is removed from mFPath; mFName keeps the display name
						// that the rename dialog shows.
						mFPath = pNode.getURI();
						
						if(mFPath.endsWith("/"))
				        	mFPath = mFPath.substring(0, mFPath.length()-1);
						mFName = pNode.getNameForShow();
						mIsShared = pNode.isShared();
						if (pNode.isContainer())
						{
							if(checkHFile())
							{
								// mRemovePath marks the subtree whose cached listings are dropped
								// after the rename or delete completes: the node's own URI.
								mRemovePath = pNode.getURI();
								isFileAction = false;
							}
						}
						else
							isFileAction = true;

						// Returning false lets the long press go on to the registered context
						// menu.
						return false;
					}

				});
		
		getListView().setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					y = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					dy = event.getY() - y;
					// An upward swipe (dy < 0) loads the next page, but only when a page request
					// was armed by MSG_LIST_PAGE or by a cancelled listing. Any downward move
					// disarms it.
					if(dy<0)
					{
						if(bShouldListPage)//list page, should have a check first -- all entries are fetched or not
						{
							bShouldListPage = false;
							listPage(pageShouldBeListed);
						}
					}else
					{
						bShouldListPage = false;
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Requests the next server page when the given flat position sits on a page not yet fetched.
	 */
	private void listPage(int index) {
		if (!checkHFile())
			return;
		int pages = mHfile.get(0).getPages();
		int currentPages = mHfile.size();// the page num that are fetched
		// For example, index 150 is on page 2. With 3 server pages and 1 fetched, page 2 is requested
		// next. Pages are always fetched in order, never skipped.
		int curPage = index / ONE_PAGE_NUMBER + 1;

		// Nothing happens on the last server page or once all pages are cached, e.g. 3 pages on
		// the server and 3 fetched.
		if (curPage < pages && currentPages < pages) {
			mGetPage = currentPages + 1;// next page
			if(hasAccessed4ListPage(mCurDir, mGetPage))//just like deal with offline mode
				isRefresh = false;//load from cache
			else
				isRefresh = true;//load from server
			// isListpage keeps the scroll position and makes showFolder list the current folder
			// instead of pNode.
			isListpage = true;
			mIsBack = false;
			showFolder(mCurDir,mGetPage);
		}
	}

	/**
	 * Central dispatcher for every message. Each case updates dialogs, mCurAction and the cached
	 * listings and may refresh the folder. Most cases only choose a hint string in msgID, shown as
	 * one long toast at the end.
	 */
	private void doThings(Message msg) {
		if (msg.what != HumyoConstant.MSG_DOWNLOAD_PROGRESS && msg.what != HumyoConstant.MSG_UPLOAD_PROGRESS)
			Log.d(LOG_TAG,"receive msg:" + msg.what);
		int msgID = -1;
		
		// While an image downloads for WV, its progress bar stays visible only for progress
		// messages. Any other message except MSG_DOWNLOAD_START counts as the end of that download.
		if(isDownLoadImage && msg.what != HumyoConstant.MSG_DOWNLOAD_PROGRESS && msg.what != HumyoConstant.MSG_DOWNLOAD_START)
		{
			isDownLoadImage = false;
			WV.SetProgressBarVisibility(false);
		}else if(isDownLoadImage && msg.what != HumyoConstant.MSG_DOWNLOAD_START){
			WV.SetProgressBarVisibility(true);
		}
		
		switch (msg.what) {
		case HumyoConstant.MSG_LISTDIR_SUCC: {// list dir success
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			// A matching success ends any background listing before showDir, which may start a new
			// one.
			if (pResult.getJobID() == mStrListDirJob) 
			{
				resetDirUpdate();

				Log.d(LOG_TAG,"list dir success:"+((HumyoFile)pResult.getSuccessResult()).getCacheID() +" , size:" + ((HumyoFile)pResult.getSuccessResult()).getCount());
				showDir((HumyoFile)pResult.getSuccessResult());
			}

			break;
		}
		case HumyoConstant.MSG_LISTDIR_FAIL: {// list dir failed
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			if (mStrListDirJob == pResult.getJobID()) {
				resetDirUpdate();
				msgID = R.string.err_list_dir;
				dismissProgressDlg();
			}

			break;
		}
		case HumyoConstant.MSG_DOWNLOAD_PROGRESS:{// download progress
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			if (mStrDownLoadJob == pResult.getJobID())
			{
				mCurAction = Action.Action_Download_File;
				// Percentages are absolute: with s_progress 20 and p 35 the bar advances by 15. In
				// image-list mode the pair goes to the image list instead.
				int p = (Integer) pResult.getSuccessResult();
				if (p > ORIGIN_PROGRESS) {
					if (!isTNMode && mProgressBar != null) {
						mProgressBar.incrementProgressBy(p - s_progress);
						mProgressPercent.setText(p + "%");
					} else
						notifyImageList(msg.what, p,s_progress);
					s_progress = p;
				}
			}
			
			break;
		}
		case HumyoConstant.MSG_DOWNLOAD_FINISH_SUCC:{// download finished
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			if (mStrDownLoadJob == pResult.getJobID())
			{
				if(isTNMode)
					notifyImageList(HumyoConstant.MSG_DOWNLOAD_FINISH_SUCC, 0, 0);
				dismissProgressDlg();
				// The downloaded file is opened only for a tap-started download or when the image
				// viewer is open to take a fresh copy; other downloads just close the dialog.
				if(mFileOpening || WV.isOpen)
				{
					DataManager.DownloadFileResult result = (DataManager.DownloadFileResult) pResult.getSuccessResult();
					String fileUrl = result.getLocalFileName();
					String fileType = result.getMimeType();
					boolean isChecked = result.isCheckedWithServer();
					boolean isNewest = result.isCurrentNewest();
					if(fileUrl != null)
						openNormalFile(fileUrl, fileType, isChecked, isNewest);
				}
				mFileOpening = false;
			}
			break;
		}
		case HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL:{// download failed
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			if (mStrDownLoadJob == pResult.getJobID())
			{
				if(isTNMode)
					notifyImageList(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL, 0, 0);
				else
					dismissProgressDlg();
				msgID = R.string.file_download_error;
			}
			break;
		}
		case HumyoConstant.MSG_DOWNLOAD_FINISH_CANCELLED:{// download canceled
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			// The cancelled download's job ID is cleared, so later messages carrying it no longer
			// match.
			if (mStrDownLoadJob == pResult.getJobID()) {
				if(isTNMode)
				{
					notifyImageList(HumyoConstant.MSG_DOWNLOAD_FINISH_CANCELLED,0,0);
					dismissProgressDlg();
				}
					
				msgID = R.string.cancel_download;
				mStrDownLoadJob = null;
			}
			break;
		}
		case HumyoConstant.MSG_UPLOAD_PROGRESS:{// upload progress
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			// In image-list mode upload progress is not shown here.
			if (mStrUploadJob == pResult.getJobID() && !isTNMode)
			{
				int p = (Integer) pResult.getSuccessResult();
				if(p > ORIGIN_PROGRESS && null != mProgressBar){
					mProgressBar.incrementProgressBy(p-s_progress);
					mProgressPercent.setText(p+"%");
					s_progress = p;
				}
			}

			break;
		}
		case HumyoConstant.MSG_UPLOAD_FINISH_SUCC:// upload success
		{
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			// A finished upload reloads page 1 and removes the camera capture and any recompressed
			// copy; failure and cancel remove the same files.
			if (mStrUploadJob == pResult.getJobID())
			{
				dismissProgressDlg();
				msgID = R.string.file_upload_success;
				mCurAction = Action.NULL;
				refreshFolder(1);
				if(mFileType == FileType.File_Photo)//delete temp camer file
					deleteTmpFile(mUploadfileName);
				deleteTmpFile(mTmpLocalPicture);//delete upload temp file
			}
			break;
		}
		case HumyoConstant.MSG_UPLOAD_FINISH_FAIL:// upload failed
		{
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			if (mStrUploadJob == pResult.getJobID())
			{
				dismissProgressDlg();
				msgID = R.string.file_upload_error;
				mCurAction = Action.NULL;

				if(mFileType == FileType.File_Photo)//delete temp camer file
					deleteTmpFile(mUploadfileName);
				deleteTmpFile(mTmpLocalPicture);//delete upload temp file
			}
			break;
		}
		case HumyoConstant.MSG_UPLOAD_FINISH_CANCELLED:// upload canceled
		{
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			if (mStrUploadJob == pResult.getJobID())
			{
				// Clearing the job ID makes late messages of the cancelled upload no longer match.
				mStrUploadJob = null;
				msgID = R.string.cancel_upload;
				deleteTmpFile(mTmpLocalPicture);//delete upload temp file
				if(mFileType == FileType.File_Photo)//delete temp camer file
					deleteTmpFile(mUploadfileName);
			}
			break;
		}
		case HumyoConstant.MSG_NO_ENOUGH_SPACE:
			if(isTNMode)
			{
				if(false == hasShownSameHint){
					hasShownSameHint = true;
					msgID = R.string.err_no_enough_space;
				}
				ImageList.dismissProgressDlg();
			} else {
				msgID = R.string.err_no_enough_space;
				dismissProgressDlg();
			}
			break;
		// Rename and create are handled alike: cached listings under mRemovePath are forgotten and
		// page 1 is reloaded to show the change.
		case HumyoConstant.MSG_MOVE_SUCC:
		case HumyoConstant.MSG_CREATE_SUCC:
			modifyAccessed(mRemovePath);
			dismissProgressDlg();
			mCurAction = Action.NULL;
			refreshFolder(1);
			break;
		case HumyoConstant.MSG_MOVE_FAIL:
			dismissProgressDlg();
			msgID = R.string.folder_rename_error;
			mCurAction = Action.NULL;
			break;
		// In image-list mode the image list is told to update; otherwise cached listings under
		// mRemovePath are dropped. Both reload the page that held the item, taken from
		// mCurrentPage as set by the last getNode.
		case HumyoConstant.MSG_DELETE_SUCC: {// delete finished
			
			if(isTNMode)
			{
				ImageList.dismissProgressDlg();
				notifyImageList(HumyoConstant.MSG_IMAGE_UPDATING, 0, 0);
			}
			else
			{
				dismissProgressDlg();
				modifyAccessed(mRemovePath);				
			}
			refreshFolder(mCurrentPage + 1);
			mCurAction = Action.NULL;
			break;
		}
		case HumyoConstant.MSG_DELETE_FAIL:{// delete failed
			if(isTNMode)
			{
				ImageList.dismissProgressDlg();
			}else{
				dismissProgressDlg();
			}
			if(isFileAction)
				msgID = R.string.file_delete_error;
			else
				msgID = R.string.folder_delete_error;

			mCurAction = Action.NULL;
			break;
		}
		case HumyoConstant.MSG_CREATE_FAIL:
			dismissProgressDlg();
			msgID = R.string.folder_create_error;
			mCurAction = Action.NULL;
			break;
		// The link goes to the image list in thumbnail mode, otherwise into a send intent; the
		// listing is then refreshed so the shared state shows.
		case HumyoConstant.MSG_SHARE_LINK_SUCC:// share link got
			mLink = (String) ((TaskResult) msg.obj).getSuccessResult();
			if (isTNMode)
			{
				ImageList.s_ShareLink = mLink;
				notifyImageList(HumyoConstant.MSG_IMAGE_SHARE_SUCCESS, 0, 0);
			}
			else
				sendEmail();
			modifyAccessed(mRemovePath);			
			refreshFolder(mCurrentPage+1);
			break;
		case HumyoConstant.MSG_SHARE_LINK_FAILED_UNKNOWN:
			msgID = R.string.share_fail;
			break;
		case HumyoConstant.MSG_SHARE_LINK_DISABLE_SUCC:// unshare finished
			if(isTNMode)
				notifyImageList(HumyoConstant.MSG_IMAGE_UNSHARE_SUCCESS,0,0);
			msgID = R.string.unshare_success;
			modifyAccessed(mRemovePath);
			refreshFolder(mCurrentPage+1);
			break;
		case HumyoConstant.MSG_SHARE_LINK_DISABLE_FAILED_UNKNOWN:
			msgID = R.string.unshare_fail;
			break;
		case HumyoConstant.MSG_SHARE_LINK_FAILED_EMAIL_NEED_VERIFY:
			msgID = R.string.share_fail_not_activated;
			break;
		case HumyoConstant.MSG_SHARE_LINK_FAILED_ACCOUNT_EXPIRED:
			msgID = R.string.share_fail_expired;
			break;
		case HumyoConstant.MSG_SHARE_LINK_FAILED_CANCELED_BEFORE:
			msgID = R.string.unshare_fail_again;
			break;
		// An expired session removes cookies and saved login data, opens the login screen and
		// finishes this activity.
		case HumyoConstant.MSG_COOKIE_EXPIRED:{// cookie expired, log in again
			Log.d(LOG_TAG, "after expired, cookies cleared");
			msgID = R.string.cookie_expired;
			Login.s_login = true;
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager.getInstance().removeAllCookie();
			
			clearUserInfo();
			Intent it = new Intent(getApplicationContext(),Login.class);
			startActivity(it);
			finish();
			break;
		}
		case HumyoConstant.MSG_GET_MEDIA_STREAM_SUCC:// stream url ready
			if(!isTNMode){
				dismissProgressDlg();
			}else{
				ImageList.dismissProgressDlg();
			}
			mStrStreamJob = null;
			// The player type is read from pNode, so it must still be the node that started the
			// stream job.
			openStreamFile((String) ((TaskResult) msg.obj).getSuccessResult());
			break;
		case HumyoConstant.MSG_GET_MEDIA_STREAM_CANCELLED:
			mStrStreamJob = null;
			break;
		case HumyoConstant.MSG_LOGIN_FAIL_INVALID_USER_OR_PASSWORD:
			if(isTNMode)
				ImageList.dismissProgressDlg();
			msgID = R.string.invalid_account_or_password;
			dismissProgressDlg();
			logout();
			break;
		case HumyoConstant.MSG_UPLOAD_INSUFFICIENT_STORAGE:{
			dismissProgressDlg();
			msgID = R.string.upload_insufficient_storage;
			mCurAction = Action.NULL;
			if(mFileType == FileType.File_Photo)//delete temp camer file
				deleteTmpFile(mUploadfileName);
			deleteTmpFile(mTmpLocalPicture);//delete upload temp file
			break;
		}
		case HumyoConstant.MSG_NO_PERMISSION_TO_DO:
		{
			if(isTNMode)
			{
				ImageList.dismissProgressDlg();
			}
			dismissProgressDlg();
			resetDirUpdate();
			msgID = R.string.no_permission_to_do;
			break;
		}
		// Image-list requests carry a flat index in arg1 and are resolved through getNode just
		// like a list tap.
		case HumyoConstant.MSG_IMAGE_OPEN:// open file from image list
			pNode = getNode(msg.arg1);
			if(pNode != null)
				openFile(pNode);
			break;
		case HumyoConstant.MSG_CANCELOPENIMAGE:
			mCurAction = Action.NULL;
			cancelDownLoad();
			break;
		case HumyoConstant.MSG_IMAGE_DELETE:// delete image from image list
			pNode = getNode(msg.arg1);
			if(pNode != null)
			{
				mFPath = pNode.getURI();
				mCurAction = Action.Action_Delete_Image;
				dm.deleteNode(pNode);
			}
			break;
		case HumyoConstant.MSG_IMAGE_SHARE:// share from image list
			pNode = getNode(msg.arg1);
			if(pNode != null)
			{
				if(!checkHFile())
					return;
				dm.shareLink(pNode);
			}
			break;
		case HumyoConstant.MSG_IMAGE_UNSHARE:// unshare from image list
			pNode = getNode(msg.arg1);
			if(pNode != null)
			{
				if(pNode.isShared())
					dm.unShareLink(pNode);
				else
					showHint(R.string.unshare_fail_again, Toast.LENGTH_SHORT);
			}
			break;
		// The page is listed now, and pageShouldBeListed keeps the index for an armed drag.
		case HumyoConstant.MSG_LIST_PAGE:
			pageShouldBeListed = msg.arg1;
			listPage(msg.arg1);
			break;
		case HumyoConstant.MSG_OFFLINE_SET:
	    	notifyImageList(HumyoConstant.MSG_OFFLINE_SET, 0, 0);
	    	notifyLocalFile(HumyoConstant.MSG_OFFLINE_SET);
			setWorkStatus();// refresh GUI
			break;
		case HumyoConstant.MSG_POPUP_SHOW:
			dismissProgressDlg();
			break;
		// After the popup closes, an empty folder cache shows the loading spinner for the home
		// listing started in onCreate, then the network mode is checked.
		case HumyoConstant.MSG_POPUP_GONE:
			if(mHfile.size() == 0)
			{
				mCurAction = Action.Action_List_Dir;
				showProgressDlg();
			}
			workModeSelect();
			break;
		case HumyoConstant.MSG_OUT_OF_MEMORY:
			msgID = R.string.compress_failed_by_size;
			break;
		case HumyoConstant.MSG_NOT_SUPPORT_FORMAT:
			msgID = R.string.compress_failed_by_format;
			break;
		case HumyoConstant.MSG_ACCOUNT_NOT_YET_ACTIVATED:
			if(isTNMode)
			{
				ImageList.dismissProgressDlg();
			}
			dismissProgressDlg();
			showAccountDlg();
			break;
		case HumyoConstant.MSG_RefreshFolder:
			refreshFolder(1);
			break;
		case HumyoConstant.MSG_LOGIN_FAIL_SERVICE_UNAVAILABLE:
			dismissProgressDlg();
			msgID = R.string.server_unavailable;
			logout();
			break;
		case HumyoConstant.MSG_LISTDIR_FAIL_OFFLINE: {// list dir failed offline
			TaskResult pResult = (TaskResult) msg.obj;
			if (pResult == null)
				break;
			if (mStrListDirJob == pResult.getJobID()) {
				msgID = R.string.err_list_dir_offline;
				dismissProgressDlg();
			}
			break;
		}
		case HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL_OFFLINE:
			if(isTNMode)
				notifyImageList(HumyoConstant.MSG_DOWNLOAD_FINISH_FAIL_OFFLINE, 0, 0);
			else
				dismissProgressDlg();
			msgID = R.string.file_download_error_offline;
			break;
		case HumyoConstant.MSG_DOWNLOAD_START:// download started, show progress
			if(!isTNMode)
			{
				dismissProgressDlg();
				mCurAction = Action.Action_Download_File;
				showDialog(DLG_PROGRESS);
			}else
				notifyImageList(HumyoConstant.MSG_DOWNLOAD_START, 0, 0);
			break;
		case HumyoConstant.MSG_LISTDIR_CANCELLED:{
			TaskResult pResult = (TaskResult)msg.obj;
			if(pResult == null)
				break;
			if(mStrListDirJob == pResult.getJobID())
			{
				mStrListDirJob = null;
			}
			break;
		}
		case HumyoConstant.ERR_UnknowException:
		case HumyoConstant.ERR_ParseJsonException:
		case HumyoConstant.ERR_Network_unreachable:{
			resetDirUpdate();
			if(isTNMode){
				if (false == hasShownSameHint) {
					hasShownSameHint = true;
					msgID = R.string.net_error;
				}
				ImageList.dismissProgressDlg();
			} else {
				msgID = R.string.net_error;
				dismissProgressDlg();
			}
			break;
		}
		case HumyoConstant.ERR_NetworkIOException:
			resetDirUpdate();
			if(isTNMode){
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.net_error;
			dismissProgressDlg();
			Log.d(LOG_TAG,"ERR_NetworkIOException");
			break;
		case HumyoConstant.ERR_FileNotFound:
			if(pNode != null && pNode.isImage() && WV.isOpen)//when is wv open
			{
				notifyWV(HumyoConstant.MSG_IMAGE_DELETED, null);
			}else
				msgID = R.string.err_file_not_found;
			if(isTNMode)
			{
				ImageList.dismissProgressDlg();
			}
			dismissProgressDlg();
			refreshFolder(mCurrentPage+1);
			break;
		// The first missing-folder error forgets the current folder's cached listings and lists
		// the parent of page 1; a second one before any getNode call goes to the root.
		case HumyoConstant.ERR_DirNotExist:
			resetDirUpdate();
			if (isTNMode)
			{
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.err_dir_not_exist;
			dismissProgressDlg();
			modifyAccessed(mCurDir);
			if(isRefreshFolder)
			{
				goToRoot();
				isRefreshFolder = false;
			}else{
				isRefreshFolder = true;
				if(mHfile.size()>0)
				{
					mIsBack = true;
					mCurDir = mHfile.get(0).getParent();
				}
				refreshFolder(mCurrentPage + 1);
			}
			break;
		case HumyoConstant.ERR_FileUploadedPartially:{
			if(isTNMode)
			{
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.err_file_upload_not_finished;
			dismissProgressDlg();
			
			break;
		}
		case HumyoConstant.ERR_Node2DeleteNotFound:
			if(isTNMode)
			{
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.delete_node_not_found;
			dismissProgressDlg();
			refreshFolder(mCurrentPage+1);
			break;
		case HumyoConstant.ERR_NameConflicted:
			msgID = R.string.err_name_conflict;
			dismissProgressDlg();
			break;
		case HumyoConstant.ERR_Node2MoveNotFound:
			msgID = R.string.rename_node_not_found;
			dismissProgressDlg();
			refreshFolder(mCurrentPage+1);
			break;
		case HumyoConstant.ERR_CreateFolderConfilicted:
			msgID = R.string.err_folder_exist;
			dismissProgressDlg();
			break;
		case HumyoConstant.ERR_ParentFolderNotExist:
			resetDirUpdate();
			if(isTNMode)
			{
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.parent_folder_not_exist;
			dismissProgressDlg();
			goToRoot();
			break;
		case HumyoConstant.ERR_UploadFolderNotExist:
			msgID = R.string.err_folder_not_exist;
			dismissProgressDlg();
			goToRoot();
			break;
		case HumyoConstant.ERR_LocalFileNotExist:
			if (isTNMode) {
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.err_file_not_exist;
			dismissProgressDlg();
			break;
		case HumyoConstant.ERR_ResumeUploadLocalFileSmallerThanRemoteFile:
			msgID = R.string.LocalFileSmallerThanRemoteFile;
			dismissProgressDlg();
			break;
		case HumyoConstant.ERR_AccountExpired:
			if (isTNMode)
			{
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.account_expired;
			dismissProgressDlg();
			break;
		case HumyoConstant.ERR_UnknownHost:
			resetDirUpdate();
			if(isTNMode)
			{
				if(false == hasShownSameHint){
					hasShownSameHint = true;
					msgID = R.string.err_server_not_accessible;
				}
				ImageList.dismissProgressDlg();
			} else {
				msgID = R.string.err_server_not_accessible;
				dismissProgressDlg();
			}
			break;
		case HumyoConstant.ERR_NetSpeedSlowAndFileSizeTooBig:
			dismissProgressDlg();
			showDialog(DLG_CANNOT_DOWNLOAD);
			break;
		case HumyoConstant.ERR_FileAlreadyUploadedCompletelyinServer:
			msgID = R.string.FileAlreadyUploadedCompletelyinServer;
			dismissProgressDlg();
			refreshFolder(mCurrentPage+1);
			break;
		case HumyoConstant.ERR_SHARELINK_FILE_NOT_FOUND:
			msgID = R.string.share_file_not_found;
			refreshFolder(mCurrentPage+1);
			break;
		case HumyoConstant.ERR_SHARELINK_DIR_NOT_FOUND:
			msgID = R.string.share_folder_not_found;
			refreshFolder(mCurrentPage+1);
			break;
		case HumyoConstant.ERR_UNSHARELINK_FILE_NOT_FOUND:
			msgID = R.string.unshare_file_not_found;
			refreshFolder(mCurrentPage+1);
			break;
		case HumyoConstant.ERR_UNSHARELINK_DIR_NOT_FOUND:
			msgID = R.string.unshare_folder_not_found;
			refreshFolder(mCurrentPage+1);
			break;
		case HumyoConstant.ERR_ResumeFail_LocalFileNotExist:
			msgID = R.string.err_resume_file_not_exist;
			break;
		case HumyoConstant.ERR_ResumeFail_LocalFileModified:
			msgID = R.string.err_resume_file_modified;
			break;
		// After a background listing the user is told the folder is gone, and the dialog leads to
		// the parent. A listing started by a tap refreshes the current folder; otherwise the same
		// parent-then-root rule as ERR_DirNotExist applies.
		case HumyoConstant.ERR_Fodler2ListNotFound:// folder no longer on server
			if(isListDirOnBG)
			{
				dismissProgressDlg();
				resetDirUpdate();
				modifyAccessed(mCurDir);
				showDialog(DLG_ITEM_NOT_EXIST);
				break;
			}
			resetDirUpdate();
			msgID = R.string.err_dir_not_exist;
			dismissProgressDlg();
			if(bListDirByClick)
			{
				refreshFolder(1);
			}else{
				if (isTNMode)
				{
					ImageList.dismissProgressDlg();
				}
				msgID = R.string.err_dir_not_exist;
				dismissProgressDlg();

				modifyAccessed(mCurDir);

				if(isRefreshFolder)
				{
					goToRoot();
					isRefreshFolder = false;
				}else{
					isRefreshFolder = true;
					if(mHfile.size()>0)
					{
						mIsBack = true;
						mCurDir = mHfile.get(0).getParent();
						refreshFolder(mCurrentPage + 1);
					}
				}
			}
			break;
		case HumyoConstant.ERR_UNKNOWN:
			resetDirUpdate();
			dismissProgressDlg();
			msgID = R.string.net_error;
			break;
		case HumyoConstant.ERR_MEDIANOTFOUND:
			if(!isTNMode){
				dismissProgressDlg();
			} else {
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.file_open_media;
			break;
		case HumyoConstant.ERR_NOT_ACCEPTABLE:
			if(!isTNMode)
			{
				dismissProgressDlg();
			}
			else {
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.err_media_not_ready;
			break;
		case HumyoConstant.ERR_UNSUPPORTED_MEDIA_TYPE:
			if(!isTNMode)
			{
				dismissProgressDlg();
			}
			else {
				ImageList.dismissProgressDlg();
			}
			msgID = R.string.err_media_not_support;
			break;
		default:
			break;
		}
		
		// Cleared after every message, including progress ones. The ERR_Fodler2ListNotFound branch
		// therefore sees it set only if that is the first message handled after the click.
		bListDirByClick = false;
		if (msgID > 0)
			showHint(msgID,Toast.LENGTH_LONG);
	}

	/**
	 * Ends a background listing: clears its flag and hides the title spinner.
	 */
	private void resetDirUpdate()
	{
		isListDirOnBG = false;
		pb_bar.setVisibility(View.INVISIBLE);
	}
	
	private void startLogin() {
		Intent intent = new Intent(getApplicationContext(),Login.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Both OK and cancel log out, so the screen cannot be kept with an unactivated account.
	 */
	private void showAccountDlg() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.account_not_activated)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								logout();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						logout();
					}
				}).show();
	}

	/**
	 * Forgets the cached listings of the current folder and its ancestors, then reloads page 1 of
	 * the root.
	 */
	private void goToRoot() {
		modifyAccessed();// clear all accessed folder
		mCurDir = HumyoConstant.SERVER_ROOT_DIR;
		refreshFolder(1);
	}

	private void showHint(int hint,int timeSet)
	{
		Toast.makeText(getApplicationContext(), getString(hint), timeSet).show();
	}

	public ArrayList<ImageAndText> getThumbnail(int type) {
		return mFileGridArray;
	}
	
	/**
	 * Rebuilds thumbnail entries from every cached page, skipping nodes whose thumb is null or the
	 * NULL marker. Each entry keeps its flat index i*100+j, so the image list can send it back and
	 * getNode finds the same node; the fifth node of page 2 gets 104. The image list is told only
	 * when pageIndex equals mTotalShownPage.
	 */
	private void setGridArray(int pageIndex)
	{
		if (mListNodes.size() < 0)
			return;
		
		mFileGridArray.clear();
		
		for (int i = 0; i < mListNodes.size(); i++) {
			ArrayList<HumyoNode> list = mListNodes.get(i);
			for (int j = 0; j < list.size(); j++) {
				ImageAndText pData = new ImageAndText();
				HumyoNode pNode = list.get(j);

				pData.setText(pNode.getNameForShow());
				
				if(pNode.getThumb() == null || HumyoConstant.NULL.equals(pNode.getThumb()))
					continue;
					
				pData.setImageUrl(pNode.getThumb());
				pData.setIndex(i*ONE_PAGE_NUMBER+j);
				pData.setShared(pNode.isShared());
				pData.setType(pNode.getType());
				pData.setAction(pNode.getmPossibleActions());
				mFileGridArray.add(pData);
			}
		}
		
		if (pageIndex == mTotalShownPage)
			notifyImageList(HumyoConstant.MSG_IMAGE_LIST_READY,0,0);// finish add image data	
	}

	/**
	 * Rebuilds list rows from every cached page, leaving out recycle-bin and shared-with entries,
	 * then notifies the adapter; the list scrolls to the top except while paging.
	 */
	private void setFileArray () {

		if (mListNodes.size() < 0)
			return;

		mFileArray.clear();
		for (int i = 0; i < mListNodes.size(); i++) {
			ArrayList<HumyoNode> list = mListNodes.get(i);
			for (int j = 0; j < list.size(); j++) {
				TypeAndText pData = new TypeAndText();
				HumyoNode pNode = list.get(j);

				pData.setText(pNode.getNameForShow());
				pData.setType(pNode.getType());
				pData.setDate(pNode.getDisplayModified());
				pData.setSize(pNode.getDisplaySize());
				pData.setPath(pNode.getURI());
				pData.setShared(pNode.isShared());

				if (!pNode.getType().equals(HumyoConstant.RECFYCLEBINS)
						&& !pNode.getType().equals(HumyoConstant.SHARED_WITH))
					mFileArray.add(pData);
			}
		}
		mFileAdapter.notifyDataSetChanged();
		if (!isListpage)
			getListView().setSelectionFromTop(0, 0);
	}

	/**
	 * Stores a returned page, records the folder as accessed, redraws both views and may chain
	 * further listings.
	 */
	private void showDir(HumyoFile pHFile) {
		
		// Unless a transfer runs, a finished listing enables taps and makes List_Dir the action,
		// so the spinner is closed further down.
		if (mCurAction != Action.Action_Download_File &&  mCurAction != Action.Action_Upload)
		{
			mCurAction = Action.Action_List_Dir;
			mCanClick = true;
		}
		
		if(pHFile == null)
		{
			this.isListpage = false;
			dismissProgressDlg();
			return;
		}
		
		ArrayList<HumyoNode> nodes = pHFile.getNodes();
		if(nodes == null)
		{
			dismissProgressDlg();
			this.isListpage = false;
			return;
		}
		
		
		int pageIndex = pHFile.getPage();

		// Page 1 clears the cache, a page already held is replaced, and any other page is inserted
		// at its index, which requires the pages before it. With pages 1 and 2 cached and page 2
		// arriving, the old page 2 is removed and the new one put at index 1.
		if (pageIndex == 1)
		{
			mListNodes.clear();
			mHfile.clear();
		}
		else if (pageIndex <= mListNodes.size()) {
			mHfile.remove(pageIndex - 1);
			mListNodes.remove(pageIndex - 1);
		}
		
		mHfile.add(pageIndex - 1, pHFile);
		mListNodes.add(pageIndex - 1, nodes);

		// The page's cache ID becomes the current folder and is recorded as accessed; pages after
		// the first are also recorded with their number.
		String dirPath = pHFile.getCacheID();
		Log.e(LOG_TAG, "add path:" + dirPath);
		addPath(dirPath);// accessed folder string add
		if(pageIndex > 1)
			addPath4ListPage(dirPath,pageIndex);

		setGridArray(pageIndex);
		setFileArray();

		this.isListpage = false;

		mCurDir = dirPath;// curpath string change
		
		if(mCurAction == Action.Action_List_Dir)
		{
			dismissProgressDlg();
		}

		// When a refresh covers several shown pages, each arriving page requests the next: with 3
		// pages shown, page 1 triggers page 2 and page 2 triggers page 3.
		if(pageIndex < mTotalShownPage)
			refreshFolder(pageIndex+1);
		
		// On the first home listing, team-space membership is noted, the user URI and home path
		// are stored, and an interrupted upload is offered for resume.
		if (firstRun && pHFile.isHome())//first right
		{
			mIsSBUser = pHFile.containTeamSpace();
			firstRun = false;
        	userUri = pHFile.getUserURI();

			if (userUri != null && !HumyoConstant.NULL.equals(userUri)) {
				mHomePath = dirPath;
				Log.d(LOG_TAG, "add path firstly:" + mHomePath);
				addPath(mHomePath);
				SharedFileControl.setHomeName(mHomePath);//set home
				DataManager.setUserUri(pHFile.getUserURI());
			}
			else
				Log.w(LOG_TAG, "userUri=" + userUri);
			checkReusmeUploadFileTask();
		}
		
		// A page was just shown from cache. If no background listing is running, the same node and
		// page are now requested online and the title spinner is shown. The result comes back as
		// MSG_LISTDIR_SUCC and replaces the cached page. iPage == -1 means nothing is pending.
		if(isDirInCache)
		{
			isDirInCache = false;
			if(!isListDirOnBG)
			{
				if(iPage != -1)
				{
					Log.d(LOG_TAG, "list dir on background:" + (sNode == null? "null":sNode.getURI()));
					mStrListDirJob = requestListDir(sNode,iPage,null,true);					
					pb_bar.setVisibility(View.VISIBLE);
					isListDirOnBG = true;
				}
			}
			isRefresh = false;
		}
	}

	/**
	 * Runs only online: closes any earlier resume dialog and shows DLG_RESUEM_UPLOAD when dm
	 * reports an unfinished upload with a local path.
	 */
	private void checkReusmeUploadFileTask() {
		if(DataManager.isOnLine()){
			if (null != mResumeUploadDlg)
				mResumeUploadDlg.dismiss();
			mResumeInfo = dm.getResumeUploadFileTask(userUri);
			if (null != mResumeInfo && null != mResumeInfo.uploadLocalPath)
				showDialog(DLG_RESUEM_UPLOAD);
		}		
	}

	/**
	 * Video and audio open through a stream URL job and need a connection. Anything else is
	 * downloaded and opened when MSG_DOWNLOAD_FINISH_SUCC arrives; an image already in cache skips
	 * the progress dialog.
	 */
	private void openFile(HumyoNode pNode) {
		if ((pNode.getType().equalsIgnoreCase(HumyoConstant.VIDEO) || pNode.getType()
				.equalsIgnoreCase(HumyoConstant.AUDIO))) {
			if (isOnline) {
				if(!isTNMode)
					showProgressDlg();
				mCurAction = Action.Action_Open_Stream;
				mStrStreamJob = dm.composeStreamUrl(pNode);
			} else {
				mCanClick = true;
				showHint(R.string.can_not_do_action,Toast.LENGTH_SHORT);
				if(isTNMode)
				{
					ImageList.dismissProgressDlg();
				}
			}
		} else {
			if(pNode.isImage()){
				isImageInCache = dm.isImageInCache(pNode);
			}
			
			if(!isTNMode && !isImageInCache)
				showProgressDlg();
			mFileOpening = true;
			mCurAction = Action.Action_Download_File;
			mStrDownLoadJob = dm.downloadFile(pNode, isOnline,!isImageInCache,null);
		}
	}
	
	/**
	 * Runs twice for an image. The first call has a cached copy not checked with the server: it
	 * opens the viewer at once and, online, starts a fresh download. The checked result then
	 * either hides the viewer's bar when the copy was newest, or reloads the open viewer, or opens
	 * it if closed.
	 */
	private void openImage(String path,boolean isChecked,boolean isNewest)
	{
    	if(path!=null)
    	{
    		if(!isChecked)// not checked with server
			{
				Intent intent = new Intent(getApplicationContext(),WV.class);
				intent.putExtra(WV.IMAGE_PATH, path);
				startActivity(intent);
				Log.e(LOG_TAG, "openImage from cache");
				if(isOnline){//when online sync cache
					isDownLoadImage = true;
					mStrDownLoadJob = dm.downloadFile(pNode, true, true,null);
				}
	            
			}
			else{
				Log.e(LOG_TAG, "openImage online");
				if(isNewest)//already newest, no need to notify WV
				{
					Log.e(LOG_TAG, "openImage online, don't need to reload");
					WV.SetProgressBarVisibility(false);
				}else{//when to update, if in WV, notify to update; if not , go to open again
					if(WV.isOpen)
					{
						Log.e(LOG_TAG, "openImage online, need to reload");
						notifyWV(HumyoConstant.MSG_IMAGE_UPDATE, path);
					}else{
						Log.e(LOG_TAG, "openImage online, begin to load");
						Intent intent = new Intent(getApplicationContext(),WV.class);
						intent.putExtra(WV.IMAGE_PATH, path);
						startActivity(intent);
					}
				}
	            
			}
    	}
	}

	/**
	 * The player comes from pNode's type through a view intent; without a matching app a hint is
	 * shown. Taps are enabled again either way.
	 */
	private void openStreamFile(String uriStr) {
		if (uriStr != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (pNode.getType().equalsIgnoreCase(HumyoConstant.VIDEO))
				intent.setDataAndType(Uri.parse(uriStr), "video/*");
			else if (pNode.getType().equalsIgnoreCase(HumyoConstant.AUDIO))
				intent.setDataAndType(Uri.parse(uriStr), "audio/*");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				showHint(R.string.file_open_error,Toast.LENGTH_LONG);
			}
		}
		mCanClick = true;		
	}
	
	/**
	 * MIME types starting with "image" go to the internal viewer; any other type is offered to
	 * apps that view it, and a missing app shows a hint.
	 */
	private void openNormalFile(String name,String type,boolean isChecked,boolean isNewest)
	{
		if (type != null
				&& type.startsWith(IMAGE_TYPE_PRIX)){
			openImage(name,isChecked,isNewest);
		}
		else {
			Log.e(LOG_TAG, "openNormalFile, not image");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(name)), type);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e1) {
				if(isTNMode)
				{
					ImageList.dismissProgressDlg();
				}else{
					dismissProgressDlg();
				}
				showHint(R.string.file_open_error,Toast.LENGTH_LONG);
			} catch (Exception e1) {
				Log.d(LOG_TAG, "openNormalFile:" + e1);
			}
		}
	}

	/**
	 * Starts the source chosen in the upload dialog: 0 local file list, 1 image picker, 2 audio
	 * picker, 3 video picker, 4 camera photo into a temp file, 5 video recorder. Each result
	 * returns to onActivityResult under its request code.
	 */
	private void uploadFile(int index) {
		switch (index) {
		case 0: {
			Intent intent = new Intent(getApplicationContext(), LocalFileList.class);
			intent.putExtra(ACTION, PICK_FILE);
			intent.putExtra(TYPE, index);
			startActivityForResult(intent, PICK_FILE);
			break;
		}
		case 1: {
			Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
			intent1.setType("image/*");
			startActivityForResult(intent1, SELECT_IMAGE);
			break;
		}
		case 2:{
	        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	        startActivityForResult(intent,SELECT_AUDIO);
	        break;
		}
		case 3: {
			Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
			intent1.setType("video/*");
			startActivityForResult(intent1, SELECT_VIDEO);
			break;
		}
		case 4: {// record photo
			try {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The capture path is fixed before the camera starts so onActivityResult can find
				// the file; the time string becomes the default upload name.
				mCamerFileName = getTmpDirectory()
						+ Long.toString(System.currentTimeMillis())
						+ mStrPhotoType;// generate one file
				mCamerTime = getTime2String();
				File out = new File(mCamerFileName);
				Uri uri = Uri.fromFile(out);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(cameraIntent, TAKE_PICTURE);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}
			break;
		}
		case 5: {// record video
			try {
				mVideoTime = getTime2String();
				Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				startActivityForResult(intent, RECORD_VIDEO);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}
			break;
		}
		}
	}
	
    /**
     * Writes the bitmap as JPEG at quality 80 into file. The renamed camera original in
     * mCamerTmpFile is deleted first. If file already exists, createNewFile fails and nothing is
     * written.
     */
    public void CreateFileFromBitmap(Bitmap bitmap, String file) throws IOException{
    	deleteTmpFile(mCamerTmpFile);
    	if(bitmap != null)
    	{
	        File f = new File(file);
	        if(!f.createNewFile())
	        	Log.e(LOG_TAG, "can not create file after compress");
	        else{
		        FileOutputStream fOut = null;
		        try {
		            fOut = new FileOutputStream(f);
		        } catch (FileNotFoundException e) {
		            e.printStackTrace();
		        }
		        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
	            try {
					fOut.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
    	}
    }

    /**
     * To decode a file to bitmap
     * @param f
     * @return the bitmap
     */
    private Bitmap decodeFile(String f) {
    	Bitmap b = null;
        int scale = 1;
    	switch(SharedFileControl.getPictureQuality())
    	{
    	case 0:
    		scale = 1;
    		break;
    	case 1:
    		scale = 2;
    		break;
    	case 2:
    		scale = 4;
			break;
		default:
			break;
    	}

    	try {      
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = scale;
            b = BitmapFactory.decodeFile(f, o);
        } catch (OutOfMemoryError e){
			Message msg = uihandler.obtainMessage();
			msg.what = HumyoConstant.MSG_OUT_OF_MEMORY;
			uihandler.sendMessage(msg);
        } catch (Exception e) {
        	Log.e(LOG_TAG, "can not decode");
        }
    	return b;
    }
    
    /**
     * upload media file to server
     */
    private void uploadMediaFile(String fileName,boolean isNeedDelete) {
		if(isOnline){
			mFileType = FileType.File_Normal;
			mUploadfileName = fileName;
			mUploadDestName = null;
			File tmpFile = new File(fileName);
			if(tmpFile != null && tmpFile.exists()){
				file_size = tmpFile.length();
				
				if (!mNetCh.isHighSpeedNetwork() && file_size > MAX_SIZE) {
					showDialog(DLG_CANNOT_UPLOAD);
					deleteTmpFile(mTmpLocalPicture);
				}
				else if (mHfile.size() > 0){
					if (isLocalPhoto)
					{
						isLocalPhoto = false;
						mUploadDestName = mRealLocalPicture;
					}
					uploadFile(mUploadfileName,mUploadDestName,isNeedDelete);
				}
			}			
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		switch (requestCode) {
		case PICK_FILE: {
			if (null != data && isOnline){
				mFileType = FileType.File_Normal;
				String filepath = data.getStringExtra(HumyoConstant.FILEPATH);
				String fileType = data.getStringExtra(HumyoConstant.FILETYPE);
				mUploadfileName = filepath;
				mUploadDestName = null;
				File tmpFile = new File(filepath);
				if(tmpFile != null)
					file_size = tmpFile.length();
				
				// Same size rule as uploadMediaFile; pictures are recompressed first when the
				// quality setting is not full size.
				if(!mNetCh.isHighSpeedNetwork() && file_size > MAX_SIZE)
					showDialog(DLG_CANNOT_UPLOAD);
				else if (mHfile.size() > 0)
				{
					if(fileType.equalsIgnoreCase(HumyoConstant.IMAGE) && SharedFileControl.getPictureQuality() != 0)//local picture
					{
						mCurAction = Action.Action_Compressing;
						showProgressDlg();
						new AsyncCompressLocalPicture().execute(mUploadfileName);
					}
					else
						uploadFile(mUploadfileName,mUploadDestName,false);
				}
					
			}
			break;
		}
		// A camera photo at reduced quality is recompressed in place and the name dialog opens
		// afterwards; at full quality the name dialog opens now.
		case TAKE_PICTURE:
			if(mCamerFileName != null)
			{
			    File pFile = new File(mCamerFileName);
		        if(!pFile .exists())
		        	break;
		        if(mHfile.size() > 0)
		        {
		        	if(SharedFileControl.getPictureQuality() != 0)
			        {
						mCurAction = Action.Action_Compressing;
						showProgressDlg();
						new AsyncCompressPicture().execute(mCamerFileName);
			        }else{
			    		file_size = pFile.length();
						mFileType = FileType.File_Photo;
						showDialog(DLG_UPLOAD_FILE);
			        }		
		        }
				
			}
			break;
		// The clip's path and extension are read from the media store row of the returned URI.
		case RECORD_VIDEO:
			if (null != data) {
				Uri uriVideo = data.getData();
				if (null != uriVideo) {
					Cursor cursor = this.getContentResolver().query(uriVideo,null, null, null, null);
					if (null != cursor) {
						if (cursor.moveToNext()) {
							mVideoFileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
							String VideoName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
							cursor.close();
							int pos = VideoName.lastIndexOf(".");
							if (pos != -1)
								mStrVideoType = VideoName.substring(pos);
							if (null != mVideoFileName) {
								File pFile = new File(mVideoFileName);
								if(!pFile.exists())
									break;

								file_size = pFile.length();
								if(mHfile.size() > 0)
								{
									mFileType = FileType.File_Video;
									showDialog(DLG_UPLOAD_FILE);
								}								
							}
						}
					}
				}
			}
			break;
		// The content URI is resolved through the media store; when no cursor comes back, the URI
		// path is read as a file and its type checked against the request.
		case SELECT_IMAGE:
		case SELECT_AUDIO:
		case SELECT_VIDEO:
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				if(null != uri){
					Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
					if(null != cursor){
						if(cursor.moveToNext()){
							String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
							cursor.close();
							if(requestCode == SELECT_IMAGE && SharedFileControl.getPictureQuality() != 0)//local picture
							{
								mCurAction = Action.Action_Compressing;
								showProgressDlg();
								new AsyncCompressLocalPicture().execute(name);
							}
							else
								uploadMediaFile(name,false);
						}
					}
					else{
						String name = data.getData().getPath();
						String fileType = LocalFileList.getFileType(new File(name));
						if(requestCode == SELECT_IMAGE && fileType.equals(HumyoConstant.IMAGE)){
							if(SharedFileControl.getPictureQuality() != 0)//local picture
							{
								mCurAction = Action.Action_Compressing;
								showProgressDlg();
								new AsyncCompressLocalPicture().execute(name);
							}
							else
								uploadMediaFile(name,false);
						}else if(requestCode == SELECT_VIDEO && fileType.equals(HumyoConstant.VIDEO)){
							uploadMediaFile(name,false);
						}else{
							showHint(R.string.file_unsupported, Toast.LENGTH_SHORT);
						}
					}
				}
			}
		    break;
		default:
			break;
		}
	}
	/**
	 * Deletes fileName if it exists; returns false for null or a missing file.
	 */
	private boolean deleteTmpFile(String fileName){
		if(fileName != null){
			File pFile = new File(fileName);
			if(pFile.exists())
				return pFile.delete();
		}
		return false;
	}
	public static String formatToLocal(Context c, Date callTime) {
		int format_flags = 527104;
		format_flags |= 0x20000;
		return DateUtils.formatDateTime(c,callTime.getTime(), format_flags);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DLG_CREATE_FOLDER:
			mFolderNameHint.setText(R.string.folder_name);
			if(null != mFolderName)
			{
				mFolderName.clearFocus();
				mFolderName.setText("");// clear
				mFolderName.requestFocus();
			}
			break;
		case DLG_RENAME_FOLDER:{
			dialog.setTitle(isFileAction ?  R.string.rename_file : R.string.rename_folder);
			mFolderNameHint.setText(isFileAction ?  R.string.file_name : R.string.folder_name);
			if(null != mFolderNameEdt)
			{
				mFolderNameEdt.clearFocus();
				mFolderNameEdt.setText(mFName);// it should not be empty
				Selection.setSelection(mFolderNameEdt.getText(),mFolderNameEdt.getText().length());
				mFolderNameEdt.requestFocus();
			}
			break;
		}
		case DLG_DELETE_FOLDER:
			dialog.setTitle(isFileAction ?  R.string.delete_file : R.string.delete_folder);
			((AlertDialog) dialog).setMessage(getString(isFileAction ? R.string.delete_file_msg : R.string.delete_folder_msg));
			break;
		case DLG_UPLOAD_FILE:
			if(null != mFileName)
			{
				mFileName.clearFocus();
				if(mFileType == FileType.File_Photo)
					mFileName.setText(mCamerTime);
				else{
					mFileName.setText(mVideoTime);
				}
				mFileName.requestFocus();
			}
			break;
		case DLG_RESUEM_UPLOAD:{
			String ResumeUploadFileName = mResumeInfo.uploadLocalPath;
			dialog.setTitle(R.string.resume_dlg_title);
			((AlertDialog) dialog)
					.setMessage(getString(R.string.resume_dlg_interrupted)
							+ "\n" + ResumeUploadFileName + "\n"
							+ getString(R.string.resume_dlg_doyou));
			break;
		}
		case DLG_PROGRESS:
		{
			int title = -1;
			// Each progress dialog starts at 0 together with s_progress, so the increments
			// computed in doThings add up to the reported percentage.
			s_progress = ORIGIN_PROGRESS;
			if (mCurAction == Action.Action_Download_File)
			{
				title = R.string.download_progress;
			}else if(mCurAction == Action.Action_Upload){
				  title = R.string.upload_progress;
			}
			if(title > 0 && mProgressDlg != null){
				mProgressDlg.setTitle(title);
			}

			if(mProgressBar != null)
			{
				mProgressBar.setProgress(ORIGIN_PROGRESS);
				mProgressBar.setMax(FULL_PROGRESS);
			}
			if(mProgressPercent != null)
				mProgressPercent.setText(ORIGIN_PROGRESS+"%");
			
		break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Starts an upload into the folder of page 1 and shows the percentage dialog; with nothing
	 * cached, checkHFile lists the root instead.
	 */
	private void uploadFile(String fileName, String destname, boolean needDelete) {
		if (checkHFile()) {
			mCurAction = Action.Action_Upload;
			mStrUploadJob = dm.uploadFile(fileName, mHfile.get(0), destname, needDelete, null);
			showDialog(DLG_PROGRESS);
		}
	}
	
	/**
	 * Runs when the user closes the percentage dialog: cancels the running upload or download,
	 * enables taps and clears the action.
	 */
	private void dismissAction(){
		s_progress = ORIGIN_PROGRESS;
		mCanClick = true;
		if (mCurAction == Action.Action_Upload) {
			Log.d(LOG_TAG, "cancel upload_1");
			if (!checkHFile()) {
				mCurAction = Action.NULL;
				return;
			}
			Log.d(LOG_TAG, "cancel upload_2");
			cancelUpLoad();
		} else if (mCurAction == Action.Action_Download_File) {
			Log.d(LOG_TAG, "cancel download");
			cancelDownLoad();
		}
		mCurAction = Action.NULL;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		switch (id) {
		case DLG_CREATE_FOLDER: {			

			mFolderView = inflater.inflate(R.layout.create_folder, null);// fill in one edittext
			mFolderNameHint = (TextView) mFolderView.findViewById(R.id.name_hint);
			mFolderName = (EditText) mFolderView.findViewById(R.id.name);
			mFolderName.setOnFocusChangeListener(FCListener);
			mFolderName.addTextChangedListener(textWatcher);
			mFolderDlg = new AlertDialog.Builder(this).setTitle(R.string.create_folder)
							.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,int whichButton) {
													InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
													imm.hideSoftInputFromWindow(mFolderName.getWindowToken(), 0);
													String name = mFolderName.getText().toString();
													// An empty name or no cached folder does nothing;
													// otherwise the new folder's URI becomes
													// mRemovePath.
													if (name == null || 0 >= name.length() || 0 >=  mHfile.size() || !checkHFile())
														return;
													if(mHfile.size() > 0){
														mRemovePath = HumyoUri.composeRelativeFolderUrl(mHfile.get(0), Uri.encode(name));
													}
													
													mCurAction = Action.Action_Create_Folder;
													dm.createFolder(mHfile.get(0), name);
													showProgressDlg();
													
												}
											})

							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(mFolderName.getWindowToken(), 0);
										}
									}).create();
			mFolderDlg.setView(mFolderView);
			return mFolderDlg;
		}
		case DLG_RENAME_FOLDER:{
			mFolderNameView = inflater.inflate(R.layout.create_folder, null);// fill in one edittext
			mFolderNameHint = (TextView) mFolderNameView.findViewById(R.id.name_hint);
			mFolderNameEdt = (EditText) mFolderNameView.findViewById(R.id.name);
			mFolderNameEdt.setOnFocusChangeListener(FCListener);
			mFolderNameEdt.addTextChangedListener(textWatcher);
			int titleID;
			if(isFileAction)
				titleID = R.string.rename_file;
			else
				titleID = R.string.rename_folder;
			mFolderNameDlg = new AlertDialog.Builder(this)
					.setTitle(titleID)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									String name = mFolderNameEdt.getText().toString();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(mFolderNameEdt.getWindowToken(), 0);
									// An empty name, or one equal to the current name ignoring
									// case, leaves the item unchanged.
									if (name == null || 0 >= name.length() || name.equalsIgnoreCase(mFName))
										return;
									
									if(mHfile.size() > 0)
									{
										mRemovePath = pNode.getURI();
									}
									
									mCurAction = isFileAction ? Action.Action_Rename_File : Action.Action_Rename_Folder;
									dm.moveNode(pNode, name);
									showProgressDlg();
								}
							})

					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(mFolderNameEdt.getWindowToken(), 0);
									
								}
							}).create();
			mFolderNameDlg.setView(mFolderNameView);
			return mFolderNameDlg;
		}
		case DLG_DELETE_FOLDER: {
			int i = this.isFileAction ? R.string.delete_file : R.string.delete_folder;
			mFolderDlg = new AlertDialog.Builder(this)
					.setTitle(i)
					.setMessage(R.string.delete_file_msg)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
									dm.deleteNode(pNode);
									
									if(mHfile.size() > 0)
									{
									    mRemovePath = pNode.getURI();
								 	}
									
									mCurAction = isFileAction ? Action.Action_Delete_File : Action.Action_Delete_Folder; 
									showProgressDlg();
	
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return mFolderDlg;
		}
		case DLG_UPLOAD_SELECT:{
			//upload file
			mUploadSelectDlg = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_select)
					.setSingleChoiceItems(R.array.upload_select, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									mUploadSelectIndex = item;
								}
							})
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									uploadFile(mUploadSelectIndex);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			return mUploadSelectDlg;
		}
		case DLG_RESUEM_UPLOAD:{
			// resume upload file

			String ResumeUploadFileName = mResumeInfo.uploadLocalPath;

			mResumeUploadDlg = new AlertDialog.Builder(this)
					.setTitle(R.string.resume_dlg_title)
					.setMessage(
							getString(R.string.resume_dlg_interrupted) + "\n"
									+ ResumeUploadFileName + "\n"
									+ getString(R.string.resume_dlg_doyou))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								
									mStrUploadJob = dm.resumeUploadFile(mResumeInfo,null);
									if(mStrUploadJob != null){
										mCurAction = Action.Action_Upload;
										mUploadfileName = mResumeInfo.uploadLocalPath;
										showDialog(DLG_PROGRESS);
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									dm.removeResumeUploadTask();	
								}
							}).create();
			
			return mResumeUploadDlg;
		}
		case DLG_UPLOAD_FILE:{
			mFileView = inflater.inflate(R.layout.create_folder, null);// fill in one edittext
			
			mFileName= (EditText) mFileView.findViewById(R.id.name);
			mFileName.setOnFocusChangeListener(FCListener);
			mFileName.addTextChangedListener(textWatcher);
			mFileDlg = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_file_name)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(mFileName.getWindowToken(), 0);
									String name = mFileName.getText().toString();
									if (name != null && name.length() > 0) {
										if (mFileType == FileType.File_Photo) {
											mUploadfileName = mCamerFileName;
											mUploadDestName = name + mStrPhotoType;
										} else {
											mUploadfileName = mVideoFileName;
											mUploadDestName = name + mStrVideoType;
										}
										
										// Over a slow network a file above MAX_SIZE is refused,
										// and a refused camera photo is deleted here.
										if(!mNetCh.isHighSpeedNetwork() && file_size > MAX_SIZE)
										{
											if(mFileType == FileType.File_Photo)//delete temp camer file
												deleteTmpFile(mUploadfileName);
											showDialog(DLG_CANNOT_UPLOAD);
										}else{
											// Camera photos are uploaded with the delete flag set,
											// recorded videos without it.
											uploadFile(mUploadfileName,mUploadDestName,mFileType == FileType.File_Photo);
										}
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(mFileName.getWindowToken(), 0);
									if(mFileType == FileType.File_Photo)//delete temp camer file
										deleteTmpFile(mCamerFileName);									
								}
							}).create();
			mFileDlg.setView(mFileView);
			return mFileDlg;
		}
		case DLG_CANNOT_UPLOAD:{
			mFolderDlg = new AlertDialog.Builder(this).setMessage(R.string.cannot_upload)
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {
																						
											}
					}).create();
			return mFolderDlg;
			
		}
		case DLG_CANNOT_DOWNLOAD:{
			mFolderDlg = new AlertDialog.Builder(this).setMessage(R.string.cannot_download)
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int whichButton) {
																						
											}
					}).create();
			return mFolderDlg;
			
		}
		case DLG_PROGRESS:{
			mProgressView = inflater.inflate(R.layout.progress_dialog, null);
			mProgressBar = (ProgressBar) mProgressView.findViewById(R.id.progressbar);
			mProgressBar.setProgress(ORIGIN_PROGRESS);
			mProgressBar.setMax(FULL_PROGRESS);
			mProgressPercent = (TextView) mProgressView.findViewById(R.id.percent);
			
			mProgressDlg = new AlertDialog.Builder(this).setTitle(R.string.app_name).create();
			mProgressDlg.setView(mProgressView);
			mProgressDlg.setCancelable(true);
			// A dismiss not made by dismissProgressDlg counts as a user cancel and stops the
			// running transfer.
			mProgressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					Log.d(LOG_TAG, "onDismiss_2:" + isCancelP2Normal);
					if (!isCancelP2Normal) {
						
						dismissAction();
					}
					else
					{
						isCancelP2Normal = false;
						mCurAction = Action.NULL;
					}
				}
			});
			return mProgressDlg;
		}
		case DLG_ITEM_NOT_EXIST:
		{
			mFolderDlg = new AlertDialog.Builder(this)
					.setMessage(R.string.folder_not_on_server)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// OK and cancel both list the parent folder.
									goToUponFolder();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface arg0) {
							goToUponFolder();
						}
					}).create();
			
			return mFolderDlg;
		}
		}
		return null;
	}

	/**
	 * Lists the parent of the current folder, or the root when nothing is cached; isRefreshFolder
	 * makes a second missing-folder error fall back to the root.
	 */
	private void goToUponFolder() {
		isRefreshFolder = true;
		if (mHfile.size() > 0) {
			mIsBack = true;
			mCurDir = mHfile.get(0).getParent();
			refreshFolder(1);
		} else {
			goToRoot();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Setup the menu header
		if(null == pNode)
			return;
		menu.setHeaderTitle(R.string.options);
		
		if(pNode.canReName())
			menu.add(0, MENU_ITEM_RANEME, 0, getString(R.string.rename));
		if (pNode.canErase()){
			if (!mIsSBUser || !mIsInNobinHome)
			{
				if (!mHfile.get(0).getURI().equals(HumyoConstant.TEAMSPACE_URI))
					menu.add(0, MENU_ITEM_DELETE, 0, getString(R.string.delete));
			}
		}
		if(pNode.canGetShareLink())
			menu.add(0, MENU_ITEM_SHARE, 0, getString(R.string.share));
		if (mIsShared) {
			menu.add(0, MENU_ITEM_UNSHARE, 0, getString(R.string.unshare));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_RANEME:
		{
			if(isOnline)
				showDialog(DLG_RENAME_FOLDER);
			else
				showHint(R.string.can_not_do_action, Toast.LENGTH_SHORT);
			break;
		}
		case MENU_ITEM_DELETE:
			if(isOnline)
				showDialog(DLG_DELETE_FOLDER);
			else
				showHint(R.string.can_not_do_action, Toast.LENGTH_SHORT);
			break;
		case MENU_ITEM_SHARE:
		{
			if (!checkHFile())
				return false;
			if(isOnline)
				dm.shareLink(pNode);
			else
				showHint(R.string.can_not_do_action, Toast.LENGTH_SHORT);
			break;
		}
		case MENU_ITEM_UNSHARE: {
			if(isOnline){
				if(mIsShared){
					dm.unShareLink(pNode);
				}else{
					showHint(R.string.unshare_fail_again, Toast.LENGTH_SHORT);
				}
			}else{
				showHint(R.string.can_not_do_action, Toast.LENGTH_SHORT);
			}
		}
		}
		return true;
	}
	

	/**
	 * The chosen index is saved through SharedFileControl, where decodeFile reads it for the next
	 * compression.
	 */
	private void showPictureQualityDlg(int index) {
		mPictureIndex = index;
		new AlertDialog.Builder(this)
				.setTitle(R.string.picture_quality)
				.setSingleChoiceItems(R.array.pciture_select, index,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int item) {
								mPictureIndex = item;
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								
								int qulity = mPictureIndex;
								SharedFileControl.setPictureQulity(qulity);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	private void showCacheDlg(int index) {
		mCacheIndex = index;
		new AlertDialog.Builder(this)
				.setTitle(R.string.set_cache)
				.setSingleChoiceItems(R.array.cache_select, index,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								mCacheIndex = item;
							}
						})
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							// Rows map 0 to 10, 1 to 100, 2 to 500 and 3 to 1000, with 100 for
							// anything else; the value goes to dm and the saved settings.
							public void onClick(DialogInterface dialog,int whichButton) {
								int size = 100;
								switch (mCacheIndex) {
								case 0:
									size = 10;
									break;
								case 1:
									size = 100;
									break;
								case 2:
									size = 500;
									break;
								case 3:
									size = 1000;
									break;
								}
								dm.setCacheThreshold(size);
								SharedFileControl.setCacheSize(size);
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Ignores broadcasts until the first listing and acts only when availability differs from
	 * isOnline.
	 */
	class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			 if(!firstRun)
			 {
				 if(isOnline != mNetCh.isAvailable())
				 {
					 workModeSelect();
				 }
			 }
		 }
	}

	/**
	 * Puts the share link after the mail text and offers it through ACTION_SEND.
	 */
	private void sendEmail() {
		String body = getString(R.string.share_mail_content);
		if (mLink != null && mLink.length() > 0)
			body += mLink;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
		intent.setType("text/plain");
		startActivity(intent);
	}

	/**
	 * Clears the saved home, the remembered login and the cookie flag; static so the
	 * cookie-expired path can call it too.
	 */
	public static void clearUserInfo() {
		SharedFileControl.setHomeName("");//clear init home url
		SharedFileControl.writeRemembered(false);//clear remember user name and password
		SharedFileControl.setCookiesStatusInFile(false);
	}

	/**
	 * Opens the welcome screen unless it was already shown, then finishes.
	 */
	private void logout() {
		clearUserInfo();
		if(!Welcome.s_welcome_shown)//not show welcome ,we should then logout to welcome
		{
			Intent intent = new Intent(getApplicationContext(),Welcome.class);
			startActivity(intent);
		}
		finish();
	}
	
	private void listImages() {
		Intent intent = new Intent(getApplicationContext(),ImageList.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String str = null;
			mTotalShownPage = 1;
			if (mHfile.size() > 0)
			{
				str = mHfile.get(0).getParent();
			}
			if (mIsSBUser)
			{
				if (!mIsInNobinHome)
				{
					if (str == null || str.equalsIgnoreCase(HumyoConstant.NULL))
						mIsInNobinHome = true;
					mGetPage = 1;
					mIsBack = true;
					showFolder(str, mGetPage);
					return true;
				}
				else
					mIsInNobinHome = false;
			}
			else
			{
				if (str != null && !str.equalsIgnoreCase(HumyoConstant.NULL))
				{
					mGetPage = 1;
					mIsBack = true;
					showFolder(str, mGetPage);
					return true;
				}	
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// accessed path,path means uri
	private boolean hasAccessed(String dirPath){
		for(String temp:mAccessPathList){
			if(temp.equalsIgnoreCase(dirPath))
				return true;
		}
		return false;
	}
	
	private void addPath(String path){
		for(int i=0;i<mAccessPathList.size();i++){
			if(mAccessPathList.get(i).equals(path))
				return;
		}
		mAccessPathList.add(path);
	}
	
	private void addPath4ListPage(String path,int pageIndex)
	{
		for(int i=0;i<mAccessPathAndPageList.size();i++){
			PathAndPage temp = mAccessPathAndPageList.get(i);
			if(temp.getPath().equals(path) && temp.getPage() == pageIndex)
				return;
		}
		
		PathAndPage p = new PathAndPage();
		p.setPath(path);
		p.setPage(pageIndex);
		mAccessPathAndPageList.add(p);
	}

	
	/**
	 * Drops every accessed path starting with mRemovePath, so "/a/b" also removes "/a/b/c",
	 * together with their page records, then clears mRemovePath; nothing happens when it is null.
	 * Paths are gathered first and removed afterwards so the list is not changed while iterated.
	 */
	private void modifyAccessed(String path) {
		if (mRemovePath != null)
		{
			Iterator<String> iterator = mAccessPathList.iterator();
			while(iterator.hasNext()){
				String str = iterator.next();
				if(str.startsWith(mRemovePath))
					pList.add(str);
			}
			
			if (pList.size() > 0) {
				iterator = pList.iterator();
				
				while (iterator.hasNext()) {
					String str = iterator.next();
					try {
						mAccessPathList.remove(str);
					} catch (Exception e) {
						Log.e(LOG_TAG, "remove path:" + str + ", " + e);
					}
				}
				
				modifyAccessed4ListPage(pList);
			}
			
			pList.clear();
			mRemovePath = null;
		}
	}
	
	/**
	 * Drops every accessed path contained in mCurDir: with mCurDir "/a/b", both "/a" and "/a/b"
	 * go. Page records for mCurDir and its ancestors go too.
	 */
	private void modifyAccessed(){
		if(mCurDir != null)
		{
			Iterator<String> iterator = mAccessPathList.iterator();
			while(iterator.hasNext()){
				String str = iterator.next();
				if(mCurDir.contains(str))
					pList.add(str);
			}		
			
			if(pList.size()>0){
				iterator = pList.iterator();
				while (iterator.hasNext()) {
					String str = iterator.next();
					try {
						mAccessPathList.remove(str);
					} catch (Exception e) {
						Log.e(LOG_TAG, "remove:" + str + ", " + e);
					}
				}
				modifyAccessed4ListPage(mCurDir);
			}
			pList.clear();			
		}
	}

	private boolean hasAccessed4ListPage(String path,int page){
		for(int i=0;i<mAccessPathAndPageList.size();i++){
			PathAndPage p = mAccessPathAndPageList.get(i);
			if(path.equals(p.getPath()) && page == p.getPage())
				return true;
		}
		return false;
	}
	
	private void modifyAccessed4ListPage(ArrayList<String> pList)
	{
		for(String str:pList)
		{
			modifyAccessed4ListPage(str);
		}
	}
	
	/**
	 * Removes page records whose path occurs inside str, using the iterator's remove so iteration
	 * stays valid.
	 */
	private void modifyAccessed4ListPage(String str)
	{
		Iterator<PathAndPage> iterator = mAccessPathAndPageList.iterator();
		while (iterator.hasNext()) {
			PathAndPage p = iterator.next();
			if (str.contains(p.getPath()))
				iterator.remove();
		}
	}
	
	/**
	 * list folder
	 * @param dirNode:what want to list,if null, it mean list all folders(home)
	 * @param page:what page size
	 * @param errorHandler: not use,should be null
	 * @param onlineAPI : online or offline
	 * @return JobID indicate this job
	 */
	private String requestListDir(HumyoNode dirNode,int page,Object errorHandler,Boolean onlineAPI)
	{
		// Any running listing is cancelled first, so only the latest listing's result matches
		// mStrListDirJob.
		cancelListDir();
		return dm.listDir(dirNode, page, errorHandler, onlineAPI);
	}
	
	/**
	 * The entry to list a directory
	 * @param dir:uri of target dir
	 * Will add contents to HfileList and mFileGridArray
	 */
	private void showFolder(String dir,int page){
		Log.d(LOG_TAG, "showFolder_1:" + dir);
		// Null or the NULL marker means the root; the team-space URI gets "_" and the user URI
		// appended.
		if(dir == null || dir.equals(HumyoConstant.NULL))
			dir = HumyoConstant.SERVER_ROOT_DIR;
		else if(dir.equals(HumyoConstant.TEAMSPACE_URI))
			dir += "_"+ DataManager.getUserUri();

		// A new listing replaces a pending background one: that one is forgotten and the title
		// spinner hidden.
		if(iPage != -1)
		{
			isListDirOnBG = false;
			pb_bar.setVisibility(View.INVISIBLE);
			
			sNode = null;//to invoke 'isDirInCache' at once
			iPage = -1;
		}
		
		Log.d(LOG_TAG, "showFolder_2:" + dir);
		mCurAction = Action.Action_List_Dir;
		HumyoNode pNodeBack = new HumyoNode();
		// Any folder other than the root or home needs mHfile.get(0) for its parent and refresh
		// nodes.
		if(!dir.equals(HumyoConstant.SERVER_ROOT_DIR) && !dir.equals(SharedFileControl.getHomeName()))
		{
			HumyoNode pNodeRefresh = new HumyoNode();
			pNodeBack.setURI(mHfile.get(0).getParent());
			pNodeRefresh.setURI(mHfile.get(0).getURI());
			
			// Back lists the parent; a refresh, a non-folder pNode or paging lists the current
			// folder; otherwise the tapped folder is listed.
			HumyoNode sFolder = pNode;
			
			if(mIsBack)
			{	
				sFolder = pNodeBack;
				mIsBack = false;
			}else if(isRefresh || !pNode.isContainer() || isListpage){
				sFolder = pNodeRefresh;
			}

			if(isOnline && (!hasAccessed(dir) || isRefresh))//does have true interaction with HumyoAPI
			{
				boolean tmpAcc = false;
				// A folder in dm's cache, with a home name known and not a page-1 refresh, is
				// shown from cache now with an online listing queued in sNode and iPage; otherwise
				// the server is asked directly with a spinner.
				if(dm.isDirInCache(dir, page) && SharedFileControl.getHomeName()!=null && SharedFileControl.getHomeName().length()>1 && (!isRefresh || (isRefresh && page>1)))
					tmpAcc = true;
				else
					tmpAcc=false;
				
				isDirInCache = tmpAcc;

				if(tmpAcc)
				{
					if(!isListDirOnBG)
					{
						Log.d(LOG_TAG, "set background dir path");
						sNode = sFolder;
						iPage = page;
					}

					Log.d(LOG_TAG, "showFolder offline,sFolder:" + (sNode == null? "null":sNode.getURI())+" ,iPage:" + iPage);
					mStrListDirJob = requestListDir(sFolder,page,null,false);
				}else{
					Log.d(LOG_TAG,"showFolder online:" + sFolder.getURI() + ", page:" + page);
					mStrListDirJob = requestListDir(sFolder,page,null,true);
					
					isRefresh = false;
					
					showProgressDlg();
				}
			}else{
				// Offline, or for a folder already listed without refresh, the offline API is
				// read.
				mStrListDirJob = requestListDir(sFolder,page,null,false);
				Log.d(LOG_TAG,"showFolder offline:" + sFolder.getURI() + ", page:" + page);
			}
		}
		else
		{
			Log.e(LOG_TAG,"list Home");
			pNodeBack.setURI(SharedFileControl.getHomeName());
			// Home is listed online on the first run or a refresh; otherwise from the offline API.
			if(isOnline && (firstRun || isRefresh))
			{
				boolean isInCache = false;
				// A known home name outside paging and page-1 refresh shows home from cache and
				// queues a background listing with sNode null, which means home.
				if(SharedFileControl.getHomeName()!=null && SharedFileControl.getHomeName().length()>1 && !isListpage && (!isRefresh || (isRefresh && page>1)))
					isInCache = true;
				else
					isInCache = false;
				

				if(isInCache)
				{
					if(!isListDirOnBG)
					{
						sNode = null;
						iPage = page;
					}
					Log.d(LOG_TAG, "showFolder offline,sFolder:" + pNodeBack.getURI()+" ,iPage:" + iPage);
					mStrListDirJob = requestListDir(pNodeBack,page,null,false);
					if(mIsInNobinHome)
					{
						isDirInCache = true;
					}
				}else{
					Log.d(LOG_TAG,"showFolder online:" + ", page:" + page);
					mStrListDirJob = requestListDir(null,page,null,true);
					
					isRefresh = false;
					
					showProgressDlg();
				}
			}else{
				mStrListDirJob = requestListDir(pNodeBack,page,null,false);
				Log.d(LOG_TAG,"showFolder offline:" + pNodeBack.getURI() + ", page:" + page);
			}
		}		
	}
	/**
	 * Builds a new spinner whose message follows mCurAction. A user cancel runs dismissAllAction;
	 * a dismiss from dismissProgressDlg only resets the flag. Failure to show is ignored.
	 */
	private void showProgressDlg(){
		mPDialog = new ProgressDialog(this);
		String pStr = null;
		if(mCurAction == Action.Action_List_Dir)
			pStr = getString(R.string.loading);
		else if(mCurAction == Action.Action_Create_Folder)
			pStr = getString(R.string.creating_folder);
		else if(mCurAction == Action.Action_Rename_Folder)
			pStr = getString(R.string.renaming_folder);		
		else if(mCurAction == Action.Action_Delete_Folder)
			pStr = getString(R.string.deleting_folder);
		else if(mCurAction == Action.Action_Rename_File)
			pStr = getString(R.string.renaming_file);
		else if(mCurAction == Action.Action_Delete_File)
			pStr = getString(R.string.deleting_file);
		else if(mCurAction == Action.Action_Compressing)
			pStr = getString(R.string.compressing);
		else
			pStr = getString(R.string.loading);
		
		if(pStr != null){
			mPDialog.setMessage(pStr);
			mPDialog.setIndeterminate(true);
			mPDialog.setCancelable(true);
			mPDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					Log.d(LOG_TAG, "onDismiss_1:" + isCancelP1Normal);
					if (!isCancelP1Normal) {
						dismissAllAction();
					}
					else
						isCancelP1Normal = false;
				}
			});
			try{
				mPDialog.show();
			}catch(Exception e)
			{

			}
		}
	}	
	
	/**
	 * Undoes the running operation after a user cancel: a listing is cancelled and drag paging
	 * armed, a stream job or transfer is cancelled, and a compression is marked to discard its
	 * output.
	 */
	private void dismissAllAction() {
		mCanClick = true;
		
		Log.d(LOG_TAG, "dismissAllAction, action:" + mCurAction);
		
		if(mCurAction == Action.Action_List_Dir)
		{
			bShouldListPage = true;
			cancelListDir();
			if(mHfile == null)
			{
				mCurAction = Action.NULL;
				finish();
			}
		}else if(mCurAction == Action.Action_Open_Stream)
		{
			dm.cancelJob(mStrStreamJob);
		}
		else if (mCurAction == Action.Action_Upload) {
			Log.d(LOG_TAG, "cancel upload");
			if(!checkHFile())
			{
				mCurAction = Action.NULL;
				return;
			}
			Log.d(LOG_TAG, "cancel upload_1");
			cancelUpLoad();
		}
		else if (mCurAction == Action.Action_Download_File) {
			Log.d(LOG_TAG, "cancel download");
			cancelDownLoad();
		}else if(mCurAction == Action.Action_Compressing){
			mShouldUploadImage = false;
		}
		mCurAction = Action.NULL;		
	}
	
	/**
	 * Closes both progress dialogs and enables taps. The normal-cancel flags are set before each
	 * dismiss so the listeners do not cancel jobs.
	 */
	private void dismissProgressDlg()
	{
		Log.d(LOG_TAG, "Here we dismiss two ProgressDlg");
		mCanClick = true;
		// cancel ProgressDialog
		if (mPDialog != null) {
			try {
				isCancelP1Normal = true;
				mPDialog.dismiss();
				Log.d(LOG_TAG, "dismissProgressDlg_1");
			} catch (Exception e) {
				Log.e(LOG_TAG, "dismiss Progress Dlg_1:" + e.toString());
			}
			mPDialog = null;
		}
		
		if (null != mProgressDlg && mProgressDlg.isShowing()) {
			try {
				Log.d(LOG_TAG, "dismiss ProgressDlg_2");
				isCancelP2Normal = true;
				mProgressDlg.dismiss();
			} catch (Exception e) {
				Log.e(LOG_TAG, "dismiss Progress Dlg_2:" + e.toString());
			}
		}
	}
	
	private void createFolder(){
		showDialog(DLG_CREATE_FOLDER);
	}
	
	/**
	 * Online, forces a server listing of the current folder at pageIndex; offline, the listing
	 * comes from cache.
	 */
	private void refreshFolder(int pageIndex) {	
		if(isOnline)
			isRefresh = true;
		mGetPage = pageIndex;
		showFolder(mCurDir,mGetPage);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem menu_upload = menu.findItem(R.id.menu_upload_file);
		MenuItem menu_thumbnail = menu.findItem(R.id.menu_list_icon);
		MenuItem menu_new_folder = menu.findItem(R.id.menu_create_folder);
		
		if (mHfile != null && mHfile.size() > 0) {
			if(menu_upload != null)
				menu_upload.setEnabled(mHfile.get(0).canNewFile());
			if(menu_thumbnail != null){
				if(!mIsSBUser)
					menu_thumbnail.setEnabled(true);
				else{
					if(mIsInNobinHome || mHfile.get(0).getURI().equals(HumyoConstant.TEAMSPACE_URI))
						menu_thumbnail.setEnabled(false);
					else
						menu_thumbnail.setEnabled(true);
				}					
			}
			if(menu_new_folder != null)
				menu_new_folder.setEnabled(mHfile.get(0).canNewFolder());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_list_icon:
			// isTNMode routes later download, delete and share messages to the image list.
			isTNMode = true;
			listImages();
			break;
		case R.id.menu_about: {
			Intent intent = new Intent(getApplicationContext(), About.class);
			startActivity(intent);
			break;
		}
		case R.id.menu_help: {
			Intent intent = new Intent(getApplicationContext(), Help.class);
			startActivity(intent);
			break;
		}
		case R.id.menu_upload_file:
			if(isOnline)
				showDialog(DLG_UPLOAD_SELECT);
			else
				showHint(R.string.can_not_do_action,Toast.LENGTH_SHORT);
			break;
		case R.id.menu_create_folder:
			if(isOnline)
				createFolder();
			else
				showHint(R.string.can_not_do_action,Toast.LENGTH_SHORT);
			break;
		case R.id.menu_refresh:
			if(isOnline)
				refreshFolder(1);
			else
				showHint(R.string.can_not_do_action,Toast.LENGTH_SHORT);
			break;
		case R.id.menu_set_picture:
			showPictureQualityDlg(SharedFileControl.getPictureQuality());
			break;
		case R.id.menu_set_cache:{
			
			int size = SharedFileControl.getCacheSize();
			int index = 0;
			switch(size)
			{
			case 10:
				index = 0;break;
			case 100:
				index = 1;break;
			case 500:
				index = 2;break;
			case 1000:
				index = 3;break;
			}
			
			showCacheDlg(index);
			break;
		}
		case R.id.menu_log_out:
			logout();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Each cancel helper does nothing when no job ID is held.
	 */
	private void cancelDownLoad() {
		if(mStrDownLoadJob != null)
			dm.cancelDownloadTask(mStrDownLoadJob);
	}
	
	private void cancelUpLoad() {
		if(mStrUploadJob != null)
			dm.cancelUploadTask(mStrUploadJob);
	}
	
	private void cancelUpLoadWithoutDelete()
	{
		if(mStrUploadJob != null)
			dm.cancelUploadTaskWithoutDeleteRemote(mStrUploadJob);
	}
	
	private void cancelListDir()
	{
		if(mStrListDirJob != null)
			dm.cancelListDirJob(mStrListDirJob);
	}
	
	private void cancelAllJobs(){
		cancelDownLoad();
		cancelUpLoad();
		cancelListDir();
	}
	
	/**
	 * Pattern is month-day-year hour-minute-second joined by hyphens, so the name contains no
	 * slash or colon.
	 */
	private String getTime2String(){
		Date nowTime = new Date();
		SimpleDateFormat time = new SimpleDateFormat("MM-dd-yyyy HH-mm-ss");
		return time.format(nowTime).toString();
	}

	/**
	 * On each data connection, records the proxy host when it changes and logs host and port;
	 * nothing else is changed.
	 */
	class TeleListener extends PhoneStateListener {
		String tmpHost = "";

		@Override
		public void onDataConnectionStateChanged(int state) {
			if (TelephonyManager.DATA_CONNECTED == state) { 

				String host = Proxy.getHost(getApplicationContext());
				int port = Proxy.getPort(getApplicationContext());
				if (!tmpHost.equals(host)) {
					Log.d(LOG_TAG, "connect changed");
					if (host != null) {
						tmpHost = host;
					} else {
						tmpHost = "";
					}
						int ret = 0;
					Log.d(LOG_TAG, "host: " + tmpHost + ", port: " + port
								+ ", ret:" + ret);
				}

			}

		}
	}
	
	/**
	 * Recompresses a picked picture in the background into the temp folder with the tmp_ prefix,
	 * keeping its EXIF orientation. An undecodable file posts MSG_NOT_SUPPORT_FORMAT.
	 * onPostExecute uploads the copy with the delete flag unless the user cancelled.
	 */
	class AsyncCompressLocalPicture extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... arg0) {
			String name = arg0[0];
			File file = new File(name);
			if(file.exists()){
				mRealLocalPicture = file.getName();
				mTmpLocalPicture = getTmpDirectory() + TEMP_FILE_PRIX + file.getName();
				Bitmap b = null;
				ExifInterface exif = null;
				int orientation = -1;
				try {
					exif = new ExifInterface(name);
				} catch (IOException e) {
					Log.e(LOG_TAG, "" + e);
				}
				if(exif != null)
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				b = decodeFile(name);
				if(b != null)
				{
				    try {
				    	CreateFileFromBitmap(b, mTmpLocalPicture);
					} catch (IOException e) {
						Log.e(LOG_TAG, "" + e);
					} catch (Exception e)
					{
						Log.e(LOG_TAG, "" + e);
					}
	                try {
						exif = new ExifInterface(mTmpLocalPicture);
					} catch (IOException e) {
						Log.e(LOG_TAG, "" + e);
					}
	                // An orientation of -1 means none was read, so nothing is copied.
	                if(exif != null && orientation != -1){
	                	exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+orientation);
	                	try {
							exif.saveAttributes();
						} catch (IOException e) {
							Log.e(LOG_TAG, "save file para error");
						}
	                }
				}else{
					Message msg = uihandler.obtainMessage();
					msg.what = HumyoConstant.MSG_NOT_SUPPORT_FORMAT;
					uihandler.sendMessage(msg);
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissProgressDlg();
			
			if(mShouldUploadImage){
				isLocalPhoto = true;
				uploadMediaFile(mTmpLocalPicture,true);				
			}else{
				mShouldUploadImage = true;
				deleteTmpFile(mTmpLocalPicture);
			}
		}
	}
	
	/**
	 * Recompresses a camera photo: the capture is renamed with tmp_, decoded at reduced size and
	 * written back under mCamerFileName, with its orientation copied. onPostExecute asks for an
	 * upload name when that file exists.
	 */
	class AsyncCompressPicture extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... arg0) {
			String name = arg0[0];
			File file = new File(name);
			if(file.exists()){
				Bitmap b = null;
				ExifInterface exif = null;
				int orientation = -1;
				try {
					exif = new ExifInterface(name);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(exif != null)
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				mCamerTmpFile = file.getParent() + "/"+ TEMP_FILE_PRIX+file.getName();
				// If the rename fails the capture stays as taken, and onPostExecute still offers
				// it for upload.
				if(file.renameTo(new File(mCamerTmpFile)))
				{
					b = decodeFile(mCamerTmpFile);
					
					if(b != null)
					{
					    try {
					    	CreateFileFromBitmap(b, mCamerFileName);
						} catch (IOException e) {
							e.printStackTrace();
 						}
		                try {
							exif = new ExifInterface(mCamerFileName);
						} catch (IOException e) {
							e.printStackTrace();
						}
		                if(exif != null && orientation != -1)
		                {
		                	exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+orientation);
		                	try {
								exif.saveAttributes();
							} catch (IOException e) {
								Log.e(LOG_TAG, "save file para error");
							}
		                }
					}
				}
				else
					Log.e(LOG_TAG, "rename failed");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void bgresult)
		{
			dismissProgressDlg();
			
			File f = new File(mCamerFileName);
			if(f != null && f.exists())
			{
				file_size = f.length();
				mFileType = FileType.File_Photo;
				showDialog(DLG_UPLOAD_FILE);
			}
		}
	}
}
