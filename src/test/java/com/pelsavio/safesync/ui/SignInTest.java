/*
 * Exercises the path from launch through Welcome and Login to Main: a remembered sign-in, an empty
 * email refused before any request, wrong or inactive accounts refused by the server, a remembered
 * restart whose session is gone, and Login's menu and cancel button. The stub's sessionCount shows
 * whether a sign-in reached the server and made a session.
 */
package com.pelsavio.safesync.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.util.SharedFileControl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends StubbedAppTest {

    /**
     * Fills both fields and presses OK with remember me left as it is.
     */
    private void submit(Login login, String email, String password) {
        type(login, R.id.username, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.ok).performClick();
    }

    @Test
    public void signInRemembersTheAccountAndListsTheTopFolder() {
        Main main = signIn();
        assertTrue(SharedFileControl.isRemembered());
        assertEquals(EMAIL, SharedFileControl.getAccount());
        assertEquals(PASSWORD, SharedFileControl.getPassword());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.offline).getVisibility());
    }

    @Test
    public void emptyEmailGivesAHintAndSendsNothing() {
        // The empty email is caught before any request: the count of server sessions stays 0 and
        // no screen is started.
        Login login = openLogin();
        submit(login, "", PASSWORD);
        idle();
        assertEquals(app.getString(R.string.email_is_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stub.sessionCount());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordAndNotActivatedAccountAreRefused() {
        Login login = openLogin();
        submit(login, EMAIL, "wrong-password");
        toast(R.string.invalid_account_or_password);

        // With the account not activated, the right password gets a dialog rather than a toast,
        // Login stays open and no session is made.
        stub.account(EMAIL).activated = false;
        submit(login, EMAIL, PASSWORD);
        waitFor("not-activated dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.account_not_activated).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(login.isFinishing());
        assertEquals(0, stub.sessionCount());
    }

    @Test
    public void rememberedStartShowsPopupAndSignsInAgainWhenTheSessionIsGone() throws Exception {
        signIn();
        // Clears the process state and drops every server session, so the remembered sign-in no
        // longer has a valid session.
        newProcess();
        stub.forgetSessions();

        launch();
        Main main = start(Main.class, started(Main.class));
        List<Integer> told = new ArrayList<Integer>();
        // Popup's handler is replaced by one that records each message code and forwards it to
        // Main's handler, so the order can be checked while Main still acts on the messages; it is
        // set before Popup starts because the first code is already recorded once start returns.
        Handler mainHandler = main.uihandler;
        Popup.setUIhandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(msg.what);
                mainHandler.sendEmptyMessage(msg.what);
            }
        });
        Popup popup = start(Popup.class, started(Popup.class));
        assertEquals(List.of(117), told);
        // Advancing the clock two seconds lets Popup finish itself; after idling, a second code
        // follows the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(popup.isFinishing());
        idle();
        assertEquals(List.of(117, 118), told);

        // Main then signs in again, making exactly one new session, and lists My Files.
        waitFor("new session and top folder", () -> stub.sessionCount() == 1 && listed(main).contains("My Files"));
    }

    @Test
    public void loginMenuOpensAboutAndHelp() {
        Login login = openLogin();
        shadowOf(login).clickMenuItem(R.id.menu_about);
        started(About.class);
        shadowOf(login).clickMenuItem(R.id.menu_help);
        started(Help.class);
    }

    @Test
    public void cancelLeavesLoginWhileWelcomeIsStillUp() {
        // Cancel must finish Login even though Welcome is still running.
        launch();
        start(Welcome.class, started(Welcome.class)).findViewById(R.id.enter).performClick();
        Login login = start(Login.class, shadowOf(app).getNextStartedActivity());
        login.findViewById(R.id.cancel).performClick();
        assertTrue(login.isFinishing());
    }
}
