/*
 * Tests CacheManager through its singleton: the threshold taken from Settings, least-recently-used
 * freeing of downloaded files, listings kept when space runs short, and entries kept apart by key,
 * page and type. The size tests set their own threshold, and the @Before step gives
 * SharedFileControl its context before any cache opens.
 */
package com.pelsavio.safesync.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.safesync.util.SharedFileControl;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    /**
     * 1000 'x' characters encode to 1000 bytes in UTF-8, so each saved entry adds exactly 1000
     * bytes to the used space.
     */
    private static final String TEXT_1000 = new String(new char[1000]).replace('\0', 'x');

    private CacheManager.CacheResult saveFile(CacheManager cm, String key) {
        CacheManager.CacheResult r = cm.createCacheFile(key, CacheManager.CACHE_TYPE_FILE, TEXT_1000);
        assertNull("created entries are found only once saved", cm.getCacheFile(key, CacheManager.CACHE_TYPE_FILE));
        cm.saveCacheFile(key, r);
        return r;
    }

    /** The app's start gives the settings their context before the cache is opened. */
    @Before
    public void settings() {
        SharedFileControl.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aNewCacheTakesTheSizeStoredInSettings() {
        SharedFileControl.setCacheSize(10);
        // Clearing the singleton makes getInstance build a new cache, and it reads the size from
        // Settings only when it builds one.
        ReflectionHelpers.setStaticField(CacheManager.class, "instance", null);
        CacheManager cm = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        // The threshold is 10 * 1024 * 1024 = 10485760 bytes. Exactly that much is allowed, and
        // one byte more is refused at once by the size > threshold check.
        assertTrue(cm.requestSpace(10L * 1024 * 1024));
        assertFalse(cm.requestSpace(10L * 1024 * 1024 + 1));
    }

    @Test
    public void ofTwoFilesTheOneReadAgainIsFreedLast() {
        CacheManager cm = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        cm.setCacheThreshold(2000);
        saveFile(cm, "a");
        CacheManager.CacheResult b = saveFile(cm, "b");
        // Reading a again makes it the more recent of the two, so b is now the least recently
        // used.
        assertNotNull(cm.getCacheFile("a", CacheManager.CACHE_TYPE_FILE));

        // Two 1000-byte files fill the 2000-byte threshold, so room for 1000 more frees exactly
        // one file, and that file is b.
        assertTrue(cm.requestSpace(1000));
        assertFalse(b.getFile().exists());
        assertNotNull(cm.getCacheFile("a", CacheManager.CACHE_TYPE_FILE));
    }

    @Test
    public void listingsAreNeverFreedToMakeRoom() {
        CacheManager cm = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        cm.setCacheThreshold(2000);
        cm.saveCacheFile("/d/", 1, cm.createCacheFile("/d/", 1, CacheManager.CACHE_TYPE_DIR, TEXT_1000));
        saveFile(cm, "f");

        // The listing's 1000 bytes plus the 1500 requested exceed 2000 even after f is freed. So
        // requestSpace returns false, yet f is still gone.
        assertFalse("the listing's room is not freed", cm.requestSpace(1500));
        assertNull(cm.getCacheFile("f", CacheManager.CACHE_TYPE_FILE));
        assertEquals(TEXT_1000, cm.getCacheFile("/d/", 1, CacheManager.CACHE_TYPE_DIR).getJson());
    }

    @Test
    public void requestSpaceFreesTheLeastRecentlyUsedFile() {
        CacheManager cm = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        cm.setCacheThreshold(3000);
        saveFile(cm, "a");
        CacheManager.CacheResult b = saveFile(cm, "b");
        saveFile(cm, "c");
        // Marking a as used leaves b, which was saved before c, as the oldest file.
        cm.updateCacheFile("a", CacheManager.CACHE_TYPE_FILE);

        assertTrue(cm.requestSpace(1000));
        assertNull(cm.getCacheFile("b", CacheManager.CACHE_TYPE_FILE));
        assertFalse(b.getFile().exists());
        assertNotNull(cm.getCacheFile("a", CacheManager.CACHE_TYPE_FILE));
        assertNotNull(cm.getCacheFile("c", CacheManager.CACHE_TYPE_FILE));

        assertFalse("more than the whole threshold never fits", cm.requestSpace(3001));
    }

    @Test
    public void savedListingsAndDeletionsAreKeptPerKeyAndPage() {
        CacheManager cm = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        cm.saveCacheFile("/d/", 2, cm.createCacheFile("/d/", 2, CacheManager.CACHE_TYPE_DIR, "{\"page\":2}"));
        cm.saveCacheFile("/d/", 1, cm.createCacheFile("/d/", 1, CacheManager.CACHE_TYPE_DIR, "{\"page\":1}"));

        assertEquals("{\"page\":2}", cm.getCacheFile("/d/", 2, CacheManager.CACHE_TYPE_DIR).getJson());
        // The type is part of the entry id, so the same key and page under the file type finds
        // nothing.
        assertNull("a listing is no file", cm.getCacheFile("/d/", 2, CacheManager.CACHE_TYPE_FILE));
        cm.deleteCacheFile("/d/", 2, CacheManager.CACHE_TYPE_DIR);
        assertNull(cm.getCacheFile("/d/", 2, CacheManager.CACHE_TYPE_DIR));
        assertEquals("{\"page\":1}", cm.getCacheFile("/d/", 1, CacheManager.CACHE_TYPE_DIR).getJson());
    }
}
