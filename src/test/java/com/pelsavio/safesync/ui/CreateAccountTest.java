/*
 * Tests account creation from Welcome: the form's field checks, a refused existing address, a
 * successful creation that signs in and lands on Main, signing in again later, and Cancel. Each
 * submit goes through fill, which types every field and clears old dialogs before pressing OK.
 */
package com.pelsavio.safesync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.Spinner;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.util.SharedFileControl;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CreateAccountTest extends StubbedAppTest {
    private static final String NEW_EMAIL = "bob@example.com";

    private CreateAccount openCreateAccount() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        launch();
        start(Welcome.class, started(Welcome.class)).findViewById(R.id.create_newer).performClick();
        return start(CreateAccount.class, started(CreateAccount.class));
    }

    private void fill(CreateAccount screen, String email, String password, String confirm) {
        type(screen, R.id.username, email);
        type(screen, R.id.password, password);
        type(screen, R.id.confirm_password, confirm);
        type(screen, R.id.first_name, "Bob");
        type(screen, R.id.last_name, "Smith");
        // Old dialogs are cleared so the next check sees only a dialog that this submit opened.
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.ok).performClick();
    }

    private void refused(CreateAccount screen, String email, String password, String confirm, int hint) {
        fill(screen, email, password, confirm);
        assertEquals(app.getString(hint), ShadowToast.getTextOfLatestToast());
        assertNull("no licence agreement, nothing sent", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void createsTheAccountSignsInAndRefusesBadFields() throws Exception {
        CreateAccount screen = openCreateAccount();
        Spinner countries = (Spinner) screen.findViewById(R.id.location);
        assertEquals(30, countries.getAdapter().getCount());
        assertEquals("Australia", countries.getAdapter().getItem(0));

        // Each case breaks one rule and keeps the others valid, so its toast names that rule: a
        // malformed address, a password that is too short, then two passwords that differ.
        refused(screen, "not-an-email", "password1", "password1", R.string.account_invalid);
        refused(screen, NEW_EMAIL, "short", "short", R.string.password_invalid);
        refused(screen, NEW_EMAIL, "password1", "password2", R.string.password_not_same);
        // None of the refused forms may have created the account on the stub.
        assertNull(stub.account(NEW_EMAIL));

        // EMAIL is already an account, so it gets past the field checks and the dialog but is
        // refused with account_exist.
        fill(screen, EMAIL, "password1", "password1");
        answerDialog(null);
        toast(R.string.account_exist);

        fill(screen, NEW_EMAIL, "password1", "password1");
        answerDialog(null);
        // Each poll moves the main looper's clock on by one second, so delayed work can run before
        // isFinishing is checked.
        waitFor("account created", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return screen.isFinishing();
        });
        assertNotNull(stub.account(NEW_EMAIL));
        // The success toast must be the message text followed by a date in yyyy-mm-dd form.
        assertTrue(ShadowToast.getTextOfLatestToast().matches(
                app.getString(R.string.account_createed_sucessful) + "\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(NEW_EMAIL, SharedFileControl.getAccount());

        Main main = start(Main.class, started(Main.class));
        waitFor("top folder", () -> listed(main).contains("My Files"));
        // Position 0 is My Files, and a new account's home folder lists nothing.
        main.getListView().performItemClick(null, 0, 0);
        waitFor("empty home", () -> listed(main).isEmpty());

        shadowOf(main).clickMenuItem(R.id.menu_log_out);
        idle();
        newProcess();
        Login login = openLogin();
        type(login, R.id.username, NEW_EMAIL);
        type(login, R.id.password, "password1");
        login.findViewById(R.id.ok).performClick();
        waitFor("signed in", login::isFinishing);
        started(Main.class);
        // The typed sign-in opens Main but is not remembered.
        assertFalse(SharedFileControl.isRemembered());
    }

    @Test
    public void cancelLeavesTheScreenWhileWelcomeIsStillUp() {
        launch();
        start(Welcome.class, started(Welcome.class)).findViewById(R.id.create_newer).performClick();
        CreateAccount screen = start(CreateAccount.class, shadowOf(app).getNextStartedActivity());
        // Welcome is still marked as shown while Create account is on top, and Cancel just
        // finishes the screen.
        assertTrue(Welcome.s_welcome_shown);
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
    }
}
