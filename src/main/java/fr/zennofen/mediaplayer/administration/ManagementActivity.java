package fr.zennofen.mediaplayer.administration;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import fr.zennofen.mediaplayer.R;

/**
 * Administration screen. Shows the initialization while the box is not initialized, else the
 * content update. InitSectionFragment replaces itself with UpdateFragment once initialized.
 */
public class ManagementActivity extends AppCompatActivity {

    private static final String TAG_INIT_FRAGMENT = "initSectionFragment";
    private static final String TAG_UPDATE_FRAGMENT = "updateContentsSectionFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management);

        // On a re-creation the fragment manager restores the fragment shown.
        if (savedInstanceState == null) {
            boolean initialized = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(getString(R.string.pref_key_initialized), false);

            Fragment fragment;
            String tag;
            if (initialized) {
                fragment = new UpdateFragment();
                tag = TAG_UPDATE_FRAGMENT;
            } else {
                fragment = new InitSectionFragment();
                tag = TAG_INIT_FRAGMENT;
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, fragment, tag)
                    .commit();
        }
    }
}
