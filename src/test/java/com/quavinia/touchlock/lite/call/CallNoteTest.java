/*
 * Drives the after-call note flow end to end under Robolectric. CallHarness phone-state broadcasts
 * make CallProtectService show overlays, and the tests click through those overlays and the note
 * editor. Each result is checked both on screen and in the CallNoteDao that notes() returns. Notes
 * are keyed by the caller's number, so every test writes and looks up "5551234". openEditor must
 * run before save, because the editor exists only once the call-end layout's edit click has
 * started it and the test has built it from the captured intent.
 */
package com.quavinia.touchlock.lite.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.database.CallNoteDao;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.lock.CallProtectSeaweedNoteEditorActivity;
import com.quavinia.touchlock.lite.lock.layout.CallProtectLayout;
import com.quavinia.touchlock.lite.lock.layout.CallProtectSeaweedCallEndLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class CallNoteTest extends CallHarness {

    /**
     * Fetches the store from the RemoteConfigManager singleton on every call, so asserts see what
     * the activities and layouts wrote through that same instance.
     */
    CallNoteDao notes() {
        return RemoteConfigManager.getInstance().getAppConfigStore();
    }

    /** Taps the call-end layout's edit button and opens the editor it starts. */
    Activity openEditor(CallProtectSeaweedCallEndLayout callEnd) {
        callEnd.findViewById(R.id.btn_edit).performClick();
        // Lets the click's posted work run for up to a second, so the activity start is recorded
        // before it is read back.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Consumes the recorded start; if nothing was started this is null and the next line fails
        // on getComponent before the assert.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallProtectSeaweedNoteEditorActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so the editor receives exactly the extras the call-end
        // layout put in it.
        return Robolectric.buildActivity(CallProtectSeaweedNoteEditorActivity.class, intent).setup().get();
    }

    void save(Activity editor, String note) {
        ((EditText) editor.findViewById(R.id.note)).setText(note);
        editor.findViewById(R.id.btn_save).performClick();
        // Runs what the save click posted, such as bringing the call-end layout back, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void noteWrittenAfterCallIsStoredListedAndRemoved() throws Exception {
        // Turns a protection on; with none on, a phone-state broadcast starts nothing (see
        // CallProtectTest) and no call-end layout would follow.
        RemoteConfigManager.getInstance().getPreferenceStore().setPreventFaceTouching(true);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        // the call started 65 s ago by the wall clock the service reads
        Field start = CallProtectService.class.getDeclaredField("callStartMillis");
        start.setAccessible(true);
        // Backdates the start by 65 000 ms, which the call-end layout shows as 65 s = 1 min 5 s,
        // so "01:05".
        start.set(service(CallProtectService.class), System.currentTimeMillis() - 65_000);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The call-end layout comes after a delay, so the looper is run one second ahead.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        CallProtectSeaweedCallEndLayout callEnd = overlay(CallProtectSeaweedCallEndLayout.class);
        assertEquals("01:05", ((TextView) callEnd.findViewById(R.id.time)).getText().toString());

        // The leading and trailing spaces are trimmed on save, as the next assert expects.
        save(openEditor(callEnd), "  Call back about the invoice ");
        assertEquals("Call back about the invoice", notes().findNote("5551234").title);
        // Fetched again rather than reusing callEnd, so the check reads whatever layout is on
        // screen after the save.
        callEnd = overlay(CallProtectSeaweedCallEndLayout.class);
        assertEquals("the call-end layout is back with the note", "Call back about the invoice",
                ((TextView) callEnd.findViewById(R.id.note)).getText().toString());

        // The list activity reads the same store, so it holds exactly the one saved note.
        Activity list = Robolectric.buildActivity(CallNoteListActivity.class, new Intent("action_portal")).setup().get();
        ListView listView = list.findViewById(android.R.id.list);
        assertEquals(1, listView.getAdapter().getCount());
        // A row's text2 view carries the note title.
        TextView row = (TextView) listView.getAdapter().getView(0, null, listView).findViewById(android.R.id.text2);
        assertEquals("Call back about the invoice", row.getText().toString());

        // A row click asks for confirmation through BasicDialogActivity, started for a result.
        listView.performItemClick(null, 0, 0);
        Intent remove = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BasicDialogActivity.class.getName(), remove.getComponent().getClassName());
        // Answering RESULT_OK removes the note, and both the adapter count and the store show it
        // at once.
        shadowOf(list).receiveResult(remove, Activity.RESULT_OK, null);
        assertEquals(0, listView.getAdapter().getCount());
        assertNull(notes().findNote("5551234"));
    }

    @Test
    public void guardShowsTheCallersNoteAndSavesItsEdit() throws Exception {
        // Stored before the ring, so the guard can show it as its preview.
        notes().saveNote("5551234", "Owes me lunch");
        RemoteConfigManager.getInstance().getPreferenceStore().setPreventAnswerTheCall(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // A near reading held 600 ms while ringing with pocket protection on brings up the guard.
        proximity(0f, 600);
        CallProtectLayout guard = overlay(CallProtectLayout.class);
        assertEquals("Owes me lunch", ((TextView) guard.findViewById(R.id.note_preview)).getText().toString());

        // Edit swaps in an editor on the guard itself, and Done writes straight to the store
        // without leaving the overlay.
        guard.findViewById(R.id.btn_edit_note).performClick();
        ((EditText) guard.findViewById(R.id.note_editor)).setText("Owes me dinner");
        guard.findViewById(R.id.btn_done).performClick();
        assertEquals("Owes me dinner", notes().findNote("5551234").title);
    }

    @Test
    public void clearedNoteLeavesTheListAndTheCount() throws Exception {
        notes().saveNote("5551234", "Old note");
        assertEquals(1, notes().countNotes());
        // The editor reads "number" and "duration" from its extras; the stored note for that
        // number fills the field.
        Intent intent = new Intent(app, CallProtectSeaweedNoteEditorActivity.class)
                .putExtra("number", "5551234").putExtra("duration", 1000L);
        Activity editor = Robolectric.buildActivity(CallProtectSeaweedNoteEditorActivity.class, intent).setup().get();
        assertEquals("Old note", ((EditText) editor.findViewById(R.id.note)).getText().toString());
        // An empty text deletes the note instead of storing an empty one, so both the count and
        // the list drop to empty.
        save(editor, "");
        assertEquals(0, notes().countNotes());
        assertTrue(notes().listNotes().isEmpty());
    }
}
