/*
 * Edits the property details of the report held by ReportActivity through text fields, a status
 * spinner and an optional prompt to reuse a stored address. onCreate takes the shared
 * PropertyAddress from the activity. On a first view or an autofill request it also loads the
 * stored report as prefill. onCreateView builds the form, applies prefill and copies the address
 * into the fields before attaching watchers. After that, each text edit or spinner change writes
 * into the shared address and calls report.saveReport(true).
 */
package com.lorvetec.chirp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvetec.audiolink.ei_us.R;

public class PropertyInfoFragment extends Fragment implements AdapterView.OnItemSelectedListener {

	/**
	 * This is the object the activity returns from getReport, so edits here change the activity's
	 * report directly.
	 */
	private PropertyAddress address;
	/**
	 * Stays null unless onCreate loaded a stored report.
	 */
	private PropertyAddress prefill;
	private ReportActivity report;
	private FieldWatcher fieldWatcher;

	/**
	 * Each view listed by id carries its PropertyAddress key as a String tag, and fields are read
	 * and written through that tag.
	 */
	private static int[] ALL_FIELD_IDS;
	private static int[] ADDRESS_FIELD_IDS;
	// The fields at the top of the record screen. Just the property address, excluding those lower down
	static {
		if ("ei_us".equals("ei_us")) {
			ALL_FIELD_IDS = new int[] {
					R.id.pi_street1,
					R.id.pi_street2,
					R.id.pi_city,
					R.id.pi_state_province,
					R.id.pi_zip_postal,
					R.id.pi_installer,
					R.id.pi_property_owner,
					R.id.pi_alarm_location,
					R.id.pi_alarm_no,
					R.id.pi_comments
			};
			ADDRESS_FIELD_IDS = new int[] {
					R.id.pi_street1,
					R.id.pi_street2,
					R.id.pi_city,
					R.id.pi_state_province,
					R.id.pi_zip_postal,
					R.id.pi_installer,
					R.id.pi_property_owner
			};

		} else {
			ALL_FIELD_IDS = new int[]{R.id.pi_house_name, R.id.pi_street, R.id.pi_town, R.id.pi_postcode, R.id.pi_uprn,
					R.id.pi_contractor,
					R.id.pi_landlord, R.id.pi_alarm_location, R.id.pi_alarm_no, R.id.pi_comments};
			ADDRESS_FIELD_IDS = new int[]{R.id.pi_house_name, R.id.pi_street, R.id.pi_town, R.id.pi_postcode, R.id.pi_uprn,
					R.id.pi_contractor,
					R.id.pi_landlord
			};
		}
	}


	/**
	 * Searches the fragment's root view, so it only works while that view exists; getView()
	 * returns null before onCreateView and after the view is destroyed.
	 */
	private View findFieldView(int resId) {
		return getView().findViewById(resId);
	}

	public void hideRefill() {
		findFieldView(R.id.refill).setVisibility(View.GONE);
	}

	public void setAlarmNo(String data) {
		EditText alarmNo = (EditText) findFieldView(R.id.pi_alarm_no);
		alarmNo.setText(data);
	}

	/**
	 * Requires a non-null prefill. Each setText fires the FieldWatcher, which copies the form into
	 * the address and saves; the final save covers the case where no text changed.
	 */
	public void fillFromPrefill () {
		for (int id: ADDRESS_FIELD_IDS) {
			EditText editText = (EditText) findFieldView(id);
			String tag = (String) editText.getTag();
			String value = prefill.get(tag);
			editText.setText(value);
		}
		report.saveReport(true);

		findFieldView(R.id.refill).setVisibility(View.GONE);
	}

	public void clickStatusSpinner() {
		// Opens the status drop-down by simulating a click
		findFieldView(R.id.current_status).performClick();
	}

	/**
	 * Shows the required-fields error on the alarm location field and moves focus there.
	 */
	public void showRequiredError() {
		EditText location = (EditText) findFieldView(R.id.pi_alarm_location);
		location.setError(getString(R.string.required_fields));
		location.requestFocus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		report = (ReportActivity) getActivity();
		address = report.getReport();
		// Prefill is loaded only in these two cases; otherwise it stays null and the refill prompt
		// never appears.
		if (report.isFirstView() || report.isAutofillPi()) {
			prefill = report.loadStoredReport();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_property_info, container, false);

		if ("ei_us".equals("ei_us")) {
			view.findViewById(R.id.eu_address).setVisibility(View.GONE);
			view.findViewById(R.id.us_address).setVisibility(View.VISIBLE);
		}

		if ("de".equals(getString(R.string.email_locale))) {
			view.findViewById(R.id.uprn_block).setVisibility(View.GONE);
			view.findViewById(R.id.pi_postcode).setNextFocusDownId(R.id.pi_contractor);
		}

		if (prefill != null && prefill.hasAddress()) {
			if (report.isAutofillPi()) {
				// The fields and the address are filled directly here because the watchers are not
				// attached until later in this method.
				for (int id: ADDRESS_FIELD_IDS) {
					EditText editText = (EditText) view.findViewById(id);
					String tag = (String) editText.getTag();
					String value = prefill.get(tag);
					editText.setText(value);
					address.put(tag, value);
				}
				report.saveReport(true);
			}

			if (report.isFirstView()) {
				((TextView) view.findViewById(R.id.are_you_at))
						.setText(Html.fromHtml(String.format(getString(R.string.are_you_at), prefill.getDisplayAddress())));
				// The refill prompt is offered only on a first view; fillFromPrefill or hideRefill
				// hides it again.
				view.findViewById(R.id.refill).setVisibility(View.VISIBLE);
			}
		}

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(report, R.array.statuses, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner currentStatus = (Spinner) view.findViewById(R.id.current_status);
		currentStatus.setAdapter(adapter);
		currentStatus.setOnItemSelectedListener(this);

		fieldWatcher = new FieldWatcher();
		for (int id: ALL_FIELD_IDS) {
			EditText editText = (EditText) view.findViewById(id);
			String tag = (String) editText.getTag();
			// The text is set before the watcher is added, so filling the form does not trigger a
			// save for every field.
			editText.setText(address.get(tag));
			editText.addTextChangedListener(fieldWatcher);
		}

		EditText comments = (EditText) view.findViewById(R.id.pi_comments);
		// The comments field is also in ALL_FIELD_IDS, so it has both this watcher and the
		// FieldWatcher.
		comments.addTextChangedListener(new CommentWatcher(comments));

		// Spinner positions are 0 for the placeholder, 1 for ok, 2 for service and 3 for replace;
		// a missing or unknown status leaves position 0.
		String status = address.getOrDefault("currentStatus", "---");
		if (status.equals("ok")) currentStatus.setSelection(1);
		if (status.equals("service")) currentStatus.setSelection(2);
		if (status.equals("replace")) currentStatus.setSelection(3);

		if (report.isFirstView()) {
			view.findViewById(R.id.record_next_btn).setVisibility(View.VISIBLE);
		}

		// When a replacement is present, the alarm number can be neither scanned nor edited, and
		// focus skips from the location field to the comments.
		if (report.getMessage().getReplacement() != null) {
			view.findViewById(R.id.pi_scan).setVisibility(View.GONE);
			view.findViewById(R.id.pi_alarm_no).setEnabled(false);
			view.findViewById(R.id.pi_alarm_location).setNextFocusDownId(R.id.pi_comments);
		}

		return view;
	}

	/**
	 * Any change in any field rewrites every field in ALL_FIELD_IDS into the address and saves, so
	 * the whole form is stored on each keystroke.
	 */
	private class FieldWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			for (int id: ALL_FIELD_IDS) {
				EditText editText = (EditText) findFieldView(id);
				String tag = (String) editText.getTag();
				address.put(tag, editText.getText().toString());
			}
			report.saveReport(true);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Allows at most one line break in the comments; lastText holds the last text that was
	 * accepted.
	 */
	private class CommentWatcher implements TextWatcher {
		private String lastText;
		private final EditText editText;

		public CommentWatcher(EditText editText) {
			super();
			this.editText = editText;
			lastText = editText.getText().toString();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = s.toString();
			// Counts newlines by the drop in length: "a\nb\nc" has length 5 and becomes 3 long
			// without them, giving 2, which is rejected.
			int newLines = text.length() - text.replace("\n", "").length();
			if (newLines > 1) {
				editText.clearFocus(); // Get the soft keyboard to notice that we dropped the focus
				// This setText runs the watcher again with lastText, which holds at most one
				// newline and so is accepted.
				editText.setText(lastText);
				InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			} else {
				lastText = text;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// position only 0 for select, 1 for all good, 2 for service needed, 3 for replacement
		// should set current status field when set
		if (position == 0) {
			// Position 0 clears the status, and toMap later reports an empty status as ok.
			address.put("currentStatus", "");
		}
		if (position == 1) {
			address.put("currentStatus", "ok");
		}
		if (position == 2) {
			address.put("currentStatus", "service");
		}
		if (position == 3) {
			address.put("currentStatus", "replace");
		}
		report.saveReport(true);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Behaves like choosing the placeholder: the status is cleared and saved.
		address.put("currentStatus", "");
		report.saveReport(true);
	}
}
