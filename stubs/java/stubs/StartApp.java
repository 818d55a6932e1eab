/*
 * Stand-in for the Android device that starts the app: run under Robolectric, it starts the
 * activity that the manifest's MAIN/LAUNCHER intent names, then each activity that the app starts
 * in turn, and prints each screen's class and its visible texts. It first brings up the stand-in
 * servers (StubServer) with a demo account. Run it with the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final int MAX_SCREENS = 10;
    static final String DEMO_EMAIL = "demo@safesync.com";
    static final String DEMO_PASSWORD = "demo1234";

    @Test
    public void start() throws Exception {
        StubServer stub = StubServer.start();
        stub.addAccount(DEMO_EMAIL, DEMO_PASSWORD);
        new File(stub.home(DEMO_EMAIL), "Documents").mkdir();
        Files.write(new File(stub.home(DEMO_EMAIL), "readme.txt").toPath(), "Welcome to SafeSync.\n".getBytes("UTF-8"));
        System.out.println("Stand-in servers up on 127.0.0.1:443; sign in with " + DEMO_EMAIL + " / " + DEMO_PASSWORD);

        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; next != null && i < MAX_SCREENS; i++) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== Screen: " + screen.getName() + (activity.isFinishing() ? " (finished)" : ""));
            printTexts(activity.getWindow().getDecorView(), "   ");
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : (text.getHint() != null ? "(" + text.getHint() + ")" : "");
            if (shown.length() > 0) {
                String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
                System.out.println(indent + "[" + kind + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
