package fr.zennofen.mediaplayer.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SettingsFragment. It is a FragmentActivity (AppCompat) because the fragment shows its
 * licences dialog through getSupportFragmentManager.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingsFragment is a framework PreferenceFragment, so it goes through the framework
        // fragment manager. Once added it is restored with the activity.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
