/*
 * Drives the settings screen through its list rows and dialogs under Robolectric and checks each
 * change in shared preferences, in the scheduled alarm, in local broadcasts and in the box
 * configuration. Rows are found in the PreferenceFragment's ListView by key or title and clicked,
 * then the main looper is idled so dialogs and handlers run. Configuring the box goes through
 * Token, BoxConfig and BoxConnect over the network, so await polls for up to 15 seconds while
 * idling the looper. setUp resets the LocalBroadcastManager singleton and gives the device a fixed
 * ANDROID_ID.
 */
package fr.zennofen.mediaplayer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import fr.zennofen.mediaplayer.MainActivity;
import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.TestContent;

/**
 * The settings screen as the user drives it: each preference stored and acted on, and the box
 * configuration sent to the publisher stand-in through Token, BoxConfig and BoxConnect.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    private SharedPreferences prefs;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The broadcast manager outlives a test: receivers of earlier tests' screens are dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TestContent.initialized(context);
        // Every device has one; Robolectric leaves it unset.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /**
     * setup runs the activity through create, start and resume; the preference fragment sits in
     * android.R.id.content.
     */
    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sleeps 20 ms and idles the looper between checks, then asserts the condition once more, so a
     * timeout fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Clicks the preference's row, as the user does. */
    private Preference click(int keyOrTitle) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        String text = context.getString(keyOrTitle);
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            // Matches the key or the title, because the box and licence rows are clicked by their
            // title string.
            if (text.equals(p.getKey()) || text.equals(String.valueOf(p.getTitle()))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return p;
            }
        }
        throw new AssertionError("no preference " + text);
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, cast to AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsStoreAndActOnEachPreferenceAndConfigureTheBox() throws Exception {
        open();
        // Collects every UPnP message broadcast after the screen opens.
        List<String> upnp = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                upnp.add(intent.getStringExtra(MainActivity.MESSAGE_UPNP));
            }
        }, new IntentFilter(MainActivity.MESSAGE_FOR_RESTARTUPNP_LABEL));

        // Device identifier: the chosen entry is stored, shown, and UPnP is restarted.
        ListPreference device = (ListPreference) click(R.string.pref_key_deviceIdentifierv2);
        // Item 3 stores the value "3", whose entry is shown as the summary "Boîtier 3".
        dialog().getListView().performItemClick(null, 3, 3);
        idle();
        assertEquals("3", prefs.getString(context.getString(R.string.pref_key_deviceIdentifierv2), null));
        assertEquals("Boîtier 3", device.getSummary());
        assertEquals(MainActivity.MESSAGE_RESTARTUPNP, upnp.get(0));

        // Auto-connect time: stored as a long, and the daily update follows it.
        click(R.string.pref_key_AutoConnect);
        // The TimePicker is found by a depth-first search of the dialog's views.
        TimePicker picker = find(dialog().getWindow().getDecorView(), TimePicker.class);
        picker.setCurrentHour(5);
        picker.setCurrentMinute(42);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Calendar time = Calendar.getInstance();
        // Stored as epoch milliseconds; only the hour and minute are compared.
        time.setTimeInMillis(prefs.getLong(context.getString(R.string.pref_key_AutoConnect), 0));
        assertEquals(5, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(42, time.get(Calendar.MINUTE));
        assertEquals(DateFormat.getTimeFormat(context).format(time.getTime()), String.valueOf(fragment.findPreference(context.getString(R.string.pref_key_AutoConnect)).getSummary()));
        Calendar alarm = Calendar.getInstance();
        // The next alarm must fire at the chosen 5:42.
        alarm.setTimeInMillis(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(5, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(42, alarm.get(Calendar.MINUTE));

        // A checkbox stores its state.
        click(R.string.pref_key_Display_16_9);
        // Reads false with a default of true, so the click turned a stored or default true to
        // false.
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_key_Display_16_9), true));

        // Box dialog: school number and box id sent through Token, BoxConfig and BoxConnect; the
        // progress dialog shows and closes, the box is configured and the server switch enabled.
        click(R.string.settings_server_config_title);
        fill(dialog(), "4242", "BOX-8");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the configured flag and for the progress dialog to have been shown and then
        // closed.
        await(() -> prefs.getBoolean(context.getString(R.string.pref_key_is_config), false)
                && progress() != null && !progress().isShowing());
        // The summary ends with the school number and the box id line, labelled with
        // pref_id_box_hint.
        assertTrue(String.valueOf(boxPreference().getSummary()).endsWith(" : 4242\n" + context.getString(R.string.pref_id_box_hint) + " : BOX-8"));
        assertTrue(fragment.findPreference(context.getString(R.string.pref_key_is_server_activated)).isEnabled());

        // Once configured the dialog is read-only.
        click(R.string.settings_server_config_title);
        // A hidden positive button leaves only the negative one to close the dialog.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        TextView number = dialog().findViewById(R.id.edittext_num_autoecole);
        assertEquals("4242", number.getText().toString());
        assertFalse(number.isFocusable());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // Licences.
        click(R.string.settings_open_source_licences_title);
        // The licences dialog is looked up by its fragment tag.
        DialogFragment licences = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LicensesDialog");
        assertTrue(licences.getDialog().isShowing());
    }

    @Test
    public void emptyBoxIdIsReportedAndLeavesTheBoxUnconfigured() throws Exception {
        open();
        click(R.string.settings_server_config_title);
        fill(dialog(), "4242", "");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // dialog() differing from progress() means a newer dialog, the error alert, is now the
        // latest shown.
        await(() -> progress() != null && !progress().isShowing() && dialog() != progress());
        ShadowAlertDialog error = shadowOf(dialog());
        assertEquals("Erreur ", String.valueOf(error.getTitle()));
        // The error message names the empty id_box field.
        assertTrue(String.valueOf(error.getMessage()).contains("id_box"));
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_key_is_config), false));
        assertFalse(fragment.findPreference(context.getString(R.string.pref_key_is_server_activated)).isEnabled());
    }

    private Preference boxPreference() {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            // The box row is found by its type, not by a key.
            if (p instanceof VirtuelTabServerDialogPreference) return p;
        }
        return null;
    }

    /**
     * Depth-first search returning the first view of the type, the root included, or null when
     * none is found.
     */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void fill(Dialog dialog, String number, String box) {
        ((TextView) dialog.findViewById(R.id.edittext_num_autoecole)).setText(number);
        ((TextView) dialog.findViewById(R.id.edittext_id_box)).setText(box);
    }

    /**
     * The first ProgressDialog among the dialogs shown so far, or null when none has been shown.
     */
    private static Dialog progress() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.app.ProgressDialog) return d;
        }
        return null;
    }
}
