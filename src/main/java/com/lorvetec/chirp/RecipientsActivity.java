/*
 * Edits a list of email recipients kept in the "main" shared preferences and sends a report for
 * the message ids passed in the "messages" extra. The recycler adapter writes edits straight into
 * the activity's RecipientList and keeps a blank row at the end for new entries. Every edit goes
 * through scheduleSave, which debounces a background save of a copy of the list. Sending checks
 * the checked addresses, then builds a request from string resources, the checked recipients and
 * each stored message with its payload, and hands it to CloudClient on a background task. A
 * network ping runs on each resume.
 */
package com.lorvetec.chirp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec.audiolink.ei_us.R;
import com.lorvetec.chirp.alarmdata.CloudClient;
import com.lorvetec.chirp.alarmdata.MessageStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecipientsActivity extends AppCompatActivity {
	/**
	 * Loaded in onCreate and then passed to the adapter, whose constructor assigns the same
	 * instance back here; the adapter and the send path therefore share one list.
	 */
	private RecipientList recipients = new RecipientList();
	private final Handler handler = new Handler();

	/**
	 * Removing what 0 before posting debounces edits so a burst of typing or toggles saves once,
	 * one second after the last change.
	 */
	void scheduleSave() {
		handler.removeMessages(0);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new SaveRecipientsTask().execute();
				// Runs on the handler's thread, so the task is built there and its snapshot is
				// taken before any later edit.
				invalidateOptionsMenu();
			}
		}, 1000);
	}

	private class SaveRecipientsTask extends AsyncTask<Void, Void, Boolean> {
		// Copied on the UI thread, so edits made while the save runs do not change the list it walks.
		private final RecipientList saved = (RecipientList) recipients.clone();

		@Override
		protected Boolean doInBackground(Void... params) {
			// The result is always true and nothing reads it, since the task has no onPostExecute.
			saved.save(getSharedPreferences("main", MODE_PRIVATE));
			return true;
		}
	}

	/**
	 * Looks only at checked, non-empty rows; an address passes if it contains both '@' and '.'
	 * anywhere, so "a.b@c" passes and "name@host" fails. Only the first bad address is reported in
	 * a toast, and the loop stops there.
	 */
	public boolean validateEmails() {
		boolean valid = true;

		for (Recipient recipient : recipients) {
			if (recipient.checked && (recipient.email.length() != 0)) {
				if ((recipient.email.indexOf('@') == -1) || (recipient.email.indexOf('.') == -1)) {
					valid = false;
					Toast.makeText(this, getResources().getString(R.string.email_invalid, recipient.email), Toast.LENGTH_LONG).show();
					break;
				}
			}
		}

		return valid;
	}

	/**
	 * Unchecked or blank rows are skipped, so an empty result means there is no one to send to;
	 * onOptionsItemSelected relies on that.
	 */
	List<Map<String, String>> getRecipientMaps() {
		// Gather checked emails into array
		List<Map<String, String>> addresslist = new ArrayList<Map<String, String>>(10);

		for (Recipient recipient : recipients) {
			if (recipient.checked && (recipient.email.length() > 0)) {
				Map<String, String> entry = new HashMap<String, String>();
				entry.put("email", recipient.email);
				addresslist.add(entry);
			}
		}

		return addresslist;
	}

	/**
	 * Returns 0 when the send succeeds and 1 when CloudClient raises SendException; onPostExecute
	 * picks its toast from that code.
	 */
	private class SendReportTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog progressDialog;
		private final long[] messageIds;

		public SendReportTask(long[] messageIds) {
			this.messageIds = messageIds;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Map<String, Object> reqdata = new HashMap<String, Object>();

			// Build request data map.
			reqdata.put("from_email", RecipientsActivity.this.getString(R.string.email_from_email));
			reqdata.put("from_name", RecipientsActivity.this.getString(R.string.email_from_name));
			reqdata.put("subject", RecipientsActivity.this.getString(R.string.email_subject));
			reqdata.put("to", getRecipientMaps());
			reqdata.put("brand", "ei_us");
			reqdata.put("locale", getString(R.string.email_locale));
			reqdata.put("use_us_address_format", "ei_us".equals("ei_us"));

			MessageStore store = ((ChirpApplication)getApplication()).getMessageStore();

			List<Map<String, Object>> alarmsData = new ArrayList<>();

			// Every id must be present in the store. The payload map is merged over the message
			// map, so a payload key with the same name replaces the message's value.
			for (long messageId : messageIds) {
				MessageStore.StoredMessage storedMessage = store.findMessage(messageId);
				Map<String, Object> alarmMap = storedMessage.message.toMap();
				alarmMap.putAll(storedMessage.payload.toMap());
				alarmsData.add(alarmMap);
			}

			// A single alarm is sent as the report data itself, while any other count, including
			// none, is nested under "alarms". The flag passed to sendMessages tells CloudClient
			// which of the two shapes it received.
			if (alarmsData.size() == 1) {
				reqdata.put("report_data", alarmsData.get(0));
			} else {
				Map<String, Object> reportData = new HashMap<>();
				reportData.put("alarms", alarmsData);
				reqdata.put("report_data", reportData);
			}

			try {
				CloudClient.sendMessages(reqdata, alarmsData.size() != 1);
			} catch (CloudClient.SendException e) {
				Log.e("Chirp", "Send fails:", e);
				return 1;
			}

			return 0;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(RecipientsActivity.this);
			progressDialog.setMessage(getString(R.string.sending_email));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// The dialog is dismissed before either toast so it never covers the result.
			progressDialog.dismiss();

			if (result == 0) {
				Toast.makeText(RecipientsActivity.this, R.string.email_sent, Toast.LENGTH_LONG).show();
				// Success closes the screen; failure keeps it open with the recipients intact so
				// the user can retry.
				finish();
			}

			if (result == 1) {
				Toast.makeText(RecipientsActivity.this, R.string.email_not_sent, Toast.LENGTH_LONG).show();
			}
		}
	}

	private class CheckNetworkTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return CloudClient.ping();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Only a failed ping is reported; a good ping shows nothing.
			if (!result) {
				Toast.makeText(RecipientsActivity.this, R.string.network_problem, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Edits, removals and the save task all act on the one list the constructor stores in the
	 * activity, so the adapter holds no copy of its own.
	 */
	public class RecipientAdapter extends RecyclerView.Adapter<RecipientAdapter.RecipientViewHolder> {
		public RecipientAdapter(RecipientList recipients) {
			RecipientsActivity.this.recipients = recipients;
			addEmptyRowIfNeeded();
		}

		private void addEmptyRowIfNeeded() {
			boolean addEmpty = recipients.size() == 0;

			if (recipients.size() > 0) {
				Recipient last_row = recipients.get(recipients.size() - 1);
				if (last_row.email.length() > 0) {
					addEmpty = true;
				}
			}

			if (addEmpty) {
				recipients.add(new Recipient());
				notifyItemInserted(recipients.size() - 1);
			}
		}

		@Override
		public int getItemCount() {
			return recipients.size();
		}

		@Override
		public void onBindViewHolder(RecipientViewHolder viewHolder, int i) {
			// - replace the contents of the view with that element
			viewHolder.entry = recipients.get(i);
			viewHolder.emailText.setText(viewHolder.entry.email);
			viewHolder.checkBox.setChecked(viewHolder.entry.checked);
		}

		@Override
		public RecipientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View view = (LayoutInflater.from(parent.getContext()))
					.inflate(R.layout.recipient_item, parent, false);
			RecipientViewHolder viewHolder = new RecipientViewHolder(view);
			return viewHolder;
		}

		public class RecipientViewHolder extends RecyclerView.ViewHolder implements TextWatcher {
			public final TextView emailText;
			public final View removeButton;
			public final CheckBox checkBox;

			public Recipient entry;

			public RecipientViewHolder(View view) {
				super(view);

				emailText = (TextView) view.findViewById(R.id.text);
				emailText.addTextChangedListener(this);
				removeButton = view.findViewById(R.id.x);
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The only remaining row is blanked in place instead of removed, so the
						// list never becomes empty.
						if (recipients.size() == 1) {
							entry.email = "";
							notifyItemChanged(0);
							scheduleSave();
						} else {
							for (int i = 0; i < recipients.size(); i++) {
								// Matches by identity, not by email text, so the tapped row is the
								// one removed even when two rows hold the same address.
								if (recipients.get(i) == entry) {
									recipients.remove(i);
									notifyItemRemoved(i);
									// Removing the trailing blank row leaves a filled row last, so
									// a fresh blank row is appended.
									addEmptyRowIfNeeded();
									scheduleSave();
									break;
								}
							}
						}
					}
				});

				checkBox = (CheckBox) view.findViewById(R.id.cb);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						entry.checked = isChecked;
						scheduleSave();
					}
				});
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				String email = s.toString();

				// For a new entry, check the checkbox automatically
				if ((entry.email.length() == 0) && (email.length() > 0)) {
					entry.checked = true;
					// Setting the box fires its checked listener as well, which writes
					// entry.checked again and schedules a save.
					checkBox.setChecked(true);
				}

				entry.email = email;

				// Typing into the blank last row gives it text, which appends a new blank row
				// below it.
				addEmptyRowIfNeeded();

				scheduleSave();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_recipients);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		// Loading must happen before the adapter is built, since the adapter's constructor decides
		// whether to add a blank row.
		recipients.load(getSharedPreferences("main", MODE_PRIVATE));

		RecyclerView view = (RecyclerView) findViewById(R.id.list);

		view.setHasFixedSize(true);

		view.addItemDecoration(new ListDividerDecoration(this, LinearLayoutManager.VERTICAL));

		// use a linear layout manager
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		view.setLayoutManager(layoutManager);

		// specify an adapter
		RecipientAdapter adapter = new RecipientAdapter(recipients);
		view.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_recipients, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_send) {
			if (validateEmails()) {
				// Runs only after validation passes; if no checked row has an address, the user
				// gets a toast and nothing is sent.
				if (getRecipientMaps().size() == 0) {
					Toast.makeText(this, R.string.no_recipients, Toast.LENGTH_LONG).show();
				} else {
					// The ids come from the "messages" extra that ReportActivity puts on its
					// intent.
					long[] messageIds = getIntent().getLongArrayExtra("messages");
					new SendReportTask(messageIds).execute();
				}
			}

			return true;
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A ping on every resume only warns about the network; it does not block sending.
		new CheckNetworkTask().execute();
	}
}
