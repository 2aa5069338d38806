/*
 * A switch preference that starts or pauses the server through ServerService when toggled. It
 * stays disabled until the configuration flag is set: every constructor calls updateEnabled, and
 * SettingsFragment calls it again when the flag changes. Before each bind it strips the change
 * listener from the Switch inside the row. That way, setting the checked state during binding does
 * not fire a listener left on a reused view.
 */
package fr.zennofen.mediaplayer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.server.ServerService;

public class VirtuelTabServerSwitchPreference extends SwitchPreference {

    public VirtuelTabServerSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateEnabled(context);

    }

    public VirtuelTabServerSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateEnabled(context);
    }

    public VirtuelTabServerSwitchPreference(Context context) {
        super(context, null);

        updateEnabled(context);

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Looks up the preference by the server-activated key. Switching on starts the server,
        // switching off stops it. Returning true lets the new value be saved.
        Preference vtPreference = findPreferenceInHierarchy(getContext().getString(R.string.pref_key_is_server_activated));


        vtPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if ((Boolean) newValue) {
                Log.e("SwitchPref", "ServerService.startserver");
                ServerService.startServer(getContext());
            } else {
                ServerService.pauseServer(getContext());
            }


            Log.e("VirtuelTabServer", newValue.toString());


            return true;
        });


        return super.onCreateView(parent);
    }
    @Override
    protected void onBindView(View view) {
        // Must run before super.onBindView, which sets the switch's checked state from the stored
        // value.
        clearListenerInViewGroup((ViewGroup) view);
        super.onBindView(view);
    }

    /**
     * Clears {@link android.widget.CompoundButton.OnCheckedChangeListener} recursively on any child
     * {@link android.widget.Switch} views.
     *
     * @param viewGroup - any view in which the switch might be a child
     */
    private void clearListenerInViewGroup(final ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        final int childViewCount = viewGroup.getChildCount();
        for (int i = 0; i < childViewCount; i++) {
            final View view = viewGroup.getChildAt(i);


            if (view instanceof Switch) {
                // Clear the listener now
                ((Switch) view).setOnCheckedChangeListener(null);
                // Stops at the first Switch in this group. The return exits only this level, so a
                // parent call keeps scanning its remaining children.
                return;
            } else if (view instanceof ViewGroup) {
                clearListenerInViewGroup((ViewGroup) view);
            }
        }
    }
    public void updateEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing flag reads as false, so the switch stays disabled on a device that was never
        // configured.
        boolean isAlreadyConfig = sharedPreferences.getBoolean(getContext().getString(R.string.pref_key_is_config), false);
        setEnabled(isAlreadyConfig);

    }
}
