/*
 * Shows the settings screen and reacts both to preference edits and to local broadcasts about the
 * configuration exchange with the API. While started, it handles shared-preference changes by key:
 * it updates list summaries, restarts UPnP, reschedules the updater or re-checks the server
 * switch. It also receives four broadcast actions that drive a single progress dialog or show an
 * error alert. Both listeners are added in onStart and removed in onStop, so nothing is handled
 * while the fragment is stopped.
 */
package fr.zennofen.mediaplayer.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getName()
            ;
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        Preference pref = findPreference(getString(R.string.pref_key_deviceIdentifierv2));
        // Shows the chosen entry's label rather than its stored value as the summary.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }

        // The preferences XML must define this key, or licencesPref is null and the next line
        // throws.
        Preference licencesPref = findPreference("openSourceLicences");
        licencesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                final OpenSourceLicensesDialogFragment fragment = OpenSourceLicensesDialogFragment.newInstance();
                // The cast requires the hosting activity to be a FragmentActivity, because the
                // dialog fragment is shown through the support fragment manager.
                fragment.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "LicensesDialog");

                return true;
            }
        });

    }

    /**
     * Handles the four actions registered in registerReceiver. Each intent must carry extras,
     * since getExtras() is used without a null check. A missing "detail" becomes "Error", and a
     * missing "result" reads as false.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(VirtuelTabServerDialogPreference.ACTION_VALIDATE_SEND_CONFIG) ||
                    intent.getAction().equals("ACTION_INTENT_TOKEN") ||
                    intent.getAction().equals("ACTION_INTENT_BOX_CONFIG") ||
                    intent.getAction().equals("ACTION_INTENT_BOX_CONNECT")
                    ) {
                Log.e(TAG, intent.getAction());

                Bundle bundle = intent.getExtras();
                String detail;
                if (bundle.getString("detail") != null) {
                    detail = bundle.getString("detail");
                } else {
                    detail = "Error";
                }
                boolean result = bundle.getBoolean("result");
                // The validate action always opens or updates the progress dialog, whatever its
                // result; the other three do so only on success. For example, ACTION_INTENT_TOKEN
                // with result false dismisses any open progress dialog and shows the alert with
                // the detail text.
                if (result || intent.getAction().equals(VirtuelTabServerDialogPreference.ACTION_VALIDATE_SEND_CONFIG)) {
                    // Only one progress dialog exists at a time; later successful steps reuse it
                    // and just change its message.
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(getActivity(),
                                "Connexion à l'api",
                                "Envoie de données.\n\nVeuillez patientez...",
                                true);
                    }
                    progressDialog.setMessage(detail);
                    // A successful box-connect closes the dialog and clears the field, so the next
                    // sequence creates a fresh one.
                    if (intent.getAction().equals("ACTION_INTENT_BOX_CONNECT")){
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Erreur ")
                            .setMessage(detail+"\n\nVeuillez contacter le SAV.")
                            .setPositiveButton("Fermer", (dialog, which) -> dialog.cancel())
                            .show();


                }

            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        registerReceiver();
    }

    @Override
    public void onStop() {
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        LocalBroadcastManager
                .getInstance(getActivity())
                .unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference connectionPref = findPreference(key);

        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.setSummary(listPref.getEntry());

        }
        if (key.equals(getString(R.string.pref_key_deviceIdentifierv2))) {
            // A changed device identifier is broadcast locally, so a receiver elsewhere can
            // restart UPnP.
            sendMessageRestartUPNP();
        }
        if (key.equals(getString(R.string.pref_key_AutoConnect))) {
            UpdaterService.schedule(getActivity());
        }
        if (key.equals(getString(R.string.pref_key_is_config))) {
            // The preference under this key must be a VirtuelTabServerSwitchPreference, or the
            // cast fails. It is re-checked so the switch is enabled exactly when the configuration
            // flag is set.
            VirtuelTabServerSwitchPreference switchPreference =(VirtuelTabServerSwitchPreference) findPreference(getString(R.string.pref_key_is_server_activated));
            switchPreference.updateEnabled(getActivity());
        }
    }

   private void sendMessageRestartUPNP() {
        Intent intent = new Intent("Message To Restart UPNP");
        intent.putExtra("MessageUpnp", "restart UPNP");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void registerReceiver () {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VirtuelTabServerDialogPreference.ACTION_VALIDATE_SEND_CONFIG);
        intentFilter.addAction("ACTION_INTENT_TOKEN");
        intentFilter.addAction("ACTION_INTENT_BOX_CONFIG");
        intentFilter.addAction("ACTION_INTENT_BOX_CONNECT");

        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

}
