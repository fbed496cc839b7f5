/*
 * Checks DevelopToolActivity's buttons in one test. Clicking each one must produce a start request
 * whose component matches its table row, and the child-video button must also set the quick_load
 * extra. The test then moves focus down nine times from the first button with AppHost.press and
 * presses the centre key, expecting the language-settings target. Finally it turns on
 * Robolectric's activity check, so a target that no installed activity resolves is not started and
 * the tool stays open.
 */
package com.ralronix.develop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ralronix.host.AppHost;
import com.ralronix.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each of the developer tool's buttons sends its intent, the last one reached by the remote. */
@RunWith(RobolectricTestRunner.class)
public class DevelopToolActivityTest {

    @Test
    public void eachButtonStartsItsTarget() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(DevelopToolActivity.class).setup().get();
        // Each row pairs a button id with the component its intent must name, in
        // flattenToShortString form: the class is shortened to a leading dot only when it lies
        // inside the component's own package, which is why some rows carry full class names.
        Object[][] buttons = {
            { R.id.btn_video_on_demand, "com.example.reboot/.MainActivity" },
            { R.id.btn_settings, "com.android.settings/.Settings" },
            { R.id.btn_applications, "com.hkw.simplelauncher/.HomeScreen" },
            { R.id.btn_set_language, "com.android.tv.settings/.MainSettings" },
            { R.id.btn_free_video, "com.yowar.ywp/.activities.SplashActivity" },
            { R.id.btn_charge_video, "com.solodroid.yourvideoschannel/.SplashActivity" },
            { R.id.btn_charge_video2, "com.SEXYsolodroid.yourvideoschannel/com.solodroid.yourvideoschannel.SplashActivity" },
            { R.id.btn_adult_video, "com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity" },
            { R.id.btn_child_video, "com.ralronix.ui/.WebPageActivity" },
            { R.id.btn_child_video2, "com.ralronix.app.store/.ui.main.activity.SplashActivity" },
        };
        for (Object[] button : buttons) {
            activity.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity takes the oldest recorded start request off the queue, so
            // each click must start exactly one activity for the rows to stay aligned. A click
            // that started nothing leaves intent null and fails with an exception.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(button[1], intent.getComponent().flattenToShortString());
        }
        // The button is clicked a second time only to read its extra, because the first click's
        // intent was already consumed inside the loop.
        activity.findViewById(R.id.btn_child_video).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("quick_load", false));

        // on the box's TV screen, DPAD_DOWN from the first button reaches the tenth, Set Language
        activity.findViewById(R.id.btn_video_on_demand).requestFocus();
        // Nine presses starting from the first button, and each press that no view handles is
        // turned by AppHost into a downward focus search.
        for (int i = 0; i < 9; i++) {
            AppHost.press(activity, "DPAD_DOWN");
        }
        AppHost.press(activity, "DPAD_CENTER");
        assertEquals("com.android.tv.settings/.MainSettings",
                shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());

        // a target app that the box lacks: the tool stays open
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.btn_free_video).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
