/*
 * Drives Main's folder actions (create, rename, delete, share and unshare) through its options and
 * context menus, then checks both the listing and the account's files on disk. Each test lays out
 * the store's files before signing in, because the listing comes from the server once Main opens a
 * folder. home() opens My Files and waits for Docs, so the list is filled before any menu is used.
 * Checks after a dialog answer poll with waitFor or toast, which idle the main looper until the
 * condition holds or 20 seconds pass.
 */
package com.pelsavio.safesync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelsavio.safesync.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FolderActionsTest extends StubbedAppTest {

    /**
     * Waiting for Docs ensures the listing has loaded, so later indexOf lookups find real rows
     * instead of -1.
     */
    private Main home() throws Exception {
        stored("Docs").mkdir();
        Files.write(stored("notes.txt").toPath(), "hello".getBytes("UTF-8"));
        Main main = signIn();
        open(main, "My Files", "Docs");
        return main;
    }

    /**
     * Looks the row up by name each time because positions move after renames and deletes; title
     * is a string resource matched against the menu items' titles.
     */
    private void menuOn(Main main, String entry, int title) {
        contextMenu(main.getListView(), listed(main).indexOf(entry), title);
    }

    @Test
    public void createFolderAddsItAndRefusesATakenName() throws Exception {
        Main main = home();
        shadowOf(main).clickMenuItem(R.id.menu_create_folder);
        // The name field is inside the dialog that the menu item just opened, so it is taken from
        // the latest dialog.
        EditText name = (EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name);
        // The slash is filtered out as it is typed, leaving NewFolder in the field, and an
        // invalid-name toast is shown.
        name.setText("New/Folder");
        assertEquals("NewFolder", name.getText().toString());
        assertEquals(app.getString(R.string.name_invalid), ShadowToast.getTextOfLatestToast());
        // A null answer keeps the already filtered text and just presses OK.
        answerDialog(null);
        waitFor("new folder", () -> listed(main).contains("NewFolder"));
        assertTrue(stored("NewFolder").isDirectory());

        // A second folder with the existing name Docs must be refused with a toast rather than
        // created.
        shadowOf(main).clickMenuItem(R.id.menu_create_folder);
        answerDialog("Docs");
        toast(R.string.err_folder_exist);
    }

    @Test
    public void renameKeepsAFilesExtensionAndRefusesATakenName() throws Exception {
        Main main = home();
        // Typing a bare name for a file keeps its extension, so memo becomes memo.txt.
        menuOn(main, "notes.txt", R.string.rename);
        answerDialog("memo");
        waitFor("renamed file", () -> listed(main).equals(List.of("Docs", "memo.txt")));

        // A folder has no extension to keep, so Papers is used as typed.
        menuOn(main, "Docs", R.string.rename);
        answerDialog("Papers");
        waitFor("renamed folder", () -> listed(main).equals(List.of("Papers", "memo.txt")));
        assertTrue(stored("Papers").isDirectory());

        // Renaming the folder to memo.txt collides with the existing file and is refused.
        menuOn(main, "Papers", R.string.rename);
        answerDialog("memo.txt");
        toast(R.string.err_name_conflict);
    }

    @Test
    public void aFolderRenamedToTheOldNameOfAVisitedOneOpensOnline() throws Exception {
        stored("Docs").mkdir();
        Files.write(stored("Docs/a.txt").toPath(), "a".getBytes("UTF-8"));
        stored("Other").mkdir();
        Files.write(stored("Other/inside.txt").toPath(), "b".getBytes("UTF-8"));
        Main main = home();
        open(main, "Docs", "a.txt");
        // Back returns to My Files, and waiting for Other confirms the top listing is shown before
        // the context menu is used.
        back(main);
        waitFor("home listed", () -> listed(main).contains("Other"));

        menuOn(main, "Docs", R.string.rename);
        answerDialog("Papers");
        waitFor("renamed visited folder", () -> listed(main).contains("Papers"));
        // Other now takes the name Docs that the visited folder had, so opening Docs must show
        // inside.txt rather than the a.txt seen before.
        menuOn(main, "Other", R.string.rename);
        answerDialog("Docs");
        waitFor("renamed other folder", () -> !listed(main).contains("Other"));
        open(main, "Docs", "inside.txt");
    }

    @Test
    public void renameInAFolderWithADotTakesTheTypedNameAndTheFilesOwnExtension() throws Exception {
        // The dots in the folder and subfolder names check that an extension is taken only from
        // the file's own name.
        stored("Trip 2023.06/Day 1.5").mkdirs();
        Files.write(stored("Trip 2023.06/budget.xls").toPath(), "x".getBytes("UTF-8"));
        Main main = home();
        open(main, "Trip 2023.06", "budget.xls");

        menuOn(main, "budget.xls", R.string.rename);
        // Typing the full name with its extension gives exactly budget-2025.xls, with no second
        // .xls appended.
        answerDialog("budget-2025.xls");
        waitFor("renamed file", () -> listed(main).contains("budget-2025.xls"));
        assertTrue(stored("Trip 2023.06/budget-2025.xls").isFile());

        menuOn(main, "Day 1.5", R.string.rename);
        // The folder Day 1.5 becomes Day One with nothing kept from after its dot.
        answerDialog("Day One");
        waitFor("renamed folder", () -> listed(main).contains("Day One"));
        assertTrue(stored("Trip 2023.06/Day One").isDirectory());
    }

    @Test
    public void deleteRemovesTheEntryAndReportsOneAlreadyGone() throws Exception {
        Main main = home();
        menuOn(main, "Docs", R.string.delete);
        // Deletion asks for confirmation only, so OK is pressed with no text.
        answerDialog(null);
        waitFor("folder deleted", () -> listed(main).equals(List.of("notes.txt")));
        assertFalse(stored("Docs").exists());

        // Removing notes.txt on disk leaves a stale row; deleting it must then report the entry as
        // not found.
        stored("notes.txt").delete();
        menuOn(main, "notes.txt", R.string.delete);
        answerDialog(null);
        toast(R.string.delete_node_not_found);
    }

    @Test
    public void shareMailsTheLinkAndUnshareRemovesIt() throws Exception {
        Main main = home();
        menuOn(main, "notes.txt", R.string.share);
        // Item 1 is notes.txt because the listing is Docs then notes.txt; its row must become
        // marked as shared.
        waitFor("share icon", () -> ((TypeAndText) main.getListAdapter().getItem(1)).isShared());
        Intent mail = sent(Intent.ACTION_SEND);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.safesync.com/share/link"));

        // Unsharing reports success by toast and clears the shared mark on the same row.
        menuOn(main, "notes.txt", R.string.unshare);
        toast(R.string.unshare_success);
        waitFor("share icon gone", () -> !((TypeAndText) main.getListAdapter().getItem(1)).isShared());
    }
}
