/*
 * Shows a grid of videos of one type, taken from the launching intent, once the inherited web page
 * has loaded, and opens a chosen video in an external player. onCreate binds the views and calls
 * loadWebPage. onWebLoaded then starts a worker thread that fetches the video array, posts the
 * grid setup to the main-thread handler, and runs its own looper for a second handler that drives
 * the preview VideoView. Selecting an item loads its image on a pool thread and schedules a
 * preview. Clicking shows an information dialog, or goes straight to the authentication check;
 * once authentication passes, subtitles are copied by locale and a view intent is started. The
 * selected video, the video array and the bitmaps are shared between the main thread and worker
 * threads, and replaced or discarded bitmaps are recycled.
 */
package com.ralronix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralronix.content.AuthenticationManager;
import com.ralronix.content.Configuration;
import com.ralronix.content.Video;
import com.ralronix.content.VideoContentManager;
import com.ralronix.db.DbManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class VideoListActivity extends WebPageActivity {
    public static final String EXTRA_VIDEO_TYPE = "video_type";

    private static final boolean VIDEO_PREVIEW_ENABLED = false;
    /**
     * Applied to the grid in mCreateVideoListRunnable, so the list always shows four columns
     * whatever its length.
     */
    private static final int MAX_COLUMN_NUMBER = 4;

    static {
        // Assigns the log tag once, when the class loads.
        TAG = "VideoListActivity";
    }

    /**
     * Built during field initialisation, so it is bound to the thread that creates the activity;
     * worker threads post all UI work through it.
     */
    private Handler mHandler = new Handler();

    private GridView mContentWrapper;
    private TextView mTitle;
    private TextView mSubTitle;
    private ViewGroup mViewPreviewWrapper;
    private TextView mVideoTitle;
    private Dialog mConfirmDialog;

    private ImageView mPreviewVideoPlayerImage;
    private VideoView mPreviewVideoPlayer;

    private DbManager mDbManager;
    private VideoContentManager mVideoContentManager;
    /**
     * Filled by InitialThread and read by the adapter on the main thread. It holds Video objects,
     * cast at each use, and stays null until the worker has run, which getCount turns into an
     * empty grid.
     */
    private Object[] mVideoArray;

    /**
     * Each grid cell is a single image decoded from the video's image path; position maps directly
     * to the index in mVideoArray.
     */
    private BaseAdapter mContentAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mVideoArray == null ? 0 : mVideoArray.length;
        }

        @Override
        public Object getItem(int position) {
            return mVideoArray == null ? null : mVideoArray[position];
        }

        @Override
        public long getItemId(int position) {
            return mVideoArray == null ? 0 : ((Video) mVideoArray[position]).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoIconHolder holder = null;

            if (convertView == null) {
                logd("create new convert view");
                convertView = getLayoutInflater().inflate(R.layout.video_list_item, null);
                holder = new VideoIconHolder();
                holder.videoImages = (ImageView) ((ViewGroup) convertView).getChildAt(0);
                convertView.setTag(holder);
            } else {
                holder = (VideoIconHolder) convertView.getTag();
            }

            // A reused cell still owns the bitmap of the video it showed before, so that bitmap is
            // freed before the new one is decoded; each cell holds at most one decoded bitmap.
            if (holder.bitmaps != null) {
                holder.bitmaps.recycle();
                holder.bitmaps = null;
            }
            // Decoding runs synchronously here on the main thread, once for every getView call.
            holder.bitmaps = getBitmap(mVideoContentManager.getVideoImagePath(mVideoType, (Video) mVideoArray[position]));
            holder.videoImages.setImageBitmap(holder.bitmaps);

            return convertView;
        }
    };

    /**
     * Runs on the main thread. InitialThread posts it only when the array is non-empty, so the
     * title, grid and preview area are made visible only when there is something to show.
     */
    private Runnable mCreateVideoListRunnable = new Runnable() {

        @Override
        public void run() {
            logd("Total " + mVideoArray.length + " video icons");

            mContentWrapper.setNumColumns(MAX_COLUMN_NUMBER);
            mContentWrapper.setAdapter(mContentAdapter);
            mContentWrapper.setOnItemClickListener(mOnVideoClickedListener);
            mContentWrapper.setOnItemSelectedListener(mOnVideoSelectedListener);

            mTitle.setVisibility(View.VISIBLE);
            mSubTitle.setVisibility(View.VISIBLE);
            mContentWrapper.setVisibility(View.VISIBLE);
            mViewPreviewWrapper.setVisibility(View.VISIBLE);
            mVideoTitle.setVisibility(View.VISIBLE);

            // Posted rather than run inline, so it runs after the current message, once the
            // adapter and visibility changes above have been handled.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Skips the default when a video is already selected, e.g. after a resume, so
                    // the user's choice is not overwritten with item 0.
                    if (mSelectedVideo == null && mContentAdapter.getCount() > 0) {
                        logd("try to set default selection");
                        mContentWrapper.requestFocusFromTouch();
                        mContentWrapper.setSelection(0);
                        // Calls the listener directly, so the preview image and title for item 0
                        // are filled without waiting for the grid's own selection callback.
                        mOnVideoSelectedListener.onItemSelected(mContentWrapper, null, 0, mContentAdapter.getItemId(0));
                    }
                }
            });
        }
    };

    /**
     * Written by the select and click listeners on the main thread. The image tasks compare
     * against it to drop stale results, and onResume and the dismiss listener use it to put the
     * grid back on the same item.
     */
    private Video mSelectedVideo;

    /**
     * Each move clears the preview, starts a fresh image load and reschedules the preview; a quick
     * run of moves therefore leaves only the last delayed preview runnable pending.
     */
    AdapterView.OnItemSelectedListener mOnVideoSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mSelectedVideo = (Video) mContentAdapter.getItem(position);
            logd("Preview item changed " + mSelectedVideo.getNameByLocale());

            mPreviewVideoPlayerImage.setImageDrawable(null);
            // The pool executor lets several loads run side by side instead of queuing one after
            // another; the 0 argument is never read.
            new LoadVideoImageTask(mSelectedVideo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            mVideoTitle.setText(mSelectedVideo.getNameByLocale());
            // Marks the title view as selected, which a marquee-ellipsized TextView needs before
            // it will scroll.
            mVideoTitle.setSelected(true);

            stopPreviewVideo();
            mHandler.postDelayed(mPrepareVideoRunnable, Configuration.VIDEO_PREVIEW_SWITCH_DELAY);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            logd("Video content nothing selected, set to select the first video");
            // Falls back to the first item, so the grid is not left without a selection while
            // items exist.
            parent.setSelection(0);
        }

    };

    /**
     * Clicking stops any preview and, unless the adapter's type goes straight to authentication,
     * builds an information dialog whose OK button leads to the same authentication check.
     */
    AdapterView.OnItemClickListener mOnVideoClickedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mSelectedVideo = (Video) mContentAdapter.getItem(position);
            logd("The video is clicked " + mSelectedVideo);

            stopPreviewVideo();
            // Adult videos skip the information dialog and go straight to the authentication check.
            if (mVideoType == VideoContentManager.VIDEO_TYPE_ADULT) {
                showChargeConfirmDialogIfNecessary();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoListActivity.this);
                builder.setTitle(R.string.video_information);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, mOnConfirmPlayClickListener);

                View infoWrapper = getLayoutInflater().inflate(R.layout.dialog_video_information, null);

                ImageView videoImage = (ImageView) infoWrapper.findViewById(R.id.dialog_video_image);
                TextView videoName = (TextView) infoWrapper.findViewById(R.id.dialog_video_name);
                TextView videoIntro = (TextView) infoWrapper.findViewById(R.id.dialog_video_intro);
                videoName.setText(mSelectedVideo.getNameByLocale());
                videoIntro.setText(mSelectedVideo.getIntroByLocale());

                builder.setView(infoWrapper);
                // A new holder is built for each dialog; the dismiss listener frees its bitmap and
                // clears the field, and LoadDialogImageTask keeps its own reference to the holder.
                mVideoDialogHolder = new VideoDialogHolder();
                mVideoDialogHolder.videoImages = videoImage;
                mVideoDialogHolder.dialog = builder.create();
                mVideoDialogHolder.dialog.setOnKeyListener(mDialogOnKeyDownListener);
                mVideoDialogHolder.dialog.setOnDismissListener(mOnComfirmDialogDismissListener);
                new LoadDialogImageTask(mSelectedVideo, mVideoDialogHolder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                mVideoDialogHolder.dialog.show();
                // button1 is the framework id of the positive button, and it can be found only
                // after show() has built the dialog; focusing it puts the D-pad on OK.
                View confirmButton = mVideoDialogHolder.dialog.findViewById(android.R.id.button1);
                if (confirmButton != null) {
                    confirmButton.requestFocus();
                }
            }
        }
    };

    /**
     * Scheduled after a selection or a dismiss and cancelled by stopPreviewVideo; here it only
     * logs, so no preview is started from it.
     */
    private Runnable mPrepareVideoRunnable = new Runnable() {

        @Override
        public void run() {
            logd("not to play preview video due to preview is disabled");
        }
    };

    /**
     * Registered on the VideoView in onCreate. Once prepared, the player loops, and the timeout
     * runnable is run at once to start the first preview cycle.
     */
    private MediaPlayer.OnPreparedListener mPreviewVideoOnPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            logd("preview video is prepared and start to play, start time [" + Configuration.VIDEO_PREVIEW_START_TIME + "]");

            mp.setLooping(true);

            mPreviewTimeoutRunnable.run();
        }
    };

    /**
     * Starts the preview and then reposts itself every VIDEO_PREVIEW_DURATION, so each period
     * rewinds to the preview start point; only stopPreviewVideo removing the callback ends the
     * cycle.
     */
    private Runnable mPreviewTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            startPreviewVideo();
            mHandler.postDelayed(mPreviewTimeoutRunnable, Configuration.VIDEO_PREVIEW_DURATION);
        }
    };

    private VideoHandler mVideoHandler;
    /**
     * Created in InitialThread after Looper.prepare, so every message here is handled on that
     * worker thread and not the main thread. The message codes are only compared with each other.
     */
    private class VideoHandler extends Handler {

        static final int MSG_STOP_VIDEO_HANDLER = 500520;
        static final int MSG_PREPARE_PREVIEW_VIDEO = 500521;
        static final int MSG_START_PREVIEW_VIDEO = 500522;
        static final int MSG_STOP_PREVIEW_VIDEO = 500523;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PREPARE_PREVIEW_VIDEO:
                logd("VideoHandler receive MSG_PREPARE_PREVIEW_VIDEO");

                // The prepare message is only logged.
                break;

            case MSG_START_PREVIEW_VIDEO:
                logd("VideoHandler receive MSG_START_PREVIEW_VIDEO");

                // Always seeks first and starts only when idle, so a repeated start message just
                // rewinds a preview that is already playing.
                mPreviewVideoPlayer.seekTo(Configuration.VIDEO_PREVIEW_START_TIME);
                if (!mPreviewVideoPlayer.isPlaying()) {
                    logd("set to preview start point [" + Configuration.VIDEO_PREVIEW_START_TIME + "]");
                    mPreviewVideoPlayer.start();
                }

                break;

            case MSG_STOP_PREVIEW_VIDEO:
                logd("VideoHandler receive MSG_STOP_PREVIEW_VIDEO");

                // Stops playback only while the player reports that it is playing; otherwise the
                // message has no effect.
                if (mPreviewVideoPlayer.isPlaying()) {
                    logd("stop playback preview video");
                    mPreviewVideoPlayer.stopPlayback();
                }
                break;

            case MSG_STOP_VIDEO_HANDLER:
                logd("VideoHandler receive MSG_STOP_VIDEO_HANDLER");

                // Ends Looper.loop() in InitialThread.run, which lets that thread log and finish.
                Looper.myLooper().quit();
                break;
            }
        }
    }
    /**
     * Loads the list for mVideoType, hands the grid setup to the main thread, then keeps running
     * as the looper thread for VideoHandler until it is told to quit.
     */
    private class InitialThread extends Thread {

        @Override
        public void run() {
            logd("Working thread is started");

            mVideoContentManager = VideoContentManager.getInstance();
            // The listener finishes the activity whenever the content manager reports that the
            // list has changed.
            mVideoContentManager.initial(mVideoListChangedListener);

            mDbManager = DbManager.getInstance();
            mDbManager.connect();

            // Any type not listed, including the VIDEO_TYPE_NONE default from onCreate, gets the
            // free list.
            switch (mVideoType) {
            case VideoContentManager.VIDEO_TYPE_CHARGE:
                mVideoArray = mVideoContentManager.getChargeVideo();
                break;

            case VideoContentManager.VIDEO_TYPE_FREE:
                mVideoArray = mVideoContentManager.getFreeVideo();
                break;

            case VideoContentManager.VIDEO_TYPE_ADULT:
                mVideoArray = mVideoContentManager.getAdultVideo();
                break;

            case VideoContentManager.VIDEO_TYPE_CHILD:
                mVideoArray = mVideoContentManager.getChildVideo();
                break;

            default:
                mVideoArray = mVideoContentManager.getFreeVideo();
            }

            // A null or empty array posts nothing, so the views that mCreateVideoListRunnable
            // would make visible stay as the layout sets them.
            if (mVideoArray != null && mVideoArray.length > 0) {
                logd("Total " + mVideoArray.length + " videos");
                mHandler.postDelayed(mCreateVideoListRunnable, Configuration.WEB_PAGE_LOADED_DELAY);
            } else {
                loge("No video available");
            }

            // Must run before the handler is built: a Handler made without an explicit looper
            // binds to the current thread's looper.
            Looper.prepare();

            mVideoHandler = new VideoHandler();
            // the screen may have been destroyed before the handler was there to be told
            if (mDestroyed) {
                mVideoHandler.sendEmptyMessage(VideoHandler.MSG_STOP_VIDEO_HANDLER);
            }

            // Blocks here, handling VideoHandler messages, until MSG_STOP_VIDEO_HANDLER quits the
            // looper.
            Looper.loop();

            logd("Working thread is stopped");
        }
    }

    /**
     * The bitmap currently shown in the preview image. The next LoadVideoImageTask or onDestroy
     * recycles it.
     */
    private Bitmap mPreviewImage;
    private class LoadVideoImageTask extends AsyncTask<Integer, Void, Bitmap> {
        private Video mVideo;
        private Bitmap mBitmap;

        public LoadVideoImageTask(Video video) {
            mVideo = video;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The result is kept only if this task's video is still the selected one. Otherwise
            // mBitmap, which is the same object as result, is freed, so a fast scroll does not
            // leave stale images in memory.
            if (result != null && mVideo == mSelectedVideo) {
                mPreviewImage = result;
                mPreviewVideoPlayerImage.setImageBitmap(mPreviewImage);
            } else if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // onItemSelected has already cleared the preview image view before starting this task,
            // so the old preview bitmap is no longer displayed when it is recycled here.
            if (mPreviewImage != null) {
                mPreviewImage.recycle();
                mPreviewImage = null;
            }
            mBitmap = getBitmap(mVideoContentManager.getVideoImagePath(mVideoType, mVideo));
            return mBitmap;
        }
    }

    private VideoDialogHolder mVideoDialogHolder;
    /**
     * Cached in each grid cell's tag, so a reused cell can find its image view and the bitmap it
     * owns.
     */
    private class VideoIconHolder {
        ImageView videoImages;
        Bitmap bitmaps;
    }

    /**
     * Links one information dialog with its image view and the bitmap loaded into it, so the
     * dismiss listener and the image task can share them.
     */
    private class VideoDialogHolder {
        ImageView videoImages;
        Bitmap bitmaps;
        AlertDialog dialog;
    }

    private class LoadDialogImageTask extends AsyncTask<Integer, Void, Bitmap> {
        private Video mVideo;
        private VideoDialogHolder mHolder;

        public LoadDialogImageTask(Video video, VideoDialogHolder holder) {
            mVideo = video;
            mHolder = holder;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The image is applied only if the same video is still selected and its dialog is
            // still showing (onPause drops the holder's dialog). Otherwise any bitmap the holder
            // already owns is freed.
            if (result != null && mVideo == mSelectedVideo && mHolder.dialog != null && mHolder.dialog.isShowing()) {
                mHolder.bitmaps = result;
                mHolder.videoImages.setImageBitmap(mHolder.bitmaps);
            } else if (mHolder.bitmaps != null) {
                mHolder.bitmaps.recycle();
                mHolder.bitmaps = null;
            }
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            return getBitmap(mVideoContentManager.getVideoImagePath(mVideoType, mVideo));
        }
    }

    /**
     * Set once in onCreate from the intent extra and read by the worker threads and the image
     * tasks to build file paths.
     */
    private int mVideoType;
    /**
     * Volatile because onDestroy writes it on the main thread while InitialThread and the playback
     * threads read it.
     */
    private volatile boolean mDestroyed;
    /**
     * OK on the authentication notice: it marks the device as authenticated and then plays.
     */
    private DialogInterface.OnClickListener mOnChargeConfirmPlayClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final Video video = mSelectedVideo;
            new Thread() {
                @Override
                public void run() {
                    // Runs off the main thread. On success it plays the video that was selected
                    // when OK was pressed.
                    if (AuthenticationManager.getInstance(VideoListActivity.this).setAuthenticated()) {
                        startPlayVideo(video);
                    } else {
                        loge("fail to set authenticated");
                    }
                };
            }.start();
        }
    };
    /**
     * OK on the information dialog: it runs the same authentication check that adult videos reach
     * directly on click.
     */
    private DialogInterface.OnClickListener mOnConfirmPlayClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            showChargeConfirmDialogIfNecessary();
        }
    };
    /**
     * Frees the dialog bitmap and clears the holder, then puts the grid back on the selected
     * video. If the grid is already on it, the preview image is redrawn and the preview timer
     * restarted; otherwise setSelection is left to fire the selection listener, which reloads the
     * preview.
     */
    private DialogInterface.OnDismissListener mOnComfirmDialogDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            logd("confirm dialog is dismissed");

            if (mVideoDialogHolder != null && mVideoDialogHolder.bitmaps != null) {
                mVideoDialogHolder.bitmaps.recycle();
                mVideoDialogHolder.bitmaps = null;
            }
            mVideoDialogHolder = null;

            if (mSelectedVideo != null) {
                int length = mContentAdapter.getCount();
                for (int position = 0; position < length; position++) {
                    if (mContentAdapter.getItem(position) == mSelectedVideo) {
                        if (mContentWrapper.getSelectedItemPosition() == position) {
                            mPreviewVideoPlayerImage.requestLayout();
                            mPreviewVideoPlayerImage.invalidate();

                            mHandler.postDelayed(mPrepareVideoRunnable, Configuration.VIDEO_PREVIEW_SWITCH_DELAY);
                        } else {
                            mContentWrapper.setSelection(position);
                        }
                        break;
                    }
                }
            }
        }
    };
    /**
     * Shared by the information dialog and the authentication notice. It consumes both press and
     * release of D-pad up and down but scrolls only on the press; any other key returns false and
     * gets normal dialog handling.
     */
    private DialogInterface.OnKeyListener mDialogOnKeyDownListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean ret = true;

            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // The video information dialog may already be gone, e.g. while the charge dialog is shown
                if (event.getAction() == KeyEvent.ACTION_DOWN && mVideoDialogHolder != null
                        && mVideoDialogHolder.dialog != null) {
                    View focusedView = mVideoDialogHolder.dialog.getCurrentFocus();
                    // The scroll view belongs to the information dialog layout. Each press scrolls
                    // its measured height less 100 px, e.g. a 400 px tall view moves 300 px, so
                    // part of the previous page stays in sight.
                    ScrollView scrollWrapper = (ScrollView) mVideoDialogHolder.dialog.findViewById(R.id.dialog_video_infro_scroll_wrapper);

                    if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                        scrollWrapper.smoothScrollBy(0, (scrollWrapper.getMeasuredHeight() - 100) * -1);
                    } else {
                        scrollWrapper.smoothScrollBy(0, scrollWrapper.getMeasuredHeight() - 100);
                    }

                    if (focusedView != null) {
                        // Gives focus back to the view that held it before the scroll, so the
                        // buttons keep D-pad focus.
                        focusedView.requestFocus();
                    }
                }
                break;

            default:
                ret = false;
            }

            return ret;
        }
    };

    /**
     * Runs on the main thread and builds the notice only when none is showing, so repeated
     * requests do not stack dialogs.
     */
    private Runnable mShowChargeConfirmDialogRunnable = new Runnable() {

        @Override
        public void run() {
            if (mConfirmDialog == null || !mConfirmDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoListActivity.this);
                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.request_authentication);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, mOnChargeConfirmPlayClickListener);

                View chargeInfoWrapper = getLayoutInflater().inflate(R.layout.dialog_confirm_play_video, null);
                EditText passwardView = (EditText) chargeInfoWrapper.findViewById(R.id.dialog_confirm_play_video_passward);
                // Reuses the confirm-play layout with its password field hidden, so the notice
                // shows only the message and the two buttons.
                passwardView.setVisibility(View.GONE);

                builder.setView(chargeInfoWrapper);

                mConfirmDialog = builder.create();
                mConfirmDialog.setOnKeyListener(mDialogOnKeyDownListener);
                mConfirmDialog.show();
            }
        }
    };

    /**
     * The authentication query runs on a new thread and captures the video selected when it is
     * called. An authenticated device plays at once; otherwise the notice is posted to the main
     * thread.
     */
    private void showChargeConfirmDialogIfNecessary() {
        final Video video = mSelectedVideo;
        new Thread() {
            @Override
            public void run() {
                if (AuthenticationManager.getInstance(VideoListActivity.this).isDeviceAuthenticated()) {
                    startPlayVideo(video);
                } else {
                    mHandler.post(mShowChargeConfirmDialogRunnable);
                }
            };
        }.start();
    }

    /**
     * Swaps the still image for the VideoView. Until InitialThread has created VideoHandler, only
     * the visibility changes.
     */
    private void startPreviewVideo() {
        if (mPreviewVideoPlayerImage.getVisibility() != View.INVISIBLE) {
            mPreviewVideoPlayerImage.setVisibility(View.INVISIBLE);
        }

        if (mPreviewVideoPlayer.getVisibility() != View.VISIBLE) {
            mPreviewVideoPlayer.setVisibility(View.VISIBLE);
        }

        if (mVideoHandler != null) {
            mVideoHandler.sendEmptyMessage(VideoHandler.MSG_START_PREVIEW_VIDEO);
        }
    }

    /**
     * Both pending runnables are removed first, so a queued timeout cannot restart the preview
     * after the stop message has been sent.
     */
    private void stopPreviewVideo() {
        mHandler.removeCallbacks(mPrepareVideoRunnable);
        mHandler.removeCallbacks(mPreviewTimeoutRunnable);

        if (mVideoHandler != null) {
            mVideoHandler.sendEmptyMessage(VideoHandler.MSG_STOP_PREVIEW_VIDEO);
        }

        if (mPreviewVideoPlayer.getVisibility() != View.INVISIBLE) {
            mPreviewVideoPlayer.setVisibility(View.INVISIBLE);
        }

        if (mPreviewVideoPlayerImage.getVisibility() != View.VISIBLE) {
            mPreviewVideoPlayerImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the two authentication threads. It checks authentication again on a new thread:
     * on success it copies subtitles and opens the video file with a video/mp4 view intent, and on
     * failure it finishes the activity. A missing video file starts nothing.
     */
    private void startPlayVideo(final Video video) {
        stopPreviewVideo();

        new Thread(){
            public void run() {
                boolean authenticated = AuthenticationManager.getInstance(VideoListActivity.this).isDeviceAuthenticated();
                if (!mDestroyed) {
                    logd("authenticated result: " + authenticated);
                } else {
                    logd("authenticated done but activity is destroyed");
                }

                if (authenticated) {
                    setupSubtitles(video);

                    logd("startPlayVideo [" + video.rootPath + "video.mp4]");
                    File file = new File(mVideoContentManager.getVideoFilePath(mVideoType, video));
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "video/mp4");
                        startActivity(intent);
                    }
                } else {
                    finish();
                }
            }
        }.start();
    }

    /**
     * Picks a subtitle source by the default locale and copies it over video.srt. Locale.equals
     * compares both language and country, so zh_TW takes the Traditional-first chain while zh_HK
     * takes the English-first one. In each chain the last choice is taken without an existence
     * check; e.g. ja_JP with only the English file present selects English.
     */
    private void setupSubtitles(Video video) {
        Locale locale = Locale.getDefault();
        File subtitles = new File(video.rootPath + Configuration.FILE_NAME_SRT);
        File subtitlesSourceCht = new File(video.rootPath + Configuration.FILE_NAME_SRT_CHT);
        File subtitlesSourceChs = new File(video.rootPath + Configuration.FILE_NAME_SRT_CHS);
        File subtitlesSourceJp = new File(video.rootPath + Configuration.FILE_NAME_SRT_JP);
        File subtitlesSourceEng = new File(video.rootPath + Configuration.FILE_NAME_SRT_ENG);
        File subtitlesSource = null;

        if (Locale.TAIWAN.equals(locale)) {
            if (subtitlesSourceCht.exists()) {
                subtitlesSource = subtitlesSourceCht;
            } else if (subtitlesSourceChs.exists()) {
                subtitlesSource = subtitlesSourceChs;
            } else if (subtitlesSourceEng.exists()) {
                subtitlesSource = subtitlesSourceEng;
            } else {
                subtitlesSource = subtitlesSourceJp;
            }
        } else if (Locale.CHINA.equals(locale)) {
            if (subtitlesSourceChs.exists()) {
                subtitlesSource = subtitlesSourceChs;
            } else if (subtitlesSourceCht.exists()) {
                subtitlesSource = subtitlesSourceCht;
            } else if (subtitlesSourceEng.exists()) {
                subtitlesSource = subtitlesSourceEng;
            } else {
                subtitlesSource = subtitlesSourceJp;
            }
        } else if (Locale.JAPAN.equals(locale)) {
            if (subtitlesSourceJp.exists()) {
                subtitlesSource = subtitlesSourceJp;
            } else if (subtitlesSourceEng.exists()) {
                subtitlesSource = subtitlesSourceEng;
            } else if (subtitlesSourceCht.exists()) {
                subtitlesSource = subtitlesSourceCht;
            } else {
                subtitlesSource = subtitlesSourceChs;
            }
        } else {
            if (subtitlesSourceEng.exists()) {
                subtitlesSource = subtitlesSourceEng;
            } else if (subtitlesSourceCht.exists()) {
                subtitlesSource = subtitlesSourceCht;
            } else if (subtitlesSourceChs.exists()) {
                subtitlesSource = subtitlesSourceChs;
            } else {
                subtitlesSource = subtitlesSourceJp;
            }
        }

        logd("Setup subtitles [" + subtitlesSource.getPath() + "]");
        try {
            // The source is opened before the destination. A missing source therefore leaves
            // video.srt as it was, and the failure is only printed.
            copyFile(subtitlesSource, subtitles);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1 KB chunks. FileOutputStream replaces any existing destination content, and the
     * finally block closes the output before the input.
     */
    private void copyFile(File srcFile, File destFile) throws IOException {
        InputStream fis = null;
        OutputStream fos = null;

        try {
            fis = new FileInputStream(srcFile);
            fos = new FileOutputStream(destFile);

            byte b[] = new byte[1024];
            int len = 0;

            while ((len = fis.read(b)) != -1) {
                fos.write(b, 0, len);
            }
            fos.flush();
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Finishes the activity when the content manager reports a changed list, so the grid never
     * shows a stale array.
     */
    private VideoContentManager.VideoListChangedListener mVideoListChangedListener = new VideoContentManager.VideoListChangedListener() {

        @Override
        public void onVideoListChanged() {
            logd("onVideoListChanged");
            finish();
        }
    };

    /**
     * Decodes in two passes. A bounds-only decode reads the width, and a sample size is chosen
     * from it: over 2000 px gives 4, over 1500 gives 3, over 1000 gives 2, and anything else keeps
     * the default. For example, a 2400 px wide image is decoded at about 600 px.
     */
    private Bitmap getBitmap(String imageFile) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inPurgeable = true;
        option.inJustDecodeBounds = true;

        Bitmap bitmapFinal = null;
        BitmapFactory.decodeFile(imageFile, option);

        if (option.outWidth > 2000) {
            option.inSampleSize = 4;
        } else if (option.outWidth > 1500) {
            option.inSampleSize = 3;
        } else if (option.outWidth > 1000) {
            option.inSampleSize = 2;
        }

        option.inJustDecodeBounds = false;

        FileInputStream inputFileStream = null;
        BufferedInputStream bufferedStream = null;

        try {
            // If the file cannot be opened, the error is logged and decoding goes ahead with a
            // null stream.
            inputFileStream = new FileInputStream(imageFile);
            bufferedStream = new BufferedInputStream(inputFileStream);
        } catch (FileNotFoundException e) {
            loge("Cannot found video image file");
            e.printStackTrace();
        }

        try {
            bitmapFinal = BitmapFactory.decodeStream(bufferedStream, null, option);
        } catch (OutOfMemoryError e) {
            loge("OutOfMemoryError Orz");
            e.printStackTrace();
        }

        if (bufferedStream != null) {
            try {
                // Closing the buffered wrapper also closes the FileInputStream under it.
                bufferedStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmapFinal;
    }

    /**
     * Binds the views, reads the video type and its subtitle, and registers the preview listener.
     * The list itself is loaded only after loadWebPage leads to onWebLoaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logd("VideoListActivity onCreate");

        setContentView(R.layout.activity_video_list);

        mContentWrapper = (GridView) findViewById(R.id.content_wrapper);
        mTitle = (TextView) findViewById(R.id.video_list_title);
        mSubTitle = (TextView) findViewById(R.id.video_list_subtitle);
        mViewPreviewWrapper = (ViewGroup) findViewById(R.id.video_preview_wrapper);
        mVideoTitle = (TextView) findViewById(R.id.video_list_video_title);
        mPreviewVideoPlayerImage = (ImageView) findViewById(R.id.preview_video_player_image);
        mPreviewVideoPlayer = (VideoView) findViewById(R.id.preview_video_player);

        // Defaults to VIDEO_TYPE_NONE. Like any other unlisted type, it loads the free list and
        // leaves the subtitle as the layout sets it.
        mVideoType = getIntent().getIntExtra(EXTRA_VIDEO_TYPE, VideoContentManager.VIDEO_TYPE_NONE);

        switch (mVideoType) {
        case VideoContentManager.VIDEO_TYPE_CHARGE:
            mSubTitle.setText(R.string.charged_video);
            break;

        case VideoContentManager.VIDEO_TYPE_FREE:
            mSubTitle.setText(R.string.free_video);
            break;

        case VideoContentManager.VIDEO_TYPE_ADULT:
            mSubTitle.setText(R.string.adult_video);
            break;

        case VideoContentManager.VIDEO_TYPE_CHILD:
            mSubTitle.setText(R.string.child_video);
            break;
        }

        // Must be registered before any preview is prepared, since this listener starts the
        // repeating preview cycle.
        mPreviewVideoPlayer.setOnPreparedListener(mPreviewVideoOnPreparedListener);

        loadWebPage();
    }

    /**
     * Puts the grid back on the last selected video. On the first resume the adapter is still
     * empty, so the loop does nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        logd("VideoListActivity onResume");

        int length = mContentAdapter.getCount();
        for (int position = 0; position < length; position++) {
            if (mContentAdapter.getItem(position) == mSelectedVideo) {
                mContentWrapper.setSelection(position);
                break;
            }
        }
    }

    /**
     * Stops the preview and dismisses an open information dialog. Nulling the holder's dialog
     * makes a pending LoadDialogImageTask discard its image.
     */
    @Override
    protected void onPause() {
        super.onPause();

        logd("VideoListActivity onPause");

        stopPreviewVideo();

        if (mVideoDialogHolder != null && mVideoDialogHolder.dialog != null && mVideoDialogHolder.dialog.isShowing()) {
            mVideoDialogHolder.dialog.dismiss();
            mVideoDialogHolder.dialog = null;
        }
    }

    /**
     * The flag is set before the stop message is sent. If VideoHandler does not exist yet,
     * InitialThread reads the flag after creating it and sends the stop message itself, so the
     * looper quits either way.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mDestroyed = true;
        logd("VideoListActivity onDestroy");

        if (mVideoHandler != null) {
            mVideoHandler.sendEmptyMessage(VideoHandler.MSG_STOP_VIDEO_HANDLER);
        }

        if (mPreviewImage != null) {
            mPreviewImage.recycle();
            mPreviewImage = null;
        }
    }

    /**
     * The video list is fetched only after the inherited page has loaded; each call starts a new
     * InitialThread.
     */
    @Override
    protected void onWebLoaded() {
        super.onWebLoaded();
        logd("VideoListActivity onWebLoaded");

        new InitialThread().start();
    }

}
