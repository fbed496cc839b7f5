package com.ralronix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronix.ui.R;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of running the app, under Robolectric (Android's stand-in here): it starts the
 * launcher activity that the manifest names, finishes each web page's load, delivers the
 * remote-control keys named in the system property "keys" in order (to the dialog when one shows,
 * else to the activity; OK and CANCEL press a dialog's buttons), and starts in turn an activity of
 * this app that gets started. It prints each screen's and dialog's visible texts and each intent
 * that leaves the app. Run through start.sh; tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final String PACKAGE = "com.ralronix.ui";
    private static final long SETTLE_LIMIT_MS = 10000;

    private final Deque<Activity> mActivities = new ArrayDeque<Activity>();
    private Toast mLastToast;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mActivities.push(start(app.getPackageManager().getLaunchIntentForPackage(PACKAGE)));
        print();
        for (String key : System.getProperty("keys", "").trim().split("[\\s,]+")) {
            if (key.isEmpty()) {
                continue;
            }
            System.out.println("== key " + key);
            press(current(), key);
            followStartedActivities();
            print();
        }
    }

    /** Starts an activity of this app as Android does, with its web page loaded. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        finishPageLoad(activity);
        return activity;
    }

    /** The renderer's part: the page that the activity asked for loads, and says so. */
    public static void finishPageLoad(Activity activity) {
        WebView web = (WebView) activity.findViewById(R.id.view_web_content);
        if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            web.loadUrl(shadowOf(web).getLastLoadedUrl());
        }
        settle();
    }

    /** A remote-control key by its KeyEvent name (DPAD_CENTER, 1) or number (165), pressed and released. */
    public static void press(Activity activity, String key) {
        Dialog dialog = showingDialog();
        if (dialog instanceof AlertDialog && ("OK".equals(key) || "CANCEL".equals(key))) {
            ((AlertDialog) dialog).getButton("OK".equals(key) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            settle();
            return;
        }
        int code = keyCode(key);
        boolean handled = false;
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            KeyEvent event = new KeyEvent(action, code);
            handled |= dialog != null ? dialog.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
        }
        if (!handled && dialog == null) {
            moveFocus(activity, code);
        }
        settle();
    }

    private static int keyCode(String key) {
        try {
            return KeyEvent.class.getField("KEYCODE_" + key).getInt(null);
        } catch (ReflectiveOperationException e) {
            return Integer.parseInt(key);
        }
    }

    /** What the window does with an arrow key that no view took: focus moves that way. */
    private static void moveFocus(Activity activity, int code) {
        int direction;
        switch (code) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            direction = View.FOCUS_LEFT;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            direction = View.FOCUS_RIGHT;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            direction = View.FOCUS_UP;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            direction = View.FOCUS_DOWN;
            break;
        default:
            return;
        }
        View focused = activity.getWindow().getDecorView().findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        if (next != null) {
            next.requestFocus(direction);
        }
    }

    public static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Runs the main looper, and its delayed tasks, until the app's own threads have done their
     * work and nothing is due within the next seconds.
     */
    public static void settle() {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long horizon = SystemClock.uptimeMillis() + 5000;
        long end = System.currentTimeMillis() + SETTLE_LIMIT_MS;
        long idleSince = 0;
        while (System.currentTimeMillis() < end) {
            looper.idle();
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (appThreadBusy()) {
                idleSince = 0;
            } else if (next > 0 && next <= horizon) {
                looper.runToNextTask();
                continue;
            } else if (idleSince == 0) {
                idleSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - idleSince > 100) {
                return;
            }
            sleep(10);
        }
    }

    /** True while a thread other than this one runs the app's code, outside a looper's wait. */
    private static boolean appThreadBusy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) {
                continue;
            }
            boolean app = false;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().equals("android.os.Looper") && frame.getMethodName().startsWith("loop")) {
                    app = false;
                    break;
                }
                app |= frame.getClassName().startsWith("com.ralronix.") && !frame.getClassName().startsWith("com.ralronix.stubs.");
            }
            if (app) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Activity current() {
        while (mActivities.size() > 1 && mActivities.peek().isFinishing()) {
            mActivities.pop();
        }
        return mActivities.peek();
    }

    private void followStartedActivities() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                System.out.println("== started " + intent.getComponent().getShortClassName());
                mActivities.push(start(intent));
            } else {
                System.out.println("== intent leaves the app: " + intent.toUri(0));
            }
        }
    }

    private void print() {
        Activity activity = current();
        System.out.println("-- screen " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        printTexts(activity.getWindow().getDecorView());
        View focused = activity.getWindow().getDecorView().findFocus();
        if (focused != null && focused.getId() != View.NO_ID) {
            System.out.println("   focus: " + activity.getResources().getResourceEntryName(focused.getId()));
        }
        Dialog dialog = showingDialog();
        if (dialog != null) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != mLastToast) {
            mLastToast = toast;
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("   [" + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
