/*
 * Lets the user browse files on external storage, either as a folder tree starting at the storage
 * root or as a flat list of media-store images, audio or video, and optionally pick one file to
 * return to the caller. onCreate checks storage, hands the close handler to a new Main, binds a
 * LocalListAdapter to mFileArray and fills it through fill or listMedia. Both fillers clear and
 * repopulate that same list with TypeAndName entries (name, path, type, size text), then notify
 * the adapter so it redraws. Clicks and the back key move mCurFolder and refill the list.
 */
package com.pelsavio.safesync.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.humyo.HumyoConstant;

import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class LocalFileList extends ListActivity
{
	RelativeLayout rl_title;
	TextView tv_offline;
	/**
	 * Set by isSDCardReady to the external storage directory; fillWithRoot and onKeyDown read it,
	 * so the storage check must run before them, as onCreate does.
	 */
	private File sdcard = null;
	/**
	 * The list handed to the adapter in onCreate; fillers clear and refill this same instance
	 * rather than assigning a new one, so the adapter keeps showing it.
	 */
	private ArrayList<TypeAndName> mFileArray = new ArrayList<TypeAndName>();
	/**
	 * Scratch array used by sortFileArray to sort media entries by name.
	 */
	private TypeAndName[] mFile = null;
	private LocalListAdapter mFileAdapter;

	public static final String COLUMN_NAME = MediaStore.Audio.Media.DISPLAY_NAME;
	public static final String COLUMN_SIZE = MediaStore.Audio.Media.SIZE;
	public static final String COLUMN_TYPE = MediaStore.Audio.Media.MIME_TYPE;
	public static final String COLUMN_DATA = MediaStore.Audio.Media.DATA;
	public static final String UNIT_MB = " MB";
	public static final String UNIT_KB = " KB";
	public static final String UNIT_BYTE = " Byte";
	public static final String UNIT_BYTES = " Bytes";
	/**
	 * Binary thresholds used by getSize: 1024 bytes per KB and 1024 × 1024 = 1048576 per MB.
	 */
	public static final int SIZE_OF_MB = 1048576;
	public static final int SIZE_OF_KB = 1024;

	/**
	 * Folder currently shown in browse mode; it stays null in media mode, so the back key falls
	 * through to the default behaviour there.
	 */
	private File mCurFolder = null;

	MainInterface mainInterface;

	/**
	 * Mounted and mounted-read-only both count as usable, since this screen only reads; as a side
	 * effect the storage directory is stored in sdcard, and a null directory also fails the check.
	 */
	private boolean isSDCardReady()
	{
		boolean ok = true;
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED) && !status.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
		{
			ok = false;
		}
		else
		{
			sdcard = Environment.getExternalStorageDirectory();
			ok = (null != sdcard);
		}
		return ok;
	}

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// MSG_OFFLINE_SET closes the list. OfflineAsk's OK button sends the same code to its
			// registered handler.
			case HumyoConstant.MSG_OFFLINE_SET:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// Storage is checked first so that sdcard is set before fillWithRoot uses it.
		if (!isSDCardReady()) {
			Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		Intent intent = getIntent();
		if (intent == null)
		{
			finish();
			return;
		}
		
		// A new Main receives this activity's handler through setLocalFileHandle; that handler
		// finishes the activity on MSG_OFFLINE_SET.
		mainInterface = new Main();
		if (mainInterface == null) {
			return;
		}
		
		mainInterface.setLocalFileHandle(handler);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_list);
		
		ListView lv = getListView();
		lv.setEmptyView(findViewById(R.id.empty));
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		rl_title = (RelativeLayout) findViewById(R.id.title);
		tv_offline = (TextView) findViewById(R.id.offline);
		
		// The adapter has to exist before filling, because listMedia calls notifyDataSetChanged on
		// it without a null check.
		mFileAdapter = new LocalListAdapter(this, mFileArray, getListView());
		setListAdapter(mFileAdapter);
	
		// The TYPE extra picks the source: 1 images, 2 audio, 3 video from the media store; any
		// other value, including the -1 default when the extra is absent, browses the folder tree
		// from the storage root.
		int type = intent.getIntExtra(Main.TYPE, -1);
		switch (type) {
			case 1:
				listMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				break;
			case 2:
				listMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				break;
			case 3:
				listMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				break;
			default:
				fillWithRoot();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Storage can be unmounted while the list is open, so it is rechecked on every click.
		if (!isSDCardReady()) {
			Toast.makeText(getApplicationContext(), R.string.no_sdcard, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// The entry's stored path, not its display name, locates the file; for media-store rows
		// this is the DATA column.
		File f = new File(mFileArray.get(position).getPath());
		if (null != f)
		{
			// A folder opens in place: mCurFolder moves to it so back can return up, and its
			// children replace the list.
			if (f.isDirectory())
			{
				mCurFolder = f;
				fill(f.listFiles());
			}
			else
			{
				// A plain file only does something when the caller asked to pick one (ACTION extra
				// equals PICK_FILE): its path and type go back with RESULT_OK and the list closes;
				// otherwise the click is ignored.
				if (getIntent().getIntExtra(Main.ACTION, -1) == Main.PICK_FILE) {
					Intent intent = new Intent();
					intent.putExtra(HumyoConstant.FILEPATH, f.getPath());
					intent.putExtra(HumyoConstant.FILETYPE, mFileArray.get(position).getType());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	/**
	 * Starts browse mode at the storage root; requires isSDCardReady to have set sdcard.
	 */
	private void fillWithRoot() {
		mCurFolder = sdcard;
		fill(sdcard.listFiles());
	}
	
	/**
	 * Maps the last dot-separated piece of the name, compared case-insensitively, to a type
	 * constant, defaulting to DEFAULT. For example photo.backup.JPG yields JPG, so IMAGE; README
	 * has no dot, so the whole name is the postfix and the result is DEFAULT; for "a." split drops
	 * the trailing empty piece, leaving "a", so DEFAULT too.
	 */
	public static String getFileType(File f)
	{
		String type = HumyoConstant.DEFAULT;
		String postfix;
		String[] str = f.getName().split("\\.");
		if (str != null && str.length > 0)
		{
			postfix = str[str.length - 1];
			if (postfix.equalsIgnoreCase("txt"))
			{
				type = HumyoConstant.TEXT;
			}
			else if (postfix.equalsIgnoreCase("doc") || postfix.equalsIgnoreCase("docx"))
			{
				type = HumyoConstant.MSWORD;
			}
			else if (postfix.equalsIgnoreCase("ppt") || postfix.equalsIgnoreCase("pptx"))
			{
				type = HumyoConstant.MSPPT;
			}
			else if (postfix.equalsIgnoreCase("xls") || postfix.equalsIgnoreCase("xlsx"))
			{
				type = HumyoConstant.MSEXCEL;
			}
			else if (postfix.equalsIgnoreCase("gif") || postfix.equalsIgnoreCase("jpg") || postfix.equalsIgnoreCase("png") || postfix.equalsIgnoreCase("jpeg") || postfix.equalsIgnoreCase("bmp"))
			{
				type = HumyoConstant.IMAGE;
			}
			else if (postfix.equalsIgnoreCase("mp3") || postfix.equalsIgnoreCase("WMA") || postfix.equalsIgnoreCase("ogg") || postfix.equalsIgnoreCase("WAV") || postfix.equalsIgnoreCase("aac"))
			{
				type = HumyoConstant.AUDIO;
			}
			else if (postfix.equalsIgnoreCase("mp4") || postfix.equalsIgnoreCase("avi") || postfix.equalsIgnoreCase("MPEG") || postfix.equalsIgnoreCase("MPG") || postfix.equalsIgnoreCase("RMVB") || postfix.equalsIgnoreCase("RA") || postfix.equalsIgnoreCase("RM") || postfix.equalsIgnoreCase("MOV") || postfix.equalsIgnoreCase("QT") || postfix.equalsIgnoreCase("ASF") || postfix.equalsIgnoreCase("WMV") || postfix.equalsIgnoreCase("3gp"))
			{
				type = HumyoConstant.VIDEO;
			}
			else if (postfix.equalsIgnoreCase("pdf"))
			{
				type = HumyoConstant.PDF;
			}
			else if (postfix.equalsIgnoreCase("html") || postfix.equalsIgnoreCase("htm") || postfix.equalsIgnoreCase("asp") || postfix.equalsIgnoreCase("php") || postfix.equalsIgnoreCase("jsp") || postfix.equalsIgnoreCase("xml"))
			{
				type = HumyoConstant.WEBPAGE;
			}
		}
		return type;
	}

	/**
	 * Builds a flat list from a media-store table: each row with a DATA column becomes an entry
	 * typed by which content URI was queried, with name and size taken from their columns when
	 * present, and the entries are then sorted by display name. A null cursor leaves the list
	 * untouched.
	 */
	private void listMedia(Uri uri)
	{
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, null, null , null, null);
		if (cursor != null)
		{
			mFileArray.clear();
			while (cursor.moveToNext())
			{
				TypeAndName mTypeAndName;
				int index = cursor.getColumnIndex(COLUMN_DATA);
				if (index > 0)
				{
					mTypeAndName = new TypeAndName();
					final String path = cursor.getString(index);
					mTypeAndName.setPath(path);
					
					index = cursor.getColumnIndex(COLUMN_NAME);
					if (index > 0) {
						mTypeAndName.setName(cursor.getString(index));
					}
					index = cursor.getColumnIndex(COLUMN_SIZE);
					if (index > 0) {
						mTypeAndName.setSize(getSize(cursor.getLong(index)));
					}
					
					// Identity comparison matches because onCreate passes the MediaStore constants
					// themselves; audio is the fallback for any other URI.
					if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
						mTypeAndName.setType(HumyoConstant.IMAGE);
					} else if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
						mTypeAndName.setType(HumyoConstant.VIDEO);
					} else {
						mTypeAndName.setType(HumyoConstant.AUDIO);
					}
					mFileArray.add(mTypeAndName);
				}
			}
			cursor.close();
			
			// sortFileArray returns the same list instance it was given, so the adapter's
			// reference still points at the sorted data.
			mFileArray = sortFileArray(mFileArray);
			mFileAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Copies the list into mFile, sorts it by name and writes the result back into the same list;
	 * an empty list is returned as is.
	 */
	private ArrayList<TypeAndName> sortFileArray(ArrayList<TypeAndName> file)
	{
		int size = file.size();
		if (size > 0)
		{
			mFile = new TypeAndName[size];
			for (int i = 0; i < size; i++)
			{
				mFile[i] = file.get(i);
			}
			mFile = sortName(mFile);

			file.clear();
			for (int i = 0; i < mFile.length; i++)
			{
				file.add(mFile[i]);
			}
		}
		return file;
	}
	
	private TypeAndName[] sortName(TypeAndName[] file)
	{
		NameComparator comparator = new NameComparator();
		if (null != comparator)
		{
			Arrays.sort(file, comparator);
		}
		return file;
	}

	/**
	 * Replaces the list with one folder's children, folders first and each group in locale order,
	 * skipping the named app and system folders. A null array, as listFiles gives for a
	 * non-directory or an I/O error, leaves the current list unchanged.
	 */
	private void fill(File[] files)
	{
		if (null == files) {
			return;
		}
		
		mFileArray.clear();
		// Sorting happens before filtering, so skipped names simply drop out of an already ordered
		// sequence.
		File[] mTempFile = sortFile(files);
		for (File f : mTempFile)
		{
			TypeAndName mTypeAndName = new TypeAndName();
			// These names are hidden in any letter case, so lost.dir and the app's own storage
			// folders never show in the list.
			if (f.getName().equalsIgnoreCase("lost.dir")
					|| f.getName().equalsIgnoreCase(".humyo")
					|| f.getName().equalsIgnoreCase(".safesync")
					|| f.getName().equalsIgnoreCase(".safesync4tmp")
					|| f.getName().equalsIgnoreCase("humyo")
					|| f.getName().equalsIgnoreCase("safesync"))
				continue;

			mTypeAndName.setName(f.getName());
			if (f.isDirectory())
			{
				mTypeAndName.setType(HumyoConstant.FOLDER);
			} else {
				mTypeAndName.setType(getFileType(f));
			}
			
			final String path = f.getPath();
			mTypeAndName.setPath(path);
			// Size text is computed for folders too, but the adapter hides it for folder entries.
			mTypeAndName.setSize(getSize(f.length()));           
			mFileArray.add(mTypeAndName);
		}
		
		if (mFileAdapter != null) {
			mFileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sorts the File array in place: directories before files, then names in locale collation
	 * order.
	 */
	private File[] sortFile(File[] f)
	{
		FileComparator comparator = new FileComparator();
		if (null != comparator)
		{
			Arrays.sort(f, comparator);
		}
		return f;
	}
	
	/**
	 * Formats a byte count with integer division, so values are truncated, not rounded: 0 gives "0
	 * Byte", 1 gives "1 Bytes", 1536 gives "1 KB" (1536 / 1024), and 3145728 gives "3 MB".
	 */
	private String getSize(long length)
	{
		String size = null;
		String unit = null;
		if (length < SIZE_OF_KB)
		{
			size = Long.toString(length);
			if (length == 0) {
				unit = UNIT_BYTE;
			} else {
				unit = UNIT_BYTES;
			}
		}
		else if (length < SIZE_OF_MB)
		{
			size = Long.toString(length / SIZE_OF_KB);
			unit = UNIT_KB;
		}
		else
		{
			size = Long.toString(length / SIZE_OF_MB);
			unit = UNIT_MB;
		}
		return (null != size && null != unit)?(size + unit) : null;
	}

	/**
	 * Orders TypeAndName entries by display name with the default locale's collator; the casts
	 * mean it must only be given TypeAndName objects.
	 */
	public class NameComparator implements Comparator<Object>
	{
		Collator collator = Collator.getInstance();

		public int compare(Object o1, Object o2)
		{
			long result = 0;
			TypeAndName File1 = (TypeAndName) o1;
			TypeAndName File2 = (TypeAndName) o2;
			String tempname1 = File1.getName();
			String tempname2 = File2.getName();
			CollationKey c1 = collator.getCollationKey(tempname1);
			CollationKey c2 = collator.getCollationKey(tempname2);

			// The collator compares the original strings, and the result is normalised to -1, 0 or
			// 1.
			result = collator.compare(c1.getSourceString(),
					c2.getSourceString());
			return (result < 0) ? -1 : (result > 0) ? 1 : 0;
		}
	}

	/**
	 * Orders File objects with directories first; two directories or two files fall back to locale
	 * collation of their names.
	 */
	public class FileComparator implements Comparator<Object>
	{
		Collator collator = Collator.getInstance();

		public int compare(Object o1, Object o2)
		{
			int result = 0;
			long data = 0;
			File File1 = (File) o1;
			File File2 = (File) o2;
			boolean file1 = File1.isDirectory();
			boolean file2 = File2.isDirectory();
			// The other side is tested with isFile, so an entry that is neither a directory nor a
			// file is ordered by name against everything.
			if (file1 && File2.isFile()) {
				result = -1;
			} else if (file2 && File1.isFile()) {
				result = 1;
			} else {
				String tempname1 = File1.getName();
				String tempname2 = File2.getName();
				CollationKey c1 = collator.getCollationKey(tempname1);
				CollationKey c2 = collator.getCollationKey(tempname2);

				data = collator.compare(c1.getSourceString(),
						c2.getSourceString());
				result = (data < 0) ? -1 : (data > 0) ? 1 : 0;
			}
			
			return result;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes up one folder until the SD card root is reached
		if (keyCode == KeyEvent.KEYCODE_BACK && mCurFolder != null
				&& !mCurFolder.getName().equalsIgnoreCase(sdcard.getName())) {
			// The stop test above compares folder names only, not full paths; returning true
			// consumes the key so the activity stays open while walking up.
			mCurFolder = mCurFolder.getParentFile();
			fill(mCurFolder.listFiles());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
