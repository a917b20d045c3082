/*
 * Serves as the start screen, with click handlers that each open another activity:
 * WarningActivity, HistoryActivity, InstructionsActivity or HelpActivity. Nothing here finishes
 * this activity, so it stays behind the screens it opens, and onResume runs again when the user
 * returns to it.
 */
package com.lorvetec.chirp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorvetec.audiolink.ei_us.R;

public class WelcomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
	}

	public void onDownloadClick(View view) {
		Intent intent = new Intent(this, WarningActivity.class);
		startActivity(intent);
	}

	public void onReportClick(View view) {
		Intent intent = new Intent(this, HistoryActivity.class);
		startActivity(intent);
	}

	public void onInstructionsClick(View view) {
		Intent intent = new Intent(this, InstructionsActivity.class);
		startActivity(intent);
	}

	public void onHelpClick(View view) {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChirpApplication application = (ChirpApplication) super.getApplication();
		// This runs on every resume, so the load-previous button appears or disappears to match
		// the application's current records each time the screen comes back to the foreground.
		findViewById(R.id.btn_load_previous).setVisibility(application.hasRecords() ? View.VISIBLE : View.GONE);
	}
}
