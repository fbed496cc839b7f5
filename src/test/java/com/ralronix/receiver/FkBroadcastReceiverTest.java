/*
 * Tests the app's broadcast receiver by sending broadcasts through the application and draining
 * the main looper, so the receiver has run before the asserts. One test turns local mode on and
 * checks that a new VideoOnDemandActivity loads no page, hides the web view and shows the plain
 * background and the free-video choice, then turns local mode off. The other sends the password
 * broadcast with and without a password and reads the file the receiver writes under /data/data.
 * tearDown resets Configuration.LOCAL_VERSION because the field is static and would otherwise
 * carry over into later tests.
 */
package com.ralronix.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ralronix.content.Configuration;
import com.ralronix.host.AppHost;
import com.ralronix.ui.R;
import com.ralronix.ui.VideoOnDemandActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broadcasts that the box's other software sends. */
@RunWith(RobolectricTestRunner.class)
public class FkBroadcastReceiverTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Configuration.LOCAL_VERSION = false;
    }

    @Test
    public void localVersionBroadcastSetsLocalMode() throws Exception {
        send(new Intent("com.ralronix.local_version").putExtra("is_local", true));
        assertTrue(Configuration.LOCAL_VERSION);
        Activity activity = AppHost.start(new Intent(mApp, VideoOnDemandActivity.class));
        WebView web = (WebView) activity.findViewById(R.id.view_web_content);
        // In local mode no URL is loaded, so AppHost.start's page-load step finds nothing to
        // finish.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        // The background is checked on the web view's parent, which is what shows once the web
        // view is gone.
        assertEquals(R.drawable.fkui_background, shadowOf(((View) web.getParent()).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_type_free_video_wrapper).getVisibility());

        send(new Intent("com.ralronix.local_version").putExtra("is_local", false));
        assertFalse(Configuration.LOCAL_VERSION);
    }

    @Test
    public void passwordBroadcastWritesTheGivenOrARandomPassword() throws Exception {
        File data = new File("/data");
        File dir = new File(data, "data");
        // These flags record which folders this test created, so the finally block removes only
        // those and leaves any /data that existed before.
        boolean madeData = !data.exists();
        boolean madeDir = dir.mkdirs();
        File file = new File(dir, "movie.pwd");
        try {
            send(new Intent("com.ralronix.setup_password").putExtra("password", "31415"));
            assertEquals("31415", read(file));

            send(new Intent("com.ralronix.setup_password"));
            // With no password extra the receiver picks one itself, so only its shape is checked:
            // exactly five digits.
            assertTrue(read(file).matches("[0-9]{5}"));
        } finally {
            file.delete();
            if (madeDir) {
                dir.delete();
            }
            if (madeData) {
                data.delete();
            }
        }
    }

    private void send(Intent intent) {
        mApp.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper, and idle runs it before the
        // asserts read the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
