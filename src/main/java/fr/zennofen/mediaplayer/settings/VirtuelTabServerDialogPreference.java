/*
 * A dialog preference that collects two identifiers, stores them in the default shared preferences
 * and sends a TokenRequest to the API. The configuration flag decides the dialog's mode. When it
 * is set, the fields are filled but read-only and only a close button is offered; otherwise the
 * user can edit and send. The flag is read at construction and again each time the dialog opens,
 * so a change in between takes effect on the next open. The summary is rebuilt from the stored
 * values on every call.
 */
package fr.zennofen.mediaplayer.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.modules.config.TokenRequest;

public class VirtuelTabServerDialogPreference extends DialogPreference implements DialogInterface.OnClickListener {

    /**
     * Action name that SettingsFragment registers for. For this action it keeps the progress
     * dialog open whatever the result extra holds.
     */
    public static final String ACTION_VALIDATE_SEND_CONFIG = "ACTION_VALIDATE_SEND_CONFIG";

    private static final String TAG = "VirtuelTabServerDialog...";
    private final SharedPreferences sharedPreferences;
    private boolean isAlreadyConfig;

    public VirtuelTabServerDialogPreference(Context context) {
        this(context, null);
    }

    public VirtuelTabServerDialogPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public VirtuelTabServerDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        isAlreadyConfig = sharedPreferences.getBoolean(getContext().getString(R.string.pref_key_is_config), false);
        if (isAlreadyConfig) {
            // A null positive text leaves the dialog without a send button, so a configured device
            // can only view and close.
            setPositiveButtonText(null);
            setNegativeButtonText("Fermer");
        } else {
            setPositiveButtonText("Envoyer");
            setNegativeButtonText("Annuler");
        }

    }



    @Override
    protected void showDialog(Bundle state) {
        // Re-read here because the flag can change after this preference was built.
        isAlreadyConfig = sharedPreferences.getBoolean(getContext().getString(R.string.pref_key_is_config), false);
        if (isAlreadyConfig) {
            setPositiveButtonText(null);
            setNegativeButtonText("Fermer");
        } else {
            setPositiveButtonText("Envoyer");
            setNegativeButtonText("Annuler");
        }
        super.showDialog(state);
    }

    TextInputEditText editTextNumAE;
    TextInputEditText editTextIdBox;

    @Override
    protected View onCreateDialogView() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.two_fields_dialog_preference, null);
        editTextNumAE = dialogView.findViewById(R.id.edittext_num_autoecole);
        editTextIdBox = dialogView.findViewById(R.id.edittext_id_box);
        String NumAutoecole = sharedPreferences.getString(getContext().getString(R.string.pref_key_num_autoecole), null);
        String IdBox = sharedPreferences.getString(getContext().getString(R.string.pref_key_id_box), null);
        if (NumAutoecole != null) {
            editTextNumAE.setText(NumAutoecole);
        }
        if (IdBox != null) {
            editTextIdBox.setText(IdBox);
        }
        // Turning off focus and clicks makes both fields read-only while they stay visible with
        // their saved values.
        if (isAlreadyConfig) {
            editTextNumAE.setFocusable(false);
            editTextNumAE.setFocusableInTouchMode(false);
            editTextNumAE.setClickable(false);
            editTextIdBox.setFocusable(false);
            editTextIdBox.setFocusableInTouchMode(false);
            editTextIdBox.setClickable(false);
        }
        return dialogView;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Both values are saved before the request is launched. apply() updates the in-memory
            // preferences at once and writes to disk in the background.
            sharedPreferences.edit().putString(getContext().getString(R.string.pref_key_num_autoecole), editTextNumAE.getText().toString())
                    .putString(getContext().getString(R.string.pref_key_id_box), editTextIdBox.getText().toString()).apply();
            ApiInterface.launchRequest(new TokenRequest(),getContext());
            // Passing getSummary() back to setSummary refreshes the displayed text from the values
            // just saved.
            setSummary(getSummary());

        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            onDialogClosed(false);
        }
    }

    @Override
    public CharSequence getSummary() {
        String NumAutoecole = sharedPreferences.getString(getContext().getString(R.string.pref_key_num_autoecole), null);
        String IdBox = sharedPreferences.getString(getContext().getString(R.string.pref_key_id_box), null);

        // Example: with number "123" saved and no box id, the result is the number hint, " : 123",
        // a line break, then the box id hint followed by " : ".
        String summary = getContext().getString(R.string.pref_num_autoecole_hint) + " : ";
        if (NumAutoecole != null) {
            summary += NumAutoecole;
        }
        summary += "\n";
        summary += getContext().getString(R.string.pref_id_box_hint) + " : ";
        if (IdBox != null) {
            summary += IdBox;
        }
        return summary;
    }


}
