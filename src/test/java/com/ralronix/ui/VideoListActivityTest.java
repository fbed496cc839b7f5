/*
 * Tests VideoListActivity against a catalogue it writes to disk. The catalogue is an update-list
 * XML naming category and video folders, plus an info XML, a small JPEG preview and usually a
 * video file for each video. A RoomChargeServer, whose port is read back with getPort, becomes the
 * HTTP proxy through system properties, so the JDK's HTTP connections reach it, and allow marks
 * the device's own address as paid. Each test clears VideoContentManager's single instance by
 * reflection so it reads its own catalogue. tearDown stops the server, restores the proxy settings
 * and locale, and deletes what was written.
 */
package com.ralronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralronix.content.AuthenticationManager;
import com.ralronix.content.Configuration;
import com.ralronix.content.VideoContentManager;
import com.ralronix.host.AppHost;
import com.ralronix.stubs.RoomChargeServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The catalogue under Configuration.STORAGE_PATH, the room-charge check, playback. */
@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    /**
     * This is the catalogue root, the storage path with the video path appended, and the update
     * list sits directly inside it.
     */
    private static final File VIDEO_DIR = new File(Configuration.STORAGE_PATH + Configuration.VIDEO_PATH);
    private static final File UPDATE_LIST = new File(VIDEO_DIR, Configuration.UPDATE_LIST_FILE);

    private RoomChargeServer mRoomCharge;
    private Locale mLocale;
    private boolean mMadeStorage;

    @Before
    public void setUp() throws Exception {
        mLocale = Locale.getDefault();
        // When the storage root did not exist beforehand, tearDown deletes all of /mnt/sda rather
        // than just the video folder.
        mMadeStorage = !new File(Configuration.STORAGE_PATH).exists();
        // the manager is one per process, as on the box: each test reads its own catalogue
        Field instance = VideoContentManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the object passed to set is null.
        instance.set(null, null);
        mRoomCharge = new RoomChargeServer(0);
        // The proxy properties are process-wide, so they must be set before the activity's first
        // HTTP request and are cleared again in tearDown.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(mRoomCharge.getPort()));
    }

    @After
    public void tearDown() throws IOException {
        mRoomCharge.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        Locale.setDefault(mLocale);
        delete(mMadeStorage ? new File("/mnt/sda") : VIDEO_DIR);
    }

    @Test
    public void listShowsValidVideosOfItsTypeWithFirstSelected() throws Exception {
        layCatalogue();
        Activity activity = startList(11);

        GridView grid = (GridView) activity.findViewById(R.id.content_wrapper);
        assertNotNull(grid.getAdapter());
        // 00003 has no video file and is left out
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(activity.getString(R.string.free_video), text(activity, R.id.video_list_subtitle));
        // The first item is selected on start, so the title shows the first video's name.
        assertEquals("Sea Story", text(activity, R.id.video_list_video_title));
        assertNotNull(((ImageView) activity.findViewById(R.id.preview_video_player_image)).getDrawable());
    }

    @Test
    public void noCatalogueNoGrid() throws Exception {
        Activity activity = startList(11);

        // Without an update list no adapter is set at all, not even an empty one.
        assertNull(((GridView) activity.findViewById(R.id.content_wrapper)).getAdapter());
    }

    @Test
    public void unpaidRoomGetsChargeDialogThatTheServerRefuses() throws Exception {
        layCatalogue();
        Activity activity = startList(11);

        // Position 1 is the Mountain video, the only one whose intro layVideo writes differently,
        // so the dialog's text can be matched.
        click(activity, 1);
        AlertDialog info = (AlertDialog) AppHost.showingDialog();
        assertEquals("Mountain Story", ((TextView) info.findViewById(R.id.dialog_video_name)).getText().toString());
        assertEquals("A walk up the mountain.", ((TextView) info.findViewById(R.id.dialog_video_intro)).getText().toString());
        // OK presses the information dialog's positive button, and because the server has not
        // allowed this address, a second and different dialog must follow.
        AppHost.press(activity, "OK");
        AlertDialog charge = (AlertDialog) AppHost.showingDialog();
        assertNotNull(charge);
        assertTrue(charge != info);
        // Accepting the charge still starts nothing, since the server refuses it.
        AppHost.press(activity, "OK");

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void allowedRoomPlaysWithTheLocalesSubtitles() throws Exception {
        // Chinese is set before the list starts, so the chs subtitle file is the one copied to
        // video.srt.
        Locale.setDefault(Locale.CHINA);
        layCatalogue();
        // The device's address comes from AuthenticationManager's private getLocalIpAddress, so
        // the server approves exactly the address the app reports.
        mRoomCharge.allow(localAddress());
        Activity activity = startList(11);

        click(activity, 0);
        AppHost.press(activity, "OK");

        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(Uri.fromFile(new File(VIDEO_DIR, "FreeVideo/00001Sea/video.mp4")), play.getData());
        assertEquals("chs", read(new File(VIDEO_DIR, "FreeVideo/00001Sea/video.srt")));
    }

    @Test
    public void adultVideoSkipsTheInformationAndPlaysItsMpg() throws Exception {
        layCatalogue();
        mRoomCharge.allow(localAddress());
        // Type 20 is the adult list and type 11 the free one, matching what
        // VideoOnDemandActivityTest expects from the two choices.
        Activity activity = startList(20);
        assertEquals(activity.getString(R.string.adult_video), text(activity, R.id.video_list_subtitle));

        // For adult videos a single click starts playback, with no information dialog and no OK.
        click(activity, 0);

        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Adult folders keep the video under the folder's own name with .mpg, not under a fixed
        // file name.
        assertEquals(Uri.fromFile(new File(VIDEO_DIR, "AdultVideo/00010Night/00010Night.mpg")), play.getData());
    }

    @Test
    public void pausingWhileTheInformationPictureLoadsClosesTheDialog() throws Exception {
        layCatalogue();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class);
        intent.putExtra(VideoListActivity.EXTRA_VIDEO_TYPE, 11);
        // A controller is used here instead of AppHost.start so the test can pause the activity
        // between the click and the settle.
        ActivityController<VideoListActivity> controller = Robolectric.buildActivity(VideoListActivity.class, intent).setup();
        AppHost.finishPageLoad(controller.get());
        GridView grid = (GridView) controller.get().findViewById(R.id.content_wrapper);

        // The click starts loading the information picture, and settle runs the pending work only
        // after onPause, when no dialog may remain shown.
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        controller.pause();
        AppHost.settle();

        assertNull(AppHost.showingDialog());
    }

    @Test
    public void changedCatalogueClosesTheListAndIsReadAgain() throws Exception {
        layCatalogue();
        Activity activity = startList(11);
        assertFalse(activity.isFinishing());

        // The list is rewritten to hold only Mountain, and since the change is noticed
        // asynchronously the loop polls up to 500 × 10 ms, about 5 seconds, for the activity to
        // finish.
        write(UPDATE_LIST, catalogue("<Folder Name=\"00002Mountain\"/>"));
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());

        Activity next = startList(11);
        // The new list reads the changed catalogue, so it holds one free video.
        assertEquals(1, ((GridView) next.findViewById(R.id.content_wrapper)).getAdapter().getCount());
    }

    private static Activity startList(int type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class);
        intent.putExtra(VideoListActivity.EXTRA_VIDEO_TYPE, type);
        return AppHost.start(intent);
    }

    private static void click(Activity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.content_wrapper);
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        // settle runs the work the click posted, such as showing a dialog or starting playback.
        AppHost.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String localAddress() throws Exception {
        Method method = AuthenticationManager.class.getDeclaredMethod("getLocalIpAddress");
        method.setAccessible(true);
        // The private method is invoked on the shared AuthenticationManager, and String.valueOf
        // turns a null result into the text "null".
        return String.valueOf(method.invoke(AuthenticationManager.getInstance(RuntimeEnvironment.getApplication())));
    }

    private static String catalogue(String freeVideos) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FK_Update>\n<Folder Name=\"Video\">\n"
                + "<Folder Name=\"FreeVideo\">\n" + freeVideos + "\n</Folder>\n"
                + "<Folder Name=\"AdultVideo\">\n<Folder Name=\"00010Night\"/>\n<Folder Name=\"00011Day\"/>\n</Folder>\n"
                // a category that the app doesn't know, holding a folder with no five-digit id: passed over
                + "<Folder Name=\"MusicVideo\">\n<Folder Name=\"Bay\"/>\n</Folder>\n"
                + "</Folder>\n</FK_Update>\n";
    }

    private static void layCatalogue() throws IOException {
        // Three free folders are listed, but 00003Lake gets no video file, which leaves two in the
        // list.
        write(UPDATE_LIST, catalogue("<Folder Name=\"00001Sea\"/>\n<Folder Name=\"00002Mountain\"/>\n<Folder Name=\"00003Lake\"/>"));
        layVideo("FreeVideo/00001Sea/", "Sea Story", "海的故事", "video.mp4");
        layVideo("FreeVideo/00002Mountain/", "Mountain Story", "山的故事", "video.mpg");
        layVideo("FreeVideo/00003Lake/", "Lake Story", "湖的故事", null);
        layVideo("AdultVideo/00010Night/", "Night", "夜", "00010Night.mpg");
        layVideo("AdultVideo/00011Day/", "Day", "日", "00011Day.mpg");
        // Bay gets a full set of files, so only the catalogue rules can keep it out.
        layVideo("MusicVideo/Bay/", "Bay", "湾", "video.mp4");
        // Subtitles are named by language suffix, and only the Sea video has them.
        write(new File(VIDEO_DIR, "FreeVideo/00001Sea/video.srt.chs"), "chs");
        write(new File(VIDEO_DIR, "FreeVideo/00001Sea/video.srt.cht"), "cht");
        write(new File(VIDEO_DIR, "FreeVideo/00001Sea/video.srt.en"), "en");
    }

    private static void layVideo(String folder, String english, String chinese, String videoFile) throws IOException {
        File dir = new File(VIDEO_DIR, folder);
        // Only Mountain gets a distinct intro, which the dialog test checks, while every other
        // video gets "About" plus its English name.
        String intro = "Mountain Story".equals(english) ? "A walk up the mountain." : "About " + english;
        write(new File(dir, Configuration.FILE_NAME_INFO), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<info>\n"
                + "<language value=\"ENG\">\n<name>" + english + "</name>\n<introduce>" + intro + "</introduce>\n</language>\n"
                + "<language value=\"CHS\">\n<name>" + chinese + "</name>\n<introduce>" + chinese + "</introduce>\n</language>\n"
                + "</info>\n");
        // A tiny 8×6 image, all black, is written as a real JPEG so the preview can be decoded.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        // Adult previews are named after the folder plus o_eng.jpg, so 00010Night gives
        // 00010Nighto_eng.jpg, while the others use Configuration.FILE_NAME_PIC.
        String picture = folder.startsWith("Adult") ? dir.getName() + "o_eng.jpg" : Configuration.FILE_NAME_PIC;
        ImageIO.write(image, "jpg", new File(dir, picture));
        if (videoFile != null) {
            write(new File(dir, videoFile), "video");
        }
    }

    private static void write(File file, String content) throws IOException {
        // Missing parent folders are created first, so callers can write deep paths directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void delete(File file) throws IOException {
        // listFiles returns null for a plain file or a missing path, which ends the recursion, and
        // deleteIfExists then removes the file or the emptied folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        Files.deleteIfExists(file.toPath());
    }
}
