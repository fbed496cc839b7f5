/*
 * Tests VideoOnDemandActivity, the start screen, driven by remote-control keys through
 * AppHost.press. The free and adult choices appear only after the web page has loaded, and the
 * focus border follows DPAD moves. The centre key on the free choice starts the list with type 11,
 * while on the adult choice it opens a password dialog whose right password starts type 20. A
 * wrong or empty password shows a toast and starts nothing, and a typed digit code opens the
 * developer tool. storePassword writes the password straight into the video_password table over
 * JDBC, so these tests need the database named in Configuration.
 */
package com.ralronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralronix.content.Configuration;
import com.ralronix.develop.DevelopToolActivity;
import com.ralronix.host.AppHost;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start screen, its two choices, the adult password and the developer code. */
@RunWith(RobolectricTestRunner.class)
public class VideoOnDemandActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void choicesShowOnceThePageHasLoadedAndTheBorderFollowsFocus() throws Exception {
        // Starting from the manifest's launcher intent, as AppHost.run does, also checks that this
        // screen is the launcher.
        Activity activity = AppHost.start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        View free = activity.findViewById(R.id.video_type_free_video_wrapper);
        View adult = activity.findViewById(R.id.video_type_adult_video_wrapper);

        assertEquals("http://www.portal.example/capital/main.html", shadowOf((WebView) activity.findViewById(R.id.view_web_content)).getLastLoadedUrl());
        for (int id : new int[] { R.id.video_on_demand_title, R.id.video_on_demand_description }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, adult.getVisibility());
        // The first choice starts focused and carries the border drawable, while the unfocused one
        // has no background at all.
        assertEquals(R.drawable.border, shadowOf(free.getBackground()).getCreatedFromResId());
        assertNull(adult.getBackground());

        // Focus moves right onto the adult choice, and the border moves with it.
        AppHost.press(activity, "DPAD_RIGHT");
        assertEquals(R.drawable.border, shadowOf(adult.getBackground()).getCreatedFromResId());
        assertNull(free.getBackground());
    }

    @Test
    public void choicesWaitForThePage() throws Exception {
        // The activity is built directly, skipping AppHost's page-load step, so the page never
        // reports as loaded.
        Activity activity = Robolectric.buildActivity(VideoOnDemandActivity.class).setup().get();
        AppHost.settle();

        // The choices are invisible here, not gone.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video_type_free_video_wrapper).getVisibility());

        // no choice has had the focus yet: the centre key takes the free one, which is focused first
        AppHost.press(activity, "DPAD_CENTER");
        assertNull(AppHost.showingDialog());
        assertList(11);
    }

    @Test
    public void freeChoiceOpensTheFreeList() throws Exception {
        Activity activity = startScreen();
        AppHost.press(activity, "DPAD_CENTER");

        assertList(11);
    }

    @Test
    public void rightAdultPasswordOpensTheAdultList() throws Exception {
        storePassword("24680");
        Activity activity = startScreen();
        // Five digits go into the dialog's field, then a sixth that DEL removes, so the field ends
        // as 24680.
        press(activity, "DPAD_RIGHT", "DPAD_CENTER", "2", "4", "6", "8", "0", "9", "DEL");
        EditText password = (EditText) AppHost.showingDialog().findViewById(R.id.dialog_confirm_play_video_passward);
        assertEquals("24680", password.getText().toString());
        // OK presses the dialog's positive button.
        AppHost.press(activity, "OK");

        assertList(20);
    }

    @Test
    public void wrongOrEmptyAdultPasswordShowsTheToast() throws Exception {
        storePassword("24680");
        Activity activity = startScreen();
        AppHost.press(activity, "DPAD_RIGHT");
        // Two rounds run on the same screen, a wrong three-digit password and then an empty one,
        // and each reopens the dialog with the centre key.
        for (String[] keys : new String[][] { { "DPAD_CENTER", "1", "3", "5", "OK" }, { "DPAD_CENTER", "OK" } }) {
            // The toast is cleared each round so the text read belongs to this round.
            ShadowToast.reset();
            press(activity, keys);

            assertEquals(activity.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(mApp).getNextStartedActivity());
        }
    }

    @Test
    public void developerCodeOpensTheDeveloperTool() throws Exception {
        Activity activity = startScreen();
        // The first nine digits start nothing, and only the three that follow complete the code.
        press(activity, "1", "5", "9", "3", "5", "8", "1", "5", "9");
        assertNull(shadowOf(mApp).getNextStartedActivity());

        press(activity, "3", "5", "7");
        assertEquals(DevelopToolActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity startScreen() throws Exception {
        return AppHost.start(new Intent(mApp, VideoOnDemandActivity.class));
    }

    private static void press(Activity activity, String... keys) {
        for (String key : keys) {
            AppHost.press(activity, key);
        }
    }

    private void assertList(int type) {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), intent.getComponent().getClassName());
        // The default is 0, so a missing extra fails the assert instead of matching.
        assertEquals(type, intent.getIntExtra(VideoListActivity.EXTRA_VIDEO_TYPE, 0));
    }

    /** What the front desk does: the adult password, in the app's own database. */
    private static void storePassword(String password) throws Exception {
        // This is the same URL shape DbManager builds, so the test writes to the database the app
        // reads.
        String url = "jdbc:mariadb://" + Configuration.DB_SERVER_ADDRESS + "/" + Configuration.DB_NAME;
        Class.forName("org.mariadb.jdbc.Driver");
        try (Connection connection = DriverManager.getConnection(url, Configuration.DB_USERNAME, Configuration.DB_PASSWORD);
                PreparedStatement statement = connection.prepareStatement("REPLACE INTO video_password (video_type, password) VALUES (?, ?)")) {
            // Type 20 is the type the adult list is opened with.
            statement.setInt(1, 20);
            statement.setString(2, password);
            statement.executeUpdate();
        }
    }
}
