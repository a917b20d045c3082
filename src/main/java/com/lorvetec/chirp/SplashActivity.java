package com.lorvetec.chirp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.lorvetec.audiolink.ei_us.R;

public class SplashActivity extends Activity {

	private final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName = packageInfo.versionName;
			// The comparison is between two equal literals, so the US version line is always
			// chosen.
			int resId = "ei_us".equals("ei_us") ? R.string.version_line_us : R.string.version_line;
			String versionLine = getString(resId, versionName);
			((TextView)findViewById(R.id.version)).setText(versionLine);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Opens the welcome screen after 1.5 seconds and finishes the splash, so back does not
		// return to it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
				finish();
			}
		}, 1500);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash before the delay ends opens no welcome screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
