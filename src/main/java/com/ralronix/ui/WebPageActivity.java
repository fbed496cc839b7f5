package com.ralronix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralronix.content.Configuration;

import java.io.Serializable;

public class WebPageActivity extends Activity {
	protected static final String EXTRA_WEB_URL = "web_url";
	protected static final String EXTRA_QUICK_LOAD = "quick_load";
	protected static String TAG = "WebPageActivity";
	protected static final String EXTRA_DEFAULT_ZOOM = "default_zoom";
	protected WebView mWebContent;
	private ViewGroup mMenuWrapper;
	private View[] mMenuItems;
	
	private View.OnClickListener mMenuItemOnClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			logd("Menu item clicked");
			v.requestFocus();
		}
	};

	protected void createMenu() {
		mMenuWrapper = (ViewGroup) findViewById(R.id.menu_wrapper);
		if (mMenuWrapper == null) {
			logd("No menu wrapper");
			return;
		}

		getLayoutInflater().inflate(R.layout.menu_about_capital, mMenuWrapper);
		ViewGroup menu = (ViewGroup) mMenuWrapper.getChildAt(0);
		int menuItemCount = menu.getChildCount();
		logd("The current menu has " + menuItemCount + " menu items");
		
		mMenuItems = new View[menuItemCount];
		for (int i = 0; i < menuItemCount; i++) {
			mMenuItems[i] = menu.getChildAt(i);
			mMenuItems[i].setOnClickListener(mMenuItemOnClickHandler);
			mMenuItems[i].setFocusable(true);
			mMenuItems[i].setFocusableInTouchMode(true);
			
			if (i == 0) {
				// the first menu item requests the focus
				mMenuItems[i].requestFocus();
				logd("Get the first focus");
			}
		}
		
		if (menuItemCount > 1) {
			logd("Set menu item focus order");
		    for (int i = 0; i < menuItemCount; i++) {
		    	if (i+1 < menuItemCount) {
		    		// Set next focus to the next node
			        mMenuItems[i].setNextFocusDownId(mMenuItems[i+1].getId());
		    	}
		    	else {
		    		// Set the last node's next focus to the first node
			        mMenuItems[i].setNextFocusDownId(mMenuItems[0].getId());
		    	}
		    	
		        if (i == 0) {
		        	// Set the first node's previous will be the last node
			        mMenuItems[i].setNextFocusUpId(mMenuItems[menuItemCount-1].getId());
		        } else {
		        	// Set the previous node
			        mMenuItems[i].setNextFocusUpId(mMenuItems[i-1].getId());
				}
		    }
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void setupWebContent(String url) {
		Intent intent = getIntent();
		mWebContent.setWebChromeClient(mWebChromeClient);
		mWebContent.setWebViewClient(mWebViewClient);
		WebSettings webSetting = mWebContent.getSettings();
		// Enable javascript
		webSetting.setJavaScriptEnabled(true);
		
		/* This method uses the term 'zoom' for the family of WebView 
		 * zoom(放缩) methods and related APIs. In practice, this so-called 
		 * 'zoom' operation actually scales the entire WebView 
		 * layout computed contents. 
		 */
		// Enable web page zooming
		webSetting.setSupportZoom (true);
		// Set the web page default zoom density, optionally passed by
		// its name in the intent.
		Serializable zoom = intent.getSerializableExtra(EXTRA_DEFAULT_ZOOM); 
		if (zoom == null) {
			logd("Use default zoom: ZoomDensity.FAR");
			webSetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		else {
			logd("Use manual zoom: " + zoom);
			webSetting.setDefaultZoom(WebSettings.ZoomDensity.valueOf(zoom.toString()));
		}
		
		// Configure the cache to use the HTML5 application cache.
		webSetting.setAppCacheMaxSize(1024*1024*5); // 5M
		webSetting.setAppCachePath(getCacheDir().getAbsolutePath());
		webSetting.setAllowFileAccess(true);
		webSetting.setAppCacheEnabled(true);
		webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// If passed url is not null and length larger than 0, then use it,
		// or use the extra url from the intent. If exist, use the extra url
		// from the intent, or use the default url
		if (url == null || url.length() == 0) {
			url = getIntent().getStringExtra(EXTRA_WEB_URL);
			logd("get url from intent: " + url); 
		}
		if (url != null && url.length() > 0) {
			logd("load url: " + url);
			mWebContent.loadUrl(url);
		}
		else {
			logd("no url, use default");
			mWebContent.loadUrl("http://www.portal.example");
		}
	}

	protected void onWebLoaded() {
		// Do nothing, reserved for child.
	}
	
	WebChromeClient mWebChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	};

	WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			onWebLoaded();
		}
	};
	
	protected void logd(String text) {
		Log.d(TAG, text);
	}

	protected void loge(String text) {
		Log.e(TAG, text);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        boolean quickLoad = intent.getBooleanExtra(EXTRA_QUICK_LOAD, false);
        if (quickLoad) {
            setContentView(R.layout.activity_web_page);
            createMenu();
            loadWebPage();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
	
	/**
	 * Handles key presses from the remote control.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		/**
		 * Capture the special IR keys and start the matching activity;
		 * all other keys are passed on to the system.
		 */

		logd("Keydown: " + keyCode);
		Intent intent = new Intent();
        boolean consumed = true; // consumed unless the key is not handled
        
		switch(keyCode){ 
        // Todo: Use the full intent data to start activity, so need not to
        // create so many cases and key consts.
		
        case KeyEvent.KEYCODE_MENU:
        	intent.setClassName("com.sunmoretek.language", "com.sunmoretek.language.SetLanguage");
            break;
            
        case KeyEvent.KEYCODE_F9:
            intent.setClassName("com.android.music", "com.android.music.PlaylistBrowserActivity");
            break;
            
        case KeyEvent.KEYCODE_F5:
        	intent.setClassName("com.sunmoretek.language", "com.sunmoretek.language.SetLanguage");
        	break;
            
        case 1181:
            intent.setClassName("com.hisilicon.dvb", "com.hisilicon.dvb.DVBPlayerActivity");
            break;
            
            ///////// The following is the customized version key
            
        case KeyEvent.KEYCODE_INFO:
            intent.setClass(this, WebPageActivity.class);
            intent.putExtra(EXTRA_WEB_URL, "http://10.90.90.200/Remote/index.html");
            intent.putExtra(EXTRA_QUICK_LOAD, true);
            break;
            
        case 1184:
            intent.setClass(this, WebPageActivity.class);
            intent.putExtra(EXTRA_WEB_URL, "http://10.90.90.200/service/service.html");
            intent.putExtra(EXTRA_QUICK_LOAD, true);
            break;
            
        default: 
        	consumed = false;
        	break;
        } 
        
        // If consumed by us, start the intent, or delegate it to the system.
        if (consumed) {
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
            	// Can not start the intent
            	logd("cannot start activity, " + e);
            }        	
        }
        else {
        	// delegate it do the super
        	consumed = super.onKeyDown(keyCode, event);
        }

		return consumed;
	}	
	
	protected void loadWebPage() {
		mWebContent = (WebView) findViewById(R.id.view_web_content);
		if (Configuration.LOCAL_VERSION) {
			// Local version, show background
			((ViewGroup) mWebContent.getParent()).setBackgroundResource(R.drawable.fkui_background);
			mWebContent.setVisibility(View.GONE);
			onWebLoaded();
		}
		else {
			// Online version, show the web page
			String webUrl = getIntent().getStringExtra(EXTRA_WEB_URL);
			if (webUrl == null) {
				setupWebContent("http://www.portal.example/capital/main.html");
			}
			else {
				setupWebContent(webUrl);
			}
		}
	}
}
