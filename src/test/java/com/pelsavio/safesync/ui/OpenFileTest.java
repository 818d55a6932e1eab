/*
 * Checks what tapping a file in Main does: plain files are downloaded into the app's cache and
 * handed on with ACTION_VIEW, images open in WV, audio is played from a stream URL, and downloads
 * can be cancelled or refused. The txt and jpg MIME mappings are added before each test, and the
 * text/plain type checked on the view intent depends on them. viewed() taps an entry and drains
 * the started activities until an ACTION_VIEW appears, skipping any other intents. Results arrive
 * through waitFor and toast polling rather than immediate asserts.
 */
package com.pelsavio.safesync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.util.SharedFileControl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OpenFileTest extends StubbedAppTest {

    @Before
    public void deviceMimeTypes() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
    }

    private void write(String name, String content) throws Exception {
        Files.write(stored(name).toPath(), content.getBytes("UTF-8"));
    }

    /**
     * Sets one pixel of a 40×30 image, so two calls with different colours give files with
     * different bytes, which the stale-cache test relies on.
     */
    private static void jpeg(File file, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ImageIO.write(image, "jpeg", file);
    }

    private Main home(String entry) {
        Main main = signIn();
        open(main, "My Files", entry);
        return main;
    }

    private void tap(Main main, String name) {
        main.getListView().performItemClick(null, listed(main).indexOf(name), 0);
    }

    /**
     * The one-slot array lets the polling lambda keep the first ACTION_VIEW intent it finds;
     * intents with other actions are consumed and dropped.
     */
    private Intent viewed(Main main, String name) {
        tap(main, name);
        Intent[] view = new Intent[1];
        waitFor("view of " + name, () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                view[0] = next;
            }
            return view[0] != null;
        });
        return view[0];
    }

    @Test
    public void openDownloadsIntoTheCacheAndReusesItWhileTheETagHolds() throws Exception {
        write("notes.txt", "first");
        Main main = home("notes.txt");

        Intent first = viewed(main, "notes.txt");
        assertEquals("text/plain", first.getType());
        // The view intent's data is a file path inside the app's .safesync cache folder, and the
        // file holds the downloaded text.
        File cached = new File(first.getData().getPath());
        assertEquals("first", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
        assertTrue(cached.getPath().contains("/.safesync/"));

        // A second view of the unchanged file must point at the same cached file, so nothing new
        // was stored.
        assertEquals(first.getData(), viewed(main, "notes.txt").getData());

        // Changing the content on the server makes the cached copy stale, so the third view must
        // use a new cache file holding the new text.
        write("notes.txt", "second version");
        Intent third = viewed(main, "notes.txt");
        assertNotEquals(first.getData(), third.getData());
        assertEquals("second version", new String(Files.readAllBytes(new File(third.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void cancellingTheProgressStopsTheDownloadAndAGoneFileIsReported() throws Exception {
        // A 2 MiB file with pauseMillis set before the tap keeps the download in progress long
        // enough for its dialog to be found.
        try (RandomAccessFile big = new RandomAccessFile(stored("big.txt"), "rw")) {
            big.setLength(2 * 1024 * 1024);
        }
        write("gone.txt", "soon gone");
        Main main = home("gone.txt");

        stub.pauseMillis = 20;
        tap(main, "big.txt");
        // Only a showing dialog that contains a progress bar is taken as the download dialog, so
        // cancel() hits the right one.
        waitFor("download progress", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progressbar) != null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        toast(R.string.cancel_download);

        // gone.txt was listed before being removed on disk, so tapping it must end in a not-found
        // toast.
        stored("gone.txt").delete();
        tap(main, "gone.txt");
        toast(R.string.err_file_not_found);
    }

    @Test
    public void imagesOpenInWVWhichGetsTheNewCopyWhenTheCacheIsStale() throws Exception {
        jpeg(stored("photo.jpg"), 0xff0000);
        Main main = home("photo.jpg");

        tap(main, "photo.jpg");
        // WV receives the cached copy's path as the IMAGE_PATH extra and loads page data that
        // refers to it as a file URL.
        WV viewer = start(WV.class, started(WV.class));
        String firstPath = viewer.getIntent().getStringExtra(WV.IMAGE_PATH);
        WebView page = findWebView(viewer);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("file://" + firstPath));
        viewer.finish();
        idle();

        // The image is rewritten with a different pixel, so the copy cached by the first view is
        // stale.
        jpeg(stored("photo.jpg"), 0x00ff00);
        tap(main, "photo.jpg");
        WV again = start(WV.class, started(WV.class));
        // The intent still names the first cached path, yet the page must end up loading data that
        // no longer refers to it, showing WV switched to the newer copy.
        assertEquals(firstPath, again.getIntent().getStringExtra(WV.IMAGE_PATH));
        WebView pageAgain = findWebView(again);
        waitFor("newer copy in WV", () -> !shadowOf(pageAgain).getLastLoadDataWithBaseURL().data
                .contains("file://" + firstPath));
    }

    /**
     * Assumes WV's WebView is the first child of its content frame.
     */
    private static WebView findWebView(WV viewer) {
        android.view.View content = viewer.findViewById(android.R.id.content);
        return (WebView) ((android.view.ViewGroup) content).getChildAt(0);
    }

    @Test
    public void audioPlaysFromTheStreamUrlWithTheSessionToken() throws Exception {
        write("song.mp3", "ID3 music");
        Main main = home("song.mp3");
        Intent play = viewed(main, "song.mp3");
        assertEquals("audio/*", play.getType());
        // The stream URL must hold a u-plus-digits path segment, the file name and a 32-hex-digit
        // _auth token.
        assertTrue(play.getData().toString(), play.getData().toString().matches(
                "https://www\\.safesync\\.com/stream/api/v1/u\\d+/song\\.mp3\\?_auth=[0-9a-f]{32}"));
    }

    @Test
    public void cacheSizeSettingBecomesTheThresholdOfDownloads() throws Exception {
        // The file is sized just above the cache size that the first choice below sets, read back
        // as 10.
        try (RandomAccessFile big = new RandomAccessFile(stored("large.txt"), "rw")) {
            big.setLength(11 * 1024 * 1024);
        }
        Main main = home("large.txt");
        shadowOf(main).clickMenuItem(R.id.menu_set_cache);
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the first size in the list and confirms it; the new setting then makes tapping
        // large.txt fail with a not-enough-space toast.
        shadowOf(sizes).clickOnItem(0);
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(10, SharedFileControl.getCacheSize());

        tap(main, "large.txt");
        toast(R.string.err_no_enough_space);
    }
}
