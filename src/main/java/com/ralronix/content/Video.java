/*
 * Holds one catalogue entry: a numeric id, localized names and introductions, the entry's folder
 * name and its root path. The name and intro arrays have four slots indexed by the LANGUAGE_
 * constants, and the getters choose a slot from the default locale.
 */
package com.ralronix.content;

import java.util.Locale;

public class Video {

    public static final int LANGUAGE_ENG = 0;
    public static final int LANGUAGE_CHT = 1;
    public static final int LANGUAGE_CHS = 2;
    public static final int LANGUAGE_JP = 3;

    public int id;
    /**
     * Slots stay null until VideoContentManager fills them from info.xml, so a language that file
     * lacks gives null from the getters.
     */
    public String name[] = new String[4];
    public String intro[] = new String[4];
    public String folder;
    public String rootPath;

    /**
     * Chooses the slot by exact equality with the default locale. Only zh_TW, zh_CN and ja_JP
     * select a non-English slot, so "zh" or "ja" without a country falls back to English.
     */
    public String getNameByLocale() {

        String result = name[LANGUAGE_ENG];
        Locale locale = Locale.getDefault();

        if (Locale.TAIWAN.equals(locale)) {

            result = name[LANGUAGE_CHT];

        } else if (Locale.CHINA.equals(locale)) {

            result = name[LANGUAGE_CHS];

        } else if (Locale.JAPAN.equals(locale)) {

            result = name[LANGUAGE_JP];
        }
        return result;
    }

    /**
     * Applies the same locale rule as getNameByLocale to the introductions.
     */
    public String getIntroByLocale() {

        String result = intro[LANGUAGE_ENG];
        Locale locale = Locale.getDefault();

        if (Locale.TAIWAN.equals(locale)) {

            result = intro[LANGUAGE_CHT];

        } else if (Locale.CHINA.equals(locale)) {

            result = intro[LANGUAGE_CHS];

        } else if (Locale.JAPAN.equals(locale)) {

            result = intro[LANGUAGE_JP];
        }
        return result;
    }

    public String toString() {

        return "[id=" + id + ", name=" + getNameByLocale() + ", folder=" + folder + ", rootPath=" + rootPath + "]";
    }
}
