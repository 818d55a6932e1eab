/*
 * Tests ImageList, the thumbnail grid that Main opens from its menu: each image in the folder gets
 * a thumbnail, the thumbnails come back after going offline, a tap opens the full image in WV, and
 * long-press actions share, unshare and delete but are refused offline. allShown() is the
 * readiness check used throughout: every adapter item needs a laid-out child whose icon has a
 * drawable. The grid is reopened through Main's menu each time, and started() waits for its
 * activity intent.
 */
package com.pelsavio.safesync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelsavio.safesync.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ThumbnailTest extends StubbedAppTest {

    private Main home() throws Exception {
        // Two 300×200 JPEGs and one text file are stored; only the images appear in the grid, so
        // its count is 2.
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpeg", stored(name));
        }
        Files.write(stored("notes.txt").toPath(), "text".getBytes("UTF-8"));
        Main main = signIn();
        open(main, "My Files", "notes.txt");
        return main;
    }

    private ImageList thumbnails(Main main) {
        shadowOf(main).clickMenuItem(R.id.menu_list_icon);
        return start(ImageList.class, started(ImageList.class));
    }

    private static GridView grid(ImageList list) {
        return (GridView) list.findViewById(R.id.gridview);
    }

    /**
     * Fewer children than items means some rows are not laid out yet, which counts as not ready.
     */
    private boolean allShown(ImageList list) {
        GridView grid = grid(list);
        if (grid.getChildCount() != grid.getCount()) {
            return false;
        }
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((ImageView) grid.getChildAt(i).findViewById(R.id.icon)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void gridShowsEachImagesThumbnailAndKeepsThemForOfflineUse() throws Exception {
        Main main = home();
        ImageList list = thumbnails(main);
        assertEquals(2, grid(list).getCount());
        // The loading dialog is static on ImageList and is read before waiting, so it can be
        // checked once thumbnails show.
        ProgressDialog loading = ImageList.mPDialog;
        waitFor("thumbnails", () -> allShown(list));
        assertFalse("the loading dialog goes with the first thumbnail", loading.isShowing());
        // Advances the clock a second before closing the grid, so delayed tasks on the main looper
        // run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.finish();
        idle();

        // Turning the network off and broadcasting the change tells the app it is offline; the
        // reopened grid must still show every thumbnail.
        network(false, 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        ImageList offline = thumbnails(main);
        waitFor("thumbnails from the cache", () -> allShown(offline));
    }

    @Test
    public void tappingAThumbnailOpensTheImage() throws Exception {
        Main main = home();
        ImageList list = thumbnails(main);
        waitFor("thumbnails", () -> allShown(list));
        // Taps the second thumbnail; the file WV gets must match b.jpg byte for byte.
        grid(list).performItemClick(grid(list).getChildAt(1), 1, 0);
        WV viewer = start(WV.class, started(WV.class));
        File shown = new File(viewer.getIntent().getStringExtra(WV.IMAGE_PATH));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(stored("b.jpg").toPath()),
                Files.readAllBytes(shown.toPath())));
    }

    @Test
    public void longPressDeletesSharesAndUnsharesButNotOffline() throws Exception {
        Main main = home();
        ImageList list = thumbnails(main);
        waitFor("thumbnails", () -> allShown(list));

        contextMenu(grid(list), 0, R.string.share);
        Intent mail = sent(Intent.ACTION_SEND);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.safesync.com/share/link"));
        // The shared flag is read through Main.getThumbnail(0).get(0) after the mail intent is
        // sent.
        waitFor("shared", () -> main.getThumbnail(0).get(0).isShared());

        contextMenu(grid(list), 0, R.string.unshare);
        waitFor("unshared", () -> app.getString(R.string.unshare_success).equals(ShadowToast.getTextOfLatestToast())
                && !main.getThumbnail(0).get(0).isShared());

        // Deleting the first thumbnail leaves one item in the grid and removes a.jpg from the
        // store.
        contextMenu(grid(list), 0, R.string.delete);
        answerDialog(null);
        waitFor("deleted", () -> grid(list).getCount() == 1);
        assertFalse(stored("a.jpg").exists());

        // Offline, Delete from the menu is refused at once with a toast, and b.jpg stays in the
        // store.
        network(false, 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        contextMenu(grid(list), 0, R.string.delete);
        assertEquals(app.getString(R.string.can_not_do_action), ShadowToast.getTextOfLatestToast());
        assertTrue(stored("b.jpg").exists());
    }
}
