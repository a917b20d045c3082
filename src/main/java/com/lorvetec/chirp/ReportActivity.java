/*
 * Shows one reading's report in two tabs, a tile view and a property info form, with a help web
 * view that slides in over them. The activity opens either a stored message by "message_id" or a
 * new reading built from "message_data". For a new reading nothing is saved until send, when the
 * message is stored, gets an id and then has its payload saved. The fragments reach the reading
 * and report through the getters here and call saveReport, which writes the payload to the
 * application's MessageStore at once or after a debounce. Sending first checks the required status
 * and location fields, then opens RecipientsActivity with the message id.
 */
package com.lorvetec.chirp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.lorvetec.audiolink.ei_us.R;
import com.lorvetec.chirp.alarmdata.MessageStore;
import com.lorvetec.chirp.reading.Reading;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ReportActivity extends AppCompatActivity {
	/**
	 * Set in instantiateItem when page 1 is created, so it can still be null before that; of the
	 * methods here, only the location branch of validateRequiredFields checks for that.
	 */
	private PropertyInfoFragment propertyInfoFragment;
	/**
	 * Assigned only when a stored message is opened or a new one is saved at send; saveReport
	 * reaches it only when fromNewReport is false, which holds in just those cases.
	 */
	private ChirpApplication app;
	private long messageId;
	private Reading message;
	private PropertyAddress report;
	private WebView webView;
	private Animation slideInAnimation;
	private final Handler handler = new Handler();
	private Runnable saveReportRunnable = new SaveReportRunnable();
	/**
	 * True while the reading exists only in memory; cleared at send once the message has been
	 * stored.
	 */
	private boolean fromNewReport = false;

	/**
	 * Picks the help page by language prefix: "de" gives help.de.html, "fr" gives help.fr.html,
	 * and any other language gives help.html.
	 */
	private String getHelpUrl() {
		return Locale.getDefault().getLanguage().startsWith("de")
				? "file:///android_asset/help.de.html"
				: (Locale.getDefault().getLanguage().startsWith("fr")
				? "file:///android_asset/help.fr.html"
				: "file:///android_asset/help.html");
	}

	private void showLocationTab() {
		ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
		// Index 1 is the property info tab in ReportPagerAdapter.
		viewPager.setCurrentItem(1);
	}

	/**
	 * Validates if all required fields has been set.
	 * If not required fields has been set then show 'Location & Property Info' tab.
	 * @return True if all required fields has been set ( 'Current Status' and 'Warning Location' ).
     * False otherwise.
     */
	private boolean validateRequiredFields() {
		boolean validated = false;
		// Status is checked before location, so a report missing both only prompts for status on
		// this attempt.
		if (report.get("currentStatus").equals("")) {
			showLocationTab();
			propertyInfoFragment.clickStatusSpinner();
			String requiredMessage = getResources().getString(R.string.required_fields);
			Toast.makeText(getApplicationContext(), requiredMessage, Toast.LENGTH_SHORT).show();
		}
		else if (report.get("alarmLocation").equals("")) {
			showLocationTab();
			if (propertyInfoFragment != null) propertyInfoFragment.showRequiredError();
		}
		else validated = true;
		return validated;
	}

	/**
	 * Reports opened from new message data have no stored id until they are sent, so nothing is
	 * saved for them before that. A delayed save replaces any pending one, giving a two second
	 * debounce.
	 */
	public void saveReport(boolean delayed) {
		if (!fromNewReport) {
			handler.removeCallbacks(saveReportRunnable);

			if (!delayed) {
				app.getMessageStore().updatePayload(messageId, report);
			} else {
				handler.postDelayed(saveReportRunnable, 2000);
			}
		}
	}

	public Reading getMessage() {
		return message;
	}

	public PropertyAddress getReport() {
		return report;
	}

	public PropertyAddress loadStoredReport() {
		// Reads from the store by messageId, so it depends on that id being set.
		return app.getMessageStore().findPreviousPayload(messageId);
	}

	public boolean isFirstView() {
		return getIntent().hasExtra("first_view");
	}

	public boolean isAutofillPi() {
		return getIntent().hasExtra("autofill_pi");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the scan started in onScan; its "value" extra holds the scanned text,
		// which becomes the alarm number.
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				String value = data.getStringExtra("value");
				propertyInfoFragment.setAlarmNo(value);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the help overlay; only a second back saves at once and leaves.
		if (webView.getVisibility() == View.VISIBLE) {
			webView.setVisibility(View.GONE);
		} else {
			saveReport(false);
			super.onBackPressed();
		}
	}

	private class SaveReportRunnable implements Runnable {
		@Override
		public void run() {
			saveReport(false);
		}
	}

	/**
	 * Serves exactly two pages, tiles at 0 and property info at 1; any other position throws.
	 */
	private class ReportPagerAdapter extends android.support.v13.app.FragmentPagerAdapter {
		public ReportPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;

			if (position == 0) {
				fragment = new ReportTilesFragment();
			} else if (position == 1) {
				fragment = new PropertyInfoFragment();
			} else {
				throw new RuntimeException("Unexpected position argument: " + position);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may return a fragment the FragmentManager already holds instead of
			// calling getItem, so the property info reference is taken here to cover re-attached
			// fragments too.
			Fragment fragment = (Fragment)super.instantiateItem(container, position);

			if (position == 1) {
				propertyInfoFragment = (PropertyInfoFragment) fragment;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;

			if (position == 0) {
				title = getString(R.string.tab_report);
			} else if (position == 1) {
				title = getString(R.string.tab_location);
			} else {
				throw new RuntimeException("Unexpected position argument: " + position);
			}

			return title;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();

		if (intent.hasExtra("message_data")) {
			fromNewReport = true;

			// Defaults to 0 when the extra is absent.
			long createdTimestamp = intent.getLongExtra("message_created", 0);
			// A new reading is built from raw data and not stored until it is sent, which is why
			// saving is skipped for it.
			message = Reading.create(createdTimestamp, intent.getIntArrayExtra("message_data"));

			// Prefill from replacement data if available
			JSONObject preReport = new JSONObject();
			if (message.getReplacement() != null) {
				try {
					// Prefills the alarm number with the replacement code when the reading has
					// one.
					preReport.put("alarmNo", message.getReplacement().code);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}

			report = PropertyAddress.fromJson(preReport.toString());
		} else {
			// Defaults to 0 when the extra is absent, and that id is still looked up in the store.
			messageId = getIntent().getLongExtra("message_id", 0);
			app = (ChirpApplication) getApplication();

			MessageStore messageStore = app.getMessageStore();
			MessageStore.StoredMessage storedMessage = messageStore.findMessage(messageId);
			message = storedMessage.message;
			report = storedMessage.payload;
		}

		// Runs only after message and report are set, since fragments restored during
		// super.onCreate may read them through the getters.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_report_tiles);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(message.getModel());
		getSupportActionBar().setSubtitle(message.getLongDateString());

		ViewPager pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(new ReportPagerAdapter(getFragmentManager()));
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
		tabs.setViewPager(pager);

		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_top);

		webView = (WebView) findViewById(R.id.webview);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_report, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void onDismissClick(View view) {
		propertyInfoFragment.hideRefill();
	}

	public void onFillClick(View view) {
		propertyInfoFragment.fillFromPrefill();
	}

	public void onHelp(View view) {
		String id = (String)view.getTag();
		// The clicked view's tag names the help section passed to the page's showSection script,
		// so the help page must have loaded by then.
		webView.loadUrl("javascript:showSection('" + id + "')");
		webView.scrollTo(0, 0);
		webView.startAnimation(slideInAnimation);
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_send) {
			if (validateRequiredFields()){
				if (fromNewReport) {
					// The recipients screen looks the message up, so a new reading is stored first.
					app = (ChirpApplication) getApplication();
					// The new message is stored to get an id; the flag is cleared before
					// saveReport, or that call would skip the write.
					messageId = app.saveMessage(message);
					fromNewReport = false;
					saveReport(false);
				}
				Intent intent = new Intent(this, RecipientsActivity.class);
				// RecipientsActivity reads this array from its "messages" extra.
				intent.putExtra("messages", new long[]{ messageId });
				startActivity(intent);
			}

			return true;
		}

		return false;
	}

	public void onRecordNextClick(View view) {
		// This screen closes before the next recording screen opens, and the "autofill_pi" extra
		// is passed on.
		finish();

		// Start record screen
		Intent intent = new Intent(this, WarningActivity.class);
		intent.putExtra("autofill_pi", "yes");
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set up the help web view and load the help page after a short delay
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Keeps link navigation inside the help view instead of handing the URL to
						// another app.
						view.loadUrl(url);
						return true;
					}
				});
				webView.getSettings().setJavaScriptEnabled(true);
				webView.loadUrl(getHelpUrl());
			}
		}, 1000);
	}

	public void onScan(View v) {
		Intent scanIntent = new Intent(this, ScanActivity.class);
		startActivityForResult(scanIntent, 0);
	}
}
