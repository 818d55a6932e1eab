/*
 * Robolectric tests of the simple screens: a fresh start passes from SafeSync to Welcome, About
 * shows its version number, and Help loads its bundled page into a WebView.
 */
package com.pelsavio.safesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.safesync.ui.About;
import com.pelsavio.safesync.ui.Help;
import com.pelsavio.safesync.ui.SafeSync;
import com.pelsavio.safesync.ui.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Test
    public void freshStartGoesThroughSafeSyncToWelcome() {
        SafeSync start = Robolectric.buildActivity(SafeSync.class).setup().get();
        // This is the intent SafeSync started during setup; Welcome is then built from that same
        // intent, so it opens the way the app opened it.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
        // SafeSync must have called finish on itself, so it only forwards to Welcome.
        assertTrue(start.isFinishing());

        Welcome welcome = Robolectric.buildActivity(Welcome.class, next).setup().get();
        assertEquals("Sign in", ((Button) welcome.findViewById(R.id.enter)).getText().toString());
        assertEquals("Create account", ((Button) welcome.findViewById(R.id.create_newer)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("1.2.0.1053", ((TextView) about.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void helpLoadsItsPage() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        // Help's WebView is found by searching the view tree, not by id, and its shadow reports
        // the last URL it was asked to load.
        assertEquals("file:///android_asset/TMSafeSync_Help.html",
                shadowOf(findWebView(help.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /**
     * Depth-first search: returns v if it is a WebView, otherwise the first WebView found among
     * its children in order, or null when there is none.
     */
    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
