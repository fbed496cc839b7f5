/*
 * Shared constants: the file names expected in each video folder, subtitle names, preview timings
 * in milliseconds, storage paths and other fixed settings read by the other classes.
 */
package com.ralronix.content;

public class Configuration {

    public static final String UPDATE_LIST_FILE = "update_list.xml";
    public static final String FILE_NAME_INFO = "info.xml";
    public static final String FILE_NAME_PIC = "pic.jpg";
    public static final String FILE_NAME_VIDEO = "video.mp4";
    public static final String FILE_NAME_VIDEO2 = "video.mpg";
    public static final String FILE_NAME_SRT = "video.srt";

    /**
     * Subtitle names add a language suffix to the base name, for example "video.srt.en" and
     * "video.srt.cht".
     */
    public static final String FILE_NAME_SRT_ENG = FILE_NAME_SRT + ".en";
    public static final String FILE_NAME_SRT_CHT = FILE_NAME_SRT + ".cht";
    public static final String FILE_NAME_SRT_CHS = FILE_NAME_SRT + ".chs";
    public static final String FILE_NAME_SRT_JP = FILE_NAME_SRT + ".jp";

    /**
     * This one is an int, unlike the long timings below; 60 * 1000 is 60000 ms, which is one
     * minute.
     */
    public static final int VIDEO_PREVIEW_START_TIME = 60 * 1000; // millisecond
    public static final long VIDEO_PREVIEW_DURATION = 60 * 1000; // millisecond
    public static final long VIDEO_PREVIEW_SWITCH_DELAY = 3 * 1000; // millisecond

    public static final long WEB_PAGE_LOADED_DELAY = 1 * 1000; // millisecond
    public static final String DB_SERVER_ADDRESS = "127.0.0.1";
    public static final String DB_USERNAME = "test";
    public static final String DB_PASSWORD = "test";
    public static final String DB_NAME = "RalronixDb";

    public static final String ENTER_SYSTEM_UI_CODE = "159357";

    public static final String VIDEO_PATH = "Video/";
    /**
     * VideoContentManager joins STORAGE_PATH, VIDEO_PATH and UPDATE_LIST_FILE into
     * "/mnt/sda/sda1/Video/update_list.xml".
     */
    public static final String STORAGE_PATH = "/mnt/sda/sda1/";

    /**
     * Not final, so code can change it at run time.
     */
    public static boolean LOCAL_VERSION = false;
}
