/*
 * Fills an about screen from the package manager and the default shared preferences: the app
 * version name, the client reference and name, and, only when the server preference is on, the two
 * server identifiers with their labels. When the layout has a toolbar, it becomes the action bar
 * with an up arrow, and onOptionsItemSelected closes the screen on that arrow.
 */
package fr.zennofen.mediaplayer;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AboutActivity extends AppCompatActivity {
    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        String versionName;
        TextView version_value = findViewById(R.id.version_value);
        TextView client_id_value = findViewById(R.id.client_id_value);
        TextView client_name_value = findViewById(R.id.client_name_value);
        TextView server_info_title_label = findViewById(R.id.server_info_title_label);
        TextView server_num_autoecole_value = findViewById(R.id.server_num_autoecole_value);
        TextView server_id_box_value = findViewById(R.id.server_id_box_value);
        TextView server_num_autoecole_label = findViewById(R.id.server_num_autoecole_label);
        TextView server_id_box_label = findViewById(R.id.server_id_box_label);

        Toolbar toolbar = findViewById(R.id.activity_about_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionbar = getSupportActionBar();
            if(actionbar != null)
                actionbar.setDisplayHomeAsUpEnabled(true);
        }

        // The version comes from this app's own package info; if that lookup fails, the screen
        // shows 0.0.0 rather than leaving the field empty.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "0.0.0";
            Log.e(TAG, "Cannot retrieve the app version name: "
                    + e.getMessage().toString());
        }
        // Each read supplies a default, so a fresh install with nothing saved shows Client 000,
        // XXXXX and the not-activated server title.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String accounting_ref = preferences.getString(getString(R.string.pref_key_accounting_ref),
                "Client 000");
        String client_name = preferences.getString(getString(R.string.pref_key_name),"XXXXX");
        boolean is_server_activated = preferences.getBoolean(getString(R.string.pref_key_is_server_activated), false);

        String server_num_autoecole = "";
        String server_id_box = "";
        // When the server is activated, missing server values appear as a dash. When it is not,
        // the four server views are set to GONE so they take no room, and only the title text
        // changes.
        if (is_server_activated == true) {
            server_info_title_label.setText(getString(R.string.about_server_info_title));
            server_num_autoecole_value.setVisibility(View.VISIBLE);
            server_id_box_value.setVisibility(View.VISIBLE);
            server_num_autoecole_label.setVisibility(View.VISIBLE);
            server_id_box_label.setVisibility(View.VISIBLE);

            server_num_autoecole = preferences.getString(getString(R.string.pref_key_num_autoecole),"-");
            server_id_box = preferences.getString(getString(R.string.pref_key_id_box),"-");

            server_num_autoecole_value.setText(server_num_autoecole);
            server_id_box_value.setText(server_id_box);
        }
        else {
            server_info_title_label.setText(getString(R.string.about_server_info_title_not_activate));
            server_num_autoecole_value.setVisibility(View.GONE);
            server_id_box_value.setVisibility(View.GONE);
            server_num_autoecole_label.setVisibility(View.GONE);
            server_id_box_label.setVisibility(View.GONE);
        }

        version_value.setText(versionName);
        client_id_value.setText(accounting_ref);
        client_name_value.setText(client_name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if ( id == android.R.id.home) {
            finish();
        }
        // True is returned for every item, so any menu selection counts as handled. Only the home
        // (up) item does anything: it finishes this activity and returns to the previous screen.
        return true;
    }
}
