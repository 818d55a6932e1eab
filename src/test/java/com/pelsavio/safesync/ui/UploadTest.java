/*
 * Tests uploading through Main against the stub server: each test signs in, opens the empty home
 * folder, chooses a source in the upload menu, hands back what that source would return, and
 * checks the success toast and the bytes stored under the account's home. Local files come from
 * seeded random bytes or a noisy JPEG, so their content is the same on every run. The cases cover
 * a second copy of one name, recompressed pictures, the menu's sources at positions 0 to 5,
 * cancelling, resuming after a cut connection across a new process, dropping a resume of a changed
 * file, and refusing a large file off Wi-Fi.
 */
package com.pelsavio.safesync.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.util.SharedFileControl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends StubbedAppTest {

    /**
     * The Random is seeded with the size, so a given size always gives the same bytes;
     * local("report.txt", 5000) writes 5000 bytes to report.txt at the top of external storage.
     */
    private File local(String path, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Random pixels, seeded with 1, keep the 400 by 300 JPEG large, which the recompression test
     * needs when it compares sizes.
     */
    private static File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, "jpeg", file);
        return file;
    }

    /** Signs in and opens the empty home folder. */
    private Main home() {
        Main main = signIn();
        // Position 0 of the top listing is taken as the home folder; the wait ends once "My Files"
        // is gone, that is, once the new listing is shown.
        main.getListView().performItemClick(null, 0, 0);
        waitFor("home listed", () -> !listed(main).contains("My Files"));
        return main;
    }

    /** Chooses an upload source in the menu's list and returns what Main started for it. */
    private ShadowActivity.IntentForResult source(Main main, int index) {
        shadowOf(main).clickMenuItem(R.id.menu_upload_file);
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's list position selects the source and OK confirms it; idle runs the posted
        // work, so Main's activity start is recorded before it is read.
        shadowOf(sources).clickOnItem(index);
        sources.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Picks a file in LocalFileList, the first source, and hands it back to Main. */
    private void pickLocal(Main main, String name) {
        ShadowActivity.IntentForResult request = source(main, 0);
        // LocalFileList gets the intent Main started it with; the click must finish it, and its
        // result code and intent go back to Main through receiveResult, as Android would deliver
        // them.
        LocalFileList list = start(LocalFileList.class, request.intent);
        int position = localNames(list).indexOf(name);
        list.getListView().performItemClick(null, position, position);
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    private static List<String> localNames(LocalFileList list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            names.add(((TypeAndName) list.getListAdapter().getItem(i)).getName());
        }
        return names;
    }

    private void uploaded(Main main, String name) {
        // The wait needs both the listed name and the success toast. Resetting the toasts
        // afterwards keeps the next wait from matching this upload's toast.
        waitFor(name + " uploaded", () -> listed(main).contains(name)
                && app.getString(R.string.file_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private void setPictureQuality(Main main, int quality) {
        shadowOf(main).clickMenuItem(R.id.menu_set_picture);
        AlertDialog qualities = ShadowAlertDialog.getLatestAlertDialog();
        // The quality equals the position chosen in the dialog; the assert checks that
        // SharedFileControl stored it.
        shadowOf(qualities).clickOnItem(quality);
        qualities.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(quality, SharedFileControl.getPictureQuality());
    }

    @Test
    public void uploadsAPickedLocalFileAndNumbersASecondCopy() throws Exception {
        File report = local("report.txt", 5000);
        new File(Environment.getExternalStorageDirectory(), "Music").mkdirs();
        Main main = home();

        ShadowActivity.IntentForResult request = source(main, 0);
        LocalFileList list = start(LocalFileList.class, request.intent);
        // This first LocalFileList is only inspected: it must show the folder and the file in this
        // order, and is then closed without handing back a result.
        assertEquals(List.of("Music", "report.txt"), localNames(list));
        list.finish();

        pickLocal(main, "report.txt");
        uploaded(main, "report.txt");
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(stored("report.txt").toPath()));

        pickLocal(main, "report.txt");
        // A second upload of the same name is stored as report(1).txt, and the first copy stays
        // listed.
        uploaded(main, "report(1).txt");
    }

    @Test
    public void picturesBelowOriginalQualityAreRecompressed() throws Exception {
        File photo = picture(new File(Environment.getExternalStorageDirectory(), "photo.jpg"));
        Main main = home();
        setPictureQuality(main, 2);

        pickLocal(main, "photo.jpg");
        uploaded(main, "photo.jpg");
        // With quality 2 the stored copy is smaller than the original, the original stays on the
        // device, and the temporary copy made for the upload is gone afterwards.
        assertTrue(stored("photo.jpg").length() < photo.length());
        assertTrue(photo.exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), Main.TEMP_DIR + "/tmp_photo.jpg").exists());
    }

    @Test
    public void theOtherSourcesUploadWhatTheyHandBack() throws Exception {
        Main main = home();
        setPictureQuality(main, 0);

        ShadowActivity.IntentForResult pick = source(main, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        File image = picture(new File(Environment.getExternalStorageDirectory(), "Pictures/cat.jpg"));
        // The gallery hands back a file URI, and the upload takes its name, cat.jpg, from it.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        uploaded(main, "cat.jpg");

        pick = source(main, 2);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        File song = local("Music/song.mp3", 3000);
        // The audio picker hands back a content URI, which the app resolves through the cursor
        // that mediaEntry registers.
        Uri songUri = mediaEntry("content://com.example.picker/audio/1", song);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(songUri));
        uploaded(main, "song.mp3");

        pick = source(main, 3);
        assertEquals("video/*", pick.intent.getType());
        File movie = local("Movies/movie.mp4", 4000);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(movie)));
        uploaded(main, "movie.mp4");

        pick = source(main, 4);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
        Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the EXTRA_OUTPUT path that Main chose and returns no data. The name
        // typed in the dialog, snapshot, gets the .jpg extension.
        picture(new File(output.getPath()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, null);
        answerDialog("snapshot");
        uploaded(main, "snapshot.jpg");

        pick = source(main, 5);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pick.intent.getAction());
        File clip = local("DCIM/clip.mp4", 6000);
        Uri clipUri = mediaEntry("content://com.example.recorder/video/7", clip);
        // The recorder's content URI resolves to clip.mp4; the typed name, holiday, keeps the .mp4
        // extension, and the bytes must match.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(clipUri));
        answerDialog("holiday");
        uploaded(main, "holiday.mp4");
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(stored("holiday.mp4").toPath()));
    }

    /** The content URI a picker or recorder hands back for the file, with its media columns. */
    private Uri mediaEntry(String uri, File file) {
        // The DATA column gives the file's path and DISPLAY_NAME its name, which is what the app
        // reads to turn the URI into a file to upload; the cursor answers only that one URI.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][] {{file.getPath(), file.getName()}});
        shadowOf(app.getContentResolver()).setCursor(Uri.parse(uri), cursor);
        return Uri.parse(uri);
    }

    /** Starts an upload of a 2 MB file over a slow network and waits for its progress dialog. */
    private Main slowUpload(String name) throws Exception {
        // 2 * 1024 * 1024 is 2097152 bytes. With the stub pausing 20 ms per step and the wait
        // ending at the first stored byte, the upload is still under way when control returns.
        local(name, 2 * 1024 * 1024);
        Main main = home();
        stub.pauseMillis = 20;
        pickLocal(main, name);
        waitFor("upload under way", () -> stored(name).length() > 0);
        return main;
    }

    @Test
    public void cancellingTheProgressRemovesThePartialUpload() throws Exception {
        Main main = slowUpload("big.bin");
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        // Cancelling the progress dialog must show cancel_upload and make the partial file on the
        // server disappear.
        progress.cancel();
        toast(R.string.cancel_upload);
        waitFor("partial removed", () -> !stored("big.bin").exists());
    }

    /** Uploads a 2 MB file whose connection is cut midway, then starts the app's process anew. */
    private File interruptUpload() throws Exception {
        File big = local("big.bin", 2 * 1024 * 1024);
        Main main = home();
        // The stub cuts the connection after 524288 bytes, so exactly that much is stored. Setting
        // -1 lets later uploads through, and newProcess clears what a new process start clears,
        // while both files stay on disk.
        stub.cutUploadsAfter = 512 * 1024;
        pickLocal(main, "big.bin");
        toast(R.string.net_error);
        assertEquals(512 * 1024, stored("big.bin").length());
        stub.cutUploadsAfter = -1;
        main.finish();
        idle();
        newProcess();
        return big;
    }

    private Main restart() {
        launch();
        // Remember me sends the launch straight to Main, which starts Popup; finishing it lets
        // idle destroy it, which sends MSG_POPUP_GONE to Main.
        Main main = start(Main.class, started(Main.class));
        start(Popup.class, started(Popup.class)).finish();
        return main;
    }

    @Test
    public void anInterruptedUploadResumesAtTheNextStart() throws Exception {
        File big = interruptUpload();
        Main main = restart();
        // The resume question names the local file's path; answerDialog(null) presses OK without
        // typing anything.
        waitFor("resume question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(big.getPath()));
        answerDialog(null);
        waitFor("resumed upload", () -> stored("big.bin").length() == big.length()
                && app.getString(R.string.file_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(stored("big.bin").toPath()));
    }

    @Test
    public void aResumeOfAChangedFileIsDroppedWithItsPartial() throws Exception {
        File big = interruptUpload();
        // Moving the modification time 60000 ms later makes the file differ from the one the
        // interrupted upload recorded.
        big.setLastModified(big.lastModified() + 60_000);
        restart();
        toast(R.string.err_resume_file_modified);
        waitFor("partial removed", () -> !stored("big.bin").exists());
    }

    @Test
    public void filesOverTenMegabytesAreRefusedOffWifi() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "huge.bin"), "rw")) {
            // setLength gives 11 * 1024 * 1024 = 11534336 bytes without writing them, over the
            // 10485760 bytes of 10 MB.
            big.setLength(11 * 1024 * 1024);
        }
        Main main = home();
        // Sign-in runs over Wi-Fi; only the upload sees a mobile network, so it is refused with
        // cannot_upload and nothing is stored.
        network(true, ConnectivityManager.TYPE_MOBILE);
        pickLocal(main, "huge.bin");
        assertEquals(app.getString(R.string.cannot_upload),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(stored("huge.bin").exists());
    }
}
