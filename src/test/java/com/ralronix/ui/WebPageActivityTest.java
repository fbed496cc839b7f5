/*
 * Robolectric tests of WebPageActivity. Each test opens the screen through webPage, which starts
 * it via AppHost with quick_load set, then presses remote keys or reads the WebView's last loaded
 * URL. Started activities are read from the application shadow's queue, so each
 * getNextStartedActivity call takes one intent, in the order the keys were pressed.
 */
package com.ralronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralronix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The remote keys of any web-page screen, and the web page itself. */
@RunWith(RobolectricTestRunner.class)
public class WebPageActivityTest {

    /**
     * Shared application whose shadow records the activities the screens start.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void remoteKeysStartTheirApps() throws Exception {
        Activity activity = webPage(null);
        String[][] keys = {
            { "MENU", "com.sunmoretek.language.SetLanguage" },
            { "135", "com.sunmoretek.language.SetLanguage" },
            { "139", "com.android.music.PlaylistBrowserActivity" },
            { "1181", "com.hisilicon.dvb.DVBPlayerActivity" },
        };
        for (String[] key : keys) {
            AppHost.press(activity, key[0]);
            // Taking the next started intent right after each press keeps one key's intent from
            // being checked against the next key's expected class.
            assertEquals(key[1], shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void remoteKeysOpenTheirPagesWithTheLayout() throws Exception {
        Activity activity = webPage(null);
        String[][] keys = {
            { "165", "http://10.90.90.200/Remote/index.html" }, { "1184", "http://10.90.90.200/service/service.html" } };
        for (String[] key : keys) {
            AppHost.press(activity, key[0]);
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());

            // The queued intent is started so the test can check that the new page loads the
            // expected URL and still carries the menu layout, found through menu_button_introduce.
            Activity page = AppHost.start(intent);
            assertEquals(key[1], shadowOf((WebView) page.findViewById(R.id.view_web_content)).getLastLoadedUrl());
            assertNotNull(page.findViewById(R.id.menu_button_introduce));
        }
    }

    @Test
    public void missingAppIsCaughtAndOtherKeysGoToTheSystem() throws Exception {
        Activity activity = webPage(null);
        // With checkActivities(true), starting an activity that cannot be resolved throws, so the
        // start for key 139 fails; onKeyDown still returning true with nothing queued shows the
        // failure is caught.
        shadowOf(mApp).checkActivities(true);

        assertTrue(activity.onKeyDown(139, new KeyEvent(KeyEvent.ACTION_DOWN, 139)));
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // A key the screen does not handle returns false, so it passes on to the system.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void quickLoadShowsTheGivenOrTheDefaultPage() throws Exception {
        assertEquals("http://hotel.example/page.html", lastLoadedUrl(webPage("http://hotel.example/page.html")));
        // A null web_url makes the screen fall back to its default page.
        assertEquals("http://www.portal.example/capital/main.html", lastLoadedUrl(webPage(null)));
    }

    private Activity webPage(String url) throws Exception {
        Intent intent = new Intent(mApp, WebPageActivity.class);
        intent.putExtra("quick_load", true);
        // A null url is put as a null extra, which is how the default-page case is reached.
        intent.putExtra("web_url", url);
        return AppHost.start(intent);
    }

    private static String lastLoadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.view_web_content)).getLastLoadedUrl();
    }
}
