/*
 * End-to-end browsing tests: folders open and go back, a refresh shows new files, long folders are
 * listed in pages of 100, and visited folders are listed from the cache after an offline restart.
 * They also check that logging out forgets the sign-in and that folder cache ids differ. Files
 * written under stored paths are what the server lists.
 */
package com.pelsavio.safesync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.humyo.HumyoFile;
import com.pelsavio.safesync.humyo.JsonParser;
import com.pelsavio.safesync.util.SharedFileControl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends StubbedAppTest {

    /**
     * Writes content as UTF-8 to the stored file for path. Parent folders are created first so
     * nested paths like Docs/notes.txt work.
     */
    private void file(String path, String content) throws Exception {
        File f = stored(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
    }

    @Test
    public void opensFoldersGoesBackAndRefreshes() throws Exception {
        file("Docs/notes.txt", "hello");
        file("photo.jpg", "not really a jpeg");
        stub.share(stored("photo.jpg"));
        Main main = signIn();
        assertEquals("My Files", listed(main).get(0));

        // After opening My Files the home folder lists Docs and photo.jpg, so row 1 is the photo.
        // 17 bytes is the length of its text, it gets the image icon, and its share icon shows
        // because the stub shares it.
        open(main, "My Files", "Docs");
        assertEquals(List.of("Docs", "photo.jpg"), listed(main));
        View row = main.getListAdapter().getView(1, null, main.getListView());
        assertEquals("17 bytes", ((TextView) row.findViewById(R.id.size)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.date)).getText().toString().isEmpty());
        assertEquals(R.drawable.image, shadowOf(((android.widget.ImageView) row.findViewById(R.id.image))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row.findViewById(R.id.share_icon).getVisibility());

        open(main, "Docs", "notes.txt");
        back(main);
        waitFor("parent listed", () -> listed(main).equals(List.of("Docs", "photo.jpg")));

        // new.txt is written after the folder was listed, so it shows only once the refresh lists
        // the folder again.
        file("new.txt", "x");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor("refreshed listing", () -> listed(main).contains("new.txt"));

        back(main);
        waitFor("top folder", () -> listed(main).equals(List.of("My Files")));
    }

    @Test
    public void swipingToTheEndOfAPageListsTheNextPage() throws Exception {
        // 150 files from f000 to f149; the zero padding keeps them in name order, across one full
        // page of 100 and a second page of 50.
        for (int i = 0; i < 150; i++) {
            file(String.format("Big/f%03d.txt", i), "x");
        }
        Main main = signIn();
        open(main, "My Files", "Big");
        open(main, "Big", "f000.txt");
        assertEquals(100, listed(main).size());

        // Selecting row 99, the last row of the first page, is what makes Main list page 2,
        // bringing the list to 150 rows.
        main.getListView().setSelection(99);
        waitFor("page 2", () -> listed(main).size() == 150);
        assertEquals("f149.txt", listed(main).get(149));
    }

    @Test
    public void offlineListsVisitedFoldersFromTheCacheAfterARestart() throws Exception {
        file("Docs/a.txt", "a");
        file("Other/b.txt", "b");
        Main first = signIn();
        open(first, "My Files", "Docs");
        open(first, "Docs", "a.txt");
        first.finish();
        idle();

        // With the network off and a new process, the listings can come only from the cache the
        // first run left on disk.
        network(false, 0);
        newProcess();
        launch();
        Main main = start(Main.class, started(Main.class));
        start(Popup.class, started(Popup.class)).finish();
        waitFor("top folder from cache", () -> listed(main).equals(List.of("My Files")));
        OfflineAsk ask = start(OfflineAsk.class, started(OfflineAsk.class));
        ask.findViewById(R.id.ok).performClick();
        assertTrue(ask.isFinishing());
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.offline).getVisibility());

        open(main, "My Files", "Docs");
        open(main, "Docs", "a.txt");
        back(main);
        waitFor("home from cache", () -> listed(main).contains("Other"));
        // Other was listed but never opened, so it has no cached listing, and offline it only
        // shows the error toast.
        main.getListView().performItemClick(null, listed(main).indexOf("Other"), 0);
        toast(R.string.err_list_dir_offline);

        // Each of these actions needs the server, so offline each must show can_not_do_action. The
        // toast is reset first so that an older toast cannot pass the check.
        for (int item : new int[] {R.id.menu_create_folder, R.id.menu_upload_file, R.id.menu_refresh}) {
            ShadowToast.reset();
            shadowOf(main).clickMenuItem(item);
            assertEquals(app.getString(R.string.can_not_do_action), ShadowToast.getTextOfLatestToast());
        }

        network(true, ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast is what tells Main the network is back, which hides the
        // offline banner.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.offline).getVisibility());
    }

    @Test
    public void logOutReturnsToWelcomeAndForgetsTheSignIn() throws Exception {
        Main main = signIn();
        shadowOf(main).clickMenuItem(R.id.menu_log_out);
        started(Welcome.class);
        assertTrue(main.isFinishing());
        assertFalse(SharedFileControl.isRemembered());

        newProcess();
        launch();
        started(Welcome.class);
    }

    @Test
    public void foldersUnderTheTopFolderAreCachedApart() throws Exception {
        String listing = "{\"uri\":\"%s\",\"parent\":\"%s\",\"items\":\"1\",\"node\":[{\"uri\":\"/api/v1/u1/\",\"container\":\"1\"}]}";
        HumyoFile top = JsonParser.Json2HumyoFile(String.format(listing, "/api/v1/nobinroot", "null"));
        HumyoFile a = JsonParser.Json2HumyoFile(String.format(listing, "/api/v1/nobinroot/a/", "/api/v1/nobinroot"));
        HumyoFile b = JsonParser.Json2HumyoFile(String.format(listing, "/api/v1/nobinroot/b/", "/api/v1/nobinroot"));
        // The top folder's cache id must join its uri and its node's uri with an underscore. a and
        // b have the same node but different uris, so their ids must differ.
        assertEquals("/api/v1/nobinroot_/api/v1/u1/", top.getCacheID());
        assertNotEquals(a.getCacheID(), b.getCacheID());
    }
}
