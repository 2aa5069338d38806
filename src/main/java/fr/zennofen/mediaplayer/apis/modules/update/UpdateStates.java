/*
 * Tracks a six-step update run as (state, message) pairs, advances those steps as progress reports
 * arrive, saves them to the default SharedPreferences and notifies two optional listeners.
 * startUpdate resets every step and marks the first one running. Callers then report through
 * updateProgressState, which sends each report to one private handler per step. A handler records
 * the report, may start the next step and move currentState, and routes errors to
 * updateCompleteError. startUpdate, stopUpdate and updateProgressState end with dispatchUpdate,
 * which boils all flags down to one overall state and message for the listeners.
 */
package fr.zennofen.mediaplayer.apis.modules.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Classe qui manage les états de mise à jour
 */
public class UpdateStates {

    public static final String TAG = "UpdateStates";
    /**
     * Per-step display messages; MSG_END_WARNING and MSG_END_ERROR also serve as the overall
     * message that dispatchUpdate reports when a run ends without success.
     */
    private static final String MSG_WAITING = "En attente...";
    private static final String MSG_RUNNING = "En cours...";
    private static final String MSG_END_ERROR = "Une erreur s'est produite.";
    private static final String MSG_END_WARNING = "Hors période d'abonnement";
    /**
     * Atomic flags hold the run outcome; isCorrectlyCompleted and isOutOfSubscription decide, in
     * dispatchUpdate, between checked, warning and error once isRunning is false.
     */
    private final AtomicBoolean isRunning;
    private final AtomicBoolean isOutOfSubscription;
    private final AtomicBoolean isCorrectlyCompleted;
    /**
     * The six steps in pipeline order. Each object is changed in place, so the getters hand out
     * live objects whose values move as the run goes on.
     */
    private final State checkRightsBeforeUpdate;
    private final State checkUpdate;
    private final State dlRessources;
    private final State checkSeries;
    private final State dlMedia;
    private final State checkRights;
    private UpdateStatesListener updateStatesListener;
    private CurrentStateListener currentStateListener;
    /**
     * Refreshed with the current time each time saveState writes a full snapshot or the
     * STATE_CHECK_RIGHTS entry.
     */
    private String dateLastLaunch;
    /**
     * The step whose message dispatchUpdate shows while running; null before startUpdate and after
     * the run ends by success or stop.
     */
    private State currentState;

    /**
     * à la création de l'objet, lecture des états sauvegardés dans les SharedPreferences
     */
    public UpdateStates(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // isRunning is not read back from preferences, so a new object starts as not running even
        // if a running flag was saved; the other two flags and the date are restored, defaulting
        // to false and an empty value.
        isRunning = new AtomicBoolean(false);
        isOutOfSubscription = new AtomicBoolean(sp.getBoolean(context.getString(R.string.pref_key_is_out_of_subscrition), false));
        isCorrectlyCompleted = new AtomicBoolean(sp.getBoolean(context.getString(R.string.pref_key_update_is_correctly_completed), false));
        dateLastLaunch = sp.getString(context.getString(R.string.pref_key_date_last_update), "");
        // Step states are not restored from the saved keys: every step starts undefined with the
        // waiting message.
        checkRightsBeforeUpdate = new State(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        checkUpdate = new State(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        dlRessources = new State(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        checkSeries = new State(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        dlMedia = new State(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        checkRights = new State(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        currentState = null;
    }

    /**
     * Modification des états au démarrage
     */
    public void startUpdate(Context context) {
        // isOutOfSubscription and isCorrectlyCompleted are cleared before saveState(context, null)
        // so the full snapshot persists the cleared flags. That call also stamps dateLastLaunch
        // with the current time.
        isRunning.set(true);
        isOutOfSubscription.set(false);
        isCorrectlyCompleted.set(false);
        // Every step is reset so states from an earlier run cannot carry over; only the first step
        // starts running.
        checkRightsBeforeUpdate.updateState(EUpdateStates.STATE_RUNNING, MSG_RUNNING);
        checkUpdate.updateState(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        dlRessources.updateState(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        checkSeries.updateState(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        dlMedia.updateState(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        checkRights.updateState(EUpdateStates.STATE_UNDEFINED, MSG_WAITING);
        saveState(context, null);
        // currentState is set after the snapshot so the first dispatchUpdate reports the first
        // step's running message.
        currentState = checkRightsBeforeUpdate;

        //nettoyage des messages de détails d'erreur
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Passing null to putString removes the key, so the per-step error detail keys, distinct
        // from the step message keys written by saveState, are cleared for the new run.
        sp.edit()
                .putString(context.getString(R.string.pref_key_update_message_error_check_version), null)
                .putString(context.getString(R.string.pref_key_update_message_error_check_update), null)
                .putString(context.getString(R.string.pref_key_update_message_error_dl_ressources), null)
                .putString(context.getString(R.string.pref_key_update_message_error_check_series), null)
                .putString(context.getString(R.string.pref_key_update_message_error_dl_media), null)
                .putString(context.getString(R.string.pref_key_update_message_error_check_rights), null)
                .apply();

        // Listeners now get STATE_RUNNING with "En cours..." from checkRightsBeforeUpdate.
        dispatchUpdate(context);
    }

    /**
     * Arrêter la mise à jour
     */
    public void stopUpdate(Context context) {
        // A null step routes to updateCompleteError with MSG_END_ERROR, so every undefined or
        // running step becomes an error and the service is stopped; that call already dispatches
        // once.
        updateProgressState(context, null, EUpdateStates.STATE_ERROR, MSG_END_ERROR);
        // updateCompleteError leaves currentState set, so it is cleared here before the second
        // dispatch, which reports STATE_ERROR, or STATE_WARNING if the subscription flag is set.
        currentState = null;
        dispatchUpdate(context);
    }

    /************
     * SETER
     ***********/

    /**
     * Update checkRightsBeforeUpdate
     */
    private void updateCheckRightsBeforeUpdate(Context context, EUpdateStates state, String message) {
        // The pair is stored first, whatever the state; running, warning and undefined reports
        // stop here and are not saved until a later saveState.
        checkRightsBeforeUpdate.updateState(state, message);
        switch (state) {
            case STATE_ERROR:
                updateCompleteError(context, null);
                break;
            // A checked result at this first step ends the whole run as a success without the
            // later steps: flags set, full snapshot saved, service stopped.
            case STATE_CHECKED:
                isRunning.set(false);
                isCorrectlyCompleted.set(true);
                saveState(context, null);
                currentState = null;
                UpdaterService.stopUpdate(context);
                break;
        }
    }

    /**
     * Update checkUpdate
     */
    private void updateCheckUpdate(Context context, EUpdateStates state, String message) {
        checkUpdate.updateState(state, message);
        switch (state) {
            case STATE_RUNNING:
                // When the update check starts, the previous step is marked checked with an empty
                // message.
                checkRightsBeforeUpdate.updateState(EUpdateStates.STATE_CHECKED, "");
                // Replaces the message stored above with MSG_RUNNING, so a running report's own
                // message is not kept.
                checkUpdate.updateState(EUpdateStates.STATE_RUNNING, MSG_RUNNING);
                currentState = checkUpdate;
                break;
            case STATE_ERROR:
                updateCompleteError(context, null);
                break;
            case STATE_CHECKED:
                // Resource download and series check both start here, each only if still
                // undefined, so a step that has already reported keeps its state.
                if (dlRessources.getState() == EUpdateStates.STATE_UNDEFINED) {
                    dlRessources.updateState(EUpdateStates.STATE_RUNNING, MSG_RUNNING);
                }
                if (checkSeries.getState() == EUpdateStates.STATE_UNDEFINED) {
                    checkSeries.updateState(EUpdateStates.STATE_RUNNING, MSG_RUNNING);
                }
                // currentState moves to checkSeries, not dlRessources, so the overall running
                // message follows the series check while resources download in parallel.
                currentState = checkSeries;
                // Only the checkUpdate keys are written; the running states just set on
                // dlRessources and checkSeries stay unsaved until their own handlers save.
                saveState(context, EUpdateProgressStates.STATE_CHECK_UPDATE);
                break;
        }
    }

    /**
     * Update dlRessources
     */
    private void updateDlRessources(Context context, EUpdateStates state, String message) {
        // Every report, error included, is only stored and saved: this step never ends the run,
        // never moves currentState and never calls updateCompleteError.
        dlRessources.updateState(state, DownloadRessoucesRequest.getDetailMessage(message));
        saveState(context, EUpdateProgressStates.STATE_DL_RESSOURCES);
    }

    /**
     * update checkSeries
     */
    private void updateCheckSeries(Context context, EUpdateStates state, String message) {
        switch (state) {
            // Undefined and error reports keep the raw message; running, checked and warning
            // reports go through CheckSeriesRequest.getDetailMessage.
            case STATE_UNDEFINED:
                checkSeries.updateState(state, message);
                break;
            case STATE_RUNNING:
                checkSeries.updateState(state, CheckSeriesRequest.getDetailMessage(message));
                break;
            case STATE_ERROR:
                checkSeries.updateState(state, message);
                updateCompleteError(context, null);
                break;
            case STATE_CHECKED:
            case STATE_WARNING:
                // A set subscription flag overrides the reported result: e.g. STATE_CHECKED with
                // the flag set stores (STATE_WARNING, MSG_END_WARNING).
                if (isOutOfSubscription.get()) {
                    checkSeries.updateState(EUpdateStates.STATE_WARNING, MSG_END_WARNING);
                } else {
                    checkSeries.updateState(state, CheckSeriesRequest.getDetailMessage(message));
                }
                // A warning counts as done here too, so media download starts unless dlMedia has
                // already reported.
                if (dlMedia.getState() == EUpdateStates.STATE_UNDEFINED) {
                    dlMedia.updateState(EUpdateStates.STATE_RUNNING, MSG_RUNNING);
                }
                currentState = dlMedia;
                // The STATE_CHECK_SERIES save also writes the subscription flag.
                saveState(context, EUpdateProgressStates.STATE_CHECK_SERIES);
                break;
        }
    }

    /**
     * update dlMedia
     */
    private void updateDlMedia(Context context, EUpdateStates state, String message) {
        switch (state) {
            case STATE_UNDEFINED:
                dlMedia.updateState(state, message);
                break;
            case STATE_RUNNING:
                dlMedia.updateState(state, DownloadMediasRequest.getDetailMessage(message));
                break;
            case STATE_ERROR:
                dlMedia.updateState(state, message);
                updateCompleteError(context, null);
                break;
            case STATE_CHECKED:
            case STATE_WARNING:
                // Checked and warning both finish this step, and checkRights is set running with
                // no check on its current state, unlike the guarded starts in updateCheckUpdate.
                dlMedia.updateState(state, DownloadMediasRequest.getDetailMessage(message));
                checkRights.updateState(EUpdateStates.STATE_RUNNING, MSG_RUNNING);
                currentState = checkRights;
                saveState(context, EUpdateProgressStates.STATE_DL_MEDIAS);
                break;
        }
    }

    /**
     * Update checkRights
     */
    private void updateCheckRights(Context context, EUpdateStates state, String message) {
        // The pair is stored before the switch, so error, checked and warning reports all keep the
        // caller's message on this step.
        checkRights.updateState(state, message);
        switch (state) {
            case STATE_ERROR:
                updateCompleteError(context, null);
                break;
            case STATE_CHECKED:
            // A warning at the last step still counts as a correct completion, so dispatchUpdate
            // will report STATE_CHECKED.
            case STATE_WARNING:
                isRunning.set(false);
                isCorrectlyCompleted.set(true);
                saveState(context, null);
                currentState = null;
                UpdaterService.stopUpdate(context);
                break;
        }
    }

    /******************************
     * MISE A JOUR DES ETATS
     ******************************/

    /**
     * L'update s'est terminée en Erreur
     */
    private void updateCompleteError(Context context, String message) {
        // The failing step has normally been set to STATE_ERROR by its handler already, so the
        // scan below skips it and marks only unfinished steps.
        isRunning.set(false);
        isCorrectlyCompleted.set(false);
        if (message == null) {
            message = MSG_END_ERROR;
        }
        // Only undefined or running steps become errors; checked, warning and error steps keep
        // their pair. The given message is replaced with MSG_END_ERROR after
        // checkRightsBeforeUpdate, checkUpdate, checkSeries or dlMedia takes it. E.g. with the
        // first step checked and a message of "timeout", checkUpdate gets "timeout" and every
        // later unfinished step gets MSG_END_ERROR.
        if (checkRightsBeforeUpdate.getState().equals(EUpdateStates.STATE_UNDEFINED) || checkRightsBeforeUpdate.getState().equals(EUpdateStates.STATE_RUNNING)) {
            checkRightsBeforeUpdate.updateState(EUpdateStates.STATE_ERROR, message);
            message = MSG_END_ERROR;
        }
        if (checkUpdate.getState().equals(EUpdateStates.STATE_UNDEFINED) || checkUpdate.getState().equals(EUpdateStates.STATE_RUNNING)) {
            checkUpdate.updateState(EUpdateStates.STATE_ERROR, message);
            message = MSG_END_ERROR;
        }
        if (dlRessources.getState().equals(EUpdateStates.STATE_UNDEFINED) || dlRessources.getState().equals(EUpdateStates.STATE_RUNNING)) {
            dlRessources.updateState(EUpdateStates.STATE_ERROR, message);
        }
        if (checkSeries.getState().equals(EUpdateStates.STATE_UNDEFINED) || checkSeries.getState().equals(EUpdateStates.STATE_RUNNING)) {
            checkSeries.updateState(EUpdateStates.STATE_ERROR, message);
            message = MSG_END_ERROR;
        }
        if (dlMedia.getState().equals(EUpdateStates.STATE_UNDEFINED) || dlMedia.getState().equals(EUpdateStates.STATE_RUNNING)) {
            dlMedia.updateState(EUpdateStates.STATE_ERROR, message);
            message = MSG_END_ERROR;
        }
        if (checkRights.getState().equals(EUpdateStates.STATE_UNDEFINED) || checkRights.getState().equals(EUpdateStates.STATE_RUNNING)) {
            checkRights.updateState(EUpdateStates.STATE_ERROR, message);
        }
        // The full snapshot records isRunning and isCorrectlyCompleted as false; dispatching is
        // left to the caller.
        saveState(context, null);
        UpdaterService.stopUpdate(context);
    }

    /**
     * Mettre à jour l'état d'une request (ou la complète)
     */
    public void updateProgressState(Context context, EUpdateProgressStates updateProgressStates, EUpdateStates state, String message) {
        // A null step means the whole run failed, with the caller's message going to the first
        // unfinished step.
        if (updateProgressStates == null) {
            updateCompleteError(context, message);
        } else {
            switch (updateProgressStates) {
                case STATE_CHECK_RIGHTS_BEFORE_UPDATE:
                    updateCheckRightsBeforeUpdate(context, state, message);
                    break;
                case STATE_CHECK_UPDATE:
                    updateCheckUpdate(context, state, message);
                    break;
                case STATE_DL_RESSOURCES:
                    updateDlRessources(context, state, message);
                    break;
                case STATE_CHECK_SERIES:
                    updateCheckSeries(context, state, message);
                    break;
                case STATE_DL_MEDIAS:
                    updateDlMedia(context, state, message);
                    break;
                case STATE_CHECK_RIGHTS:
                    updateCheckRights(context, state, message);
                    break;
            }
        }
        // Listeners are notified after every report, even one that changed nothing.
        dispatchUpdate(context);
    }

    /**
     * Reads the in-memory flag, which is false for a new object until startUpdate runs.
     */
    public boolean getIsRunning() {
        return isRunning.get();
    }

    /**
     * Neither saves nor dispatches; the flag is written later by a full snapshot or a series or
     * rights save. startUpdate clears it, so it only affects checkSeries when set after the run
     * starts and before that step finishes.
     */
    public void setIsOutOfSubscriptionTrue() {
        isOutOfSubscription.set(true);
    }

    /**********************
     * Gétter
     *********************/

    public State getCheckRightsBeforeUpdate() {
        return checkRightsBeforeUpdate;
    }

    public State getCheckUpdate() {
        return checkUpdate;
    }

    public State getDlRessources() {
        return dlRessources;
    }

    public State getCheckSeries() {
        return checkSeries;
    }

    public State getDlMedia() {
        return dlMedia;
    }

    public State getCheckRights() {
        return checkRights;
    }


    /*********************
     * Listener
     ********************/

    /**
     * Fournir un listener pour notifier les changement des états
     */
    public void setUpdateStateListener(UpdateStatesListener updateStateListener) {
        // One listener of each kind is held; setting another replaces it, and null turns
        // notification off.
        this.updateStatesListener = updateStateListener;
    }

    public void setCurrentStateListener(CurrentStateListener currentStateListener) {
        this.currentStateListener = currentStateListener;
    }

    /**
     * Notifier les changements à tous les listeners
     */
    private void dispatchUpdate(Context context) {
        String message;
        EUpdateStates eUpdateStates;

        // While running, the message comes from currentState, falling back to checkRights' message
        // when currentState is null.
        if (isRunning.get()) {
            if (currentState != null) {
                message = currentState.getMessage();
            }
            else {
                message = checkRights.getMessage();
            }
            eUpdateStates = EUpdateStates.STATE_RUNNING;
        }
        else {
            // On success the message is checkRights' message, including a run that ended early at
            // checkRightsBeforeUpdate.
            if (isCorrectlyCompleted.get()) {
                message = checkRights.getMessage();
                eUpdateStates = EUpdateStates.STATE_CHECKED;
            }
            else {
                // A run that is neither running nor completed, including a new object whose
                // restored flags are false, reports STATE_ERROR unless the subscription flag is
                // set.
                if (isOutOfSubscription.get()) {
                    message = MSG_END_WARNING;
                    eUpdateStates = EUpdateStates.STATE_WARNING;
                }
                else {
                    message = MSG_END_ERROR;
                    eUpdateStates = EUpdateStates.STATE_ERROR;
                }
            }
        }

        // The current-state listener gets the derived overall state first; the other listener then
        // reads the steps through the getters.
        if (currentStateListener != null) {
            currentStateListener.currentStateChanged(context, eUpdateStates, message);
        }

        if (updateStatesListener != null) {
            updateStatesListener.updateStates(this);
        }
    }

    /**********************
     * Save States
     *********************/

    /**
     * Sauvegarder les status des progressions
     */
    private void saveState(Context context, EUpdateProgressStates updateProgressStates) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
        // A null step writes a full snapshot: all flags, a fresh timestamp and all six step pairs.
        if (updateProgressStates == null) {
            sharedPreferencesEditor.putBoolean(context.getString(R.string.pref_key_is_out_of_subscrition), isOutOfSubscription.get());
            sharedPreferencesEditor.putBoolean(context.getString(R.string.pref_key_update_is_running), isRunning.get());
            sharedPreferencesEditor.putBoolean(context.getString(R.string.pref_key_update_is_correctly_completed), isCorrectlyCompleted.get());
            dateLastLaunch = getCurrentDate();
            sharedPreferencesEditor.putString(context.getString(R.string.pref_key_date_last_update), dateLastLaunch);
            sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_check_rights_before_update), checkRightsBeforeUpdate.getMessage());
            sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_check_rights_before_update), checkRightsBeforeUpdate.getState().getId());
            sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_check_update), checkUpdate.getMessage());
            sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_check_update), checkUpdate.getState().getId());
            sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_dl_ressources), dlRessources.getMessage());
            sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_dl_ressources), dlRessources.getState().getId());
            sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_check_series), checkSeries.getMessage());
            sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_check_series), checkSeries.getState().getId());
            sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_dl_media), dlMedia.getMessage());
            sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_dl_media), dlMedia.getState().getId());
            sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_check_rights), checkRights.getMessage());
            sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_check_rights), checkRights.getState().getId());
        } else {
            switch (updateProgressStates) {
                case STATE_CHECK_RIGHTS_BEFORE_UPDATE:
                    sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_check_rights_before_update), checkRightsBeforeUpdate.getMessage());
                    sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_check_rights_before_update), checkRightsBeforeUpdate.getState().getId());
                    break;
                case STATE_CHECK_UPDATE:
                    sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_check_update), checkUpdate.getMessage());
                    sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_check_update), checkUpdate.getState().getId());
                    break;
                case STATE_DL_RESSOURCES:
                    sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_dl_ressources), dlRessources.getMessage());
                    sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_dl_ressources), dlRessources.getState().getId());
                    break;
                // The series save adds the subscription flag, and the rights save adds all three
                // flags and a fresh timestamp; the other steps write only their own pair.
                case STATE_CHECK_SERIES:
                    sharedPreferencesEditor.putBoolean(context.getString(R.string.pref_key_is_out_of_subscrition), isOutOfSubscription.get());
                    sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_check_series), checkSeries.getMessage());
                    sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_check_series), checkSeries.getState().getId());
                    break;
                case STATE_DL_MEDIAS:
                    sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_dl_media), dlMedia.getMessage());
                    sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_dl_media), dlMedia.getState().getId());
                    break;
                case STATE_CHECK_RIGHTS:
                    sharedPreferencesEditor.putBoolean(context.getString(R.string.pref_key_is_out_of_subscrition), isOutOfSubscription.get());
                    sharedPreferencesEditor.putBoolean(context.getString(R.string.pref_key_update_is_running), isRunning.get());
                    sharedPreferencesEditor.putBoolean(context.getString(R.string.pref_key_update_is_correctly_completed), isCorrectlyCompleted.get());
                    dateLastLaunch = getCurrentDate();
                    sharedPreferencesEditor.putString(context.getString(R.string.pref_key_date_last_update), dateLastLaunch);
                    sharedPreferencesEditor.putString(context.getString(R.string.pref_key_update_message_check_rights), checkRights.getMessage());
                    sharedPreferencesEditor.putInt(context.getString(R.string.pref_key_update_state_check_rights), checkRights.getState().getId());
                    break;
            }
        }
        // apply commits asynchronously, so the values are visible through the preferences right
        // away but may reach disk later.
        sharedPreferencesEditor.apply();
    }

    /**
     * Get the current date
     */
    private String getCurrentDate() {
        // Formats the current time in the default time zone as day/month/year and 24-hour time;
        // any exception leaves the empty default in place.
        String formattedDate = "";
        try {
            Calendar c = Calendar.getInstance();
            Date date = c.getTime();
            SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            formattedDate = formatterDate.format(date);
        } catch (Exception e) {
        }
        return formattedDate;
    }


    /**************************
     * INNER CLASS
     *************************/

    /**
     * State = un couple (état, message)
     */
    public static class State {
        /**
         * A mutable (state, message) pair; updateState and the constructor are package-private, so
         * only code in this package can change a step.
         */
        private EUpdateStates state;
        private String message;

        State(EUpdateStates state, String message) {
            this.state = state;
            this.message = message;
        }

        void updateState(EUpdateStates state, String message) {
            this.state = state;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public EUpdateStates getState() {
            return state;
        }
    }

    /**
     * Interface qui notifie les modifications de l'état d'un item
     */
    public interface UpdateStatesListener {
        /**
         * Gets the whole UpdateStates object so it can read each step through the getters.
         */
        void updateStates(UpdateStates updateStates);
    }

    /**
     * Interface qui notifie les modifications de l'état courant du service
     */
    public interface CurrentStateListener {
        /**
         * Gets the single overall state and message derived by dispatchUpdate, not a per-step
         * value.
         */
        void currentStateChanged(Context context, EUpdateStates state, String message);
    }
}
