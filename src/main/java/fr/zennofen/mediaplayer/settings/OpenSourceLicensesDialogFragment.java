/*
 * Builds a framework AlertDialog whose message is every entry of the licences string array, joined
 * by blank lines, with one button that dismisses it; newInstance takes no arguments, so there is
 * no state to carry across recreation.
 */
package fr.zennofen.mediaplayer.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import fr.zennofen.mediaplayer.R;

/**
 * Lists the open source libraries the application ships, with their licences.
 */
public class OpenSourceLicensesDialogFragment extends DialogFragment {

    public static OpenSourceLicensesDialogFragment newInstance() {
        return new OpenSourceLicensesDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With entries "a" and "b" the message reads "a\n\nb".
        String[] licences = getResources().getStringArray(R.array.settings_open_source_licences);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_open_source_licences_title)
                .setMessage(TextUtils.join("\n\n", licences))
                .setPositiveButton("Fermer", (dialog, which) -> dialog.dismiss())
                .create();
    }
}
