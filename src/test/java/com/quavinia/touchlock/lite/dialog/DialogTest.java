/*
 * Builds the dialog activities with chosen actions and checks what their buttons do: the result
 * code returned to the caller, the activity or MainService start they record, and the
 * PreferenceStore toggles and counters they change. show() points the intent at the given class
 * and runs the activity through setup. click() presses a view and advances the main looper 700 ms,
 * so delayed finishes and starts happen before the asserts. nextActivity() and nextService() each
 * consume one recorded start, and return null when none is left.
 */
package com.quavinia.touchlock.lite.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.AgentActivity;
import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The dialog activities for the actions the code sends them, and their buttons. */
public class DialogTest extends AppTest {
    /**
     * Passed as the intent's data Uri; the dialogs hand it back as the action of the lock they
     * request.
     */
    static final String LOCK = "ACTION_LOCK_SCREEN_FROM_NOTIFICATION";

    static <T extends Activity> T show(Class<T> type, Intent intent) {
        // setClass replaces any component the intent had, so an intent captured from an earlier
        // start can be shown as another class.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    static void click(Activity dialog, int id) {
        dialog.findViewById(id).performClick();
        // 700 ms covers the delay before a button's finish or follow-up start happens.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
    }

    static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Checks that a button asked MainService to lock with the given action, marked as coming
     * through the pre-lock dialog.
     */
    static void assertLockRequested(String action) {
        Intent lock = nextService();
        assertEquals(MainService.class.getName(), lock.getComponent().getClassName());
        assertEquals(action, lock.getAction());
        assertTrue(lock.getBooleanExtra("EXTRA_LOCK_VIA_PRE_LOCK_DIALOG", false));
    }

    @Test
    public void callProtectDialogLaterLocksThenOffersTheSimpleDialog() {
        PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
        Intent fromLock = new Intent("action_new_feature_call_protect_from_lock_first_time", Uri.parse(LOCK));
        ImageDialogActivity first = show(ImageDialogActivity.class, fromLock);
        // The first Later turns the simple follow-up on, sets a minimum of 3 locks before the
        // dialog shows again, and then locks.
        click(first, R.id.negative_button);
        assertTrue(first.isFinishing());
        assertEquals("state_on", store.getToggleState("state_show_new_feature_call_protect_simple"));
        assertEquals(3L, store.getLongOrZero("count_minimum_lock_times_to_show_new_feature_call_protect_dialog"));
        assertLockRequested(LOCK);

        // A copy of the intent, since show() changes the one it is given.
        ImageDialogActivity second = show(ImageDialogActivity.class, new Intent(fromLock));
        // The second Later turns the simple state off, disables the dialog, and opens the simple
        // dialog.
        click(second, R.id.negative_button);
        assertEquals("state_off", store.getToggleState("state_show_new_feature_call_protect_simple"));
        assertFalse(store.getBoolean("toggle_show_new_feature_call_protect_dialog", true));
        Intent simple = nextActivity();
        assertEquals("action_new_feature_call_protect_simple", simple.getAction());
        assertEquals(BasicDialogActivity.class.getName(), simple.getComponent().getClassName());

        BasicDialogActivity done = show(BasicDialogActivity.class, simple);
        // The simple dialog has only its positive button, which locks.
        assertEquals(View.GONE, done.findViewById(R.id.negative_button).getVisibility());
        click(done, R.id.positive_button);
        assertLockRequested(LOCK);

        // Go opens the call-protect settings instead
        click(show(ImageDialogActivity.class, fromLock), R.id.positive_button);
        // Go on the same dialog opens the call-protect settings and requests no lock.
        assertEquals("action_settings_new_feature_call_protect", nextActivity().getAction());
        assertNull(nextService());
    }

    @Test
    public void buttonsTakeTheirBuilderLookAndWeight() {
        // Enable is bold, white and green-backed with weight 3 beside a normal gray button with
        // weight 2, so it takes 3/5 of the row.
        BasicDialogActivity dialog = show(BasicDialogActivity.class, new Intent("action_fingerprints_disabled_lock"));
        TextView enable = dialog.findViewById(R.id.positive_button);
        TextView other = dialog.findViewById(R.id.negative_button);
        assertEquals(dialog.getString(R.string.common_btn_enable), enable.getText().toString());
        assertEquals(Typeface.BOLD, enable.getTypeface().getStyle());
        // A null typeface counts as NORMAL, which is 0.
        assertEquals(Typeface.NORMAL, other.getTypeface() == null ? 0 : other.getTypeface().getStyle());
        assertEquals(dialog.getColor(R.color.color_white), enable.getCurrentTextColor());
        assertEquals(dialog.getColor(R.color.color_deep_gray), other.getCurrentTextColor());
        assertEquals(R.drawable.dialog_activity_button_color_green, shadowOf(enable.getBackground()).getCreatedFromResId());
        assertEquals(3f, ((LinearLayout.LayoutParams) enable.getLayoutParams()).weight, 0f);
        assertEquals(2f, ((LinearLayout.LayoutParams) other.getLayoutParams()).weight, 0f);
        click(dialog, R.id.negative_button);
        // The other button opens a screen tagged with the dialog it came from.
        assertEquals("from_fingerprint_disabled_dialog", nextActivity().getStringExtra("extra_from"));
    }

    @Test
    public void dialogsAnswerTheirCaller() {
        // Negative answers RESULT_CANCELED and positive RESULT_OK, each tested on its own fresh
        // dialog.
        BasicDialogActivity dismiss = show(BasicDialogActivity.class, new Intent("action_dismiss_main_notification"));
        click(dismiss, R.id.negative_button);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dismiss).getResultCode());
        dismiss = show(BasicDialogActivity.class, new Intent("action_dismiss_main_notification"));
        click(dismiss, R.id.positive_button);
        assertEquals(Activity.RESULT_OK, shadowOf(dismiss).getResultCode());

        BasicDialogActivity reward = show(BasicDialogActivity.class, new Intent("action_reward_ad"));
        // The reward dialog's content includes the number "5".
        assertTrue(((TextView) reward.findViewById(R.id.content)).getText().toString().contains("5"));
        click(reward, R.id.positive_button);
        assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());

        // In the image-button variant, right accepts, while left opens the purchase page in
        // MainActivity and answers cancel.
        ImageButtonDialogActivity choose = show(ImageButtonDialogActivity.class, new Intent("action_reward_ad"));
        click(choose, R.id.btn_right);
        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        choose = show(ImageButtonDialogActivity.class, new Intent("action_reward_ad"));
        click(choose, R.id.btn_left);
        Intent purchase = nextActivity();
        assertEquals(MainActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("action_page_purchase", purchase.getAction());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(choose).getResultCode());
    }

    @Test
    public void privacyPolicyIgnoresBackAndAgreeClearsItsToggle() {
        PreferenceStore store = RemoteConfigManager.getInstance().getPreferenceStore();
        store.putBoolean("toggle_show_privacy_policy_dialog", true);
        BasicDialogActivity policy = show(BasicDialogActivity.class, new Intent("action_privacy_policy"));
        // Back is ignored, and the dialog stays until Agree.
        policy.onBackPressed();
        assertFalse(policy.isFinishing());
        click(policy, R.id.positive_button);
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        // Agreeing writes the privacy toggle to false.
        assertFalse(store.getBoolean("toggle_show_privacy_policy_dialog", true));
    }

    @Test
    public void unknownActionsAndBadConfigsCloseAtOnce() {
        // An unknown action, an action the class does not handle, and a config with a titleColor
        // it can't map all finish during setup.
        assertTrue(show(BasicDialogActivity.class, new Intent("action_nothing")).isFinishing());
        assertTrue(show(ImageDialogActivity.class, new Intent("action_privacy_policy")).isFinishing());
        assertTrue(show(ImageButtonDialogActivity.class, new Intent("action_privacy_policy")).isFinishing());
        assertTrue(show(BasicDialogActivity.class, new Intent("action_remote_messaging_link")
                .putExtra("extra_dialog_config", "{\"title\":\"T\",\"titleColor\":\"PINK\"}")).isFinishing());
    }

    @Test
    public void remoteLinkDialogOpensTheLinkInItsViewer() {
        Uri link = Uri.parse("https://example.com/x");
        // A config with only content and negative fields hides the title and the positive button,
        // and the negative just closes without opening anything.
        Intent intent = new Intent("action_remote_messaging_link", link)
                .putExtra("extra_link_viewer", "system")
                .putExtra("extra_dialog_config", "{\"content\":\"C\",\"contentColor\":\"GRAY\","
                        + "\"negativeBtn\":\"No\",\"negativeBtnColor\":\"DARK_GRAY\",\"negativeBtnWeight\":\"2\"}");
        BasicDialogActivity dialog = show(BasicDialogActivity.class, intent);
        assertEquals(View.GONE, dialog.findViewById(R.id.title).getVisibility());
        assertEquals("C", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.positive_button).getVisibility());
        click(dialog, R.id.negative_button);
        assertTrue(dialog.isFinishing());
        assertNull(nextActivity());

        // Replaces only the config, so the link and the "system" viewer extras stay, and Open
        // routes the link to AgentActivity with the system-browser action.
        intent.putExtra("extra_dialog_config", "{\"title\":\"T\",\"titleColor\":\"BLUE\","
                + "\"positiveBtn\":\"Open\",\"positiveBtnColor\":\"GREEN\",\"positiveBtnWeight\":\"1\"}");
        click(show(BasicDialogActivity.class, intent), R.id.positive_button);
        Intent open = nextActivity();
        assertEquals(AgentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ACTION_REMOTE_MESSAGE_OPEN_LINK_SYSTEM_BROWSER", open.getAction());
        assertEquals(link, open.getData());
    }

    @Test
    public void newFeatureKeyDialogsLockAfterOk() {
        // Each new-feature key dialog locks with the action carried in its data Uri.
        click(show(ImageDialogActivity.class, new Intent("action_new_feature_lock_soft_key",
                Uri.parse("ACTION_LOCK_KEY_FROM_SHORTCUT"))), R.id.positive_button);
        assertLockRequested("ACTION_LOCK_KEY_FROM_SHORTCUT");
        click(show(ImageDialogActivity.class, new Intent("action_new_feature_lock_virtual_key",
                Uri.parse("ACTION_LOCK_KEY_FROM_NOTIFICATION_ICON"))), R.id.positive_button);
        assertLockRequested("ACTION_LOCK_KEY_FROM_NOTIFICATION_ICON");
    }
}
