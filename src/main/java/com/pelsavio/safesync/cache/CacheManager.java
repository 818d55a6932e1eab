package com.pelsavio.safesync.cache;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelsavio.safesync.util.SharedFileControl;

/**
 * Disk cache in the .safesync folder of external storage: folder listings (JSON text per key and
 * page) and downloaded files (file, ETag, MIME type, length). Its index is kept in the same folder,
 * so the cache outlives a restart. createCacheFile hands out an entry to fill, getCacheFile finds
 * only saved entries and counts as a use, and requestSpace frees the least recently used
 * downloaded files to keep the total under the threshold, which starts at the size Settings stored.
 */
public class CacheManager {
	private static final String LOG_TAG = "SafeSync.CacheManager";
	public static final int CACHE_TYPE_DIR = 1;
	public static final int CACHE_TYPE_FILE = 2;
	public static final String CACHE_DIR = ".safesync";
	private static final String INDEX_FILE = "cache_index.json";

	private static CacheManager instance = null;

	private final File root;
	private final Map<String, CacheResult> entries = new HashMap<String, CacheResult>();
	private long threshold;
	/** Counts uses; an entry's lastUsed is the count at its last use. */
	private long useCount = 0;

	/**
	 * The cache follows the external storage folder, so it is opened again when that changes.
	 */
	public static synchronized CacheManager getInstance(Context context) {
		File root = new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
		if (instance == null || !instance.root.equals(root)) {
			instance = new CacheManager(root);
			instance.threshold = SharedFileControl.getCacheSize() * 1024L * 1024;
		}
		return instance;
	}

	private CacheManager(File root) {
		this.root = root;
		root.mkdirs();
		loadIndex();
	}

	public static class CacheResult {
		private String id;
		private int type;
		private long page;
		private File file;
		private String eTag = null;
		private String mimeType = null;
		private long contentLength = -1;
		private long lastUsed = 0;

		private CacheResult(String id, int type, long page, File file) {
			this.id = id;
			this.type = type;
			this.page = page;
			this.file = file;
		}

		public File getFile() {
			return file;
		}

		/**
		 * The listing stored in a folder entry, or null if it cannot be read.
		 */
		public String getJson() {
			try {
				return readText(file);
			} catch (IOException e) {
				Log.w(LOG_TAG, "cannot read " + file + ": " + e);
				return null;
			}
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public String getETag() {
			return eTag;
		}

		public void setETag(String eTag) {
			this.eTag = eTag;
		}

		public void setContentLength(long contentLength) {
			this.contentLength = contentLength;
		}
	}

	private static String makeID(String key, long page, int type) {
		return type + ":" + page + ":" + key;
	}

	public synchronized CacheResult getCacheFile(String key, long page, int type) {
		String id = makeID(key, page, type);
		CacheResult result = entries.get(id);
		if (result != null && !result.file.exists()) {
			entries.remove(id);
			saveIndex();
			return null;
		}
		if (result != null) {
			result.lastUsed = ++useCount;
			saveIndex();
		}
		return result;
	}

	public CacheResult getCacheFile(String key, int type) {
		return getCacheFile(key, 0, type);
	}

	/**
	 * A new entry in a new file, holding content when it is given. It is found only after
	 * saveCacheFile.
	 */
	public synchronized CacheResult createCacheFile(String key, long page, int type, String content) {
		File file;
		try {
			root.mkdirs();
			file = File.createTempFile("entry", "", root);
			OutputStream out = new FileOutputStream(file);
			try {
				if (content != null) {
					out.write(content.getBytes("UTF-8"));
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot create cache file: " + e);
			return null;
		}
		return new CacheResult(makeID(key, page, type), type, page, file);
	}

	public CacheResult createCacheFile(String key, int type, String content) {
		return createCacheFile(key, 0, type, content);
	}

	/**
	 * Saves the entry under the key; an entry it replaces loses its file.
	 */
	public synchronized void saveCacheFile(String key, long page, CacheResult result) {
		result.id = makeID(key, page, result.type);
		result.page = page;
		result.lastUsed = ++useCount;
		CacheResult old = entries.put(result.id, result);
		if (old != null && !old.file.equals(result.file)) {
			old.file.delete();
		}
		saveIndex();
	}

	public void saveCacheFile(String key, CacheResult result) {
		saveCacheFile(key, result.page, result);
	}

	public synchronized void deleteCacheFile(String key, long page, int type) {
		CacheResult old = entries.remove(makeID(key, page, type));
		if (old != null) {
			old.file.delete();
			saveIndex();
		}
	}

	public void deleteCacheFile(String key, int type) {
		deleteCacheFile(key, 0, type);
	}

	/**
	 * Marks the entry as just used, so it is freed last.
	 */
	public synchronized void updateCacheFile(String key, int type) {
		CacheResult result = entries.get(makeID(key, 0, type));
		if (result != null) {
			result.lastUsed = ++useCount;
			saveIndex();
		}
	}

	public synchronized void setCacheThreshold(long bytes) {
		threshold = bytes;
	}

	/**
	 * Frees the least recently used downloaded files until size more bytes fit under the
	 * threshold; folder listings are never freed. False when they cannot fit.
	 */
	public synchronized boolean requestSpace(long size) {
		if (size > threshold) {
			return false;
		}
		long used = usedSpace();
		boolean freed = false;
		while (used + size > threshold) {
			CacheResult oldest = null;
			for (CacheResult r : entries.values()) {
				if (r.type == CACHE_TYPE_FILE && (oldest == null || r.lastUsed < oldest.lastUsed)) {
					oldest = r;
				}
			}
			if (oldest == null) {
				break;
			}
			used -= oldest.file.length();
			entries.remove(oldest.id);
			oldest.file.delete();
			freed = true;
		}
		if (freed) {
			saveIndex();
		}
		return used + size <= threshold;
	}

	/**
	 * As requestSpace, for a thumbnail whose size may be unknown (negative).
	 */
	public boolean lightRequestSpace(long size) {
		return requestSpace(Math.max(size, 0));
	}

	private long usedSpace() {
		long used = 0;
		for (CacheResult r : entries.values()) {
			used += r.file.length();
		}
		return used;
	}

	private void loadIndex() {
		File index = new File(root, INDEX_FILE);
		if (!index.exists()) {
			return;
		}
		try {
			JSONObject json = new JSONObject(readText(index));
			Iterator<String> ids = json.keys();
			while (ids.hasNext()) {
				String id = ids.next();
				JSONObject e = json.getJSONObject(id);
				CacheResult r = new CacheResult(id, e.getInt("type"), e.getLong("page"),
						new File(root, e.getString("file")));
				r.eTag = e.optString("etag", null);
				r.mimeType = e.optString("mime", null);
				r.contentLength = e.optLong("length", -1);
				r.lastUsed = e.optLong("used", 0);
				if (r.file.exists()) {
					entries.put(id, r);
					useCount = Math.max(useCount, r.lastUsed);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "cache index unreadable: " + e);
		}
	}

	private void saveIndex() {
		try {
			JSONObject json = new JSONObject();
			for (CacheResult r : entries.values()) {
				JSONObject e = new JSONObject();
				e.put("type", r.type);
				e.put("page", r.page);
				e.put("file", r.file.getName());
				e.put("etag", r.eTag);
				e.put("mime", r.mimeType);
				e.put("length", r.contentLength);
				e.put("used", r.lastUsed);
				json.put(r.id, e);
			}
			OutputStream out = new FileOutputStream(new File(root, INDEX_FILE));
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "cannot write cache index: " + e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot write cache index: " + e);
		}
	}

	private static String readText(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			return new String(data, 0, off, "UTF-8");
		} finally {
			in.close();
		}
	}
}
