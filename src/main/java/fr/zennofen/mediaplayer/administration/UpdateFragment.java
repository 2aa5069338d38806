/*
 * Shows the progress of a six-step update run. Each step gets an UpdateStateView row with a title,
 * message, spinner and status icon, and an UpdateStateBandView sums up all steps as colored cells.
 * onCreateView binds the views and sets titles and error-message keys. onResume reads isRunning
 * from UpdaterService, restores the stored messages and states from the default SharedPreferences,
 * then registers this fragment as listener on the service's UpdateStates; onPause removes it. The
 * button starts a run when a network connection exists, and tapping the last-update date sends a
 * rights check request.
 */
package fr.zennofen.mediaplayer.administration;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.RightsManager;
import fr.zennofen.mediaplayer.administration.subviews.UpdateStateBandView;
import fr.zennofen.mediaplayer.administration.subviews.UpdateStateView;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.modules.update.CheckRightsRequest;
import fr.zennofen.mediaplayer.apis.modules.update.EUpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.UpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;
import fr.zennofen.mediaplayer.util.Utils;

import java.util.ArrayList;

public class UpdateFragment extends Fragment implements UpdateStates.UpdateStatesListener {

    private static final String TAG = "UpdateFragment";

    private Button buttonCheckUpdate;
    private TextView dateLastUpdateTextView;
    private UpdateStateBandView updateStateBandView;
    private UpdateStateView checkRightBeforeUpdate;
    private UpdateStateView checkUpdate;
    private UpdateStateView dlRessources;
    private UpdateStateView checkSeries;
    private UpdateStateView dlMedias;
    private UpdateStateView checkRights;
    /**
     * Whether a run is active. It is set in onResume from UpdaterService and in updateStates from
     * the reported states, and updateButtonVisibility reads it to hide the start button during a
     * run.
     */
    private boolean isUpdateInProgress;

    /**
     * Listener callback from UpdateStates. Every view change is posted through runOnUiThread, so
     * the callback may come from any thread. When the fragment is detached, getActivity() is null
     * and the update is dropped; the next onResume rebuilds the screen from stored preferences
     * instead.
     */
    @Override
    public void updateStates(final UpdateStates updateStates) {

        final Activity activity = getActivity();

        if (activity != null){
            activity.runOnUiThread(() -> {
                // isUpdateInProgress is refreshed before updateButtonVisibility, because that
                // method reads it.
                isUpdateInProgress = updateStates.getIsRunning();

                updateButtonVisibility();

                // Contrôle droits avant màj
                checkRightBeforeUpdate.updateState(updateStates.getCheckRightsBeforeUpdate().getState());
                // updateMessage skips a null message, so a step reported without a message keeps
                // the text it already shows.
                updateMessage(checkRightBeforeUpdate, updateStates.getCheckRightsBeforeUpdate().getMessage());

                // Contrôle version
                checkUpdate.updateState(updateStates.getCheckUpdate().getState());
                updateMessage(checkUpdate, updateStates.getCheckUpdate().getMessage());

                // Téléchargement ressources / éléments annexes
                dlRessources.updateState(updateStates.getDlRessources().getState());
                updateMessage(dlRessources, updateStates.getDlRessources().getMessage());

                // Contrôle des séries
                checkSeries.updateState(updateStates.getCheckSeries().getState());
                updateMessage(checkSeries, updateStates.getCheckSeries().getMessage());

                // téléchargement médias
                dlMedias.updateState(updateStates.getDlMedia().getState());
                updateMessage(dlMedias, updateStates.getDlMedia().getMessage());

                // contrôle droits
                checkRights.updateState(updateStates.getCheckRights().getState());
                updateMessage(checkRights, updateStates.getCheckRights().getMessage());


                // The band receives the same six states and merges dlRessources and checkSeries
                // into a single cell.
                updateStateBandView.updateBand(
                        updateStates.getCheckRightsBeforeUpdate().getState(),
                        updateStates.getCheckUpdate().getState(),
                        updateStates.getDlRessources().getState(),
                        updateStates.getCheckSeries().getState(),
                        updateStates.getDlMedia().getState(),
                        updateStates.getCheckRights().getState());

                // The last-update date is re-read only when the states report no run in progress,
                // so the label stays unchanged during a run.
                if (!isUpdateInProgress) {
                    updateDateLastUpdateMessage();
                }
            });
        }
    }

    /**
     * isUpdateInProgress must be set before initViews, whose final updateButtonVisibility call
     * reads it. Stored states are applied first and the listener is registered last, so later live
     * callbacks overwrite the restored values.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Tester si la mise à jour est en cours
        isUpdateInProgress = UpdaterService.isRunning();

        initViews();

        registerListener();
    }

    /**
     * Detaching the listener here stops updateStates from being called while the fragment is
     * paused; onResume registers it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterListener();
    }

    /**
     * Binds every view field used by initViews, updateStates and the click handlers, so it has to
     * run before onResume. Titles are fixed French labels. Each row also gets the resource id of a
     * string used as the preference key for its error or warning text, which UpdateIconView looks
     * up when its icon is tapped.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_updater, container, false);

        buttonCheckUpdate = view.findViewById(R.id.buttonCheckUpdates);
        dateLastUpdateTextView = view.findViewById(R.id.textViewDateLastUpdate);
        // Tapping the last-update date shows a short toast and sends a CheckRightsRequest. The
        // request carries the device's Android id, a new list copied from the rights RightsManager
        // currently holds, and the flag true.
        dateLastUpdateTextView.setOnClickListener(clickedView -> {

            Toast.makeText(getContext(),"maj droits", Toast.LENGTH_SHORT).show();

            ApiInterface.launchRequest(
                    new CheckRightsRequest(
                            Utils.getAndroidId(this.getContext().getContentResolver()),
                            new ArrayList<>(new RightsManager(this.getContext()).getRights()),
                            true),
                            getContext());
        });
        updateStateBandView = view.findViewById(R.id.updaterBandView);
        checkRightBeforeUpdate = view.findViewById(R.id.checkRightsBeforeUpdate);
        checkUpdate = view.findViewById(R.id.checkUpdate);
        dlRessources = view.findViewById(R.id.dlRessources);
        checkSeries = view.findViewById(R.id.checkSeries);
        dlMedias = view.findViewById(R.id.dlMedias);
        checkRights = view.findViewById(R.id.checkRights);

        buttonCheckUpdate.setOnClickListener(onClickUpdater);
        checkRightBeforeUpdate.addTitle("Contrôle des médias locaux");
        checkUpdate.addTitle("Contrôle de mise à jour");
        dlRessources.addTitle("Contrôle des ressources");
        checkSeries.addTitle("Contrôle des séries");
        dlMedias.addTitle("Contrôle des médias");
        checkRights.addTitle("Contrôle des droits.");

        checkRightBeforeUpdate.addErrorMessageResStringId(R.string.pref_key_update_message_error_check_version);
        checkUpdate.addErrorMessageResStringId(R.string.pref_key_update_message_error_check_update);
        dlRessources.addErrorMessageResStringId(R.string.pref_key_update_message_error_dl_ressources);
        checkSeries.addErrorMessageResStringId(R.string.pref_key_update_message_error_check_series);
        dlMedias.addErrorMessageResStringId(R.string.pref_key_update_message_error_dl_media);
        checkRights.addErrorMessageResStringId(R.string.pref_key_update_message_error_check_rights);

        return view;
    }

    /**
     * Rebuilds the screen from the default SharedPreferences. A missing message key yields the
     * placeholder "En attente...", and a missing state key yields STATE_UNDEFINED's id, which
     * EUpdateStates.getState turns back into an enum value. The local state variables share names
     * with the row fields, which is why the rows are reached through this.
     */
    private void initViews() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Message
        updateMessage(
                checkRightBeforeUpdate,
                sharedPreferences.getString(
                        getString(R.string.pref_key_update_message_check_rights_before_update),
                        "En attente..."));

        updateMessage(
                checkUpdate,
                sharedPreferences.getString(
                        getString(R.string.pref_key_update_message_check_update),
                        "En attente..."));

        updateMessage(
                dlRessources,
                sharedPreferences.getString(
                        getString(R.string.pref_key_update_message_dl_ressources),
                        "En attente..."));

        updateMessage(
                checkSeries,
                sharedPreferences.getString(
                        getString(R.string.pref_key_update_message_check_series),
                        "En attente..."));

        updateMessage(
                dlMedias,
                sharedPreferences.getString(
                        getString(R.string.pref_key_update_message_dl_media),
                        "En attente..."));

        updateMessage(
                checkRights,
                sharedPreferences.getString(
                        getString(R.string.pref_key_update_message_check_rights),
                        "En attente..."));

        // Status
        EUpdateStates checkRightsBeforeUpdate = EUpdateStates.getState(sharedPreferences.getInt(
                getString(R.string.pref_key_update_state_check_rights_before_update),
                EUpdateStates.STATE_UNDEFINED.getId()));

        EUpdateStates checkUpdate = EUpdateStates.getState(sharedPreferences.getInt(
                getString(R.string.pref_key_update_state_check_update),
                EUpdateStates.STATE_UNDEFINED.getId()));

        EUpdateStates downloadRessources = EUpdateStates.getState(sharedPreferences.getInt(
                getString(R.string.pref_key_update_state_dl_ressources),
                EUpdateStates.STATE_UNDEFINED.getId()));

        EUpdateStates checkSeries = EUpdateStates.getState(sharedPreferences.getInt(
                getString(R.string.pref_key_update_state_check_series),
                EUpdateStates.STATE_UNDEFINED.getId()));

        EUpdateStates downloadMedia = EUpdateStates.getState(sharedPreferences.getInt(
                getString(R.string.pref_key_update_state_dl_media),
                EUpdateStates.STATE_UNDEFINED.getId()));

        EUpdateStates checkRights = EUpdateStates.getState(sharedPreferences.getInt(
                getString(R.string.pref_key_update_state_check_rights),
                EUpdateStates.STATE_UNDEFINED.getId()));

        // Rows and band take the same stored states, so after a resume both agree.
        this.checkRightBeforeUpdate.updateState(checkRightsBeforeUpdate);
        this.checkUpdate.updateState(checkUpdate);
        this.dlRessources.updateState(downloadRessources);
        this.checkSeries.updateState(checkSeries);
        this.dlMedias.updateState(downloadMedia);
        this.checkRights.updateState(checkRights);

        updateStateBandView.updateBand(checkRightsBeforeUpdate, checkUpdate, downloadRessources,
                checkSeries, downloadMedia, checkRights);

        updateDateLastUpdateMessage();

        updateButtonVisibility();
    }

    /**
     * Attaches this fragment to the UpdateStates held by UpdaterService; without an activity
     * nothing is registered.
     */
    public void registerListener(){
        if (getActivity() != null) {
            UpdaterService.getUpdateStates(getActivity()).setUpdateStateListener(this);
        }
    }

    /**
     * Passes no context to getUpdateStates and clears the listener only when a states object comes
     * back, so a null result leaves nothing to do.
     */
    public void unregisterListener(){
        UpdateStates updateStates = UpdaterService.getUpdateStates(null);
        if (updateStates != null) {
            updateStates.setUpdateStateListener(null);
        }
    }

    /**
     * A missing date key gives an empty string, leaving the label ending right after the colon.
     */
    public void updateDateLastUpdateMessage(){
        String dateLastUpdateMessage = "Date de dernière mise à jour : " + PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_key_date_last_update), "");
        dateLastUpdateTextView.setText(dateLastUpdateMessage);
    }

    /**
     * Masquer/montrer le bouton de mise à jour en fcontion de la possibilité d'interagir avec (état progress)
     */
    public void updateButtonVisibility() {

        // Only switches between VISIBLE and INVISIBLE; INVISIBLE keeps the button's layout space,
        // and a button in any other visibility is left as it is.
        if (isUpdateInProgress) {
            if (buttonCheckUpdate.getVisibility() == View.VISIBLE) {
                buttonCheckUpdate.setVisibility(View.INVISIBLE);
            }
        } else {
            if (buttonCheckUpdate.getVisibility() == View.INVISIBLE) {
                buttonCheckUpdate.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Actions effectuer lors de l'appui manuel sur le boûton de mise à jour
     */
    private final View.OnClickListener onClickUpdater = view -> {

        // Ignored while detached. With a connection, the update is started through UpdaterService
        // with the flag true. The listener is registered again so the run's changes reach
        // updateStates, and the button is hidden at once instead of waiting for the first
        // callback. Without a connection, a dialog reports the missing network.
        if (getActivity() != null){

            if (Utils.checkInternetConnection(getActivity())){

                UpdaterService.startUpdate(getActivity(), true);

                registerListener();

                buttonCheckUpdate.setVisibility(View.INVISIBLE);

            } else {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Manque de connectivité réseau")
                        .setPositiveButton("Fermer", (dialog, which) -> dialog.cancel())
                        .show();
            }
        }
    };



    /**
     * Used by both initViews and updateStates; the null check keeps a row from being given null
     * text.
     */
    private void updateMessage(UpdateStateView updateStateView, String message){
        if (message != null){
            updateStateView.updateMessage(message);
        }
    }

}
