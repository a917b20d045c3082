/*
 * Lists stored messages from MessageStore under group header rows and lets the user select
 * messages in a multi-choice action mode to email, export or delete them. HistoryAdapter takes its
 * cursor from queryGrouped for the current sort mode: 0 groups by address and 1 by date. It tells
 * header rows from message rows by the marker "---" in column 2. Rows carry their list position in
 * view tags, so onHeaderClick and onCheckboxClick can change the ListView's checked state.
 * ExportTask writes the selected messages to a CSV file in the cache directory on a background
 * thread and then offers it through a share chooser.
 */
package com.lorvetec.chirp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec.audiolink.ei_us.R;
import com.lorvetec.chirp.alarmdata.CsvHeaders;
import com.lorvetec.chirp.alarmdata.Display;
import com.lorvetec.chirp.alarmdata.MessageStore;
import com.lorvetec.chirp.alarmdata.StatusColour;
import com.lorvetec.chirp.reading.Reading;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HistoryActivity extends AppCompatActivity {
    private ListView listView;
    private MessageStore database;
    private HistoryAdapter adapter;

    /**
     * 0 groups by address and 1 by date, matching the menu items handled in onOptionsItemSelected;
     * onResume reapplies it so the list is requeried on return.
     */
    private int sortMode = 0;

    private void deleteMessages(long[] checkedItemIds) {
        database.deleteByIds(checkedItemIds);
        // Requerying with the current sort mode replaces the cursor, so the deleted rows
        // disappear.
        adapter.setSortMode(sortMode);
     }

    private void exportMessages(long[] checkedItemIds) {
        ExportTask exportTask = new ExportTask(this, checkedItemIds);
        // The file is written off the UI thread; the share chooser opens in onPostExecute.
        exportTask.execute(new Void[0]);
    }

    private void emailMessages(long[] checkedItemIds) {
        // Emailing needs all selected messages to share one address; more than one distinct
        // address only shows a hint and keeps the selection.
        if (database.countDistinctAddresses(checkedItemIds) > 1) {
            Toast.makeText(
                this,
                R.string.please_select_single_address,
                Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, RecipientsActivity.class);
            // RecipientsActivity receives the selected row ids as a long array under the key
            // messages.
            intent.putExtra("messages", checkedItemIds);
            startActivity(intent);
        }
    }

    private void selectAll() {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // View type 0 marks message rows, so header rows stay unchecked and only messages are
            // selected.
            if (adapter.getItemViewType(i) == 0)
            listView.setItemChecked(i, true);
        }
    }

    public void onCheckboxClick(View v) {
        // The tag is the list position that bindView set on the checkbox. Toggling it changes the
        // ListView's checked state, which also updates the action mode title.
        int position = (Integer) v.getTag();
        listView.setItemChecked(position, !listView.isItemChecked(position));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        listView = (ListView) findViewById(R.id.history_list);
        database = ((ChirpApplication) getApplication()).getMessageStore();
        adapter = new HistoryAdapter();

        listView.setAdapter(adapter);

        
        
        // Checked state lives in the ListView. Because the adapter has stable ids,
        // getCheckedItemIds returns the cursor's _id values for the chosen rows.
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflator = mode.getMenuInflater();
                inflator.inflate(R.menu.menu_history_multiselect, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_select_all: {
                        selectAll();
                        return true;
                    }
                    case R.id.action_email: {
                        emailMessages(listView.getCheckedItemIds());
                        return true;
                    }
                    case R.id.action_export: {
                        exportMessages(listView.getCheckedItemIds());
                        // Export and delete end the action mode, which clears the selection; email
                        // leaves it open.
                        mode.finish();
                        return true;
                    }
                    case R.id.action_delete: {
                        deleteMessages(listView.getCheckedItemIds());
                        mode.finish();
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                int checkedCount = listView.getCheckedItemCount();
                // The title uses a plural resource, so 3 checked rows pick the quantity string for
                // 3 and insert the number.
                String title = getResources().getQuantityString(R.plurals.num_selected, checkedCount, checkedCount);
                mode.setTitle(title);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }



    /**
     * The tag is the header's position as set in bindView; toggleGroup flips the message rows
     * below it.
     */
    public void onHeaderClick(View v) {
        int position = (Integer) v.getTag();
        adapter.toggleGroup(position);
    }

  


    public void onLabelClick(View v) {
        // The tag is sent to ReportActivity as message_id; bindView tags each message row with its
        // reading's timestamp.
        long messageId = (Long) v.getTag();
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra("message_id", messageId);
        startActivity(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select_all) {
            selectAll();
            return true;
        }
        if (item.getItemId() == R.id.action_by_address) {
            // Checking the item marks the chosen ordering in the menu, and the adapter then
            // requeries in that order.
            sortMode = 0;
            item.setChecked(true);
            adapter.setSortMode(sortMode);
            return true;
        }
        if (item.getItemId() == R.id.action_by_date) {
            sortMode = 1;
            item.setChecked(true);
            adapter.setSortMode(sortMode);
            return true;
        }        
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.setSortMode(sortMode);
    }

    class ExportTask extends AsyncTask {

        private final Context context;
        private final long [] messageIds;

        public ExportTask(Context context, long [] messageIds) {
            this.context = context;
            this.messageIds = messageIds;
        }

        protected Uri exportToFile(Void... voids) {
            // The file goes to the app's cache directory and is handed to other apps through the
            // FileProvider authority below.
            File cacheDir = getCacheDir();
            File outputFile; 

            try {

                // This first pass loads every selected message only to find an address for the
                // file name.
                Set<String> addrSet = new HashSet<>();
                String filename = null;
                for(int x = 0; x < messageIds.length; x++)
                {
                    MessageStore.StoredMessage message = database.findMessage(messageIds[x]);

                    if(message.payload.hasAddress())
                    {
                        filename = message.payload.getFileSafeAddress();
                        addrSet.add(filename);
                    } else
                        addrSet.add("export");
                }

                // Name the file after the last address found, or only by date if no message has one
                Calendar calendar = Calendar.getInstance();
                // Day, month and year, then hours, minutes and seconds, joined by dots and an
                // underscore, giving names like AudioLink_Export_for_<address>.<timestamp>.csv.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss");

                String fn;
                if(filename == null)
                    fn = "AudioLink_Export." + sdf.format(calendar.getTime())+".csv";
                else
                    fn = "AudioLink_Export_for_" + filename +"."+ sdf.format(calendar.getTime())+".csv";


                outputFile = new File(cacheDir, fn);

                // UTF-8 is named explicitly, so the file's encoding does not depend on the device
                // default.
                OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8");

                // Comma separator with the default double quote as quote and escape; the
                // one-argument writeNext quotes every field.
                final CSVWriter csvFile = new CSVWriter(outputStream, ',');

                int[] headerIds = CsvHeaders.csvHeaderIds;
                String[] csvKeys = CsvHeaders.csvKeys;
                // Both literals are equal, so the alternate header ids and keys are always used.
                if("ei_us".equals("ei_us"))
                {
                    headerIds = CsvHeaders.csvHeaderIdsAlt;
                    csvKeys = CsvHeaders.csvKeysAlt;
                }

                // Header texts come from string resources in the same order as csvKeys, so column
                // i of every row matches header i; headerIds must be at least as long as csvKeys.
                String[] csvHeaders = new String[csvKeys.length];


                Resources r = getResources();
                for (int i = 0; i < csvHeaders.length; i++)
                    csvHeaders[i] = r.getString(headerIds[i]);

                csvFile.writeNext(csvHeaders);

                String[] statuses = r.getStringArray(R.array.statuses);

                for(int x = 0; x < messageIds.length; x++) {
                    MessageStore.StoredMessage message = database.findMessage(messageIds[x]);
                    // Message properties go in first, payload properties overwrite any key they
                    // share, and the formatted date is then added under its own key.
                    Map<String, Object> properties = message.message.toMap();
                    properties.putAll(message.payload.toMap());
                    properties.put("recordedDateFormatted", message.message.getLongDateString());

                    // The raw status codes ok, service and replace become the localized labels at
                    // indices 1 to 3 of the statuses array; any other value is written unchanged.
                    Object status = properties.get("currentStatus");
                    if("ok".equals(status))
                          properties.put("currentStatus", statuses[1]);

                    if("service".equals(status))
                        properties.put("currentStatus", statuses[2]);

                    if("replace".equals(status))
                        properties.put("currentStatus", statuses[3]);

                    String[] csv = new String[csvKeys.length];
                    for (int i = 0; i < csv.length; i++) {

                        Object obj = properties.get(csvKeys[i]);
                        // Keys missing from the map become empty strings, so each row has exactly
                        // one column per key.
                        csv[i] = obj == null ? "" : obj.toString();
                    }

                    csvFile.writeNext(csv);
                }

                // Closing the CSVWriter flushes all rows into the file before its URI is built.
                csvFile.close();
                outputStream.close();

            }
            catch(IOException ex){
                // A failed export gives no URI, so onPostExecute skips the share chooser.
                return null;

            }
            // getUriForFile throws if this authority has no FileProvider or if the cache directory
            // is not one of its configured paths.
            Uri contentUri = FileProvider.getUriForFile(context,
                    "com.lorvetec.audiolink.ei_us.files", outputFile);

            return contentUri;
        }

        protected void shareFile(Uri contentUri)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Read access to the content URI is granted to whichever app the user picks.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String chooserTitle = getString(R.string.export_to);
            startActivity(Intent.createChooser(shareIntent, chooserTitle));

        }


        @Override
        protected Uri doInBackground(Object[] voids) {
            // The cast to Void[] succeeds because execute was given a Void array, which AsyncTask
            // passes through unchanged.
            return exportToFile((Void[])voids);

        }

        @Override
        protected void onPostExecute(Object uri) {
            if (uri != null)
                shareFile((Uri) uri);
        }

        @Override
        protected void onPreExecute() {
            String message = getString(R.string.exporting);
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(context, message, duration);
            toast.show();
        }
    }

    class HistoryAdapter extends CursorAdapter {
        /**
         * Mirrors the activity's sort mode so bindView knows whether a header row shows an address
         * or a date.
         */
        private int sortMode = 0;

        public HistoryAdapter() {
            super(HistoryActivity.this, null, true);
        }
        
        public void setSortMode(int sortMode) {
            this.sortMode = sortMode;
            // changeCursor closes the previous cursor, so each call runs a fresh grouped query.
            Cursor c = database.queryGrouped(sortMode);
            changeCursor(c);
        }

        public String getAddress(int position){
            // Column 1 holds the address for both header and message rows, which is what
            // toggleGroup compares.
            return ((Cursor)getItem(position)).getString(1);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
                String message = cursor.getString(2);
                // Rows whose column 2 is "---" are group headers; other rows hold the serialized
                // reading in column 2 and the address JSON in column 3.
                if("---".equals(message)) {
                    TextView tv = (TextView)view.findViewById(R.id.label);

                    // Header
                    String label = cursor.getString(1);
                    // In date mode, column 0 holds the header's time, which Display formats; in
                    // address mode, an empty address shows the unknown-address text.
                    if(sortMode == 1) {
                        long date = cursor.getLong(0);
                        label = Display.formatDate(date);
                    }
                    else if(label.equals("")) {
                        label = getString(R.string.unknown_address);
                    }
                    tv.setText( label);
                    // The header's select view is tagged with its position for onHeaderClick.
                    view.findViewById(R.id.select).setTag(cursor.getPosition()); // tag the position for CB click event
                }
                else {
                    Reading reading = Reading.parse(message);
                    view.setTag(reading.getTimestamp());

                    String json = cursor.getString(3);
                    PropertyAddress addr = PropertyAddress.fromJson(json);
                    String model = reading.getModel();
                    // A non-empty alarm location is appended after the model, separated by a comma
                    // and a space.
                    if(addr.get("alarmLocation").length() > 0)
                        model += ", "+addr.get("alarmLocation");

                    TextView device = (TextView) view.findViewById(R.id.model);
                    device.setText(model);

                    TextView time = (TextView) view.findViewById(R.id.time);
                    time.setText(reading.getLongDateString());

                    int pos = cursor.getPosition();
                    CheckBox cb = (CheckBox) view.findViewById(R.id.cb);
                    cb.setTag(pos); // tag the position for CB click event
                    // The checkbox is reset from the ListView on every bind, because a recycled
                    // row view still holds the state of its previous row.
                    cb.setChecked(listView.isItemChecked(pos));

                    View indicator = view.findViewById(R.id.indicator);
                    StatusColour colour = reading.getOverallStatus();
                    if(colour == StatusColour.GREEN)
                        indicator.setBackgroundResource(R.drawable.green_circle);
                    if(colour == StatusColour.AMBER)
                        indicator.setBackgroundResource(R.drawable.amber_circle);
                    if(colour == StatusColour.RED)
                        indicator.setBackgroundResource(R.drawable.red_circle);
                }
        }

        public void toggleGroup(int groupIndex) {
            String header = getAddress(groupIndex);
            int count = getCount();
            // The new state is the opposite of the first row after the header; if the header is
            // the last row, next wraps to 0 only to stay in range.
            int next = groupIndex+1< count?groupIndex+1:0;
            boolean headerState = !listView.isItemChecked(next);
            // Rows after the header are set while their address equals the header's, stopping at
            // the first that differs: a header at 4 with unchecked messages at 5 and 6 checks
            // both.
            for(int i = groupIndex+1; i < count; i++) {
                String address = getAddress(i);
                if(!header.equals(address))
                    break;
                listView.setItemChecked(i, headerState);
            }
        }


        @Override
        public int getItemViewType(int position) {
            Cursor cursor = (Cursor)getItem(position);
            String message = cursor.getString(2);
            // Type 1 is a header and 0 a message row; selectAll relies on 0 meaning a message.
            return "---".equals(message) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids let the ListView's getCheckedItemIds return row ids in multi-choice mode.
            return true;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            String message = cursor.getString(2);
            LayoutInflater inflater = getLayoutInflater();
            View newView;
            // The layout follows the same test as getItemViewType, so a recycled view of one type
            // is only bound to rows of that type.
            if("---".equals(message)) {
                newView =  inflater.inflate(R.layout.history_header, parent, false);

            }
            else
                newView = inflater.inflate(R.layout.history_item, parent, false);

            return newView;
        }

    }
}
