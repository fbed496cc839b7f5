/*
 * Shows a screen of ten buttons, each of which launches a different activity, named by a fixed
 * package and class. onCreate inflates the layout, looks up every button and attaches one shared
 * click listener. That listener switches on the clicked view's id to fill in the target component,
 * then starts it. A target that cannot be found only prints a stack trace, so this screen stays
 * open. In the shown code, VideoOnDemandActivity starts this activity once its secret digit
 * sequence is typed.
 */
package com.ralronix.develop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralronix.ui.R;

public class DevelopToolActivity extends Activity {

	Button mBtnVideoOnDemand;
	Button mBtnFreeVideo;
	Button mBtnChargeVideo;
	Button mBtnChargeVideo2;
	Button mBtnAduleVideo;
	Button mBtnChildVideo;
	Button mBtnChildVideo2;
	Button mBtnSettings;
	Button mBtnApplications;
	Button mBtnSetLanguage;
	
	/**
	 * A single listener serves all ten buttons, and only the view id picks the target. Adding a
	 * button therefore needs both a case here and a setOnClickListener call in onCreate.
	 */
	private View.OnClickListener mBtnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = new Intent();
			
			// Each case only names the target component with setClassName(package, class). The
			// intent gets no action, data or flags.
			switch (id) {
			case R.id.btn_video_on_demand:
				intent.setClassName("com.example.reboot", "com.example.reboot.MainActivity");
				break;
				
			case R.id.btn_settings:
				intent.setClassName("com.android.settings", "com.android.settings.Settings");
				break;
				
			case R.id.btn_applications:
				intent.setClassName("com.hkw.simplelauncher", "com.hkw.simplelauncher.HomeScreen");
				break;
				
			case R.id.btn_set_language:
				intent.setClassName("com.android.tv.settings", "com.android.tv.settings.MainSettings");
				break;

			case R.id.btn_free_video:
				intent.setClassName("com.yowar.ywp", "com.yowar.ywp.activities.SplashActivity");
				break;

			case R.id.btn_charge_video:
				intent.setClassName("com.solodroid.yourvideoschannel", "com.solodroid.yourvideoschannel.SplashActivity");
				break;

			case R.id.btn_charge_video2:
				intent.setClassName("com.SEXYsolodroid.yourvideoschannel", "com.solodroid.yourvideoschannel.SplashActivity");
				break;

			case R.id.btn_adult_video:
				intent.setClassName("com.google.android.youtube.tv", "com.google.android.apps.youtube.tv.activity.ShellActivity");
				break;

			case R.id.btn_child_video:
				intent.setClassName("com.ralronix.ui", "com.ralronix.ui.WebPageActivity");
				// Only this target receives an extra, the boolean quick_load flag. Its meaning is
				// decided by the receiving activity.
				intent.putExtra("quick_load", true);
				break;

			case R.id.btn_child_video2:
				intent.setClassName("com.ralronix.app.store", "com.ralronix.app.store.ui.main.activity.SplashActivity");
				break;

			// The ten buttons wired in onCreate all have cases above, so this branch is not
			// reached from them.
			default:
				break;
			}
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// the target app is not installed on this box
				e.printStackTrace();
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_develop_tool);
		
		// Every id must exist in activity_develop_tool. A missing one makes findViewById return
		// null, and the matching setOnClickListener call below would then throw.
		mBtnVideoOnDemand = (Button) findViewById(R.id.btn_video_on_demand);
		mBtnFreeVideo = (Button) findViewById(R.id.btn_free_video);
		mBtnChargeVideo = (Button) findViewById(R.id.btn_charge_video);
		mBtnChargeVideo2 = (Button) findViewById(R.id.btn_charge_video2);
		mBtnAduleVideo = (Button) findViewById(R.id.btn_adult_video);
		mBtnChildVideo = (Button) findViewById(R.id.btn_child_video);
		mBtnChildVideo2 = (Button) findViewById(R.id.btn_child_video2);
		mBtnSettings = (Button) findViewById(R.id.btn_settings);
		mBtnApplications = (Button) findViewById(R.id.btn_applications);
		mBtnSetLanguage = (Button) findViewById(R.id.btn_set_language);
		
		mBtnVideoOnDemand.setOnClickListener(mBtnOnClickListener);
		mBtnFreeVideo.setOnClickListener(mBtnOnClickListener);
		mBtnChargeVideo.setOnClickListener(mBtnOnClickListener);
		mBtnChargeVideo2.setOnClickListener(mBtnOnClickListener);
		mBtnAduleVideo.setOnClickListener(mBtnOnClickListener);
		mBtnChildVideo.setOnClickListener(mBtnOnClickListener);
		mBtnChildVideo2.setOnClickListener(mBtnOnClickListener);
		mBtnSettings.setOnClickListener(mBtnOnClickListener);
		mBtnApplications.setOnClickListener(mBtnOnClickListener);
		mBtnSetLanguage.setOnClickListener(mBtnOnClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
