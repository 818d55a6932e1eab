package com.pelsavio.safesync.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelsavio.safesync.R;
import com.pelsavio.safesync.cache.CacheManager;
import com.pelsavio.safesync.datamanager.DataManager;
import com.pelsavio.safesync.util.HttpManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/**
 * Runs the app's screens against the stand-in servers of stubs/, with one account in the store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubbedAppTest {
    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "secret123";
    protected StubServer stub;
    protected Application app;
    private final List<ActivityController<?>> running = new ArrayList<ActivityController<?>>();

    @Before
    public void startStub() throws Exception {
        stub = StubServer.start();
        stub.addAccount(EMAIL, PASSWORD);
        app = RuntimeEnvironment.getApplication();
        network(true, ConnectivityManager.TYPE_WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newProcess();
    }

    /** What a new start of the app's process clears: its cookies and the screens' shared flags. */
    protected void newProcess() throws Exception {
        HttpManager.clearCookieStore();
        Field listings = DataManager.class.getDeclaredField("hfileMap");
        listings.setAccessible(true);
        ((Map<?, ?>) listings.get(null)).clear();
        Field cache = CacheManager.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        Main.s_isLogin = true;
        Main.s_isLoadNormal = false;
        Main.isTNMode = false;
        OfflineAsk.s_shown = false;
        Welcome.s_welcome_shown = false;
    }

    /** Turns the device's network on (Wi-Fi or mobile) or off, as Android reports it. */
    protected void network(boolean on, int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (on) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        destroyFinished();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        return controller(screen, intent).get();
    }

    protected <T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        running.add(controller);
        return controller;
    }

    /** Ends the screens still open, as the end of the app's process does. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : running) {
            controller.get().finish();
        }
        destroyFinished();
    }

    /** Destroys the screens that finished, as Android does. */
    private void destroyFinished() {
        for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    /** Waits for the app to start an activity of the given screen. */
    protected Intent started(Class<? extends Activity> screen) {
        return awaitStarted(screen.getSimpleName(), intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(screen.getName()));
    }

    /** Waits for the app to start an intent of that action. */
    protected Intent sent(String action) {
        return awaitStarted(action, intent -> action.equals(intent.getAction()));
    }

    private Intent awaitStarted(String what, Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        waitFor(what + " started", () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (wanted.test(intent)) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    protected static List<String> listed(Main main) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < main.getListAdapter().getCount(); i++) {
            names.add(((TypeAndText) main.getListAdapter().getItem(i)).getText());
        }
        return names;
    }

    /** The file of the store's account at that path under its home. */
    protected File stored(String path) {
        return new File(stub.home(EMAIL), path);
    }

    /** Waits for a toast with that message. */
    protected void toast(int message) {
        waitFor(app.getString(message), () -> app.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the app as its launcher icon does; SafeSync goes on to Welcome or Main. */
    protected void launch() {
        start(SafeSync.class, new Intent(app, SafeSync.class));
    }

    /** Opens Login from Welcome on a fresh start. */
    protected Login openLogin() {
        launch();
        start(Welcome.class, started(Welcome.class)).findViewById(R.id.enter).performClick();
        return start(Login.class, started(Login.class));
    }

    /** Signs in through Welcome and Login with remember me, and opens Main on the top folder. */
    protected Main signIn() {
        Login login = openLogin();
        type(login, R.id.username, EMAIL);
        type(login, R.id.password, PASSWORD);
        ((CheckBox) login.findViewById(R.id.rememberme)).setChecked(true);
        login.findViewById(R.id.ok).performClick();
        waitFor("sign-in", login::isFinishing);
        Main main = start(Main.class, started(Main.class));
        waitFor("top folder", () -> listed(main).contains("My Files"));
        return main;
    }

    /** Long-presses the entry of that name and chooses the context menu's item of that title. */
    protected void contextMenu(AbsListView list, int position, int title) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        assertTrue(list.showContextMenuForChild(row));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no context menu item " + app.getString(title));
    }

    /** Types into the latest dialog's field and presses its OK button. */
    protected void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.name)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses Back on Main. */
    protected static void back(Main main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the list's entry of that name and waits for the listing it opens. */
    protected void open(Main main, String name, String expectedEntry) {
        int position = listed(main).indexOf(name);
        main.getListView().performItemClick(null, position, position);
        waitFor(expectedEntry + " listed", () -> listed(main).contains(expectedEntry));
    }
}
