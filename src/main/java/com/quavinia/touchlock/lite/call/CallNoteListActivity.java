/*
 * Lists the call notes from the app config store and removes a note after the user confirms in a
 * dialog. onItemClick records the note's number and opens the dialog. onActivityResult deletes by
 * that number and reloads the list. The pending number survives recreation through the saved
 * state.
 */
package com.quavinia.touchlock.lite.call;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.widget.toolbar.DefaultToolbarConfig;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarLayout;

import java.util.Date;

/**
 * The call notes CallNoteDao keeps, newest first. Tapping a note asks to remove it. The action
 * tells the opener: "action_portal" (portal row) or "action_guide" (call-protect page).
 */
public class CallNoteListActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Shows each CallInfo in two text lines; refilled whole by loadNotes.
     */
    private ArrayAdapter<CallInfo> adapter;
    /**
     * Number of the note the remove dialog was opened for.
     */
    private String pendingNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first, so a dialog result that arrives after recreation still removes the note
        // that was tapped.
        if (savedInstanceState != null) {
            pendingNumber = savedInstanceState.getString("pending_number");
        }
        setContentView(R.layout.activity_call_note_list);
        // Only the title is overridden from the default toolbar config.
        ToolbarLayout.attach(this, (ViewGroup) findViewById(R.id.toolbar_container), new DefaultToolbarConfig() {
            @Override
            public CharSequence getTitle() {
                return getText(R.string.portal_setting_item_title_call_note);
            }
        });
        // simple_list_item_2 with text1 as the field the base adapter fills, so text1 is always
        // overwritten below.
        adapter = new ArrayAdapter<CallInfo>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter may reuse convertView; both lines are set again on every call,
                // so no stale text stays.
                View view = super.getView(position, convertView, parent);
                CallInfo info = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(PhoneContact.fromNumber(info.number).getDisplayNumber()
                        + "  " + DateFormat.getDateFormat(getContext()).format(new Date(info.time)));
                ((TextView) view.findViewById(android.R.id.text2)).setText(info.title);
                // Line one shows the number and date, line two the note title.
                return view;
            }
        };
        ListView listView = findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Loaded after the adapter is attached, so the list fills on first layout.
        loadNotes();

        // A missing action is logged as "null".
        AnalyticsLogger2.logEvent("call_note_list", "display", String.valueOf(getIntent().getAction()));
    }

    private void loadNotes() {
        // Clear then addAll replaces the list, so a deletion shows at once.
        adapter.clear();
        adapter.addAll(RemoteConfigManager.getInstance().getAppConfigStore().listNotes());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when no dialog was opened; putString stores that too.
        outState.putString("pending_number", pendingNumber);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored before the dialog opens, since the dialog's result carries no note data.
        pendingNumber = adapter.getItem(position).number;
        // Request code 1 is what onActivityResult checks for this dialog.
        TouchLockCommons.startActivityForResultSafely(this, new Intent("action_remove_call_note", null, this, BasicDialogActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The remove dialog returns RESULT_OK for "delete".
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Deletes by the stored number, then reloads so the list matches the store.
            RemoteConfigManager.getInstance().getAppConfigStore().deleteNote(pendingNumber);
            loadNotes();
        }
    }
}
