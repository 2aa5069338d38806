/*
 * Summary band of five colored cells inflated from item_updater_band. updateBand maps six step
 * states onto them, merging the resources download and the series check into one cell.
 */
package fr.zennofen.mediaplayer.administration.subviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.modules.update.EUpdateStates;

public class UpdateStateBandView extends ConstraintLayout {

    private UpdateItemBandColorView checkRightsBeforeUpdate;
    private UpdateItemBandColorView checkUpdate;
    private UpdateItemBandColorView checkSeriesDlRessources;
    private UpdateItemBandColorView dlMedias;
    private UpdateItemBandColorView checkRights;

    public UpdateStateBandView(Context context) {
        super(context);
        init(context);
    }

    public UpdateStateBandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UpdateStateBandView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){

        View view = inflate(context, R.layout.item_updater_band, this);

        checkRightsBeforeUpdate = view.findViewById(R.id.uiCheckRightsBeforeUpdateView);
        checkUpdate = view.findViewById(R.id.uiCheckUpdateView);
        checkSeriesDlRessources = view.findViewById(R.id.uiCheckSeriesDlRessourcesView);
        dlMedias = view.findViewById(R.id.uiDlMediasView);
        checkRights = view.findViewById(R.id.uiCheckRightsView);
    }

    /**
     * Four cells take their state directly. The merged cell follows a priority: both undefined
     * gives undefined; otherwise running wins if either step is running, then error, then checked
     * if both are checked, then warning, else undefined. For example, CHECKED with WARNING gives
     * WARNING, and ERROR with RUNNING gives RUNNING. CHECKED with UNDEFINED gives UNDEFINED, since
     * neither the both-checked case nor the warning case matches.
     */
    public void updateBand(EUpdateStates checkRightsBeforeUpdateState, EUpdateStates checkUpdateState,
                           EUpdateStates dlRessourcesState, EUpdateStates checkSeriesState,
                           EUpdateStates dlMediaState, EUpdateStates checkRightsState){

        checkRightsBeforeUpdate.updateState(checkRightsBeforeUpdateState);
        checkUpdate.updateState(checkUpdateState);
        dlMedias.updateState(dlMediaState);
        checkRights.updateState(checkRightsState);

        EUpdateStates checkSeriesDlRessourcesState;

        if (dlRessourcesState == EUpdateStates.STATE_UNDEFINED && checkSeriesState == EUpdateStates.STATE_UNDEFINED){
            checkSeriesDlRessourcesState = EUpdateStates.STATE_UNDEFINED;
        } else {

            if (dlRessourcesState == EUpdateStates.STATE_RUNNING || checkSeriesState == EUpdateStates.STATE_RUNNING){
                checkSeriesDlRessourcesState = EUpdateStates.STATE_RUNNING;
            } else {

                if (dlRessourcesState == EUpdateStates.STATE_ERROR || checkSeriesState == EUpdateStates.STATE_ERROR){
                    checkSeriesDlRessourcesState = EUpdateStates.STATE_ERROR;
                } else {

                    if (dlRessourcesState == EUpdateStates.STATE_CHECKED && checkSeriesState == EUpdateStates.STATE_CHECKED){
                        checkSeriesDlRessourcesState = EUpdateStates.STATE_CHECKED;
                    } else {

                        if (dlRessourcesState == EUpdateStates.STATE_WARNING || checkSeriesState == EUpdateStates.STATE_WARNING){
                            checkSeriesDlRessourcesState = EUpdateStates.STATE_WARNING;
                        } else {
                            checkSeriesDlRessourcesState = EUpdateStates.STATE_UNDEFINED;
                        }
                    }
                }
            }

        }

        checkSeriesDlRessources.updateState(checkSeriesDlRessourcesState);
    }

}
