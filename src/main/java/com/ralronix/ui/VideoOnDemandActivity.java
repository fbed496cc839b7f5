/*
 * Serves as the video-type chooser, built on WebPageActivity. After the web page loads, a delayed
 * runnable reveals the title, description and two choice panels and focuses the free one. Focus
 * changes record the selected panel and move the border. Pressing center on the free panel opens
 * VideoListActivity directly. The adult panel first shows a dialog whose password, typed with
 * remote digit keys, is checked against DbManager on a worker thread before the list opens. Digit
 * keys on the main screen feed a rolling buffer that opens DevelopToolActivity when it equals the
 * configured code.
 */
package com.ralronix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralronix.content.Configuration;
import com.ralronix.content.VideoContentManager;
import com.ralronix.db.DbManager;
import com.ralronix.develop.DevelopToolActivity;

public class VideoOnDemandActivity extends WebPageActivity {

    static {
        TAG = "VideoOnDemandActivity";
    }

    /**
     * Created on the UI thread during construction, so runnables posted to it run there. The
     * worker thread in the OK listener relies on this to show its toast.
     */
    private Handler mHandler = new Handler();

    /**
     * Holds at most as many digits as the configured code has. The capacity passed here is only
     * the initial size.
     */
    private StringBuffer mSystemKeycode = new StringBuffer(Configuration.ENTER_SYSTEM_UI_CODE.length());

    private TextView mTitle;
    private TextView mDescription;
    
    private ViewGroup mFreeVideoWrapper;
    private ViewGroup mAdultVideoWrapper;
    private View mSelectedView;
    private AlertDialog mConfirmDialog;

    private EditText mPasswordInput;
    
    /**
     * Set once the password is accepted, so onKeyDown swallows every key until onResume clears it
     * when this screen returns.
     */
    private boolean mKeyDisabled;

    /**
     * Posted from onWebLoaded. The panels stay invisible until then, so nothing can be chosen
     * before the page has loaded.
     */
    private Runnable mInitialRunnable = new Runnable() {
        @Override
        public void run() {
            mTitle.setVisibility(View.VISIBLE);
            mDescription.setVisibility(View.VISIBLE);
            mFreeVideoWrapper.setVisibility(View.VISIBLE);
            mAdultVideoWrapper.setVisibility(View.VISIBLE);
            
            mFreeVideoWrapper.requestFocus();
        }
    };
    
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // Only gaining focus matters here. Any view other than the free panel is treated as the
          // adult one, since only these two panels carry this listener.
          if (hasFocus) {
            mSelectedView = v;
            if (v == mFreeVideoWrapper) {
              mFreeVideoWrapper.setBackgroundResource(R.drawable.border);
              mAdultVideoWrapper.setBackgroundResource(0);
            } else {
              mFreeVideoWrapper.setBackgroundResource(0);
              mAdultVideoWrapper.setBackgroundResource(R.drawable.border);
            }
          }
        }
    };

    /**
     * The database check runs on a new thread to keep it off the UI thread. On failure the toast
     * is posted back through mHandler, because a Toast must be shown from the UI thread.
     */
    private DialogInterface.OnClickListener mOnAdultConfirmDialogOkClicked = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            new Thread() {
                @Override
                public void run() {

                    // Reads the text of the EditText in the dialog that is currently open and
                    // compares it with the stored password for the adult type.
                    boolean passwordCorrect = DbManager.getInstance().isPasswordMatched(VideoContentManager.VIDEO_TYPE_ADULT, mPasswordInput.getText().toString());

                    if (passwordCorrect) {

                        // disable the main activity
                        mKeyDisabled = true;
                        startAdultVideoActivity();

                    } else {
                        loge("inputed password is incorrect");
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(VideoOnDemandActivity.this, R.string.incorrect_password, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            }.start();
        }
    };


    /**
     * The dialog's key listener sees keys before its views do, so remote digits reach the password
     * field even when it does not hold focus.
     */
    private DialogInterface.OnKeyListener mDialogOnKeyDownListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {


            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                    if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // Digits are appended only on ACTION_DOWN, but both down and up are
                        // consumed by the return below. For example, KEYCODE_7 minus KEYCODE_0
                        // appends "7".
                        mPasswordInput.append(Integer.toString(keyCode - KeyEvent.KEYCODE_0));
                    }
                    return true;
                case KeyEvent.KEYCODE_DEL:

                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        int length =  mPasswordInput.getText().length();
                        if (length > 0) {
                            mPasswordInput.setText(mPasswordInput.getText().subSequence(0, length - 1));
                        }
                    }
                    // Delete trims one character on key down, then falls through to return false,
                    // so the dialog's normal handling of the key still runs.
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    private View.OnFocusChangeListener mConfirmDialogPasswordFocusChangedListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Hides the soft keyboard whenever the password field gains or loses focus, since
            // input comes from remote digit keys.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logd("VideoOnDemandActivity onCreate");
        
        setContentView(R.layout.activity_video_on_demand);
        
        mTitle = (TextView) findViewById(R.id.video_on_demand_title);
        mDescription = (TextView) findViewById(R.id.video_on_demand_description);
        mFreeVideoWrapper = (ViewGroup) findViewById(R.id.video_type_free_video_wrapper);
        mAdultVideoWrapper = (ViewGroup) findViewById(R.id.video_type_adult_video_wrapper);
        
        // Both panels must be focusable so that D-pad focus lands on them and the focus listener
        // fires.
        mFreeVideoWrapper.setFocusable(true);
        mFreeVideoWrapper.setFocusableInTouchMode(true);
        mFreeVideoWrapper.setOnFocusChangeListener(mOnFocusChangeListener);
        
        mAdultVideoWrapper.setFocusableInTouchMode(true);
        mAdultVideoWrapper.setFocusable(true);
        mAdultVideoWrapper.setOnFocusChangeListener(mOnFocusChangeListener);
        
        mFreeVideoWrapper.setVisibility(View.INVISIBLE);
        mAdultVideoWrapper.setVisibility(View.INVISIBLE);
        
        loadWebPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logd("VideoOnDemandActivity onResume");
        // Re-enables key handling after returning here, for example from the adult video list.
        mKeyDisabled = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        logd("VideoOnDemandActivity onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops a reveal that is still pending and dismisses an open dialog so that neither
        // outlives the activity.
        mHandler.removeCallbacks(mInitialRunnable);
        if (mConfirmDialog != null) {
            mConfirmDialog.dismiss();
        }
        logd("VideoOnDemandActivity onDestroy");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        logd("Keydown: " + keyCode);
        
        // True means the key was consumed. Only the default case clears it, which passes the key
        // on to the superclass.
        boolean ret = true;
        // While keys are disabled, every key is reported as handled, back included.
        if (mKeyDisabled)return ret;
        
        switch (keyCode) {
        
        case KeyEvent.KEYCODE_0:
        case KeyEvent.KEYCODE_1:
        case KeyEvent.KEYCODE_2:
        case KeyEvent.KEYCODE_3:
        case KeyEvent.KEYCODE_4:
        case KeyEvent.KEYCODE_5:
        case KeyEvent.KEYCODE_6:
        case KeyEvent.KEYCODE_7:
        case KeyEvent.KEYCODE_8:
        case KeyEvent.KEYCODE_9:
            enterDevelopTool(keyCode);
            break;
            
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // The action string is the class name, and setClass then makes the intent explicit.
            Intent intent = new Intent(VideoListActivity.class.getName());
            intent.setClass(this, VideoListActivity.class);
            
            // only the adult choice asks for the password; before any focus the free one is meant
            if (mSelectedView != mAdultVideoWrapper){
                intent.putExtra(VideoListActivity.EXTRA_VIDEO_TYPE, VideoContentManager.VIDEO_TYPE_FREE);
                startActivity(intent);
            } else {

                // Ignores repeated center presses while the dialog is already showing.
                if (mConfirmDialog != null && mConfirmDialog.isShowing())break;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String msg = getResources().getString(R.string.you_select_adult_video);
                String msg2 = getResources().getString(R.string.contact_front_desk_for_password);

                builder.setMessage(msg + "\n" + msg2);
                builder.setTitle(R.string.alert);

                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, mOnAdultConfirmDialogOkClicked);

                LayoutInflater inflater = getLayoutInflater();
                View dialogViewContainer = inflater.inflate(R.layout.dialog_confirm_play_video, null);

                TextView textView = (TextView) dialogViewContainer.findViewById(R.id.dialog_confirm_play_video_info);

                // Each dialog inflates a new EditText, so this field always points at the latest
                // dialog's input, which the OK listener reads.
                mPasswordInput = (EditText) dialogViewContainer.findViewById(R.id.dialog_confirm_play_video_passward);
                mPasswordInput.setOnFocusChangeListener(mConfirmDialogPasswordFocusChangedListener);
                textView.setTextColor(Color.RED);
                textView.setText(R.string.alert_message_for_adult_video);

                builder.setView(dialogViewContainer);

                mConfirmDialog = builder.create();
                mConfirmDialog.setOnKeyListener(mDialogOnKeyDownListener);

                mConfirmDialog.show();
            }
        break;
        
        default:
            ret = false;
            break;
        }
        
        // Keys handled above return true without calling super; only unhandled ones reach the
        // superclass.
        return ret || super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onWebLoaded() {
        super.onWebLoaded();
        logd("VideoOnDemandActivity onWebLoaded");
        // postDelayed takes milliseconds, so the panels appear WEB_PAGE_LOADED_DELAY milliseconds
        // after the page loads.
        mHandler.postDelayed(mInitialRunnable, Configuration.WEB_PAGE_LOADED_DELAY);
    }

    /**
     * Keeps a sliding window of the most recent digits. Once the buffer is full, the oldest digit
     * is dropped before each append. With a four-digit code, a buffer of "1234" plus key 5 becomes
     * "2345". The comparison runs after every key, so a match fires as soon as the newest digits
     * equal the code.
     */
    private void enterDevelopTool(int key){
        if (mSystemKeycode.length() == Configuration.ENTER_SYSTEM_UI_CODE.length()) {
            mSystemKeycode.deleteCharAt(0);
        }
        mSystemKeycode.append(key - KeyEvent.KEYCODE_0);
        logd("Current develop tool keycode: " + mSystemKeycode);

        if (Configuration.ENTER_SYSTEM_UI_CODE.equals(mSystemKeycode.toString())) {
            Intent intent = new Intent(getApplicationContext(), DevelopToolActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Called from the worker thread after the password matches. It builds the same explicit intent
     * as the free path, but with the adult video type.
     */
    private void startAdultVideoActivity(){
        Intent intent = new Intent(VideoListActivity.class.getName());
        intent.setClass(this, VideoListActivity.class);
        intent.putExtra(VideoListActivity.EXTRA_VIDEO_TYPE, VideoContentManager.VIDEO_TYPE_ADULT);
        startActivity(intent);
    }
}
