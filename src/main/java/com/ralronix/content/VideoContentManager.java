/*
 * Loads a video catalogue from update_list.xml on external storage into four lists, one per
 * category, and then watches that file. initial opens the list and calls parse, which walks nested
 * Folder elements through generateVideoList, readVideoCategory and readVideo. It keeps only
 * entries whose image and video files exist, then fills each kept entry's localized text from its
 * own info.xml. When the list file changes, the watcher clears the initialized flag and calls the
 * listener, and the caller must run initial again to reload. The getters return array copies of
 * whatever the lists hold.
 */
package com.ralronix.content;

import android.os.FileObserver;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoContentManager {

    /**
     * A null namespace makes require skip the namespace check.
     */
    private static final String NAMESPACE = null;
    private static final String ATTR_NAME = "Name";
    private static final String TAG_FOLDER = "Folder";

    /**
     * getVideoTypeFromFolderName maps each category folder name to one of these codes; any other
     * name gives VIDEO_TYPE_NONE.
     */
    public static final int VIDEO_TYPE_NONE = 0;
    public static final int VIDEO_TYPE_FREE = 11;
    public static final int VIDEO_TYPE_CHARGE = 10;
    public static final int VIDEO_TYPE_ADULT = 20;
    public static final int VIDEO_TYPE_CHILD = 30;

    public static final String FOLDER_FREE_VIDEO = "FreeVideo";
    public static final String FOLDER_CHARGE_VIDEO = "ChargeVideo";
    public static final String FOLDER_ADULT_VIDEO = "AdultVideo";
    public static final String FOLDER_CHILD_VIDEO = "ChildVideo";


    private static final String TAG = "VContentMgr";
    private static final String VIDEO_LIST_FILE_PATH = Configuration.STORAGE_PATH + Configuration.VIDEO_PATH + Configuration.UPDATE_LIST_FILE;
    private static VideoContentManager mInstance = null;

    private VideoListObserver mVideoListObserver;
    private VideoListChangedListener mVideoListChangedListener;

    private ArrayList<Video> mChildVideoList = new ArrayList<Video>();
    private ArrayList<Video> mAdultVideoList = new ArrayList<Video>();
    private ArrayList<Video> mChargeVideoList = new ArrayList<Video>();
    private ArrayList<Video> mFreeVideoList = new ArrayList<Video>();

    /**
     * Set only by a successful initial and cleared by the file watcher. While it is true, initial
     * refuses to reload.
     */
    private boolean mInitialized;
    /**
     * Source of fallback ids. Nothing resets it, so ids handed out this way keep rising across
     * reloads.
     */
    private int mIdCount = 0;

    private VideoContentManager() {

        logd("VideoContentManager instance is created");
    }

    /**
     * Creates the instance on the first call, with no locking.
     */
    public static VideoContentManager getInstance() {

        if (mInstance == null) {

            mInstance = new VideoContentManager();
        }

        return mInstance;
    }

    /**
     * Returns a new array on each call; the Video objects inside are the same ones the list holds.
     */
    public Object[] getChargeVideo() {

        return mChargeVideoList.toArray();
    }

    public Object[] getFreeVideo() {

        return mFreeVideoList.toArray();
    }

    public Object[] getAdultVideo() {

        return mAdultVideoList.toArray();
    }

    public Object[] getChildVideo() {

        return mChildVideoList.toArray();
    }

    /**
     * The listener is replaced even when the call is skipped. A repeat call while initialized
     * returns false without reloading, so false means either "already loaded" or "failed".
     * Otherwise the old watcher is stopped, the lists are cleared and refilled, and a new watcher
     * starts only after a successful parse.
     */
    public boolean initial(VideoListChangedListener listener) {

        boolean result;
        mVideoListChangedListener = listener;

        if (mInitialized) {

            logd("already initialized and skip repeated initialization");
            result = false;

        } else {

            // The old watcher is stopped before reloading; if this load fails, no new watcher
            // replaces it.
            if (mVideoListObserver != null) {

                mVideoListObserver.stopWatching();
            }

            mChildVideoList.clear();
            mAdultVideoList.clear();
            mChargeVideoList.clear();
            mFreeVideoList.clear();
            result = false;
            logd("initialization is started [path=" + VIDEO_LIST_FILE_PATH + "]");

            BufferedInputStream is = null;
            try {

                // A missing list file leaves is null, so parsing is skipped and the call returns
                // false.
                FileInputStream fis = new FileInputStream(VIDEO_LIST_FILE_PATH);
                is = new BufferedInputStream(fis);

            } catch (FileNotFoundException e) {

                loge("VideoContentManager cannot found content file");
                e.printStackTrace();
            }

            if (is != null) {

                try {

                    // result becomes true only if parse returns without throwing. After an error,
                    // the lists keep whatever was added before it.
                    parse(is);
                    result = true;

                } catch (XmlPullParserException e) {

                    e.printStackTrace();

                } catch (IOException e) {

                    e.printStackTrace();

                } finally {

                    if (is != null) {

                        try {

                            is.close();

                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                    }
                }
            }

            if (result) {

                logd("VideoContentManager initialization is finished "
                        + "[child video: " + mChildVideoList.size() + ", adule video: " + mAdultVideoList.size()
                        + ", charge video: " + mChargeVideoList.size() + ", free video: " + mFreeVideoList.size() + "]");

            } else {

                loge("VideoContentManager initialization failed");
            }

            // Trims spare capacity once loading ends, whether or not it succeeded.
            mChildVideoList.trimToSize();
            mAdultVideoList.trimToSize();
            mChargeVideoList.trimToSize();
            mFreeVideoList.trimToSize();
            mInitialized = result;
            if (mInitialized) {

                // The watcher's events arrive on FileObserver's own thread, not on the thread that
                // called initial.
                mVideoListObserver = new VideoListObserver(VIDEO_LIST_FILE_PATH);
                mVideoListObserver.startWatching();
            }
        }

        return result;
    }

    /**
     * Adult entries use a per-locale image inside the folder, named after the folder. For example,
     * folder "00012abc" under zh_TW gives rootPath + "00012abco_cht.jpg". Every other type uses
     * rootPath + "pic.jpg".
     */
    public String getVideoImagePath(int type, Video video) {

        String imagePath = null;
        if (type == VIDEO_TYPE_ADULT) {

            Locale locale = Locale.getDefault();
            if (Locale.TAIWAN.equals(locale)) {

                imagePath = video.rootPath + video.folder + "o_cht.jpg";

            } else if (Locale.CHINA.equals(locale)) {

                imagePath = video.rootPath + video.folder + "o_chs.jpg";

            } else if (Locale.JAPAN.equals(locale)) {

                imagePath = video.rootPath + video.folder + "o_jp.jpg";

            } else {

                imagePath = video.rootPath + video.folder + "o_eng.jpg";
            }

        } else {

            imagePath = video.rootPath + Configuration.FILE_NAME_PIC;
        }
        return imagePath;
    }

    /**
     * Adult entries use rootPath + folder + ".mpg". Other types prefer video.mp4 and fall back to
     * video.mpg when the mp4 is absent, without checking that the mpg exists; validateVideo checks
     * whichever path comes back.
     */
    public String getVideoFilePath(int type, Video video) {

        String videoPath = null;
        if (type == VIDEO_TYPE_ADULT) {

            videoPath = video.rootPath + video.folder + ".mpg";

        } else {

            File mp4 = new File(video.rootPath + Configuration.FILE_NAME_VIDEO);
            if (mp4.exists()) {

                videoPath = video.rootPath + Configuration.FILE_NAME_VIDEO;

            } else {

                videoPath = video.rootPath + Configuration.FILE_NAME_VIDEO2;
            }
        }
        return videoPath;
    }

    /**
     * The root must be FK_Update, or require throws. Among its direct children, only a Folder
     * named "Video" is read, with base path "/mnt/sda/sda1/Video/"; everything else is skipped
     * whole. Info files are read only after the whole list is parsed, so entries that
     * validateVideo rejected never have their info.xml opened.
     */
    private void parse(InputStream in) throws XmlPullParserException, IOException {

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        // Moves from the document start to the root's start tag.
        parser.nextTag();

        parser.require(XmlPullParser.START_TAG, NAMESPACE, "FK_Update");
        logd("start parse content list");

        // Each pass handles one child. The loop ends at the root's end tag because
        // generateVideoList or skip consumes each child through its own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {

                continue;
            }

            String name = parser.getName();
            if (TAG_FOLDER.equals(name)) {

                String value = parser.getAttributeValue(null, ATTR_NAME);
                if ("Video".equals(value)) {

                    generateVideoList(Configuration.STORAGE_PATH + Configuration.VIDEO_PATH, parser);

                } else {

                    skip(parser);
                }

            } else {

                skip(parser);
            }
        }

        for (Video video : mChildVideoList) {

            readVideoInfo(video);
        }
        logd("Child video information is read");

        for (Video video : mAdultVideoList) {

            readVideoInfo(video);
        }
        logd("Adult video information is read");

        for (Video video : mChargeVideoList) {

            readVideoInfo(video);
        }
        logd("Charge video information is read");

        for (Video video : mFreeVideoList) {

            readVideoInfo(video);
        }
        logd("Free video information is read");
    }

    /**
     * Walks the children of the Folder named "Video". Each child Folder is a category whose Name
     * is added to the path, for example "/mnt/sda/sda1/Video/" + "FreeVideo" + "/". Children that
     * are not Folder elements are skipped.
     */
    private void generateVideoList(String path, XmlPullParser parser) throws XmlPullParserException, IOException {

        logd("start read video list [" + parser.getName() + " (" + parser.getAttributeValue(null, ATTR_NAME) + ")]");
        parser.require(XmlPullParser.START_TAG, NAMESPACE, TAG_FOLDER);
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {

                continue;
            }

            String name = parser.getName();
            if (TAG_FOLDER.equals(name)) {

                String value = parser.getAttributeValue(null, ATTR_NAME);
                readVideoCategory(path + value + "/", parser);

            } else {

                skip(parser);
            }
        }
    }

    /**
     * Chooses the target list from the category name, then reads each child Folder as one video. A
     * video is added only if validateVideo finds both its image and its video file. The video path
     * is path + Name, and readVideo adds the trailing slash.
     */
    private void readVideoCategory(String path, XmlPullParser parser) throws XmlPullParserException, IOException {

        logd("start read video category [" + parser.getName() + " (" + parser.getAttributeValue(null, ATTR_NAME) + ")]");

        // a folder of an unknown category is read into a list that is then dropped
        ArrayList<Video> list = new ArrayList<Video>();
        int type = getVideoTypeFromFolderName(parser.getAttributeValue(null, ATTR_NAME));
        switch (type) {

            case VIDEO_TYPE_FREE:
                list = mFreeVideoList;
                break;

            case VIDEO_TYPE_CHARGE:
                list = mChargeVideoList;
                break;

            case VIDEO_TYPE_ADULT:
                list = mAdultVideoList;
                break;

            case VIDEO_TYPE_CHILD:
                list = mChildVideoList;
                break;

            default:
                break;
        }

        parser.require(XmlPullParser.START_TAG, NAMESPACE, TAG_FOLDER);
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {

                continue;
            }

            String name = parser.getName();
            if (TAG_FOLDER.equals(name)) {

                Video video = readVideo(path + parser.getAttributeValue(null, ATTR_NAME), parser);
                if (validateVideo(type, video)) {

                    list.add(video);

                } else {

                    loge("the video is not valid: " + video);
                }
                // readVideo reads only the start tag's attribute. This step takes the next event,
                // which for an empty element such as a self-closed Folder is its end tag, and the
                // loop condition then reads past it.
                parser.next();

            } else {

                skip(parser);
            }
        }

        logd("Total " + list.size() + " videos for current category");
    }

    /**
     * The id comes from the first five characters of the folder name, so "00012abc" gives 12. A
     * name that starts with "MOV", is shorter than five characters, or whose first five characters
     * are not a valid integer takes the next counter value instead.
     */
    private Video readVideo(String path, XmlPullParser parser) throws XmlPullParserException, IOException {

        logd("start read single video [" + parser.getName() + " (" + parser.getAttributeValue(null, ATTR_NAME) + ")]");

        Video video = new Video();

        String value = parser.getAttributeValue(null, ATTR_NAME);
        video.folder = value;

        try {

            if (value.startsWith("MOV")) {

                video.id = ++mIdCount;

            } else {

                video.id = Integer.parseInt(value.substring(0, 5));
            }

        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {

            e.printStackTrace();
            loge("Invalid video ID, use counter id");
            video.id = ++mIdCount;
        }

        // rootPath ends in "/", so file names can be appended directly, giving for example
        // "/mnt/sda/sda1/Video/FreeVideo/00012abc/".
        video.rootPath = path + "/";

        logd("read single video " + video);

        return video;
    }

    /**
     * Must be called on a start tag. It counts nesting until the matching end tag: for <a><b/></a>
     * the depth goes 1, 2, 1, 0 and the parser stops on </a>, leaving the caller's loop to advance
     * past it.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {

        if (parser.getEventType() != XmlPullParser.START_TAG) {

            throw new IllegalStateException();
        }

        logw("skip [" + parser.getName() + " (" + parser.getAttributeValue(null, ATTR_NAME) + ")]");

        int depth = 1;
        while (depth != 0) {

            switch (parser.next()) {

                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Uses an exact, case-sensitive match against the four folder constants; null or any other
     * name gives VIDEO_TYPE_NONE.
     */
    private int getVideoTypeFromFolderName(String name) {

        int result = VIDEO_TYPE_NONE;
        if (FOLDER_FREE_VIDEO.equals(name)) {

            result = VIDEO_TYPE_FREE;

        } else if (FOLDER_CHARGE_VIDEO.equals(name)) {

            result = VIDEO_TYPE_CHARGE;

        } else if (FOLDER_ADULT_VIDEO.equals(name)) {

            result = VIDEO_TYPE_ADULT;

        } else if (FOLDER_CHILD_VIDEO.equals(name)) {

            result = VIDEO_TYPE_CHILD;
        }
        return result;
    }

    /**
     * Opens rootPath + "info.xml". A missing file or a parse error is logged and leaves the
     * entry's names and introductions as they were, so the other entries still load.
     */
    private void readVideoInfo(Video video) {

        logd("readVideoInfo is started [path=" + video.rootPath + Configuration.FILE_NAME_INFO + "]");

        BufferedInputStream is = null;
        try {

            FileInputStream fis = new FileInputStream(video.rootPath + Configuration.FILE_NAME_INFO);
            is = new BufferedInputStream(fis);

        } catch (FileNotFoundException e) {

            loge("VideoContentManager cannot found content file");
            e.printStackTrace();
        }

        if (is != null) {

            try {

                parseVideoInformation(video, is);

            } catch (XmlPullParserException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            } finally {

                if (is != null) {

                    try {

                        is.close();

                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Expects an info root holding language elements, each with a value attribute and name and
     * introduce children. CHT, CHS and JP choose their slot, and any other or missing value writes
     * the English slot. A later block for the same language overwrites an earlier one, and a name
     * or introduce with no text leaves its slot unchanged.
     */
    private void parseVideoInformation(Video video, InputStream in) throws XmlPullParserException, IOException {

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();

        parser.require(XmlPullParser.START_TAG, NAMESPACE, "info");
        logd("start parse video information");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {

                continue;
            }

            String name = parser.getName();
            if ("language".equals(name)) {

                String language = parser.getAttributeValue(null, "value");
                int type = Video.LANGUAGE_ENG;
                if ("CHT".equals(language)) {

                    type = Video.LANGUAGE_CHT;

                } else if ("CHS".equals(language)) {

                    type = Video.LANGUAGE_CHS;

                } else if ("JP".equals(language)) {
                    type = Video.LANGUAGE_JP;
                }

                while (parser.next() != XmlPullParser.END_TAG) {

                    if (parser.getEventType() != XmlPullParser.START_TAG) {

                        continue;
                    }

                    name = parser.getName();
                    if ("name".equals(name)) {

                        if (parser.next() == XmlPullParser.TEXT) {

                            video.name[type] = parser.getText();
                            parser.nextTag();
                        }

                    } else if ("introduce".equals(name)) {
                        if (parser.next() == XmlPullParser.TEXT) {

                            video.intro[type] = parser.getText();
                            parser.nextTag();
                        }
                    }
                    parser.next();
                }

            } else {

                skip(parser);
            }
            parser.next();
        }

        logd("video information parse done " + video);
    }

    /**
     * True only when both the image path and the video path chosen for the type exist on disk. For
     * an unknown category type, the non-adult paths are the ones checked.
     */
    private boolean validateVideo(int type, Video video) {

        String imagePath = getVideoImagePath(type, video);
        String videoPath = getVideoFilePath(type, video);
        return new File(imagePath).exists() && new File(videoPath).exists();
    }

    private void logd(String msg) {

        Log.d(TAG, msg);
    }

    private void logw(String msg) {

        Log.d(TAG, msg);
    }

    private void loge(String msg) {

        Log.e(TAG, msg);
    }

    /**
     * Watches the list file itself. A change event clears mInitialized and notifies the listener,
     * and any other event is only logged. It does not reload anything by itself.
     */
    private class VideoListObserver extends FileObserver {

        public VideoListObserver(String path) {

            super(path);
        }

        @Override
        public void onEvent(int event, String path) {

            // 32768 is inotify's IN_IGNORED: the watch on the file was removed
            if ((event & FileObserver.MODIFY) > 0 || event == 32768) {

                logd("video list is updated, event=" + event);
                // Cleared so that the next initial call reloads instead of returning early; this
                // write happens on the watcher's thread.
                mInitialized = false;

                if (mVideoListChangedListener != null) {

                    mVideoListChangedListener.onVideoListChanged();
                }

            } else {

                logd("video list event: " + event);
            }
        }
    }

    /**
     * Registered through initial and called on FileObserver's thread, not on the thread that
     * called initial.
     */
    public interface VideoListChangedListener {

        public void onVideoListChanged();
    }
}
