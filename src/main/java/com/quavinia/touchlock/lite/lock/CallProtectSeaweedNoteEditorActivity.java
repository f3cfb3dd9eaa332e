/*
 * Lets the user edit a note for a phone number. onCreate takes the number, call duration and
 * display count from saved state or the launching intent, shows the contact, and prefills the
 * editor from the app config store's note for that number. The save button, the home key and
 * LockedFlag or PositionState events all call finish. finish stores the editor text with
 * TouchLockCommons.savePreference under the number, then calls showCallEndSeaweed with the display
 * count plus one. The EventBus and home-key registrations made in onCreate are undone in
 * onDestroy.
 */
package com.quavinia.touchlock.lite.lock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.call.CallInfo;
import com.quavinia.touchlock.lite.call.PhoneContact;
import com.quavinia.touchlock.lite.lock.event.LockedFlag;
import com.quavinia.touchlock.lite.lock.event.PositionState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallProtectSeaweedNoteEditorActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private String number;
    private long duration;
    private int displayTimes;

    private EditText noteEditor;
    private TouchLockCommons.HomeKeyReceiver finishListener;

    @Override
    public void finish() {
        super.finish();

        // With no number there is no key for the note, so saving and reshowing are skipped. With a
        // number, this reads noteEditor, which onCreate must already have assigned.
        if (!TextUtils.isEmpty(number)) {
            String content = noteEditor.getText().toString();
            // Empty text is passed to savePreference as well; only the analytics event below is
            // skipped for it.
            TouchLockCommons.savePreference(number, content);

            if (!TextUtils.isEmpty(content)) {
                // Logs only the length, never the text: a 12-character note logs "12".
                AnalyticsLogger2.logEvent("call_end_note_editor_content_length", String.valueOf(content.length()), "", 1);
            }

            // The count grows by one on each pass: an editor opened with displayTimes 2 reshows
            // with 3.
            WindowLayoutHelper.showCallEndSeaweed(number, duration, displayTimes + 1);
        }

        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_protect_note);

        // Saved state wins over the intent, so the values survive recreation. onSaveInstanceState
        // writes the same three keys.
        if (savedInstanceState != null) {
            number = savedInstanceState.getString("number");
            duration = savedInstanceState.getLong("duration", 0);
            displayTimes = savedInstanceState.getInt("displayTimes", 0);

        } else {
            number = getIntent().getStringExtra("number");
            duration = getIntent().getLongExtra("duration", 0);
            displayTimes = getIntent().getIntExtra("displayTimes", 0);
        }

        findViewById(R.id.btn_save).setOnClickListener(this);
        PhoneContact contact = PhoneContact.fromNumber(number);

        ((TextView) findViewById(R.id.title)).setText(contact.getDisplayNumber());
        ((ImageView) findViewById(R.id.icon)).setImageDrawable(contact.getIconDrawable());

        noteEditor = findViewById(R.id.note);
        CallInfo callInfo = RemoteConfigManager.getInstance().getAppConfigStore().findNote(number);
        // With no stored note for the number, the editor starts empty.
        noteEditor.setText(callInfo != null ? callInfo.title : "");

        // Places the cursor after the prefilled text, for example at index 5 for "hello".
        noteEditor.setSelection(noteEditor.getText().length());

        EventBus.getDefault().register(this);

        // The listener is kept in a field so that onDestroy unregisters the same instance.
        TouchLockCommons.registerHomeKeyReceiver(this, finishListener = new TouchLockCommons.HomeKeyReceiver() {
            @Override
            public void onHomeKey() {
                CallProtectSeaweedNoteEditorActivity.this.finish();
            }
        });

        AnalyticsLogger2.logEvent("call_end_note_editor", "display", "", 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        TouchLockCommons.unregisterHomeKeyReceiver(this, finishListener);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockedFlag event) {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("number", number);
        outState.putLong("duration", duration);
        outState.putInt("displayTimes", displayTimes);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PositionState event) {
        finish();
    }
}
