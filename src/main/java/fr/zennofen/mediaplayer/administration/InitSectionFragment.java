/*
 * Runs a setup screen where the user enters an initialization code and, when the server-install
 * switch is on, a NumAutoecole value and an IdBox value, then sends them as an InitRequest. Text
 * watchers, the switch listener and the editor actions keep the send button enabled only while the
 * required fields are filled, and they move focus from field to field. A send shows a blocking
 * progress dialog, stores the box values in the default shared preferences and launches the
 * request. Local broadcasts, registered in onStart and removed in onStop, report the result: a
 * failure opens an error dialog that lets the user send again, and the final success starts the
 * updater service and swaps in UpdateFragment. The send path and the receiver share the
 * progressDialog field and the needInstallServer flag.
 */
package fr.zennofen.mediaplayer.administration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.modules.config.InitRequest;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;
import fr.zennofen.mediaplayer.util.Utils;

import java.lang.ref.WeakReference;

public class InitSectionFragment extends Fragment {
    private final String TAG = "InitSectionFragment";
    /**
     * The views are held only through weak references. Every listener and watcher reads the
     * references it needs and returns early, changing nothing, when any of them has been cleared.
     */
    private WeakReference<TextInputEditText> weakTextInputEditTextInitCode;
    private WeakReference<TextInputEditText> weakTextInputEditTextNumAutoecole;
    private WeakReference<TextInputEditText> weakTextInputEditTextIdBox;
    private WeakReference<TextInputLayout> weakTextInputLayoutNumAutoecoleContainer;
    private WeakReference<TextInputLayout> weakTextInputLayoutIdBoxContainer;
    private WeakReference<MaterialTextView> weakMaterialTextViewErrorInstallServer;
    private WeakReference<MaterialTextView> weakMaterialTextViewErrorCodeInit;
    private WeakReference<Button> weakButtonSend;
    private WeakReference<SwitchMaterial> weakSwitchMaterialInstallServer;
    /**
     * True when both box values are sent with the last InitRequest, false otherwise. It is sent
     * with the InitRequest and decides which broadcast counts as the last one.
     */
    boolean needInstallServer = false;

    /**
     * Holds the dialog on screen, or null when there is none. Each dismissal is followed by
     * setting this to null or to a new dialog, so the null checks before reuse stay valid.
     */
    private ProgressDialog progressDialog = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout and looks up the views here; onViewCreated attaches the
        // listeners and applies the saved values.
        final View view = inflater.inflate(R.layout.fragment_administration_initialization, container, false);
        weakButtonSend = new WeakReference<>(view.findViewById(R.id.button_send));
        weakTextInputEditTextInitCode = new WeakReference<>(view.findViewById(R.id.edittext_initialization_code));
        weakTextInputEditTextNumAutoecole = new WeakReference<>(view.findViewById(R.id.edittext_num_autoecole));
        weakTextInputEditTextIdBox = new WeakReference<>(view.findViewById(R.id.edittext_id_box));
        weakTextInputLayoutNumAutoecoleContainer = new WeakReference<>(view.findViewById(R.id.edittext_num_autoecole_container));
        weakTextInputLayoutIdBoxContainer = new WeakReference<>(view.findViewById(R.id.edittext_id_box_container));
        weakMaterialTextViewErrorCodeInit = new WeakReference<>(view.findViewById(R.id.error_message_code_init));
        weakMaterialTextViewErrorInstallServer = new WeakReference<>(view.findViewById(R.id.error_message_server_install));
        weakSwitchMaterialInstallServer = new WeakReference<>(view.findViewById(R.id.switch_ediplayserver));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        // The three saved values prefill the form, and the value saved under pref_key_token_id
        // becomes the initialization code.
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        String tokenId = null, numAutoecole = null, idBox = null;
        if (context != null) {
            tokenId = defaultSharedPreferences.getString(context.getString(R.string.pref_key_token_id), null);
            numAutoecole = defaultSharedPreferences.getString(context.getString(R.string.pref_key_num_autoecole), null);
            idBox = defaultSharedPreferences.getString(context.getString(R.string.pref_key_id_box), null);
        }
        // The listener is set before setChecked, so turning the switch on from saved values also
        // shows the box fields. The switch is turned on only when all three saved values exist.
        if (weakSwitchMaterialInstallServer.get() != null) {
            weakSwitchMaterialInstallServer.get().setOnCheckedChangeListener(onCheckedChangeListenerInstallServer);
            if (tokenId != null && numAutoecole != null && idBox != null) {
                weakSwitchMaterialInstallServer.get().setChecked(true);
            }
        }
        // Each watcher is attached before setText, so prefilling runs the same enable rules as
        // typing. Example: with all three values saved and the switch on, the code watcher
        // disables the button because the box fields are still empty. The NumAutoecole watcher
        // keeps it disabled because IdBox is empty, and the IdBox watcher finally enables it.
        if (weakTextInputEditTextInitCode.get() != null) {
            weakTextInputEditTextInitCode.get().addTextChangedListener(getTextWatcherInitCode());
            weakTextInputEditTextInitCode.get().setOnEditorActionListener(onEditorActionListenerInitCode);
            weakTextInputEditTextInitCode.get().setText(tokenId);
        }
        if (weakTextInputEditTextNumAutoecole.get() != null) {
            weakTextInputEditTextNumAutoecole.get().addTextChangedListener(getTextWatcherNumAutoecole());
            weakTextInputEditTextNumAutoecole.get().setOnEditorActionListener(onEditorActionListenerNumAutoecole);
            weakTextInputEditTextNumAutoecole.get().setText(numAutoecole);
        }
        if (weakTextInputEditTextIdBox.get() != null) {
            weakTextInputEditTextIdBox.get().addTextChangedListener(getTextWatcherIdBox());
            weakTextInputEditTextIdBox.get().setOnEditorActionListener(onEditorActionListenerIdBox);
            weakTextInputEditTextIdBox.get().setText(idBox);
        }
        if (weakButtonSend.get() != null) {
            weakButtonSend.get().setOnClickListener(onClickSend);
        }
    }

    // ==================== Envois de l'initialisation

    private final View.OnClickListener onClickSend = v -> {
        // All four views are required. If any of them has been cleared, the click does nothing and
        // the button stays enabled.
        if (weakTextInputEditTextInitCode.get() == null
                || weakTextInputEditTextNumAutoecole.get() == null
                || weakTextInputEditTextIdBox.get() == null
                || weakSwitchMaterialInstallServer.get() == null) {
            return;
        }
        final TextInputEditText textInputEditTextInitCode = weakTextInputEditTextInitCode.get();
        final TextInputEditText textInputEditTextNumAutoecole = weakTextInputEditTextNumAutoecole.get();
        final TextInputEditText textInputEditTextIdBox = weakTextInputEditTextIdBox.get();
        final SwitchMaterial switchMaterialInstallServer = weakSwitchMaterialInstallServer.get();
        // Désactive le bouton
        v.setEnabled(false);
        // A null Editable is sent as an empty code.
        String initCode = textInputEditTextInitCode.getText() != null ? textInputEditTextInitCode.getText().toString() : "";
        String numAutoecole = null, idBox = null;
        // The box values are read only while the switch is on, and an empty field gives null. For
        // example, with the switch on, NumAutoecole "12" and an empty IdBox, the call sends "12"
        // and null, and sendInitialization treats that as no server install.
        if (switchMaterialInstallServer.isChecked()) {
            if (textInputEditTextNumAutoecole.getText() != null && textInputEditTextNumAutoecole.getText().length() > 0) {
                numAutoecole = textInputEditTextNumAutoecole.getText().toString();
            }
            if (textInputEditTextIdBox.getText() != null && textInputEditTextIdBox.getText().length() > 0) {
                idBox = textInputEditTextIdBox.getText().toString();
            }
        }
        // Hides the keyboard through the focused view's window before the blocking dialog appears.
        hideSoftKeyboard();

        sendInitialization(initCode, numAutoecole, idBox);

    };

    /**
     * Shows the blocking progress dialog, stores the box values and launches the InitRequest when
     * the network is reachable. Without a network, it closes the dialog, enables the send button
     * again and shows a toast.
     */
    private void sendInitialization(final String initCode, final String numAutoecole, final String idBox) {
        // Affiche le chargement, à la place de celui d'un envoi précédent
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The last argument makes the dialog indeterminate, so it shows no percentage.
        progressDialog = ProgressDialog.show(
                getContext(),
                getResources().getString(R.string.init_progress_dialog_title),
                getResources().getString(R.string.init_progress_dialog_message),
                true
        );
        // Without a context, nothing is stored or sent.
        final Context context = getContext();
        if (context == null)
            return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both values must be present to be stored and to ask for the server install. If only
        // one is given, neither is stored.
        needInstallServer = numAutoecole != null && idBox != null;
        // When this send has no box values, values saved by an earlier send stay in preferences,
        // because nothing here removes them.
        if (needInstallServer) {
            preferences.edit().putString(getString(R.string.pref_key_id_box), idBox)
                    .putString(getString(R.string.pref_key_num_autoecole), numAutoecole)
                    .apply();
        }
        // Vérifie l'accés à internet
        if (Utils.checkInternetConnection(context)) {
            final String androidId = Utils.getAndroidId(context.getContentResolver());
            // needInstallServer is sent with the request and also tells the receiver which
            // broadcast ends the sequence, so it has to be set before the request starts.
            ApiInterface.launchRequest(new InitRequest(androidId, initCode, needInstallServer), context);
        } else {
            // Without a network the dialog closes and sending is allowed again, so the user can
            // retry.
            progressDialog.dismiss();
            progressDialog = null;
            if (weakButtonSend.get() != null) {
                weakButtonSend.get().setEnabled(true);
            }
            Toast.makeText(context, getString(R.string.network_missing), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus in the activity. With no activity, no
     * input service or no focused view, it does nothing.
     */
    public void hideSoftKeyboard() {
        final Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFocus = activity.getCurrentFocus();
            if (inputMethodManager != null && currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(activity
                        .getCurrentFocus()
                        .getWindowToken(), 0);
            }
        }
    }

    // ==================== De la saisie

    /**
     * Ajoute un Listener au code d'initialisation.
     * - Active/Désactive le bouton si au moins un caractère.
     */
    private TextWatcher getTextWatcherInitCode() {
        // When the code has text, this watcher hides the code error and enables sending only if
        // the switch is off or both box fields also have text. An empty code shows the error and
        // disables sending. The install-server error is left as it is.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Unused
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (weakTextInputEditTextNumAutoecole.get() == null
                        || weakTextInputEditTextIdBox.get() == null
                        || weakTextInputEditTextIdBox.get() == null
                        || weakMaterialTextViewErrorCodeInit.get() == null
                        || weakButtonSend.get() == null
                        || weakSwitchMaterialInstallServer.get() == null) {
                    return;
                }
                final TextInputEditText textInputEditTextNumAutoecole = weakTextInputEditTextNumAutoecole.get();
                final TextInputEditText textInputEditTextIdBox = weakTextInputEditTextIdBox.get();
                final MaterialTextView materialTextViewError = weakMaterialTextViewErrorCodeInit.get();
                final Button button = weakButtonSend.get();
                final SwitchMaterial switchMaterialInstallServer = weakSwitchMaterialInstallServer.get();
                // Si le champ comporte au moins un caractère
                if (charSequence.length() > 0) {
                    materialTextViewError.setVisibility(View.GONE);
                    // Example: code "A1", switch on, NumAutoecole "7" and an empty IdBox give
                    // false. With the switch off, the same fields give true, because the box
                    // fields no longer count.
                    button.setEnabled(textInputEditTextNumAutoecole.getText() != null && textInputEditTextIdBox.getText() != null
                            && (textInputEditTextNumAutoecole.getText().length() > 0 && textInputEditTextIdBox.getText().length() > 0 && switchMaterialInstallServer.isChecked()
                            || !switchMaterialInstallServer.isChecked()));
                } else {
                    materialTextViewError.setVisibility(View.VISIBLE);
                    button.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unused
            }
        };
    }

    /**
     * Ajoute un Listener au numéro d'auto-école.
     * - Active/Désactive le bouton si au moins un caractère.
     */
    private TextWatcher getTextWatcherNumAutoecole() {
        // This watcher and the IdBox watcher follow the same rules, with the two box fields
        // swapped.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Unused
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (weakTextInputEditTextInitCode.get() == null
                        || weakTextInputEditTextIdBox.get() == null
                        || weakMaterialTextViewErrorInstallServer.get() == null
                        || weakButtonSend.get() == null
                        || weakSwitchMaterialInstallServer.get() == null) {
                    return;
                }
                final TextInputEditText textInputEditTextInitCode = weakTextInputEditTextInitCode.get();
                final TextInputEditText textInputEditTextIdBox = weakTextInputEditTextIdBox.get();
                final MaterialTextView materialTextViewError = weakMaterialTextViewErrorInstallServer.get();
                final Button button = weakButtonSend.get();
                final SwitchMaterial switchMaterialInstallServer = weakSwitchMaterialInstallServer.get();
                // With the switch off, the box fields don't count: the install-server error is
                // hidden and only a non-empty code enables sending.
                if (!switchMaterialInstallServer.isChecked()) {
                    materialTextViewError.setVisibility(View.GONE);
                    button.setEnabled(textInputEditTextInitCode.getText() != null && textInputEditTextInitCode.getText().length() > 0);
                } else if (charSequence.length() > 0) {
                    // With the switch on, this field and IdBox must both have text. Then the error
                    // is hidden and sending depends on the code alone, since the other checks in
                    // the condition already hold.
                    if (textInputEditTextIdBox.getText() != null && textInputEditTextIdBox.getText().length() > 0) {
                        materialTextViewError.setVisibility(View.GONE);
                        button.setEnabled(textInputEditTextInitCode.getText() != null && textInputEditTextIdBox.getText().length() > 0
                                && textInputEditTextInitCode.getText().length() > 0 && switchMaterialInstallServer.isChecked());
                    } else {
                        materialTextViewError.setVisibility(View.VISIBLE);
                        button.setEnabled(false);
                    }
                } else {
                    // With the switch on, an empty box field shows the install-server error and
                    // disables sending, whatever the code holds.
                    materialTextViewError.setVisibility(View.VISIBLE);
                    button.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unused
            }
        };
    }

    /**
     * Ajoute un Listener à l'id de la box.
     * - Active/Désactive le bouton si au moins un caractère.
     */
    private TextWatcher getTextWatcherIdBox() {
        // Mirrors the NumAutoecole watcher: it checks NumAutoecole where that one checks IdBox,
        // and it uses the same install-server error view.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Unused
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (weakTextInputEditTextInitCode.get() == null
                        || weakTextInputEditTextNumAutoecole.get() == null
                        || weakMaterialTextViewErrorInstallServer.get() == null
                        || weakButtonSend.get() == null
                        || weakSwitchMaterialInstallServer.get() == null) {
                    return;
                }
                final TextInputEditText textInputEditTextInitCode = weakTextInputEditTextInitCode.get();
                final TextInputEditText textInputEditTextNumAutoecole = weakTextInputEditTextNumAutoecole.get();
                final MaterialTextView materialTextViewError = weakMaterialTextViewErrorInstallServer.get();
                final Button button = weakButtonSend.get();
                final SwitchMaterial switchMaterialInstallServer = weakSwitchMaterialInstallServer.get();
                if (!switchMaterialInstallServer.isChecked()) {
                    materialTextViewError.setVisibility(View.GONE);
                    button.setEnabled(textInputEditTextInitCode.getText() != null && textInputEditTextInitCode.getText().length() > 0);
                } else if (charSequence.length() > 0) {
                    if (textInputEditTextNumAutoecole.getText() != null && textInputEditTextNumAutoecole.getText().length() > 0) {
                        materialTextViewError.setVisibility(View.GONE);
                        button.setEnabled(textInputEditTextInitCode.getText() != null && textInputEditTextNumAutoecole.getText().length() > 0
                                && textInputEditTextInitCode.getText().length() > 0 && switchMaterialInstallServer.isChecked());
                    } else {
                        materialTextViewError.setVisibility(View.VISIBLE);
                        button.setEnabled(false);
                    }
                } else {
                    materialTextViewError.setVisibility(View.VISIBLE);
                    button.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Unused
            }
        };
    }

    /*
    Saisie au clavier
      */

    /**
     * Permet de passer automatiquement au champs suivant.
     */
    private final TextView.OnEditorActionListener onEditorActionListenerInitCode = (v, actionId, event) -> {
        // Only the keyboard's Done action is handled. Returning true consumes it; returning false
        // leaves it to the default handling, which also happens when a needed view has been
        // cleared.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (weakTextInputEditTextNumAutoecole.get() == null || weakButtonSend.get() == null) {
                return false;
            }
            if (weakSwitchMaterialInstallServer.get() == null) {
                return false;
            }
            final TextInputEditText textInputEditTextNumAutoecole = weakTextInputEditTextNumAutoecole.get();
            final Button button = weakButtonSend.get();
            final SwitchMaterial switchMaterialInstallServer = weakSwitchMaterialInstallServer.get();
            // With the switch on, Done moves focus to NumAutoecole. With the switch off, the box
            // fields are hidden, so focus goes straight to the send button.
            if (switchMaterialInstallServer.isChecked()) {
                textInputEditTextNumAutoecole.requestFocus();
            } else {
                hideSoftKeyboard();
                // In touch mode a button is not focusable by default and requestFocus would fail,
                // so both flags are set first.
                button.setFocusable(true);
                button.setFocusableInTouchMode(true);
                button.requestFocus();
            }
            return true;
        }
        return false;
    };

    /**
     * Done on NumAutoecole moves focus to IdBox, the next field.
     */
    private final TextView.OnEditorActionListener onEditorActionListenerNumAutoecole = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (weakTextInputEditTextIdBox.get() == null) {
                return false;
            }
            final TextInputEditText textInputEditTextIdBox = weakTextInputEditTextIdBox.get();
            textInputEditTextIdBox.requestFocus();
            return true;
        }
        return false;
    };

    /**
     * Done on IdBox, the last field, closes the keyboard and moves focus to the send button, as
     * the code field does when the switch is off.
     */
    private final TextView.OnEditorActionListener onEditorActionListenerIdBox = (v, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (weakButtonSend.get() == null) {
                return false;
            }
            final Button button = weakButtonSend.get();
            hideSoftKeyboard();
            button.setFocusable(true);
            button.setFocusableInTouchMode(true);
            button.requestFocus();
            return true;
        }
        return false;
    };

    /*
      ====================
      */

    /*
    Réponses du serveur
      */

    @Override
    public void onStart() {
        // onStart runs after onViewCreated and again each time the fragment comes back from
        // onStop. The receiver is registered first, so broadcasts from a request launched below
        // are caught.
        super.onStart();
        registerReceiver();

        String initCode = null, numAutoecole = null, idBox = null;
        final Context context = getContext();
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        if (context != null) {
            initCode = defaultSharedPreferences.getString(context.getString(R.string.pref_key_token_id), null);
            numAutoecole = defaultSharedPreferences.getString(context.getString(R.string.pref_key_num_autoecole), null);
            idBox = defaultSharedPreferences.getString(context.getString(R.string.pref_key_id_box), null);
        }
        // When a token id is saved, the fragment sends again on every start with the saved box
        // values and keeps sending disabled meanwhile. Without a token id, the user must press
        // send.
        if (initCode != null) {
            if (weakButtonSend.get() != null) {
                weakButtonSend.get().setEnabled(false);
            }
            sendInitialization(initCode, numAutoecole, idBox);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        final Context context = getContext();
        if (context != null) {
            // Paired with registerReceiver in onStart. Broadcasts sent while the fragment is
            // stopped are not received, and onStart sends again when a token id is saved.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Réponse du serveur:
     * - Lance le module de téléchargement de contenu.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All four actions are handled the same way up to the final check. A missing bundle or
            // a false result ends the sequence with the error dialog. Otherwise the step's detail
            // becomes the dialog message, and only the last step moves on to the update. Example:
            // with needInstallServer true, INIT, TOKEN and BOX_CONFIG only update the message and
            // BOX_CONNECT starts the update. With it false, INIT starts the update and the others
            // only update the message.
            final String action = intent.getAction();
            if (action != null && (
                    action.equals("ACTION_INTENT_INIT")
                            || action.equals("ACTION_INTENT_TOKEN")
                            || action.equals("ACTION_INTENT_BOX_CONFIG")
                            || action.equals("ACTION_INTENT_BOX_CONNECT")
            )) {
                // Gestion de l'erreur
                String detail = "Error";
                // Without a detail string, the text "Error" is used, even on success.
                final Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.getString("detail") != null) {
                    detail = bundle.getString("detail");
                }
                if (bundle == null || !bundle.getBoolean("result")) {
                    displayErrorDialog(intent, true);
                } else {
                    // A success broadcast that arrives while no dialog is shown creates one, so
                    // the setMessage and dismiss calls below always have a dialog.
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(getContext(),
                                getResources().getString(R.string.init_progress_dialog_title),
                                getResources().getString(R.string.init_progress_dialog_message),
                                true
                        );
                    }
                    // Reuses the dialog opened by sendInitialization, so each successful step only
                    // changes its text.
                    progressDialog.setMessage(detail);
                    if (!needInstallServer) {
                        if (action.equals("ACTION_INTENT_INIT")) {
                            dismissProgressDialog();
                            startUpdate();
                        }
                    } else {
                        if (action.equals("ACTION_INTENT_BOX_CONNECT")) {
                            dismissProgressDialog();
                            startUpdate();
                        }
                    }
                }
            }
        }

        // Dismisses any progress dialog, then shows the detail in an alert whose close button
        // enables sending again. With contactSupport, the support notice is appended; the only
        // call in this receiver passes true.
        private void displayErrorDialog(Intent intent, boolean contactSupport) {
            // Gestion de l'erreur
            if (progressDialog != null) {
                // dismissProgressDialog does not check for null, so the check is made here.
                dismissProgressDialog();
            }
            String detail = "Error";
            final Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.getString("detail") != null) {
                detail = bundle.getString("detail");
            }
            final String message = contactSupport ? detail + "\n\nVeuillez contacter le SAV." : detail;
            // Affiche une erreur
            final Context context = InitSectionFragment.this.getContext();
            if (context != null) {
                // Without a context no alert is shown, and the send button keeps its current
                // state.
                new AlertDialog.Builder(context)
                        .setTitle("Erreur ")
                        .setMessage(message)
                        .setPositiveButton("Fermer", (dialog, which) -> {
                            dialog.cancel();
                            if (weakButtonSend.get() != null) {
                                weakButtonSend.get().setEnabled(true);
                            }
                        })
                        .show();
            }
        }

        // Callers must make sure progressDialog is non-null. Clearing the field lets the next send
        // or success create a fresh dialog.
        private void dismissProgressDialog() {
            progressDialog.dismiss();
            progressDialog = null;
        }
    };

    /**
     * Registers for the same four actions that onReceive checks. A null context leaves nothing
     * registered, and onStop then skips unregistering as well.
     */
    private void registerReceiver() {
        // Enregistre la réception de message entre le service et l'activité
        final Context context = getContext();
        if (context != null) {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_INTENT_INIT");
            intentFilter.addAction("ACTION_INTENT_TOKEN");
            intentFilter.addAction("ACTION_INTENT_BOX_CONFIG");
            intentFilter.addAction("ACTION_INTENT_BOX_CONNECT");
            broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /*
      ====================
      */

    private void startUpdate() {
        // Without an activity, nothing starts and the fragment stays on screen.
        if (getActivity() != null) {
            UpdaterService.startUpdate(getActivity());
            // The service starts before the fragment is swapped. Replacing this fragment takes it
            // through onStop, which unregisters the receiver.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new UpdateFragment(), "updateContentsSectionFragment")
                    .commit();
        }
    }

    /**
     * Switching on shows the box fields and the install-server error at once and requires all
     * three fields to be filled. Switching off hides them and needs only the code.
     */
    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListenerInstallServer = (buttonView, isChecked) -> {
        if (weakTextInputEditTextInitCode.get() == null
                || weakTextInputEditTextNumAutoecole.get() == null
                || weakTextInputEditTextIdBox.get() == null
                || weakMaterialTextViewErrorInstallServer.get() == null
                || weakTextInputLayoutNumAutoecoleContainer.get() == null
                || weakTextInputLayoutIdBoxContainer.get() == null
                || weakButtonSend.get() == null) {
            return;
        }
        final TextInputEditText textInputEditTextInitCode = weakTextInputEditTextInitCode.get();
        final TextInputEditText textInputEditTextNumAutoecole = weakTextInputEditTextNumAutoecole.get();
        final TextInputEditText textInputEditTextIdBox = weakTextInputEditTextIdBox.get();
        final MaterialTextView materialTextViewError = weakMaterialTextViewErrorInstallServer.get();
        final TextInputLayout textInputLayoutNumAutoecoleContainer = weakTextInputLayoutNumAutoecoleContainer.get();
        final TextInputLayout textInputLayoutIdBoxContainer = weakTextInputLayoutIdBoxContainer.get();
        final Button button = weakButtonSend.get();
        // Affiche/Masque les informations complémentaires
        if (isChecked) {
            // The error stays visible until a box-field watcher finds both box fields filled.
            materialTextViewError.setVisibility(View.VISIBLE);
            textInputLayoutNumAutoecoleContainer.setVisibility(View.VISIBLE);
            textInputLayoutIdBoxContainer.setVisibility(View.VISIBLE);
            // Active/Désactive le bouton selon la saisie en cours
            button.setEnabled(textInputEditTextInitCode.getText() != null
                    && textInputEditTextNumAutoecole.getText() != null
                    && textInputEditTextIdBox.getText() != null
                    && textInputEditTextInitCode.getText().length() > 0
                    && textInputEditTextNumAutoecole.getText().length() > 0
                    && textInputEditTextIdBox.getText().length() > 0);
        } else {
            materialTextViewError.setVisibility(View.GONE);
            textInputLayoutNumAutoecoleContainer.setVisibility(View.GONE);
            textInputLayoutIdBoxContainer.setVisibility(View.GONE);
            // The hidden box fields keep their text, but onClickSend ignores them while the switch
            // is off.
            button.setEnabled(textInputEditTextInitCode.getText() != null && textInputEditTextInitCode.getText().length() > 0);
        }
    };
}
